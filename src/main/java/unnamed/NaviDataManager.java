package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * The start page's navigation data and the server addresses, plus the node helpers the binary
 * exchanges are built with.
 *
 * Server addresses are settings: each is the MIDlet property (JAD/manifest) of the name given at
 * its declaration, else the System property of that name, else the default written there.
 *
 * Navigation data: servers[0] answers a GET (query command=navi, uid, ch) with a sectioned
 * stream (int count, then count x (UTF name, int n, n bytes); see ParserSettings.parse(Hashtable)). Sections whose name starts
 * with "lp_" are page templates (a node tree of the shape newPageTemplate gives, rendered by
 * renderNode); section "navi" is a node tree {1 repeated group {1 title, 2 url, 3 kind int
 * (0 navigation entry, 1 shortcut, 2 search engine)}}. The last reply is kept in the record
 * BrowseSettings.keys[0], its time in keys[1]; the chosen search engine in keys[2]; traffic
 * counters in BrowseSettings.recordNames[18]; the local config in recordNames[3].
 */
public final class NaviDataManager {

	/** [0] navigation data ("server-navi"), [1] netdisk ("server-netdisk"). */
	public static final String[] servers = { setting("server-navi", "http://navi.example/navi"),
			setting("server-netdisk", "http://netdisk.example/wsr") };
	/**
	 * [0] guide page ("server-guide"), [1] web share page ("server-share"), [2] traffic share page
	 * ("server-flow-share"), [3] resource share page ("server-res-share").
	 */
	public static final String[] serverUrls = { setting("server-guide", "http://portal.example/guide"),
			setting("server-share", "http://portal.example/share"),
			setting("server-flow-share", "http://portal.example/flow_share"),
			setting("server-res-share", "http://portal.example/res_share") };
	/** Remote download service ("server-uclx"). */
	public static final String uclxServer = setting("server-uclx", "http://uclx.example/uclx");
	/** App store page that adds apps by id ("server-appstore-add"). */
	public static final String addAppstoreUrl = setting("server-appstore-add", "http://appstore.example/add");
	/** The navigation site opened from the menu ("navi-url"). */
	public static final String naviUrl = setting("navi-url", "http://portal.example/navi");
	/** Ad comments in WML pages are served only with a prefix ("csi-prefix"; empty: off). */
	public static final String csiPrefix = setting("csi-prefix", "");
	/** At most this many ad comments per page ("csi-max-ad"). */
	public static final byte csiMaxAd = (byte) StringUtil.parseIntOr(setting("csi-max-ad", "3"), 3);

	/** 1 once navigation data came from the server (services behind it are on). */
	public static int status = 0;
	/** [0] bytes received since the counters were reset, [1] day the counting started. */
	public static int[] trafficStats = new int[2];
	public static int smsCount = 0;
	public static int telCount = 0;

	/** Navigation data older than this is fetched again. */
	private static final long MAX_AGE = 86400000L;
	private static boolean visible = true;
	private static int footerFlags = 0;
	private static long fetchedAt = 0L;
	private static boolean fetching = false;

	/** Navigation entries (PageData: title, url, type = kind). */
	public Vector entries = new Vector();
	/** Search engines as Object[]{String name, String url, Image icon}. */
	public Vector searchEngines = new Vector();
	/** Name of the chosen search engine. */
	public String selectedEngine = null;
	/** Page templates: name -> encoded node groups. */
	public Hashtable templates = new Hashtable();
	/** Sections of the last navigation data reply: name -> PageData. */
	public Hashtable table = new Hashtable();

	private final BrowserScreen screen;
	/** The navigation row last opened, highlighted when painted; -1 for none. */
	private int openedRow = -1;

	static {
		DataInputStream in = BrowseSettings.recordInput(BrowseSettings.recordNames[18]);
		if (in != null) {
			try {
				trafficStats[0] = in.readInt();
				trafficStats[1] = in.readInt();
				smsCount = in.readInt();
				telCount = in.readInt();
				visible = in.readBoolean();
			} catch (Exception e) {
			} finally {
				ByteUtils.closeQuietly(in);
			}
		}
		if (trafficStats[1] == 0) {
			trafficStats[1] = today();
		}
	}

	public NaviDataManager(BrowserScreen screen) {
		this.screen = screen;
		selectedEngine = string(BrowseSettings.readRecord(BrowseSettings.keys[2]));
	}

