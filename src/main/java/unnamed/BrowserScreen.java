/*
 * Drives the browser's main full-screen canvas. It holds per-screen UI state, the session and
 * configuration strings shared by every instance, and the menu and soft-key commands. The
 * constructor stores the client and display. reloadPages configures the canvas and records device
 * capabilities. setFlags resolves the channel and brand values, builds the main menu tree and the
 * shared waiting page, inserts the first page and then either refreshes or sends pending requests.
 * setFlags also creates cachedPanels, which buildNaviPanels fills, layoutPanelOrder orders,
 * createStartPage wraps and refreshFavorPanel reloads, so those calls need setFlags to have run
 * first.
 */
package unnamed;

import cn.uc.application.app.WebClient;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * reloadPages registers this object as its own command listener, so command events from the canvas
 * come back here.
 */
public class BrowserScreen extends BaseCanvas implements CommandListener {
	public static boolean browsingEnabled = false;

	// UI related
	public WebClient webClient = null;
	public Display display = null;
	public Vector items = new Vector(4);
	public BrowseItem currentPage = null;
	public byte pageState = -1;
	public int activeIndex = -1;
	public int selectedIndex = -1;
	private CharPickerCanvas canvasHelper = null;
	public static byte mode = -1;
	public int scrollOffset = 0;
	public byte mode2;
	public static byte sideBarMode = 0;
	public static int[] colorTable = null;
	public static int[] altColorTable = null;
	public static byte defaultPage = 0;
	public static byte flags = 0;
	public static byte updateMode = 0;
	public static int counter = 0;
	private static Timer timer = null;
	public static int backgroundColor = 0xffffff;
	private boolean busy = false;
	public String title = StringTable.getString(165);

	public Menu contentView = null;
	public Menu nextPage = null;
	private Menu menu = null;

	// start page panels, each entry is {url, icon, page}
	public Vector cachedPanels = null;

	/**
	 * Holds the panel display order computed by layoutPanelOrder; its length is the larger of the
	 * panel count and five.
	 */
	public byte[] data = null;
	private static boolean loaded = false;
	public static WebPage cacheRequestPage = null;
	public static String lastText = "";
	private String inputText = "";
	public Stack pageStack = new Stack();
	private static long lastTime = 0L;
	private static boolean pendingFlag = false;
	private static byte pendingCount = 0;
	public Hashtable attributes = null;
	public Image[] icons = new Image[21];
	int offsetX = 0;
	int offsetY = 0;
	int[] point = new int[2];
	private Overlay overlay = null;
	public short pageCount = 0;
	public static long startTime = 0L;
	private boolean busy2 = false;
	public static boolean enabled = true;
	public static boolean enabled2 = true;
	public static boolean loop = false;
	public static long lastActionTime;
	private static long lastPaintTime;
	public PageData backMenuItem = null;

	public Command2 menuButton = new Command2(StringTable.getString(0), (short) -1);
	public Command2 backButton = new Command2(StringTable.getString(102), (short) -1);
	public Command2 bookmarkCommand = new Command2(StringTable.getString(369), (short) -1);
	public Command2 leftBar;
	public Command2 deleteItem;
	public Command2 scrollButton;
	public Command2 addressButton;
	public Command2 zoomButton;
	public Command2 copyItem;
	public Command2 rightSoftKey;
	public Command2 settingsButton;
	public Command2 selectButton;
	private Command okCommand2;
	public Command2 exitButton;
	public Command2 backKey;
	public Command2 bottomBar;
	public Command2 optionKey;
	public Command2 listButton;
	public Command2 doneButton;
	public Command2 closeButton;
	public Command2 cancelButton;
	public Command2 returnButton;
	public Command2 confirmButton;
	public Command2 leaveButton;
	public Command okCommand;
	public Command cancelCommand;
	private Command cmdOk;
	private Command cmdSave;
	private Command bookmarkCommand2;
	private Command historyCommand;
	private Command saveCommand;
	public Command bookmarksCommand;
	public Command searchCommand;
	public Command backCommand;
	public Command backCommand2;
	public Command backCommand3;
	public Command cancelCommand2;
	public Command closeCommand;
	private Command cancelCommand3;
	private Command cmdBack;
	private Command deleteAllCommand;
	public Command exitCommand;
	public Command backCommand4;

