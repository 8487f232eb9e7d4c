package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Address input of a BrowserScreen: a bar drawn at the bottom of the content area that takes
 * typed keys while it is active (multi-tap on the keypad, letters from a full keyboard), or the
 * whole text through an lcdui TextBox.
 * <p>
 * Keys while active: digits, '#' multi-tap; '*' switches upper case; clear deletes (held: deletes
 * all); left/right move the caret; select goes to the address; the left soft key opens the
 * TextBox; the right soft key closes the bar. The same actions come in by code through onKey
 * (BrowserScreen action -126): 1 edit in the TextBox, 2 go, 3 close, 4 clear.
 */
public class InputMode implements CommandListener
{
	private static final byte ACTION_EDIT = 1;
	private static final byte ACTION_GO = 2;
	private static final byte ACTION_CLOSE = 3;
	private static final byte ACTION_CLEAR = 4;

	/** A second press of the same key within this time cycles the character just typed. */
	private static final long TAP_TIMEOUT = 1000;

	/** Characters of the keys '0' to '9' for addresses. */
	private static final String[] KEY_CHARS = { "0", "./:-_@?&=%~1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8",
			"wxyz9" };
	private static final String POUND_CHARS = "#";

	private static final int BAR_COLOR = 0xFFFFFF;
	private static final int BORDER_COLOR = 0x1874CD;
	private static final int TEXT_COLOR = 0x000000;

	private static InputMode instance;

	private final BrowserScreen screen;
	private boolean active;
	private final StringBuffer text = new StringBuffer();
	private int caret;
	private boolean upperCase;

	private int lastKey = -1;
	private int tapIndex;
	private long lastTapTime;

	/** Set by every change; the bar is drawn again on the next paint even without new content. */
	private boolean dirty;
	/** Bar position of the last paint, for pointer hits. */
	private int barTop;
	private int barHeight;

	private TextBox editor;
	private Command okCommand;
	private Command cancelCommand;

	private InputMode(BrowserScreen screen)
	{
		this.screen = screen;
	}

	/** The input of screen, made on first use. */
	public static InputMode forScreen(BrowserScreen screen)
	{
		if (instance == null || instance.screen != screen)
		{
			instance = new InputMode(screen);
		}
		return instance;
	}

	public boolean isActive()
	{
		return active;
	}

	/** Opens the bar empty. */
	public void showDefault()
	{
		commit("", 0);
	}

	/** Opens the bar with text, the caret after it. */
	public void showWithText(String value)
	{
		commit(value, value.length());
	}

	/** Puts text (for example from the address TextBox) into the bar, the caret after it. */
	public void commit(String value)
	{
		commit(value, value.length());
	}

	/** Puts text into the bar with the caret at position, opening the bar if it was closed. */
	public void commit(String value, int position)
	{
		text.setLength(0);
		text.append(value);
		caret = Math.min(position, text.length());
		lastKey = -1;
		active = true;
		changed();
	}

	/**
	 * A key while the bar is active: state 1 press, 2 held (repeat), 0 release.
	 */
	public void handleKey(int keyCode, int state)
	{
		if (!active)
		{
			return;
		}
		if (state == 1)
		{
			press(keyCode);
		}
		else if (state == 2)
		{
			hold(keyCode);
		}
		else
		{
			// A release ends nothing: a multi-tap stays open until its timeout or another key.
			return;
		}
		changed();
	}

	private void press(int keyCode)
	{
		if (keyCode >= '0' && keyCode <= '9')
		{
			tap(keyCode, KEY_CHARS[keyCode - '0']);
			return;
		}
		if (keyCode == '#')
		{
			tap(keyCode, POUND_CHARS);
			return;
		}
		lastKey = -1;
		switch (keyCode)
		{
			case '*':
				upperCase = !upperCase;
				return;
			case -8:
				if (caret > 0)
				{
					text.deleteCharAt(--caret);
				}
				return;
			case 2:
				caret = Math.max(0, caret - 1);
				return;
			case 5:
				caret = Math.min(text.length(), caret + 1);
				return;
			case 8:
				onKey(ACTION_GO);
				return;
			case -6:
				onKey(ACTION_EDIT);
				return;
			case -7:
				onKey(ACTION_CLOSE);
				return;
			default:
				// Printable characters of a full keyboard go in as they are.
				if (keyCode >= 32 && keyCode < 127)
				{
					insert((char)keyCode);
				}
				return;
		}
	}

	private void hold(int keyCode)
	{
		if (keyCode >= '0' && keyCode <= '9' && keyCode == lastKey && caret > 0)
		{
			// Holding a digit key types the digit itself.
			text.setCharAt(caret - 1, (char)keyCode);
			lastKey = -1;
		}
		else if (keyCode == -8)
		{
			onKey(ACTION_CLEAR);
		}
		else if (keyCode == 2 || keyCode == 5)
		{
			press(keyCode);
		}
	}