	/** The setting key: MIDlet property, else System property, else def. */
	static String setting(String key, String def) {
		String value = null;
		try {
			if (WebClient.instance != null) {
				value = WebClient.instance.getAppProperty(key);
			}
			if (value == null) {
				value = System.getProperty(key);
			}
		} catch (Exception e) {
		}
		return value == null ? def : value;
	}

	private static String string(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			return new String(data, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	private static int today() {
		return (int) (System.currentTimeMillis() / 86400000L);
	}

	// ---------------------------------------------------------------- node helpers

	/**
	 * A node template or value: field number, label (1 optional, 2 required, 3 repeated), type
	 * (1 int, 11 boolean, 12 string, 13 bytes, 14 group with an Object[] of children) and value.
	 */
	public static PageData newNode(int field, byte label, byte type, Object value) {
		PageData node = new PageData();
		node.id = (short) field;
		node.flags = label;
		node.type = type;
		node.value = value;
		node.status = -1;
		return node;
	}

	public static PageData newNode(int field, byte label, byte type, String value) {
		return newNode(field, label, type, (Object) value);
	}

	public static int intOr(PageData node, int def) {
		return node != null && node.value instanceof Integer ? ((Integer) node.value).intValue() : def;
	}

	public static String stringOr(PageData node, String def) {
		if (node == null || node.value == null) {
			return def;
		}
		return node.value instanceof byte[] ? string((byte[]) node.value) : node.value.toString();
	}

	public static boolean boolOr(PageData node) {
		return node != null && node.value instanceof Boolean && ((Boolean) node.value).booleanValue();
	}

	public static byte[] bytesOr(PageData node) {
		if (node == null || node.value == null) {
			return null;
		}
		return node.value instanceof byte[] ? (byte[]) node.value : AddressUtil.toBytes(node.value.toString());
	}

	/**
	 * Template of a local page: {1 title, 2 repeated item {1 kind int, 2 text, 3 url, 4 css}}.
	 * Item kinds: 0 text, 1 link, 2 heading, 3 line break, 4 the navigation entries, 5 the
	 * shortcuts, 6 the visited pages.
	 */
	public static PageData newPageTemplate() {
		Object[] item = { newNode(1, (byte) 2, (byte) 1, (Object) null),
				newNode(2, (byte) 1, (byte) 12, (Object) null), newNode(3, (byte) 1, (byte) 12, (Object) null),
				newNode(4, (byte) 1, (byte) 12, (Object) null) };
		Object[] children = { newNode(1, (byte) 1, (byte) 12, (Object) null), newNode(2, (byte) 3, (byte) 14, item) };
		return newNode(0, (byte) 2, (byte) 14, children);
	}

	/** Reads a local page (the newPageTemplate shape) from the stream; null when unreadable. */
	public static PageData readNode(InputStream in) {
		if (in == null) {
			return null;
		}
		PageData root = newPageTemplate();
		DataInputStream dis = new DataInputStream(in);
		try {
			ParserSettings.readNode(dis, root);
			return root;
		} catch (Exception e) {
			return null;
		} finally {
			ByteUtils.closeQuietly(dis);
		}
	}

	/**
	 * Template of the remote download reply: {1 list {1 repeated item {1 key, 2 state, 3 progress,
	 * 4 detail, 5 url, 6 cookie, 7 referer, 8 name (4..8 bytes), 9 size, 10 time, 11 eta, 12 kind,
	 * 13 expiry}, 2 resource id, 3 banner {1 title, 2 url (bytes)}, 4 session token}, 2 repeated
	 * result {1 command, 2 code, 3 id, 4 folder name (bytes), 5 list version}}.
	 */
	public static PageData newDownloadReply() {
		Object[] item = new Object[13];
		item[0] = newNode(1, (byte) 2, (byte) 12, (Object) null);
		item[1] = newNode(2, (byte) 1, (byte) 1, (Object) null);
		item[2] = newNode(3, (byte) 1, (byte) 1, (Object) null);
		for (int i = 3; i < 8; i++) {
			item[i] = newNode(i + 1, (byte) 1, (byte) 13, (Object) null);
		}
		for (int i = 8; i < 13; i++) {
			item[i] = newNode(i + 1, (byte) 1, (byte) 1, (Object) null);
		}
		Object[] banner = { newNode(1, (byte) 1, (byte) 13, (Object) null), newNode(2, (byte) 1, (byte) 13, (Object) null) };
		Object[] list = { newNode(1, (byte) 3, (byte) 14, item), newNode(2, (byte) 1, (byte) 12, (Object) null),
				newNode(3, (byte) 1, (byte) 14, banner), newNode(4, (byte) 1, (byte) 12, (Object) null) };
		Object[] result = { newNode(1, (byte) 1, (byte) 1, (Object) null), newNode(2, (byte) 2, (byte) 1, (Object) null),
				newNode(3, (byte) 2, (byte) 12, (Object) null), newNode(4, (byte) 1, (byte) 13, (Object) null),
				newNode(5, (byte) 1, (byte) 1, (Object) null) };
		Object[] children = { newNode(1, (byte) 1, (byte) 14, list), newNode(2, (byte) 3, (byte) 14, result) };
		return newNode(0, (byte) 2, (byte) 14, children);
	}

	/**
	 * The remote download request: {1 repeated command record}; the records chain on next.
	 */
	public static PageData wrapRequest(PageData record) {
		return newNode(0, (byte) 2, (byte) 14, new Object[] { record });
	}

	/**
	 * A command record. Fields: 1 command int (1 list, 2 add, 3 delete, 4 start, 5 stop,
	 * 6 rename), 2 id, 3 key, 4 session token, 5 resource id, 6 list version int, 7 url, 8 cookie,
	 * 9 referer, 10 name (7..10 bytes), 11 size int, 12 kind int, 13 delete-file int; a command
	 * sets only its own fields.
	 */
	private static PageData command(int code, String id, Object[] fields) {
		Object[] children = new Object[fields.length + 2];
		children[0] = newNode(1, (byte) 2, (byte) 1, new Integer(code));
		children[1] = newNode(2, (byte) 2, (byte) 12, id);
		System.arraycopy(fields, 0, children, 2, fields.length);
		return newNode(1, (byte) 3, (byte) 14, children);
	}

	public static PageData buildListQuery(String id, String token, String resourceId, int listVersion) {
		return command(1, id, new Object[] { newNode(4, (byte) 1, (byte) 12, token),
				newNode(5, (byte) 1, (byte) 12, resourceId), newNode(6, (byte) 1, (byte) 1, new Integer(listVersion)) });
	}

	public static PageData buildAddRequest(String id, byte[] url, byte[] cookie, byte[] referer, byte[] name,
			int size, int kind) {
		return command(2, id, new Object[] { newNode(7, (byte) 2, (byte) 13, url), newNode(8, (byte) 1, (byte) 13, cookie),
				newNode(9, (byte) 1, (byte) 13, referer), newNode(10, (byte) 1, (byte) 13, name),
				newNode(11, (byte) 1, (byte) 1, new Integer(size)), newNode(12, (byte) 1, (byte) 1, new Integer(kind)) });
	}

	public static PageData buildDeleteRequest(String id, String key, byte deleteFile) {
		return command(3, id, new Object[] { newNode(3, (byte) 2, (byte) 12, key),
				newNode(13, (byte) 1, (byte) 1, new Integer(deleteFile)) });
	}

	public static PageData buildStartRequest(String id, String key) {
		return command(4, id, new Object[] { newNode(3, (byte) 2, (byte) 12, key) });
	}

	public static PageData buildStopRequest(String id, String key) {
		return command(5, id, new Object[] { newNode(3, (byte) 2, (byte) 12, key) });
	}

	public static PageData buildRenameRequest(String id, String key, byte[] name) {
		return command(6, id, new Object[] { newNode(3, (byte) 2, (byte) 12, key), newNode(10, (byte) 2, (byte) 13, name) });
	}

	// ---------------------------------------------------------------- local config

	/**
	 * Reads the channel, brand and identity values stored by saveLocalConfig into BrowserScreen;
	 * false when nothing is stored.
	 */
	public static boolean loadLocalConfig() {
		DataInputStream in = BrowseSettings.recordInput(BrowseSettings.recordNames[3]);
		if (in == null) {
			return false;
		}
		try {
			String channel = in.readUTF();
			BrowserScreen.sMarketChannel = channel.length() == 0 ? null : channel;
			BrowserScreen.sBrandType = in.readUTF();
			BrowserScreen.sBrandMode = in.readUTF();
			BrowserScreen.sUserId = in.readUTF();
			BrowserScreen.sSessionId = in.readUTF();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			ByteUtils.closeQuietly(in);
		}
	}

	/** Stores channel, brand type and mode, user id and session id. */
	public static void saveLocalConfig() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeUTF(StringUtil.orEmpty(BrowserScreen.sMarketChannel));
			out.writeUTF(StringUtil.orEmpty(BrowserScreen.sBrandType));
			out.writeUTF(StringUtil.orEmpty(BrowserScreen.sBrandMode));
			out.writeUTF(StringUtil.orEmpty(BrowserScreen.sUserId));
			out.writeUTF(StringUtil.orEmpty(BrowserScreen.sSessionId));
			BrowseSettings.writeRecord(BrowseSettings.recordNames[3], bytes.toByteArray());
		} catch (Exception e) {
		} finally {
			ByteUtils.closeQuietly(out);
		}
	}