	private static int[] grayLevels = {0, 51, 102, 153, 204};
	private static byte[] levelSteps = {100, 65, 45, 25, 5, 0};
	public static int counter2 = 0;
	private static boolean sTimerStarted = false;
	private static byte lastKeyState = -1;
	private KeyRepeatTask heartbeatTask;
	private int tickCount = 0;
	public byte idleCount = 0;
	public int repeatCount = 0;
	private byte keyPressed = 0;
	public byte keyState = 0;
	private int pendingAction = -2;
	private static byte maskLow = 2;
	private static byte maskMid = 4;
	private static byte maskHigh = 8;
	private static byte maskState = 0;
	private static Timer repeatTimer = null;
	private static int[] keyBuffer = new int[4];
	private static char[][] charTable = null;
	private int inputIndex = 0;
	public NaviDataManager inputHandler = null;
	public static byte screenMode = 0;
	public static short savedWidth = -1;
	public static short savedHeight = -1;
	public static int screenWidth = 0;
	public static int canvasHeight2 = 0;
	public static int lineCount = 0;
	public static int viewHeight = 0;
	public static int viewTop = 0;
	public static byte sIconSlot = 0;
	public static int[] scrollPos = {0, 0};
	public static int[] scrollMax = {0, 0};
	private static int dragStart = 0;
	public static int[] touchPoint = {0, 0};
	public static int touchX = 0;
	public static int touchY = 0;
	public static int lastTouchX = 0;
	public static int lastTouchY = 0;
	private static int touchState = 0;
	public static int touchCount = 0;
	public static String sUserId = "";
	public static String sSessionId = "";
	public static String sServerAddress = "";
	public static String sProxyAddress = "";
	public static String sModel = "";
	public static String sPlatformType = "java";
	/**
	 * Evaluated when this class initializes, which first initializes CacheRequest so that its
	 * lineNames array exists.
	 */
	public static String sConnectLine = CacheRequest.lineNames[1];
	public static String sCookie = "";
	public static String sDataVersionQuery = "?dataver=pb";
	public static String sExtraParam = "";
	public static String sTicket = "";
	public static String sLocation = "";
	public static String sNotice = "";
	public static boolean configLoaded = false;
	public static byte netType = 0;

	public static String sBuildNumber = "4171";
	public static String platformVersion = "70";
	public static String sAgentName = "UCBrowser";
	public static String sAgentVersion = "3.1";
	public static String sLanguage = "zh-cn";
	public static String sBuildType = "release";

	/**
	 * Market channel ("m_ch")
	 */
	public static String sMarketChannel = null;

	/**
	 * Fallback for sBrandType when neither the application properties nor the bundled resource
	 * supply one.
	 */
	private static String defaultBrand = "UC";

	/**
	 * Brand type ("btype")
	 */
	public static String sBrandType = "UC";

	/**
	 * Business mode ("bmode")
	 */
	public static String sBrandMode = "WWW";

	public static String productVersion = "8.2.0.116";

	private static byte maxHistory = 20;
	public static boolean needsFullRedraw = true;
	public static byte startMode = 0;
	/**
	 * These three names are prefixed in the static block below, so after class initialization each
	 * holds a full command URL rather than the bare name.
	 */
	private static String cookieKey = "startpage";
	private static String sStartPageSearchUrl = "startpage_search";
	private static String cachedTitle = "null";
	private static Class selfClass;

	static {
		// Static initializers run in textual order, so the prefix is applied after the field
		// initializers above have set the bare names.
		cookieKey = "http://command/command=" + cookieKey;
		sStartPageSearchUrl = "http://command/command=" + sStartPageSearchUrl;
		cachedTitle = "http://command/command=" + cachedTitle;
	}

	/**
	 * True only while the static flags value equals 2; it starts at 0.
	 */
	public static boolean resolveTransform() {
		return flags == 2;

	}

	/**
	 * Only stores references and creates the NaviDataManager bound to this screen; canvas setup
	 * happens in reloadPages and setFlags.
	 */
	public BrowserScreen(WebClient main) {
		this.webClient = main;
		this.display = main.display;
		inputHandler = new NaviDataManager(this);
	}

