package unnamed;

import cn.uc.application.app.WebClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Static helpers the whole browser shares: text to bytes, fonts and text measuring, wrapping,
 * image loading, properties, alerts, sleeping, closing, and the pointer motion tracker.
 *
 * A font id is a size mode: 0 small, 1 medium, 2 large (the order of the font-size settings);
 * any other value is taken as medium. fontSize is the mode of the screen's own text
 * (BrowseSettings.fontSize) and smallFontSize the mode below it, for toasts and hints.
 */
public final class AddressUtil
{
	public static byte fontSize = 1;
	public static int smallFontSize = 0;

	/**
	 * Speed of the last pointer drag that finish measured, in pixels per 100 ms: speedY down the
	 * page (y), speedX across (x). 0 when the drag ended still.
	 */
	public static int speedY;
	public static int speedX;

	/**
	 * Number and text of the message that WorkerThread job 10 sends.
	 */
	public static String downloadNumber;
	public static String downloadText;

	/**
	 * Two streams or connections shared between jobs; BrowserScreen.releaseResources closes them.
	 */
	public static Object streamA;
	public static Object streamB;

	private static final Font[] fonts = new Font[3];
	private static final Hashtable images = new Hashtable();
	private static Hashtable data;

	// The last pointer samples: x, y and time, oldest first.
	private static final int SAMPLES = 5;
	private static final int[] sampleX = new int[SAMPLES];
	private static final int[] sampleY = new int[SAMPLES];
	private static final long[] sampleTime = new long[SAMPLES];
	private static int samples;

	private AddressUtil()
	{
	}

	// ---------------------------------------------------------------------------------------
	// text and bytes

	/**
	 * The UTF-8 bytes of text; null stays null.
	 */
	public static byte[] toBytes(String text)
	{
		if (text == null)
		{
			return null;
		}
		try
		{
			return text.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return text.getBytes();
		}
	}

	/**
	 * text with every occurrence of part replaced by value.
	 */
	public static String replace(String text, String part, String value)
	{
		StringBuffer buffer = new StringBuffer(text.length() + 16);
		int start = 0;
		int at;
		while ((at = text.indexOf(part, start)) != -1)
		{
			buffer.append(text.substring(start, at)).append(value);
			start = at + part.length();
		}
		return buffer.append(text.substring(start)).toString();
	}