	/** The guide page with the channel and brand, opened by the platform browser. */
	public static String buildGuideUrl() {
		StringBuffer url = new StringBuffer(serverUrls[0]);
		url.append(serverUrls[0].indexOf('?') < 0 ? '?' : '&').append("ch=")
				.append(Encoder.encode(StringUtil.orEmpty(BrowserScreen.sMarketChannel))).append("&bt=")
				.append(Encoder.encode(StringUtil.orEmpty(BrowserScreen.sBrandType))).append("&ve=")
				.append(BrowserScreen.productVersion);
		return url.toString();
	}

	/** Whether address is on the host of one of the configured servers. */
	public static boolean isTrustedHost(Object address) {
		if (address == null) {
			return false;
		}
		String host = Encoder.splitUrl(address.toString())[0];
		if (host.length() == 0) {
			return false;
		}
		for (int i = 0; i < servers.length; i++) {
			if (host.equals(Encoder.splitUrl(servers[i])[0])) {
				return true;
			}
		}
		for (int i = 0; i < serverUrls.length; i++) {
			if (host.equals(Encoder.splitUrl(serverUrls[i])[0])) {
				return true;
			}
		}
		return host.equals(Encoder.splitUrl(naviUrl)[0]);
	}

	// ---------------------------------------------------------------- navigation data