	/**
	 * Called from setFlags after AddressUtil.init; until then every command assigned here is null,
	 * and only menuButton, backButton and bookmarkCommand exist from their declarations.
	 */
	private void initButtons() {
		leftBar = new Command2(StringTable.getString(102), (short) -1);
		deleteItem = new Command2(StringTable.getString(19), (short) -1);
		scrollButton = new Command2(StringTable.getString(102), (short) -1);
		addressButton = new Command2(StringTable.getString(314), (short) 12);
		zoomButton = new Command2(StringTable.getString(374), (short) -1);
		copyItem = new Command2(StringTable.getString(22), (short) -1);
		rightSoftKey = new Command2(StringTable.getString(22), (short) -1);
		settingsButton = new Command2(StringTable.getString(102), (short) -1);
		selectButton = new Command2(StringTable.getString(241), (short) -1);
		okCommand2 = new Command(StringTable.getString(22), Command.OK, 1);
		exitButton = new Command2(StringTable.getString(102), (short) -1);
		backKey = new Command2(StringTable.getString(22), (short) -1);
		bottomBar = new Command2(StringTable.getString(22), (short) -1);
		optionKey = new Command2(StringTable.getString(22), (short) -1);
		closeButton = new Command2(StringTable.getString(22), (short) -1);
		cancelButton = new Command2(StringTable.getString(22), (short) -1);
		returnButton = new Command2(StringTable.getString(102), (short) -1);
		confirmButton = new Command2(StringTable.getString(5), (short) -1);
		leaveButton = new Command2(StringTable.getString(102), (short) -1);
		listButton = new Command2(StringTable.getString(325), (short) -1);
		doneButton = new Command2(StringTable.getString(5), (short) -1);

		okCommand = new Command(StringTable.getString(22), Command.OK, 1);
		cancelCommand = new Command(StringTable.getString(22), Command.OK, 1);
		cmdOk = new Command(StringTable.getString(311), Command.OK, 1);
		cmdSave = new Command(StringTable.getString(22), Command.OK, 1);
		bookmarkCommand2 = new Command(StringTable.getString(22), Command.OK, 1);
		historyCommand = new Command(StringTable.getString(22), Command.OK, 1);
		saveCommand = new Command(StringTable.getString(22), Command.OK, 1);
		bookmarksCommand = new Command(StringTable.getString(88), Command.OK, 3);
		searchCommand = new Command(StringTable.getString(331), Command.OK, 3);
		backCommand = new Command(StringTable.getString(199), Command.OK, 3);
		backCommand2 = new Command(StringTable.getString(376), Command.OK, 3);
		backCommand3 = new Command(StringTable.getString(376), Command.CANCEL, 1);
		cancelCommand2 = new Command(StringTable.getString(102), Command.CANCEL, 99);
		closeCommand = new Command(StringTable.getString(102), Command.OK, 99);
		cancelCommand3 = new Command(StringTable.getString(22), Command.OK, 1);
		cmdBack = new Command(StringTable.getString(314), Command.BACK, 1);
		deleteAllCommand = new Command(StringTable.getString(22), Command.OK, 1);
		exitCommand = new Command(StringTable.getString(102), Command.CANCEL, 2);
		backCommand4 = new Command(StringTable.getString(22), Command.OK, 2);
	}

	/**
	 * Sets up the canvas and registers the device's capabilities.
	 */
	public final void reloadPages() {
		if (DeviceInfo.isFullScreenSupported()) setFullScreenMode(true);
		setCommandListener(this);
		updateCommands();

		// Detect the phone's capabilities.
		{
			DeviceInfo phone = DeviceInfo.getInstance();

			// Each capability is registered on the shared DeviceInfo instance by the numeric id
			// the checks below pick.
			if (hasPointerEvents()) {
				phone.addCapability(1);
			}
			// MIDP reports at least 2 alpha levels, so 2 or fewer means no partial blending;
			// otherwise capability 15 is added only when reduced alpha is needed and fast alpha is
			// missing.
			if (display.numAlphaLevels() <= 2) {
				phone.addCapability(3);
			} else if (DeviceInfo.needsReducedAlpha() && !DeviceInfo.hasFastAlpha()) {
				phone.addCapability(15);
			}

			if (!DeviceInfo.supportsTransparency()) {
				phone.addCapability(15);
			}

			// A special-channel client on a channel build is forced to render mode 1 with smooth
			// scrolling off.
			if (webClient.specialChannel && DeviceInfo.isChannelBuild()) {
				BrowseSettings.renderMode = 1;
				BrowseSettings.smoothScroll = false;
			}
		}

		// Capabilities are registered before resources are initialized and the layout is
		// recalculated.
		initResources();
		recalcLayout();
	}

