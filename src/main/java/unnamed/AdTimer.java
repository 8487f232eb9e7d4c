package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The browser's remembered lists (input, access and URL histories, recent URLs, names, search
 * queries, visited pages and the clipboard) and its timed-page slots. All of it is read from the
 * record stores when the class loads and written back by commit().
 *
 * Stores: inputHistory (recent search inputs) recordNames[6], clipboard [9], names [11],
 * entries [13] (visited pages: UTF title, UTF url, byte type),
 * timer slots [14] (byte count, then per slot: boolean enabled, long time; then short
 * refreshSeconds).
 */
public final class AdTimer {

	public static Vector inputHistory = new Vector();
	public static Vector clipboard = new Vector();
	public static Vector names = new Vector();
	/** Visited pages as PageData (title, url, type). */
	public static Vector entries = new Vector();

	/** Icons of the tools page entries (18 x 18). */
	public static Image[] icons = new Image[6];
	/** Choices of the clear-data list. */
	public static boolean[] selectedFlags = new boolean[6];

	/** When the timed ad page was last shown (slot 0). */
	public static long lastShown = 0L;
	/** Auto-refresh interval in seconds, 30 to 999. */
	public static short refreshSeconds = 60;

	private static final int SLOTS = 6;
	/** Slot 0 is the timed ad page; the others time the server's timed pages. */
	private static boolean[] enabled = { true, true, true, true, true, true };
	private static long[] times = new long[SLOTS];

	static {
		for (int i = 0; i < icons.length; i++) {
			icons[i] = BrowseSettings.getIcon(80 + i);
		}
		readStrings(inputHistory, 6);
		readStrings(clipboard, 9);
		readStrings(names, 11);
		readEntries();
		readSlots();
	}

	private AdTimer() {
	}

	/** Clears timer slot i; slot 0 lets the timed ad page show again at once. */
	public static void reset(byte slot) {
		times[slot] = 0L;
		if (slot == 0) {
			lastShown = 0L;
		}
	}

	public static void setEnabled(byte slot, boolean on) {
		enabled[slot] = on;
	}

	public static void clearInputHistory() {
		inputHistory.removeAllElements();
		commit();
	}

	/** A list of the stored names, for picking one into a text box. */
	public static CommandList createList() {
		CommandList list = new CommandList(StringTable.getString(88));
		for (int i = 0; i < names.size(); i++) {
			list.append((String) names.elementAt(i), null);
		}
		return list;
	}

	/** Writes every list and the timer slots to the record stores. */
	public static synchronized void commit() {
		times[0] = lastShown;
		writeStrings(inputHistory, 6);
		writeStrings(clipboard, 9);
		writeStrings(names, 11);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeShort(entries.size());
			for (int i = 0; i < entries.size(); i++) {
				PageData entry = (PageData) entries.elementAt(i);
				out.writeUTF(StringUtil.orEmpty(entry.title));
				out.writeUTF(StringUtil.orEmpty(entry.url));
				out.writeByte(entry.type);
			}
			BrowseSettings.writeRecord(BrowseSettings.recordNames[13], bytes.toByteArray());
			bytes.reset();
			out.writeByte(SLOTS);
			for (int i = 0; i < SLOTS; i++) {
				out.writeBoolean(enabled[i]);
				out.writeLong(times[i]);
			}
			out.writeShort(refreshSeconds);
			BrowseSettings.writeRecord(BrowseSettings.recordNames[14], bytes.toByteArray());
		} catch (Exception e) {
		} finally {
			ByteUtils.closeQuietly(out);
		}
	}

	/** At exit: stores everything, the traffic and message counters too. */
	public static void stop() {
		commit();
		NaviDataManager.saveCounters();
	}

	/** At exit, after stop: lets go of the lists and icons held in memory. */
	public static void cancel() {
		clipboard.removeAllElements();
		entries.removeAllElements();
		for (int i = 0; i < icons.length; i++) {
			icons[i] = null;
		}
	}

	private static void readStrings(Vector v, int name) {
		DataInputStream in = BrowseSettings.recordInput(BrowseSettings.recordNames[name]);
		if (in == null) {
			return;
		}
		try {
			int n = in.readShort();
			for (int i = 0; i < n; i++) {
				v.addElement(in.readUTF());
			}
		} catch (Exception e) {
		} finally {
			ByteUtils.closeQuietly(in);
		}
	}

	private static void writeStrings(Vector v, int name) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeShort(v.size());
			for (int i = 0; i < v.size(); i++) {
				out.writeUTF(String.valueOf(v.elementAt(i)));
			}
			BrowseSettings.writeRecord(BrowseSettings.recordNames[name], bytes.toByteArray());
		} catch (Exception e) {
		} finally {
			ByteUtils.closeQuietly(out);
		}
	}

	private static void readEntries() {
		DataInputStream in = BrowseSettings.recordInput(BrowseSettings.recordNames[13]);
		if (in == null) {
			return;
		}
		try {
			int n = in.readShort();
			for (int i = 0; i < n; i++) {
				PageData entry = new PageData();
				entry.title = in.readUTF();
				entry.url = in.readUTF();
				entry.type = in.readByte();
				entries.addElement(entry);
			}
		} catch (Exception e) {
		} finally {
			ByteUtils.closeQuietly(in);
		}
	}

	private static void readSlots() {
		DataInputStream in = BrowseSettings.recordInput(BrowseSettings.recordNames[14]);
		if (in == null) {
			return;
		}
		try {
			int n = in.readByte();
			for (int i = 0; i < n && i < SLOTS; i++) {
				enabled[i] = in.readBoolean();
				times[i] = in.readLong();
			}
			refreshSeconds = in.readShort();
			lastShown = times[0];
		} catch (Exception e) {
		} finally {
			ByteUtils.closeQuietly(in);
		}
	}
}
