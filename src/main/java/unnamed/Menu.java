/*
 * A popup or main menu shown in a tab. The menu is a tree of PageData entries: label in title,
 * action code in id, parent entry in value (null at the top level). A parent entry (code 0 with
 * children) opens its submenu; a leaf fires its code into BrowserScreen.dispatchAction and closes
 * the menu. A negative target (the second constructor argument) is an owner code: the entry code
 * then travels as the key code of dispatchAction(target, code, null), so -120 reaches the
 * bookmark page, -121 the file browser, -122 the downloads, -124 the start-page panels and -128 the
 * app store. Any other target means the entry code is itself the action code. The shortcut menu
 * (target -125) holds key values, which are replayed as keys.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Font;

public class Menu {
	/** Owner code of the shortcut menu, whose entries carry key values. */
	private static final int SHORTCUT_TARGET = -125;

	private static final int COLOR_BACK = 0xF4F4F4;
	private static final int COLOR_BORDER = 0x5A6E8C;
	private static final int COLOR_TEXT = 0x000000;
	private static final int COLOR_FOCUS = 0x2F6FB7;
	private static final int COLOR_FOCUS_TEXT = 0xFFFFFF;

	/** 1 while the menu is shown, 0 otherwise. */
	public int state = 0;
	/** Sent with the action of a confirm box's OK entry (the data of the action asked about). */
	Object param = null;

	private final BrowserScreen screen;
	/** Most rows visible at once; longer levels scroll. */
	private final int maxRows;
	private final int target;
	/** 0 draws plain labels; anything else numbers the rows and lets the keys 1 to 9 pick them. */
	private final byte style;
	private final Vector entries = new Vector();
	/** The entry whose submenu is shown, null for the top level. */
	private PageData level = null;
	private int selected = 0;
	private int firstRow = 0;
	/** The tab that shows this menu. */
	private BrowseItem host = null;
	/** Requested top-left corner, -1 for the default place above the soft-key bar. */
	private int anchorX = -1;
	private int anchorY = -1;
	/** Last painted bounds: x, y, width, row height. */
	private final int[] bounds = new int[4];

	/**
	 * The main menu: up to ten rows, entry codes are action codes.
	 */
	public Menu(BrowserScreen screen) {
		this(10, 0, screen, (byte) 1);
	}

	public Menu(int maxRows, int target, BrowserScreen screen) {
		this(maxRows, target, screen, (byte) 1);
	}

	public Menu(int maxRows, int target, BrowserScreen screen, byte style) {
		this.maxRows = maxRows < 1 ? 1 : maxRows;
		this.target = target;
		this.screen = screen;
		this.style = style;
	}

	/**
	 * Adds an entry under parent (null for the top level) and returns it, so that it can be the
	 * parent of later entries.
	 */
	public PageData addItem(String label, byte code, PageData parent) {
		PageData entry = new PageData();
		entry.title = label;
		entry.id = code;
		entry.value = parent;
		entry.enabled = true;
		this.entries.addElement(entry);
		return entry;
	}

	public PageData add(String label, byte code, PageData parent) {
		return this.addItem(label, code, parent);
	}

	public void addEntry(String label, byte code, PageData parent) {
		this.addItem(label, code, parent);
	}

	/**
	 * Adds a top-level entry of the shortcut menu whose code is a key value (a short); iconId is
	 * kept with the entry (the callers pass 0 and no data).
	 */
	public void addKeyItem(Object label, short keyValue, int iconId, Object data) {
		PageData entry = new PageData();
		entry.title = (String) label;
		entry.id = keyValue;
		entry.iconId = iconId;
		entry.enabled = true;
		this.entries.addElement(entry);
	}

	public void clear() {
		this.entries.removeAllElements();
		this.level = null;
		this.selected = 0;
		this.firstRow = 0;
	}

	/**
	 * Shows the menu at its default place in the given tab, starting at the top level. A menu that
	 * is not the tab's own is shown as the tab's popup, which the tab paints and gives the keys.
	 */
	public void show(BrowseItem item) {
		if (item.getMenu() != this) {
			item.showPopup(null, -1, -1, this);
		} else {
			this.showAt(item, -1, -1);
		}
	}

	/**
	 * Shows the menu in the given tab with its top-left corner at x, y (-1 for the default place).
	 */
	final void showAt(BrowseItem item, int x, int y) {
		this.host = item;
		this.anchorX = x;
		this.anchorY = y;
		this.level = null;
		this.firstRow = 0;
		if (this == AppStore.getInstance().mainMenu) {
			for (int i = 0; i < this.entries.size(); i++) {
				AppStore.getInstance().updateCommandState((PageData) this.entries.elementAt(i), item.getPage());
			}
		}
		Vector rows = this.rows();
		this.selected = 0;
		while (this.selected < rows.size() - 1 && !((PageData) rows.elementAt(this.selected)).enabled) {
			this.selected++;
		}
		this.setShown(true);
	}

	public void close() {
		this.setShown(false);
		this.level = null;
		this.repaintHost();
	}

	private void setShown(boolean shown) {
		this.state = shown ? 1 : 0;
	}

	/**
	 * The label of the first entry with the given code, or null.
	 */
	final String labelOf(int code) {
		for (int i = 0; i < this.entries.size(); i++) {
			PageData entry = (PageData) this.entries.elementAt(i);
			if (entry.id == code && code != 0) {
				return entry.title;
			}
		}
		return null;
	}

	/**
	 * Moves, opens, goes back or fires with the screen's key codes: 1 up, 6 down, 2 back one
	 * level, 5 into a submenu, 8 and the left soft key fire, the right soft key and -8 go back.
	 * In a numbered menu the keys 1 to 9 pick rows 1 to 9; in the shortcut menu the digits, '*'
	 * and '#' run the functions assigned to them; in a plain box 2, 8, 4, 6 and 5 move and fire.
	 */
	public void handleKey(int key) {
		if (this.state != 1) {
			return;
		}
		Vector rows = this.rows();
		int count = rows.size();
		if (this.target == SHORTCUT_TARGET && (key >= 48 && key <= 57 || key == 35 || key == 42)) {
			this.close();
			this.screen.sendKey(CharPickerCanvas.keyToValue(key, true));
			return;
		}
		if (this.style != 0 && key >= 49 && key <= 57) {
			if (key - 49 < count) {
				this.selected = key - 49;
				this.fire((PageData) rows.elementAt(this.selected), null);
			}
			this.repaintHost();
			return;
		}
		switch (key) {
		case 1:
		case 50:
			if (count > 0) {
				this.select(this.selected > 0 ? this.selected - 1 : count - 1, count);
			}
			break;
		case 6:
		case 56:
			if (count > 0) {
				this.select(this.selected < count - 1 ? this.selected + 1 : 0, count);
			}
			break;
		case 5:
		case 54:
			if (count > 0 && this.hasChildren((PageData) rows.elementAt(this.selected))) {
				this.fire((PageData) rows.elementAt(this.selected), null);
			}
			break;
		case 2:
		case 52:
		case -7:
		case -8:
			this.back();
			break;
		case 8:
		case 53:
		case -5:
		case -6:
			if (count > 0) {
				this.fire((PageData) rows.elementAt(this.selected), null);
			}
			break;
		default:
			break;
		}
		this.repaintHost();
	}

	private void repaintHost() {
		if (this.host != null) {
			this.host.repaint();
		}
	}

	/**
	 * Pointer events (0 press, 1 drag, 2 release): a press or drag highlights the row under the
	 * pointer, a release on a row fires it and a release outside the menu closes it.
	 */
	public void onPointer(int x, int y, int action) {
		if (this.state != 1) {
			return;
		}
		int rowHeight = this.bounds[3];
		int visible = Math.min(this.rows().size(), this.maxRows);
		boolean inside = rowHeight > 0 && x >= this.bounds[0] && x < this.bounds[0] + this.bounds[2]
				&& y >= this.bounds[1] && y < this.bounds[1] + visible * rowHeight;
		if (!inside) {
			if (action == 2) {
				this.close();
			}
			return;
		}
		int row = this.firstRow + (y - this.bounds[1]) / rowHeight;
		Vector rows = this.rows();
		if (row >= rows.size()) {
			return;
		}
		this.selected = row;
		if (action == 2) {
			this.fire((PageData) rows.elementAt(row), null);
		}
		this.repaintHost();
	}

	/**
	 * Fires the entry with the given code, as a dialog button does; arg travels with the action.
	 */
	public void handleEvent(byte code, Object arg) {
		for (int i = 0; i < this.entries.size(); i++) {
			PageData entry = (PageData) this.entries.elementAt(i);
			if (entry.id == code) {
				this.fire(entry, arg);
				return;
			}
		}
		this.close();
	}

	private void back() {
		if (this.level == null) {
			this.close();
			return;
		}
		PageData child = this.level;
		this.level = (PageData) this.level.value;
		Vector rows = this.rows();
		int index = rows.indexOf(child);
		this.firstRow = 0;
		this.select(index < 0 ? 0 : index, rows.size());
	}

	private void fire(PageData entry, Object arg) {
		if (!entry.enabled) {
			return;
		}
		if (this.hasChildren(entry)) {
			this.level = entry;
			this.selected = 0;
			this.firstRow = 0;
			return;
		}
		int code = entry.id;
		boolean box = this.host != null && this.host.dialog == this;
		this.close();
		// A dismiss entry (kind 1) of a box only closes it.
		if (entry.kind == 1) {
			return;
		}
		if (arg == null) {
			arg = this.param;
		}
		if (box) {
			this.host.approve(this.target, code);
		}
		if (this.target == SHORTCUT_TARGET) {
			this.screen.sendKey(code);
		} else if (this.target < 0) {
			this.screen.dispatchAction((byte) this.target, (byte) code, arg);
		} else {
			this.screen.dispatchAction((byte) code, (byte) -1, arg);
		}
		this.screen.requestRepaint();
	}

	private void select(int index, int count) {
		this.selected = index;
		if (index < this.firstRow) {
			this.firstRow = index;
		} else if (index >= this.firstRow + this.maxRows) {
			this.firstRow = index - this.maxRows + 1;
		}
		if (this.firstRow > count - this.maxRows) {
			this.firstRow = Math.max(0, count - this.maxRows);
		}
	}

	private boolean hasChildren(PageData entry) {
		for (int i = 0; i < this.entries.size(); i++) {
			if (((PageData) this.entries.elementAt(i)).value == entry) {
				return true;
			}
		}
		return false;
	}

	/** Entries of the level being shown, in insertion order. */
	private Vector rows() {
		Vector rows = new Vector();
		for (int i = 0; i < this.entries.size(); i++) {
			PageData entry = (PageData) this.entries.elementAt(i);
			if (entry.value == this.level) {
				rows.addElement(entry);
			}
		}
		return rows;
	}

	/**
	 * Draws the shown level as a framed list: at the requested corner, or else bottom-left (or
	 * bottom-right for target 1) above the soft-key bar.
	 */
	final void paint(Painter painter) {
		if (this.state != 1) {
			return;
		}
		Vector rows = this.rows();
		int count = rows.size();
		if (count == 0) {
			return;
		}
		Font font = AddressUtil.getFont(BrowserScreen.mode);
		int rowHeight = font.getHeight() + 4;
		int width = 0;
		for (int i = 0; i < count; i++) {
			width = Math.max(width, font.stringWidth(this.label((PageData) rows.elementAt(i), i)));
		}
		width += 16;
		if (width > BrowserScreen.screenWidth - 4) {
			width = BrowserScreen.screenWidth - 4;
		}
		int visible = Math.min(count, this.maxRows);
		int height = visible * rowHeight;
		int x = this.anchorX;
		int y = this.anchorY;
		if (x < 0) {
			x = this.target == 1 ? BrowserScreen.screenWidth - width - 2 : 2;
		}
		if (y < 0) {
			y = BrowserScreen.areaBounds[0] - height - 2;
		}
		if (x + width > BrowserScreen.screenWidth) {
			x = BrowserScreen.screenWidth - width;
		}
		if (y + height > BrowserScreen.areaBounds[0]) {
			y = BrowserScreen.areaBounds[0] - height;
		}
		if (y < 0) {
			y = 0;
		}
		this.bounds[0] = x;
		this.bounds[1] = y;
		this.bounds[2] = width;
		this.bounds[3] = rowHeight;

		painter.save();
		painter.setFont(font);
		painter.setColor(COLOR_BACK);
		painter.fillRect(x, y, width, height);
		for (int r = 0; r < visible; r++) {
			int i = this.firstRow + r;
			if (i >= count) {
				break;
			}
			PageData entry = (PageData) rows.elementAt(i);
			int rowY = y + r * rowHeight;
			if (i == this.selected) {
				painter.setColor(COLOR_FOCUS);
				painter.fillRect(x + 1, rowY + 1, width - 2, rowHeight - 2);
				painter.setColor(COLOR_FOCUS_TEXT);
			} else {
				painter.setColor(COLOR_TEXT);
			}
			painter.drawString(this.label(entry, i), x + 4, rowY + 2, 20);
			if (this.hasChildren(entry)) {
				painter.drawString(">", x + width - 4, rowY + 2, 24);
			}
		}
		painter.setColor(COLOR_BORDER);
		painter.drawRect(x, y, width - 1, height - 1);
		painter.restore();
	}

	private String label(PageData entry, int index) {
		String text = entry.title == null ? "" : entry.title;
		if (this.style != 0 && this.target != SHORTCUT_TARGET && index < 9) {
			return (index + 1) + "." + text;
		}
		return text;
	}
}