	/**
	 * A phone number as a phone-number field takes it: only digits and + * # p w are kept, so
	 * "+86 (10) 123-45" gives "+861012345". null stays null.
	 */
	public static String normalize(String number)
	{
		if (number == null)
		{
			return null;
		}
		StringBuffer buffer = new StringBuffer(number.length());
		for (int i = 0; i < number.length(); i++)
		{
			char c = number.charAt(i);
			if (c >= '0' && c <= '9' || "+*#pw".indexOf(c) != -1)
			{
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	/**
	 * A byte count as shown to the user: "512B", "1.5K", "2.3M" (one decimal, cut, not
	 * rounded).
	 */
	public static String formatSize(long size)
	{
		if (size < 1024)
		{
			return size + "B";
		}
		if (size < 1048576)
		{
			return size / 1024 + "." + size % 1024 * 10 / 1024 + "K";
		}
		return size / 1048576 + "." + size % 1048576 * 10 / 1048576 + "M";
	}

	/**
	 * The columns of table reordered so that row 1 falls from left to right; equal values keep
	 * their order. Row 0 comes along, so with indices in row 0 it gives the order of the largest
	 * first. The table itself is reordered and returned.
	 */
	public static int[][] sort(int[][] table)
	{
		int columns = table[0].length;
		for (int i = 1; i < columns; i++)
		{
			for (int j = i; j > 0 && table[1][j - 1] < table[1][j]; j--)
			{
				for (int row = 0; row < table.length; row++)
				{
					int swap = table[row][j];
					table[row][j] = table[row][j - 1];
					table[row][j - 1] = swap;
				}
			}
		}
		return table;
	}

	// ---------------------------------------------------------------------------------------
	// fonts and measuring

	/**
	 * Takes the font modes from the settings and drops the fonts made for the old ones.
	 */
	public static void init()
	{
		fontSize = BrowseSettings.fontSize >= 0 && BrowseSettings.fontSize <= 2 ? BrowseSettings.fontSize : 1;
		smallFontSize = fontSize > 0 ? fontSize - 1 : 0;
		for (int i = 0; i < fonts.length; i++)
		{
			fonts[i] = null;
		}
	}

	/**
	 * init, and when relayout is set the screen is laid out again for the new fonts.
	 */
	public static void init(BrowserScreen screen, boolean relayout)
	{
		init();
		if (relayout)
		{
			screen.recalcLayout();
		}
	}

	/**
	 * The font mode that pages start with (BrowseSettings.fontIndex).
	 */
	public static int defaultFontStyle()
	{
		return BrowseSettings.fontIndex;
	}

	public static Font getFont(int id)
	{
		int mode = id >= 0 && id <= 2 ? id : 1;
		if (fonts[mode] == null)
		{
			fonts[mode] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, mode == 0 ? Font.SIZE_SMALL : mode == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
		}
		return fonts[mode];
	}

	/**
	 * Height of one text line in font id.
	 */
	public static int getFontHeight(int id)
	{
		return getFont(id).getHeight();
	}

	/**
	 * Width of a typical wide Latin character ('W') in font id, for counting characters per
	 * line and sizing cells.
	 */
	public static int charWidth(int id)
	{
		return getFont(id).charWidth('W');
	}

	public static int measureChar(int id, char c)
	{
		return getFont(id).charWidth(c);
	}

	public static int measureChars(int id, char[] chars, int offset, int length)
	{
		return getFont(id).charsWidth(chars, offset, length);
	}

	public static int stringWidth(int id, String text)
	{
		return getFont(id).stringWidth(text);
	}

	/**
	 * text broken into lines no wider than width: at each '\n', and before the character that
	 * would pass width, at the last space of the line when there is one. font, or the font of
	 * fontId when font is null, measures. A null text gives null.
	 */
	public static char[][] wrapText(String text, int width, Font font, int fontId)
	{
		if (text == null)
		{
			return null;
		}
		if (font == null)
		{
			font = getFont(fontId);
		}
		char[] chars = text.toCharArray();
		Vector bounds = wrap(font, chars, width);
		if (bounds.size() == 0)
		{
			return new char[][] { new char[0] }; // an empty text is one empty line
		}
		char[][] result = new char[bounds.size() / 2][];
		for (int i = 0; i < result.length; i++)
		{
			int start = ((Integer)bounds.elementAt(i * 2)).intValue();
			int end = ((Integer)bounds.elementAt(i * 2 + 1)).intValue();
			result[i] = new char[end - start];
			System.arraycopy(chars, start, result[i], 0, end - start);
		}
		return result;
	}

	/**
	 * Splits text into lines no wider than width, breaking after spaces where possible and always
	 * at '\n'. The result holds start and end index pairs.
	 */
	static Vector wrap(Font f, char[] text, int width)
	{
		Vector lines = new Vector();
		int start = 0;
		int length = text.length;
		while (start < length)
		{
			int end = start;
			int lastSpace = -1;
			int lineWidth = 0;
			while (end < length && text[end] != '\n')
			{
				int w = f.charWidth(text[end]);
				if (lineWidth + w > width && end > start)
				{
					break;
				}
				if (text[end] == ' ')
				{
					lastSpace = end;
				}
				lineWidth += w;
				end++;
			}
			int next = end;
			if (end < length && text[end] != '\n' && lastSpace > start)
			{
				end = lastSpace;
				next = lastSpace + 1;
			}
			else if (end < length && text[end] == '\n')
			{
				next = end + 1;
			}
			lines.addElement(new Integer(start));
			lines.addElement(new Integer(end));
			start = next;
		}
		return lines;
	}

	// ---------------------------------------------------------------------------------------
	// images and resources

	/**
	 * Image "/<id>.png" of the application's resources, loaded once. A missing or broken one is
	 * a blank 16 x 16 placeholder.
	 */
	public static Image loadImage(String id)
	{
		Image image = (Image)images.get(id);
		if (image == null)
		{
			try
			{
				image = Image.createImage("/" + id + ".png");
			}
			catch (Exception e)
			{
				image = Image.createImage(16, 16);
			}
			images.put(id, image);
		}
		return image;
	}

	/**
	 * Loads the start-up logos and progress indicators ("29" to "32") ahead of their first paint.
	 */
	public static void loadResources()
	{
		for (int id = 29; id <= 32; id++)
		{
			loadImage(String.valueOf(id));
		}
	}

	public static Image createImage(byte[] data, int length)
	{
		return Image.createImage(data, 0, length);
	}

	/**
	 * Width and height of the PNG, GIF or JPEG image in data, read from its header; {0, 0} for
	 * anything else.
	 */
	public static int[] imageSize(byte[] data)
	{
		int[] size = new int[2];
		if (data == null || data.length < 10)
		{
			return size;
		}
		if ((data[0] & 255) == 0x89 && data[1] == 'P' && data.length >= 24)
		{
			size[0] = ByteUtils.readInt(data, 16);
			size[1] = ByteUtils.readInt(data, 20);
		}
		else if (data[0] == 'G' && data[1] == 'I' && data[2] == 'F')
		{
			size[0] = data[6] & 255 | (data[7] & 255) << 8;
			size[1] = data[8] & 255 | (data[9] & 255) << 8;
		}
		else if ((data[0] & 255) == 0xFF && (data[1] & 255) == 0xD8)
		{
			// Walks the JPEG segments to the first start-of-frame marker (C0 to CF, except C4,
			// C8 and CC), which holds height then width.
			int at = 2;
			while (at + 9 < data.length && (data[at] & 255) == 0xFF)
			{
				int marker = data[at + 1] & 255;
				if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC)
				{
					size[1] = ByteUtils.readUnsignedShort(data, at + 5);
					size[0] = ByteUtils.readUnsignedShort(data, at + 7);
					break;
				}
				at += 2 + ByteUtils.readUnsignedShort(data, at + 2);
			}
		}
		return size;
	}

	/**
	 * The bytes of resource path, looked up beside owner's class; null when it is missing.
	 */
	public static byte[] fetchBytes(String path, Object owner)
	{
		InputStream in = owner.getClass().getResourceAsStream(path);
		try
		{
			return ByteUtils.readAll(in, -1, 1024);
		}
		finally
		{
			ByteUtils.closeQuietly(in);
		}
	}

	/**
	 * Reads the "key: value" lines of the resource "/data" into the table that getProperty
	 * falls back to.
	 */
	public static void loadData()
	{
		Hashtable table = new Hashtable();
		InputStream in = AddressUtil.class.getResourceAsStream("/data");
		byte[] bytes;
		try
		{
			bytes = ByteUtils.readAll(in, -1, 1024);
		}
		finally
		{
			ByteUtils.closeQuietly(in);
		}
		if (bytes != null)
		{
			String[] lines = StringUtil.split(new String(bytes), "\n");
			for (int i = 0; i < lines.length; i++)
			{
				int colon = lines[i].indexOf(':');
				if (colon > 0)
				{
					table.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
				}
			}
		}
		data = table;
	}

	/**
	 * A setting by name: the MIDlet's property, else the system property (the fileconn.dir
	 * folders, for example), else the value loadData read from "/data"; null when none has it.
	 */
	public static String getProperty(String name)
	{
		String value = WebClient.instance != null ? WebClient.instance.getAppProperty(name) : null;
		if (value == null)
		{
			value = System.getProperty(name);
		}
		if (value == null && data != null)
		{
			value = (String)data.get(name);
		}
		return value;
	}

	/**
	 * Drops the references of a tagged node tree (its group children and the following
	 * occurrences), so the tree can be collected at once.
	 */
	public static void release(PageData node)
	{
		while (node != null)
		{
			if (node.value instanceof Object[])
			{
				Object[] children = (Object[])node.value;
				for (int i = 0; i < children.length; i++)
				{
					if (children[i] instanceof PageData)
					{
						release((PageData)children[i]);
					}
				}
			}
			node.value = null;
			PageData next = node.next;
			node.next = null;
			node = next;
		}
	}

	// ---------------------------------------------------------------------------------------
	// screens

	/**
	 * Shows message in an alert and then goes to next.
	 */
	public static void switchTo(Display display, String message, Displayable next)
	{
		display.setCurrent(new Alert(null, message, null, null), next);
	}

	/**
	 * Shows message over screen in an alert: mode 1 informs, mode 2 warns.
	 */
	public static void showAlert(Display display, String message, BrowserScreen screen, int mode)
	{
		display.setCurrent(new Alert(null, message, null, mode == 2 ? AlertType.WARNING : AlertType.INFO), screen);
	}

	/**
	 * Asks message with command as the answer, over back: an alert of type (0 confirmation,
	 * 1 information, 2 warning) that stays timeout ms, or until answered when timeout is 0. The
	 * answer goes to the browser screen's commandAction.
	 */
	public static void ask(Display display, String message, Displayable back, int type, int timeout, Command command)
	{
		Alert alert = new Alert(null, message, null, type == 2 ? AlertType.WARNING : type == 1 ? AlertType.INFO : AlertType.CONFIRMATION);
		alert.setTimeout(timeout == 0 ? Alert.FOREVER : timeout);
		alert.addCommand(command);
		alert.setCommandListener(WebClient.browserScreen);
		display.setCurrent(alert, back);
	}

	// ---------------------------------------------------------------------------------------
	// threads and closing

	/**
	 * Sleeps ms milliseconds; an interrupt ends the sleep early.
	 */
	public static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	public static void closeConnection(HttpConnection connection)
	{
		if (connection != null)
		{
			try
			{
				connection.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Closes each of the two that is a stream or a connection; null and errors are skipped.
	 */
	public static void closeAll(Object first, Object second)
	{
		Object[] both = {first, second};
		for (int i = 0; i < both.length; i++)
		{
			try
			{
				if (both[i] instanceof InputStream)
				{
					((InputStream)both[i]).close();
				}
				else if (both[i] instanceof OutputStream)
				{
					((OutputStream)both[i]).close();
				}
				else if (both[i] instanceof Connection)
				{
					((Connection)both[i]).close();
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// pointer motion

	/**
	 * Forgets the samples of the last drag.
	 */
	public static void reset()
	{
		samples = 0;
	}

	/**
	 * Records where the pointer is at time (ms); the last few samples are kept.
	 */
	public static void track(int x, int y, long time)
	{
		if (samples == SAMPLES)
		{
			System.arraycopy(sampleX, 1, sampleX, 0, SAMPLES - 1);
			System.arraycopy(sampleY, 1, sampleY, 0, SAMPLES - 1);
			System.arraycopy(sampleTime, 1, sampleTime, 0, SAMPLES - 1);
			samples--;
		}
		sampleX[samples] = x;
		sampleY[samples] = y;
		sampleTime[samples] = time;
		samples++;
	}

	/**
	 * Measures the speed at the end of the drag into speedY and speedX, from the oldest sample
	 * of the last 100 ms to the newest. The page follows the finger, so a drag upwards gives a
	 * positive speedY.
	 */
	public static void finish()
	{
		speedY = 0;
		speedX = 0;
		if (samples < 2)
		{
			return;
		}
		int last = samples - 1;
		int first = last - 1;
		while (first > 0 && sampleTime[last] - sampleTime[first - 1] <= 100)
		{
			first--;
		}
		long elapsed = sampleTime[last] - sampleTime[first];
		if (elapsed <= 0 || sampleTime[last] - sampleTime[first] > 100)
		{
			return;
		}
		speedY = (int)((sampleY[first] - sampleY[last]) * 100 / elapsed);
		speedX = (int)((sampleX[first] - sampleX[last]) * 100 / elapsed);
	}

	/**
	 * Stops any motion: no samples and no speed.
	 */
	public static void stopAll()
	{
		reset();
		speedY = 0;
		speedX = 0;
	}

	/**
	 * True when (x, y) is within the 8 px dead zone around the press point (startX, startY): the
	 * gesture was a tap, not a drag.
	 */
	public static boolean isTap(int x, int y, int startX, int startY)
	{
		return Math.abs(x - startX) <= 8 && Math.abs(y - startY) <= 8;
	}
}