	/** Takes the stored navigation data; false when none is stored. */
	public final boolean loadStoredDocs() {
		byte[] data = BrowseSettings.readRecord(BrowseSettings.keys[0]);
		if (data == null || !apply(data)) {
			return false;
		}
		try {
			fetchedAt = Long.parseLong(string(BrowseSettings.readRecord(BrowseSettings.keys[1])));
		} catch (Exception e) {
			fetchedAt = 0L;
		}
		return true;
	}

	/** Makes the stored navigation data count as expired, so the next refresh fetches it. */
	public final void markDefaultExpired() {
		fetchedAt = 0L;
	}

	/** Fetches the navigation data when forced or expired; in a thread when background. */
	public final void refresh(boolean force, boolean background) {
		if (force || System.currentTimeMillis() - fetchedAt > MAX_AGE) {
			fetch(false, background);
		}
	}

	/**
	 * Sends the pending counters (traffic, SMS and calls, the download prompt links shown) with a
	 * navigation data request; when now is false only once the data has expired.
	 */
	public final void sendPending(boolean now, boolean background) {
		if (now || System.currentTimeMillis() - fetchedAt > MAX_AGE) {
			fetch(true, background);
		}
	}

	/** Brings the navigation panel up to date: fetched again when forced or expired. */
	public final void activate(boolean force) {
		refresh(force, true);
		screen.activateNavigation();
	}

	/** After a settings change: the server gets the new state with a fresh request. */
	public static void startBackgroundTask() {
		BrowserScreen s = BrowserScreen.getInstance();
		if (s != null) {
			s.getSettings().sendPending(true, true);
		}
	}

	/** Shows or hides the navigation entries on the navigation panel; kept across runs. */
	public static void setVisible(boolean show) {
		visible = show;
		saveCounters();
		BrowserScreen s = BrowserScreen.getInstance();
		if (s != null) {
			s.activateNavigation();
		}
	}

	private void fetch(final boolean withCounters, boolean background) {
		synchronized (NaviDataManager.class) {
			if (fetching) {
				return;
			}
			fetching = true;
		}
		if (!background) {
			download(withCounters);
			return;
		}
		new Thread() {
			public void run() {
				download(withCounters);
			}
		}.start();
	}

