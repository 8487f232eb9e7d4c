package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The browser's persisted preferences (view, browsing and connection settings, the colour
 * theme and the shortcut keys), the images of the skin by id, and the record-store helpers every
 * other store goes through.
 *
 * Settings live in the store recordNames[0]: record 1 holds the settings written by save(),
 * record 2 the bookmarks written by save(byte[]). Download tasks live in recordNames[4], an
 * installed skin in recordNames[17]. A store written by writeRecord(name, data) holds exactly
 * one record.
 */
public final class BrowseSettings {

	/** Store names of the browser's own data; index 21 is the saved browsing session. */
	public static final String[] recordNames = { "bs_set", "bs_bmk", "bs_usr", "bs_cfg",
			"bs_dlt", "bs_ent", "bs_inp", "bs_acc", "bs_url", "bs_clip", "bs_urls",
			"bs_names", "bs_vals", "bs_his", "bs_tmr", "bs_navi", "bs_favor", "bs_skin",
			"bs_traf", "bs_docs", "bs_side", "bs_sess" };

	/**
	 * Store names of data that comes from the server side, one record per key: 0 the navigation
	 * data, 1 the time it was fetched, 2 the chosen search engine (NaviDataManager), 23 the app
	 * store entries and 24 their icons (AppStore); the others are free.
	 */
	public static final String[] keys = new String[25];

	// Settings shown on the settings form (the form key is given in each comment).
	public static int fontIndex = 1; // "1"
	public static int sizeIndex = 3; // "2"
	public static int cacheIndex = 2; // "3"
	public static int dnsIndex = 0; // "4"
	public static boolean imageEnabled = true; // "6"
	public static int jsEnabled = 1; // "7"
	public static int cssEnabled = 1; // "8"
	public static int autoCheck = 0; // "9"
	public static int encodingIndex = 1; // "10"
	public static int uaIndex = 0; // "11"
	public static int proxyIndex = 0; // "14"
	public static int sslMode = 0; // "15"
	public static String homeUrl = ""; // "16"
	public static String searchEngineUrl = ""; // "17"
	public static byte imageQuality = 1; // "18"
	public static int adIndex = 1; // "19"
	public static int keyboardMode = 0; // "20"
	public static int proxyType = 0; // "23"
	public static boolean soundEnabled = false; // "24"
	public static boolean scrollEnabled = true; // "25", inverted on the form
	public static boolean autoLoad = false; // "26"
	public static boolean confirmExit = true; // "27"
	public static int startPage = 0; // "28"
	public static int cookieMode = 0; // "29"
	public static boolean vibrate = false; // "30"
	public static boolean fullscreen = false; // "31"
	public static int sortMode = 0; // "33" is bit 0

	// Other view and browsing settings.
	public static byte fontSize = 1;
	public static byte backlightLevel = 0;
	public static byte skin = 0;
	public static byte theme = 0;
	public static boolean nightMode = false;
	public static boolean saveBrowsing = true;
	public static boolean clearBrowsed = false;
	public static boolean scanBeforeDl = true;
	public static int recvMsg = 1;
	public static int currentMode = 0;
	public static int savedMode = 1;
	public static int lowSpeedHints = 0;
	public static int menuNumbering = 1;
	public static int openMode = 0;
	public static int orientation = 0;
	public static int screenMode = 0;
	public static boolean flipped = false;
	public static int renderMode = 0;
	public static boolean smoothScroll = true;
	public static int displayMode = 0;
	public static int phase = 1;
	public static boolean thumbnailMode = true;
	public static boolean useTabs = true;
	public static boolean featureEnabled = true;
	public static boolean netdiskEnabled = true;

	// Values derived from the settings above when they are loaded or applied.
	/** Ad page interval in ms from adIndex; 0 turns the timed page off. */
	public static long adInterval = 600000L;
	/** Number of start-up jobs to run (the back-light level must be applied). */
	public static int pendingTasks = 0;
	/** Initial state of the exit page's checkboxes, as stored. */
	public static boolean saveChecked = true;
	public static boolean clearChecked = false;
	/** The theme the tables below were filled from. */
	public static int themeId = 0;