	/**
	 * Loads the configuration, builds the main menu and opens the first pages.
	 */
	public final void setFlags(boolean init, boolean v) {
		// Everything is wrapped in a catch of Throwable, so any failure silently abandons the
		// remaining setup, but the finally block still starts pending async tasks.
		try {
			Config.getInstance().reset();
			Config.getInstance().load();

			// When the local config loads, the channel and brand values below are left as they are
			// and nothing is saved.
			if (!NaviDataManager.loadLocalConfig()) {
				sMarketChannel = webClient.getAppProperty("m_ch");
				sBrandType = webClient.getAppProperty("btype");
				sBrandMode = webClient.getAppProperty("bmode");

				// fall back to the bundled "/data" resource
				if (sMarketChannel == null || sBrandType == null || sBrandMode == null) {
					byte[] cfgData = null;
					InputStream is = null;
					try {
						is = this.getClass().getResourceAsStream("/data");
						if ((cfgData = ByteUtils.readAll(is, -1, 1024)) != null) {
							if (sMarketChannel == null) {
								sMarketChannel = buildKey("m_ch", cfgData);
							}
							if (sBrandType == null) {
								sBrandType = buildKey("btype", cfgData);
							}
							if (sBrandMode == null) {
								sBrandMode = buildKey("bmode", cfgData);
							}
						}

					} catch (Exception ioe) {
					} finally {
						ByteUtils.closeQuietly(is);
					}
				}
				// Read or parse errors are ignored; brand type and mode then get these defaults,
				// while sMarketChannel may stay null.
				if (sBrandType == null) {
					sBrandType = defaultBrand;
				}
				if (sBrandMode == null) {
					sBrandMode = "WWW";
				}
				NaviDataManager.saveLocalConfig();
			}

			// Starts empty here; buildNaviPanels fills it later.
			cachedPanels = new Vector();
			contentView = new Menu(this);
			// Top-level items with type 0 and a null parent return PageData nodes that become the
			// parents of the submenus; the leaves carry their action codes as the byte argument.
			PageData fileSub = contentView.addItem(StringTable.getString(1), (byte) 0, null);
			PageData viewSub = contentView.addItem(StringTable.getString(322), (byte) 0, null);
			PageData selectSub = contentView.addItem(StringTable.getString(305), (byte) 0, null);
			PageData editorSub = contentView.addItem(StringTable.getString(306), (byte) 0, null);
			PageData windowSub = contentView.addItem(StringTable.getString(336), (byte) 0, null);
			PageData advSub = contentView.addItem(StringTable.getString(308), (byte) 0, null);
			PageData helpSub = contentView.addItem(StringTable.getString(4), (byte) 0, null);
			contentView.addItem(StringTable.getString(309), (byte) -127, null);

			contentView.addItem(StringTable.getString(2), (byte) 1, fileSub);
			contentView.addItem(StringTable.getString(3), (byte) 4, fileSub);
			contentView.addItem(StringTable.getString(18), (byte) 2, fileSub);
			contentView.addItem(StringTable.getString(311), (byte) 5, fileSub);
			contentView.addItem(StringTable.getString(47), (byte) 8, fileSub);
			// Entries guarded by DeviceInfo checks appear only on devices reporting that feature,
			// so menu contents vary per device.
			if (DeviceInfo.hasExtendedMenu()) {
				contentView.addItem(StringTable.getString(539), (byte) 71, fileSub);
			}

			contentView.addItem(StringTable.getString(329), (byte) 13, selectSub);
			contentView.addItem(StringTable.getString(313), (byte) 11, selectSub);
			contentView.addItem(StringTable.getString(314), (byte) 12, selectSub);
			contentView.addItem(StringTable.getString(161), (byte) 14, selectSub);
			contentView.addItem(StringTable.getString(352), (byte) 102, selectSub);

			contentView.addItem(StringTable.getString(325), (byte) 23, viewSub);
			contentView.addItem(StringTable.getString(28), (byte) 28, viewSub);
			contentView.addItem(StringTable.getString(323), (byte) 21, viewSub);
			contentView.addItem(StringTable.getString(324), (byte) 22, viewSub);
			contentView.addItem(StringTable.getString(326), (byte) 24, viewSub);
			contentView.addItem(StringTable.getString(349), (byte) 25, viewSub);

			// fillPageMenu adds its entries to the editor submenu before the image and font
			// submenus are appended.
			fillPageMenu(contentView, editorSub);
			PageData imageSub = contentView.addItem(StringTable.getString(356), (byte) 0, editorSub);
			contentView.addItem(StringTable.getString(361), (byte) 31, imageSub);
			contentView.addItem(StringTable.getString(362), (byte) 63, imageSub);
			PageData fontSub = contentView.addItem(StringTable.getString(307), (byte) 0, editorSub);
			contentView.addItem(StringTable.getString(339), (byte) 34, editorSub);
			contentView.addItem(StringTable.getString(69), (byte) 38, editorSub);
			contentView.addItem(StringTable.getString(340), (byte) 35, editorSub);
			contentView.addItem(StringTable.getString(71), (byte) 33, editorSub);
			if (DeviceInfo.getInstance().memorySize >= 2097152L) {
				contentView.addItem(StringTable.getString(457), (byte) 80, editorSub);
			}
			contentView.addItem(StringTable.getString(330), (byte) 41, fontSub);
			contentView.addItem(StringTable.getString(344), (byte) 81, fontSub);

			if (DeviceInfo.hasExtendedMenu()) {
				contentView.addItem(StringTable.getString(337), (byte) 45, windowSub);
				contentView.addItem(StringTable.getString(335), (byte) 44, windowSub);
			}
			PageData contentSub = contentView.addItem(StringTable.getString(315), (byte) 0, windowSub);
			contentView.addItem(StringTable.getString(343), (byte) 47, contentSub);
			contentView.addItem(StringTable.getString(577), (byte) 48, contentSub);
			contentView.addItem(StringTable.getString(341), (byte) 36, windowSub);
			if (DeviceInfo.hasExtendedMenu()) {
				if (DeviceInfo.hasExtendedMenu()) {
					PageData extraSub = contentView.addItem(StringTable.getString(350), (byte) 65, windowSub);
					contentView.addItem(StringTable.getString(343), (byte) 61, extraSub);
					// Uses action code 48, the same code as the second entry of the content
					// submenu above.
					contentView.addItem(StringTable.getString(577), (byte) 48, extraSub);
				}
				contentView.addItem(StringTable.getString(538), (byte) 64, windowSub);
			}

			contentView.addItem(StringTable.getString(254), (byte) -100, advSub);
			contentView.addItem(StringTable.getString(338), (byte) -103, advSub);
			contentView.addItem(StringTable.getString(465), (byte) -104, advSub);
			PageData navSub = contentView.addItem(StringTable.getString(345), (byte) 0, advSub);
			contentView.addItem(StringTable.getString(478), (byte) 67, navSub);
			contentView.addItem(StringTable.getString(479), (byte) 68, navSub);
			contentView.addItem(StringTable.getString(50), (byte) 6, navSub);
			contentView.addItem(StringTable.getString(108), (byte) 66, navSub);
			if (DeviceInfo.hasFileSystem()) {
				PageData deviceSub = contentView.addItem(StringTable.getString(440), (byte) 0, advSub);
				contentView.addItem(StringTable.getString(408), (byte) 75, deviceSub);
				contentView.addItem(StringTable.getString(441), (byte) 76, deviceSub);
				contentView.addItem(StringTable.getString(442), (byte) 77, deviceSub);
				contentView.addItem(StringTable.getString(443), (byte) 78, deviceSub);
				contentView.addItem(StringTable.getString(444), (byte) 79, deviceSub);
			}
			PageData markSub = contentView.addItem(StringTable.getString(357), (byte) 0, advSub);
			contentView.addItem(StringTable.getString(358), (byte) 72, markSub);
			contentView.addItem(StringTable.getString(359), (byte) 73, markSub);
			PageData clearSub = contentView.addItem(StringTable.getString(235), (byte) 0, advSub);
			contentView.addItem(StringTable.getString(353), (byte) 56, clearSub);
			contentView.addItem(StringTable.getString(354), (byte) 57, clearSub);
			contentView.addItem(StringTable.getString(355), (byte) 58, clearSub);
			if (DeviceInfo.supportsMemoryRelease()) {
				contentView.addItem(StringTable.getString(347), (byte) 37, advSub);
			}
			if (DeviceInfo.supportsStatusView()) {
				contentView.addItem(StringTable.getString(348), (byte) 55, advSub);
			}

			contentView.addItem(StringTable.getString(56), (byte) 101, helpSub);
			contentView.addItem(StringTable.getString(469), (byte) 54, helpSub);
			contentView.addItem(StringTable.getString(158), (byte) 39, helpSub);
			contentView.addItem(StringTable.getString(360), (byte) 7, helpSub);
			contentView.addItem(StringTable.getString(62), (byte) 10, helpSub);
			contentView.addItem(StringTable.getString(363), (byte) 9, helpSub);
			contentView.addItem(StringTable.getString(368), (byte) 95, helpSub);

			// Forwarded to the controller through mapGameAction, which does nothing when there is
			// no client or controller.
			mapGameAction(3);

			// The waiting page is static, so it is built once and reused by every later call and
			// instance.
			if (cacheRequestPage == null) {
				cacheRequestPage = WebPage.create();
				cacheRequestPage.setLayout(1);
				cacheRequestPage.setStyle(9);
				cacheRequestPage.setMode(1);
				cacheRequestPage.setUrl("ext:waiting");
				cacheRequestPage.reset();
				cacheRequestPage.prepare();
				cacheRequestPage.layout();
				cacheRequestPage.finish();
			}

			// Inserts with kind 1 and no page, unlike createPage, which uses kind 2.
			insertPage((byte) 1, null, (byte) 0);
			backMenuItem = new PageData();
			backMenuItem.label = "\u8fd4\u56de";
			backMenuItem.type = 16;
			backMenuItem.iconId = 122;

			updateCommands();

			boolean background = false;

			// Short-circuit means loadStoredDocs is only attempted when init is false; background
			// becomes true when init is set or nothing could be loaded.
			if (init || !inputHandler.loadStoredDocs()) {
				background = true;
			}

			AddressUtil.init(this, v);
			initButtons();

			// && binds tighter than ||, so this reads (!init && entries >= 2) || webClient == null
			// || startIndex == -1; for example init true with startIndex 0 takes the else branch.
			if (!init && getSettings().entries.size() >= 2 || webClient == null
					|| webClient.controller.startIndex == -1) {
				// The cache-clear request runs on its own CacheRequest thread with task 7 and is
				// not waited for.
				if (DeviceInfo.shouldClearCache()) {
					CacheRequest thread = new CacheRequest(null);
					thread.task = 7;
					thread.start();
				}

				// Refreshes with the background flag computed above, then sends action 99 to the
				// controller.
				inputHandler.refresh(false, background);
				mapGameAction(99);
			} else {
				// Otherwise the default entry is marked expired and pending requests are sent.
				inputHandler.markDefaultExpired();
				inputHandler.sendPending(true, true);
			}

		} catch (Throwable ignored) {
		} finally {
			// Runs even after an exception was swallowed above, as long as pendingTasks is
			// nonzero.
			if (BrowseSettings.pendingTasks != 0) {
				runAsyncTask();
			}
		}
	}