	private void download(boolean withCounters) {
		HttpConnection connection = null;
		InputStream in = null;
		try {
			StringBuffer url = new StringBuffer(servers[0]);
			url.append(servers[0].indexOf('?') < 0 ? '?' : '&').append("command=navi&uid=")
					.append(Encoder.encode(StringUtil.orEmpty(BrowserScreen.sUserId))).append("&ch=")
					.append(Encoder.encode(StringUtil.orEmpty(BrowserScreen.sMarketChannel)));
			if (withCounters) {
				url.append("&rx=").append(trafficStats[0]).append("&sms=").append(smsCount).append("&tel=")
						.append(telCount).append("&dlp=").append(footerFlags);
			}
			String[] parts = Encoder.splitUrl(url.toString());
			connection = CacheRequest.openConnection("http://", parts[0], parts[1]);
			if (connection.getResponseCode() == 200) {
				in = CacheRequest.openStream(connection, new int[1]);
				byte[] data = ByteUtils.readAll(in, -1, 1024);
				if (data != null && apply(data)) {
					fetchedAt = System.currentTimeMillis();
					BrowseSettings.writeRecord(BrowseSettings.keys[0], data);
					BrowseSettings.writeRecord(BrowseSettings.keys[1], AddressUtil.toBytes(String.valueOf(fetchedAt)));
					if (withCounters) {
						smsCount = 0;
						telCount = 0;
						footerFlags = 0;
						saveCounters();
					}
					screen.activateNavigation();
				}
			}
		} catch (Exception e) {
		} finally {
			ByteUtils.closeQuietly(in);
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
				}
			}
			fetching = false;
			// The first fetch of a start ends the start-up screen, whether it got data or not.
			WebClient client = WebClient.instance;
			if (client != null && !client.loadingDone && client.controller != null) {
				client.controller.handleAction(99);
			}
		}
	}

	/** Takes a navigation data reply: templates, entries and search engines. */
	private boolean apply(byte[] data) {
		Hashtable sections = new Hashtable();
		CountingInputStream counter = null;
		DataInputStream in = null;
		try {
			counter = new CountingInputStream(new ByteArrayInputStream(data));
			in = new DataInputStream(counter);
			new ParserSettings(screen, null, null, in, counter).parse(sections);
		} catch (Exception e) {
			return false;
		} finally {
			ByteUtils.closeQuietly(in);
		}
		Hashtable pages = new Hashtable();
		Vector navi = new Vector();
		Vector engines = new Vector();
		for (Enumeration e = sections.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			PageData section = (PageData) sections.get(name);
			if (name.startsWith("lp_")) {
				pages.put(name, section.value);
			} else if (name.equals("navi")) {
				readEntries((byte[]) section.value, navi, engines);
			}
		}
		table = sections;
		templates = pages;
		entries = navi;
		searchEngines = engines;
		status = 1;
		return true;
	}

	private static void readEntries(byte[] data, Vector navi, Vector engines) {
		Object[] entry = { newNode(1, (byte) 2, (byte) 12, (Object) null), newNode(2, (byte) 2, (byte) 12, (Object) null),
				newNode(3, (byte) 1, (byte) 1, (Object) null) };
		PageData root = newNode(0, (byte) 2, (byte) 14, new Object[] { newNode(1, (byte) 3, (byte) 14, entry) });
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			ParserSettings.readNode(in, root);
		} catch (Exception e) {
		} finally {
			ByteUtils.closeQuietly(in);
		}
		for (PageData node = ParserSettings.getChild(root, 0); node != null && node.status == 0; node = node.next) {
			String title = stringOr(ParserSettings.getChild(node, 0), null);
			String url = stringOr(ParserSettings.getChild(node, 1), null);
			int kind = intOr(ParserSettings.getChild(node, 2), 0);
			if (title == null || url == null) {
				continue;
			}
			if (kind == 2) {
				engines.addElement(new Object[] { title, url, BrowseSettings.getIcon(11) });
			} else {
				PageData item = new PageData();
				item.title = title;
				item.url = url;
				item.type = kind;
				navi.addElement(item);
			}
		}
	}

	// ---------------------------------------------------------------- search

	/** Chooses search engine index of searchEngines and remembers it. */
	public final void selectItem(int index) {
		if (index < 0 || index >= searchEngines.size()) {
			return;
		}
		selectedEngine = (String) ((Object[]) searchEngines.elementAt(index))[0];
		BrowseSettings.writeRecord(BrowseSettings.keys[2], AddressUtil.toBytes(selectedEngine));
	}

	/**
	 * The search address with %s for the query: the one set in the settings, else the chosen
	 * engine's, else the first engine's; null when there is none.
	 */
	public final String getSearchUrl() {
		if (StringUtil.isNotEmpty(BrowseSettings.searchEngineUrl)) {
			return BrowseSettings.searchEngineUrl;
		}
		for (int i = 0; i < searchEngines.size(); i++) {
			Object[] engine = (Object[]) searchEngines.elementAt(i);
			if (engine[0].equals(selectedEngine)) {
				return (String) engine[1];
			}
		}
		return searchEngines.size() > 0 ? (String) ((Object[]) searchEngines.elementAt(0))[1] : null;
	}

	/** An entry whose address is not one: its words are searched for. */
	public final void openEntry(String title, String url, Object extra, int kind) {
		String words = StringUtil.isNotEmpty(url) ? url : title;
		String search = getSearchUrl();
		if (search == null || StringUtil.isEmpty(words)) {
			return;
		}
		screen.openUrlAt(AddressUtil.replace(search, "%s", Encoder.encode(words)), 0);
	}

	// ---------------------------------------------------------------- share

	/**
	 * Opens the web share page (serverUrls[1]) for a title and address, or for a text when no
	 * address is given; kind tells the page what is shared (8 a page, 15 the browser).
	 */
	public final void share(String title, String url, Object text, int kind) {
		StringBuffer target = new StringBuffer(serverUrls[1]);
		target.append(serverUrls[1].indexOf('?') < 0 ? '?' : '&').append("kind=").append(kind);
		if (title != null) {
			target.append("&title=").append(Encoder.encode(title));
		}
		if (url != null) {
			target.append("&url=").append(Encoder.encode(url));
		}
		if (text != null) {
			target.append("&text=").append(Encoder.encode(text.toString()));
		}
		screen.openUrlAt(target.toString(), 0);
	}

	/** Opens the SMS form with text as the message, for the user to fill in the number. */
	public final void shareWithPrompt(Object title, Object url, Object number, String text, int kind) {
		screen.openUrlAt("ext:sms:" + text + "|" + (number == null ? "" : number.toString()) + "|"
				+ (url == null ? "" : url.toString()), 0);
	}

	/** Opens the traffic share page (serverUrls[2]) with the traffic summary. */
	public final void shareTraffic() {
		StringBuffer target = new StringBuffer(serverUrls[2]);
		target.append(serverUrls[2].indexOf('?') < 0 ? '?' : '&').append("rx=").append(trafficStats[0])
				.append("&since=").append(trafficStats[1]);
		screen.openUrlAt(target.toString(), 0);
	}

	// ---------------------------------------------------------------- traffic

	/** Zeroes the traffic counters; stored too when save. */
	public static void resetTraffic(boolean save) {
		trafficStats[0] = 0;
		trafficStats[1] = today();
		if (save) {
			saveCounters();
		}
	}

	/** The traffic received since the counters were reset, e.g. "1.2M"; "" before any. */
	public static String trafficSummary() {
		return trafficStats[0] == 0 ? "" : AddressUtil.formatSize(trafficStats[0]);
	}

	/**
	 * Shows the traffic page (mode 1, which its share and clear links require): in the active
	 * tab when inPlace, else in a new tab. The counters are stored first.
	 */
	public static void showTrafficPage(boolean inPlace) {
		saveCounters();
		BrowserScreen s = BrowserScreen.getInstance();
		WebPage page = WebPage.create();
		page.setUrl("ext:trafficstatpage");
		page.setTitle(StringTable.getString(90));
		page.mode = 1;
		page.beginBody();
		page.beginParagraph();
		page.appendText(StringTable.getString(90) + ": " + AddressUtil.formatSize(trafficStats[0]));
		page.endParagraph();
		page.beginParagraph();
		page.beginLink("ext:flow_stat_share", null);
		page.setStyle(WebPage.linkStyle);
		page.appendText(StringTable.getString(459));
		page.endLink();
		page.appendText("  ");
		page.beginLink("ext:flow_stat_clear_data", null);
		page.setStyle(WebPage.linkStyle);
		page.appendText(StringTable.getString(365));
		page.endLink();
		page.endParagraph();
		page.finish();
		if (inPlace) {
			s.getActivePage().setPage(page);
		} else {
			s.insertPage((byte) 2, page, (byte) 1);
		}
	}

	/** Stores the traffic and message counters and the navigation visibility. */
	static void saveCounters() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(trafficStats[0]);
			out.writeInt(trafficStats[1]);
			out.writeInt(smsCount);
			out.writeInt(telCount);
			out.writeBoolean(visible);
			BrowseSettings.writeRecord(BrowseSettings.recordNames[18], bytes.toByteArray());
		} catch (Exception e) {
		} finally {
			ByteUtils.closeQuietly(out);
		}
	}

	// ---------------------------------------------------------------- pages

	/**
	 * Renders a local page node (newPageTemplate shape) into page and finishes it.
	 */
	public final void renderNode(WebPage page, PageData node) {
		if (node == null) {
			return;
		}
		String title = stringOr(ParserSettings.getChild(node, 0), null);
		if (title != null) {
			page.setTitle(title);
		}
		page.beginBody();
		for (PageData item = ParserSettings.getChild(node, 1); item != null && item.status == 0; item = item.next) {
			int kind = intOr(ParserSettings.getChild(item, 0), 0);
			String text = stringOr(ParserSettings.getChild(item, 1), "");
			String url = stringOr(ParserSettings.getChild(item, 2), null);
			String css = stringOr(ParserSettings.getChild(item, 3), null);
			switch (kind) {
			case 1:
				page.beginParagraph();
				page.beginLink(url, null);
				page.setStyle(css != null ? css : WebPage.linkStyle);
				page.appendText(text);
				page.endLink();
				page.endParagraph();
				break;
			case 2:
				page.setStyle(css != null ? css : "font-weight:bold");
				page.beginParagraph();
				page.appendText(text);
				page.endParagraph();
				break;
			case 3:
				page.newLine();
				break;
			case 4:
				appendNavigation(page);
				break;
			case 5:
				appendShortcuts(page);
				break;
			case 6:
				appendHistory(page);
				break;
			default:
				if (css != null) {
					page.setStyle(css);
				}
				page.beginParagraph();
				page.appendText(text);
				page.endParagraph();
				break;
			}
		}
		page.finish();
	}

	/** Adds the template name's rows to page (nothing when there is no such template). */
	public final void openPage(WebPage page, String name, BrowserScreen owner) {
		try {
			Vector nodes = ParserSettings.parse(templates, name, newPageTemplate(), owner);
			if (nodes == null) {
				return;
			}
			int width = BrowserScreen.screenWidth - (page.margin << 1);
			int height = AddressUtil.getFontHeight(BrowserScreen.mode) + 6;
			for (int i = 0; i < nodes.size(); i++) {
				PageData node = (PageData) nodes.elementAt(i);
				for (PageData item = ParserSettings.getChild(node, 1); item != null && item.status == 0; item = item.next) {
					String url = stringOr(ParserSettings.getChild(item, 2), null);
					if (url != null) {
						BrowseItem.addItem(page, 60, width, height, new Object[] {
								stringOr(ParserSettings.getChild(item, 1), url), url, BrowseSettings.getIcon(9) });
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/** A template row (type 60) was chosen: its address is opened. */
	public final void handleEvent(WebPage page, byte[] record, Object item) {
		if (item == null) {
			return;
		}
		openedRow = page.items.indexOf(item);
		screen.openUrlAt((String) ((Object[]) item)[1], 0);
	}

	/** Draws a template row: icon, then the title; the row opened last is highlighted. */
	public final void paint(Painter painter, WebPage page, byte[] record, int[] bounds, Object data) {
		Object[] row = (Object[]) data;
		int x = bounds[0], y = bounds[1], width = bounds[2], height = bounds[3];
		if (page.items.indexOf(data) == openedRow) {
			painter.setColor(BrowseSettings.colors[4]);
			painter.fillRect(x, y, width, height);
		}
		Image icon = (Image) row[2];
		int textX = x + 2;
		if (icon != null) {
			painter.drawImage(icon, textX, y + (height - icon.getHeight() >> 1), 20);
			textX += icon.getWidth() + 4;
		}
		painter.setColor(BrowseSettings.colors[149]);
		painter.drawString((String) row[0], textX, y, width - (textX - x), height, 1, 2);
	}

	/** The row last opened is forgotten (when the tab changes). */
	public final void reset() {
		openedRow = -1;
	}

	/** For a template row element: Object[]{title, url}, taken from the row's data. */
	public final Object[] getTemplateRow(boolean unused, WebPage page, byte[] element, Object extra) {
		Object[] row = (Object[]) page.items.elementAt(PageNode.readInt(element, WebPage.itemKey, 0));
		return new Object[] { row[0], row[1] };
	}

	/** The navigation entries (kind 0) as links, unless hidden. */
	public static void appendNavigation(WebPage page) {
		if (!visible) {
			return;
		}
		appendLinks(page, 0);
	}

	/** The shortcut entries (kind 1) as links on one line. */
	public static void appendShortcuts(WebPage page) {
		appendLinks(page, 1);
	}

	private static void appendLinks(WebPage page, int kind) {
		BrowserScreen s = BrowserScreen.getInstance();
		if (s == null) {
			return;
		}
		Vector list = s.getSettings().entries;
		boolean any = false;
		for (int i = 0; i < list.size(); i++) {
			PageData entry = (PageData) list.elementAt(i);
			if (entry.type != kind) {
				continue;
			}
			if (!any) {
				page.beginParagraph();
				any = true;
			} else {
				page.appendText(kind == 0 ? "  " : " | ");
			}
			page.beginLink(entry.url, null);
			page.setStyle(WebPage.linkStyle);
			page.appendText(entry.title);
			page.endLink();
		}
		if (any) {
			page.endParagraph();
		}
	}

	/** The visited pages page: newest first, one link per line; the page is finished. */
	public static void fillHistory(WebPage page) {
		page.beginBody();
		appendHistory(page);
		page.finish();
	}

	private static void appendHistory(WebPage page) {
		Vector list = AdTimer.entries;
		for (int i = list.size() - 1; i >= 0; i--) {
			PageData entry = (PageData) list.elementAt(i);
			page.beginParagraph();
			page.beginLink(entry.url, null);
			page.setStyle(WebPage.linkStyle);
			page.appendText(StringUtil.isEmpty(entry.title) ? entry.url : entry.title);
			page.endLink();
			page.endParagraph();
		}
	}

	/**
	 * The footer of the download prompt: the links shown (linkFlags) are counted for the next
	 * report, and a link back to the navigation site follows.
	 */
	public static void appendFooter(WebPage page, short linkFlags) {
		footerFlags |= linkFlags;
		page.newLine();
		page.beginLink(naviUrl, null);
		page.setStyle(WebPage.linkStyle);
		page.appendText(StringTable.getString(305));
		page.endLink();
	}

	/**
	 * Starts a titled section of a settings page: a block whose first row is the title, drawn
	 * bold on the theme's bar colour (level 1) or in the text colour; the caller's endBlock
	 * closes it.
	 */
	public final void beginSection(WebPage page, String title, int level) {
		page.beginBlock();
		page.setStyle((level == 1 ? "font-weight:bold;color:#" + Integer.toHexString(BrowseSettings.colors[3])
				+ ";background-color:#" + Integer.toHexString(BrowseSettings.skinColors[0])
				: "color:#" + Integer.toHexString(BrowseSettings.colors[149])) + ";padding-left:2px");
		page.beginParagraph();
		page.appendText(title);
		page.endParagraph();
	}

	/** The saved session's page list: one link per entry (PageData with kind, name, url). */
	public static void drawList(WebPage page, Vector list) {
		for (int i = 0; i < list.size(); i++) {
			PageData entry = (PageData) list.elementAt(i);
			String name = entry.name;
			String url = entry.url;
			page.newLine();
			page.beginLink(url, null);
			page.setStyle(WebPage.linkStyle);
			page.appendText(StringUtil.isEmpty(name) ? url : name);
			page.endLink();
		}
	}

	/** A bookmark row: item type 59 with Object[]{Integer bookmark index, Integer row}. */
	public static void addBookmarkRow(WebPage page, int index, int row) {
		int width = BrowserScreen.screenWidth - (page.margin << 1);
		int height = Math.max(20, AddressUtil.getFontHeight(BrowserScreen.mode) + 6);
		BrowseItem.addItem(page, 59, width, height, new Object[] { new Integer(index), new Integer(row) });
	}

	/** The attributes of a page (title, address, referrer, size) in a new tab. */
	public static void showPageInfo(WebPage doc) {
		if (doc == null) {
			return;
		}
		WebPage page = WebPage.create();
		page.setUrl("ext:pg_info");
		page.setTitle(StringTable.getString(71));
		page.beginBody();
		row(page, 80, doc.getTitle());
		row(page, 77, doc.url);
		row(page, 79, doc.referrer);
		row(page, 81, AddressUtil.formatSize(doc.getSize()));
		page.finish();
		BrowserScreen.getInstance().insertPage((byte) 2, page, (byte) 1);
	}

	private static void row(WebPage page, int label, String value) {
		page.beginParagraph();
		page.setStyle("font-weight:bold");
		page.appendText(StringTable.getString(label) + ": ");
		page.appendText(StringUtil.orEmpty(value));
		page.endParagraph();
	}

	/**
	 * Deletes all bookmarks; with defaults the built-in ones are put back. The favourites panel is
	 * shown afresh.
	 */
	public static void clear(boolean defaults) {
		Vector bookmarks = new Vector();
		short lastId = 0;
		if (defaults) {
			lastId = (short) (BookmarkPage.addDefaults(bookmarks, (short) 1) - 1);
		} else {
			bookmarks.addElement(new PageData());
		}
		BookmarkPage.saveToStorage(bookmarks, lastId);
		BrowserScreen s = BrowserScreen.getInstance();
		if (s != null) {
			s.refreshFavorPanel(true);
		}
	}
}
