package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The table of pages the page menu's entry actions (update, delete, disable, open, enable) work
 * on: per page its address, title, state (1 on, 0 off) and the time it was last updated. It is
 * kept in the store BrowseSettings.recordNames[5]: short count, then per entry UTF url,
 * UTF title, byte state, long time.
 */
public final class EntryTable {

	private static final EntryTable instance = new EntryTable();

	/** Entries as Object[]{String url, String title, int[]{state}, long[]{time}}. */
	private final Vector rows = new Vector();
	private boolean changed = false;

	private EntryTable() {
		read();
	}

	public static EntryTable getInstance() {
		return instance;
	}

	/**
	 * The entry of the page's address. A page with an address that has no entry yet gets one
	 * (state 1), so every page the entry actions touch is listed; -1 for a page without address.
	 */
	public static int indexOf(WebPage page) {
		if (page == null || StringUtil.isEmpty(page.url)) {
			return -1;
		}
		Vector rows = instance.rows;
		for (int i = 0; i < rows.size(); i++) {
			if (page.url.equals(((Object[]) rows.elementAt(i))[0])) {
				return i;
			}
		}
		rows.addElement(new Object[] { page.url, pageTitle(page), new int[] { 1 },
				new long[] { System.currentTimeMillis() } });
		instance.changed = true;
		return rows.size() - 1;
	}

	private static String pageTitle(WebPage page) {
		String title = null;
		try {
			title = page.getTitle();
		} catch (Exception e) {
		}
		return StringUtil.isEmpty(title) ? page.url : title;
	}

	/** Whether the table can be stored on this device. */
	public final boolean isSupported() {
		RecordStore store = BrowseSettings.openStore(BrowseSettings.recordNames[5]);
		BrowseSettings.closeSafely(store);
		return store != null;
	}

	public final void setState(int index, int state) {
		((int[]) ((Object[]) rows.elementAt(index))[2])[0] = state;
		changed = true;
		flush();
	}

	/** Opens the entry's page in the active tab. */
	public final void open(int index) {
		BrowserScreen.getInstance().openUrl((String) ((Object[]) rows.elementAt(index))[0]);
	}

	public final void delete(int index) {
		rows.removeElementAt(index);
		changed = true;
		flush();
	}

	/** Takes the title of the active document and stamps the entry with the current time. */
	public final void update(int index) {
		Object[] row = (Object[]) rows.elementAt(index);
		WebPage page = BrowserScreen.getInstance().getActivePage().getDocument();
		if (page != null && row[0].equals(page.url)) {
			row[1] = pageTitle(page);
		}
		((long[]) row[3])[0] = System.currentTimeMillis();
		changed = true;
		flush();
	}

	/** Reads the stored table again; with discard the entries in memory are dropped first. */
	public final void reload(boolean discard) {
		if (discard || rows.size() == 0) {
			rows.removeAllElements();
			changed = false;
			read();
		}
	}

	/** Stores the table now. */
	public final synchronized void flush() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeShort(rows.size());
			for (int i = 0; i < rows.size(); i++) {
				Object[] row = (Object[]) rows.elementAt(i);
				out.writeUTF((String) row[0]);
				out.writeUTF((String) row[1]);
				out.writeByte(((int[]) row[2])[0]);
				out.writeLong(((long[]) row[3])[0]);
			}
			BrowseSettings.writeRecord(BrowseSettings.recordNames[5], bytes.toByteArray());
			changed = false;
		} catch (Exception e) {
		} finally {
			ByteUtils.closeQuietly(out);
		}
	}

	/** Stores the table if it changed since it was last stored. */
	public final void save() {
		if (changed) {
			flush();
		}
	}

	private void read() {
		DataInputStream in = BrowseSettings.recordInput(BrowseSettings.recordNames[5]);
		if (in == null) {
			return;
		}
		try {
			int n = in.readShort();
			for (int i = 0; i < n; i++) {
				rows.addElement(new Object[] { in.readUTF(), in.readUTF(), new int[] { in.readByte() },
						new long[] { in.readLong() } });
			}
		} catch (Exception e) {
		} finally {
			ByteUtils.closeQuietly(in);
		}
	}
}
