/*
 * Shows a grid of app icons on the "ext:lp:lp_appstore" page and keeps the list stored on the
 * device. The entries vector is loaded once from two settings records, or else from the bundled
 * "/app.dat" defaults. It is merged with server replies in processResponse and written back
 * through saveEntries after every change. User input runs through handleAction and handleCommand,
 * which launch, move or delete entries and then rebuild the grid with layoutItems. Changes to
 * entries and removedIds from loading and server replies are made under lock, and the trailing add
 * tile must stay the last element of entries.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class AppStore extends BaseScreen{
	/**
	 * Horizontal gap between cells, scaled by 1000 and set by computeLayout; it stays at its
	 * previous value when the layout falls back to one column.
	 */
	private int spacing = 0;
	/**
	 * Cells per row; layoutItems divides by it, so computeLayout must run before any layout.
	 */
	private short columns = 0;
	/**
	 * How many times the move tip has been shown; toggleMove shows it while this is at most 4, so
	 * five times at most.
	 */
	private int tipCount = 0;
	/**
	 * Cell width and height: the size of icon 71 plus 6, which leaves the 3-pixel margin paintItem
	 * draws inside.
	 */
	private short[] cellSize;
	private static final AppStore instance = new AppStore();
	/**
	 * Set once by showPage after the commands, menu and first layout exist; code that relayouts
	 * checks it first.
	 */
	private boolean ready = false;
	/**
	 * Guards loadEntries so the list is read only once, even when processResponse calls
	 * loadEntries again during that first load.
	 */
	private boolean loadStarted = false;
	private Command2 moveCommand = null;
	private Command2 selectCommand = null;
	// Each entry is { int[]{id, type, flag}, name, url, icon bytes }; the last entry is the fixed add tile.
	private Vector entries;
	private Menu activeMenu;
	/**
	 * Ids of server-provided entries the user deleted, each followed by a comma, for example
	 * "12,7,", so a refresh does not bring them back.
	 */
	private StringBuffer removedIds;
	/**
	 * Serialises the first setup in showPage with the merging of server replies in
	 * processResponse.
	 */
	private Object lock = new Object();
	/**
	 * Entry picked up in move mode, or -1 when not moving.
	 */
	private int selectedIndex = -1;
	/**
	 * Entry to focus on the next layoutItems; handleCommand sets it after a delete.
	 */
	private int focusIndex = -1;
	private boolean moving = false;
	/**
	 * Incremented by launchEntry each time an entry is opened.
	 */
	public int launchCount = 0;
	private AppStore() {
		super(BrowserScreen.getInstance(), null);
	}
	public static AppStore getInstance() {
		return instance;}
	/**
	 * Matches by id only, ignoring name, url and icon. When searching entries itself, the add tile
	 * is left out, so its id -1 never matches.
	 */
	private int indexOfEntry(final Vector vector, final Object[] entry) {
		int end = (vector == entries) ? this.entryCount() : vector.size();
		int code = ((int[])entry[0])[0];
		int k = 0;
		while (k < end) {
			final int ckId = ((int[])((Object[])vector.elementAt(k))[0])[0];
			if (ckId == code) {
				return k;}
			++k;}
		return -1;}
	// Number of entries that fit into the free storage, keeping a reserve of 30720 bytes.
	private int fittingCount() {
		// Example: 1000 bytes free above the reserve and entries costing 400 each leave 600, then
		// 200, then -200, so two entries fit.
		final int quota = BrowseSettings.freeSpace() - 30720;
		if (quota > 0) {
			int j = this.entryCount();
			final int n = j;
			int k = 0;
			int left = quota;
			while (k < n) {
				final byte[] data = this.getIconData(k);
				final String title = this.getName(k);
				final String href = this.getUrl(k);
				// 6 bytes per entry plus the character counts of name and url and the icon size; a
				// null name or url counts as empty.
				left -= 6 + StringUtil.orEmpty(title).length() + StringUtil.orEmpty(href).length() + ((data == null) ? 0 : data.length);
				if (left < 0) {
					j = k;
					break;}
				++k;}
			return j;}
		return 0;}
	/**
	 * Only the app store page is bound to the store: findExternalPage offers it every start-page
	 * panel, which must not become the store's page.
	 */
	public void attach(final WebPage host) {
		if (host != null && "ext:lp:lp_appstore".equals(host.url)) {
			super.attach(host);}}
	/**
	 * Runs only for the store page. The first call builds the cell size, soft-key commands and
	 * main menu, loads the entries and lays out the grid. Later calls do nothing.
	 */
	public final void showPage(final WebPage host) {
		if (host == null || !"ext:lp:lp_appstore".equals(host.url)) {
			return;}
		// Java monitors are reentrant, so processResponse can take lock again through loadEntries
		// and loadFromConfig while this block holds it.
		synchronized (this.lock) {
			if (!this.ready) {
				this.cellSize = new short[2];
				final Image icon = BrowseSettings.getIcon(71);
				this.cellSize[0] = (short)(icon.getWidth() + 6);
				this.cellSize[1] = (short)(icon.getHeight() + 6);
				this.moveCommand = new Command2(StringTable.getString(626), (short)-1);
				this.selectCommand = new Command2(StringTable.getString(102), (short)-1);
				(this.mainMenu = new Menu(10, -128, this.app, (byte)0)).addItem(StringTable.getString(1), (byte)102, null);
				this.mainMenu.addItem(StringTable.getString(366), (byte)103, null);
				this.mainMenu.addItem(StringTable.getString(625), (byte)104, null);
				this.mainMenu.addItem(StringTable.getString(13), (byte)105, null);
				this.menuCommand = new Command2(StringTable.getString(0), (short)-1);
				this.activeMenu = this.mainMenu;
				this.loadEntries();
				final WebPage page = host;
				try {
					this.computeLayout();
					this.layoutItems(page);
					this.onCommandChange(this.menuCommand, null);}
				catch (Exception ex) {}
				// Set even when layout threw, so setup is not repeated.
				this.ready = true;}
		}}
	private void loadEntries() {
		if (this.loadStarted) {
			return;}
		// Set before reading, so the nested loadEntries call from processResponse returns at once.
		this.loadStarted = true;
		this.entries = new Vector();
		this.removedIds = new StringBuffer();
		DataInputStream disData = null;
		ByteArrayInputStream bisData = null;
		boolean loadDefaults = true;
		try {
			byte[] data;
			// Record 23 holds removedIds, a byte count, then per entry an int id, a type byte, a
			// flag byte, the name and the url.
			if ((data = BrowseSettings.readRecord(BrowseSettings.keys[23])) != null) {
				loadDefaults = false;
				bisData = new ByteArrayInputStream(data);
				disData = new DataInputStream(bisData);
				this.removedIds = new StringBuffer(disData.readUTF());
				final int count = disData.readByte();
				for (int i = 0; i < count; ++i) {
					final Object[] entry = new Object[4];
					final int[] ids = new int[3];
					entry[0] = ids;
					ids[0] = disData.readInt();
					ids[1] = disData.readByte();
					ids[2] = disData.readByte();
					entry[1] = disData.readUTF();
					entry[2] = disData.readUTF();
					this.entries.addElement(entry);}
				ByteUtils.closeQuietly(bisData);
				bisData = null;
				ByteUtils.closeQuietly(disData);
				disData = null;
				// Record 24 holds, in the same order, an int length and that many icon bytes per
				// entry; a length of 0 means no icon.
				if ((data = BrowseSettings.readRecord(BrowseSettings.keys[24])) != null) {
					bisData = new ByteArrayInputStream(data);
					disData = new DataInputStream(bisData);
					int k = 0;
					while (k < count) {
						final Object[] entry2 = (Object[])this.entries.elementAt(k);
						final int size = disData.readInt();
						byte[] iconData = null;
						if (size > 0) {
							iconData = new byte[size];
							disData.read(iconData);}
						entry2[3] = iconData;
						++k;}}}}
		catch (Exception ex) {}
		finally {
			ByteUtils.closeQuietly(bisData);
			ByteUtils.closeQuietly(disData);
			// The add tile (id -1, type 2) is appended after any stored entries, whether reading
			// succeeded or not, so it is always last.
			this.entries.addElement(new Object[] { new int[] { -1, 2, 0 }, StringTable.getString(624), null, null });}
		// Only when no stored list exists are the bundled defaults parsed and merged like a
		// refresh reply.
		if (loadDefaults) {
			final Hashtable sections = new Hashtable(1);
			CountingInputStream countingIn = null;
			DataInputStream defaultsStream = null;
			InputStream defaultsIn = null;
			try {
				defaultsIn = AppStore.class.getResourceAsStream("/app.dat");
				countingIn = new CountingInputStream(defaultsIn);
				defaultsStream = new DataInputStream(countingIn);
				final ParserSettings settingsReader;
				(settingsReader = new ParserSettings(BrowserScreen.getInstance(), null, null, defaultsStream, countingIn)).cacheRequest = new CacheRequest(null);
				settingsReader.parse(sections);}
			catch (Exception ex2) {}
			finally {
				ByteUtils.closeQuietly(countingIn);
				ByteUtils.closeQuietly(defaultsStream);
				ByteUtils.closeQuietly(defaultsIn);}
			this.loadFromConfig(sections);}
	}
	/**
	 * Writes the list as the two records read by loadEntries, keeping only the first fittingCount
	 * entries; the rest stay in memory only. Returns false when any write fails.
	 */
	private synchronized boolean saveEntries() {
		DataOutputStream dosIcons = null;
		ByteArrayOutputStream baosIcons = null;
		try {
			baosIcons = new ByteArrayOutputStream();
			dosIcons = new DataOutputStream(baosIcons);
			dosIcons.writeUTF(StringUtil.orEmpty(this.removedIds.toString()));
			final int count = this.fittingCount();
			dosIcons.writeByte(count);
			int k = 0;
			while (k < count) {
				dosIcons.writeInt(this.entryId(k));
				dosIcons.writeByte(this.entryType(k));
				// The flag written is isSelectable, so a type 1 entry is stored with flag 1.
				dosIcons.writeByte(this.isSelectable(k) ? 1 : 0);
				dosIcons.writeUTF(this.getName(k));
				dosIcons.writeUTF(this.getUrl(k));
				++k;}
			BrowseSettings.writeRecord(BrowseSettings.keys[23], baosIcons.toByteArray());
			ByteUtils.closeQuietly(dosIcons);
			dosIcons = null;
			ByteUtils.closeQuietly(baosIcons);
			baosIcons = null;
			baosIcons = new ByteArrayOutputStream();
			dosIcons = new DataOutputStream(baosIcons);
			int i = 0;
			while (i < count) {
				final byte[] iconData = this.getIconData(i);
				if (iconData == null) {
					dosIcons.writeInt(0);}
				else {
					dosIcons.writeInt(iconData.length);
					dosIcons.write(iconData);}
				++i;}
			BrowseSettings.writeRecord(BrowseSettings.keys[24], baosIcons.toByteArray());}
		catch (Exception ex) {
			return false;}
		finally {
			ByteUtils.closeQuietly(dosIcons);
			ByteUtils.closeQuietly(baosIcons);}
		return true;}
	private int entryId(final int entryIndex) {
		final Object[] entry = (Object[])this.entries.elementAt(entryIndex);
		return ((int[])entry[0])[0];}
	private byte entryType(final int entryIndex) {
		final Object[] entry = (Object[])this.entries.elementAt(entryIndex);
		return (byte)((int[])entry[0])[1];}
	private boolean isSelectable(final int entryIndex) {
		final byte t = this.entryType(entryIndex);
		// True for type 1 entries, and for type 0 entries whose flag is 1; the add tile (type 2)
		// is never selectable.
		if (t != 1 && (t != 0 || ((int[])((Object[])this.entries.elementAt(entryIndex))[0])[2] != 1)) {
			return false;}
		return true;}
	public final String getName(final int entryIndex) {
		final Object[] entry = (Object[])this.entries.elementAt(entryIndex);
		return (String)entry[1];}
	private String getUrl(final int entryIndex) {
		final Object[] entry = (Object[])this.entries.elementAt(entryIndex);
		return (String)entry[2];}
	private byte[] getIconData(final int entryIndex) {
		final Object[] entry = (Object[])this.entries.elementAt(entryIndex);
		return (byte[])entry[3];}
	/**
	 * Ids of all entries except the add tile, joined by backticks; ids 12 and 7 give "12`7".
	 */
	public final String getIdList() {
		this.loadEntries();
		final StringBuffer sb = new StringBuffer();
		final int n = this.entryCount();
		int k = 0;
		while (k < n) {
			sb.append(this.entryId(k));
			if (k < n - 1) {
				sb.append("`");}
			++k;}
		return sb.toString();}
	/**
	 * A header of the "AS" bytes, a 0 byte, a 1 byte and 12 zero bytes, followed by the compressed
	 * payload. Returns null if building failed.
	 */
	private static byte[] buildRequest(final int pageId) {
		byte[] request = null;
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.write(AddressUtil.toBytes("AS"));
			dos.writeByte(0);
			dos.writeByte(1);
			dos.write(new byte[12]);
			dos.write(buildPayload(pageId));
			request = bos.toByteArray();}
		catch (Exception ex) {}
		finally {
			ByteUtils.closeQuietly(bos);
			ByteUtils.closeQuietly(dos);}
		return request;}
	/**
	 * Serialises a tree with the page id, an app group and a device group, then compresses it;
	 * returns null on failure.
	 */
	private static byte[] buildPayload(final int pageId) {
		byte[] data = null;
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bos);
		try {
			final PageData root = new PageData();
			// Values are passed as strings with type 12, integers with type 1 and child arrays
			// with type 14.
			final PageData pageIdNode = NaviDataManager.newNode(1, (byte)2, (byte)12, String.valueOf(pageId));
			final PageData urlPrefixNode = NaviDataManager.newNode(1, (byte)2, (byte)12, StringUtil.orEmpty(BrowserScreen.sUrlPrefix));
			final PageData platformNode = NaviDataManager.newNode(2, (byte)2, (byte)12, BrowserScreen.platform);
			final PageData productVersionNode = NaviDataManager.newNode(3, (byte)2, (byte)12, BrowserScreen.productVersion);
			final PageData buildNode = NaviDataManager.newNode(4, (byte)2, (byte)12, BrowserScreen.sBuildNumber);
			final PageData platformVersionNode = NaviDataManager.newNode(5, (byte)2, (byte)12, BrowserScreen.platformVersion);
			final Object[] appChildren = { urlPrefixNode, platformNode, productVersionNode, buildNode, platformVersionNode };
			final PageData appNode = NaviDataManager.newNode(2, (byte)2, (byte)14, appChildren);
			final PageData modelNode = NaviDataManager.newNode(1, (byte)2, (byte)12, StringUtil.orEmpty(DeviceInfo.getInstance().model));
			final PageData dataVersionNode = NaviDataManager.newNode(2, (byte)2, (byte)12, StringUtil.orEmpty(BrowserScreen.sDataVersion));
			final Integer width = new Integer(BrowserScreen.screenWidth);
			final PageData widthNode = NaviDataManager.newNode(3, (byte)2, (byte)1, width);
			final Integer height = new Integer(BrowserScreen.screenHeight);
			final PageData heightNode = NaviDataManager.newNode(4, (byte)2, (byte)1, height);
			final PageData imeiNode = NaviDataManager.newNode(5, (byte)1, (byte)12, DeviceInfo.getInstance().imei);
			final PageData serialNode = NaviDataManager.newNode(6, (byte)1, (byte)12, DeviceInfo.getInstance().serial);
			final Object[] devChildren = { modelNode, dataVersionNode, widthNode, heightNode, imeiNode, serialNode };
			final PageData deviceNode = NaviDataManager.newNode(3, (byte)2, (byte)14, devChildren);
			final Object[] items = { pageIdNode, appNode, deviceNode };
			root.type = 14;
			root.value = items;
			ParserSettings.writeNode(out, root);
			data = bos.toByteArray();
			data = Compressor.compress(data);}
		catch (Exception ex) {}
		finally {
			ByteUtils.closeQuietly(bos);
			ByteUtils.closeQuietly(out);}
		return data;}
	/**
	 * Builds an entry in the layout loadEntries uses from a reply node: children 0 to 4 give id,
	 * type, flag, name and url, and child 5 is not read.
	 */
	private Object[] parseEntry(final PageData node) {
		final Object[] entry = new Object[4];
		final int[] ids = new int[3];
		entry[0] = ids;
		ids[0] = NaviDataManager.intOr(ParserSettings.getChild(node, 0), 0);
		ids[1] = NaviDataManager.intOr(ParserSettings.getChild(node, 1), 0);
		ids[2] = (NaviDataManager.boolOr(ParserSettings.getChild(node, 2)) ? 1 : 0);
		entry[1] = NaviDataManager.stringOr(ParserSettings.getChild(node, 3), "");
		entry[2] = NaviDataManager.stringOr(ParserSettings.getChild(node, 4), "");
		byte[] iconData = null;
		// With icon mode 1 the icon bytes come inline from child 8; otherwise child 7 names a
		// bundled "/app/<name>.png". A failed fetch leaves the icon null, and paintItem then draws
		// icon 75.
		if (NaviDataManager.intOr(ParserSettings.getChild(node, 6), 0) == 1) {
			iconData = NaviDataManager.bytesOr(ParserSettings.getChild(node, 8));}
		else {
			final String fileName = NaviDataManager.stringOr(ParserSettings.getChild(node, 7), (String)null);
			try {
				iconData = AddressUtil.fetchBytes("/app/" + fileName + ".png", this);}
			catch (Exception ex) {}}
		entry[3] = iconData;
		return entry;}
	// Result codes: 0 added, 1 nothing new, 2 error, 3 server message, 4 duplicate, 5 limit reached.
	private Object[] processResponse(DataInputStream in, final byte requestType) {
		final Object[] result = new Object[2];
		synchronized (this.lock) {
			if (!this.ready) {
				this.loadEntries();}
			ByteArrayOutputStream bos = null;
			try {
				// The reply header is 3 skipped bytes, a payload-type byte and 12 more skipped
				// bytes; type 1 means the rest is XOR-encoded.
				in.skip(3L);
				final byte payloadType = in.readByte();
				in.skip(12L);
				if (payloadType == 1) {
					bos = new ByteArrayOutputStream();
					int b;
					while ((b = in.read()) >= 0) {
						bos.write(b);}
					byte[] xorData = bos.toByteArray();
					// decodeIfValid reports the prefix length; 10 means the body starts at offset
					// 8, anything else at offset 2.
					final int prefixLen = XorCipher.decodeIfValid(xorData);
					int offset = 2;
					if (prefixLen == 10) {
						offset = 8;}
					in = new DataInputStream(new ByteArrayInputStream(xorData, offset, xorData.length - prefixLen));}
				// An empty tree describing the expected reply: status, message, and a list of app
				// records with nine fields each, which readNode fills.
				final PageData root = new PageData();
				final PageData statusValue = NaviDataManager.newNode(1, (byte)2, (byte)1, (Object)null);
				final PageData messageValue = NaviDataManager.newNode(2, (byte)1, (byte)12, null);
				final PageData idValue = NaviDataManager.newNode(1, (byte)2, (byte)1, null);
				final PageData typeValue = NaviDataManager.newNode(2, (byte)2, (byte)1, null);
				final PageData flagValue = NaviDataManager.newNode(3, (byte)2, (byte)11, null);
				final PageData nameValue = NaviDataManager.newNode(4, (byte)2, (byte)12, null);
				final PageData urlValue = NaviDataManager.newNode(5, (byte)2, (byte)12, null);
				final PageData iconValue = NaviDataManager.newNode(6, (byte)1, (byte)12, null);
				final PageData iconModeValue = NaviDataManager.newNode(7, (byte)2, (byte)1, null);
				final PageData iconNameValue = NaviDataManager.newNode(8, (byte)1, (byte)12, null);
				final PageData iconDataValue = NaviDataManager.newNode(9, (byte)1, (byte)13, null);
				final Object[] appChildren = { idValue, typeValue, flagValue, nameValue, urlValue, iconValue, iconModeValue, iconNameValue, iconDataValue };
				final PageData appsValue = NaviDataManager.newNode(3, (byte)3, (byte)14, appChildren);
				final Object[] children = { statusValue, messageValue, appsValue };
				root.type = 14;
				root.value = children;
				ParserSettings.readNode(in, root);
				// Status 0 means the server sent a message instead of apps; that message becomes
				// code 3.
				if (NaviDataManager.intOr(ParserSettings.getChild(root, 0), 0) == 0) {
					result[0] = new Byte((byte)3);
					result[1] = NaviDataManager.stringOr(ParserSettings.getChild(root, 1), (String)null);
					return result;}
				PageData child = ParserSettings.getChild(root, 2);
				final int oldCount = this.entryCount();
				final Vector newEntries = new Vector();
				final boolean added = requestType == 0;
				// Only a node of status 0 (read) starts the linked list of app records; otherwise
				// newEntries stays empty.
				if (child.status == 0) {
					do {
						newEntries.addElement(this.parseEntry(child));}
					while ((child = child.next) != null);}
				final Vector oldEntries = new Vector();
				StringBuffer newRemovedIds = new StringBuffer();
				boolean hasDuplicate = false;
				// Refresh: each id in removedIds drops at most one matching new entry, and only
				// the ids that matched are kept, so ids the server no longer sends are forgotten.
				if (added) {
					if (this.removedIds.length() > 0) {
						final String splitIds = this.removedIds.toString();
						final String[] dels = StringUtil.split(splitIds, ",");
						int k = 0;
						while (k < dels.length) {
							int i = newEntries.size() - 1;
							while (i >= 0) {
								final int id = ((int[])((Object[])newEntries.elementAt(i))[0])[0];
								if (StringUtil.parseIntOr(dels[k], 0) == id) {
									newRemovedIds.append(id).append(",");
									newEntries.removeElementAt(i);
									break;}
								--i;}
							++k;}}
					// Type 0 entries survive only if the server still lists them, and they take
					// the new data at their old position. Entries of other types are kept as they
					// are.
					int k = 0;
					while (k < oldCount) {
						if (this.entryType(k) == 0) {
							final Object[] oldEntry = (Object[])this.entries.elementAt(k);
							final int newIndex;
							if ((newIndex = this.indexOfEntry(newEntries, oldEntry)) >= 0) {
								oldEntries.addElement(newEntries.elementAt(newIndex));
								newEntries.removeElementAt(newIndex);}}
						else {
							oldEntries.addElement(this.entries.elementAt(k));}
						++k;}
					k = 0;
					// Apps the server lists that were not in the old list are appended after the
					// kept ones.
					final int newTotal = newEntries.size();
					while (k < newTotal) {
						oldEntries.addElement(newEntries.elementAt(k));
						++k;}}
				else {
					// Adding is refused with code 5 once 50 type 1 entries exist.
					if (this.countInstalled() >= 50) {
						result[0] = new Byte((byte)5);
						return result;}
					newRemovedIds = new StringBuffer(this.removedIds.toString());
					int k = 0;
					while (k < oldCount) {
						oldEntries.addElement(this.entries.elementAt(k));
						++k;}
					final int newTotal = newEntries.size();
					int i = 0;
					while (i < newTotal) {
						final Object[] newEntry = (Object[])newEntries.elementAt(i);
						// An id already in the list is skipped and flagged. A newly added id is
						// taken out of removedIds (the whole id, not the end of a longer one such
						// as 112 for 12) so a later refresh will not drop it again.
						if (this.indexOfEntry(this.entries, newEntry) >= 0) {
							hasDuplicate = true;}
						else {
							oldEntries.addElement(newEntry);
							// The leading comma lets the match index the id itself: in "12,7," the
							// search for ",7," in ",12,7," finds 3, and delete(3, 5) removes "7,".
							final String newId = String.valueOf(((int[])newEntry[0])[0]) + ",";
							final int pos;
							if ((pos = ("," + newRemovedIds).indexOf("," + newId)) >= 0) {
								newRemovedIds.delete(pos, pos + newId.length());}}
						++i;}}
				// When only duplicates arrived, code 4 returns before anything is saved. A size
				// unchanged after a refresh gives code 1, yet the merged list is still stored.
				if (hasDuplicate) {
					result[0] = new Byte((byte)4);
					if (oldEntries.size() == oldCount) {
						return result;}}
				else if (oldEntries.size() == oldCount) {
					result[0] = new Byte((byte)1);}
				else {
					result[0] = new Byte((byte)0);}
				// keep the trailing add tile at the end
				oldEntries.addElement(this.entries.elementAt(oldCount));
				this.entries = null;
				this.entries = oldEntries;
				this.removedIds = newRemovedIds;
				this.saveEntries();}
			catch (Exception ex) {
				result[0] = new Byte((byte)2);}
			finally {
				ByteUtils.closeQuietly(bos);
				ByteUtils.closeQuietly(in);}
			return result;}}
	/**
	 * Takes the "app_store" bytes from the parsed settings and merges them as a refresh. A value
	 * of one byte or less is ignored. The grid is redrawn only when setup is done and entries were
	 * added.
	 */
	public final void loadFromConfig(final Hashtable nodes) {
		final PageData node = (PageData)nodes.get("app_store");
		if (node != null && node.value != null) {
			final byte[] response;
			if ((response = (byte[])node.value).length <= 1) {
				return;}
			DataInputStream din = null;
			ByteArrayInputStream bin = null;
			try {
				bin = new ByteArrayInputStream(response);
				din = new DataInputStream(bin);
				final Object[] res = this.processResponse(din, (byte)0);
				if (this.ready && ((Byte)res[0]).byteValue() == 0) {
					this.layoutItems(this.page);}}
			catch (Exception ex) {}
			finally {
				ByteUtils.closeQuietly(bin);
				ByteUtils.closeQuietly(din);}
			// Cleared after use so the same data is not merged twice.
			node.value = null;}}
	// Number of entries without the trailing add tile.
	private int entryCount() {
		return this.entries.size() - 1;}
	/**
	 * Counts type 1 entries, the ones held to the 50 limit.
	 */
	private int countInstalled() {
		int count = 0;
		final int n = this.entryCount();
		int k = 0;
		while (k < n) {
			if (this.entryType(k) == 1) {
				++count;}
			++k;}
		return count;}
	/**
	 * Opens the active menu unless an entry is being moved.
	 */
	public final void showMenu() {
		final BrowseItem scr = this.app.getActivePage();
		final WebPage page = this.getCurrentScreen();
		if (!this.isIdle()) {
			return;}
		scr.show(page, -1, -1, this.activeMenu);
		scr.repaint();}
	/**
	 * Creates the store page on first use and marks this object as its owner, which
	 * updateCommandState checks.
	 */
	public final WebPage getScreen() {
		if (this.page == null) {
			(this.page = WebPage.create()).setUrl("ext:lp:lp_appstore");
			this.page.flags = 4;
			this.page.setTitle(StringTable.getString(624));
			this.page.begin();
			this.page.owner = this;}
		return this.page;}
	public final int getSelectedIndex(final WebPage page) {
		if (page != this.page) {
			return -1;}
		return findIndex(this.page);
	}
	/**
	 * Maps the focused element back to an entry index. Only elements of kind 48, the kind
	 * layoutItems adds, count, and -1 means no cell has focus.
	 */
	private static int findIndex(final WebPage page) {
		if (page == null) {
			return -1;}
		byte[] data;
		if ((data = page.getFocusedElement()) != null && data[0] == 48) {
			final int pos = PageNode.readInt(data, WebPage.itemKey, 0);
			return (Integer)page.items.elementAt(pos);}
		return -1;}
	/**
	 * Example: a 240-wide screen and page with 46-pixel cells gives three columns and (240 - 138)
	 * * 1000 >> 2 = 25500, which is four gaps.
	 */
	private void computeLayout() {
		final short width = this.page.width;
		final short scale = this.page.scale;
		if (this.app.getWidth() < 240 && width > this.cellSize[0] << 1) {
			final short n = 2;
			this.columns = n;
			// Two columns leave three gaps, so the free width is divided by 3.
			this.spacing = (width - (this.cellSize[0] << 1)) * 1000 / 3;}
		else if (this.app.getWidth() >= 240) {
			this.columns = 3;
			this.spacing = (width - this.cellSize[0] * this.columns) * 1000 >> 2;}
		else {
			// a narrow screen whose page does not fit two cells shows one column
			this.columns = 1;}
		// Example: scale 512 halves the gap, so that it matches the page's zoom.
		if (scale != 256) {
			this.spacing = (this.spacing << 8) / scale;}}
	/**
	 * Draws one cell: the add tile uses icon 71, entries their own icon bytes or icon 75, and the
	 * entry being moved gets a filled, outlined background.
	 */
	public final boolean paintItem(final Painter c, final int[] coord, final Object data) {
		c.begin();
		final int cellX = coord[0];
		final int cellY = coord[1];
		final int index = (Integer)data;
		final int size = this.entries.size();
		Image iconImg;
		byte[] iconData;
		if (index == size - 1) {
			iconImg = BrowseSettings.getIcon(71);}
		else if ((iconData = this.getIconData(index)) != null) {
			iconImg = AddressUtil.createImage(iconData, iconData.length);}
		else {
			iconImg = BrowseSettings.getIcon(75);}
		// highlight the entry being moved
		if (this.moving && index == this.selectedIndex) {
			c.setStyle(BrowseSettings.labels[406]);
			c.fillRect(cellX, cellY, this.cellSize[0], this.cellSize[1]);
			c.setStyle(BrowseSettings.labels[407]);
			c.drawRect(cellX, cellY, this.cellSize[0], this.cellSize[1]);}
		if (iconImg != null) {
			c.drawImage(iconImg, cellX + 3, cellY + 3, 20);}
		// The badge icon 72 is drawn over every cell only on large screens where DeviceInfo
		// reports support.
		if (BrowseSettings.isLargeScreen() && DeviceInfo.isSupported()) {
			final Image badge;
			if ((badge = BrowseSettings.getIcon(72)) != null) {
				c.drawImage(badge, cellX + 3, cellY + 3, 20);}}
		c.end();
		return true;}
	private WebPage getCurrentScreen() {
		if (this.page == null) {
			return this.app.getActivePage().getPage();}
		return this.page;}
	/**
	 * Runs the menu ids set up in showPage and the delete confirmation 106, which 105 posts
	 * through postCommand.
	 */
	public final void handleCommand(final byte command, final Object param) {
		final WebPage page = this.getCurrentScreen();
		switch (command) {
		case 102: {
			this.launchEntry(findIndex(this.page));
			break;}
		case 103: {
			this.openById();
			break;}
		case 104: {
			if (page.selectedIndex >= 0) {
				this.toggleMove();
				break;}
			break;}
		case 105: {
			if (page.selectedIndex < 0) {
				break;}
			this.postCommand((byte)106);
			break;}
		case 106: {
			// While confirm returns true, the command stops here; deletion runs only when it
			// returns false.
			if (this.app.getActivePage().confirm((byte)-128, command, param)) {
				break;}
			final int index = findIndex(this.page);
			// The add tile is never deleted. Deleting a server-provided entry (type 0) records its
			// id so refreshes skip it.
			if (2 != this.entryType(index)) {
				if (this.entryType(index) == 0) {
					this.removedIds.append(this.entryId(index)).append(",");}
				this.entries.removeElementAt(index);
				this.saveEntries();
				// The index now focused is kept so that the rebuilt grid focuses the same place.
				this.focusIndex = findIndex(this.page);
				this.layoutItems(this.getCurrentScreen());
				this.app.getActivePage().repaint();}
			break;}
		}}
	public final void handleKey(final byte action) {
		this.handleCommand(action, null);}
	public final void onCommand(final Command2 command) {
		if (command == null) {
			return;}
		if (command == this.menuCommand) {
			this.mainMenu.show(this.app.getActivePage());
			this.app.getActivePage().repaint();
			return;}
		if (command == this.exitCommand) {
			this.app.applyMode((byte)21);
			return;}
		this.app.getActivePage().dispatchCommand(command);}
	public final boolean isIdle() {
		return !this.moving;}
	/**
	 * An open menu takes every key first. Key -6 runs the left soft command and -7 the right one,
	 * and 8 or 53 act on the focused cell. Other keys go to the page, followed by a soft-key
	 * refresh.
	 */
	public final void handleAction(final int key, final int[] param) {
		Menu menu;
		if ((menu = this.mainMenu) != null && menu.state == 1) {
			menu.handleKey(key);
			return;}
		if (this.app.getActivePage().menu != null && this.app.getActivePage().menu.state == 1) {
			this.app.getActivePage().menu.handleKey(key);
			return;}
		Command2 cmd = null;
		switch (key) {
		// The move command is executed before onCommand, which finds no special handling for it
		// and passes it to the page.
		case -6: {
			cmd = this.app.getActivePage().getLeftCommand();
			if (cmd == this.moveCommand) {
				this.moveEntry();}
			this.onCommand(cmd);
			break;}
		case -7: {
			cmd = this.app.getActivePage().getRightCommand();
			if (cmd == this.selectCommand) {
				this.toggleMove();}
			this.onCommand(cmd);
			break;}
		case 8:
		case 53: {
			if (this.moving) {
				this.moveEntry();
				break;}
			// Firing on the add tile starts adding an app instead of launching.
			if (findIndex(this.page) == this.entries.size() - 1) {
				this.openById();
				break;}
			this.launchEntry(findIndex(this.page));
			break;}
		case 35: {
			break;}
		case 49: {
			this.showMenu();
			break;}
		default: {
			this.app.getActivePage().handleAction(key, param);
			this.refreshMenu();
			break;}
		}}
	/**
	 * Ignores a drop on the picked entry or on the add tile. Example: moving index 1 to 3 in
	 * [A,B,C,D,E] removes B, giving [A,C,D,E], then inserts it at 3, giving [A,C,D,B,E].
	 */
	private void moveEntry() {
		int to;
		int from;
		if (this.selectedIndex == (to = findIndex(this.page)) || to == this.entries.size() - 1) {
			return;}
		from = this.selectedIndex;
		final int i = from;
		final Object entry = this.entries.elementAt(i);
		this.entries.removeElementAt(i);
		this.entries.insertElementAt(entry, to);
		// Move mode ends only when the new order was stored.
		if (this.saveEntries()) {
			this.refreshMenu();
			this.toggleMove();}
	}
	/**
	 * In move mode the move command is offered only when the focus is on a different real entry,
	 * not on the picked one, the add tile or nothing.
	 */
	private void refreshMenu() {
		final int index = findIndex(this.page);
		if (this.moving) {
			if (this.selectedIndex == index || index == this.entryCount() || index < 0) {
				this.onCommandChange(null, this.selectCommand);}
			else {
				this.onCommandChange(this.moveCommand, this.selectCommand);}}
		this.app.getActivePage().updateView();
	}
	/**
	 * Enters or leaves move mode, switching the soft keys between the menu and select commands,
	 * then redraws.
	 */
	private void toggleMove() {
		if (this.moving) {
			this.moving = false;
			this.selectedIndex = -1;
			this.onCommandChange(this.menuCommand, null);}
		else {
			this.selectedIndex = findIndex(this.page);
			this.moving = true;
			// The tip text is chosen by display mode.
			if (this.tipCount <= 4) {
				if (BrowseSettings.displayMode == 1) {
					this.app.goTo(StringTable.getString(634));}
				else {
					this.app.goTo(StringTable.getString(633));}
				++this.tipCount;}
			this.onCommandChange(null, this.selectCommand);}
		final WebPage page = this.page;
		page.revision++;
		this.app.getActivePage().repaint();}
	/**
	 * Opens the entry's url in a tab; a negative index does nothing.
	 */
	private void launchEntry(final int index) {
		if (index < 0) {
			return;}
		++instance.launchCount;
		this.app.openUrlInTab(this.getUrl(index), 1, 16, this.app.getActivePage());}
	private void openById() {
		if (NaviDataManager.addAppstoreUrl == null) {
			return;}
		// At the limit this shows the text getMenuItems gives 103, the same limit message as result
		// code 5.
		if (this.countInstalled() >= 50) {
			this.showMessage(this.getMenuItems(103)[0]);
			return;}
		String url;
		// The add url is opened with the "ext:app_is_id:" prefix, added if missing.
		if (NaviDataManager.addAppstoreUrl.startsWith("ext:app_is_id:")) {
			url = NaviDataManager.addAppstoreUrl;}
		else {
			url = "ext:app_is_id:" + NaviDataManager.addAppstoreUrl;}
		this.app.openUrlAt(url, 0);}
	/**
	 * Opens the text after "ext:app_dl_id:", so "ext:app_dl_id:42" opens "42" with mode 67.
	 */
	public final synchronized void downloadById(final String id) {
		final String appId = id.substring(id.indexOf("ext:app_dl_id:") + "ext:app_dl_id:".length());
		final String downloadUrl = appId;
		this.app.openUrlAt(downloadUrl, 67);}
	/**
	 * The reply has the form "pageId|address". The request is sent up to three times while it
	 * yields no result, and the result code then picks the message or page to show.
	 */
	public final void handleServerReply(final String reply, final CacheRequest cacheRequest) {
		if (reply == null) {
			return;}
		final String[] segments = StringUtil.split(reply, "|", true);
		Object[] res = null;
		int retry = 0;
		while (res == null) {
			if (retry > 2) {
				this.showMessage(StringTable.getString(628));
				return;}
			res = this.sendRequest(segments[1], Integer.parseInt(segments[0]), cacheRequest);
			// A cancelled request stops retrying: a result already received is still used,
			// otherwise nothing is shown.
			if (!cacheRequest.isActive()) {
				if (res != null) {
					break;}
				return;}
			++retry;}
		final Byte status;
		if ((status = (Byte)res[0]) == null) {
			this.showMessage(StringTable.getString(628));
			return;}
		switch (status) {
		case 2: {
			this.showMessage(StringTable.getString(628));
			break;}
		case 0:
		case 1: {
			if (this.ready) {
				this.layoutItems(this.page);}
			this.app.goTo(StringTable.getString(635));
			break;}
		case 4: {
			this.showMessage(StringTable.getString(630));
			break;}
		case 5: {
			this.showMessage(StringTable.getString(627));
			break;}
		case 3: {
			// Code 3 opens the server's message text as a url.
			this.app.openUrlAt(String.valueOf(res[1]), 1);
			break;}
		}}
	/**
	 * Example: a width of 320 gives scale (320 << 8) / 240 = 341, so 240 is the width at scale
	 * 256.
	 */
	public final void updateSize() {
		if (this.page == null) {
			return;}
		final short n = (short)BrowserScreen.lastWidth;
		this.page.width = n;
		this.page.scale = (short)((n << 8) / 240);
		if (this.ready) {
			this.computeLayout();
			this.layoutItems(this.page);}}
	private void showMessage(final String s) {
		final String[] t = { s };
		this.app.getActivePage().showAlert(t);}
	/**
	 * POSTs the request built for pageId and merges a 200 reply as an add (requestType 1). Null
	 * means nothing was processed, which handleServerReply retries; a reply that fails to parse
	 * returns code 2 and is not retried.
	 */
	private Object[] sendRequest(final String address, final int pageId, final CacheRequest req) {
		Object[] res = null;
		HttpConnection conn = null;
		OutputStream os = null;
		CountingInputStream cis = null;
		DataInputStream dis = null;
		try {
			final String[] info;
			info = Encoder.splitUrl(address);
			final byte[] request = buildRequest(pageId);
			conn = CacheRequest.open("http://", info[0], info[1]);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/plain");
			conn.setRequestProperty("Accept-Encoding", "gzip;q=1.0,identity;q=0.8");
			os = conn.openOutputStream();
			// A cancelled request returns before the body is written.
			if (!req.isActive()) {
				return null;}
			os.write(request);
			if (conn.getResponseCode() == 200) {
				cis = CacheRequest.openStream(conn, new int[1]);
				dis = new DataInputStream(cis);
				if (req.isActive()) {
					res = this.processResponse(dis, (byte)1);}}}
		catch (IOException ex) {}
		finally {
			ByteUtils.closeQuietly(os);
			ByteUtils.closeQuietly(cis);
			ByteUtils.closeQuietly(dis);
			AddressUtil.closeConnection(conn);}
		return res;}
	/**
	 * Sends the given event through the active page under owner -128, the owner that handleCommand
	 * 106 confirms with.
	 */
	private void postCommand(final byte command) {
		final byte owner = -128;
		final byte event = command;
		final Object param = null;
		this.app.getActivePage().dispatchAction(owner, event, param);}
	/**
	 * Message texts by id; 106 builds the delete question around the focused entry's name.
	 */
	public final String[] getMenuItems(final int id) {
		String[] menu = null;
		switch (id) {
		case 103: {
			menu = new String[] { StringTable.getString(627) };
			break;}
		case 108: {
			menu = new String[] { StringTable.getString(629) };
			break;}
		case 107: {
			menu = new String[] { StringTable.getString(628) };
			break;}
		case 106: {
			final int index = findIndex(this.page);
			String name = null;
			if (index >= 0) {
				name = this.getName(index);}
			menu = new String[] { StringTable.getString(631) + name + StringTable.getString(632) };
			break;}
		}

		return menu;}
	/**
	 * Enables the store menu items: with no focused cell only 103 (add) stays enabled. Open and
	 * move are off on the add tile, and delete needs a selectable entry.
	 */
	public final void updateCommandState(final PageData item, final WebPage page) {
		item.enabled = true;
		if (page.owner instanceof AppStore) {
			if (findIndex(instance.page) == -1 && item.id != 103) {
				item.enabled = false;
				return;}
			final int index = findIndex(this.page);
			switch (item.id) {
			case 103: {
				return;}
			case 104: {
				item.enabled = (this.entryType(index) != 2);
				return;}
			case 102: {
				item.enabled = (this.entryType(index) != 2);
				return;}
			case 105: {
				item.enabled = this.isSelectable(index);
				return;}
			}
			return;}
	}
	/**
	 * The back item is swapped directly on the page. The menu command paired with no command or
	 * the bookmark button always shows the bookmark button.
	 */
	public final void onCommandChange(final Command2 source, Command2 command) {
		if (source == this.app.backItem) {
			this.app.getActivePage().replaceCommand(source, command);
			return;}
		if (source == this.menuCommand && (command == null || command == this.app.bookmarkButton)) {
			command = this.app.bookmarkButton;}
		super.onCommandChange(source, command);}
	/**
	 * Rebuilds the grid: the store page is cleared and reset first, then every entry, the add tile
	 * included, is laid out into the page passed in.
	 */
	private void layoutItems(final WebPage page) {
		PageNode focusAnchor = null;
		int focusLevel = -1;
		if (this.page != null) {
			this.page.setLocked(true);
			this.page.clear();
			final WebPage page2 = this.page;
			page2.flags |= 0x6;
			this.page.setMode(9);
			this.page.setViewport(BrowserScreen.sIconSlot, BrowserScreen.screenWidth, BrowserScreen.viewHeight - BrowserScreen.sIconSlot);
			this.page.setSize(BrowserScreen.lastWidth, BrowserScreen.viewHeight - this.page.contentHeight);
			this.page.begin();
			this.page.setTitle(StringTable.getString(624));}
		final short[] icoSize = this.cellSize;
		final int entryCount = this.entries.size();
		final BlockBreak rowBreak = new BlockBreak();
		rowBreak.set(22, 10000, (byte)9);
		final BlockBreak gapBreak = new BlockBreak();
		gapBreak.set(25, this.spacing, (byte)9);
		page.beginLayout(true);
		page.addBreak(rowBreak);
		page.startLine();
		int k = 0;
		while (k < entryCount) {
			// start a new row after every full set of columns
			if (k > 0 && (k + 1) % this.columns == 1) {
				page.endLine();
				page.addBreak(rowBreak);
				page.startLine();}
			// The search anchor before the focused cell and its column are kept so that select can
			// focus it after layout.
			if (k == this.focusIndex) {
				focusAnchor = page.searchBuffer;
				focusLevel = this.focusIndex % this.columns;}
			page.addBreak(gapBreak);
			BrowseItem.addItem(page, 48, icoSize[0], icoSize[1], new Integer(k));
			++k;}
		page.endLine();
		page.endLayout(true);
		page.select(focusAnchor, focusLevel, 2);}
}