	/**
	 * Reads the value of a "key: value" line from the buffer.
	 */
	private static String buildKey(String k, byte[] buf) {
		// Scans "key: value" lines. At each ':' the bytes since the line start are compared with
		// k, and the first match wins. The value starts one byte after the colon and ends at '\r'
		// or at the end of the buffer. For "m_ch: abc\r\n", the colon leaves offset 5 and pos
		// becomes 5, and '\r' leaves offset 10, so it decodes 3 bytes from index 6 to give "abc".
		// Returns null when buf is null or no key matches.
		String ret = null;
		if (buf != null) {
			int offset = 0;
			int pos = 0;
			boolean nameMatched = false;
			outer:
			while (offset < buf.length) {
				switch (buf[offset++]) {
					case ':':
						if (!nameMatched && k.equals(CodeEntry.decode(buf, pos, offset - pos - 1))) {
							pos = offset;
							nameMatched = true;
						}
						break;
					case '\r':
						if (nameMatched) {
							ret = CodeEntry.decode(buf, pos + 1, offset - pos - 2);
							break outer;
						}
						// fall through: a line ends here
					case '\n':
						pos = offset;
						break;
				}
			}
			// A matching value with no trailing '\r' runs to the end of the buffer; for "m_ch:
			// abc" it decodes 9-5-1 = 3 bytes from index 6.
			if (nameMatched && ret == null) {
				ret = CodeEntry.decode(buf, pos + 1, offset - pos - 1);
			}
		}
		return ret;
	}