	private void tap(int keyCode, String chars)
	{
		long now = System.currentTimeMillis();
		if (keyCode == lastKey && now - lastTapTime < TAP_TIMEOUT && caret > 0)
		{
			tapIndex = (tapIndex + 1) % chars.length();
			text.setCharAt(caret - 1, withCase(chars.charAt(tapIndex)));
		}
		else
		{
			tapIndex = 0;
			insert(withCase(chars.charAt(0)));
		}
		lastKey = keyCode;
		lastTapTime = now;
	}

	private char withCase(char c)
	{
		return upperCase ? Character.toUpperCase(c) : c;
	}

	private void insert(char c)
	{
		text.insert(caret++, c);
	}

	/** Runs an input action by code (see the class comment). */
	public void onKey(byte action)
	{
		switch (action)
		{
			case ACTION_EDIT:
				edit();
				break;
			case ACTION_GO:
				go();
				break;
			case ACTION_CLOSE:
				active = false;
				lastKey = -1;
				break;
			case ACTION_CLEAR:
				text.setLength(0);
				caret = 0;
				lastKey = -1;
				break;
			default:
				return;
		}
		changed();
	}

	/** Opens the TextBox on the bar's text; OK puts the edited text back into the bar. */
	private void edit()
	{
		if (okCommand == null)
		{
			okCommand = new Command(StringTable.getString(22), Command.OK, 1);
			cancelCommand = new Command(StringTable.getString(5), Command.CANCEL, 2);
		}
		editor = new TextBox(StringTable.getString(559), null, DeviceInfo.getInstance().getMaxInputSize(512), TextField.URL);
		editor.setString(text.toString());
		editor.addCommand(okCommand);
		editor.addCommand(cancelCommand);
		editor.setCommandListener(this);
		screen.display.setCurrent(editor);
	}

	public void commandAction(Command command, Displayable displayable)
	{
		if (command == okCommand)
		{
			commit(editor.getString());
		}
		screen.returnToScreen();
	}

	/** Closes the bar and loads its text in the active tab; message 156 when that fails. */
	private void go()
	{
		String url = text.toString().trim();
		active = false;
		lastKey = -1;
		BrowserScreen.lastUrl = url;
		if (!StringUtil.isNotEmpty(url) || !screen.getActivePage().loadUrl(url))
		{
			screen.showToast(StringTable.getString(156));
		}
	}

	private void changed()
	{
		dirty = true;
		screen.requestRepaint();
	}

	/**
	 * A pointer event (0 press, 1 move, 2 release) while the bar is active: events on the bar are
	 * taken, and a release there opens the TextBox.
	 */
	public boolean handlePointer(int x, int y, int action)
	{
		if (!active || y < barTop || y >= barTop + barHeight)
		{
			return false;
		}
		if (action == 2)
		{
			onKey(ACTION_EDIT);
		}
		return true;
	}

	/**
	 * Draws the bar while active, when the content under it was painted this frame or the input
	 * changed.
	 */
	public void paint(Painter painter, boolean contentPainted)
	{
		if (!active || !(contentPainted || dirty))
		{
			return;
		}
		dirty = false;
		Font font = Font.getDefaultFont();
		int width = BrowserScreen.screenWidth;
		barHeight = font.getHeight() + 6;
		barTop = BrowserScreen.contentTop + BrowserScreen.viewHeight - barHeight;
		String shown = text.toString();
		int caretX = font.substringWidth(shown, 0, caret);
		// The case mark takes the right end; the text scrolls left so the caret stays visible.
		String mark = upperCase ? "A" : "a";
		int markWidth = font.stringWidth(mark) + 4;
		int room = width - markWidth - 8;
		int scroll = caretX > room ? caretX - room : 0;

		painter.save();
		painter.setClip(0, barTop, width, barHeight);
		painter.setColor(BAR_COLOR);
		painter.fillRect(0, barTop, width, barHeight);
		painter.setColor(BORDER_COLOR);
		painter.drawRect(0, barTop, width - 1, barHeight - 1);
		painter.setFont(font);
		painter.drawString(mark, width - 3, barTop + 3, 24);
		painter.clipRect(3, barTop, room + 2, barHeight);
		painter.setColor(TEXT_COLOR);
		painter.drawString(shown, 4 - scroll, barTop + 3, 20);
		painter.setColor(BORDER_COLOR);
		painter.drawLine(4 - scroll + caretX, barTop + 2, 4 - scroll + caretX, barTop + barHeight - 3);
		painter.restore();
	}
}