	// The theme's tables.
	public static int[] colors = new int[404];
	public static int[] skinColors = new int[196];
	/** Paint styles: colours (0xRRGGBB), except 245, 308 and 309 which are font styles. */
	public static int[] labels = new int[408];

	/** Bit 0 smart layout, bit 1 search box, set from the settings form. */
	static int options = 3;
	/** Pre-read: bit 1 refreshes cached pages opened first, bit 2 the others. */
	private static int preRead = 0;

	private static final long[] AD_INTERVALS = { 600000L, 3600000L, 0L };
	private static final int BUILTIN_THEMES = 5;
	/** Per theme: background, text (also drawn on the content band, white in every theme), link, bar (text on it is drawn in the background), border, highlight, muted. */
	private static final int[][] PALETTES = {
			{ 0xFFFFFF, 0x000000, 0x0033CC, 0x2F6FB7, 0x9DB6D4, 0xFFCC66, 0x808080 },
			{ 0xF4F9EE, 0x1E2A14, 0x2D7A12, 0x4E8F2A, 0xA9C797, 0xF3E27A, 0x7F8C75 },
			{ 0xFFF5F7, 0x2A1418, 0xB0285A, 0xC24A78, 0xE0AFC0, 0xFFD38A, 0x8C7378 },
			{ 0xF2F2F2, 0x202020, 0x3A3A9A, 0x505050, 0xB4B4B4, 0xFFD700, 0x808080 },
			{ 0x9A9A9A, 0x1C1C1C, 0x6FA8FF, 0x2A2A2A, 0xC8C8C8, 0xD0A848, 0x505050 } };

	/** Icons (key = id) and images (key = -1 - id) already built. */
	private static final Hashtable images = new Hashtable();
	/** Installed skin: colour overrides and images by the same keys, or null. */
	private static int[][] skinOverrides = null;
	private static Hashtable skinImages = null;
	private static String skinName = null;

	/** The download task store, kept open between saves that are not flushed. */
	private static RecordStore taskStore = null;

	static {
		for (int i = 0; i < 23; i++) {
			keys[i] = "ck" + i;
		}
		keys[23] = "as_app";
		keys[24] = "as_icon";
		loadSkin();
		fillTables(theme);
	}

	private BrowseSettings() {
	}

	// ---------------------------------------------------------------- settings