	/**
	 * LCDUI calls this each time the canvas becomes visible; exceptions are swallowed so showing
	 * the screen never fails.
	 */
	protected void showNotify() {
		try {
			counter2 = 0;

			// The static flag starts one heartbeat timer per process, firing immediately and then
			// every 10 seconds; only the first instance shown keeps the task in heartbeatTask.
			if (!sTimerStarted) {
				sTimerStarted = true;

				heartbeatTask = new KeyRepeatTask(4, this);
				new Timer().schedule(heartbeatTask, 0L, 10000L);
			}

			idleCount = 0;

			resetDisplayState();
			keyPressed = 0;
			updateCommands();
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Relayouts the screen when the canvas size changes.
	 *
	 * @param w canvas width, in pixels.
	 * @param h canvas height, in pixels.
	 */
	public void sizeChanged(int w, int h) {

		// An unchanged size is ignored so repeated notifications do not trigger a relayout, and
		// non-positive sizes are dropped.
		if (w == screenWidth && h == canvasHeight2) {
			return;
		}

		if (w <= 0 || h <= 0) {
			return;
		}

		// Resets the resize state before recalculating the layout, laying out screens, clearing
		// cached images and dispatching event 62, in that order.
		CacheRequest.resizeState = 0;

		recalcLayout();
		layoutScreens();
		clearImageCache();
		dispatchEvent(62);

	}

	/**
	 * Does nothing when there is no client or controller, so it is safe to call before they exist.
	 */
	public final void mapGameAction(int action) {
		if (webClient != null && webClient.controller != null) {
			webClient.controller.handleAction(action);
		}

	}

	public final void setPanelMode(byte i) {
		if (webClient != null && webClient.controller != null) {
			webClient.controller.panelMode = i;
		}
	}

	/**
	 * Inserts the given page with kind 2 and the caller's state.
	 */
	public final BrowseItem createPage(WebPage page, byte state) {
		return insertPage((byte) 0x2, page, state);
	}

	/**
	 * Builds the start page panels.
	 */
	public final void buildNaviPanels() {
		try {
			// Returns early once two or more panels exist, so the panels are built once. With zero
			// or one entry, for example after an exception part-way through, the list is cleared
			// and rebuilt.
			if (cachedPanels == null) {
				cachedPanels = new Vector();
			} else if (cachedPanels.size() >= 2) {
				return;
			} else {
				cachedPanels.removeAllElements();
			}
			nextPage = null;
			// The menu is recreated on every build; each item's code is the index of its panel in
			// cachedPanels, 0 for the navigation panel and 1 for favorites.
			nextPage = new Menu(2, -124, this);

			byte space;
			Object[] tab;
			WebPage page;
			Image img;
			String str64;

			img = BrowseSettings.getIcon(9);
			// Icon width plus 8 is stored in sIconSlot; the byte cast keeps the value unchanged
			// only while the sum is at most 127, so a 16-pixel icon gives 24.
			sIconSlot = space = (byte) (img.getWidth() + 8);
			str64 = "ext:lp:lp_navi";
			page = WebPage.create();
			page.setIndent(space);
			page.flags |= 0x4;
			// Only the navigation panel is passed to attachPage; the favorites panel gets a
			// BookmarkPage navigator instead.
			attachPage(page);

			tab = new Object[]{str64, img, page};

			page.setBounds(sIconSlot, screenWidth, viewHeight - sIconSlot);
			page.setViewport(lineCount, viewHeight - page.headerHeight);

			cachedPanels.addElement(tab);
			nextPage.addItem(StringTable.getString(305),
					(byte) (cachedPanels.size() - 1), null);

			img = BrowseSettings.getIcon(10);
			str64 = "ext:lp:lp_favor";
			page = WebPage.create();
			// Both panels use sIconSlot, derived from the navigation icon's width, for their
			// bounds.
			page.setBounds(sIconSlot, screenWidth, viewHeight - sIconSlot);
			// The viewport height subtracts this page's own header height from viewHeight.
			page.setViewport(lineCount, viewHeight - page.headerHeight);
			page.flags |= 0x4;
			// The navigator is bound to the page and set on it; refreshFavorPanel later finds it
			// through panel.navigator.
			BookmarkPage navigator = new BookmarkPage(this, null, 4);
			navigator.bind(page);
			page.setNavigator(navigator);
			tab = new Object[]{str64, img, page};
			cachedPanels.addElement(tab);
			nextPage.addItem(StringTable.getString(3),
					(byte) (cachedPanels.size() - 1), null);

			// Called after both entries are added so the order array matches the final panel
			// count.
			layoutPanelOrder();
		} catch (Exception ignored) {
		}
	}

	// orders the panel indices outward from the middle slot
	public final void layoutPanelOrder() {
		// The array is rebuilt when missing or when its length differs from the panel count; with
		// fewer than five panels the length never matches, so it is recomputed on every call.
		if (data == null || data.length != cachedPanels.size()) {
			int size = Math.max(cachedPanels.size(), 5);
			data = new byte[size];
			int mid = (size >> 1);
			for (int i = 0; i < data.length; ++i) {
				// Fills slots outward from the middle, alternating left and right. For size 5 and
				// mid 2, i = 0..4 map to slots 2, 1, 3, 0, 4, giving {3,1,0,2,4}. For size 6 and
				// mid 3, the slots are 3, 2, 4, 1, 5, 0, so every slot is filled for both odd and
				// even sizes.
				data[mid + ((i + 1) >> 1) * ((i&1) == 1 ? -1 : 1)] = (byte) i;
			}
		}
	}

	/**
	 * Requires cachedPanels to be non-null; the page shares the vector by reference rather than
	 * copying it.
	 */
	public final WebPage createStartPage() {
		WebPage page = WebPage.create(2, 0x4);
		page.setLayout(1);
		page.setStyle(9); 
		page.setUrl("ext:startpage");

		page.panels = cachedPanels;
		// Overwrites the flags, including the 0x4 passed to create.
		page.flags = 1 ;
		if (cachedPanels.size() != 0) {
			// The tab at currentPanel supplies the panel whose visit count is increased; if it
			// already holds content at a valid index, the page is returned without a load request.
			Object[] tab = (Object[]) page.panels.elementAt(page.currentPanel);
			WebPage panel = (WebPage) tab[2];

			++panel.visitCount;
			if (panel.content != null && panel.contentIndex >= 0) {
				return page;
			}
		}

		// Reached when there are no panels or the current panel has no loaded content.
		page.needsLoad = 1;

		return page;
	}

	/**
	 * Requires cachedPanels to be non-null. It stops at the first favorites entry with a page,
	 * even if that page has no navigator. When bool is set, the static BookmarkPage.reload runs
	 * before the navigator reopens its root.
	 */
	public final void refreshFavorPanel(boolean bool) {
		int size = cachedPanels.size();
		String s = "ext:lp:lp_favor";
		for (int i = 0; i < size; i++) {
			Object[] tab = (Object[]) cachedPanels.elementAt(i);
			if (!s.equals((String) tab[0]) || tab[2] == null) {
				continue;
			}
			WebPage panel = (WebPage) tab[2];
			if (panel.navigator != null) {
				BookmarkPage navigator = (BookmarkPage) panel.navigator;
				if (bool) {
					BookmarkPage.reload();
				}
				navigator.openRoot();
			}
			break;
		}
	}
}