	/**
	 * Writes the settings and the shortcut keys to record 1 of the settings store.
	 */
	public static void save() {
		saveChecked = saveBrowsing;
		clearChecked = clearBrowsed;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeByte(1);
			out.writeByte(fontIndex);
			out.writeByte(sizeIndex);
			out.writeByte(cacheIndex);
			out.writeByte(dnsIndex);
			out.writeBoolean(imageEnabled);
			out.writeByte(jsEnabled);
			out.writeByte(cssEnabled);
			out.writeByte(autoCheck);
			out.writeByte(encodingIndex);
			out.writeByte(uaIndex);
			out.writeByte(proxyIndex);
			out.writeByte(sslMode);
			out.writeUTF(StringUtil.orEmpty(homeUrl));
			out.writeUTF(StringUtil.orEmpty(searchEngineUrl));
			out.writeByte(imageQuality);
			out.writeByte(adIndex);
			out.writeByte(keyboardMode);
			out.writeByte(proxyType);
			out.writeBoolean(soundEnabled);
			out.writeBoolean(scrollEnabled);
			out.writeBoolean(autoLoad);
			out.writeBoolean(confirmExit);
			out.writeByte(startPage);
			out.writeByte(cookieMode);
			out.writeBoolean(vibrate);
			out.writeBoolean(fullscreen);
			out.writeByte(sortMode);
			out.writeByte(fontSize);
			out.writeByte(backlightLevel);
			out.writeByte(skin);
			out.writeByte(theme);
			out.writeBoolean(nightMode);
			out.writeBoolean(saveBrowsing);
			out.writeBoolean(clearBrowsed);
			out.writeBoolean(scanBeforeDl);
			out.writeByte(recvMsg);
			out.writeByte(currentMode);
			out.writeByte(savedMode);
			out.writeByte(lowSpeedHints);
			out.writeByte(menuNumbering);
			out.writeByte(openMode);
			out.writeByte(orientation);
			out.writeByte(screenMode);
			out.writeBoolean(flipped);
			out.writeByte(renderMode);
			out.writeBoolean(smoothScroll);
			out.writeByte(displayMode);
			out.writeByte(phase);
			out.writeBoolean(thumbnailMode);
			out.writeBoolean(useTabs);
			out.writeBoolean(featureEnabled);
			out.writeBoolean(netdiskEnabled);
			out.writeByte(options);
			out.writeByte(preRead);
			// Shortcut keys: the current key of every entry of the key editor.
			Object[] items = CharPickerCanvas.items;
			int n = items == null ? 0 : items.length;
			out.writeByte(n);
			for (int i = 0; i < n; i++) {
				out.writeShort(((short[]) ((Object[]) items[i])[1])[1]);
			}
			setRecord(recordNames[0], 1, bytes.toByteArray());
		} catch (Exception e) {
		} finally {
			ByteUtils.closeQuietly(out);
		}
	}

	/**
	 * Reads the stored settings and shortcut keys (defaults stay where nothing is stored) and
	 * returns the stored bookmarks; the first time there are none, the built-in ones are stored.
	 */
	public static byte[] load() {
		DataInputStream in = recordInput(recordNames[0]);
		if (in != null) {
			try {
				in.readByte();
				fontIndex = in.readByte();
				sizeIndex = in.readByte();
				cacheIndex = in.readByte();
				dnsIndex = in.readByte();
				imageEnabled = in.readBoolean();
				jsEnabled = in.readByte();
				cssEnabled = in.readByte();
				autoCheck = in.readByte();
				encodingIndex = in.readByte();
				uaIndex = in.readByte();
				proxyIndex = in.readByte();
				sslMode = in.readByte();
				homeUrl = in.readUTF();
				searchEngineUrl = in.readUTF();
				imageQuality = in.readByte();
				adIndex = in.readByte();
				keyboardMode = in.readByte();
				proxyType = in.readByte();
				soundEnabled = in.readBoolean();
				scrollEnabled = in.readBoolean();
				autoLoad = in.readBoolean();
				confirmExit = in.readBoolean();
				startPage = in.readByte();
				cookieMode = in.readByte();
				vibrate = in.readBoolean();
				fullscreen = in.readBoolean();
				sortMode = in.readByte();
				fontSize = in.readByte();
				backlightLevel = in.readByte();
				skin = in.readByte();
				theme = in.readByte();
				nightMode = in.readBoolean();
				saveBrowsing = in.readBoolean();
				clearBrowsed = in.readBoolean();
				scanBeforeDl = in.readBoolean();
				recvMsg = in.readByte();
				currentMode = in.readByte();
				savedMode = in.readByte();
				lowSpeedHints = in.readByte();
				menuNumbering = in.readByte();
				openMode = in.readByte();
				orientation = in.readByte();
				screenMode = in.readByte();
				flipped = in.readBoolean();
				renderMode = in.readByte();
				smoothScroll = in.readBoolean();
				displayMode = in.readByte();
				phase = in.readByte();
				thumbnailMode = in.readBoolean();
				useTabs = in.readBoolean();
				featureEnabled = in.readBoolean();
				netdiskEnabled = in.readBoolean();
				options = in.readByte();
				preRead = in.readByte();
				int n = in.readByte();
				Object[] items = CharPickerCanvas.items;
				for (int i = 0; i < n; i++) {
					short key = in.readShort();
					if (items != null && i < items.length) {
						((short[]) ((Object[]) items[i])[1])[1] = key;
					}
				}
			} catch (Exception e) {
			} finally {
				ByteUtils.closeQuietly(in);
			}
		}
		saveChecked = saveBrowsing;
		clearChecked = clearBrowsed;
		derive();
		UserSettings.take();
		if (getRecord(recordNames[0], 2) == null) {
			Vector marks = new Vector();
			BookmarkPage.saveToStorage(marks, BookmarkPage.addDefaults(marks, (short) 1) - 1);
		}
		return getRecord(recordNames[0], 2);
	}

	/**
	 * Drops the settings in memory for the stored ones and applies the stored theme.
	 */
	public static void reload() {
		load();
		validTheme(theme);
		applyTheme(themeId);
	}

	/**
	 * Puts every setting back to its default, applies the default theme and stores the result.
	 * Bookmarks and the other stores are kept.
	 */
	public static void restoreDefaults() {
		fontIndex = 1;
		sizeIndex = 3;
		cacheIndex = 2;
		dnsIndex = 0;
		imageEnabled = true;
		jsEnabled = 1;
		cssEnabled = 1;
		autoCheck = 0;
		encodingIndex = 1;
		uaIndex = 0;
		proxyIndex = 0;
		sslMode = 0;
		homeUrl = "";
		searchEngineUrl = "";
		imageQuality = 1;
		adIndex = 1;
		keyboardMode = 0;
		proxyType = 0;
		soundEnabled = false;
		scrollEnabled = true;
		autoLoad = false;
		confirmExit = true;
		startPage = 0;
		cookieMode = 0;
		vibrate = false;
		fullscreen = false;
		sortMode = 0;
		fontSize = 1;
		backlightLevel = 0;
		skin = 0;
		theme = 0;
		nightMode = false;
		saveBrowsing = true;
		clearBrowsed = false;
		scanBeforeDl = true;
		recvMsg = 1;
		currentMode = 0;
		savedMode = 1;
		menuNumbering = 1;
		openMode = 0;
		orientation = 0;
		screenMode = 0;
		flipped = false;
		renderMode = 0;
		smoothScroll = true;
		displayMode = 0;
		phase = 1;
		thumbnailMode = true;
		useTabs = true;
		featureEnabled = true;
		netdiskEnabled = true;
		options = 3;
		preRead = 0;
		derive();
		UserSettings.take();
		// the shortcut keys are stored with the settings (UserSettings.save), so after take
		CharPickerCanvas.refreshItems();
		validTheme(theme);
		applyTheme(themeId);
		save();
	}

	/**
	 * Re-applies the settings after the screen mode or flip changed: the orientation follows the
	 * flip, the theme is applied again and cached images are rebuilt.
	 */
	public static void apply() {
		orientation = flipped ? 1 : 0;
		derive();
		validTheme(theme);
		applyTheme(themeId);
		refreshTheme();
		save();
	}

	/** Recomputes the values derived from the settings. */
	static void derive() {
		adInterval = AD_INTERVALS[adIndex >= 0 && adIndex < AD_INTERVALS.length ? adIndex : 1];
		pendingTasks = backlightLevel != 0 ? 1 : 0;
	}

	/** The pointer hint cycles through phases 1, 2 and 3; the phase is kept across runs. */
	public static void advancePhase() {
		phase = phase % 3 + 1;
		save();
	}

	public static boolean isSmartLayout() {
		return (options & 1) != 0;
	}

	public static boolean isSearchEnabled() {
		return (options & 2) != 0;
	}

	/** Clears the given pre-read bits (1 pages opened first, 2 the others). */
	public static void setPreReadWww(int bits) {
		preRead &= ~bits;
	}

	/** Sets the given pre-read bits (1 pages opened first, 2 the others). */
	public static void enablePreReadWww(int bits) {
		preRead |= bits;
	}

	/** A cached page opened with priority 0 is fetched again (pre-read bit 1). */
	public static boolean isPrimaryFollow() {
		return (preRead & 1) != 0;
	}

	/** A cached page opened with priority 1 is fetched again (pre-read bit 2). */
	public static boolean isSecondaryFollow() {
		return (preRead & 2) != 0;
	}

	/** Images are dimmed with a translucent overlay in night mode. */
	public static boolean isSupported() {
		return nightMode;
	}

	public static boolean isLargeScreen() {
		return BrowserScreen.screenWidth >= 240;
	}

	public static boolean isLowRes() {
		return BrowserScreen.screenWidth < 176;
	}

	public static long totalMemory() {
		return Runtime.getRuntime().totalMemory();
	}

	/** Bytes the record stores may still take, measured on the settings store. */
	public static int freeSpace() {
		RecordStore store = openStore(recordNames[0]);
		if (store == null) {
			return 0;
		}
		try {
			return store.getSizeAvailable();
		} catch (Exception e) {
			return 0;
		} finally {
			closeSafely(store);
		}
	}

	// ---------------------------------------------------------------- themes and skins

	public static int themeCount() {
		return skinOverrides == null ? BUILTIN_THEMES : BUILTIN_THEMES + 1;
	}

	/** Returns index when it names a theme, and makes it themeId; otherwise -1. */
	public static int validTheme(int index) {
		if (index < 0 || index >= themeCount()) {
			return -1;
		}
		themeId = index;
		return index;
	}

	/** Fills colors, skinColors and labels from the given theme (5 is the installed skin). */
	public static void applyTheme(int id) {
		if (id < 0 || id >= themeCount()) {
			id = 0;
		}
		themeId = id;
		fillTables(id);
	}

	public static int getTheme() {
		return theme;
	}

	/** Makes index the current theme, applies and stores it. */
	public static void setTheme(int index) {
		if (validTheme(index) < 0) {
			return;
		}
		theme = (byte) index;
		applyTheme(themeId);
		save();
	}

	/** Drops every image built so far, so the next use takes them from the current skin. */
	public static void refreshTheme() {
		images.clear();
	}

	/** Makes theme index the selected one (kept and applied). */
	public static void select(int index) {
		setTheme(index);
	}

	/**
	 * Builds the theme page: one link per theme, "ext:use_theme:&lt;index&gt;", the current one
	 * in bold, and for the installed skin a delete link "ext:delete_theme:5".
	 */
	public static WebPage buildPage() {
		WebPage page = WebPage.create();
		page.setUrl("ext:theme");
		page.setTitle(StringTable.getString(254));
		page.beginBody();
		int count = themeCount();
		for (int i = 0; i < count; i++) {
			page.beginParagraph();
			page.setStyle("color:#" + Integer.toHexString(PALETTES[i < BUILTIN_THEMES ? i : 0][3])
					+ (i == theme ? ";font-weight:bold" : ""));
			page.beginLink("ext:use_theme:" + i, null);
			page.appendText(i < BUILTIN_THEMES ? (i + 1) + "." : StringUtil.orEmpty(skinName));
			page.endLink();
			if (i >= BUILTIN_THEMES) {
				page.appendText(" ");
				page.beginLink("ext:delete_theme:" + i, null);
				page.appendText("x");
				page.endLink();
			}
			page.endParagraph();
		}
		page.finish();
		return page;
	}

	/**
	 * Installs a skin file and returns its theme index; it becomes the current theme. A skin file
	 * is: UTF name, short n, n x (short colour index, int rgb), short m, m x (short image key,
	 * int length, length bytes of PNG). Image keys: an icon id, or -1 - id for an image.
	 * Returns -1 when the file cannot be read.
	 */
	public static int installSkin(byte[] data, String path) {
		int index = openUct(data, path);
		if (index >= 0) {
			setTheme(index);
			refreshTheme();
		}
		return index;
	}

	/**
	 * Stores a skin file (format as in installSkin) as the installed skin without selecting it,
	 * and returns its theme index, or -1 when the data is not a skin.
	 */
	public static int openUct(byte[] data, String path) {
		if (data == null || !parseSkin(data, path)) {
			return -1;
		}
		writeRecord(recordNames[17], data);
		return BUILTIN_THEMES;
	}

	private static void loadSkin() {
		byte[] data = readRecord(recordNames[17]);
		if (data != null) {
			parseSkin(data, null);
		}
	}

	private static boolean parseSkin(byte[] data, String path) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			String name = in.readUTF();
			int n = in.readShort();
			int[][] overrides = new int[n][];
			for (int i = 0; i < n; i++) {
				overrides[i] = new int[] { in.readShort(), in.readInt() };
			}
			int m = in.readShort();
			Hashtable imgs = new Hashtable();
			for (int i = 0; i < m; i++) {
				int key = in.readShort();
				byte[] png = new byte[in.readInt()];
				in.readFully(png);
				imgs.put(new Integer(key), Image.createImage(png, 0, png.length));
			}
			skinName = name.length() > 0 || path == null ? name : FileHandle.getFileName(path);
			skinOverrides = overrides;
			skinImages = imgs;
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			ByteUtils.closeQuietly(in);
		}
	}

	private static void fillTables(int id) {
		int[] p = PALETTES[id < BUILTIN_THEMES ? id : 0];
		int bg = p[0], text = p[1], link = p[2], bar = p[3], border = p[4], high = p[5], muted = p[6];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = text;
		}
		colors[3] = bg;
		colors[4] = high;
		colors[141] = bg;
		colors[0x8e] = link;
		colors[149] = text;
		colors[150] = text;
		colors[151] = border;
		colors[196] = text;
		for (int i = 197; i <= 201; i++) {
			colors[i] = border; // the download list's tab headers: line and gradient
		}
		colors[202] = border;
		colors[203] = bg;
		colors[213] = bg;
		colors[215] = border;
		colors[217] = border;
		colors[250] = text;
		colors[397] = muted;
		colors[403] = high;
		for (int i = 0; i < skinColors.length; i++) {
			skinColors[i] = i % 2 == 0 ? bar : bg;
		}
		// the tab strip's groups (BrowserScreen.drawItem): 8 gradient entries, two lines, border,
		// label; 79 and 93 the active tab (light), 107 and 119 the others (bar coloured)
		int[] groups = { 79, 93, 107, 119 };
		for (int k = 0; k < groups.length; k++) {
			int g = groups[k];
			boolean active = g < 107;
			for (int i = 0; i < 8; i++) {
				skinColors[g + i] = active ? bg : bar;
			}
			skinColors[g + 8] = border;
			skinColors[g + 9] = active ? bg : bar;
			skinColors[g + 10] = border;
			skinColors[g + 11] = active ? text : bg;
		}
		skinColors[79 + 13] = border;
		skinColors[93 + 13] = border;
		skinColors[131] = border;
		// the message box (BrowserScreen.paintToast): 3 gradient entries, its line, its text
		skinColors[190] = skinColors[191] = skinColors[192] = high;
		skinColors[194] = border;
		skinColors[195] = text;
		for (int i = 0; i < labels.length; i++) {
			labels[i] = text;
		}
		// 245, 308 and 309 are font styles (bookmark rows alternate plain and bold).
		labels[245] = Font.STYLE_PLAIN;
		labels[308] = Font.STYLE_PLAIN;
		labels[309] = Font.STYLE_BOLD;
		labels[406] = high;
		labels[407] = border;
		if (id >= BUILTIN_THEMES && skinOverrides != null) {
			for (int i = 0; i < skinOverrides.length; i++) {
				int index = skinOverrides[i][0];
				if (index >= 0 && index < colors.length) {
					colors[index] = skinOverrides[i][1];
				}
			}
		}
	}

	// ---------------------------------------------------------------- icons and images

	/** Icon by id: from the installed skin, else "/icon/&lt;id&gt;.png", else a blank image. */
	public static Image getIcon(int id) {
		return findImage(id, "/icon/", iconSize(id));
	}

	/** Image by id: from the installed skin, else "/img/&lt;id&gt;.png", else a blank image. */
	public static Image getImage(int id) {
		return findImage(-1 - id, "/img/", imageSize(id));
	}

	private static Image findImage(int key, String dir, int[] size) {
		Integer k = new Integer(key);
		Image img = (Image) images.get(k);
		if (img != null) {
			return img;
		}
		if (themeId >= BUILTIN_THEMES && skinImages != null) {
			img = (Image) skinImages.get(k);
		}
		if (img == null) {
			InputStream in = null;
			try {
				in = BrowseSettings.class.getResourceAsStream(dir + (key < 0 ? -1 - key : key) + ".png");
				if (in != null) {
					img = Image.createImage(in);
				}
			} catch (Exception e) {
			} finally {
				ByteUtils.closeQuietly(in);
			}
		}
		if (img == null) {
			// Missing art: a fully transparent image of the size the callers lay out with.
			img = Image.createRGBImage(new int[size[0] * size[1]], size[0], size[1], true);
		}
		images.put(k, img);
		return img;
	}

	private static int[] iconSize(int id) {
		switch (id) {
		case 71:
		case 72:
		case 75:
			return isLargeScreen() ? new int[] { 48, 48 } : new int[] { 32, 32 };
		case 0:
		case 1:
		case 2:
		case 3:
		case 65:
		case 66:
			return new int[] { 12, 12 };
		case 34:
		case 36:
		case 67:
			return new int[] { 9, 9 };
		case 80:
		case 81:
		case 82:
		case 83:
		case 84:
		case 85:
			return new int[] { 18, 18 };
		default:
			return new int[] { 16, 16 };
		}
	}

	private static int[] imageSize(int id) {
		switch (id) {
		case 26:
		case 27:
		case 28:
			return new int[] { 13, 15 };
		case 53:
			return new int[] { 7, 10 };
		default:
			return new int[] { 16, 16 };
		}
	}

	// ---------------------------------------------------------------- bookmarks and tasks

	/** Stores the bookmarks as record 2 of the settings store. */
	public static void save(byte[] data) {
		setRecord(recordNames[0], 2, data);
	}

	/**
	 * Stores the download tasks. With flush the task store is closed afterwards; otherwise it
	 * stays open for the next save.
	 */
	public static synchronized void saveRecord(byte[] data, boolean flush) {
		try {
			if (taskStore == null) {
				taskStore = RecordStore.openRecordStore(recordNames[4], true);
			}
			if (taskStore.getNumRecords() == 0) {
				taskStore.addRecord(data, 0, data.length);
			} else {
				taskStore.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
		} finally {
			if (flush) {
				closeSafely(taskStore);
				taskStore = null;
			}
		}
	}

	/** The stored download tasks, or null. */
	public static synchronized byte[] loadRecord() {
		if (taskStore != null) {
			closeSafely(taskStore);
			taskStore = null;
		}
		return readRecord(recordNames[4]);
	}

	// ---------------------------------------------------------------- record stores

	/** Opens (creating when needed) the named store; null when that fails. */
	public static RecordStore openStore(String name) {
		try {
			return RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
			return null;
		}
	}

	/** Closes the store once, ignoring a null store and every error. */
	public static void closeSafely(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/** Closes every open of the store, so it is really closed afterwards. */
	public static void closeStore(RecordStore store) {
		if (store == null) {
			return;
		}
		try {
			for (int i = 0; i < 16; i++) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	public static void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	/**
	 * Deletes the named store, first closing the task store if that is the one; the skin's store
	 * takes the installed skin with it.
	 */
	public static synchronized void deleteRecord(String name) {
		if (name.equals(recordNames[4]) && taskStore != null) {
			closeStore(taskStore);
			taskStore = null;
		}
		if (name.equals(recordNames[17])) {
			skinOverrides = null;
			skinImages = null;
			skinName = null;
		}
		deleteStore(name);
	}

	/** Adds a record and returns its id. */
	public static int addRecord(RecordStore store, byte[] data) throws Exception {
		return store.addRecord(data, 0, data.length);
	}

	/** The one record of the named store, or null. */
	public static byte[] readRecord(String name) {
		return getRecord(name, 1);
	}

	/** Makes data the one record of the named store. */
	public static void writeRecord(String name, byte[] data) {
		setRecord(name, 1, data);
	}

	/** The one record of the named store as a data stream, or null when there is none. */
	public static DataInputStream recordInput(String name) {
		byte[] data = readRecord(name);
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	private static byte[] getRecord(String name, int id) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			if (store.getNextRecordID() > id) {
				return store.getRecord(id);
			}
		} catch (Exception e) {
		} finally {
			closeSafely(store);
		}
		return null;
	}

	/** Writes record id, adding empty records before it as needed. */
	private static void setRecord(String name, int id, byte[] data) {
		RecordStore store = openStore(name);
		if (store == null) {
			return;
		}
		try {
			while (store.getNextRecordID() <= id) {
				store.addRecord(null, 0, 0);
			}
			store.setRecord(id, data, 0, data == null ? 0 : data.length);
		} catch (Exception e) {
		} finally {
			closeSafely(store);
		}
	}
}
