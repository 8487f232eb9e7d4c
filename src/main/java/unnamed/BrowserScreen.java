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
import com.nokia.mid.ui.DeviceControl;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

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
	public byte naviStale;
	public static byte layoutMode = 0;
	public static int[] colorTable = null;
	public static int[] altColorTable = null;
	public static byte imageMode = 0;
	public static byte flags = 0;
	public static byte updateMode = 0;
	public static int counter = 0;
	private static Timer timer = null;
	/** Runs the automatic refreshes of pages (openRedirect). */
	private static final Timer refreshTimer = new Timer();
	public static int backgroundColor = 0xffffff;
	boolean busy = false;
	/** A download refresh is running (setBusy); DownloadController skips its change notices. */
	boolean refreshing = false;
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
	private static boolean adChecked = false;
	public static WebPage cacheRequestPage = null;
	public static String lastUrl = "";
	private String inputText = "";
	public Stack history = new Stack();
	private static long lastRetryTime = 0L;
	private static boolean retryPending = false;
	private static byte hintShown = 0;
	public Hashtable attributes = null;
	public Image[] icons = new Image[21];
	int dragStartX = 0;
	int dragStartY = 0;
	int[] dragPoint = new int[2];
	private SaveInfo list = null;
	public short renderTime = 0;
	public static long lastInputTime = 0L;
	private boolean destroyed = false;
	public static boolean enabled = true;
	public static boolean enabled2 = true;
	public static boolean loaded = false;
	public static long sSessionStart;
	private static long frameStartTime;
	public PageData backMenuItem = null;

	public Command2 backItem = new Command2(StringTable.getString(0), (short) -1);
	public Command2 bookmarkButton = new Command2(StringTable.getString(102), (short) -1);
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
	private Command goCommand;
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
	private Command zoomCommand;
	private Command historyCommand;
	private Command saveCommand;
	public Command bookmarksCommand;
	public Command copyCommand;
	public Command clearCommand;
	public Command pasteCommand;
	public Command pasteSoftKeyCommand;
	public Command cancelCommand2;
	public Command closeCommand;
	private Command intervalCommand;
	private Command cmdHelp;
	private Command deleteAllCommand;
	public Command exitCommand;
	public Command returnCommand;

	private static int[] grayLevels = {0, 51, 102, 153, 204};
	private static byte[] ledBrightnessLevels = {100, 65, 45, 25, 5, 0};
	public static int idleSeconds = 0;
	private static boolean sTimerStarted = false;
	private static byte ledState = -1;
	private KeyRepeatTask heartbeatTask;
	private int savedIndex = 0;
	public byte idleCount = 0;
	public int eventCount = 0;
	private byte keyPressed = 0;
	public byte animState = 0;
	private int pendingAction = -2;
	private static byte toastShown = 2;
	private static byte toastOpening = 4;
	private static byte toastClosing = 8;
	private static byte toastState = 0;
	private static Timer sUiTimer = null;
	private static int[] layoutSizes = new int[4];
	private static char[][] lines = null;
	private int toastOffset = 0;
	public NaviDataManager inputHandler = null;
	public static byte screenMode = 0;
	public static short savedWidth = -1;
	public static short savedHeight = -1;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	private static final long MIN_THUMBNAIL_SIZE = 800 * 1024L; // 800k
	public static final int BAR_SHOWN = 2;
	public static final int BAR_SELECTING = 4;
	/** Font id of the large font (AddressUtil: 0 small, 1 medium, 2 large). */
	public static final int BIG = 2;
	public static int lastWidth = 0;
	public static int viewHeight = 0;
	public static int contentTop = 0;
	public static byte sIconSlot = 0;
	public static int[] sPointerX = {0, 0};
	public static int[] barBounds = {0, 0};
	private static int retryCount = 0;
	public static int[] areaBounds = {0, 0};
	public static int headerHeight = 0;
	public static int previousWidth = 0;
	public static int sMarginTop = 0;
	public static int sMarginBottom = 0;
	private static int halfHeight = 0;
	public static int contentWidth = 0;
	public static String sUserId = "";
	public static String sSessionId = "";
	public static String sClientIp = "";
	public static String sProxyAddress = "";
	public static String sModel = "";
	public static String platform = "java";
	/**
	 * Evaluated when this class initializes, which first initializes CacheRequest so that its
	 * lineNames array exists.
	 */
	public static String sConnectLine = CacheRequest.lineNames[1];
	public static String sCookie = "";
	public static String sDataVersionQuery = "?dataver=pb";
	/** Sent with the app list request (AppStore); null until a server reply sets it. */
	public static String sUrlPrefix = null;
	public static String sDataVersion = null;
	public static String sExtraParam = "";
	public static String sTicket = "";
	public static String sLocation = "";
	public static String sNotice = "";
	public static boolean configLoaded = false;
	public static byte sNetState = 0;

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
	public static byte drawState = 0;
	/**
	 * These three names are prefixed in the static block below, so after class initialization each
	 * holds a full command URL rather than the bare name.
	 */
	private static String cookieKey = "startpage";
	private static String sStartPageSearchUrl = "startpage_search";
	private static String cachedTitle = "null";
	private static Class alClass;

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
		goCommand = new Command(StringTable.getString(22), Command.OK, 1);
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
		zoomCommand = new Command(StringTable.getString(22), Command.OK, 1);
		historyCommand = new Command(StringTable.getString(22), Command.OK, 1);
		saveCommand = new Command(StringTable.getString(22), Command.OK, 1);
		bookmarksCommand = new Command(StringTable.getString(88), Command.OK, 3);
		copyCommand = new Command(StringTable.getString(331), Command.OK, 3);
		clearCommand = new Command(StringTable.getString(199), Command.OK, 3);
		pasteCommand = new Command(StringTable.getString(376), Command.OK, 3);
		pasteSoftKeyCommand = new Command(StringTable.getString(376), Command.CANCEL, 1);
		cancelCommand2 = new Command(StringTable.getString(102), Command.CANCEL, 99);
		closeCommand = new Command(StringTable.getString(102), Command.OK, 99);
		intervalCommand = new Command(StringTable.getString(22), Command.OK, 1);
		cmdHelp = new Command(StringTable.getString(314), Command.BACK, 1);
		deleteAllCommand = new Command(StringTable.getString(22), Command.OK, 1);
		exitCommand = new Command(StringTable.getString(102), Command.CANCEL, 2);
		returnCommand = new Command(StringTable.getString(22), Command.OK, 2);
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
		// Everything is wrapped in a catch of Throwable, so any failure abandons the remaining
		// setup and only its stack trace is printed, but the finally block still starts pending
		// async tasks.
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
			contentView.addItem(StringTable.getString(6), (byte) 26, fileSub);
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
			contentView.addItem(StringTable.getString(463), (byte) 19, selectSub);
			contentView.addItem(StringTable.getString(352), (byte) 102, selectSub);

			contentView.addItem(StringTable.getString(325), (byte) 23, viewSub);
			contentView.addItem(StringTable.getString(28), (byte) 28, viewSub);
			contentView.addItem(StringTable.getString(28), (byte) 82, viewSub);
			contentView.addItem(StringTable.getString(323), (byte) 21, viewSub);
			contentView.addItem(StringTable.getString(324), (byte) 22, viewSub);
			contentView.addItem(StringTable.getString(326), (byte) 24, viewSub);
			contentView.addItem(StringTable.getString(349), (byte) 25, viewSub);

			// fillPageMenu adds its entries to the editor submenu before the image and font
			// submenus are appended.
			buildMenu(contentView, editorSub);
			PageData imageSub = contentView.addItem(StringTable.getString(356), (byte) 0, editorSub);
			contentView.addItem(StringTable.getString(361), (byte) 31, imageSub);
			contentView.addItem(StringTable.getString(362), (byte) 63, imageSub);
			PageData fontSub = contentView.addItem(StringTable.getString(307), (byte) 0, editorSub);
			contentView.addItem(StringTable.getString(339), (byte) 34, editorSub);
			contentView.addItem(StringTable.getString(69), (byte) 38, editorSub);
			contentView.addItem(StringTable.getString(36), (byte) 20, editorSub);
			contentView.addItem(StringTable.getString(340), (byte) 35, editorSub);
			contentView.addItem(StringTable.getString(71), (byte) 33, editorSub);
			if (DeviceInfo.totalMemory() >= 2097152L) {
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
			contentView.addItem(StringTable.getString(86), (byte) 17, windowSub);
			contentView.addItem(StringTable.getString(577), (byte) 18, windowSub);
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
			contentView.addItem(StringTable.getString(388), (byte) 53, advSub);
			contentView.addItem(StringTable.getString(620), (byte) 125, advSub);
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
				cacheRequestPage.finish();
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
			// the stored font size and full-screen setting take effect (loaded above by Config)
			exitApp();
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

		} catch (Throwable failure) {
			failure.printStackTrace();
		} finally {
			// Runs even after an exception was caught above, as long as pendingTasks is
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
						if (!nameMatched && k.equals(Utf8.decode(buf, pos, offset - pos - 1))) {
							pos = offset;
							nameMatched = true;
						}
						break;
					case '\r':
						if (nameMatched) {
							ret = Utf8.decode(buf, pos + 1, offset - pos - 2);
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
				ret = Utf8.decode(buf, pos + 1, offset - pos - 1);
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
			idleSeconds = 0;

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
		if (w == screenWidth && h == screenHeight) {
			return;
		}

		if (w <= 0 || h <= 0) {
			return;
		}

		// Resets the resize state before recalculating the layout, laying out screens, clearing
		// cached images and dispatching event 62, in that order.
		CacheRequest.resizeState = 0;

		recalcLayout();
		BrowseItem.reload();
		clearImageCache();
		requestRepaintFlags(62);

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
			String panelUrl;

			img = BrowseSettings.getIcon(9);
			// Icon width plus 8 is stored in sIconSlot; the byte cast keeps the value unchanged
			// only while the sum is at most 127, so a 16-pixel icon gives 24.
			sIconSlot = space = (byte) (img.getWidth() + 8);
			panelUrl = "ext:lp:lp_navi";
			page = WebPage.create();
			page.setIndent(space);
			page.flags |= 0x4;
			// Only the navigation panel is passed to attachPage; the favorites panel gets a
			// BookmarkPage navigator instead.
			drawHelpMenu(page);

			tab = new Object[]{panelUrl, img, page};

			page.setViewport(sIconSlot, screenWidth, viewHeight - sIconSlot);
			page.setSize(lastWidth, viewHeight - page.headerHeight);

			cachedPanels.addElement(tab);
			nextPage.addItem(StringTable.getString(305),
					(byte) (cachedPanels.size() - 1), null);

			img = BrowseSettings.getIcon(10);
			panelUrl = "ext:lp:lp_favor";
			page = WebPage.create();
			// Both panels use sIconSlot, derived from the navigation icon's width, for their
			// bounds.
			page.setViewport(sIconSlot, screenWidth, viewHeight - sIconSlot);
			// The viewport height subtracts this page's own header height from viewHeight.
			page.setSize(lastWidth, viewHeight - page.headerHeight);
			page.flags |= 0x4;
			// The navigator loads the stored bookmarks, is bound to the page and set on it;
			// refreshFavorPanel later finds it through panel.navigator.
			BookmarkPage navigator = new BookmarkPage(this, null, 4);
			navigator.loadBookmarksOnce();
			navigator.attach(page);
			page.setNavigator(navigator);
			tab = new Object[]{panelUrl, img, page};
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
			if (panel.currentItem != null && panel.selectedIndex >= 0) {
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
				navigator.showRootFolder();
			}
			break;
		}
	}

/*
 * Runs a tabbed browser canvas. It keeps open tabs as BrowseItem objects in the items Vector, and
 * activeIndex points at the visible one. insertPage, removePageAt and selectPage keep that index
 * in range. recalcLayout fills the static band coordinates (title band, tab strip, bottom area,
 * content top and height), and onOverlayPaint reads them to paint only the parts named by the
 * dirty bits. After each paint it paces the frame and replays held keys or runs idle work. Helper
 * statics drive the Nokia backlight through a level table and cap the clipboard's total text size.
 */
    // Looks up a cached panel by key and swaps in the given page.
    public final int findIndex(String url, WebPage page)
    {
        // A null page returns -1 without searching the cache.
        if (page == null)
        {
            return -1;
        }
        // Each cachedPanels entry is an Object[] whose [0] is the key string and whose [2] is that
        // panel's WebPage.
        final int n = this.cachedPanels.size();
        int idx = -1;
        Object[] slot = null;
        for (int i = 0; i < n; i++)
        {
            final Object[] candidate = (Object[])this.cachedPanels.elementAt(i);
            // The first entry with an equal key wins, and its index is what gets returned.
            if (!url.equals((String)candidate[0]))
            {
                continue;
            }
            slot = candidate;
            idx = i;
            break;
        }
        // The page is swapped only when the slot already holds a different page. The old one is
        // released before the new one is stored and set to state 9. If slot[2] is null, nothing is
        // stored but the index is still returned.
        if (slot != null && slot[2] != null && page != slot[2])
        {
            ((WebPage)slot[2]).release();
            slot[2] = null;
            slot[2] = page;
            page.setStatus(9);
        }
        return idx;
    }

    /**
     * Appends entries to the menu in the order of ids. Each id selects a string-table label and is
     * stored as the entry's command code. Ids that match no case are skipped silently.
     */
    public static final void addMenuCommands( final Menu menu,  final int[] ids)
    {
        // A null menu adds nothing, but ids is still dereferenced by callers that pass a menu.
        if (menu == null)
        {
            return;
        }
        final int n = ids.length;
        for (int i = 0; i < n; i++)
        {
            switch (ids[i])
            {
                case 5:
                {
                    menu.add(StringTable.getString(310), (byte)5, (PageData)null);
                    break;
                }
                case 13:
                {
                    menu.add(StringTable.getString(329), (byte)13, (PageData)null);
                    break;
                }
                case 23:
                {
                    menu.add(StringTable.getString(325), (byte)23, (PageData)null);
                    break;
                }
                case 24:
                {
                    menu.add(StringTable.getString(351), (byte)24, (PageData)null);
                    break;
                }
                case 25:
                {
                    menu.add(StringTable.getString(349), (byte)25, (PageData)null);
                    break;
                }
                case 28:
                {
                    menu.add(StringTable.getString(28), (byte)28, (PageData)null);
                    break;
                }
                case 30:
                {
                    // Id 30 hands off to buildMenu at top level, with no parent entry.
                    buildMenu(menu, (PageData)null);
                    break;
                }
                // Ids 32 and 63 build the same group: a parent with code 0 and children coded 31
                // and 63. Because of this, 32 itself is never stored as a code.
                case 32:
                case 63:
                {
                    final PageData objView = menu.add(StringTable.getString(356), (byte)0, (PageData)null);
                    menu.add(StringTable.getString(361), (byte)31, objView);
                    menu.add(StringTable.getString(362), (byte)63, objView);
                    break;
                }
                case 33:
                {
                    menu.add(StringTable.getString(71), (byte)33, (PageData)null);
                    break;
                }
                case 36:
                {
                    menu.add(StringTable.getString(341), (byte)36, (PageData)null);
                    break;
                }
                case 47:
                {
                    // Group parents use code 0, and the PageData returned for the parent is passed
                    // as the parent of each child.
                    final PageData objAction = menu.add(StringTable.getString(315), (byte)0, (PageData)null);
                    menu.add(StringTable.getString(343), (byte)47, objAction);
                    menu.add(StringTable.getString(577), (byte)48, objAction);
                    break;
                }
                case 61:
                {
                    // This group is added only when DeviceInfo.hasExtendedMenu(). Its second child
                    // reuses code 48, the same as in the id 47 group.
                    if (DeviceInfo.hasExtendedMenu())
                    {
                        final PageData otherView = menu.add(StringTable.getString(350), (byte)0, (PageData)null);
                        menu.add(StringTable.getString(343), (byte)61, otherView);
                        menu.add(StringTable.getString(577), (byte)48, otherView);
                    }
                    break;
                }
                case 82:
                {
                    menu.add(StringTable.getString(28), (byte)82, (PageData)null);
                    break;
                }
                case 83:
                {
                    menu.add(StringTable.getString(364), (byte)83, (PageData)null);
                    break;
                }
                case 84:
                {
                    menu.add(StringTable.getString(365), (byte)84, (PageData)null);
                    break;
                }
                case 85:
                {
                    menu.add(StringTable.getString(366), (byte)85, (PageData)null);
                    break;
                }
                case 86:
                {
                    menu.add(StringTable.getString(13), (byte)86, (PageData)null);
                    break;
                }
                case 87:
                {
                    menu.add(StringTable.getString(9), (byte)87, (PageData)null);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private final void rebuildLayout() {
        // naviStale is raised only on a real change after the first layout, not on the first
        // assignment from -1.
        if (mode != AddressUtil.fontSize) {
            if (mode != (byte)-1) {
                this.naviStale = 1;
            }
            mode = AddressUtil.fontSize;
        }
        this.scrollOffset = AddressUtil.smallFontSize;
        byte m;
        // Full-screen or alternate layouts give 1 (toolbar hidden) or 4. Other layouts give 2
        // (toolbar hidden) or 0.
        if (DeviceInfo.usesFullScreenLayout() || DeviceInfo.isAlternateLayout()) {
            m = (byte)(BrowseSettings.fullscreen ? 1 : 4);
        } else {
            m = (byte)(BrowseSettings.fullscreen ? 2 : 0);
        }
        layoutMode = m;
    }

    private synchronized void runAsyncTask()
    {
        // Without light support nothing is started.
        if (!DeviceInfo.supportsLights())
        {
            return;
        }
        // Hands this screen to a WorkerThread with code 9. The method returns without waiting
        // for it.
        new WorkerThread(9, this).start();
    }

    public static void clearCache()
    {
        // Applies the configured backlight level three times, one second apart, so it blocks the
        // calling thread for about two seconds.
        setLevel(BrowseSettings.backlightLevel);
        AddressUtil.sleep(1000L);
        setLevel(BrowseSettings.backlightLevel);
        AddressUtil.sleep(1000L);
        setLevel(BrowseSettings.backlightLevel);
    }

    public static void setLevel( final int level)
    {
        if (!DeviceInfo.supportsLights())
        {
            return;
        }
        // Indexes outside 0..5 are ignored rather than clamped.
        if (level < 0 || level >= BrowserScreen.ledBrightnessLevels.length)
        {
            return;
        }
        try
        {
            // Any Throwable from the lights call is swallowed, so callers never see a failure.
            DeviceControl.setLights(0, BrowserScreen.ledBrightnessLevels[level]);
        }
        catch (Throwable t)
        {}
    }

    public static void advanceIdleTimer()
    {
        // Dimming fires only on the exact value 40, which is the fourth call after a reset. Later
        // calls keep counting but never dim again until closePages resets the counter.
        idleSeconds += 10;
        // Needs WebClient.instance to be set. Dimming is skipped while a non-Canvas screen such as
        // a TextBox is current.
        final boolean onCanvas = WebClient.instance.display.getCurrent() instanceof Canvas;
        if (idleSeconds == 40 && BrowserScreen.ledState != 5 && onCanvas)
        {
            BrowserScreen.ledState = 5;
            setLevel(5);
        }
    }

    public final void closePages()
    {
        BrowserScreen.idleSeconds = 0;
        // Restores the light only if advanceIdleTimer had dimmed it. The level is applied through
        // runAsyncTask instead of calling setLevel directly.
        if (BrowserScreen.ledState == 5)
        {
            BrowserScreen.ledState = BrowseSettings.backlightLevel;
            runAsyncTask();
        }
    }

    public final void handlePageUpdate( final BrowseItem item)
    {
        try
        {
            // Any Exception, including the one thrown when no tab is active, is ignored.
            getActivePage().update(item);
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    // 重新计算屏幕布局与各区域尺寸（工具条高度、内容区面积等）。
    public final void recalcLayout()
    {
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        // Box height is the main font height plus 2, plus 1 more on canvases shorter than 150 px.
        // For example, a 16 px font on a 208 px canvas gives 18.
        int boxHeight = AddressUtil.getFontHeight(BrowserScreen.mode);
        // The result of this call is discarded.
        AddressUtil.getFontHeight(this.scrollOffset);
        boxHeight += 2;
        if (screenHeight < 150)
        {
            ++boxHeight;
        }
        // base is captured before the tab-strip padding, so the bottom area and headerHeight do
        // not grow with it.
        final int base = boxHeight;
        this.busy = (this.items.size() > 1);
        // With several tabs on a screen that is at least 320 px in either dimension, 4 px is added
        // for the tab strip.
        if (this.busy && (screenHeight >= 320 || screenWidth >= 320))
        {
            boxHeight += 4;
        }
        BrowserScreen.retryCount = boxHeight + 5;
        switch (layoutMode)
        {
            // The title band runs from 0 to the box height plus 2 (plus 3 with tabs), and the
            // bottom area starts base + 4 above the bottom. For example, on a 320 px canvas with
            // base 18 and tabs open, the box height is 22, areaBounds[0] is 298, contentTop is 25
            // and viewHeight is 273.
            case 0:
            case 4:
            {
                BrowserScreen.areaBounds[0] = screenHeight - base - 4;
                BrowserScreen.areaBounds[1] = screenHeight;
                BrowserScreen.sPointerX[0] = 0;
                BrowserScreen.sPointerX[1] = (this.busy ? (boxHeight + 3) : (boxHeight + 2));
                BrowserScreen.barBounds[0] = 0;
                BrowserScreen.barBounds[1] = (this.busy ? BrowserScreen.sPointerX[1] : 0);
                BrowserScreen.contentTop = BrowserScreen.sPointerX[1];
                BrowserScreen.viewHeight = BrowserScreen.areaBounds[0] - BrowserScreen.contentTop;
                break;
            }
            // No title band here. A 5 px strip is reserved only when tabs exist, and the bottom
            // area is kept.
            case 1:
            {
                BrowserScreen.sPointerX[1] = 0;
                BrowserScreen.sPointerX[0] = 0;
                BrowserScreen.barBounds[0] = 0;
                BrowserScreen.barBounds[1] = (this.busy ? 5 : 0);
                BrowserScreen.areaBounds[0] = screenHeight - base - 4;
                BrowserScreen.areaBounds[1] = screenHeight;
                BrowserScreen.contentTop = BrowserScreen.barBounds[1];
                BrowserScreen.viewHeight = BrowserScreen.areaBounds[0] - BrowserScreen.contentTop;
                break;
            }
            // Neither a title band nor a bottom area: content runs to the canvas bottom, minus the
            // optional 5 px strip at the top.
            case 2:
            {
                BrowserScreen.sPointerX[1] = 0;
                BrowserScreen.sPointerX[0] = 0;
                BrowserScreen.barBounds[0] = 0;
                BrowserScreen.barBounds[1] = (this.busy ? 5 : 0);
                BrowserScreen.areaBounds[0] = (BrowserScreen.areaBounds[1] = screenHeight);
                BrowserScreen.contentTop = BrowserScreen.barBounds[1];
                BrowserScreen.viewHeight = BrowserScreen.areaBounds[0] - BrowserScreen.contentTop;
                break;
            }
            // Any other mode leaves the previous bounds in place.
            default:
                break;
        }
        BrowserScreen.lastWidth = screenWidth;
        // Resets the mode when only one tab is open or animState is 0.
        if (this.items.size() == 1 || this.animState == 0)
        {
            this.setMode((byte)0, false);
        }
        BrowserScreen.previousWidth = screenWidth;
        BrowserScreen.halfHeight = ((screenHeight > 220) ? ((screenHeight << 1) / 5) : (screenHeight >> 1));
        // barBounds[0] is always 0 at this point, so this equals areaBounds[0].
        BrowserScreen.contentWidth = BrowserScreen.areaBounds[0] - BrowserScreen.barBounds[0];
        BrowserScreen.headerHeight = base + 2;
    }

    public final BrowseItem getCurrentPage()
    {
        // Opens a new tab with the start page (param 1). It returns null when the 14-tab cap is
        // hit, after an alert is shown.
        return this.insertPage((byte)1, null, (byte)0);
    }

    /**
     * param picks the content: 0 or 3 uses cacheRequestPage and ignores page, 1 uses createStartPage,
     * 2 uses page, and any other value leaves the tab empty. In flags, bit 1 keeps activeIndex
     * unchanged and bit 4 reuses the last tab when the cap is reached.
     */
    public final BrowseItem insertPage(final byte param, final WebPage page, byte flags)
    {
        BrowseItem current;
        // While the active tab is loading (state 1), flags is replaced by 1. This also drops bit
        // 4.
        if ((current = this.getActivePage()) != null && current.state == 1)
        {
            flags = 1;
        }
        final int currentCount = this.items.size();
        // When currentPage is the tail element, it is not counted and new tabs go in front of it.
        // For example, with [A, B, currentPage], itemCount is 2 and the new tab lands at index 2.
        final int offset = (currentCount > 0 && this.items.elementAt(currentCount - 1).equals(this.currentPage)) ? 1 : 0;
        final int itemCount = currentCount - offset;
        if (itemCount >= 14 && !BitFlags.isSet(flags, 4))
        {
            if (param != 2)
            {
                // The alert text is string 95 followed by the limit 14. It is suppressed when
                // param is 2.
                final String warning = StringTable.getString(95) + 14;
                this.getPendingData().showAlert(new String[] { warning });
            }
            return null;
        }
        int insertAt = itemCount;
        // Requires a valid activeIndex whenever tabs exist. If the shown tab is currentPage, focus
        // stays on it.
        if (itemCount > 0 && this.items.elementAt(this.activeIndex).equals(this.currentPage))
        {
            flags |= 1;
        }
        BrowseItem newPage;
        // At the cap with bit 4 set, no new tab is made: the last counted tab is reused and
        // becomes active.
        if (itemCount >= 14 && BitFlags.isSet(flags, 4))
        {
            newPage = (BrowseItem)this.items.elementAt(itemCount - 1);
            this.activeIndex = insertAt = itemCount - 1;
        }
        else
        {
            newPage = new BrowseItem(this);
            switch (param)
            {
                case 0:
                case 3:
                {
                    newPage.setPage(BrowserScreen.cacheRequestPage);
                    break;
                }
                case 1:
                {
                    newPage.setPage(this.createStartPage());
                    break;
                }
                case 2:
                {
                    newPage.setPage(page);
                    break;
                }
                default:
                    break;
            }
            this.items.insertElementAt(newPage, insertAt);
        }
        if (!BitFlags.isSet(flags, 1))
        {
            this.activeIndex = insertAt;
        }
        // Re-applies the tab's own current scroll position.
        newPage.setScroll(newPage.getScrollX(), newPage.getScrollY());
        this.setMode((byte)4, false);
        return newPage;
    }

    private BrowseItem insertNamedPage( final String title)
    {
        // The cap can make page null, and it is passed on and returned unchanged.
        final BrowseItem page = this.insertPage((byte)0, BrowserScreen.cacheRequestPage, (byte)0);
        int direct = 0;
        // 1 is passed when the text is an absolute URL, and 0 otherwise, including for null.
        if (title != null && UrlResolver.isAbsolute(title))
        {
            direct = 1;
        }
        this.openUrlInTab(title, direct, 11, page);
        return page;
    }

    public final BrowseItem addPage(final byte flags)
    {
        // Creates a tab showing cacheRequestPage. The flags are forwarded to insertPage.
        return this.insertPage((byte)0, null, flags);
    }

    public final void openLinkInNewPage(final byte flag)
    {
        BrowseItem currentPage;
        if ((currentPage = this.getActivePage()) == null)
        {
            return;
        }
        final WebPage page;
        if ((page = currentPage.getPage()) == null)
        {
            return;
        }
        final byte[] element;
        // Only a focused element of a link type proceeds.
        if ((element = page.getFocusedElement()) == null || !WebPage.isLinkType(element[0]))
        {
            return;
        }
        // Type 14 elements also need a supported URL in their link attribute.
        if (element[0] == 14 && !UrlResolver.isSupported(PageNode.findString(element, WebPage.linkAttribute, 0)))
        {
            return;
        }
        final BrowseItem insertPage;
        // The tab is created before the link is handled, so it stays open even if nothing is
        // loaded into it.
        if ((insertPage = this.insertPage((byte)0, null, flag)) == null)
        {
            return;
        }
        // When the link handler declines, only type 60 elements fall back to opening element [1]
        // (the URL) of the row that getTemplateRow gives.
        if (!page.open(insertPage, element))
        {
            if (element[0] == 60)
            {
                this.openUrlInTab((String)this.inputHandler.getTemplateRow(false, page, element, null)[1], -1, 10, insertPage);
            }
            return;
        }
    }

    public final void closePage()
    {
        final int n = this.items.size();
        // Does nothing with a single tab, or with exactly two tabs when the first is active and
        // the second is currentPage. Otherwise the active tab is removed and the one that becomes
        // active is refreshed.
        if (n > 1 && (n != 2 || this.activeIndex != 0 || !this.items.elementAt(1).equals(this.currentPage)))
        {
            this.removePageAt(this.activeIndex);
            this.getActivePage().refresh();
        }
    }

    public final void removePageAt(final int index)
    {
        if (index < 0 || index >= this.items.size())
        {
            return;
        }
        // The last remaining tab is never removed.
        if (this.items.size() == 1)
        {
            return;
        }
        final BrowseItem page;
        if ((page = (BrowseItem)this.items.elementAt(index)) == this.currentPage)
        {
            // currentPage is not closed. It is removed only when pageState is not -1, which also
            // sets pageState to 1, and it is located by its own position rather than by index.
            if (this.pageState != -1)
            {
                this.pageState = 1;
                int position;
                if (this.currentPage != null && (position = this.items.indexOf(this.currentPage)) >= 0)
                {
                    this.items.removeElementAt(position);
                }
            }
        }
        else
        {
            // Ordinary tabs are closed before being removed from the list.
            page.close();
            this.items.removeElementAt(index);
        }
        if (this.items.size() < 2)
        {
            this.animState = 0;
        }
        // A tab removed before the active one moves activeIndex down, so it keeps the shown tab.
        if (index < this.activeIndex && this.items.indexOf(page) == -1)
        {
            this.activeIndex--;
        }
        // Clamps activeIndex to the last tab if it now points past the end.
        if (this.activeIndex >= this.items.size())
        {
            this.activeIndex = this.items.size() - 1;
        }
    }

    public final BrowseItem getActivePage()
    {
        final BrowseItem pendingData;
        if ((pendingData = this.getPendingData()) == null)
        {
            return null;
        }
        // A tab with a child gives the child, otherwise the tab itself.
        if (pendingData.getChild() == null)
        {
            return pendingData;
        }
        return pendingData.getChild();
    }

    public final BrowseItem getPendingData()
    {
        // Returns null for any index outside the list, including the initial -1.
        if (this.activeIndex >= 0 && this.activeIndex < this.items.size())
        {
            return (BrowseItem)this.items.elementAt(this.activeIndex);
        }
        return null;
    }

    private void selectNextPage()
    {
        int n;
        // Wraps around. For example, with 3 tabs and activeIndex 2, the next index is 0.
        if ((n = this.activeIndex + 1) > this.items.size() - 1)
        {
            n = 0;
        }
        this.selectPage(n);
    }

    private void selectPreviousPage()
    {
        int n;
        // Wraps from 0 to the last tab.
        if ((n = this.activeIndex - 1) < 0)
        {
            n = this.items.size() - 1;
        }
        this.selectPage(n);
    }

    public final void selectPage( int index)
    {
        // No-op with one tab or when the index is already active. Other out-of-range indexes are
        // clamped.
        if (this.items.size() == 1 || this.activeIndex == index)
        {
            return;
        }
        if (index < 0)
        {
            index = 0;
        }
        if (index > this.items.size() - 1)
        {
            index = this.items.size() - 1;
        }
        // The old page is hidden and input state is reset before the switch.
        this.getActivePage().onHide();
        this.inputHandler.reset();
        if (this.activeIndex != index)
        {
            Sound.play();
        }
        this.activeIndex = index;
        // Exceptions while showing the new tab are ignored, and activeIndex has already moved by
        // then.
        try
        {
            final BrowseItem page;
            (page = this.getActivePage()).onShow();
            page.attachPage(page.getPage());
            this.activatePage(page);
        }
        catch (Exception ex)
        {}
    }

    private void openTextEditor(final int kind)
    {
        String linkUrl = null;
        final WebPage page = this.getActivePage().getPage();
        try
        {
            // kind selects the source: 0 is the page URL, 1 the focused link, 2 the selected text,
            // 3 the page text, and 4 text taken from TextSelector.
            switch (kind)
            {
                case 0:
                {
                    linkUrl = page.getUrl();
                    break;
                }
                case 1:
                {
                    linkUrl = page.getFocusedUrl();
                    break;
                }
                case 2:
                {
                    linkUrl = WebPage.getSelectedText();
                    break;
                }
                case 3:
                {
                    linkUrl = WebPage.getPageText();
                    break;
                }
                case 4:
                {
                    linkUrl = TextSelector.getInstance().takeSelectedText();
                    break;
                }
                default:
                    break;
            }
            // Text from kinds 2 and 3 of at most 2048 chars opens in an editable TextBox. Its
            // capacity is the length plus 1024, clamped by the device.
            if ((kind == 2 || kind == 3) && linkUrl != null && linkUrl.length() <= 2048)
            {
                if (StringUtil.isEmpty(linkUrl))
                {
                    this.showScreen(StringTable.getString(67), this);
                    return;
                }
                final int maxBytes = DeviceInfo.getInstance().getMaxInputSize(linkUrl.length() + 1024);
                final TextBox textBox = new TextBox(StringTable.getString(69), linkUrl, maxBytes, TextField.ANY);
                textBox.addCommand(new Command2(StringTable.getString(22), (short)607));
                textBox.addCommand(new Command2(StringTable.getString(5), (short)608, 3, 3));
                textBox.setCommandListener(this);
                this.display.setCurrent(textBox);
                return;
            }
            // Everything else goes to the clipboard, except a kind 1 internal URL, which falls
            // through to message 67. Kind 2 or 3 text longer than 2048 chars also ends up here.
            if (kind != 1 || !StringUtil.isNotEmpty(linkUrl) || !UrlResolver.isInternal(linkUrl))
            {
                this.pushClipboardEntry(linkUrl, this);
                return;
            }
        }
        catch (Throwable t)
        {
            // Any failure, including one from the TextBox, shows message 67.
            this.showScreen(StringTable.getString(67), this);
            return;
        }
        this.showScreen(StringTable.getString(67), this);
    }

    private final void pushClipboardEntry( final String text,  final Displayable screen)
    {
        if (StringUtil.isEmpty(text))
        {
            this.showScreen(StringTable.getString(67), screen);
            return;
        }
        // Spaces counted by TextSelector are subtracted before the limits are checked, but the
        // full text is stored.
        final int length = text.length() - TextSelector.getInstance().getSpaceCount();
        if (DeviceInfo.limitsClipboardEntry() && length > 2048)
        {
            this.showScreen(StringTable.getString(117), screen);
            return;
        }
        // The clipboard total is capped at 5000 chars. For example, existing entries of 4500 plus
        // new text of 600 gives 5100, so the entry is rejected with message 417.
        if (totalTextLength(AdTimer.clipboard) + length > 5000)
        {
            this.showScreen(StringTable.getString(417), screen);
            return;
        }
        // The newest entry goes at index 0.
        AdTimer.clipboard.insertElementAt(text, 0);
        this.showScreen(StringTable.getString(116), screen);
    }

    private static int totalTextLength( final Vector v)
    {
        int sum = 0;
        for (int n = v.size(), i = 0; i < n; ++i)
        {
            // Sums the normalized length of each entry, and every element must be a String.
            sum += StringUtil.normalize((String)v.elementAt(i)).length();
        }
        return sum;
    }

    public static int remainingTextCapacity()
    {
        return 5000 - totalTextLength(AdTimer.clipboard);
    }

    public static int[] computeImageSize( final WebPage page, final byte[] array, final int n, final int n2, final int n3)
    {
        int[] array2;
        // Outside image mode, n2 and n3 are returned unchanged as width and height.
        if (page.isImageMode())
        {
            int n4 = 0;
            int n5 = 0;
            final int attrIndex = PageNode.findIndex(array);
            if (attrIndex != -1)
            {
                n4 = PageNode.getInt(42, attrIndex, page, 0);
                n5 = PageNode.getInt(43, attrIndex, page, 0);
            }
            // Attributes 42 and 43 are used only when both are positive. Otherwise the size is
            // measured from the image bytes at images[n].
            if (n4 > 0 && n5 > 0)
            {
                array2 = new int[] { n4, n5 };
                if (page.isScaled())
                {
                    // Each scaled dimension is kept at 1 or more, so it never collapses to zero.
                    array2[0] = Math.max(page.toPixels(n4), 1);
                    array2[1] = Math.max(page.toPixels(n5), 1);
                }
            }
            else
            {
                array2 = AddressUtil.imageSize((byte[])page.images.elementAt(n));
                if (page.isScaled())
                {
                    array2[0] = Math.max(page.toPixels(array2[0]), 1);
                    array2[1] = Math.max(page.toPixels(array2[1]), 1);
                }
            }
        }
        else
        {
            array2 = new int[] { n2, n3 };
        }
        return array2;
    }

    public final void onOverlayPaint( final Painter painter)
    {
        BrowseItem currentItem = null;
        BrowserScreen.frameStartTime = System.currentTimeMillis();
        boolean contentPainted = false;
        // Takes the dirty bits and clears them, so requests raised during this paint wait for the
        // next frame.
        int dirty = this.dirtyFlags;
        this.dirtyFlags = 0;
        BrowserScreen.needsFullRedraw = false;
        // Without bit 64, bits 2, 4, 8, 16 and 32 are all forced on, so every section is painted.
        if (!BitFlags.isSet(dirty, 64))
        {
            dirty |= 0x3E;
        }
        boolean needsRepaint = BitFlags.isSet(dirty, 2);
        try
        {
            // Layout is recomputed when the height changed or the tab-strip state no longer
            // matches the tab count.
            if (this.getHeight() != BrowserScreen.screenHeight || (this.busy && this.items.size() == 1) || (!this.busy && this.items.size() > 1))
            {
                this.recalcLayout();
            }
            if ((currentItem = this.getActivePage()) == null)
            {
                return;
            }
            final BrowseItem item = currentItem;
            final Painter g2 = painter;
            final BrowserScreen screen = this;
            boolean drew = false;
            // A nonzero counter gives a progress-only frame and an early return. The finally block
            // still runs.
            if (BrowserScreen.counter != 0)
            {
                if (BitFlags.isSet(BrowserScreen.counter, 4))
                {
                    if (DeviceInfo.supportsTranslucency() && DeviceInfo.isColorDisplay())
                    {
                        // The translucent strip is built once with alpha 166 and cached in
                        // icons[6].
                        if (screen.icons[6] == null)
                        {
                            final Image imageObj = Image.createImage(screenWidth, 5);
                            final Graphics graphics = imageObj.getGraphics();
                            graphics.setColor(BrowseSettings.colors[151]);
                            graphics.fillRect(0, 0, screenWidth, 5);
                            screen.icons[6] = ImageUtil.withAlpha( 166, imageObj);
                        }
                        g2.drawRegion(screen.icons[6], 0, 0, screenWidth, BrowserScreen.areaBounds[0], 20, false);
                        g2.setFont(BrowserScreen.mode);
                        g2.setColor(16777215);
                        g2.drawText(StringTable.getString(462), 0, BrowserScreen.areaBounds[0] / 2 + 22, screenWidth, AddressUtil.getFontHeight(BrowserScreen.mode) + 4, 2, 2, "...", true, 0);
                    }
                    // Clearing bit 4 limits the overlay to one drawing per request.
                    BrowserScreen.counter &= ~4;
                }
                // The bar spans screenWidth - 20 from x = 10, and the fill is barWidth × percent /
                // 100 − 2. For example, width 240 at 50% gives a 108 px fill.
                final int barWidth = screenWidth - 20;
                item.paintProgress(g2, 10, BrowserScreen.areaBounds[0] / 2, barWidth, 18, barWidth * Progress.percent / 100 - 2, null);
                item.paintSoftkeys(g2);
                drew = true;
            }
            if (drew)
            {
                return;
            }
            final WebPage page = currentItem.getPage();
            // While resolveTransform holds, only the spinner is painted.
            if (BrowserScreen.resolveTransform())
            {
                TouchController.getInstance().drawSpinner( painter);
                return;
            }
            if ((!BitFlags.isSet(dirty, 16) || BitFlags.isSet(dirty, 62)) && (BitFlags.isSet(dirty, 2) || BitFlags.isSet(dirty, 32) || dirty == 0) || currentItem.isDirty() || currentItem.isShowingSplash())
            {
                painter.save();
                // Content drawing is clipped to the band between contentTop and contentTop +
                // viewHeight.
                painter.graphics.setClip(0, BrowserScreen.contentTop, screenWidth, BrowserScreen.viewHeight);
                if (currentItem.hasThumbnail() && BrowseSettings.thumbnailMode)
                {
                    currentItem.paintThumbnails(painter);
                }
                else if (currentItem.isShowingSplash())
                {
                    currentItem.paintSplash(painter);
                    needsRepaint = true;
                }
                else
                {
                    // Sends the deferred action once the page has loaded and no key is being
                    // replayed. keyPressed is cleared even if the send throws.
                    if (page != null && !InputMode.forScreen(this).isActive() && page.isLoaded() && this.idleCount == 0 && this.keyPressed == 1)
                    {
                        try
                        {
                            this.sendAction(this.savedIndex, 2);
                        }
                        catch (Throwable t)
                        {}
                        this.keyPressed = 0;
                    }
                    currentItem.paintContent(painter, dirty);
                    if (page != null && !TextSelector.getInstance().isActive())
                    {
                        currentItem.paintScrollBar(painter);
                        currentItem.paintFocus(painter);
                    }
                    if (BitFlags.isSet(dirty, 62) || BitFlags.isSet(dirty, 2) || BrowserScreen.needsFullRedraw)
                    {
                        currentItem.paintBorder(painter);
                    }
                }
                painter.restore();
                // Measures only the content paint time, stored as a short.
                this.renderTime = (short)(System.currentTimeMillis() - BrowserScreen.frameStartTime);
                contentPainted = true;
            }
            if (BitFlags.isSet(dirty, 62) || BitFlags.isSet(dirty, 128))
            {
                currentItem.paintPopup(painter);
            }
            if (dirty == 0 || BitFlags.isSet(dirty, 62) || BitFlags.isSet(dirty, 4))
            {
                // In modes with no title band, a band of font height + 4 is still drawn while text
                // selection is active.
                int hh = BrowserScreen.sPointerX[1] - BrowserScreen.sPointerX[0];
                if (hh == 0 && TextSelector.getInstance().isActive())
                {
                    hh = AddressUtil.getFontHeight(BrowserScreen.mode) + 4;
                }
                currentItem.paintTitleBackground(painter, BrowserScreen.sPointerX[0], screenWidth, hh);
                TextSelector.getInstance().paintChars( painter, page, BrowserScreen.sPointerX[0], screenWidth, hh);
                currentItem.paintTitle(painter, BrowserScreen.sPointerX[0], screenWidth, hh);
                if (!TextSelector.getInstance().isActive())
                {
                    this.paintItems(painter);
                }
                this.drawBackground(painter, 0, BrowserScreen.sPointerX[0], screenWidth, hh, false);
            }
            InputMode.forScreen(this).paint(painter, contentPainted);
            if (dirty == 0 || BitFlags.isSet(dirty, 2) || BitFlags.isSet(dirty, 62) || BitFlags.isSet(dirty, 4) || BitFlags.isSet(dirty, 16))
            {
                currentItem.paintBottomBar(painter);
            }
            if (dirty == 0 || BitFlags.isSet(dirty, 2) || BitFlags.isSet(dirty, 62) || BitFlags.isSet(dirty, 16))
            {
                currentItem.paintMenu(painter);
            }
            if (currentItem.state == 1)
            {
                currentItem.paintLoading(painter);
            }
            if (BrowserScreen.toastState != 0)
            {
                this.paintToast(painter);
            }
            if (dirty == 0 || BitFlags.isSet(dirty, 8) || BitFlags.isSet(dirty, 62) || layoutMode == 2)
            {
                currentItem.paintSoftkeys(painter);
            }
            this.drawMessage(painter);
            if (BrowserScreen.isModeThree())
            {
                HelpView.getInstance().paint(painter);
            }
            return;
        }
        catch (OutOfMemoryError outOfMemoryError)
        {
            // Under low memory the frame is abandoned after calling isAllowed(131072). Its result
            // is ignored.
            this.isAllowed(131072);
            return;
        }
        catch (Throwable t)
        {}
        finally
        {
            final int elapsed;
            // When another frame is expected, sleeps so that each frame takes at least 30 ms. For
            // example, a 12 ms paint sleeps for 18 ms.
            if (((currentItem != null && this.idleCount != 0) || this.dirtyFlags != 0) && (elapsed = (int)(System.currentTimeMillis() - BrowserScreen.frameStartTime)) < 30)
            {
                AddressUtil.sleep(30 - elapsed);
            }
            // Key replay: in input mode a held key goes to handleKey. Otherwise a held key calls
            // onKeyHold, and a released one sends action 0. With no replay pending, onIdle runs
            // instead.
            if (this.idleCount != 0)
            {
                try
                {
                    if (InputMode.forScreen(this).isActive())
                    {
                        if (this.isKeyHeld())
                        {
                            InputMode.forScreen(this).handleKey(this.savedIndex, 2);
                        }
                    }
                    else if (this.isKeyHeld())
                    {
                        this.onKeyHold(this.savedIndex);
                    }
                    else
                    {
                        this.sendAction(this.savedIndex, 0);
                    }
                }
                catch (Throwable t2)
                {}
            }
            else
            {
                this.onIdle();
            }
            if (needsRepaint)
            {
                // Frames that painted the main region record their time as the last input time.
                BrowserScreen.lastInputTime = System.currentTimeMillis();
            }
            // The expected frame: a paint that left dirty bits (a sliding tab bar, a toast) runs
            // the next one.
            this.repaintIfDirty();
        }
    }

/*
 * Routes touch, key and command events for a browser screen to a text selector, an input mode or
 * the active page item. Key handlers record the last key code, a state (0 released, 1 pressed, 2
 * repeating) and an event count through scrollTo, and presses go through sendAction. Commands from
 * secondary lcdui screens arrive in commandAction, which sends numbered Command2 menu commands to
 * handleMenuCommand. The history stack holds the screen to return to, so each push before showing
 * a sub-screen must be matched by a pop when that sub-screen closes. returnToScreen puts this
 * screen back and bumps the active page's revision.
 */
   /**
    * Pointer phases go to the single TouchController instance as 0 for press, 1 for move and 2 for
    * release.
    */
   public final void onPointerDown(int x, int y) {
      TouchController.getInstance().handlePointer(0, x, y);
   }

   public final void onPointerUp(int x, int y) {
      TouchController.getInstance().handlePointer(2, x, y);
   }

   public final void onPointerMove(int x, int y) {
      TouchController.getInstance().handlePointer(1, x, y);
   }

   public final void reload() {
      this.buildMenu();
   }

   /**
    * True only after scrollTo has stored state 2, which only onKeyRepeat does.
    */
   private boolean isKeyHeld() {
      return this.idleCount == 2;
   }

   /**
    * Records the key code and its state and counts the event; nothing is scrolled here.
    */
   private void scrollTo(int code, int state) {
      this.savedIndex = code;
      this.idleCount = (byte)state;
      ++this.eventCount;
   }

   public final void onKeyUp(int code) {
      // A release in draw state 1 is consumed: the state is cleared and the key is not passed on.
      if (drawState == 1) {
         drawState = 0;
         this.requestRepaintFlags(62);
      } else if (this.isModeThree()) {
         HelpView.getInstance().handleKey(code, 2);
      } else if (InputMode.forScreen(this).isActive()) {
         this.scrollTo(code, 0);
         InputMode.forScreen(this).handleKey(code, 0);
      } else {
         this.scrollTo(code, 0);
         // -11 is the only code whose release reaches the active page, with action 2 and a fresh
         // flags slot.
         if (code == -11) {
            this.getActivePage().handleInput(code, 2, new int[]{0});
         }
      }
   }

   public final void onKeyRepeat(int code) {
      try {
         int key = this.translateKey(code);
         // In mode three the repeat goes to StringUtil before any key filtering.
         if (this.isModeThree()) {
            HelpView.getInstance().handleKey(key, 2);
            return;
         }

         // Repeats of translated key 8 are always dropped. Outside an active input mode, 48, 53,
         // 55, 57 and 42 are also dropped, and on a legacy device so is every key except 1, 2, 5,
         // 6, 50, 52, 54 and 56.
         if (key == 8 || !InputMode.forScreen(this).isActive() && (key == 48 || key == 53 || key == 55 || key == 57 || key == 42
               || DeviceInfo.isLegacyDevice() && key != 1 && key != 6 && key != 2 && key != 5 && key != 50 && key != 52 && key != 54 && key != 56)) {
            return;
         }

         this.keyPressed = 1;
         // Only the first repeat, while the state is not yet 2, requests a repaint. Later repeats
         // only update the stored raw code and the counter.
         if (this.idleCount != 2) {
            this.scrollTo(code, 2);
            this.requestRepaint();
         } else {
            this.scrollTo(code, 2);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Sends the translated key with action 1; any exception is dropped.
    */
   final void onKeyHold(int code) {
      try {
         this.sendAction(this.translateKey(code), 1);
      } catch (Exception e) {
      }

   }

   public final void onKeyDown(int code) {
      // Pages are closed before any other check, even for keys that are then ignored.
      this.closePages();
      // While isFlagged() holds, only codes -7 and -6 get through.
      if (this.isFlagged() && code != -7 && code != -6) {
         return;
      }

      if (drawState == 1) {
         drawState = 0;
         this.requestRepaintFlags(62);
      } else {
         try {
            this.keyPressed = 0;
            if (InputMode.forScreen(this).isActive()) {
               this.scrollTo(code, 1);
               InputMode.forScreen(this).handleKey(code, 1);
               // a key that closed the bar (go, close) was the bar's: it is not replayed to the page
               if (!InputMode.forScreen(this).isActive()) {
                  this.scrollTo(code, 0);
               }
               return;
            }

            int key = this.translateKey(code);
            if (this.isModeThree()) {
               HelpView.getInstance().handleKey(key, 0);
               return;
            }

            // A press acts only when the recorded state is 0, as onKeyUp leaves it. Otherwise it
            // only records the translated key with state 1.
            if (this.idleCount != 0) {
               this.scrollTo(key, 1);
               return;
            }

            this.sendAction(key, 0);
         } catch (Exception e) {
         } catch (OutOfMemoryError e) {
            this.isAllowed(131072);
         }
      }

   }

   /**
    * Unlike onKeyDown, the code is sent untranslated, with action 0.
    */
   public final void sendKey(int code) {
      this.sendAction(code, 0);
   }

   /**
    * params[0] is a flags word shared by the screen and the item. If TextSelector accepts the key,
    * nothing else runs. Otherwise handleCommand runs first unless the item's busyFlag is 1, and
    * bit 4 set there skips the item. If the item sets bit 4 during handleInput, the key goes back
    * to handleCommand afterwards, again only when busyFlag is not 1, and then to the shortcut keys.
    */
   private void sendAction(int keyCode, int action) {
      int[] params = new int[]{0};
      BrowseItem item = this.getActivePage();
      if (this.isModeThree()) {
         // In mode three the item owned by StringUtil replaces the active page as the target.
         item = HelpView.getInstance().item;
      }

      if (!TextSelector.getInstance().handleCommand(item, action, keyCode)) {
         if (item.busyFlag != 1) {
            this.handleCommand(keyCode, params);
         }

         if (!BitFlags.isSet(params[0], 4)) {
            item.handleInput(keyCode, action, params);
            if (BitFlags.isSet(params[0], 4) && item.busyFlag != 1) {
               // a first press of the bar's key that the page left is pending: it opens the bar
               if (BitFlags.isSet(params[0], 1)) {
                  params[0] |= 2;
               }
               this.handleCommand(keyCode, params);
               // a key neither used: '#' opens the shortcut menu, a shortcut key runs its
               // function (CharPickerCanvas.mapKeyCode) as the menu does
               short command = CharPickerCanvas.mapKeyCode(keyCode);
               if (keyCode == Canvas.KEY_POUND) {
                  this.drawMenu(item);
               } else if (command != -8888) {
                  this.dispatchAction((byte)command, (byte)-1, null);
               }
            }
         }
      }

   }

   /**
    * Ids 600 to 608 work on the URL list in AdTimer.clipboard, 700 on AdTimer.names, 800 on a phone
    * number and 900 on AdTimer.inputHistory; any other id does nothing.
    */
   private final void handleMenuCommand(Command2 menuCommand, Displayable screen) {
      switch(menuCommand.id) {
      case 600:
         int index;
         // With no selection the list closes by popping the screen beneath it.
         if ((index = ((List)screen).getSelectedIndex()) == -1) {
            this.display.setCurrent((Displayable)this.history.pop());
            return;
         }

         String entry = (String)AdTimer.clipboard.elementAt(index);
         // The screen that opened the list is popped here. When the entry does not fit, it is
         // pushed back so that it stays beneath the message screen.
         Displayable target = (Displayable)this.history.pop();

         try {
            if (target instanceof TextBox) {
               TextBox box;
               // The entry fits only if its length is at most maxSize minus the current size; e.g.
               // max 256 with 250 characters filled accepts at most 6 more.
               if (entry.length() > (box = (TextBox)target).getMaxSize() - box.size()) {
                  this.showScreen(StringTable.getString(118), null);
                  this.history.push(box);
                  return;
               }

               try {
                  // If inserting at the caret throws, the entry is appended to the end instead.
                  box.insert(entry, box.getCaretPosition());
               } catch (Exception e) {
                  box.setString(box.getString() + entry);
               }
            } else if (target instanceof Form) {
               Form form = (Form)target;

               // Only the first TextField in the form receives the entry; the loop stops after it.
               for(int i = 0; i < form.size(); ++i) {
                  Item item;
                  if ((item = form.get(i)) instanceof TextField) {
                     TextField field;
                     if (entry.length() > (field = (TextField)item).getMaxSize() - field.size()) {
                        this.showScreen(StringTable.getString(118), null);
                        this.history.push(form);
                        return;
                     }

                     try {
                        field.insert(entry, field.getCaretPosition());
                     } catch (Exception e) {
                        field.setString(field.getString() + entry);
                     }
                     break;
                  }
               }
            }
         } catch (Exception e) {
            // Any other failure calls showCredits and returns without showing the popped target.
            this.showCredits();
            return;
         }

         this.display.setCurrent(target);
         return;
      case 601:
         int removeIndex;
         // The vector and the visible list stay index-aligned by deleting the same position from
         // both.
         if ((removeIndex = ((List)screen).getSelectedIndex()) != -1) {
            AdTimer.clipboard.removeElementAt(removeIndex);
            ((List)screen).delete(removeIndex);
            return;
         }
         break;
      case 602:
         // Nothing happens on an empty vector. Otherwise the list is pushed so that
         // deleteAllCommand in commandAction can pop it.
         if (AdTimer.clipboard.isEmpty()) {
            return;
         }

         this.history.push((List)screen);
         AddressUtil.ask(this.display, StringTable.getString(132), screen, 0, 0, this.deleteAllCommand);
         return;
      case 603:
         this.display.setCurrent((Displayable)this.history.pop());
         return;
      case 604:
         if ((index = ((List)screen).getSelectedIndex()) == -1) {
            this.showScreen(StringTable.getString(68), null);
            return;
         }

         this.history.push(screen);
         String url = (String)AdTimer.clipboard.elementAt(index);
         // The editor capacity comes from getMaxInput of the URL length plus 512; a 40-character
         // URL asks for 552.
         int maxSize = DeviceInfo.getInstance().getMaxInputSize(url.length() + 512);
         // The list position is kept in the title as "[n]" for case 605
         TextBox editor = new TextBox("[" + index + "]", url, maxSize, TextField.ANY);
         editor.addCommand(new Command2(StringTable.getString(22), (short)605));
         editor.addCommand(new Command2(StringTable.getString(5), (short)606, 3, 3));
         editor.setCommandListener(this);
         this.display.setCurrent(editor);
         return;
      case 605:
         TextBox editBox = (TextBox)screen;
         String boxTitle = editBox.getTitle();
         String text = editBox.getString();
         // The position is read back from the title, so "[12]" yields 12.
         int position = Integer.parseInt(boxTitle.substring(1, boxTitle.length() - 1));
         // This pops the list that 604 pushed before opening the editor.
         List list = (List)this.history.pop();
         // Blank text deletes the entry. Otherwise the vector keeps the full text, while the list
         // row shows at most its first 100 characters.
         if (StringUtil.isBlank(text)) {
            AdTimer.clipboard.removeElementAt(position);
            list.delete(position);
         } else {
            AdTimer.clipboard.setElementAt(text, position);
            if (text.length() > 100) {
               text = text.substring(0, 100);
            }

            list.set(position, text, null);
         }

         this.display.setCurrent(list);
         return;
      case 606:
         // Cancelling the editor returns to the list without changing it.
         this.display.setCurrent((List)this.history.pop());
         return;
      case 607:
         this.pushClipboardEntry(((TextBox)screen).getString(), this);
         return;
      case 608:
         this.returnToScreen();
         return;
      case 700:
         int chosen;
         // The chosen name fills the TextBox that bookmarksCommand in commandAction pushed before
         // showing the name list.
         if (-1 != (chosen = ((List)screen).getSelectedIndex())) {
            String name = (String)AdTimer.names.elementAt(chosen);
            TextBox input = (TextBox)this.history.pop();
            input.setString(name);
            this.display.setCurrent(input);
            return;
         }
         break;
      case 800:
         String number;
         // A non-empty number is dialled through platformRequest with the tel: scheme; null or
         // empty input calls showCredits.
         if ((number = ((TextBox)screen).getString()) != null && number.length() != 0) {
            this.returnToScreen();
            this.platformRequest("tel:" + number);
         } else {
            this.showCredits();
         }

         return;
      case 900:
         int valueIndex;
         // The chosen value fills field 0 of the Form popped from the history stack; any failure
         // is dropped.
         if (-1 != (valueIndex = ((List)screen).getSelectedIndex())) {
            try {
               String value = (String)AdTimer.inputHistory.elementAt(valueIndex);
               Form valueForm;
               ((TextField)(valueForm = (Form)this.history.pop()).get(0)).setString(value);
               this.display.setCurrent(valueForm);
               return;
            } catch (Exception e) {
            }
         }
         break;
      default:
      }
   }

   public final void commandAction(Command command, Displayable screen) {
      try {
         // An unlabelled command of type 1 (Command.SCREEN) on a CommandList whose listType is not
         // 2 is replaced by that list's defaultCommand.
         if (command.getLabel().length() == 0 && command.getCommandType() == 1 && screen instanceof CommandList && ((CommandList)screen).listType != 2) {
            command = ((CommandList)screen).defaultCommand;
         }

         // Command2 commands are handled only by handleMenuCommand. If it throws, the screen is
         // restored and dispatch still falls through to the checks below.
         if (command instanceof Command2) {
            this.handleMenuCommand((Command2)command, screen);
            return;
         }
      } catch (Exception e) {
         this.returnToScreen();
      }

      try {
         BrowseItem activeItem = this.getActivePage();
         if (screen instanceof TextBox) {
            TextBox box;
            String text = (box = (TextBox)screen).getString();
            // Non-blank text is encoded into a new WebPage and inserted with arguments 2 and 0;
            // the screen returns either way, without the repaint below.
            if (command == this.goCommand) {
               if (text != null && text.trim().length() > 0) {
                  WebPage page = WebPage.create();
                  this.insertPage((byte)2, page, (byte)0);
                  this.setPageData(page, Encoder.encodeFields(text, null, null, null, null, null, null), (byte)1);
               }

               this.returnToScreen();
               return;
            } else if (command == this.okCommand) {
               BrowseItem current;
               ((current = this.getActivePage()).busyFlag == 1 ? current.editor : activeItem.currentPage()).setText(text.toCharArray());
               this.returnToScreen();
            } else if (command == this.cancelCommand) {
               // An active input mode takes the text with a single argument; an inactive one gets
               // an extra 0.
               if (InputMode.forScreen(this).isActive()) {
                  InputMode.forScreen(this).commit(text);
               } else {
                  InputMode.forScreen(this).commit(text, 0);
               }

               this.returnToScreen();
            } else if (command == this.cmdSave) {
               // pendingUrl keeps the typed text even when it fails validation. Message 156 is
               // shown when the text is invalid or loadUrl returns false.
               this.inputText = text;
               boolean loadedUrl = false;
               if (StringUtil.isNotEmpty(text)) {
                  loadedUrl = this.getActivePage().loadUrl(text);
               }

               this.returnToScreen();
               if (!loadedUrl) {
                  WebClient.browserScreen.showToast(StringTable.getString(156));
               }
            } else if (command != this.cancelCommand2 && command != this.closeCommand) {
               if (command == this.clearCommand) {
                  box.setString("");
               } else if (command != this.pasteCommand && command != this.pasteSoftKeyCommand) {
                  if (command == this.bookmarksCommand) {
                     this.history.push(this.display.getCurrent());
                     // With no stored names a message is shown instead of the list, and the
                     // TextBox stays pushed.
                     if (AdTimer.names.size() == 0) {
                        WebClient.browserScreen.showScreen(StringTable.getString(76), null);
                     } else {
                        CommandList nameList = AdTimer.createList();
                        nameList.setSelectedIndex(0, true);
                        nameList.addCommand(new Command2(StringTable.getString(22), (short)700, 4, 1));
                        nameList.addCommand(new Command2(StringTable.getString(5), (short)603, 3, 4));
                        nameList.setCommandListener(this);
                        this.display.setCurrent(nameList);
                     }
                  } else if (command == this.copyCommand) {
                     this.pushClipboardEntry(box.getString(), null);
                  } else if (command == this.intervalCommand) {
                     try {
                        int seconds;
                        // Auto-refresh interval must be between 30 and 999
                        if ((seconds = StringUtil.parseIntOr(text, 0)) >= 30 && seconds <= 999) {
                           AdTimer.refreshSeconds = (short)seconds;
                           WebPage page;
                           (page = this.getActivePage().getPage()).setContent(StringUtil.concat("t:arf", seconds + ";", page.url));
                           this.loadPage(page);
                           this.returnToScreen();
                        } else {
                           this.showScreen(StringTable.getString(464), null);
                        }
                     } catch (Exception e) {
                     }
                  }
               } else {
                  this.history.push(this.display.getCurrent());
                  this.showAccessList(0);
               }
            } else {
               this.returnToScreen();
            }

            this.requestRepaint();
         } else {
            if (screen instanceof List) {
               if (command != this.cancelCommand2 && command != this.closeCommand) {
                  if (command == this.saveCommand) {
                     ((List)screen).getSelectedFlags(AdTimer.selectedFlags);
                     this.applyOptions(AdTimer.selectedFlags);
                  } else if (command == this.zoomCommand) {
                     int zoomIndex = ((List)screen).getSelectedIndex();
                     String imageUrl;
                     if ((imageUrl = this.getActivePage().getPage().getUrl()) == null) {
                        this.showCredits();
                        this.returnToScreen();
                     } else {
                        // The list index maps to a zoom value: 0 gives 1, 1 gives 3 and 2 gives 5
                        // through 1 plus twice the index, 3 gives 999, and 4 or more gives 99.
                        if (zoomIndex == 3) {
                           zoomIndex = 999;
                        } else if (zoomIndex >= 4) {
                           zoomIndex = 99;
                        }

                        int zoom = zoomIndex != 99 && zoomIndex != 999 ? 1 + (zoomIndex << 1) : zoomIndex;
                        // The request carries command fullimg with the page URL and zoom and
                        // targets a new page of type 3.
                        Object[] params = PageLoader.buildParams(new String[]{"command", "url", "zoom"}, new String[]{"fullimg", imageUrl, String.valueOf(zoom)});
                        WebPage imagePage;
                        (imagePage = PageLoader.newPage(0)).setPageType(3);
                        this.dispatchRequest(params, PageLoader.buildRequest(this.getActivePage(), 3, imagePage));
                        this.returnToScreen();
                     }
                  } else if (command == this.historyCommand) {
                     this.openTextEditor(((List)screen).getSelectedIndex());
                  }
               } else {
                  // Cancel or close on a List clears the whole history stack, not one level,
                  // before restoring the screen.
                  if (this.history != null) {
                     this.history.removeAllElements();
                  }

                  this.returnToScreen();
               }

               this.requestRepaint();
            } else if (screen instanceof Form) {
               Form form = (Form)screen;
               TextField field;
               if (command != this.cmdHelp && command != this.cancelCommand2 && command != this.closeCommand) {
                  // Field 0 of the form must be a TextField. For cmdOk, item 1 must be a
                  // ChoiceGroup whose index is passed to selectItem.
                  field = (TextField)form.get(0);
                  if (command == this.cmdOk) {
                     ChoiceGroup group = (ChoiceGroup)form.get(1);
                     String query;
                     // The query is recorded in AdTimer.inputHistory before the form closes.
                     this.addRecent(query = field.getString(), AdTimer.inputHistory);
                     this.getSettings().selectItem(group.getSelectedIndex());
                     this.returnToScreen();
                     // Item 1 is removed from the form, so a later cmdOk on this same form needs
                     // it added back.
                     form.delete(1);
                     String searchUrl;
                     if ((searchUrl = this.getSettings().getSearchUrl()) != null) {
                        // %s in the search URL is replaced by the encoded query; nothing opens
                        // when getSearchUrl returns null.
                        this.openUrlInTab(AddressUtil.replace(searchUrl, "%s", Encoder.encode(query)), 0, 9, this.insertPage((byte)0, null, (byte)4));
                     }
                  } else if (command == this.pasteCommand) {
                     this.history.push(form);
                     this.showAccessList(0);
                  } else if (command == this.clearCommand) {
                     field.setString("");
                  } else if (command == this.copyCommand) {
                     this.pushClipboardEntry(field.getString(), null);
                  } else if (command == this.bookmarksCommand) {
                     this.history.push(form);
                     this.showRecentUrls();
                  }
               } else {
                  this.returnToScreen();
               }
            } else if (command != this.cancelCommand2 && command != this.closeCommand) {
               // Delete-all empties AdTimer.clipboard, shows this screen and pops the URL list that id
               // 602 pushed.
               if (command == this.deleteAllCommand) {
                  AdTimer.clipboard.removeAllElements();
                  this.display.setCurrent(this);
                  this.history.pop();
               } else if (command == this.returnCommand || command == this.exitCommand) {
                  // Back and exit pop exactly one level.
                  this.display.setCurrent((Displayable)this.history.pop());
               }
            } else {
               this.returnToScreen();
            }
         }
      } catch (Exception e) {
         // Any failure while handling a command falls back to this screen.
         this.returnToScreen();
      }

   }

   /**
    * Every return bumps the active page's revision by one; with no active item or page, only the
    * screen is switched.
    */
   public final void returnToScreen() {
      this.display.setCurrent(this);
      BrowseItem item;
      WebPage page;
      if ((item = this.getActivePage()) != null && (page = item.getPage()) != null) {
         ++page.revision;
      }

   }

   public final void applyMode(byte target) {
      // The target goes to dispatchAction with the fixed second argument -128 and no payload.
      this.dispatchAction(target, (byte)-128, null);
   }

/*
 * Routes browser actions to their handlers, lays out pages with a footer block, and applies the
 * settings form to the stored user settings. dispatchAction takes a byte action code, an optional
 * key code and a parameter. Negative codes mostly go to the active page, its document's frame
 * handler or a panel. Positive codes open menus, navigate or change settings. Several branches
 * first offer the action to the active page through interceptAction and use the screen's own
 * handler only when the page declines. Settings handlers write static UserSettings fields, persist
 * them with UserSettings.save, repaint through BrowseItem.repaintAll and usually finish with
 * lastText.
 */
	/**
	 * A branch that returns has fully handled the action. A branch that breaks (page interception,
	 * no frame handler, a URL with no text, page not ready) reaches the end of the method with
	 * nothing more done.
	 */
	public final void dispatchAction(byte type, byte keyCode, Object param) {
		switch (type) {
		// -128 is passed to the document's frame handler when there is one; otherwise it has no
		// effect.
		case -128: {
			WebPage currentPage;
			if ((currentPage = getActivePage().getDocument()).handler != null) {
				currentPage.handler.handleEvent(keyCode, param);
				return;
			}
			// a browser page run by its controller (the app store, menu target -128)
			if (currentPage.navigator instanceof BaseScreen) {
				((BaseScreen) currentPage.navigator).handleEvent(keyCode, param);
				return;
			}
			break;
		}
		// When the page does not claim -127, open popups are closed before the menu is shown.
		case -127:
			if (!getActivePage().interceptAction(type, (byte) -1, (Object) null)) {
				closePopup();
				// the exit page asks first when the settings say so (field 27), else -61 exits at once
				if (BrowseSettings.confirmExit) {
					showExitPage();
				} else {
					dispatchAction((byte) -61, (byte) -1, null);
				}
				return;
			}
			break;
		case -126:
			getHelper().onKey(keyCode);
			return;
		case -124:
			getActivePage().dispatchKey(getActivePage().getFocus(), keyCode);
			return;
		// -122 goes to the currentPage field rather than the active page, and does nothing when
		// that field is null.
		case -122:
			if (currentPage == null)
				return;
			currentPage.panel.handleKey(keyCode);
			return;
		case -121:
			getActivePage().panel.handleKey(keyCode);
			return;
		case -120:
			dispatchEvent(keyCode, param);
			return;
		// the text selection's menu: 94 copies the selected text, 96 opens it, the rest are actions
		case -123:
			if (keyCode == 94) {
				pushClipboardEntry(TextSelector.getInstance().getSelectedTextNow(), this);
			} else if (keyCode == 96) {
				TextSelector.getInstance().commitTextNow();
			} else {
				dispatchAction(keyCode, (byte) -1, param);
			}
			return;
		case -110:
			if (!getActivePage().interceptAction(type, (byte) -1, (Object) null)) {
				// the download descriptor's page, then the save dialog for its file
				getActivePage().setPage(buildOmaPage());
				showItem(list);
				return;
			}
			break;
		case -104:
			nextColorTheme();
			return;
		case -103:
			showSettingsMenu();
			return;
		case -102:
			return;
		case -101:
			return;
		case -100:
			restorePage();
			return;
		case -99:
			((ListPanel) currentPage.panel).refresh();
			return;
		case -98: {
			String[] args;
			if ((args = (String[]) param) != null) {
				handleCommand(getActivePage(), args, (byte) 1);
			}
			break;
		}
		case -61:
			applyBrowsingSettings();
			destroyApp();
			return;
		// -56 shows a LoadingScreen and then falls through into -60, so both can end on the start
		// page. The interception check reports the action to the page as -61.
		case -56:
			webClient.loadingScreen = new LoadingScreen(webClient, 3);
			display.setCurrent(webClient.loadingScreen);
			// falls through
		case -60:
			if (!getActivePage().interceptActionAs(type, (byte) -1, null, (byte) -61)) {
				switchWindow();
				return;
			}
			break;
		case -55:
			inputHandler.activate(true);
			return;
		case -54:
			getActivePage().restoreView();
			requestRepaint();
			return;
		// -52 uses the primary link and -53 the secondary link. The view is restored unless the
		// URL is ext:close_window, and the URL is then opened with an ext:wo: prefix, so a URL x
		// becomes ext:wo:x. A button without a URL only closes the box.
		case -53:
		case -52: {
			BrowseItem item = getActivePage();
			String url = (type == -52 ? item.primaryLink : item.secondaryLink).url;
			if (!"ext:close_window".equals(url)) {
				item.restoreView();
			}
			if (url != null) {
				openUrlAt(new StringBuffer().append("ext:wo:").append(url).toString(), 0);
			}
			requestRepaint();
			return;
		}
		case 1:
			openDefaultPage();
			return;
		case 2:
			navigateCurrent();
			return;
		case 4:
			openFavorites();
			return;
		case 5:
			showFavoriteForm();
			return;
		case 6:
			showHistory();
			return;
		case 7:
			goBack();
			return;
		case 8:
			closePage();
			return;
		case 9:
			NaviDataManager.showPageInfo(getActivePage().getDocument());
			return;
		case 10:
			showHelp();
			return;
		case 11:
			if (!getActivePage().openMenu((byte) 1)) {
				showPageMenu();
				return;
			}
			break;
		case 12:
			getActivePage().openMenu((byte) -1);
			return;
		case 13:
			showAccessList(0);
			return;
		case 14:
			reloadPage();
			return;
		case 15:
			handleInput(param);
			return;
		// When the page handles 16, only lastText runs; otherwise param is submitted as input.
		case 16:
			if (getActivePage().interceptAction(type, (byte) -1, param)) {
				requestRepaint();
				return;
			}
			processResult(param);
			return;
		case 17:
			downloadImage();
			return;
		case 18:
			downloadCurrentLink();
			return;
		case 19:
			showPollIntervalBox();
			return;
		case 20:
			showCopyList();
			return;
		case 21:
			selectNextPage();
			return;
		case 22:
			selectPreviousPage();
			return;
		case 23:
			cancelSelection();
			return;
		case 24:
			closePage();
			return;
		case 25:
			closeOtherWindows();
			return;
		case 26:
			showSettings();
			return;
		case 28:
			showMenu();
			return;
		case 29:
			showSettingsMenu();
			return;
		case 31:
			sharePage((String) param);
			return;
		case 32:
			sharePage(null);
			return;
		case 33:
			showPageAttributes();
			return;
		case 34:
			showToolsMenu();
			return;
		case 35:
			showInputBox();
			return;
		case 36:
			showZoomMenu();
			return;
		case 37:
			rotateScreen();
			return;
		case 38:
			openTextEditor(1);
			return;
		case 39:
			showAboutPage();
			return;
		case 41:
			openFromArray(param);
			return;
		case 43:
			sendSmsForm((Object[]) param);
			return;
		case 44:
			showClearList();
			return;
		case 45:
			selectedIndex = activeIndex;
			setMode((byte) 4, false);
			requestRepaint();
			return;
		case 46:
			if (!getActivePage().interceptAction(type, (byte) -1, (Object) null)) {
				resetApp(true);
				return;
			}
			break;
		case 47:
			showMainMenu();
			return;
		case 48:
			showHomePage();
			return;
		case 50:
			handleCommand(getActivePage(), (String[]) param, (byte) 0);
			return;
		case 52:
			if (!getActivePage().interceptAction(type, (byte) -1, (Object) null)) {
				resetApp(false);
				return;
			}
			break;
		case 53:
			showHomeCanvas();
			return;
		case 54:
			openHelpPage();
			return;
		case 55:
			display.setCurrent(null);
			return;
		// Codes 56, 57 and 58 set image quality 2, 1 and 0 respectively.
		case 56:
			setImageQuality(2);
			return;
		case 57:
			setImageQuality(1);
			return;
		case 58:
			setImageQuality(0);
			return;
		case 61:
			showHelp();
			return;
		case 62:
			showPageMenu();
			return;
		case 63:
			openCurrentPage();
			return;
		case 64:
			savePage();
			return;
		// 66 and 95 open a stored URL only when StringUtil.isNotEmpty accepts it; otherwise they break and
		// do nothing.
		case 66:
			if (StringUtil.isNotEmpty(UserSettings.homeUrl)) {
				openUrlAt(UserSettings.homeUrl, 0);
				return;
			}
			break;
		case 67:
			jumpTo(0);
			return;
		case 68:
			jumpTo(1);
			return;
		case 71:
			pickUploadFile();
			return;
		// 72 and 73 share applyStyle, which uses the code itself to choose the cursor mode.
		case 72:
		case 73:
			applyStyle(type);
			return;
		case 74:
			if (!getActivePage().interceptAction(type, (byte) -1, param)) {
				((ListPanel) currentPage.panel).select((ListEntry) param);
				return;
			}
			break;
		// Codes 75 to 79 select font sizes 0 to 4, and codes 90 to 94 choose skins 0 to 4 in the
		// same order.
		case 75:
			setFontSize(0);
			return;
		case 76:
			setFontSize(1);
			return;
		case 77:
			setFontSize(2);
			return;
		case 78:
			setFontSize(3);
			return;
		case 79:
			setFontSize(4);
			return;
		case 80:
			startBackgroundTasks();
			return;
		case 81:
			showUrlInput();
			return;
		case 82:
			openLinkInNewPage((byte) 1);
			return;
		case 83:
			updateEntry();
			return;
		case 84:
			deleteEntry();
			return;
		case 85:
			disableEntry();
			return;
		case 86:
			openEntry();
			return;
		case 87:
			enableEntry();
			return;
		case 89:
			toggleFeature();
			return;
		case 90:
			setSkin(0);
			return;
		case 91:
			setSkin(1);
			return;
		case 92:
			setSkin(2);
			return;
		case 93:
			setSkin(3);
			return;
		case 94:
			setSkin(4);
			return;
		case 95:
			if (StringUtil.isNotEmpty(NaviDataManager.naviUrl)) {
				openUrlAt(NaviDataManager.naviUrl, 0);
				return;
			}
			break;
		case 96:
			ToggleManager.getInstance().refresh();
			return;
		case 97:
			saveFile();
			return;
		case 98:
			getActivePage().closeScreen();
			return;
		case 100:
			applySettings(param);
			return;
		case 101:
			NaviDataManager.setVisible(false);
			return;
		case 102:
			getActivePage().scrollTo(-1, -1);
			return;
		case 103:
			handleSaveResult((WebPage) param);
			return;
		case 105:
			showDetail((WebPage) param);
			return;
		case 106:
			showUrlInputBox();
			return;
		case 108:
			exportFile((WebPage) param);
			return;
		case 120:
			closePage();
			return;
		case 121:
			submitForm(param);
			return;
		case 122:
			getActivePage().getDocument().reload();
			requestRepaint();
			return;
		// 123 and 124 act only when the active page reports isReady.
		case 123:
			if (getActivePage().isReady()) {
				TextSelector.getInstance().init();
				return;
			}
			break;
		case 124:
			if (getActivePage().isReady()) {
				toggleNightMode();
				return;
			}
			break;
		case 125:
			getInstance().toggleBrowsingMode();
			return;
		default:
			break;
		}
	}

	// Lays out the page and stretches its footer block to fill the remaining view height
	private static void layoutDocument(WebPage page, int layoutFlags, boolean resetScroll) {
		// A page that already has a footer is returned unchanged.
		if (page.footer != null) {
			return;
		}
		// Footer height starts at the font's measured height plus 7 and 16, so a measured height
		// of 12 gives 35.
		int footerHeight = 7 + AddressUtil.getFontHeight(page.font) + 16;
		int restoreAutoFit = 0;
		// When bit 32 of page.flags is clear, auto-fit is turned off for this layout, and
		// restoreAutoFit records that it must be reset afterwards.
		if (!BitFlags.isSet(page.flags, 32)) {
			page.setAutoFit(false);
			restoreAutoFit = 1;
		}
		// A fitted page whose content height divided by 4 fits above the footer is collapsed. If
		// content plus footer is then shorter than the view, the footer grows to fill the gap. For
		// example, viewHeight 300, footer 35 and contentHeight still 200 after collapsing give a
		// footer of 100.
		if (page.isFitted() && page.contentHeight / 4 <= viewHeight - footerHeight) {
			page.collapse();
			if (page.contentHeight + footerHeight < viewHeight) {
				footerHeight = viewHeight - page.contentHeight;
			}
		}
		// activeLayout points at the page layout only while BrowseItem.layoutPage runs.
		page.activeLayout = page.layout;
		BrowseItem.layoutPage(page, screenWidth, footerHeight, layoutFlags);
		page.activeLayout = null;
		// A fitted page is marked as laid out and has its auto-fit reset if it was turned off
		// above. A zoomable page instead gets the footer appended below its content.
		if (page.isFitted()) {
			page.setLaidOut(true);
			if (restoreAutoFit != 0) {
				page.resetAutoFit(false);
			}
		} else if (page.isZoomable()) {
			if (resetScroll) {
				page.scrollToTop();
			}
			// contentHeight does not include the footer yet. On a short page the footer entry is
			// resized to fill the view; for example, contentHeight 250 and viewHeight 300 give a
			// footer of 50.
			if (page.contentHeight + footerHeight < viewHeight) {
				footerHeight = viewHeight - page.contentHeight;
				page.layout.resize(page.layout.indexOf(page.footer), screenWidth, footerHeight);
			}
			// The footer's attribute 2 is set to the content height before the footer is added.
			// contentHeight then grows by footerHeight, and the layout is placed with the new
			// total.
			page.layout.setAttribute(page.layout.indexOf(page.footer), 2, page.contentHeight);
			page.contentHeight += footerHeight;
			page.layout.place(page, LayoutUtil.measure(page.layout, page), page.contentHeight);
		}
		// Every path that gets here resets the scroll position to 0, 0.
		page.setScroll(0, 0);
	}

	/**
	 * Switches UserSettings.pageMode between 0 and 1. Going to 1 lays out the active document if
	 * it has no footer, resetting scroll only for wide pages, then shows a message, reopens the
	 * page through openRedirect, repaints and saves. Going to 0 rebuilds the layout through the
	 * shared browser's reloadLayout instead.
	 */
	public final void toggleBrowsingMode() {
		if (UserSettings.pageMode == 0) {
			UserSettings.pageMode = 1;
			BrowseItem item = getActivePage();
			WebPage page = item.getDocument();
			if (page.footer == null) {
				layoutDocument(page, 0, page.isWide());
			}
			showScreen(StringTable.getString(620), null);
			openRedirect(item, page, false);
			BrowseItem.repaintAll();
			UserSettings.save();
			requestRepaint();
		} else {
			UserSettings.pageMode = 0;
			BrowseItem.reload();
			showScreen(StringTable.getString(621), null);
			BrowseItem.repaintAll();
			UserSettings.save();
		}
		requestRepaint();
	}

	/**
	 * Shows a message, and counts it, only when all of these hold: page mode is 0, lite mode is
	 * off, the item is the active page, its document can slide, hintShown is 0, and hintCount is
	 * below 5. The count is then written through storeCounters.
	 */
	public final void addPage(BrowseItem item) {
		WebPage page;
		if (UserSettings.pageMode == 0 && !DeviceInfo.isLiteMode()
				&& item != null
				&& item == WebClient.browserScreen.getActivePage()
				&& (page = item.getDocument()) != null && page.canSlide()
				&& hintShown == 0 && UserSettings.hintCount < 5) {
			showScreen(StringTable.getString(623), null);
			UserSettings.hintCount++;
			hintShown = 1;
			UserSettings.storeCounters();
		}
	}

	/**
	 * Code 72 sets cursorMode 0 and takes the page's cursor away, so the arrows move the link
	 * focus again. Any other code sets cursorMode 1 and, when the page is navigable with
	 * loadState 0, moves the cursor onto the first link at the current scroll position.
	 */
	private void applyStyle(byte style) {
		if (style == 72) {
			UserSettings.cursorMode = 0;
			WebPage doc = getActivePage().getDocument();
			if (doc != null) {
				doc.cursorX = -1;
				doc.cursorY = -1;
				doc.focusState = 0;
			}
		} else {
			UserSettings.cursorMode = 1;
			BrowseItem currentItem = getActivePage();
			WebPage currentDoc = currentItem.getDocument();
			Vector v;
			if (currentDoc.isNavigable() && currentItem.loadState == 0
					&& (v = currentDoc.getEntries(currentDoc.currentItem, currentDoc.selectedIndex)) != null
					&& v.size() > 0) {
				// Element 1 of each link entry is used as an int array of x, y, width and height.
				// The cursor goes to the horizontal centre and 4 above the bottom edge, or to y
				// itself when the height is under 4. For example, {10, 20, 40, 12} gives cursorX
				// 30 and cursorY 28.
				int arr[] = (int[]) ((Object[]) v.elementAt(0))[1];
				currentDoc.cursorX = (short) (arr[0] + (arr[2] >> 1));
				currentDoc.cursorY = arr[1] + Math.max(0, arr[3] - 4);
				currentDoc.focusState = 101;
				currentDoc.lastFocusState = 101;
			}
		}
		UserSettings.save();
	}

	private void toggleFeature() {
		// The message is chosen from the state before toggle runs, so string 139 is shown when
		// isEnabled was true.
		String s = StringTable.getString(ToggleManager.getInstance().isEnabled() ? 139 : 140);
		showScreen(s, null);
		ToggleManager.getInstance().toggle();
	}

	/**
	 * The entry actions all look up the active document in EntryTable and do nothing when indexOf
	 * returns -1; this one sets state 1.
	 */
	private void enableEntry() {
		WebPage currentDoc = getActivePage().getDocument();
		int index = EntryTable.indexOf(currentDoc);
		if (index != -1) {
			EntryTable.getInstance().setState(index, 1);
		}
	}

	private void openEntry() {
		WebPage currentDoc = getActivePage().getDocument();
		int index = EntryTable.indexOf(currentDoc);
		if (index != -1) {
			EntryTable.getInstance().open(index);
		}
	}

	/**
	 * Same lookup as enableEntry, but sets state 0.
	 */
	private void disableEntry() {
		WebPage currentDoc = getActivePage().getDocument();
		int index = EntryTable.indexOf(currentDoc);
		if (index != -1) {
			EntryTable.getInstance().setState(index, 0);
		}
	}

	private void deleteEntry() {
		WebPage cDoc = getActivePage().getDocument();
		int index = EntryTable
				.indexOf(cDoc);
		if (index != -1) {
			EntryTable.getInstance().delete(index);
		}
	}

	private void updateEntry() {
		WebPage cDoc = getActivePage().getDocument();
		int i = EntryTable.indexOf(
				cDoc);
		if (i != -1)
			EntryTable.getInstance().update(i);
	}

	/**
	 * obj is an Object[] holding the request, its arguments and an optional fill-in string. When
	 * element 2 is present, it is passed with request[13] to PageLoader.fillIn, and request[13] is
	 * then set to null. The request is dispatched only when request[0] has text.
	 */
	private void submitForm(Object obj) {
		if (obj != null) {
			final Object[] request = (Object[]) ((Object[]) obj)[0];
			if (((Object[]) obj).length > 2 && ((Object[]) obj)[2] != null) {
				PageLoader.fillIn((Object[]) request[13],
						(String) ((Object[]) obj)[2]);
				request[13] = null;
			}
			if (StringUtil.isNotEmpty((String) request[0])) {
				final Object[] as = (Object[]) ((Object[]) obj)[1];
				dispatchRequest(request, as);
			}
		}
	}

	/**
	 * Reads the page's form values as parallel arrays, with names in values[0] and values in
	 * values[1], and copies each pair into the matching UserSettings field. When data is null, the
	 * active page's document is used. Numeric options go through Byte.parseByte, so a value that
	 * is not numeric throws NumberFormatException. Most flag-style options treat an empty value as
	 * off.
	 */
	private void applySettings(Object data) {
		BrowseItem item = this.getActivePage();
		WebPage cDoc = data == null ? item.getDocument() :
		   (WebPage) data;

		// flag records a change that needs NaviDataManager's background task; flag1 records an
		// option1 change that also needs reloadLayout.
		boolean flag = false;
		boolean flag1 = false;
		if (cDoc != null) {
			final String values[][] = cDoc.getFormValues();
			for (int count = 0; count < values[0].length; count++) {
				// option1 counts as changed only when the parsed value differs, so resubmitting
				// the same value triggers neither the background task nor a relayout.
				if ("1".equals(values[0][count])) {
					final byte newMode = Byte.parseByte(values[1][count]);
					if (newMode != UserSettings.option1) {
						flag |= true;
						flag1 = true;
						UserSettings.option1 = newMode;
					}
				} else if ("3".equals(values[0][count])) {
					// option3 is always stored, but lastOption3 only takes non-zero values;
					// submitting 0 leaves lastOption3 at its previous value.
					if (Byte.parseByte(values[1][count]) != 0
							&& UserSettings.lastOption3 != Byte
									.parseByte(values[1][count]))
						UserSettings.lastOption3 = Byte
								.parseByte(values[1][count]);
					UserSettings.option3 = Byte.parseByte(values[1][count]);
				} else if ("12".equals(values[0][count])) {
					UserSettings.option12 = Byte.parseByte(values[1][count]);
				} else if ("13".equals(values[0][count])) {
					UserSettings.option13 = Byte.parseByte(values[1][count]);
				} else if ("2".equals(values[0][count])) {
					UserSettings.option2 = Byte.parseByte(values[1][count]);
				} else if ("21".equals(values[0][count])) {
					// Options 21 and 22 call enableOption or disableOption for slots 0 and 1, and
					// any non-empty value enables.
					if ("".equals(values[1][count]))
						UserSettings.disableOption(0);
					else
						UserSettings.enableOption(0);
				} else if ("22".equals(values[0][count])) {
					if ("".equals(values[1][count]))
						UserSettings.disableOption(1);
					else
						UserSettings.enableOption(1);
				} else if ("23".equals(values[0][count])) {
					  UserSettings.option23 = Byte.parseByte(values[1][count]);
				} else if ("24".equals(values[0][count])) {
					UserSettings.option24 = !values[1][count]
					    .equals("");
				} else if ("4".equals(values[0][count])) {
					UserSettings.option4 = Byte
							.parseByte(values[1][count]);
				} else if ("6".equals(values[0][count])) {
					UserSettings.option6 = !values[1][count]
							.equals("");
				} else if ("7".equals(values[0][count])) {
				  UserSettings.option7 = (byte) (values[1][count]
							.equals("") ? 0 : 1);
				} else if ("ext:bh_bt".equals(values[0][count])) {
					UserSettings.optionBhBt = Byte
							.parseByte(values[1][count]);
				} else if ("14".equals(values[0][count])) {
					UserSettings.option14 = Byte.parseByte(values[1][count]);
				} else if ("12".equals(values[0][count])) {
					UserSettings.option12 = Byte
							.parseByte(values[1][count]);
				} else if ("20".equals(values[0][count])) {
					UserSettings.option20 = (byte) (values[1][count]
							.equals("") ? 0 : 1);
				} else if ("25".equals(values[0][count])) {
					// option25 works the other way round from its neighbours: it becomes true when
					// the value is empty.
					UserSettings.option25 = values[1][count]
							.equals("");
				} else if ("ext:bh_uz".equals(values[0][count])) {
					UserSettings.optionBhUz = !values[1][count]
							.equals("");
				} else if ("8".equals(values[0][count])) {
					UserSettings.option8 = (byte) (values[1][count]
							.equals("") ? 0 : 1);
				} else if ("9".equals(values[0][count])) {
					UserSettings.option9 = (byte) (values[1][count]
							.equals("") ? 0 : 1);
				} else if ("15".equals(values[0][count])) {
					// option15 is 1 only when the submitted value is the string 15.
					UserSettings.option15 = "15"
							.equals(values[1][count]) ? (byte) 1
							: (byte) 0;
         } else if ("16".equals(values[0][count])) {
            // option16 and option17 store an empty string when the value equals a fixed table
            // string, and otherwise store the value as given.
            UserSettings.option16 = StringTable.getString(289)
                  .equals(values[1][count]) ? "" : values[1][count];
         } else if ("17".equals(values[0][count])) {
            UserSettings.option17 = StringTable.getString(293)
                  .equals(values[1][count]) ? "" : values[1][count];
               } else if ("18".equals(values[0][count])) {
            UserSettings.option18 = Byte.parseByte(values[1][count]);
        } else if ("19".equals(values[0][count])) {
            UserSettings.option19 = Byte.parseByte(values[1][count]);
        } else if ("26".equals(values[0][count])) {
            UserSettings.option26 = !values[1][count].equals("");
        } else if ("27".equals(values[0][count])) {
            UserSettings.option27 = !values[1][count].equals("");
        } else if ("33".equals(values[0][count])) {
            UserSettings.option33 = (byte) (values[1][count]
                  .equals("") ? 0 : 1);
        } else if ("29".equals(values[0][count])) {
            UserSettings.option29 = Byte.parseByte(values[1][count]);
        } else if ("30".equals(values[0][count])) {
            UserSettings.option30 = !values[1][count].equals("");
        } else if ("31".equals(values[0][count])) {
            UserSettings.option31 = !values[1][count].equals("");
        } else if ("10".equals(values[0][count])) {
            // A changed option10 also sets flag and reloads the EntryTable.
            final byte newMode = Byte.parseByte(values[1][count]);
            if (newMode != UserSettings.option10) {
					flag |= true;
					UserSettings.option10 = newMode;
					EntryTable.getInstance().reload(true);
				}
         } else if ("28".equals(values[0][count])) {
            UserSettings.option28 = Byte.parseByte(values[1][count]);
         } else if ("11".equals(values[0][count])) {
            // option11 is set through setOption11 instead of a direct field write.
            UserSettings.setOption11(Byte.parseByte(values[1][count]));
         }
			}
			// These steps run once after the whole form has been read: save, clear the image
			// cache, reapply the theme, reset the fonts, optionally start the background task,
			// and rebuild the menu.
			UserSettings.save();
			clearImageCache();
         applyColorThemeAll(BrowseSettings.theme);
         exitApp();
			if (flag) {
				NaviDataManager.startBackgroundTask();
			}
			this.buildMenu();
		}
		// Repaint, the confirmation message and the view restore run even when no document was
		// available.
		BrowseItem.repaintAll();
		showScreen(StringTable.getString(255), null);
		item.restoreView();
		if (flag1) {
			BrowseItem.reload();
		}
		requestRepaint();
	}

	/**
	 * Resets ScrollState.offset and flips rotated. The layout is reset before sizeChanged receives
	 * screenHeight and screenWidth; after that the image cache is cleared, navigation is
	 * reactivated and AppStore's size is updated.
	 */
	private void rotateScreen() {
		ScrollState.offset = 0;
		rotated = !rotated;
		clearBuffer();
		sizeChanged(screenHeight, screenWidth);
		clearImageCache();
		activateNavigation();
		AppStore.getInstance().updateSize();
		requestRepaint();
	}

	/**
	 * For a zoomable document, shows a CommandList of 100%, 300%, 500% and two table strings, with
	 * the first entry preselected and this screen listening for its commands. Any other document
	 * is reopened through openRedirect with its selection and whether that selection is active.
	 */
	private void showZoomMenu() {
		final BrowseItem item = getPendingData();
		WebPage currentDoc = item == null ? null : item.getDocument();

		if (item != null && currentDoc != null) {
			if (currentDoc.isZoomable()) {
				CommandList cl = new CommandList(StringTable.getString(42));
				cl.append("100%", null);
				cl.append("300%", null);
				cl.append("500%", null);
				cl.append(StringTable.getString(99), null);
				cl.append(StringTable.getString(98), null);
				cl.setSelectedIndex(0, true);
				cl.addCommand(this.zoomCommand);
				cl.addCommand(this.cancelCommand2);
				cl.setCommandListener(this);
				this.display.setCurrent(cl);
				requestRepaint();
				return;
			} else {
				openRedirect(item, currentDoc.getSelection(), currentDoc.isSelectionActive());
			}
		}
	}

/*
 * Runs the browser screen's window-level actions, such as capturing a screenshot, saving and
 * exporting pages, building info and tools pages, showing history lists and text input, and
 * clearing stored data. Most actions start from getActivePage(), which returns the focused
 * BrowseItem in items. They then build or fetch a WebPage and attach it to that window, and end
 * with requestRepaint() to repaint. New pages are built in a fixed order: create, optional beginBody,
 * beginBlock, beginParagraph, content, endParagraph, finish. Static fields such as screenWidth,
 * screenHeight, counter, timer and lastUrl are shared across calls, and startBackgroundTasks must
 * create timer before captureThumbnail cancels it.
 */
/**
 * Registers itself as the CommandListener of the TextBox and CommandList screens it creates, so
 * their commands come back to this object.
 */
  public final void captureThumbnail() {
    // Collects garbage first so that the free-memory check below reflects memory that can actually
    // be reclaimed.
    DeviceInfo.collectGarbage();

    BrowseItem focusedView = getActivePage();
    boolean canRenderBackground = true;
    // The window's commands are saved before anything can fail; the finally block restores them.
    focusedView.savedLeftCommand = focusedView.getLeftCommand();
    focusedView.savedRightCommand = focusedView.getRightCommand();
    try {
      if (DeviceInfo.freeMemory() < MIN_THUMBNAIL_SIZE) {
        isAllowed((int) MIN_THUMBNAIL_SIZE);
        BrowserScreen.browsingEnabled = true;
      }
      Image img = Image.createImage(BrowserScreen.screenWidth,
          BrowserScreen.screenHeight);

      // Sprites are turned off while the overlay is painted into the offscreen image, then turned
      // back on.
      useSprite = false;
      onOverlayPaint(new Painter(img.getGraphics()));
      useSprite = true;
      counter |= 0x04;
      counter |= 0x02;

      // The window's commands are replaced with only bottomBar while encoding.
      focusedView.setCommands(null, bottomBar);

      // For a 240x320 screen the buffer is 76800 ints, about 300 KB. On OutOfMemoryError,
      // isAllowed(1 MB) is called and the read is retried once; a second failure propagates to the
      // outer catch, which shows message 460 and skips building the page.
      try {
        final int pixels[] = new int[BrowserScreen.screenWidth
                                     * BrowserScreen.screenHeight];
        img.getRGB(pixels, 0, BrowserScreen.screenWidth, 0, 0,
            BrowserScreen.screenWidth,
            BrowserScreen.screenHeight);
        Cache.snapshot = encodeImage(pixels);
      } catch (OutOfMemoryError e) {
        isAllowed(1024 * 1024);
        try {
          final int pixels[] = new int[BrowserScreen.screenWidth
                                       * BrowserScreen.screenHeight];
          img.getRGB(pixels, 0, BrowserScreen.screenWidth, 0, 0,
              BrowserScreen.screenWidth,
              BrowserScreen.screenHeight);
          Cache.snapshot = encodeImage(pixels);
        } catch (OutOfMemoryError e2) {
          throw e2;
        }
      }
    } catch (OutOfMemoryError e) {
      showScreen(StringTable.getString(460),
          null);
      canRenderBackground = false;
    } catch (final Exception e) {
      canRenderBackground = false;
    } finally {
      // Runs on success and failure alike: turns sprites back on, clears the low-memory flag and
      // counter, stops the timer, restores the saved commands and repaints.
      useSprite = true;
      BrowserScreen.browsingEnabled = false;
      counter = 0;
      timer.cancel();

      focusedView.setCommands(focusedView.savedLeftCommand,
          focusedView.savedRightCommand);
      requestRepaint();
    }

    // Any failure above, including a failed encode, stops here, so no screenshot page is added.
    if (!canRenderBackground) {
      return;
    }

    // Builds a kind-15 window with a two-item menu (actions 97 and 98) and a page holding one
    // image, whose bytes are Cache.snapshot.
    try {
      BrowserScreen self = this;
      BrowseItem page = new BrowseItem(self, (byte) 15);

      Menu cm;
      (cm = new Menu(2, 0, self)).addItem(
          StringTable.getString(458),
          (byte) 97, null);
      cm.addItem(StringTable.getString(459), (byte) 98, null);

      page.setMenu(cm);
      page.setCommands(self.backItem, self.backKey);
      WebPage pe;
      (pe = WebPage.create()).setTitle(StringTable.getString(461));
      pe.setKind(1);
      pe.setAlign(3);
      pe.addFlag(4);
      pe.addFlag(2);
      // The file name is "UC" plus the formatted current time with its first two characters
      // dropped, plus ".gif".
      String pn = "UC"
          + DateUtil.format(3, System.currentTimeMillis())
      .substring(2) + ".gif";
      // saveFile proposes the page's file name, the last part of its address.
      pe.setUrl(pn);
      pe.beginBody();
      pe.beginBlock();
      pe.beginParagraph();

      pe.openTag("img", null);

      pe.addImage(AddressUtil.toBytes(pn), null, Cache.snapshot);
      pe.closeTag();

      pe.endParagraph();
      pe.finish();

      page.setPage(pe);
      // The screenshot window is added to the page list of the window returned by
      // getPendingData().
      self.getPendingData().addPage(page);

      self.requestRepaint();
    } catch (final Exception e) {
    }

  }
  /**
   * GIF-encodes the pixels using the static screenWidth and screenHeight, so the array must hold
   * exactly screenWidth * screenHeight entries; the stream is closed in finally whether or not
   * encoding succeeds.
   */
  private static byte[] encodeImage(final int pixels[]) {
    ByteArrayOutputStream out = null;
    try {
      out = new ByteArrayOutputStream();
      (new GifEncoder()).encode(pixels,
          BrowserScreen.screenWidth,
          BrowserScreen.screenHeight, out);
      return out.toByteArray();
    } catch (Exception e) {
      throw e;
    } finally {
      ByteUtils.closeQuietly(out);
    }
  }
  /**
   * Starts a type-25 WorkerThread with no owner, plus a timer that runs a KeyRepeatTask
   * immediately and then every 400 ms; each call replaces the timer reference.
   */
  private static void startBackgroundTasks() {
    WorkerThread monitor = new WorkerThread(25, null);
    monitor.start();

    timer = new Timer();
    timer.schedule(new KeyRepeatTask(5,
        WebClient.instance.getConfig()), 0L,
        400L);
  }

  /**
   * Does nothing while the focused window is loading; otherwise passes only the profile's home URL
   * to share with code 15.
   */
  private void openDefaultPage() {
    if (getActivePage().isLoading()) {
      return;
    }
    getSettings().share(null, null,
        Profile.getInstance().getHomeUrl(), 15);
    return;
  }




  /**
   * Passes the current page's title and the given URL, or the page's own
   * URL when none is given.
   */
  private void sharePage(final String url) {
    BrowseItem item;
    WebPage pe;

    // The chained assignment both fetches the page and tests it; there is nothing to share when no
    // page is loaded or a load is still running.
    if ((pe = (item = getActivePage()).getPage()) == null || item.isLoading()) {
      return;
    }

    String title = pe.getTitle();


    if (StringUtil.isEmpty(url)) {
      getSettings()
      .share(title, pe.url, null, 8);
    } else {
      getSettings().share(title, url, null, 8);
    }

  }


  /**
   * Uses the first entry of the page's names vector, turned into a String with the platform
   * default charset; an empty vector makes elementAt throw. The page is cleared before the prompt
   * is shown, and the prompt gets the name prefixed with '/' and code 9.
   */
  private void openFileEntry() {
    BrowseItem item;
    WebPage pe = (item = getActivePage()).getPage();
    final String fileName = new String(
        (byte[]) pe.names.elementAt(0));
    pe.values.elementAt(0);
    item.clearPage();
    getSettings().shareWithPrompt(null,
        null, null, '/' + fileName, 9);

    return;
  }

  /**
   * Switches to mode 0 and repaints; setAltMode does the same with mode 1.
   */
  private void resetMode() {
    setPanelMode((byte) 0);
    requestRepaint();
  }

  private void setAltMode() {
    setPanelMode((byte) 1);
    requestRepaint();
  }

  /**
   * Acts only when more than one window is open and the focused one is not currentPage. Removal
   * runs from the last index down, so removing a window never shifts an index still to be visited;
   * for example, with three windows and activeIndex 1, index 2 is removed and then index 0.
   */
  private void closeOtherWindows() {
    BrowseItem page;
    BrowserScreen self = this;
    page = getActivePage();
    if (self.items.size() > 1 && page != self.currentPage) {
      for (int i = self.items.size() - 1; i >= 0; i--) {
        if (i != self.activeIndex) {
          // Remove window
          self.removePageAt(i);
        }
      }
      page.refresh();
    }
    requestRepaint();
  }

  /**
   * If animState is 2 or 4, that mode is re-applied with false before the window is closed; any
   * other value closes directly.
   */
  private void goBack() {
    if (animState == BAR_SHOWN) {
      setMode((byte) 2, false);
    } else if (animState == BAR_SELECTING) {
      setMode((byte) 4, false);
    }
    closePage();
    requestRepaint();
    return;
  }

  /**
   * Inserts a type-1 page with no data, then repaints.
   */
  private void showMenu() {
    insertPage((byte) 1, null,
        (byte) 0);
    requestRepaint();
    return;
  }

  /**
   * Applies mode 4, then moves the selection to the previous page; cancelSelection does the same
   * but moves to the next page.
   */
  void resetView() {
    setMode((byte) 4, false);
    selectPreviousPage();
    requestRepaint();
  }

  private void cancelSelection() {
    setMode((byte) 4, false);
    selectNextPage();
    requestRepaint();
  }

  /**
   * obj must be a String, or the cast throws ClassCastException; it is parsed with 0 as the
   * fallback argument. The rebuilt page is discarded here, unlike in restorePage, which attaches
   * it to the window.
   */
  private void handleInput(final Object obj) {
    String str0= (String) obj;
    BrowseSettings.select(StringUtil.parseIntOr(str0,0));
    BrowseSettings.buildPage();
    requestRepaint();
    return;
  }

  /**
   * Parses the result the same way and passes the theme number with refresh flags 31 to
   * deleteTheme.
   */
  private void processResult(final Object obj) {
    int value = StringUtil.parseIntOr((String) obj,
        0);
    deleteTheme(value, 31);
    return;
  }

  private void restorePage() {
    BrowseItem item = getActivePage();
    item.setPage(BrowseSettings.buildPage());
    item.refresh();
    requestRepaint();
  }

  /**
   * Returns without saving when the page has no data or an empty array. Any exception is
   * swallowed, so a failed save gives no feedback.
   */
  private void saveFile() {
    try {
      BrowseItem firstItem;
      WebPage firsPage = (firstItem = getActivePage())
      .getPage();
      byte[] firstData;
      if ((firstData = firsPage.getData()) == null
          || firstData.length == 0) {
        return;
      }
      String firstString = firsPage.getFileName();
      String name;
      if (firstString != null) {
        // Keeps the text after the last '/' and drops any query. For example, "/dl/a.jar?x=1"
        // gives "a.jar?x=1" and then "a.jar"; with no '/', lastIndexOf gives -1, the increment
        // makes it 0, and the whole string is kept.
        int slash = firstString.lastIndexOf('/');
        slash++;
        firstString = firstString.substring(slash);
        int index;
        if ((index = firstString.indexOf('?')) != -1) {
          firstString = firstString.substring(0,
              index);
        }
        name = firstString;
      } else {
        name = null;
      }
      saveSessionData(AddressUtil.toBytes(name), firstData);
      return;
    } catch (Exception e) {
    }
  }

  /**
   * Saves the page's first name/value pair as raw bytes, without cleaning the name.
   */
  private void loadResource() {
    WebPage page = getActivePage().getPage();
    saveSessionData((byte[]) page.names.elementAt(0),
        (byte[]) page.values.elementAt(0));

  }

  /**
   * Prepares the save form for the focused page, using a file name taken from its title, and
   * remembers the page in item.savedPage for exportFile.
   */
  private void savePage() {
    try {
      BrowseItem item;
      WebPage pe;
     if ((pe= (item = getActivePage()).getPage()) == null) {
        return;
    }
      byte[] pathBytes = AddressUtil.toBytes(StringTable.getString(538));
      String file = pe.getTitle();
      if (StringUtil.isEmpty(file)) {
        file = title;
      }
      int slashIdx = file.indexOf('/');
      int colonIdx = file.indexOf(':');
      // Strip '/' and ':' (except a leading one) so the title can serve
      // as a file name
      if (slashIdx >= 0 || colonIdx >= 0) {
        StringBuffer sb;
        (sb = new StringBuffer(file.length())).append(file);
        // The loop stops before index 0, so a leading '/' or ':' survives. For example, "a/b:c"
        // becomes "abc", and ":x/y" becomes ":xy".
        for (int i = sb.length() - 1; i > 0; i--) {
          if (sb.charAt(i) == '/' || sb.charAt(i) == ':') {
            sb.deleteCharAt(i);
          }
        }
        file = sb.toString();
      }
      // Names are cut to at most 12 characters, and an empty result falls back to string 518.
      if (file != null && file.length() > 12) {
        file = file.substring(0, 12);
      }
      if(StringUtil.isEmpty(file))
      {
        file=StringTable.getString(518);
      }
      String filename=file;
      byte[] filebytes=AddressUtil.toBytes(filename);
      // exportFile later reads this page through getPendingData().savedPage, so it must be set
      // before the save form is used.
      item.savedPage = pe;
      buildSaveForm(item, pathBytes, filebytes, "ext:pagesave", false);
      return;
    } catch (Exception e) {
    }
  }

  /**
   * Reads the "dwfn" parameter from the page loader. An empty value shows message 518; otherwise a
   * type-12 WorkerThread owned by this screen is started.
   */
  private void showDetail(final WebPage pe) {
    String[][] data;
    final String firstString = PageLoader.getValue(
        (data = pe.getFormValues())[0],
        data[1], "dwfn");
    if (firstString.length() <= 0) {
      showScreen(StringTable.getString(518),
          null);
    } else {
      final WorkerThread firstThread = new WorkerThread(
          12, this);
      firstThread.start();
    }
  }

  /**
   * Uses the same "dwfn" lookup as showDetail, but also treats a null value as empty. The name
   * gets the ".uhtml" suffix, and the page exported is the one savePage stored, not the one
   * currently shown.
   */
  public final void exportFile(final WebPage pe) {
    String[][] data;
    String fileName;
    if (StringUtil.isEmpty(fileName = PageLoader.getValue(
        (data = pe.getFormValues())[0],
        data[1], "dwfn"))) {
      showScreen(StringTable.getString(518),
          null);
    } else {
      fileName = StringUtil.withSuffix(fileName, ".uhtml");
      final DownloadController firstController = new DownloadController(
          this);
      firstController.saveData(DownloadController.savedPageDirectory, fileName,
          (WebPage) getPendingData().savedPage);
    }
  }

  /**
   * Joins "t:ppff" and the URL with "|" into one command string, then opens it with code 7.
   */
  public final void navigateTo(final String url) {
    String command = StringUtil.concat("t:ppff", "|", url);
    AddressUtil.init();
    openUrlAt(command, 7);
  }

  public final void loadPageStream(final String tableName,
      final WebPage pe, final BrowseItem n) {
    // Reads a stored page and shows it in the given window
    FileHandle fc = null;
    InputStream is = null;
    DataInputStream dis = null;
    try {
      // The input stream is opened only for an existing file that is not a directory; in every
      // other case is stays null and is passed to PageInputStream as null.
      fc = FileHandle.open(tableName, 3);
      if (!fc.isDirectory() && fc.exists()) {
        is = fc.openInputStream();
      }
      final PageInputStream ins = new PageInputStream(is);
      dis = new DataInputStream(ins);
      // The page is attached to the window before it is read, so a read that fails partway leaves
      // the window showing a partly filled page.
      n.setPage(pe);
      pe.read(dis);
      pe.setSize(screenWidth, viewHeight);
      pe.layout();
      n.setCommands(n.getLeftCommand(),
          n.panel.backCommand);
    } catch (final Exception ex) {
      // Errors return silently; the finally block still closes the streams in reverse order of
      // opening and calls isAllowed(128 KB) every time.
      return;
    } finally {
      ByteUtils.closeQuietly(dis);
      ByteUtils.closeQuietly(is);
      ByteUtils.closeQuietly(fc);
      isAllowed(128 * 1024);
    }
  }

  /**
   * Reloads the focused page from its source. Pages with no source, local pages and pages with
   * flag 18 are skipped; the source is marked with 1 before the loader fetches it again.
   */
  private void reloadPage() {
    BrowseItem pageItem;
    if ((pageItem = getActivePage()) == null) {
      return; // do nothing
    }
    WebPage page;
    if ((page = pageItem.getPage()) == null
        || page.url == null || page.isLocal()
        || page.hasFlag(18)) {
      return;
    }
    page.mark(page.url,
        (byte) 1);
    page.load(page.url, this, pageItem);
  }




  /**
   * An open dialog takes the event ahead of the page handler. The event is narrowed to a byte, so
   * values outside -128..127 wrap; for example, 200 becomes -56.
   */
  private final void dispatchEvent(final int event,
      final Object arg) {

    BrowseItem item = getActivePage();

    if (item.hasDialog()) {
      item.dialog.handleEvent((byte) event, arg);
    } else if (item.panel != null) {
      // A browser page running in the tab (the bookmarks) takes the actions of its menu.
      item.panel.handleEvent((byte) event, arg);
    } else {
      WebPage page = item.currentPage();
      if (page.navigator instanceof BaseScreen) {
        ((BaseScreen) page.navigator).handleEvent((byte) event, arg);
      } else if (page.hasHandler()) {
        page.handler.handleEvent((byte) event, arg);
      }
    }
  }


  /**
   * Replaces the focused window's content with a fresh start page, except for currentPage or while
   * a dialog is open.
   */
  private void switchWindow() {
    BrowseItem n;
    if ((n = getActivePage()) == currentPage) {
      return;
    }
    if (n.hasDialog()) {
      return;
    }
    n.setStartPage(createStartPage(), true);
    n.refresh();
    requestRepaint();
  }



  /**
   * Builds the local page for the first cached panel whose URL is "ext:lp:lp_navi" and stops
   * there. The literal-first equals call tolerates a null URL, and the method returns true whether
   * or not a match was found.
   */
  public final boolean activateNavigation() {
    WebPage page = null;

    int visibleIndex;

    for (visibleIndex = 0; visibleIndex < cachedPanels
        .size(); visibleIndex++) {
      final Object[] panel = (Object[]) cachedPanels
      .elementAt(visibleIndex);

      page = (WebPage) panel[2];
      final String uri;
      if ("ext:lp:lp_navi".equals(uri = page.url)) {
        findIndex(uri, buildLocalPage(uri));
        break;
      }

    }

    return true;
  }

  /**
   * Garbage is collected first so that the free-memory row shows a fresh reading.
   */
  private final void showPageAttributes() {
    String href;
    int color;
    String s;
    DeviceInfo.collectGarbage();
    BrowserScreen self = this;
    WebPage pe2 = self.newCanvas();
    WebPage pe = self.getPendingData().getPage();
    pe2.setUrl("ext:pg_attribute");
    pe2.setTitle(StringTable.getString(71));
    // One colour from BrowseSettings.colors[150] is used for every label and value on this page.
    color = BrowseSettings.colors[150];
    pe2.setStyle(new StringBuffer()
    .append("color:#").append(Integer.toHexString(color)).append(";")
    .toString());
    pe2.appendText(StringTable.getString(80).toCharArray());
    pe2.setStyle(new StringBuffer()
    .append("color:#").append(Integer.toHexString(color)).append(";")
    .toString());
    if ((s = pe.getTitle()) == null) {
      s = " ";
    }
    pe2.appendText(s.toCharArray());
    pe2.newLine();
    // Internal URLs are hidden. The URL, file-name and referrer rows appear only when their values
    // are non-empty, while the size and memory rows are always added.
    if (((href = pe.url) != null) && UrlResolver.isInternal(href)) {
      href = null;
    }
    if (StringUtil.isNotEmpty(href)) {
      appendCpLink(pe2, StringTable.getString(77),
          href, color);
    }
    final String filename;
    if (StringUtil.isNotEmpty(filename = pe.getFileName())) {
      appendCpLink(pe2, StringTable.getString(78),
          filename, color);
    }
    String referer;
    if (((referer = pe.getReferer()) != null) && UrlResolver.isInternal(referer)) {
      referer = null;
    }
    if (StringUtil.isNotEmpty(referer)) {
      appendCpLink(pe2, StringTable.getString(79),
          referer, color);
    }
    appendRow(pe2, StringTable.getString(81),
        String.valueOf(pe.getSize()), color);
    appendRow(pe2, StringTable.getString(83),
        AddressUtil.formatSize(DeviceInfo.totalMemory()),
        color);
    appendRow(pe2, StringTable.getString(84),
        AddressUtil.formatSize(DeviceInfo.freeMemory()),
        color);
    StringUtil.isNotEmpty(referer);
    appendCpLink(pe2, "\u5f53\u524d\u670d\u52a1\u5668:",
        BrowserScreen.sClientIp, color);
    applyHeight(pe2);
    BrowseItem p = getActivePage();
    // The finished page is pushed onto the focused window with 1 rather than replacing its
    // content.
    p.pushPage(pe2, 1);
    requestRepaint();
    return;
  }

  /**
   * Shows raw image bytes as a one-image page in the given window. Null data, a non-positive width
   * or height, or any exception returns without changing the window.
   */
  public final void showImagePage(final BrowseItem item, final byte[] data,
      final String name) {
    if (data == null) {
      return;
    }
    try {
      byte[] nameBytes = AddressUtil.toBytes(name);
      int[] size;
      if ((size = AddressUtil.imageSize(data))[0] <= 0 || size[1] <= 0) {
        return;
      }
      WebPage pe;
      (pe = WebPage.create()).setKind(1);
      pe.setAlign(3);
      pe.width = (short) size[0];
      // The width is stored as a short. When it is wider than maxWidth, the page's scrollWidth is
      // passed; otherwise 0 is passed.
      pe.setSize(pe.width, pe.width > pe.viewWidth ? pe.viewSize : 0);
      pe.beginBlock();
      pe.beginParagraph();
      pe.openTag("img", null);
      pe.addImage(nameBytes, null, data);
      pe.closeTag();
      pe.endParagraph();
      pe.finish();
      item.setPage(pe);
      item.refresh();
      requestRepaint();
      return;
    } catch (final Exception e) {
      return;
    }
  }

  /**
   * The window is registered through handlePageUpdate before its content is built, and the repaint
   * at the end shows the finished list. Each of the six entries is an 18x18 icon plus a link, with
   * one "ext:" URL passed three times, so AdTimer.icons must have at least six elements.
   */
  private final void showToolsMenu() {
    final BrowseItem page = new BrowseItem(this, (byte) -1);
    page.setCommands(selectButton, exitButton);
    WebPage pe;
    (pe = WebPage.create()).setKind(1);
    pe.addFlag(2);
    pe.beginBody();
    page.setPage(pe);
    handlePageUpdate(page);
    pe.setTitle(StringTable.getString(339));
    pe.beginBlock();
    pe.setStyle("padding-left:4px;padding-top:4px;");
    pe.beginParagraph();
    //page cache
    byte[] temp = AddressUtil.toBytes("ext:page_cache");

    pe.addIcon(0, temp, temp, temp,
        18, 18, AdTimer.icons[0], false,
        false, false);
    pe.appendLink(StringTable.getString(87));
    pe.newLine();
    //input history
    temp = AddressUtil.toBytes("ext:input_history");

    pe.addIcon(0, temp, temp, temp,
        18, 18, AdTimer.icons[1], false,
        false, false);
    pe.appendLink(StringTable.getString(88));
    pe.newLine();
    //access history
    temp = AddressUtil.toBytes("ext:access_history");

    pe.addIcon(0, temp, temp, temp,
        18, 18, AdTimer.icons[2], false,
        false, false);
    pe.appendLink(StringTable.getString(89));
    pe.newLine();
    //access flow rate
    temp = AddressUtil.toBytes("ext:access_flow_rate");

    pe.addIcon(0, temp, temp, temp,
        18, 18, AdTimer.icons[3], false,
        false, false);
    pe.appendLink(StringTable.getString(90));
    pe.newLine();
    //cookies
    temp = AddressUtil.toBytes("ext:cookies");

    pe.addIcon(0, temp, temp, temp,
        18, 18, AdTimer.icons[4], false,
        false, false);
    pe.appendLink(StringTable.getString(91));
    pe.newLine();
    //password
    temp = AddressUtil.toBytes("ext:form_password");

    pe.addIcon(0, temp, temp, temp,
        18, 18, AdTimer.icons[5], false,
        false, false);
    pe.appendLink(StringTable.getString(273));
    pe.newLine();

    pe.endParagraph();
    pe.finish();
    requestRepaint();
  }

  /**
   * Calls sendSms with only its middle argument set, to help string 97.
   */
  private final void showHelp() {
    StringTable.getString(62);
    sendSms((String) null, StringTable
        .getString(97), (String) null);
  }

  private final void showUrlInput() {
    showTextInput("");
  }

  /**
   * Displays a text input box.
   */
  private final void showTextInput(final String filePath) {

    String url = AddressUtil.normalize(filePath);
    int capacity0 = DeviceInfo.getInstance().getMaxInputSize(
        25);

    TextBox textInput;
    (textInput = new TextBox(
        StringTable.getString(456),
        url == null ? "" : url, capacity0, TextField.PHONENUMBER))
        .addCommand(new Command2(StringTable.getString(344),
            (short) 800));
    textInput.addCommand(cancelCommand2);
    textInput.setCommandListener(this);
    display.setCurrent(textInput);
    return;
  }

  /**
   * A null argument becomes three null strings; otherwise the array must have at least three
   * elements.
   */
  private final void openFromArray(final Object url1) {

    String[] list;
    list = url1 != null ? (String[]) url1
        : new String[3];
    sendSms(list[0], list[1], list[2]);
    return;
  }

  /**
   * Shows the stored entries in a list.
   */
  private final void showRecentUrls() {
    // An empty history shows message 76 instead of a list.
    if (AdTimer.inputHistory.size() == 0) {
      // No history to display.
      showScreen(StringTable.getString(76),
          null);
      return;
    }

    CommandList history=new CommandList(StringTable.getString(
        88));


    for (int i = 0; i < AdTimer.inputHistory.size(); i++) {
      String host;
      // Each entry is cut to 100 characters. The first entry starts selected, and commands 900 and
      // 603 are attached.
      if ((host = (String) AdTimer.inputHistory.elementAt(i))
          .length() > 100) {
        host = host.substring(0, 100);
      }
      history.append(host, null);
    }
    history.setSelectedIndex(0, true);
    history.addCommand(new Command2(
        StringTable.getString(22),
        (short) 900, 4, 1));
    history.addCommand(new Command2(
        StringTable.getString(5),
        (short) 603, 3, 4));
    history.setCommandListener(this);
    display.setCurrent(history);
    return;
  }

  /**
   * Displays visited pages list.
   */
  private final void showAccessList(final int type) {
    // Type 0 adds commands 600 and 603; any other type gets the shared cancelCommand2 instead.
    // Entries are formatted first and then cut to 100 characters.
    if(AdTimer.clipboard.size() == 0){
      showScreen(StringTable.getString(68), null);
      return;
    }
    CommandList history;

    history=new CommandList(StringTable.getString(69));
    for(int i=0; i<AdTimer.clipboard.size(); i++){
      String tmp = (String)AdTimer.clipboard.elementAt(i);
      tmp = StringUtil.normalize(tmp);
      if(tmp.length() > 100){
        tmp = tmp.substring(0, 100);
      }
      history.append(tmp, null);
    }
    history.setSelectedIndex(0, true);

    if(type==0){
      history.addCommand(new Command2(StringTable.getString(22), (short)600,4,1));
    }
    history.addCommand(new Command2(StringTable.getString(9), (short)604,4,1));
    history.addCommand(new Command2(StringTable.getString(13), (short)601,4,1));
    history.addCommand(new Command2(StringTable.getString(70), (short)602,4,1));
    if(type==0){
      history.addCommand(
          new Command2(StringTable.getString(5), (short)603,3,1));
    }
    else{
      history.addCommand(this.cancelCommand2);
    }
    history.setCommandListener(this);
    display.setCurrent(history);
    return;
  }

  private final void showSettings() {

    WebPage pge = getActivePage().getPage();
    BrowserScreen self = this;

    // s0 is 4 when the page charset is 1 and 0 otherwise; a failure reading the title or URL
    // leaves them null.
    final int s0 = (pge.getCharset() == 1) ? 4 : 0;
    String pageTitle = null;
    String linkUrl = null;
    try {
      pageTitle = pge.getTitle();
      linkUrl = pge.url;
    } catch (final Exception ex) {
    }


    BrowseItem page;
    page = new BrowseItem(self, (byte) 5);
    handlePageUpdate(page);
    WebPage pe;
    (pe = WebPage.create()).setKind(1);
    final BookmarkPage menu = new BookmarkPage(
            self, page);
    if (!BookmarkPage.loaded) {
      menu.loadBookmarksOnce();
      BookmarkPage.loaded = false;
    }
    page.setPanel(menu);
    page.setPage(pe);

    menu.showForm(s0,pageTitle,linkUrl);
    self.requestRepaint();

    return;
  }

  public final void openPage(final WebPage pe) {
    loadPage(pe);
    return;
  }
  /**
   * Re-requests the focused window's own page through the same path as openPage.
   */
  private void reloadCurrentPage() {
    final BrowseItem pageItem = getActivePage();
    final WebPage page = pageItem.getPage();
    loadPage(page);
  }

  /**
   * Refuses while a dialog is open, and for a null page, a page without origin, or a page with
   * flag 14.
   */
  private void loadPage(WebPage page) {
    BrowseItem pageItem;
    if ((pageItem = getActivePage()).hasDialog()) {
      return;
    }

    final WebPage pge = page;

    if (page == null || pge.url == null
        || pge.hasFlag(14)) {
      return;
    }

    BrowseItem.cancelDownload(page);
    // Clears only the value-2 bit of the page flags; for example, flags 7 become 5.
    page.flags = page.flags & ~2;
    page.setStatus(9);

    CacheRequest request = new CacheRequest(this, pageItem,
        pge, pge.url, 0,
        null, null, null, null,
        null, pge.getCharset(), null,
        0);

    // The request is attached to the window before it starts, so the window already holds it while
    // the request runs.
    pageItem.setRequest(request);
    request.start();

    return;
  }

  /**
   * The clear-data choices, in applyOptions' order (the tools page's labels for the same data,
   * the favourites title for the bookmarks); saveCommand applies the ticked ones.
   */
  private final void showClearList() {
    List list = new List(StringTable.getString(335), List.MULTIPLE, new String[] {
        StringTable.getString(87), StringTable.getString(88), StringTable.getString(89),
        StringTable.getString(3), StringTable.getString(91), StringTable.getString(273) }, null);
    list.addCommand(saveCommand);
    list.addCommand(cancelCommand2);
    list.setCommandListener(this);
    display.setCurrent(list);
  }

  /**
   * The kinds of text to copy, in openTextEditor's order (page address, focused link, selected
   * text, page text, selection); historyCommand copies the chosen one.
   */
  private final void showCopyList() {
    List list = new List(StringTable.getString(36), List.EXCLUSIVE, new String[] {
        StringTable.getString(37), StringTable.getString(38), StringTable.getString(39),
        StringTable.getString(40), StringTable.getString(41) }, null);
    list.addCommand(historyCommand);
    list.addCommand(cancelCommand2);
    list.setCommandListener(this);
    display.setCurrent(list);
  }
  /**
   * Array order is: all cache, input history, visited history, bookmarks, connection settings,
   * passwords. An array shorter than six throws, and that error is swallowed by the Throwable
   * catch.
   */
  public final void applyOptions(final boolean[] a) {
    try {
      boolean b0;
      boolean clrAllCache = a[0];
      boolean clrHisUrl = a[1];
      boolean clrHis = a[2];
      boolean clrBookmarks = a[3];
      boolean clrGPRScfg = a[4];
      boolean clrPassword = a[5];

      b0 = false;
      if (clrAllCache || clrHisUrl || clrHis
          || clrBookmarks || clrGPRScfg
          || clrPassword) {
        b0 = true;
      }
      // Runs even when every option is false.
      CacheRequest.clearCache();
      if (clrAllCache) {
        updateWindows();
        final int count = items.size();
        for (int i = 0; i < count; i++) {

          final BrowseItem window = (BrowseItem) items
          .elementAt(i);
          // After releasing resources, every window except currentPage and those with a pending
          // request is refreshed.
          if (window != currentPage
              && window.pendingRequest == null) {
            window.refresh();
          }
        }
      }
      if (clrHisUrl) {
        AdTimer.clearInputHistory();
      }
      if (clrHis) {
        clearHistory();
      }
      if (clrBookmarks) {
        NaviDataManager.clear(false);
      }
      if (clrGPRScfg) {
        ConnectionRegistry.getInstance().reset();
        this.openUrlAt("u:cc", 0);
      }
      if (clrPassword) {
        PageLoader.clear();
      }
      // The confirmation message and the requestCount reset happen only when at least one option
      // was chosen.
      if (b0) {
        showScreen(StringTable
            .getString(92), this);
        CacheRequest.requestCount = 0;
      }

    } catch (final Throwable e) {
    }
    return;
  }

  /**
   * For every window except currentPage, BitFlags group 1 bits 1, 2 and 4 independently decide
   * whether its cache, images and data are released.
   */
  private final void updateWindows() {
    int len;
    BrowserScreen screen = this;
    len = screen.items.size();
    for (int i = 0; i < len; i++) {

      BrowseItem window = (BrowseItem) screen.items
      .elementAt(i);
      if (window != screen.currentPage) {

        if (BitFlags.isSet(1, 1)) {
          window.releaseCache();
        }
        if (BitFlags.isSet(1, 2)) {
          window.releaseImages();
        }
        if (BitFlags.isSet(1, 4)) {
          window.releaseData();
        }
      }
    }
  }

  /**
   * trimToSize releases the vector's spare capacity after it is emptied.
   */
  private static void clearHistory() {
    BrowserScreen.lastUrl = "";
    AdTimer.entries.removeAllElements();
    AdTimer.entries.trimToSize();
    return;
  }

  /**
   * When input is supported, the feature is enabled and the client config is inactive, the default
   * input is shown without a URL; in every other case it is prefilled with lastUrl.
   */
  private final void navigateCurrent() {
    if (DeviceInfo.supportsInput() && BrowseSettings.featureEnabled) {
      if (!WebClient.instance.getConfig().isActive()) {
        InputMode.forScreen(this).showDefault();
        return;
      }
    }
    InputMode input = InputMode.forScreen(this);
    input.showWithText(BrowserScreen.lastUrl);

  }

    private final void showFavoriteForm() {
        Form form = new Form(StringTable.getString(55));
        // prefer the selected text, fall back to the active page's address
        String url = TextSelector.getInstance().takeSelectedText();
        if (StringUtil.isEmpty(url)) {
            url = this.getActivePage().getPage().getUrl();
        }
        String text = StringUtil.isEmpty(url) ? "" : url;
        if (text.length() > 1024) {
            text = text.substring(0, 1023);
        }
        form.append(new TextField("", text, 1024, TextField.ANY));
        form.addCommand(cmdOk);
        form.addCommand(pasteCommand);
        form.addCommand(bookmarksCommand);
        form.addCommand(copyCommand);
        form.addCommand(clearCommand);
        form.addCommand(cmdHelp);
        form.setCommandListener(this);
        try {
            if ((getSettings().searchEngines != null) && getSettings().searchEngines.size() != 0) {
                ChoiceGroup choiceGroup = new ChoiceGroup(StringTable.getString(94), ChoiceGroup.EXCLUSIVE);
                form.append(choiceGroup);
                int sidebarItemsSize = getSettings().searchEngines.size();
                int selected = 0;
                for (int k = 0; k < sidebarItemsSize; k++) {
                    Object[] wapInfo = (Object[]) getSettings().searchEngines.elementAt(k);
                    String str = (String) wapInfo[0];
                    choiceGroup.append(str, (Image) wapInfo[2]);
                    if (str.equals(getSettings().selectedEngine)) {
                        selected = k;
                    }
                }

                choiceGroup.setSelectedIndex(selected % sidebarItemsSize, true);
            }

        } catch (Exception e) {
        }
        this.display.setCurrent(form);
    }

    private final void showInputBox() {
        int maxSize = DeviceInfo.getInstance().getMaxInputSize(512);
        TextBox box = new TextBox(StringTable.getString(340), inputText, maxSize, TextField.ANY);
        box.addCommand(cmdSave);
        box.addCommand(pasteSoftKeyCommand);
        box.addCommand(clearCommand);
        box.addCommand(pasteCommand);
        box.addCommand(copyCommand);
        box.setCommandListener(this);
        this.display.setCurrent(box);
    }

    private void toggleNightMode() {
        BrowseSettings.nightMode = !BrowseSettings.nightMode;
        String toggleLabel = StringTable.getString(BrowseSettings.nightMode ? 455 : 387);
        CharPickerCanvas.setSpecialLabel(toggleLabel);
        buildMenu();
        BrowseSettings.save();
        exitApp();
        clearImageCache();
        BrowseItem.reload();
        setMode((byte) 0, false);
        requestRepaint();
    }

    public final void openUrl(String url) {
        this.openUrlAt(url, 0);
    }

    public final void openUrlAt(String url, int mode) {
        this.openUrlInTab(url, mode, 0, this.getActivePage());
    }

    public final void openUrlInTab(String url, int mode, int historyMode, BrowseItem browseItem) {
        this.openUrlWithFlags(url, mode, historyMode, browseItem, 0);
    }

    public final void openUrlWithFlags(String url, int mode, int historyMode, BrowseItem browseItem, int standardPortMode) {
        this.dispatchRequest(PageLoader.loadPage(url, mode, standardPortMode),
                PageLoader.resolveItem(browseItem, historyMode, PageLoader.getMode(mode)));
    }

    public final void dispatchRequest(Object[] requestArgs, Object[] extraArgs) {
        this.addDirty(0x20000);
        CacheRequest request;
        do {
            if (this.handleInternalUrl(requestArgs, extraArgs)) {
                request = null;
                break;
            }

            String newUrl = (String) requestArgs[0];
            String cookies = (String) requestArgs[2];
            String referer = (String) requestArgs[3];
            String[] params = (String[]) requestArgs[5];
            String[] paramValues = (String[]) requestArgs[6];
            String[] headers = (String[]) requestArgs[7];
            String[] headerValues = (String[]) requestArgs[8];
            int[] actionInfo = (int[]) requestArgs[9];
            String postData = (String) requestArgs[10];

            int links = actionInfo[2];
            int actionCode = actionInfo[1];
            int formType = actionInfo[3];
            DownloadController dm = (DownloadController) requestArgs[11];

            int[] resultInfo = (int[]) extraArgs[2];
            BrowseItem browseItem = (BrowseItem) extraArgs[0];
            int results = resultInfo[0];
            WebPage currentPage = (WebPage) extraArgs[1];
            WebPage page = (WebPage) extraArgs[3];

            int requestCode = actionInfo[0] = PageLoader.resolveRequestCode(actionInfo[0], newUrl,
                    currentPage != null && currentPage.hasFormData(), (byte) links);

            page.formArgs = requestArgs;
            String[] dData = new String[3];
            dData[0] = postData;
            dData[1] = formType == -1 ? "" : formType == 0 ? "application/x-www-form-urlencoded" : "multipart/form-data";
            dData[2] = cookies;

            request = new CacheRequest(this, browseItem, page, newUrl, links, params, paramValues,
                    headers, headerValues, dData, requestCode,
                    currentPage, actionCode);

            request.referer = referer;
            request.historyMode = (byte) results;
            if (dm != null && dm.isUploading()) {
                request.uploader = dm;
            }

            if (request.isValidLinkType()) {
                browseItem.setStatus(0);
                browseItem.startRequest(request);
            } else {
                browseItem.pendingRequest = request;
            }
        } while (false);

        if (request != null) {
            request.start();
        }
    }

    public final boolean handleInternalUrl(Object[] requestArgs, Object[] extraArgs) {
        String newUrl = (String) requestArgs[0];
        String referer = (String) requestArgs[3];
        String[] headers = (String[]) requestArgs[5];
        int requestCode = ((int[]) requestArgs[9])[0];
        int handlerCode = ((int[]) requestArgs[9])[1];
        int results = ((int[]) extraArgs[2])[0];
        BrowseItem browseItem = (BrowseItem) extraArgs[0];
        WebPage currentPage = (WebPage) extraArgs[1];

        if (!Encoder.isPlainUrl(newUrl)) {
            return true;
        }

        if (this.handleTelUrl(newUrl)) {
            return true;
        }

        if (this.handleRtsp(newUrl)) {
            return true;
        }

        if (this.handleSmsUrl(newUrl)) {
            return true;
        }

        // a form submission (it carries fields) always goes out, even to the page's own address;
        // a local ext:lp: page is reused or rebuilt by its own branch below, the traffic page is
        // built afresh there
        if ((handlerCode != 2) && headers == null && (newUrl == null || !newUrl.startsWith("ext:lp:") && !newUrl.equals("ext:trafficstatpage"))
                && this.tryOpenLocal(requestCode, newUrl, browseItem)) {
            return true;
        }

        if (newUrl != null && newUrl.startsWith("u:")) {
            String[] newHeaders = null;
            String[] newValues = null;

            if (newUrl.equals("u:bsc")) {
                newHeaders = new String[]{"command"};
                newValues = new String[]{"favo"};
            } else if (newUrl.equals("u:bsd")) {
                newHeaders = new String[]{"command"};
                newValues = new String[]{"downloadFavo"};
            } else if (newUrl.equals("u:bsu")) {
                String[] bookmarks = BookmarkPage.exportEntries();
                newHeaders = new String[bookmarks.length + 2];
                newValues = new String[bookmarks.length + 2];
                newHeaders[0] = "command";
                newValues[0] = "uploadFavo";
                newHeaders[1] = "protocol";
                newValues[1] = "20091212";
                newHeaders[2] = "favoData";
                newValues[2] = bookmarks[0];
                for (int k = 3; k <= bookmarks.length + 1; k++) {
                    newHeaders[k] = "favoData" + (k - 1);
                    newValues[k] = bookmarks[k - 2];
                }
            } else if (newUrl.equals("u:cc")) {
                newHeaders = new String[]{"command"};
                newValues = new String[]{"delck"};
            }

            if (newHeaders != null && newValues != null) {
                requestArgs[5] = newHeaders;
                requestArgs[6] = newValues;
                requestArgs[0] = "";
                ((int[]) requestArgs[9])[0] = 0;
                this.dispatchRequest(requestArgs, extraArgs);
            }

            return true;
        }

        if (newUrl != null && newUrl.startsWith("ext:") && results != -2) {
            if ("ext:bmk".equals(newUrl)) {
                this.applyMode((byte) 4);
            } else if ("ext:shortcut_key".equals(newUrl)) {
                requestArgs[0] = "ext:lp:lp_help#key";
                this.dispatchRequest(requestArgs, extraArgs);
            } else if ("ext:friend".equals(newUrl)) {
                this.applyMode((byte) 10);
            } else if ("ext:sms".equals(newUrl)) {
                this.dispatchAction((byte) 43, (byte) -1, requestArgs);
            } else if ("ext:startpage".equals(newUrl)) {
                this.switchWindow();
            } else if ("ext:back".equals(newUrl)) {
                this.applyMode((byte) 12);
            } else if ("ext:upload_favo".equals(newUrl)) {
                requestArgs[0] = "u:bsu";
                this.dispatchRequest(requestArgs, extraArgs);
            } else if ("ext:dwsave".equals(newUrl)) {
                this.dispatchAction((byte) 103, (byte) -1, currentPage);
            } else if ("ext:ds".equals(newUrl)) {
                this.dispatchAction((byte) 105, (byte) -1, currentPage);
            } else if ("ext:pagesave".equals(newUrl)) {
                this.dispatchAction((byte) 108, (byte) -1, currentPage);
            } else if (newUrl.startsWith("ext:dwbywap:")) {
                String wapDwUrl = newUrl;
                wapDwUrl = StringUtil.split(wapDwUrl.substring(wapDwUrl.indexOf("||") + "||".length()), "||")[0];
                this.getActivePage().dispatchAction((byte) -98, (byte) -1, new String[]{wapDwUrl});
            } else if (newUrl.startsWith("ext:add_dl/")) {
                String[] parts = parseAddDownload(newUrl);
                this.handleCommand(browseItem, parts, (byte) 0);
            } else if (newUrl.startsWith("ext:uc_dw:")) {
                this.handleUcDownload(this.getActivePage(), newUrl);
            } else if (newUrl.startsWith("ext:uc_dw_batch:")) {
                this.handleBatchDownload(this.getActivePage(), newUrl);
            } else if (newUrl.equals("ext:refresh")) {
                this.reloadCurrentPage();
            } else if (newUrl.equals("ext:close_window")) {
                this.closePage();
                this.requestRepaint();
            } else if (newUrl != null && newUrl.startsWith("ext:web_share")) {
                String shareUrl = newUrl.substring("ext:web_share".length());
                if (shareUrl.startsWith(":")) {
                    shareUrl = shareUrl.substring(1);
                }

                this.dispatchAction((byte) 31, (byte) -128, shareUrl);
            } else if (newUrl != null) {
                if (newUrl.startsWith("ext:a:")) {
                    requestArgs[0] = newUrl.substring("ext:a:".length());
                    ((int[]) requestArgs[9])[0] = 1;
                    this.dispatchRequest(requestArgs, extraArgs);
                } else if (newUrl.startsWith("ext:e:")) {
                    requestArgs[0] = newUrl.substring("ext:e:".length());
                    ((int[]) requestArgs[9])[0] = 0;
                    this.dispatchRequest(requestArgs, extraArgs);
                } else if (newUrl.startsWith("ext:as:") || newUrl.startsWith("ext:es:")) {
                    boolean isAs = newUrl.startsWith("ext:as:");
                    int traceLabelLength = isAs ? "ext:as:".length() : "ext:es:".length();
                    int labelEnd = newUrl.indexOf(':', traceLabelLength);
                    String traceLabel = newUrl.substring(traceLabelLength, labelEnd);
                    String payload = newUrl.substring(labelEnd + 1, newUrl.length());
                    CacheRequest.countEntry(traceLabel, 1);
                    requestArgs[0] = payload;
                    ((int[]) requestArgs[9])[0] = isAs ? 1 : 0;
                    this.dispatchRequest(requestArgs, extraArgs);
                } else if (newUrl.startsWith("ext:asb:")) {
                    int payloadStart = "ext:asb:".length();
                    ((int[]) requestArgs[9])[0] = 0;
                    requestArgs[0] = "t:asb:" + newUrl.substring(payloadStart);
                    this.dispatchRequest(requestArgs, extraArgs);
                } else if (newUrl.startsWith("ext:lp:")) {
                    String extensionName = newUrl.substring("ext:lp:".length(), newUrl.length());
                    int anchorIdx = extensionName.indexOf(35);
                    if (anchorIdx != -1) {
                        extensionName = extensionName.substring(0, anchorIdx);
                    }
                    WebPage targetPage = null;
                    BrowseItem targetItem = browseItem == null ? this.getPendingData() : browseItem;
                    if (extensionName == null
                            || !("ext:lp:" + extensionName).equals(targetItem.getPage().url)
                            || anchorIdx <= 0) {
                        if ((targetPage = this.findExternalPage(extensionName)) == null) {
                            targetPage = this.buildLocalPage(extensionName);
                        }
                    }
                    if (targetPage != null) {
                        targetItem.setPage(targetPage);
                    }
                    if (anchorIdx > 0) {
                        ((int[]) requestArgs[9])[0] = 0;
                        ((int[]) extraArgs[2])[0] = -2;
                        this.dispatchRequest(requestArgs, extraArgs);
                    }
                    targetItem.refresh();
                    targetItem.setLastPage(targetPage);
                    this.requestRepaint();
                } else if (newUrl.startsWith("ext:cp:")) {
                    newUrl = newUrl.substring("ext:cp:".length(), newUrl.length());
                    if (StringUtil.isNotEmpty(newUrl)) {
                        pushClipboardEntry(newUrl, this);
                    }
                } else if (newUrl.startsWith("ext:sms")) {
                    newUrl = newUrl.substring(8);
                    String smsArgs[] = StringUtil.split(newUrl, "|");
                    String lastName = smsArgs.length > 0 && smsArgs[0] != null ? smsArgs[0] : "";
                    String firstName = smsArgs.length > 1 && smsArgs[1] != null ? smsArgs[1] : "";
                    String phoneNum = smsArgs.length > 2 && smsArgs[2] != null ? smsArgs[2] : "";
                    String contacts[] = new String[3];

                    contacts[1] = lastName;
                    contacts[0] = firstName;
                    contacts[2] = phoneNum;

                    this.dispatchAction((byte) 41, (byte) -128, contacts);
                } else if (newUrl.startsWith("ext:wo:")) {
                    newUrl = newUrl.substring(7);
                    this.insertNamedPage(newUrl);
                    this.requestRepaint();
                } else if (newUrl.startsWith("ext:check_network")) {
                    this.applyMode((byte) 39);
                } else if (newUrl.startsWith("ext:scan_addr_book:")) {
                    WebPage page = browseItem.getPage();
                    if (results == -1 || page == null || !NaviDataManager.isTrustedHost(page.url)) {
                        return true;
                    }
                    String nestedUrl = newUrl.substring(19, newUrl.length());
                    String params[] = Encoder.splitParams(nestedUrl);
                    if (StringUtil.isEmpty(nestedUrl) || (params[0].indexOf("vendor.example") == -1 && params[0].indexOf("vendor-web.example") == -1)) {
                        this.goTo(StringTable.getString(131));
                        return true;
                    }
                    requestArgs[0] = "t:addr:" + nestedUrl;
                    ((int[]) requestArgs[9])[0] = 1;
                    this.dispatchRequest(requestArgs, extraArgs);
                } else if (newUrl.startsWith("ext:settings")) {
                    if (NaviDataManager.isTrustedHost(browseItem.getPage().url)) {
                        int i = -1;
                        if ((i = newUrl.indexOf("/scan_before_dl")) != -1) {
                            if (newUrl.indexOf("|false|", i) != -1) {
                                BrowseSettings.scanBeforeDl = false;
                                this.goTo(StringTable.getString(282));
                            }
                        } else if ((i = newUrl.indexOf("/pre_read_www")) != -1) {
                            if (newUrl.indexOf("|false|", i) != -1) {
                                BrowseSettings.setPreReadWww(1);
                                this.goTo(StringTable.getString(288));
                            } else if (newUrl.indexOf("|true|", i) != -1) {
                                BrowseSettings.enablePreReadWww(1);
                                this.goTo(StringTable.getString(287));
                            }
                        } else if ((i = newUrl.indexOf("/recv_msg")) != -1) {
                            if (newUrl.indexOf("|true|", i) != -1) {
                                BrowseSettings.recvMsg = 1;
                            } else if (newUrl.indexOf("|false|", i) != -1) {
                                BrowseSettings.recvMsg = 0;
                            }
                        }
                        BrowseSettings.save();
                    }
                } else if (newUrl.startsWith("ext:use_theme:")) {
                    newUrl = newUrl.substring("ext:use_theme:".length());
                    this.dispatchAction((byte) 15, (byte) -128, newUrl);
                } else if (newUrl.startsWith("ext:delete_theme:")) {
                    newUrl = newUrl.substring("ext:delete_theme:".length());
                    this.dispatchAction((byte) 16, (byte) -128, newUrl);
                } else if (newUrl.startsWith("ext:fl:")) {
                    int delim1 = "ext:fl:".length();
                    delim1 = newUrl.indexOf(':', delim1);
                    String speedStr = delim1 == -1 ? null : newUrl.substring("ext:fl:".length(), delim1);
                    int delim2 = newUrl.indexOf(':', delim1 + 1);
                    if (delim2 != -1 && !StringUtil.isEmpty(speedStr) && delim2 < newUrl.length() - 1) {
                        long bytesPerSecond = StringUtil.parseLong(speedStr) << 10;
                        DeviceInfo.getInstance().setLimit(bytesPerSecond, true);
                        String url = newUrl.substring(delim2 + 1, newUrl.length());
                        requestArgs[0] = url;
                        this.dispatchRequest(requestArgs, extraArgs);
                    }
                } else if (newUrl.startsWith("ext:cf:")) {
                    String params = newUrl.substring("ext:cf:".length());

                    String cfID = null;
                    String cancelSp = null;
                    String okSp = null;
                    String okUrl = null;
                    String cancelUrl = null;
                    String widgetUrl = null;
                    String exData = null;
                    String exHeader = null;

                    String[] split_ret = StringUtil.split(params, "ext:cf:");
                    if ((split_ret != null) && (split_ret.length > 0)) {
                        if (split_ret.length > 1) {
                            widgetUrl = split_ret[1];
                        }
                        split_ret = StringUtil.split(split_ret[0], "`");
                        if ((split_ret != null) && (split_ret.length > 0)) {
                            cfID = split_ret[0];
                            if ((split_ret.length > 1) && (split_ret[1] != null)) {
                                int delim = split_ret[1].indexOf(':');
                                if (delim != -1) {
                                    okSp = split_ret[1].substring(0, delim);
                                    okUrl = split_ret[1].substring(delim + 1);
                                }
                            }
                            if ((split_ret.length > 2) && (split_ret[2] != null)) {
                                int delim = split_ret[2].indexOf(':');
                                if (delim != -1) {
                                    cancelSp = split_ret[2].substring(0, delim);
                                    cancelUrl = split_ret[2].substring(delim + 1);
                                }
                            }
                            exData = split_ret.length > 3 ? split_ret[3] : null;
                            exHeader = split_ret.length > 4 ? split_ret[4] : null;
                        }
                    }

                    requestArgs[0] = StringUtil.isNotEmpty(okUrl) ? Encoder.resolve(currentPage.url, okUrl) : widgetUrl;
                    Object cancelExtraArgs[] = new Object[requestArgs.length];
                    System.arraycopy(requestArgs, 0, cancelExtraArgs, 0, cancelExtraArgs.length);
                    cancelExtraArgs[0] = StringUtil.isNotEmpty(cancelUrl) ? Encoder.resolve(currentPage.url, cancelUrl) : (exData == null ? null : widgetUrl);
                    browseItem.showConfirm(cfID, okSp, new Object[]{requestArgs, extraArgs, exData}, cancelSp, new Object[]{cancelExtraArgs, extraArgs, exHeader});
                } else if (newUrl.startsWith("ext:fresh_us_data")) {
                    if (NaviDataManager.isTrustedHost(browseItem.getPage().url)) {
                        this.getActivePage().dispatchAction((byte) -56, (byte) -1, (Object) null);
                    }
                } else if (newUrl.startsWith("ext:add_favorite")) {
                    this.showSettings();
                } else if (newUrl.startsWith("ext:dwo_new:")) {
                    this.showHomePage();
                    DownloadController dm = (DownloadController) this.currentPage.panel;
                    dm.addRemoteTask(newUrl);
                    dm.refresh();
                } else if (newUrl.startsWith("ext:dwlist_offline")) {
                    this.closePage();
                    this.showHomePage();
                    ((DownloadController) this.currentPage.panel).refresh();
                } else if (newUrl.startsWith("ext:dl_by_netdisk:")) {
                    this.downloadFromNetdisk(newUrl, browseItem);
                } else if (newUrl.startsWith("ext:app_is_id:")) {
                    newUrl = newUrl.substring(newUrl.indexOf("ext:app_is_id:") + "ext:app_is_id:".length(), newUrl.length());
                    if (newUrl.endsWith("|")) {
                        newUrl = newUrl.substring(0, newUrl.length() - 1);
                    }
                    // the installed ids go only to the browser's servers and the app store's own host
                    if (!NaviDataManager.isTrustedHost(newUrl) && !Encoder.splitUrl(newUrl)[0].equals(Encoder.splitUrl(NaviDataManager.addAppstoreUrl)[0])) {
                        return true;
                    }
                    requestArgs[0] = newUrl;
                    requestArgs[5] = new String[]{"as"};
                    requestArgs[6] = new String[]{AppStore.getInstance().getIdList()};
                    ((int[]) requestArgs[9])[0] = 0;
                    this.dispatchRequest(requestArgs, extraArgs);
                } else if (newUrl.startsWith("ext:app_dl_id:")) {
                    AppStore.getInstance().downloadById(newUrl);
                } else if (newUrl.equals("ext:page_cache") || newUrl.equals("ext:input_history")
                        || newUrl.equals("ext:access_history") || newUrl.equals("ext:cookies")
                        || newUrl.equals("ext:form_password")) {
                    // The tools page's links clear what they name, as the clear-data choices do.
                    boolean[] options = new boolean[6];
                    options[newUrl.equals("ext:page_cache") ? 0 : newUrl.equals("ext:input_history") ? 1
                            : newUrl.equals("ext:access_history") ? 2 : newUrl.equals("ext:cookies") ? 4 : 5] = true;
                    this.applyOptions(options);
                } else if (newUrl.equals("ext:access_flow_rate")) {
                    NaviDataManager.resetTraffic(true);
                } else if (newUrl.equals("ext:flow_stat_share")) {
                    if (currentPage.mode == 1) {
                        this.inputHandler.shareTraffic();
                    }
                } else if (newUrl.equals("ext:flow_stat_clear_data")) {
                    if (currentPage.mode == 1) {
                        NaviDataManager.resetTraffic(true);
                    }
                } else if (newUrl.equals("ext:trafficstatpage")) {
                    NaviDataManager.showTrafficPage(false);
                }
            }

            return true;
        }

        // only plain requests without referer or parameters may jump to an anchor of the loaded page
        boolean hasReferer = newUrl != null && StringUtil.isNotEmpty(referer);
        if (headers == null
                && !hasReferer
                && results != -1
                && !browseItem.getPage().isDirect()
                && this.scrollToAnchor(newUrl, browseItem)) {
            return true;
        }

        return false;
    }

    public final boolean handleTelUrl(String newUrl) {
        boolean handled = false;
        int index = -1;
        if ((newUrl != null)
                && ((index = (index = newUrl.startsWith("tel:") ? "tel:".length() : index)) != -1 || (index = newUrl.startsWith("ext:tel/") ? "ext:tel/".length() : index) != -1 || (index = newUrl.startsWith("wtai://wp/mc;") ? "wtai://wp/mc;".length() : index) != -1)) {
            String phoneNum = newUrl.substring(index);
            NaviDataManager.telCount++;
            this.showTextInput(phoneNum);
            handled = true;
        }

        return handled;
    }

    private boolean handleRtsp(String newUrl) {
        if (!StringUtil.isEmpty(newUrl) && newUrl.startsWith("rtsp:")) {
            this.handlePlatformUrl(newUrl);
            return true;
        } else {
            return false;
        }
    }

    private boolean handleSmsUrl(String newUrl) {
        if (!StringUtil.isEmpty(newUrl) && (newUrl.startsWith("sms:") || newUrl.startsWith("smsto:"))) {
            boolean handled = false;
            if (StringUtil.isNotEmpty(newUrl)) {
                String phoneNum = "";
                String msg = "";
                int index0 = newUrl.indexOf(':');
                // ASCII or full-width comma
                int index1 = newUrl.indexOf(44);
                if (index1 == -1) {
                    index1 = newUrl.indexOf('\uff0c');
                }

                // ASCII or full-width question mark
                int index2 = newUrl.indexOf(63);
                if (index2 == -1) {
                    index2 = newUrl.indexOf('\uff1f');
                }

                if (index0 != -1) {
                    if (index1 != -1) {
                        if (index1 - 1 > index0) {
                            phoneNum = newUrl.substring(index0 + 1, index1);
                        }
                    } else if (index2 != -1 && index0 < index2) {
                        phoneNum = newUrl.substring(index0 + 1, index2);
                    } else if (newUrl.indexOf("body=") == -1) {
                        phoneNum = newUrl.substring(index0 + 1);
                    }
                }

                int index3 = -1;
                if ((index3 = newUrl.indexOf("body=")) != -1) {
                    msg = newUrl.substring(index3 + 5);
                }

                if (StringUtil.isNotEmpty(msg)) {
                    try {
                        msg = Encoder.decode(msg, "UTF-8");
                    } catch (Exception e) {
                    }
                }

                NaviDataManager.smsCount++;
                phoneNum = AddressUtil.normalize(phoneNum);
                this.sendSms(phoneNum, msg, (String) null);
                handled = true;
            }

            return handled;
        } else {
            return false;
        }
    }

    private boolean tryOpenLocal(int resultCode, String newUrl, BrowseItem browseItem) {
        boolean handled = followLink(resultCode, newUrl, browseItem);
        if (handled) {
            CacheRequest.countEntry((new Encoder(newUrl)).encoded, 0);
        }
        return handled;
    }

    public final boolean showPage(WebPage loadedPage, BrowseItem targetItem) {
        loadedPage.setMode(0);
        targetItem.load(targetItem.pages, loadedPage);

        if (loadedPage.history == null) {
            this.openRedirect(targetItem, loadedPage, false);
        }
        return true;
    }

/*
 * Drives the browser canvas: it follows links, handles redirects and in-page anchors, builds local
 * "ext:lp:" pages, and draws the skinned background. It also applies colour themes and runs the
 * file-save form. Most flows share one sequence: pick or build a WebPage, attach it to a
 * BrowseItem, update history or layout, then call refresh() to repaint. Static fields such as
 * screenWidth, viewHeight, sIconSlot and the BrowseSettings values are read as shared layout and
 * preference state. The icons array caches lazily built images, and skin or theme changes clear it
 * so those images are rebuilt.
 */
    /**
     * 跟随链接
     */
    private boolean followLink(int priority, String url, BrowseItem pageRef) {
        // Becomes true as soon as findPage succeeds, so a later exception still reports the link
        // as handled.
        boolean handled = false;
        try {
            WebPage targetPage;
            // Only a page that pageRef already holds is handled here; on null the method returns
            // false and the caller must load the URL some other way.
            if ((targetPage = pageRef.findPage(url)) != null) {
                handled = true;
                targetPage.selectArea(0);
                pageRef.setPage(targetPage);
                // 滚动至锚点位置
                scrollToAnchor(url, pageRef);
                CacheRequest cacheReq;
                // Signals the pending cache request with 1 and then 2, but only when the page
                // lacks status 0 and is the very page that request belongs to; signal failures are
                // ignored so navigation carries on.
                if (!targetPage.hasStatus(0) && (cacheReq = pageRef.cacheRequest) != null
                        && targetPage.equals(cacheReq.page)) {
                    try {
                        cacheReq.signal(1);
                        cacheReq.signal(2);
                    } catch (Exception e_1) {
                    }
                }
                pageRef.saveHistory();
                pageRef.updateView();
                addHistory(targetPage, (String) null);
                // Pending actions are queued as one string, "actions[1]\nurl\nactions[0]", and
                // then cleared so that revisiting the page does not queue them again.
                if (targetPage.pendingActions != null)     // 将待执行的行为加入队列
                    CacheRequest.pageActions
                            .addElement(StringUtil.concat(targetPage.pendingActions[1],
                                    "\n", targetPage.url, "\n", targetPage.pendingActions[0]));
                targetPage.pendingActions = null;
                finishLoad(targetPage);
                // 重定向处理
                if ((!targetPage.isFinished() && targetPage.redirectTag != null && targetPage.redirectInfo != null)
                        || (priority == 0 && BrowseSettings.isPrimaryFollow())
                        || (priority == 1 && BrowseSettings.isSecondaryFollow()))
                    openRedirect(pageRef, targetPage, true);
            }
        } catch (Exception ex) {
        }
        return handled;
    }

    /**
     * 页面加载完成后的排版
     */
    public static void finishLoad(WebPage targetPage) {
        // Lays out only pages that need layout and have none yet, so repeated calls are harmless.
        if (targetPage != null && targetPage.needsLayout() && targetPage.layout == null) {
            // A plain page (body present, no frames, no redirect data) gets layout mode 3; any
            // page with frames or redirect data gets mode 0 with the document's cache preference.
            if (targetPage.redirectInfo == null && targetPage.redirectTag == null
                    && !targetPage.isEmpty()) {
                layoutDocument(targetPage, 3, false);
            } else {
                layoutDocument(targetPage, 0, targetPage.isWide());
            }
        }
    }

    /**
     * 重定向
     */
    public final boolean openRedirect(BrowseItem pageRef, WebPage targetPage,
                                        boolean flag) {
        if (targetPage == null || targetPage.redirectInfo == null
                || targetPage.redirectTag == null) {
            return false;
        }
        // A page in mode 0 is never redirected from here.
        if (targetPage.hasMode(0)) {
            return false;
        }
        // A redirect with a delay in seconds (an automatic refresh, a WML timer) waits for it
        // (refreshPage); only one such task waits for a page at a time.
        Object[] delay = targetPage.redirectInfo;
        if (((Integer) delay[0]).intValue() > 0) {
            if (delay[1] == null) {
                KeyRepeatTask task = new KeyRepeatTask(6, targetPage);
                delay[1] = task;
                refreshTimer.schedule(task, ((Integer) delay[0]).intValue() * 1000L);
            }
            return false;
        }
        // 同一页面内的锚点不做重定向
        Object[] attrs = targetPage.getAttributes(targetPage.redirectTag, 2);
        String url;
        int offset;
        // Example: on page "a.html", a target of "a.html#top" is an in-page jump, so false is
        // returned and no load starts.
        if ((offset = (url = (String) attrs[0]).indexOf('#')) != -1) {
            if (targetPage.url.equals(url.substring(0, offset))) {
                return false;
            }
        }
        WebPage newPage = PageLoader.createPage(((int[]) attrs[9])[0]);
        newPage.pendingActions = targetPage.pendingActions;
        // The new page inherits the old page's pending actions and gets flag 0, which then blocks
        // it from redirecting again through the hasMode(0) check.
        newPage.addFlag(0);
        // The flag argument only decides whether the new page is shown in pageRef at once; the
        // load is dispatched either way.
        if (flag) {
            pageRef.openPage(newPage, (String) attrs[0]);
        }
        dispatchRequest(attrs,
                PageLoader.load(pageRef, targetPage,
                0, newPage));
        return true;
    }

    /**
     * 滚动到与url锚点匹配的元素
     */
    public final boolean scrollToAnchor(String url,
                                             BrowseItem pageRef) {
        boolean flag = false;
        int offset;
        // Splits at the last '#'; for "x.html#sec" the base is "x.html" and the fragment is "sec".
        // Without a '#', or with null arguments, the result is false.
        if (url != null && pageRef != null
                && (offset = url.lastIndexOf('#')) != -1) {
            // 锚点
            String temp2 = url.substring(offset + 1, url.length());
            // 锚点之前的部分
            String temp1 = url.substring(0, offset);
            String hyperlinkUrl;
            WebPage curPage = pageRef.getCurrentPage();
            // Drops any fragment from the current page URL before comparing bases.
            if (curPage.url != null
                    && (offset = curPage.url.lastIndexOf('#')) != -1) {
                hyperlinkUrl = curPage.url.substring(0, offset);
            } else {
                hyperlinkUrl = curPage.url;
            }
            if (StringUtil.isEmpty(hyperlinkUrl)) {
                return false;
            }
            // The current base is encoded before comparing, so the link base must be in encoded
            // form to match.
            String chip = new Encoder(hyperlinkUrl, false).encode();
            // A URL ending in '#' counts as handled only when its base equals the current page.
            if (temp2 == null || temp2.length() == 0) {     // 没有锚点
                flag = temp1.equals(chip);
            } else {
                // An empty base ("#sec") means the fragment refers to the current page.
                if (temp1.length() == 0 || temp1.equals(chip)) {
                    int matchCount = 0;
                    // One-element arrays act as in/out cursors: findTag advances worldtags[0] and
                    // hitcounts[0], so each pass continues after the previous hit.
                    PageNode[] worldtags = {curPage.root};
                    int[] hitcounts = {-1};
                    // 逐个查找锚点标签，直到名字匹配或找不到为止
                    while (true) {
                        byte[] tagContent;
                        // Looks for the next anchor tag and compares its decoded name with the
                        // fragment; a tag whose name does not match is skipped by continue.
                        if ((tagContent = curPage.search(curPage.root,
                                134217728L,
                                null, worldtags, hitcounts, 1)) != null
                                && temp2.equals(PageNode.findString(tagContent,
                                WebPage.nameKey, 0))) {
                            byte[] endContent = tagContent;
                            // When the page does not skip end tags, the matching end tag must also
                            // be found before the page scrolls.
                            if (!curPage.skipsEndTag()) {
                                endContent = curPage.search(curPage.root,
                                        -140730232524037L, null,
                                        worldtags, hitcounts, 1);
                            }
                            if (endContent != null) {
                                if (endContent != null) {      // 调整焦点位置
                                    int[] coords = curPage
                                            .getPosition(worldtags[0], hitcounts[0]);
                                    // Scrolls to the anchor's position, 2 pixels higher so the
                                    // target line is not at the very edge.
                                    curPage.scrollTo(coords[0], coords[1] - 2);
                                }
                                matchCount = 1;
                                requestRepaint();
                            }
                        } else if (tagContent != null) {
                            continue;
                        }
                        // An empty base returns true even when no anchor was found, so "#missing"
                        // is still treated as handled in-page.
                        flag = matchCount != 0 || temp1.length() == 0;
                        break;
                    }
                }
                // Links to local "ext:lp:" pages are always reported as handled, whatever the
                // search found.
                if (temp1.startsWith("ext:lp:")) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * 在缓存的本地页面中查找
     */
    public final WebPage findExternalPage(String tagId) {
        WebPage page = null;
        if (StringUtil.isEmpty(tagId)) {
            return null;
        }
        // Matches entries whose URL is "ext:lp:" plus tagId; for example "lp_favor" matches
        // "ext:lp:lp_favor".
        String prefix = "ext:lp:";
        int templateCount = cachedPanels == null ? 0 : cachedPanels.size();
        for (int n = 0; n < templateCount; n++) {
            // Each cachedPanels entry is an Object array with the URL at index 0 and the cached
            // WebPage at index 2.
            Object[] nodeData = (Object[]) cachedPanels.elementAt(n);
            String url = (String) nodeData[0];
            if (!url.startsWith(prefix)
                    || !tagId.equals(url.substring(prefix.length(), url.length()))) {
                continue;
            }
            WebPage tempPage = (WebPage) nodeData[2];
            // The cached page is registered and given bookmarks, but the returned page is a fresh
            // start page inserted at the same index n in the pending data.
            AppStore.getInstance().attach(tempPage);
            BookmarkPage.attachTo(tempPage);
            page = createStartPage();
            getPendingData().insertPage(page, n);
            break;
        }
        return page;
    }

    /**
     * 呈现关于页面
     */
    public final void showAboutPage() {
        try {
            WebPage page;
            (page = WebPage.create()).addFlag(8);
            page.setCentered(true);
            page.beginBlock();
            page.setStyle("font-size:large; color:#d60f0f;");
            page.appendText(StringTable.getString(178));
            page.newLine();
            if (DeviceInfo.hasExtraAbout()) {
                page.appendText(StringTable.getString(46));
                page.newLine();
            }
            page.appendText(StringTable.getString(179));
            page.newLine();
            // 文字与链接成对出现
            int[] mapping1 = new int[]{
                    180, 183, 181, 184, 182, 185
            };
            for (int offset = 0; offset < mapping1.length;) {
                page.appendText(StringTable.getString(mapping1[offset++]));
                page.beginLink(StringTable.getString(mapping1[offset++]), (String) null);
                page.setStyle(WebPage.linkStyle);
                // Every link shows the same caption, string 186.
                page.appendText(StringTable.getString(186));
                page.endLink();
                page.newLine();
            }
            // A final link goes back to the start page.
            page.beginLink("ext:startpage", (String) null);
            page.setStyle(WebPage.linkStyle);
            page.appendText(StringTable.getString(187));
            page.endLink();
            page.newLine();
            page.endBlock();
            page.setReady(true);
            getActivePage().setPage(page);
            requestRepaint();
            return;
        } catch (Exception e_5) {
            return;
        }
    }

    private void showHistory() {
        openUrlAt("ext:lp:lp_history", 0);
        return;
    }

    private void openHelpPage() {
        openUrlAt("ext:lp:lp_help", 0);
        return;
    }

    /**
     * 生成本地页面（ext:lp:）
     */
    public final WebPage buildLocalPage(String url) {
        PageData node = null;
        WebPage rtn = null;
        try {
            // Strips the 7-character "ext:lp:" prefix; "ext:lp:lp_help" becomes "lp_help", and the
            // prefix is added back when the URL is set.
            url = url.startsWith("ext:lp:") ? url
                    .substring(7) : url;
            node = NaviDataManager.newPageTemplate();
            Vector nodes = ParserSettings.parse(
                    getSettings().templates, url, node, this);
            // Clears the reference to the template node, so the finally block releases only the
            // node returned by the parser, or null when none was found.
            node = null;
            if (nodes != null && nodes.size() > 0) {
                node = (PageData) nodes.elementAt(0);
            }
            if (node != null) {
                WebPage localPage;
                (localPage = WebPage.create(2, 4)).setColumns(1);
                localPage.setUrl("ext:lp:" + url);
                localPage.flags |= 0x4;
                localPage.addFlag(9);
                localPage.addFlag(0xe);
                // Content starts below the icon strip, at height sIconSlot, and fills the rest of
                // the view height.
                localPage.setViewport(sIconSlot, screenWidth, viewHeight - sIconSlot);
                localPage.setSize(lastWidth, viewHeight - localPage.headerHeight);
                inputHandler.renderNode(localPage, node);
                rtn = localPage;
            }
        } catch (Exception ex) {
        } finally {
            AddressUtil.release(node);
        }
        // 没有匹配的模板时使用内置页面
        if (rtn == null) {
            (rtn = WebPage.create()).addFlag(9);
            String path = null;
            String targetUrl = "ext:lp:" + url;
            if ("ext:lp:lp_help".equals(targetUrl)) {
                rtn.setUrl("ext:lp:lp_help");
                path = "/help.pb";
            } else if ("ext:lp:lp_history".equals(targetUrl)) {
                rtn.setUrl("ext:lp:lp_history");
                try {
                    rtn.clear();
                    rtn.setTitle(StringTable.getString(47));
                    rtn.addFlag(13);
                    getSettings();
                    NaviDataManager.fillHistory(rtn);
                } catch (Exception ex) {
                }
            } else if ("ext:lp:lp_appstore".equals(targetUrl)) {
                // the app store's own page, run by the store (keys through the page's navigator)
                AppStore store = AppStore.getInstance();
                rtn = store.getScreen();
                rtn.navigator = store;
                store.updateSize();
                store.attach(rtn);
            }
            if (path != null) {
                // Loads "/help.pb" as a class-path resource through the cached "al" class.
                InputStream is = (alClass == null ? (alClass = loadClass(
                        "unnamed.BrowserScreen")) : alClass)
                        .getResourceAsStream(path);
                PageData historyNode = NaviDataManager.readNode(is);
                inputHandler.renderNode(rtn, historyNode);
            }
        }
        return rtn;
    }

    /**
     * 下载功能
     */
    private final void startDownload(Object[] nodeEntry) {
        // The download node carries parameter names at index 5 and values at index 6 as parallel
        // arrays.
        String[] names = (String[]) nodeEntry[5];
        String[] values = (String[]) nodeEntry[6];
        try {
            String state = PageLoader.getParam(names, values, "ext:num");
            String name = PageLoader.getParam(names, values, "txt");
            String url = PageLoader.getParam(names, values, "url");
            String title = name;
            // Values are put in AddressUtil static fields before the thread starts, so the thread
            // can read them.
            AddressUtil.downloadNumber = state;
            AddressUtil.downloadText = title;
            new WorkerThread(10, this).start();
            // After the download thread starts, either opens the given URL or, when no URL is
            // present, switches to mode 0xc.
            if (StringUtil.isNotEmpty(url)) {
                openUrlAt(url, 0);
            } else {
                applyMode((byte) 0xc);
            }
        } catch (Exception ex) {
        }
    }

    private final void nextColorTheme() {
        // Cycles themes with wraparound; for example theme 2 of 3 gives (2+1)%3 = 0. The value 31
        // applies every refresh step.
        applyColorTheme((BrowseSettings.theme + 1)
                % BrowseSettings.themeCount(), 31);
    }

    /**
     * type为0时直接打开，否则按间隔时间自动打开，且只打开一次
     */
    public final boolean checkAutoRefresh(int type) {
        boolean closeAdFlag = false;
        // Type 0 always opens "t:cp:" and returns true.
        if (type == 0) {
            openUrlInTab("t:cp:", 0, 0xc, getActivePage());
            return true;
        }
        // Example: interval 60000, last shown at 100000, now 170000 gives 70000 > 60000, so
        // "t:acp:" opens once. An interval of 0 disables this.
        if (!adChecked && System.currentTimeMillis() - AdTimer.lastShown > BrowseSettings.adInterval
                && BrowseSettings.adInterval != 0L) {
            // The timestamp and adChecked are updated before opening, so a re-entrant call cannot
            // open it twice.
            AdTimer.lastShown = System.currentTimeMillis();
            adChecked = true;
            closeAdFlag = true;
            openUrlInTab("t:acp:", 0, 0xc, getActivePage());
        }
        return closeAdFlag;
    }

    private void showStartScreen() {
        webClient.loadingScreen = new LoadingScreen(webClient, 1);
        display.setCurrent(webClient.loadingScreen);
    }

    // 清空图像缓存
    private void clearImageCache() {
        // Empties every cached image so the next paint rebuilds them, for example after a theme or
        // skin change.
        for (int i_1 = 0; i_1 < icons.length; i_1++) {
            icons[i_1] = null;
        }
        dragStartY = 0;
        dragStartX = 0;
        dragPoint[0] = 0;
        dragPoint[1] = 0;
    }

    private final void resetApp(boolean resetSignals) {
        // Theme is read before settings are restored or reloaded so that a changed theme can be
        // detected afterwards.
        byte prevMode = BrowseSettings.theme;      // 保存旧的主题
        // true restores defaults and resets AdTimer entries 0 and 3 while enabling 5; false only
        // reloads the stored settings.
        if (resetSignals) {
            AdTimer.reset((byte) 0);
            AdTimer.reset((byte) 3);
            AdTimer.setEnabled((byte) 5, true);
            AdTimer.commit();
            BrowseSettings.restoreDefaults();
            clearImageCache();
        } else {
            clearImageCache();
            BrowseSettings.reload();
        }
        if (prevMode != BrowseSettings.theme) {     // 主题发生变化则重新应用
            // Flag 4 reloads embedded data and clears the BrowseItem cache; the theme is not saved
            // again.
            applyColorTheme(BrowseSettings.theme, 4);
        }
        exitApp();
        showHelp2();
        AddressUtil.stopAll();
        BrowseItem.clearAll();
        getActivePage().closeScreen();
        getActivePage().reset();
        showSettingsMenu();
    }

    private final void showSettingsMenu() {
        // The settings view uses its own BrowseItem of type 1, and its menu carries action codes
        // 100, 46 and 52; the left key opens the menu, the right one closes the view.
        BrowseItem pageRef = new BrowseItem(this, (byte) 1);
        pageRef.setCommands(null, closeButton);
        Menu settingsMenu;
        settingsMenu = new Menu(4, 2, this);
        settingsMenu.addItem(StringTable.getString(316), (byte) 100, null);
        settingsMenu.addItem(StringTable.getString(317), (byte) 46, null);
        settingsMenu.addItem(StringTable.getString(318), (byte) 52, null);
        pageRef.setMenu(settingsMenu);
        WebPage pageObj;
        (pageObj = WebPage.create()).setColumns(1);
        pageObj.setKind(2);
        pageRef.setPage(pageObj);
        // The page is attached to the holder and passed to handlePageUpdate before its settings
        // content is built.
        handlePageUpdate(pageRef);
        buildSettingsPage(pageObj);
        requestRepaint();
    }

    private final void showHomeCanvas() {
        // The picker canvas is created once and reused on later calls.
        if (canvasHelper == null) {
            canvasHelper = new CharPickerCanvas(display, this);
        }
        display.setCurrent(canvasHelper);
        canvasHelper.repaint();
    }

    private final void openFavorites() {
        WebPage tempPage = null;
        BrowserScreen screen = this;
        String tagId = "lp_favor";
        // Shows the favourites local page only when findExternalPage finds a cached "lp_favor"
        // entry; otherwise nothing changes.
        if ((tempPage = screen.findExternalPage(tagId))
                != null) {
            screen.getPendingData().setPage(tempPage);
            screen.getPendingData().saveHistory();
            screen.requestRepaint();
        }
    }

    /**
     * 更新字体大小设置
     */
    private final void setFontSize(int currentOptionIndex) {
        NaviDataManager.startBackgroundTask();
        // The option index is stored as the font size and saved before the pages are rebuilt.
        BrowseSettings.fontSize = (byte) currentOptionIndex;
        BrowseSettings.save();
        exitApp();
        reloadCurrentPage();
        requestRepaint();
    }

    private void setSkin(int skin) {
        // Any index outside 0 to 4 falls back to skin 0; for example 7 becomes 0, which turns the
        // background off.
        byte i2 = skin < (grayLevels.length) && skin >= 0 ? (byte) skin
                : 0;      // 超出范围则使用默认皮肤
        // Picking the current skin again saves and repaints nothing.
        if (BrowseSettings.skin == i2) {
            return;
        }
        BrowseSettings.skin = i2;
        BrowseSettings.save();
        // With native skins the change goes to runAsyncTask; otherwise, on devices with mutable
        // images, the tile images are dropped so the new gray level is used.
        if (DeviceInfo.usesNativeSkin()) {
            runAsyncTask();
        } else if (DeviceInfo.supportsMutableImages()) {
            icons[20] = null;
            icons[16] = null;
        }
        requestRepaint();
    }

    public final void drawBackground(Painter p1, int cutX, int cutY,
                                     int cutWidth, int cutHeight, boolean forcePainter) {
        // Draws nothing for skin 0, native skins, or devices without mutable images or alpha.
        if (BrowseSettings.skin == 0
                || DeviceInfo.usesNativeSkin() || !DeviceInfo.supportsMutableImages())
        {
            return;
        }
        if (DeviceInfo.supportsAlpha()) {
            drawTiledBackground(p1, cutX, cutY, cutWidth, cutHeight,
                    grayLevels[BrowseSettings.skin], forcePainter);
        }
    }

    // 用16x16的半透明图块平铺背景
    private void drawTiledBackground(Painter p, int cutX, int cutY,
                                     int cutWidth, int cutHeight, int color, boolean forcePainter) {
        if (!DeviceInfo.supportsMutableImages()) {
            return;
        }
        if (!DeviceInfo.supportsAlpha()) {
            return;
        }
        // Builds the tile once from a black 16x16 image, turned translucent with the given gray
        // level; later calls reuse icons[20] until it is cleared.
        if (icons[20] == null) {
            try {
                Image carrier;
                Graphics graphics;
                (graphics = (carrier = Image.createImage(16, 16))
                        .getGraphics()).setColor(0);
                graphics.fillRect(0, 0, 16, 16);
                icons[20] = ImageUtil.withAlpha(color, carrier);
            } catch (Exception ex) {
            }
        }
        p.save();
        // forcePainter clips and draws through the Painter; otherwise the raw Graphics clip is set
        // directly. save and restore bracket either path.
        if (forcePainter) {
            p.clipRect(cutX, cutY, cutWidth, cutHeight);
        } else {
            p.graphics.setClip(cutX, cutY, cutWidth, cutHeight);
        }
        int imgWidth = icons[20].getWidth();
        int imgHeight = icons[20].getHeight();
        int x = cutX;
        // Columns step by the tile width and rows by the tile height from the clip origin.
        // Example: a 50-pixel-wide clip gives tiles at x = 0, 16, 32 and 48, and the last one is
        // clipped.
        while (x < cutX + cutWidth) {
            for (int y = cutY; y < cutY + cutHeight; y += imgHeight) {
                if (forcePainter) {
                    // Anchor 20 is TOP|LEFT in MIDP Graphics, so each tile's top-left corner is
                    // placed at (x, y).
                    p.drawImage(icons[20], x, y, 20);
                } else {
                    p.graphics.drawImage(icons[20], x, y, 20);
                }
            }
            x += imgWidth;
        }
        p.restore();
    }

    // 应用颜色主题，flags 的各位决定需要刷新的内容
    public final int applyColorTheme(int index,
                                          int flags) {
        // When validTheme yields a negative index nothing changes and that value is returned.
        if ((index = BrowseSettings.validTheme(index)) >= 0) {
            // Flag bit 1 persists the theme, and only when it differs from the stored one.
            if ((flags & 0x1) == 1) {
                if (BrowseSettings.theme != index) {
                    BrowseSettings.theme = (byte) index;
                    BrowseSettings.save();
                }
            }
            BrowseSettings.applyTheme(BrowseSettings.themeId);
            // The link style follows the new theme's link colour in colors[0x8e], written as a hex
            // CSS colour.
            WebPage.linkStyle =  "color:#" + Integer
                    .toHexString(BrowseSettings.colors[0x8e]) + ";";
            // Value 2 clears cached images, 4 reloads embedded data and BrowseItem caches, 8
            // repaints, and 0x10 refreshes the theme. The value 31 sets all of these.
            if (BitFlags.isSet(flags, 2)) {
                clearImageCache();
            }
            if (BitFlags.isSet(flags, 4)) {
                EmbeddedData.reload(2, null);
                BrowseItem.clearAll();
            }
            if (BitFlags.isSet(flags, 8)) {
                requestRepaint();
            }
            if (BitFlags.isSet(flags, 0x10)) {
                BrowseSettings.refreshTheme();
            }
        }
        return index;
    }

    // 应用颜色主题并刷新全部内容
    public final int applyColorThemeAll(int index) {
        return applyColorTheme(index, 31);
    }

    // 显示快捷键菜单
    private final void drawMenu(BrowseItem pageRef) {
        // Does nothing when there are no picker items or a popup is already open.
        if (CharPickerCanvas.items == null || pageRef.isPopupShown()) {
            return;
        }
        if (menu == null) {
            buildMenu();
        }
        // Centres the popup horizontally using the width of a fixed sample label; lastWidth is the
        // available width.
        pageRef.showPopup(null, (lastWidth - AddressUtil.stringWidth(mode, "1.国国国国国国国")) / 2,
                areaBounds[0] - 5, menu);
        requestRepaint();
    }

    // 初始化快捷键菜单：数字键及 * 和 # 键
    public final void buildMenu() {
        if (menu != null) {
            menu = null;
        }
        // Rebuilds the menu each time, so label and numbering changes take effect.
        menu = new Menu(12, -0x7d, this);
        // Walks v from -1048 to -1057, ten keys. -v-1000 gives 48 to 57, the ASCII codes of '0' to
        // '9', used both as the "n." prefix and as the key passed to keyToValue.
        for (int v = -1048; v > -1058; v--) {
            String label;
            // Keys with no label get no menu entry.
            if (!StringUtil.isEmpty(label = CharPickerCanvas.labelForValue((short) v))) {
                // 在标签前加上 "数字." 编号
                menu.addKeyItem(BrowseSettings.menuNumbering == 1 ? label
                        : StringUtil.concat(new String(new byte[]{
                        (byte) (-v - 1000), '.'}), label),
                        CharPickerCanvas.keyToValue((short) (-v - 1000), true), 0, null);
            }
        }
        // 星号键
        String starLabel = CharPickerCanvas.labelForValue((short) -1042);
        menu.addKeyItem(BrowseSettings.menuNumbering == 1 ? starLabel
                : StringUtil.concat(new String(new byte[]{'*', '.'}), starLabel),
                CharPickerCanvas.keyToValue('*', true), 0, null);
        // 井号键
        String hashLabel = CharPickerCanvas.labelForValue((short) -1035);
        menu.addKeyItem(BrowseSettings.menuNumbering == 1 ? hashLabel
                : StringUtil.concat(new String(new byte[]{'#', '.'}), hashLabel),
                CharPickerCanvas.keyToValue('#', true), 0, null);
    }

    // 判断url是否指向jar或jad文件
    public static boolean isDirectUrl(String url) {
        String[] exts = {".jar", ".jad"};
        for (int j = 0; !StringUtil.isEmpty(url) && j < exts.length; j++) {
            if (url.toLowerCase().indexOf(exts[j]) != -1) {
                return true;
            }
        }
        return false;
    }

    // 判断是否为jad或jar的MIME类型
    private static boolean isJarMime(String mime) {
        String typeStr = mime;
        if (StringUtil.isNotEmpty(mime)) {
            // Exact match after lowercasing, so a type with parameters after it does not match.
            if ((mime = typeStr.toLowerCase()).equals("text/vnd.sun.j2me.app-descriptor")
                    || mime.equals("application/java-archive")) {
                return true;
            }
        }
        return false;
    }

    // 保存对话框，确定默认文件名
    private final void showSaveDialog(BrowseItem pageRef, Object data) {
        String fileName = null;
        pageRef.saveData = data;
        byte[] title = AddressUtil.toBytes(StringTable
                .getString(86));
        boolean addExtension = false;
        // File name source: SaveInfo.fileName if present, else element 3 of a String array when
        // non-empty, else the default name, string 518.
        if (pageRef.saveData instanceof SaveInfo) {
            fileName = ((SaveInfo) pageRef.saveData).fileName;
        } else {
            if (pageRef.saveData == null || !(pageRef.saveData instanceof String[])) {
                fileName = StringTable.getString(518);
            } else {
                String[] links = (String[]) pageRef.saveData;
                if (links.length > 3 && links[3] != null
                        && links[3].length() > 0) {
                    fileName = links[3];
                    // When normalizeUrl changes the name, for example "game.jar" becoming
                    // "game_jar", the form shows an extra warning.
                    if (!(fileName = normalizeUrl(fileName))
                            .equals(links[3])) {
                        addExtension = true;
                    }
                } else {
                    fileName = StringTable.getString(518);
                }
            }
        }
        buildSaveForm(pageRef, title, AddressUtil.toBytes(fileName),
                "ext:dwsave", addExtension);
    }

    /**
     * 需要时把jar/jad名字中的"."替换成"_"
     */
    public static String normalizeUrl(String url) {
        // Only jar/jad URLs on devices that hide that extension are changed; every dot is
        // replaced, so "my.app.jad" becomes "my_app_jad".
        if (DeviceInfo.hidesJarExtension() && isDirectUrl(url)) {
            try {
                url = url.replace('.', '_');
            } catch (Exception ex) {
            }
            return url;
        }
        return url;
    }

    public final void pickUploadFile() {
        showList(2, 0);
    }

    // 生成保存文件的表单页面
    private void buildSaveForm(BrowseItem pageRef, byte[] title,
                                 byte[] fileName, String ref, boolean showWarning) {
        // The form lives in a child BrowseItem; if opening the child fails the form is still built
        // and shown.
        BrowseItem pageRef2 = new BrowseItem(this);
        WebPage newPage = WebPage.create();
        newPage.setColumns(1);
        newPage.isForm = true;
        // Form type 7 marks this as the save form.
        newPage.setKind(7);
        pageRef2.setPage(newPage);
        try {
            pageRef.openChild(pageRef2);
        } catch (Exception ex) {
        }
        int curY = 0;
        WebPage taskPage = newPage;
        try {
            taskPage.url = ref;
            taskPage.resetForm();
            taskPage.beginBlock();
            taskPage.appendBytes(title);

            // 文件名输入框
            taskPage.appendChars(StringTable.getString(100)
                    .toCharArray());
            byte[] fieldName = AddressUtil.toBytes("dwfn");
            // The field sits one font line plus 4 pixels down.
            curY += AddressUtil.getFontHeight(mode) + 4;

            final int col2Width = 0x400;
            taskPage.addTextField(0, fieldName, null, fileName,
                    lastWidth, curY, col2Width, 1, 0, false, false, false, false);

            // 保存目录选择
            taskPage.appendChars(StringTable.getString(519).toCharArray());
            int selectId = taskPage.addForm(AddressUtil.toBytes(ref), 1, 0, null, null);
            byte[] urlField = AddressUtil.toBytes("dwurl");
            // Page saves use savedPageDirectory as the default directory and downloads use
            // downloadDirectory; a root of "/" is shown as string 520.
            String saveDir = ref.equals("ext:pagesave") ? DownloadController.savedPageDirectory :
                    DownloadController.downloadDirectory;
            byte[] dirBytes = AddressUtil.toBytes(saveDir == "/"
                    ? StringTable.getString(520) : saveDir);
            taskPage.addOption(selectId, urlField, urlField, dirBytes, dirBytes, null, -1, lastWidth,
                    curY, 2, 0);
            // The submit button is named "down" and its caption is the title bytes decoded as
            // UTF-8.
            taskPage.addSubmit(selectId, "down", new String(title,
                    "UTF-8"), mode);

            // 红色提示信息
            final String warningColor = "color:#f00;";
            taskPage.setStyle(warningColor);
            taskPage.newLine();
            taskPage.newLine();
            taskPage.appendChars(StringUtil.concat("  ", StringTable.getString(540))
                    .toCharArray());
            taskPage.newLine();
            if (showWarning) {
                taskPage.setStyle(warningColor);
                taskPage.appendChars(StringUtil.concat(StringTable.getString(526),
                        StringTable.getString(527)).toCharArray());
                taskPage.newLine();
            }
            taskPage.setStyle(warningColor);
            taskPage.appendChars(StringTable.getString(544)
                    .toCharArray());
            taskPage.newLine();
            taskPage.setStyle(warningColor);
            taskPage.appendChars(StringTable.getString(541)
                    .toCharArray());
            taskPage.newLine();
            taskPage.setStyle(warningColor);
            taskPage.appendChars(StringTable.getString(542)
                    .toCharArray());
            taskPage.newLine();
            taskPage.setStyle(warningColor);
            taskPage.appendChars(StringTable.getString(543)
                    .toCharArray());
            taskPage.newLine();
            // The form must be ended and completed before it is shown; an exception leaves a
            // partly built form.
            taskPage.endForm();
            taskPage.finish();
        } catch (Exception ex) {
        }
        pageRef2.setCommand(null, leftBar);
        requestRepaint();
    }

    /**
     * 保存页面或保存下载内容
     */
    public final void handleSave(WebPage targetPage) {
        // "ext:pagesave" selects list variant 1; any other form URL selects 0.
        if (targetPage.url.equals("ext:pagesave")) {
            showList(1, 1);
        } else {
            showList(1, 0);
        }
    }

    /**
     * 处理保存表单的提交结果
     */
    private final void handleSaveResult(WebPage resultRef) {
        BrowseItem pageObj = getActivePage();
        WebPage p1 = pageObj.getCurrentPage();
        // Acts only while the current page is the download save form built by buildSaveForm.
        if (p1.url != "ext:dwsave") {
            return;
        }
        try {
            // When showPage accepts the saved data with the submitted form, the form is released,
            // state 2 is set and all download tasks start.
            if (saveDownloads(getPendingData().saveData, resultRef)) {
                release();
                setState(2);
                ((DownloadController) currentPage.panel).persistAndRefresh();
            }
        } catch (Exception ex) {
            // An exception whose message is "exist" shows the file-exists notice; any other
            // failure shows the generic error dialog.
            if (ex.toString().trim().equals("java.lang.Exception: exist")) {
                showScreen(StringTable.getString(523), null); // 文件已存在
            } else {
                showError();
            }
        }
    }

    public final void showError() {
        // Two-line dialog from strings 521 and 522, titled with string 524.
        getActivePage().showDialog(new String[]{StringTable.getString(521)
                , StringTable.getString(522)}, 1, StringTable.getString(524));
        requestRepaint();
    }

/*
 * Browser canvas that turns encoded download links into download tasks and manages a lazily
 * created download tab plus the app's shutdown. Link strings with the prefixes "ext:uc_dw:",
 * "ext:uc_dw_batch:", "ext:add_dl/" and "ext:dl_by_netdisk:" are parsed into string arrays.
 * doDownload then either posts a netdisk request or renders a local prompt page, and the batch
 * path renders a checkbox form whose submission saveDownloads turns into DownloadController tasks.
 * currentPage, pages, pageState and currentIndex are shared tab state that setState creates and
 * updates. The static platform fields and settings feed the request parameters.
 */
	/**
	 * Turns submitted save-dialog data into tasks according to its runtime type. A SaveInfo
	 * becomes one task with a looked-up path. A String[] becomes one task, renamed from the form's
	 * "dwfn" field when that field is set. A String[][] is a batch filtered by checkbox. Returns
	 * true when at least one task was queued.
	 */
	private boolean saveDownloads(Object dialogData, WebPage currentPage) {
		setState(1);
		if (this.currentPage == null) return false;
		if (dialogData instanceof SaveInfo) {
			SaveInfo download = (SaveInfo) dialogData;
			String[] fullPath = Encoder.lookupItem(download.url, download.pageUrl);
			DownloadController.addTask(fullPath, DownloadController.downloadDirectory, download);
			return true;
		}
		if (dialogData instanceof String[]) {
			if (currentPage != null) {
				String[][] uclx = currentPage.getFormValues();
				dialogData = setDisplayName(PageLoader.getValue(uclx[0], uclx[1], "dwfn"), dialogData);
			}
			DownloadController.addTask((String[]) dialogData, DownloadController.downloadDirectory, null);
			return true;
		}
		if (!(dialogData instanceof String[][]) || currentPage == null) return false;
		boolean added = false;
		Exception err = null;
		String[][] uclx = currentPage.getFormValues();
		// Checkbox fields are named file0, file1 and so on, matching showSavePage, so for idx 2
		// the field "file2" is read; an empty value means the box was left unticked and the row is
		// skipped.
		for (int idx = 0; idx < ((String[][]) dialogData).length; idx++) {
			try {
				if (!PageLoader.getValue(uclx[0], uclx[1], StringUtil.concat("file", new StringBuffer().append("").append(idx).toString())).equals("")) {
					DownloadController.addTask(((String[][]) dialogData)[idx], DownloadController.downloadDirectory, null);
					added = true;
				}
			} catch (Exception e) {
				// Only the first exception is kept, and the loop goes on, so one failing file does
				// not stop the others from being queued.
				err = err == null ? e : err;
			}
		}
		if (err != null) {
			String errMsg = err.toString().trim();
			// An exception whose text is exactly "java.lang.Exception: exist" gets its own
			// message; any other failure shows the generic error.
			if (errMsg.equals("java.lang.Exception: exist")) {
				showScreen(StringTable.getString(418), null);
			} else {
				showError();
			}
		} else if (!added) {
			showScreen(StringTable.getString(419), null);
		}
		return added;
	}

	/**
	 * Writes newName into slot 3 of the item, the slot drawDownloadPrompt shows as the file name.
	 * The same array is mutated in place and returned. An empty or null name, or any exception,
	 * leaves the item unchanged.
	 */
	private static Object setDisplayName(String newName, Object dialogData) {
		if (newName != null && newName.length() > 0) {
			String[] dlItem = (String[]) dialogData;
			if (dlItem.length < 3) return dialogData;
			try {
				if (dlItem[3] != newName) {
					dlItem[3] = newName;
				}
			} catch (Exception e) {}
			return dialogData;
		}
		return dialogData;
	}

	/**
	 * Closes the active view (the save form, a child of the tab, goes back to the tab) and drops
	 * the pending payload and attachment references before calling DeviceInfo.cleanup.
	 */
	public final void release() {
		getActivePage().closeScreen();
		requestRepaint();
		if (getPendingData() != null) {
			getPendingData().saveData = null;
			getPendingData().attachment = null;
		}
		DeviceInfo.collectGarbage();
	}

	/**
	 * Stores the key as the pending attachment, which openFile later writes to disk, then submits
	 * data to the active page under the "ext:ds" action.
	 */
	private void saveSessionData(byte[] data, byte[] sessionKey) {
		getPendingData().attachment = sessionKey;
		byte[] sessionInfo = AddressUtil.toBytes(StringTable.getString(19));
		buildSaveForm(getActivePage(), sessionInfo, data, "ext:ds", false);
	}

	/**
	 * Uses the form's "dwfn" field as the file name and saves the pending attachment bytes under
	 * the download directory.
	 */
	final void openFile(WebPage path) {
		String[][] uclx = path.getFormValues();
		String fullPath = PageLoader.getValue(uclx[0], uclx[1], "dwfn");
		DownloadController dc = new DownloadController(this);
		dc.saveBytes(DownloadController.downloadDirectory, fullPath, getPendingData().attachment);
	}

	/**
	 * The maximum length comes from the device with 512 as the requested size; the constraint 4 is
	 * TextField.URL. All commands are routed back to this screen.
	 */
	private final void showUrlInputBox() {
		int maxUrlLength = DeviceInfo.getInstance().getMaxInputSize(512);
		TextBox input = new TextBox(StringTable.getString(559), "", maxUrlLength, TextField.URL);
		input.addCommand(goCommand);
		input.addCommand(pasteSoftKeyCommand);
		input.addCommand(clearCommand);
		input.addCommand(pasteCommand);
		input.addCommand(okCommand);
		input.setCommandListener(this);
		display.setCurrent(input);
	}

	/**
	 * Mode 0 lets the netdisk shortcut apply and adds a back link to the prompt.
	 */
	public final void startDownload(BrowseItem currentPage, String[] args) {
		doDownload(currentPage, args, (byte) 0);
	}

	/**
	 * Mode 0 comes from startDownload; mode 1 comes from ext:uc_dw links and direct image
	 * downloads. Any exception is swallowed, so a malformed item silently produces nothing.
	 */
	private void doDownload(BrowseItem currentPage, String[] args, byte downloadMode) {
		try {
			BrowseItem tempPage = currentPage == null ? getActivePage() : currentPage;
			// The seven slots mean shorter inputs leave trailing fields null; for example, the
			// six-element array from downloadImage leaves slot 6 null.
			String[] cloneArgs = new String[7];
			System.arraycopy(args, 0, cloneArgs, 0, args.length);
			String[] dlItem = Encoder.createItem(cloneArgs[0], cloneArgs[1], cloneArgs[2], cloneArgs[3], cloneArgs[4], cloneArgs[5], cloneArgs[6]);
			String[] linkItem = dlItem;
			// The shortcut needs all of these: mode 0, a special URL or type, navigation status 1,
			// a second server, netdisk enabled and fewer than 2 cache failures. Otherwise the
			// local prompt is shown.
			boolean bypassConfirm = downloadMode == 0 && (isDirectUrl(args[0]) || isJarMime(args[5])) && NaviDataManager.status == 1 && StringUtil.isNotEmpty(NaviDataManager.servers[1]) && BrowseSettings.netdiskEnabled && CacheRequest.failCount < 2;
			if (bypassConfirm) {
				BrowserScreen page = this;
				String[] file = linkItem;
				if (file != null) {
					// Encodes the same choices the prompt page would show as label/action UTF
					// pairs: download via wap, optional add-to-manager, netdisk and back. They are
					// Base64-encoded and escaped into client_data.
					ByteArrayOutputStream hidden = new ByteArrayOutputStream();
					DataOutputStream ds = new DataOutputStream(hidden);
					if (isDirectUrl(file[0]) || isJarMime(file[5])) {
						ds.writeUTF(StringTable.getString(101));
					} else {
						ds.writeUTF(StringTable.getString(1));
					}
					ds.writeUTF(StringUtil.concat("ext:dwbywap:", "||", file[0]));
					if (DeviceInfo.hasDownloadManager()) {
						ds.writeUTF(StringTable.getString(19));
						ds.writeUTF(joinParams("ext:add_dl/", file));
					}
					ds.writeUTF(StringTable.getString(577));
					ConnectionRegistry.getInstance();
					String cookie = ConnectionRegistry.getCookie(file[0]);
					// Produces "url||cookie|x|", where x is file[1]; downloadFromNetdisk reads
					// fields 0 and 3 after splitting on "|", which hold the url and file[1] when
					// the empty field between the two bars is kept.
					ds.writeUTF(StringUtil.concat("ext:dl_by_netdisk:", file[0], "||", cookie, "|", new StringBuffer().append(file[1]).append("|").toString()));
					ds.writeUTF(StringTable.getString(102));
					ds.writeUTF("ext:back");
					char[] charCode = Base64Codec.encode(hidden.toByteArray());
					String udl = StringUtil.escape(new String(charCode));
					String lang = "2052";
					String fileName = FileHandle.getFileName(StringUtil.escape(file[3]));
					String fileExtension = "";
					// The extension is everything after the first dot, so "a.tar.gz" gives
					// "tar.gz"; a name without a dot gives an empty extension.
					if (StringUtil.isNotEmpty(fileName) && fileName.indexOf('.') != -1) {
						fileExtension = fileName.substring(fileName.indexOf('.') + 1);
					}
					if (fileExtension == null) {
						fileExtension = "";
					}
					String[] params = new String[] { "ucparam_fr", "ucparam_pf", "ucparam_ve", "client_data", "caller", "request_id", "request_type", "language", "resource_type", "resource_name", "resource_url", "extra_info" };
					String[] values = new String[] { platform, platformVersion, productVersion, udl, "uc-java", "0", "0", lang, fileExtension, file[3], file[0], new StringBuffer().append("size:").append(file[6]).toString() };
					// The request goes to "t:wsr|" plus the second navigation server, in a type 3
					// context page based on the target tab (tempPage).
					String url2 = StringUtil.concat("t:wsr", "|", NaviDataManager.servers[1]);
					Object[] actionData = PageLoader.buildRequest(url2, 1, 0, "UTF-8", null, 1, 0, params, values, null, null, null);
					Object[] postData = PageLoader.buildContext(tempPage, 3, PageLoader.createPage(3));
					page.dispatchRequest(actionData, postData);
				}
			} else {
				// Without the shortcut, a standalone prompt page is built and placed on the target
				// tab.
				WebPage page = WebPage.create();
				page.setPageType(1);
				drawDownloadPrompt(page, dlItem, (byte) 0);
				tempPage.setPage(page);
			}
			requestRepaint();
		} catch (Exception e) {}
	}

	/**
	 * Renders the title, the bold file name from slot 3, and then one link per action. linkFlags
	 * records which links were drawn and is passed to appendFooter: 3 for a special item or 5
	 * otherwise, OR 8 for a plain add link, or OR 32 for the promo add link. For example, an
	 * ordinary item with a download manager gives 5|8 = 13.
	 */
	private void drawDownloadPrompt(WebPage output, String[] dlData, byte downloadMode) {
		try {
			String fileName = dlData[3];
			output.beginBody();
			output.beginParagraph();
			output.setTitle(StringTable.getString(86));
			output.appendText(" ".toCharArray());
			String fontWeight = "font-weight:bold;";
			output.setStyle(fontWeight);
			String fileColon = StringUtil.concat(StringTable.getString(100), ": ");
			output.appendText(fileColon.toCharArray());
			output.appendText(fileName.toCharArray());
			output.newLine();
			String urlTag = null;
			short linkFlags = 0;
			if (isDirectUrl(dlData[0]) || isJarMime(dlData[5])) {
				urlTag = StringTable.getString(101);
				linkFlags = 3;
			} else {
				urlTag = StringTable.getString(1);
				linkFlags = 5;
			}
			output.appendText("  ".toCharArray());
			// Both branches link to the same "ext:dwbywap:" target; only a special item with promo
			// enabled gets the extra label suffix.
			if (!isDirectUrl(dlData[0]) && !isJarMime(dlData[5]) || !DeviceInfo.isPromoEnabled()) {
				String dlLink = StringUtil.concat("ext:dwbywap:", "||", dlData[0]);
				output.beginLink(dlLink, null);
				output.setStyle(WebPage.linkStyle);
				output.appendText(urlTag.toCharArray());
				output.endLink();
			} else {
				String dlLink = StringUtil.concat("ext:dwbywap:", "||", dlData[0]);
				output.beginLink(dlLink, null);
				output.setStyle(WebPage.linkStyle);
				urlTag = StringUtil.concat(urlTag, StringTable.getString(111));
				output.appendText(urlTag.toCharArray());
				output.endLink();
			}
			output.newLine();
			if (DeviceInfo.hasDownloadManager()) {
				String tagName = StringTable.getString(19);
				String plusTag = "  ";
				output.appendText(plusTag.toCharArray());
				String dlLink;
				if (!DeviceInfo.isPromoEnabled() || !isDirectUrl(dlData[0]) && !isJarMime(dlData[5])) {
					dlLink = joinParams("ext:add_dl/", dlData);
					output.beginLink(dlLink, null);
					output.setStyle(WebPage.linkStyle);
					output.appendText(tagName.toCharArray());
					output.endLink();
					linkFlags = (short) (linkFlags | 8);
				} else {
					linkFlags = (short) (linkFlags | 32);
					dlLink = joinParams("ext:add_dl/", dlData);
					output.beginLink(dlLink, null);
					output.setStyle(WebPage.linkStyle);
					tagName = StringUtil.concat(tagName, StringTable.getString(112));
					output.appendText(tagName.toCharArray());
					output.endLink();
				}
				output.newLine();
			}
			// Only mode 0 gets a back link.
			if (downloadMode == 0) {
				String backTag = StringTable.getString(102);
				output.appendText("  ".toCharArray());
				output.beginLink("ext:back", null);
				output.setStyle(WebPage.linkStyle);
				output.appendText(backTag.toCharArray());
				output.endLink();
			}
			getSettings();
			NaviDataManager.appendFooter(output, linkFlags);
			output.finish();
			output.layout();
		} catch (Exception e) {}
	}

	/**
	 * Escapes each item and joins them after the prefix with "||" and no trailing separator. For
	 * example, "ext:add_dl/" with {"a","b"} gives "ext:add_dl/a||b" when escaping leaves them
	 * unchanged. A null array returns null.
	 */
	public static String joinParams(String prefix, String[] items) {
		if (items == null) {
			return null;
		}
		StringBuffer buffer = new StringBuffer((items.length << 1) + 1);
		buffer.append(prefix);
		for (int i = 0; i < items.length; i++) {
			buffer.append(StringUtil.escape(items[i])).append(i == items.length - 1 ? "" : "||");
		}
		return buffer.toString();
	}

	/**
	 * Strips the "ext:add_dl/" prefix and splits on "||"; each field is unescaped (joinParams
	 * escaped it).
	 */
	private static String[] parseAddDownload(String data) {
		String[] fields = StringUtil.split(data.substring("ext:add_dl/".length()), "||", true);
		for (int i = 0; i < fields.length; i++) {
			try {
				fields[i] = Encoder.decode(fields[i], "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		return fields;
	}

	/**
	 * A raw string shorter than the prefix makes substring throw, which leaves encoded null and
	 * returns without a download.
	 */
	private void handleUcDownload(BrowseItem context, String raw) {
		if (StringUtil.isEmpty(raw)) return;
		String encoded = null;
		try {
			encoded = raw.substring("ext:uc_dw:".length());
		} catch (Exception ex) {}
		if (StringUtil.isEmpty(encoded)) return;
		String[] item;
		if ((item = parseDownloadItem(encoded)) == null) {
			return;
		}
		doDownload(context, item, (byte) 1);
	}

	/**
	 * Splits on "|" and rejects the item when the first field is empty. It copies at most the
	 * first 4 fields into a 6-slot array and then swaps slots 1 and 3, so "u|n|r|p" becomes {u, p,
	 * r, n, null, null}.
	 */
	private static String[] parseDownloadItem(String encoded) {
		String[] item = new String[6];
		String[] fields;
		if (StringUtil.isEmpty((fields = StringUtil.split(encoded, "|", true))[0])) {
			return null;
		}
		int len = fields.length;
		int i = 0;
		while (4 >= len && i < len || 4 < len && i < 4) {
			item[i] = fields[i];
			i++;
		}
		String tmpItem;
		tmpItem = item[3];
		item[3] = item[1];
		item[1] = tmpItem;
		return item;
	}

	/**
	 * Entries are separated by "^" and unparsable ones are dropped. An entry with both slot 2 and
	 * slot 3 null is replaced by Encoder.lookupItem.
	 */
	private void handleBatchDownload(BrowseItem context, String raw) {
		if (StringUtil.isEmpty(raw)) return;
		String encoded = null;
		try {
			encoded = raw.substring("ext:uc_dw_batch:".length());
		} catch (Exception exx) {}
		if (StringUtil.isEmpty(encoded)) return;
		String[] entries;
		if ((entries = StringUtil.split(encoded, "^", true)) == null) {
			return;
		}
		Vector parsedEntries = new Vector();
		for (int i = 0; i < entries.length; i++) {
			String[] item;
			if ((item = parseDownloadItem(entries[i])) != null) {
				parsedEntries.addElement(item);
			}
		}
		String[][] batch = new String[parsedEntries.size()][];
		boolean needsManualRevision = false;
		for (int i = 0; i < parsedEntries.size(); i++) {
			batch[i] = (String[]) parsedEntries.elementAt(i);
			if (batch[i][2] == null && batch[i][3] == null) {
				batch[i] = Encoder.lookupItem(batch[i][0], batch[i][1]);
			}
			// The name in slot 3 is normalized; if that changes it, the form shows an extra notice
			// that names were revised.
			if (batch[i].length > 3 && StringUtil.isNotEmpty(batch[i][3])) {
				String rebuiltUrl = normalizeUrl(batch[i][3]);
				if (!rebuiltUrl.equals(batch[i][3])) {
					batch[i][3] = rebuiltUrl;
					needsManualRevision = true;
				}
			}
		}
		String title = StringTable.getString(86);
		String action = "ext:dwsave";
		showSavePage(context, title, action, needsManualRevision, batch);
	}

	/**
	 * Builds a modal type 1 page in display mode 7 as a child of context, with its form posting to
	 * action. Only a String[][] payload gets a body, and that payload is kept on context.saveData
	 * alongside the form. Exceptions are swallowed.
	 */
	private void showSavePage(BrowseItem context, String title, String action, boolean needsManualRevision, Object payload) {
		try {
			byte[] fieldName;

			BrowseItem destination = new BrowseItem(this);
			WebPage wp = WebPage.create();
			wp.setPageType(1);
			wp.modal = true;
			wp.setKind(7);
			destination.setPage(wp);
			try {
				context.addChild(destination);
			} catch (Exception e) {}
			wp.setTitle(title);
			wp.setUrl(action);
			if (payload instanceof String[][]) {
				context.saveData = payload;
				wp.beginBody();
				wp.beginParagraph();
				// Field height is the font height plus 4.
				int height = AddressUtil.getFontHeight(mode) + 4;
				String urlLabel = StringTable.getString(519);
				int style = wp.addForm(AddressUtil.toBytes(action), 1, 0, null, null);
				wp.appendText(urlLabel.toCharArray());
				fieldName = AddressUtil.toBytes("dwurl");
				String dir;
				// The download directory is prefilled, except that a bare "/" is replaced by a
				// fixed prompt string.
				byte[] promptLabel = AddressUtil.toBytes("/".equals(dir = DownloadController.downloadDirectory) ? StringTable.getString(520) : dir);
				wp.addTextField(style, fieldName, fieldName, promptLabel, promptLabel, null, -1, lastWidth, height, 2, 0);
				wp.newLine();
				String fileClusterTitle = StringTable.getString(43);
				String filesLabel = StringUtil.concat(fileClusterTitle, ":");
				wp.appendText(filesLabel.toCharArray());
				wp.newLine();
				// One checkbox per batch entry, named file0 up to fileN-1 and labelled with its
				// slot 3 name, matching the names saveDownloads reads.
				for (int i = 0; i < ((String[][]) payload).length; i++) {
					String name = StringUtil.concat("file", new StringBuffer().append("").append(i).toString());
					wp.addCheckbox(style, name, name, name);
					wp.appendText(((String[][]) payload)[i][3]);
					wp.newLine();
				}
				wp.addSubmit(style, "down", title, mode);
				String style1 = "color:#f00;";
				wp.setStyle(style1);
				wp.newLine();
				wp.newLine();
				wp.newLine();
				String downloadTitle = StringTable.getString(540);
				wp.appendText(StringUtil.concat("  ", downloadTitle).toCharArray());
				wp.newLine();
				if (needsManualRevision) {
					wp.setStyle(style1);
					wp.appendText(StringUtil.concat(StringTable.getString(526), StringTable.getString(527)).toCharArray());
					wp.newLine();
				}
				wp.setStyle(style1);
				wp.appendText(StringTable.getString(544).toCharArray());
				wp.newLine();
				wp.finish();
				wp.layout();
			}
			destination.showWith(null, exitButton);
			requestRepaint();
		} catch (Exception e) {}
	}

	/**
	 * Command 0 opens the save dialog, looking the item up when slots 2 and 3 are both null; if
	 * the lookup throws, the original args are kept. Command 1 opens args[0]. Other values do
	 * nothing.
	 */
	public final void handleCommand(BrowseItem currentPage, String[] args, byte command) {
		switch (command) {
		case 0:
			String[] actionData = args;
			try {
				if (actionData[2] == null && actionData[3] == null) {
					actionData = Encoder.lookupItem(actionData[0], actionData[1]);
				}
			} catch (Exception localException) {}
			showSaveDialog(currentPage, actionData);

			return;
		case 1:
			openLink(args[0]);
			break;
		}
	}

	/**
	 * Works only on a focused element of a non-local page whose tag is an image or tag 14. It
	 * sends a "uclx" command with the page URL and either img_url or link_url. A local link URL
	 * aborts the request.
	 */
	private final void downloadCurrentLink() {
		BrowseItem activePage = getActivePage();
		if (activePage == null) {
			return;
		}

		WebPage page = activePage.getPage();
		if (page == null) {
			return;
		}

		int pos = page.selectedIndex;
		if (pos != -1 && page.url != null && !Encoder.isLocalUrl(page.url)) {
			byte[] tag = WebPage.getTokenBytes(page.currentItem, pos);
			if (!WebPage.isImageTag(tag[0]) && tag[0] != 14) {
				return;
			}
			Vector keysKvp = new Vector();
			Vector valuesKvp = new Vector();

			keysKvp.addElement("command");
			valuesKvp.addElement("uclx");
			keysKvp.addElement("page_url");
			valuesKvp.addElement(page.url);
			String link = page.getLinkUrl(); // 链接地址
			byte[] tagContent = (byte[]) ((Object[]) page.getEntries(page.currentItem, page.selectedIndex).elementAt(0))[0];
			// For images, an image URL of 4 characters or fewer falls back to the link URL.
			if (WebPage.isImageTag(tagContent[0])) {
				link = page.getImageUrl(); // 图片地址
				if (link == null || link.length() <= 4) {
					link = page.getLinkUrl();
				}
				if (link != null) {
					keysKvp.addElement("img_url");
					valuesKvp.addElement(link);
				}
			} else if (link != null) {
				if (Encoder.isLocalUrl(link)) {
					keysKvp.removeAllElements();
					valuesKvp.removeAllElements();
					return;
				}
				keysKvp.addElement("link_url");
				valuesKvp.addElement(link);
			}
			// Direct pages also send wap_direct plus the cookies of the target and of the page.
			if (page.isDirect()) {
				keysKvp.addElement("wap_direct");
				valuesKvp.addElement("");
				ConnectionRegistry.getInstance();
				String cookie = ConnectionRegistry.getCookie(link);
				if (WebPage.isImageTag(tagContent[0])) {
					keysKvp.addElement("img_cookie");
					valuesKvp.addElement(cookie);
				} else {
					keysKvp.addElement("link_cookie");
					valuesKvp.addElement(cookie);
				}
				ConnectionRegistry.getInstance();
				cookie = ConnectionRegistry.getCookie(page.url);
				keysKvp.addElement("page_cookie");
				valuesKvp.addElement(cookie);
			}
			// Keys and values were appended in pairs, so the copied arrays line up index by index.
			String[] keys = new String[keysKvp.size()];
			String[] values = new String[valuesKvp.size()];
			keysKvp.copyInto(keys);
			valuesKvp.copyInto(values);
			Object[] xuser = PageLoader.buildParams(keys, values);
			Object[] postData = PageLoader.buildContext(activePage, 0, PageLoader.createPage(0));
			dispatchRequest(xuser, postData);
			return;
		}
	}

	/**
	 * Parses the string built in doDownload and sends a direct "uclx" request using items[0] as
	 * link_url and items[3] as page_url.
	 */
	private final void downloadFromNetdisk(String urlParam, BrowseItem context) {
		String url = urlParam.substring(urlParam.indexOf("ext:dl_by_netdisk:") + "ext:dl_by_netdisk:".length());
		String[] items = StringUtil.split(url, "|", true);
		ConnectionRegistry.getInstance();
		String cookie = ConnectionRegistry.getCookie(items[0]);
		Object[] xuser = PageLoader.buildParams(new String[]{"wap_direct","command","link_url","page_url","link_cookie"}, new String[]{"","uclx",items[0],items[3],cookie});
		Object[] postData = PageLoader.buildContext(context, 0, PageLoader.createPage(0));
		dispatchRequest(xuser, postData);
	}

	/**
	 * Chooses the target the same way as downloadCurrentLink. A direct page gets a local mode 1
	 * prompt for {link, page URL}. Otherwise a "download" command is sent with the page URL as
	 * referer, or an empty referer when the page URL is null.
	 */
	private final void downloadImage() {
		BrowseItem currentPage = getActivePage();
		if (currentPage == null) return;
		WebPage page = currentPage.getPage();
		if (page == null) return;
		byte[] tag = WebPage.getTokenBytes(page.currentItem, page.selectedIndex);
		if (!WebPage.isImageTag(tag[0]) && tag[0] != 14) return;
		String link;
		Vector attrs = page.getEntries(page.currentItem, page.selectedIndex);
		byte[] tagContent = (byte[]) ((Object[]) attrs.elementAt(0))[0];
		if (WebPage.isImageTag(tagContent[0])) { // 图片
			link = page.getImageUrl();
			if (link == null || link.length() <= 4) {
				link = page.getLinkUrl();
			}
		} else {
			link = page.getLinkUrl(); // 链接地址
		}
		if (Encoder.isLocalUrl(link)) return;

		if (page.isDirect()) { // 直接下载
			String[] param = new String[]{link, page.url, null, null, null, null};
			doDownload(currentPage, param, (byte) 1);
			return;
		}

		String referer = page.url;
		if (link == null) {
			return;
		}
		Object[] xuser = PageLoader.buildParams(new String[]{"command","url","ref"}, new String[]{"download",link,referer == null ? "" : referer});
		WebPage emptyPage = PageLoader.createPage(0);
		Object[] postData = PageLoader.buildContext(this.getActivePage(), 0, emptyPage);
		this.dispatchRequest(xuser, postData);
		return;
	}

	private final void showHomePage() {
		setState(0);
	}

	/**
	 * Creates the download tab on first use with a blank page and a DownloadController handler.
	 * Action 2 shows a message when pageState is 0 and otherwise acts as 0. A tab that existed
	 * before this call is refreshed with tabIndex 1 before being added to pages, and it is added
	 * only once. Action 0 selects the last tab.
	 */
	private void setState(int action) {
		boolean tabExists = true;
		if (currentPage == null) {
			currentPage = new BrowseItem(this, (byte) 8);
			WebPage blankTab = WebPage.create();
			blankTab.setPageType(1);
			DownloadController myDownloadController = new DownloadController(this, currentPage);
			myDownloadController.attach(blankTab);
			currentPage.setHandler(myDownloadController);
			currentPage.setPage(blankTab);
			tabExists = false;
		}
		if (action == 2) {
			if (pageState == 0) {
				showScreen(StringTable.getString(528), this);
				return;
			}
			action = 0;
		}
		if (pageState != 0) {
			pageState = (byte) action;
			if (items.indexOf(currentPage) == -1) {
				if (tabExists) {
					DownloadController.tabIndex = 1;
					((DownloadController) currentPage.panel).yieldAndRefresh();
				}
				items.addElement(currentPage);
			}
		}
		if (action == 0) {
			activeIndex = items.size() - 1;
		}
		requestRepaint();
	}

	private final void showMainMenu() {
		showList(0, 0);
	}

	/**
	 * Opens a type 7 tab, registers it through handlePageUpdate, and lets a FileBrowser for the
	 * given tab and mode drive its list page.
	 */
	private void showList(int tabIdx, int modeToSet) {
		BrowseItem newTab = new BrowseItem(this, (byte) 7);
		handlePageUpdate(newTab);
		WebPage listPage = WebPage.create();
		FileBrowser menu = new FileBrowser(this, newTab, tabIdx, modeToSet);
		menu.attach(listPage);
		newTab.setHandler(menu);
	}

	/**
	 * Switches between mode 0 and the saved mode, persists the change and shows one of five
	 * messages. For example, saved mode 3 shows message 149, so savedMode must lie between 0 and
	 * 4.
	 */
	private void toggleMode() {
		BrowseSettings.currentMode = BrowseSettings.currentMode == 0 ? BrowseSettings.savedMode : 0;
		BrowseSettings.save();
		int msgIdx = 0;
		int[] txtCodes = new int[]{146,147,148,149,150};
		if (BrowseSettings.currentMode == 0) {
			msgIdx = 0;
		} else {
			msgIdx = BrowseSettings.savedMode;
		}
		showScreen(StringTable.getString(txtCodes[msgIdx]), null);
	}

	private void exitApp() {
		AddressUtil.init();
		rebuildLayout();
		recalcLayout();
	}

	/**
	 * destroyed is set first so a later pauseApp skips a second shutdown; the finally block calls
	 * notifyDestroyed even when shutdown throws.
	 */
	private void destroyApp() {
		destroyed = true;
		try {
			shutdown(true);
		} catch (Exception ex) {
		} finally {
			webClient.notifyDestroyed();
		}
	}

	public final void pauseApp() {
		if (!destroyed) {
			OpenConnections.closeAll();
			shutdown(false);
		}
	}

	/**
	 * Flushes the record cache, saves tasks, stops ads, saves entries, closes connections and
	 * releases resources, in that order.
	 */
	public void shutdown(boolean isDestroy) {
		RecordStoreCache.getInstance().closeStores();
		updateHomePage(isDestroy);
		AdTimer.stop();
		AdTimer.cancel();
		EntryTable.getInstance().save();
		ConnectionRegistry.getInstance().close();
		ResourceManager.release();
	}

	/**
	 * Saves tasks only once the download tab exists; the flag is passed straight through to
	 * saveTasks.
	 */
	public final void updateHomePage(boolean onlyCancel) {
		if (currentPage != null) {
			DownloadController.saveTasks(DownloadController.tasks, onlyCancel);
		}
	}

	/**
	 * Builds the navigation page: navigation data, shortcuts, then a menu with history and help
	 * links. The url variable is reused to hold each link's label text. Exceptions are swallowed.
	 */
	public final void drawHelpMenu(WebPage page) {
		try {
			page.setUrl("ext:lp:lp_navi");
			page.setKind(14);
			page.navStyle = 2;
			page.setNavigable(true);
			getSettings();
			NaviDataManager.appendNavigation(page);
			getSettings();
			NaviDataManager.appendShortcuts(page);
			page.beginBlock();
			String url = "ext:lp:lp_history";
			String style = WebPage.linkStyle;
			page.beginLink(url, null);
			page.setStyle(style);
			url = StringTable.getString(47);
			page.appendText(url.toCharArray());
			page.endLink();
			page.newLine();
			url = "ext:lp:lp_help";
			page.beginLink(url, null);
			page.setStyle(style);
			url = StringTable.getString(4);
			page.appendText(url.toCharArray());
			page.endLink();
			page.layout();
		} catch (Exception e) {}
	}

/*
 * Builds the browser's internal pages as WebPage objects and manages its URL lists and calls out
 * to the platform. Message-style pages (selection, info, OMA details) start from newCanvas, which
 * sets up layout and colours and opens nested containers. applyHeight then appends a height-sized
 * row, closes the containers and calls finish, so every page begun with newCanvas must end with
 * applyHeight. The SMS form and the settings form are built separately, then attached to the
 * active BrowseItem or written into a page the caller supplies. Static fields screenWidth,
 * contentTop and halfHeight are shared sizing inputs for every page built here. addRecent and addHistory
 * keep capped, duplicate-free URL lists, and platformRequest turns webClient results into exit or
 * help-screen decisions.
 */
/**
 * Receives commands from the TextBox that showInputBox creates, because it registers itself as
 * that box's CommandListener.
 */
	/**
	 * Creates a kind-1 page at the ext:msg address with style bits 1, 2 and 4 set, text colour
	 * from palette slot 149, and a div, table and full-width padded row opened. The containers
	 * stay open; applyHeight closes them.
	 */
	public static WebPage newCanvas() {
		WebPage p;
		(p = WebPage.create()).setKind(1);
		p.styleFlags |= 1;
		p.styleFlags |= 2;
		p.styleFlags |= 4;
		p.setLayout(7);
		p.setWidthLimit(screenWidth);
		p.setMargins(screenWidth, 0);
		p.setUrl("ext:msg");
		p.setTextColor(BrowseSettings.colors[149]);
		p.beginBlock();
		p.beginTable();
		p.beginRow();
		p.setStyle("width:100%;padding:5px 8px");
		p.endRow();
		return p;
	}

	/**
	 * Closes the open content, adds a row whose CSS height fills the space between contentTop and
	 * halfHeight, and finishes the page. When the page is wider than 256, the height is scaled by
	 * 256/pageWidth. Example: halfHeight 400, contentTop 40 and pageWidth 320 give h = 360, then (360 <<
	 * 8) / 320 = 288, minus 5 = 283px. At width 256 or less the same inputs give 355px. Integer
	 * division truncates.
	 */
	public static void applyHeight(WebPage p) {
		p.endSection();
		int h = halfHeight - contentTop;
		if (p.contentWidth > 256) {
			h = (h << 8) / p.contentWidth - 5;
		} else {
			h -= 5;
		}
		p.setStyle(new StringBuffer().append("height: ").append(h)
				.append("px").toString());
		p.endRow();
		p.endSection();
		p.endSection();
		p.endSection();
		p.finish();
	}

	/**
	 * Builds a message page listing each string on its own line in palette colour 150. A null
	 * array gives no list rows, and a null title falls back to string 65. When the active item has
	 * status -127, two checkboxes and a traffic summary follow the list.
	 */
	public final WebPage buildSelectionPage(String[] items, String title) {
		WebPage p;
		(p = newCanvas()).setTitle(title == null ? StringTable.getString(65)
				: title);
		String s = new StringBuffer().append("color:#")
				.append(Integer.toHexString(BrowseSettings.colors[150]))
				.toString();
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				p.setStyle(s);
				p.addText(items[i].toCharArray());
				p.newLine();
			}
		}
		String line = s;
		WebPage p2 = p;
		BrowseItem currentItem = getActivePage();
		// Each checkbox passes the UTF-8 bytes of its ext: key as name and as both values. If the
		// encoding is unavailable, the remaining controls are skipped, but applyHeight still
		// finishes the page.
		if (currentItem.status == -127) {
			try {
				byte[] saveKey;
				p2.addCheckbox(
						0,
						saveKey = "ext:sbh_save_browsing".getBytes("UTF-8"), saveKey,
						saveKey, 18, 18, BrowseSettings.saveChecked, false, false,
						false);
				p2.setStyle(line);
				p2.addLabel(StringTable.getString(420));
				p2.newLine();

				byte[] clearKey;
				p2.addCheckbox(0,
						clearKey = "ext:sbh_clear_browsed".getBytes("UTF-8"), clearKey, clearKey,
						18, 18, BrowseSettings.clearChecked, false, false,
						false);
				p2.setStyle(line);
				p2.addLabel(StringTable.getString(426));
				p2.newLine();

				p2.setStyle(line);
				String summary;
				// The summary label is added only when trafficSummary returns non-empty text.
				if (!StringUtil
						.isEmpty(summary = NaviDataManager.trafficSummary())) {
					p2.addLabel(summary);
				}
			} catch (UnsupportedEncodingException e) {
			}
		}
		applyHeight(p);
		return p;
	}

	/**
	 * The exit page (status -127: keep the open pages, clear the visited ones) as a form over the
	 * tab; its OK sends -61 (save as chosen, then exit), cancel just closes it.
	 */
	private void showExitPage() {
		BrowseItem item = getActivePage();
		item.setStatus(-127);
		item.showForm(buildSelectionPage(null, null), null, null, StringTable.getString(22), (byte) -61, null,
				StringTable.getString(102), (byte) -1, null);
	}

	/**
	 * Builds a centred two-line message page. Both labels use palette colour 150, and endSection
	 * separates them.
	 */
	public static WebPage buildInfoPage() {
		WebPage p = newCanvas();
		int c = BrowseSettings.colors[150];
		p.setTitle(StringTable.getString(65));
		p.setStyle("text-align:center;");
		p.doLegacyInlineStyle();
		String s = new StringBuffer().append("color:#")
				.append(Integer.toHexString(c)).append(";").toString();
		p.setStyle(s);
		p.addLabel(StringTable.getString(405));
		p.endSection();
		p.setStyle(s);
		p.addLabel(StringTable.getString(406));
		applyHeight(p);
		return p;
	}

	/**
	 * Opens a numeric-only TextBox (constraint 2) pre-filled with the current
	 * AdTimer.refreshSeconds. Its maximum length is 100 scaled by DeviceInfo.
	 */
	private final void showPollIntervalBox() {
		int width = DeviceInfo.getInstance().getMaxInputSize(100);
		TextBox box;
		(box = new TextBox(StringTable.getString(463),
				String.valueOf(AdTimer.refreshSeconds), width, TextField.NUMERIC)).addCommand(intervalCommand);
		box.addCommand(cancelCommand2);
		box.setCommandListener(this);
		display.setCurrent(box);
	}

	/**
	 * Appends one line: left text (a single space when null), then right text followed by a link
	 * to "ext:cp:" plus right, then string 331. With right "123" the link is "ext:cp:123". right
	 * must not be null. The colour style is set again before each text run.
	 */
	private static void appendCpLink(WebPage dest, String left, String right,
			int column) {
		char[] blank = { ' ' };
		dest.setStyle(new StringBuffer().append("color:#")
				.append(Integer.toHexString(column)).append(";").toString());
		dest.addText(left == null ? blank : left.toCharArray());
		dest.setStyle(new StringBuffer().append("color:#")
				.append(Integer.toHexString(column)).append(";").toString());
		dest.addText(right.toCharArray());
		dest.addLink(new StringBuffer().append("ext:cp:").append(right)
				.toString(), null);
		dest.setStyle(new StringBuffer().append("color:#")
				.append(Integer.toHexString(column)).append(";").toString());
		dest.addText(StringTable.getString(331).toCharArray());
		dest.endForm();
		dest.newLine();
	}

	/**
	 * Appends a two-part line in colour col and turns each null part into a single space.
	 */
	private static void appendRow(WebPage dest, String line, String right,
			int col) {
		char[] blank = { ' ' };
		dest.setStyle(new StringBuffer().append("color:#")
				.append(Integer.toHexString(col)).append(";").toString());
		dest.addText(line == null ? blank : line.toCharArray());
		dest.setStyle(new StringBuffer().append("color:#")
				.append(Integer.toHexString(col)).append(";").toString());
		dest.addText(right == null ? blank : right.toCharArray());
		dest.newLine();
	}

	/**
	 * Builds an SMS form page with a number field (max 25 chars, prefilled with num) and a message
	 * field (max 1024, prefilled with body). It then installs the page on the active item with the
	 * cancelmp command. The hidden url field is added only when url has text. Any exception thrown
	 * before setPage leaves the active item's page unchanged.
	 */
	private final void sendSms(String num, String body, String url) {
		try {
			BrowseItem currentItem = getActivePage();
			WebPage p;
			(p = WebPage.create()).setKind(1);
			p.setUrl("ext:sms");
			p.beginBlock();
			p.beginForm();
			p.setTitle(StringTable.getString(64));
			int formId = p.addForm(AddressUtil.toBytes("ext:sms"), 0, 0, null, null);
			p.addText(StringTable.getString(59).toCharArray());
			p.newLine();
			p.addInput(formId, "ext:num", null, num, null, mode, 1, 25,
					-1, 1, 4, false);
			p.addText(StringTable.getString(60).toCharArray());
			p.newLine();
			p.addInput(formId, "txt", null, body, null, mode, 4, 1024,
					-1, 2, 1, false);
			if (StringUtil.isNotEmpty(url)) {
				p.addHidden(AddressUtil.toBytes("url"), null,
						AddressUtil.toBytes(url), formId);
			}
			p.addSubmit(formId, "send", StringTable.getString(61), mode);
			p.newLine();
			p.addText(StringTable.getString(65).toCharArray());
			p.newLine();
			p.addText(StringTable.getString(121).toCharArray());
			p.endBlock();
			p.finish();
			currentItem.setPage(p);
			currentItem.setCommand(backItem, null);
			requestRepaint();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Clears pageIn and refills it as the settings form. Every control is named with
	 * AddressUtil.encode of a numeric key string. Radio groups follow one pattern: an addImageRow
	 * carrying the key, one option per label whose value is the index as bytes and which is
	 * checked when the matching BrowseSettings field equals that index, then endGroup(0). An
	 * exception ends the build early and skips finish, leaving the page partly filled.
	 */
	private final void buildSettingsPage(WebPage pageIn) {
		try {
			WebPage page;
			(page = pageIn).clear();
			// Row height is the font's measured height plus 4, and bar width leaves 6 pixels of
			// the content width.
			int padding = AddressUtil.getFontHeight(pageIn.font) + 4;
			int barWidth = pageIn.contentWidth - 6;
			page.beginBlock();
			page.beginForm();
			page.setTitle(StringTable.getString(254));

			int bgColor = BrowseSettings.colors[3];
			new StringBuffer().append("background-color:#")
					.append(Integer.toHexString(bgColor)).append(";");

			// Each beginSection starts a titled section that a later endBlock closes.
			getSettings().beginSection(page, StringTable.getString(319), 1);
			page.addLabel(StringTable.getString(235));
			page.newLine();
			byte[] n;
			page.addImageRow(0, n = AddressUtil.toBytes("1"), n, barWidth,
					padding, false, false, false);
			String[] sizeLabels = { StringTable.getString(236),
					StringTable.getString(237), StringTable.getString(238) };
			for (int i = 0; i < 3; i++) {
				page.addRadioOption(0, AddressUtil.toBytes(sizeLabels[i]), String
						.valueOf(i).getBytes(), null,
						BrowseSettings.fontIndex == i);
			}
			page.endGroup(0);
			page.newLine();
			page.addLabel(StringTable.getString(248));
			page.newLine();
			page.addImageRow(0, n = AddressUtil.toBytes("2"), n, barWidth,
					padding, false, false, false);
			sizeLabels = new String[] { StringTable.getString(259), "8K", "15K",
					"25K", "50K", "100K", "200K" };
			for (int i = 0; i < 7; i++) {
				page.addRadioOption(0, AddressUtil.toBytes(sizeLabels[i]), String
						.valueOf(i).getBytes(), null,
						BrowseSettings.sizeIndex == i);
			}
			page.endGroup(0);
			page.newLine();
			page.addLabel(StringTable.getString(239));
			page.newLine();
			page.addImageRow(0, n = AddressUtil.toBytes("3"), n, barWidth,
					padding, false, false, false);
			sizeLabels = new String[] { StringTable.getString(240),
					StringTable.getString(241), StringTable.getString(242),
					StringTable.getString(243), StringTable.getString(244) };
			for (int i = 0; i < 5; i++) {
				page.addRadioOption(0, AddressUtil.toBytes(sizeLabels[i]), String
						.valueOf(i).getBytes(), null,
						BrowseSettings.cacheIndex == i);
			}
			page.endGroup(0);
			page.newLine();
			// The options for key "4" appear only on high-resolution devices.
			if (DeviceInfo.hasHighRes()) {
				page.addLabel(StringTable.getString(262));
				page.newLine();
				page.addImageRow(0, n = AddressUtil.toBytes("4"), n, barWidth,
						padding, false, false, false);
				sizeLabels = new String[] { StringTable.getString(263),
						StringTable.getString(264) };
				for (int i = 0; i < 2; i++) {
					page.addRadioOption(0, AddressUtil.toBytes(sizeLabels[i]),
							String.valueOf(i).getBytes(), null,
							BrowseSettings.dnsIndex == i);
				}
				page.endGroup(0);
				page.newLine();
			}
			page.addCheckbox(0, n = AddressUtil.toBytes("6"), n, n, 18, 18,
					BrowseSettings.imageEnabled, false, false, false);
			page.addLabel(StringTable.getString(253));
			page.newLine();
			page.addCheckbox(0, n = AddressUtil.toBytes("7"), n, n, 18, 18,
					BrowseSettings.jsEnabled == 1, false, false, false);
			page.addLabel(StringTable.getString(270));
			page.newLine();
			page.addCheckbox(0, n = AddressUtil.toBytes("8"), n, n, 18, 18,
					BrowseSettings.cssEnabled == 1, false, false, false);
			page.addLabel(StringTable.getString(258));
			page.newLine();
			// Checkbox "33" is ticked when sortMode is odd, so both 1 and 3 show as checked.
			if (DeviceInfo.hasSound()) {
				page.addCheckbox(0, n = AddressUtil.toBytes("9"), n, n, 18, 18,
						BrowseSettings.autoCheck == 1, false, false, false);
				page.addLabel(StringTable.getString(404));
				page.newLine();
				page.addCheckbox(0, n = AddressUtil.toBytes("33"), n, n, 18, 18,
						BrowseSettings.sortMode % 2 == 1, false, false, false);
				page.addLabel(StringTable.getString(452));
				page.newLine();
			}
			// Unlike the other groups, these option values are 1 and 2, matched against
			// encodingIndex i + 1.
			if (EntryTable.getInstance().isSupported()) {
				page.addLabel(StringTable.getString(284));
				page.newLine();
				page.addImageRow(0, n = AddressUtil.toBytes("10"), n, barWidth,
						padding, false, false, false);
				sizeLabels = new String[] { StringTable.getString(285),
						StringTable.getString(286) };
				for (int i = 0; i <= 1; i++) {
					page.addRadioOption(0, AddressUtil.toBytes(sizeLabels[i]),
							String.valueOf(i + 1).getBytes(), null,
							BrowseSettings.encodingIndex == i + 1);
				}
				page.endGroup(0);
				page.newLine();
			}
			page.addLabel(StringTable.getString(407));
			page.newLine();
			page.addImageRow(0, n = AddressUtil.toBytes("11"), null, barWidth,
					padding, false, false, false);
			sizeLabels = new String[] { StringTable.getString(408),
					StringTable.getString(409), StringTable.getString(410),
					StringTable.getString(411), StringTable.getString(412),
					StringTable.getString(413), StringTable.getString(414),
					StringTable.getString(415), StringTable.getString(416) };
			for (int i = 0; i < 9; i++) {
				page.addRadioOption(0, AddressUtil.toBytes(sizeLabels[i]), String
						.valueOf(i).getBytes(), null,
						BrowseSettings.uaIndex == i);
			}
			page.endGroup(0);
			page.newLine();
			page.endBlock();

			getSettings().beginSection(page, StringTable.getString(320), 1);
			page.addLabel(StringTable.getString(256));
			page.newLine();
			page.addImageRow(0, n = AddressUtil.toBytes("14"), n, barWidth,
					padding, false, false, false);
			// The loop bound comes from the array length, so adding a label here adds an option
			// without other changes.
			sizeLabels = new String[] { StringTable.getString(260),
					"PHONE UA", "OPENWAVE", "OPERA" };
			for (int i = 0; i < sizeLabels.length; i++) {
				page.addRadioOption(0, AddressUtil.toBytes(sizeLabels[i]), String
						.valueOf(i).getBytes(), null,
						BrowseSettings.proxyIndex == i);
			}
			page.endGroup(0);
			page.newLine();
			page.addCheckbox(0, n = AddressUtil.toBytes("15"), n, n, 18, 18,
					BrowseSettings.sslMode != 0, false, false, false);
			page.addLabel(StringTable.getString(265));
			page.newLine();
			page.addInput(
					0,
					n = AddressUtil.toBytes("16"),
					n,
					AddressUtil
							.toBytes(StringUtil.isEmpty(BrowseSettings.homeUrl) ? StringTable
									.getString(289) : BrowseSettings.homeUrl),
					null, barWidth, padding, 64, 1, 1, 0);
			page.addLabel(StringTable.getString(290));
			page.newLine();
			page.setStyle("color:#F00;");
			page.addLabel(StringTable.getString(291));
			page.newLine();
			page.addLabel(StringTable.getString(292));
			page.newLine();
			page.addInput(
					0,
					n = AddressUtil.toBytes("17"),
					n,
					AddressUtil
							.toBytes(StringUtil
									.isEmpty(BrowseSettings.searchEngineUrl) ? StringTable
									.getString(293)
									: BrowseSettings.searchEngineUrl), null,
					barWidth, padding * 3, 1024, 2, 1, 0);
			page.addLabel(StringTable.getString(294));
			page.newLine();
			page.setStyle("color:#F00;");
			page.addLabel(StringTable.getString(295));
			page.newLine();
			if (DeviceInfo.hasSecureSupport()) {
				page.addLabel(StringTable.getString(249));
				page.newLine();
				page.addImageRow(0, n = AddressUtil.toBytes("18"), n, barWidth,
						padding, false, false, false);
				sizeLabels = new String[] { "100K", "300K", "600K", "5M" };
				// out-of-range stored values fall back to the second option
				byte imgQ = (BrowseSettings.imageQuality
						% sizeLabels.length == BrowseSettings.imageQuality ? BrowseSettings.imageQuality
						: (byte) 1);
				for (int i = 0; i < sizeLabels.length; i++) {
					page.addRadioOption(0, AddressUtil.toBytes(sizeLabels[i]),
							String.valueOf(i).getBytes(), null, imgQ == i);
				}
				page.endGroup(0);
				page.newLine();
			}
			// The ad group "19" needs both secure support and storage, and it closes with endGroup
			// but no newLine.
			if (DeviceInfo.hasSecureSupport()
					&& DeviceInfo.hasStorage()) {
				page.addLabel(StringTable.getString(570));
				page.newLine();
				sizeLabels = new String[] { StringTable.getString(571),
						StringTable.getString(572), StringTable.getString(573) };
				page.addImageRow(0, n = AddressUtil.toBytes("19"), n, barWidth,
						padding, false, false, false);
				for (int i = 0; i < sizeLabels.length; i++) {
					page.addRadioOption(0, AddressUtil.toBytes(sizeLabels[i]),
							String.valueOf(i).getBytes(), null,
							BrowseSettings.adIndex == i);
				}
				page.endGroup(0);
			}
			page.addCheckbox(0, n = AddressUtil.toBytes("20"), n, n, 18, 18,
					BrowseSettings.keyboardMode == 1, false, false, false);
			page.addLabel(StringTable.getString(261));
			page.newLine();
			page.endBlock();

			getSettings().beginSection(page, StringTable.getString(321), 1);
			page.addCheckbox(0, n = AddressUtil.toBytes("21"), n, n, 18, 18,
					BrowseSettings.isSmartLayout(), false, false, false);
			page.addLabel(StringTable.getString(250));
			page.newLine();
			page.addCheckbox(0, n = AddressUtil.toBytes("22"), n, n, 18, 18,
					BrowseSettings.isSearchEnabled(), false, false, false);
			page.addLabel(StringTable.getString(251));
			page.newLine();

			page.addLabel(StringTable.getString(266));
			page.newLine();
			page.addImageRow(0, n = AddressUtil.toBytes("23"), n, barWidth,
					padding, false, false, false);
			sizeLabels = new String[] { StringTable.getString(267),
					StringTable.getString(268) };
			for (int i = 0; i < 2; i++) {
				page.addRadioOption(0, AddressUtil.toBytes(sizeLabels[i]), String
						.valueOf(i).getBytes(), null,
						BrowseSettings.proxyType == i);
			}
			page.endGroup(0);
			page.newLine();
			page.addCheckbox(0, n = AddressUtil.toBytes("24"), n, n, 18, 18,
					BrowseSettings.soundEnabled, false, false, false);
			page.addLabel(StringTable.getString(252));
			page.newLine();
			// Checkbox "25" is shown ticked when scrollEnabled is false, so its meaning is
			// inverted relative to the field.
			page.addCheckbox(0, n = AddressUtil.toBytes("25"), n, n, 18, 18,
					!BrowseSettings.scrollEnabled, false, false, false);
			page.addLabel(StringTable.getString(257));
			page.newLine();
			if (DeviceInfo.supportsDownload()) {
				page.addCheckbox(0, n = AddressUtil.toBytes("26"), n, n, 18, 18,
						BrowseSettings.autoLoad, false, false, false);
				page.addLabel(StringTable.getString(269));
				page.newLine();
			}
			page.addCheckbox(0, n = AddressUtil.toBytes("27"), n, n, 18, 18,
					BrowseSettings.confirmExit, false, false, false);
			page.addLabel(StringTable.getString(271));
			page.newLine();
			page.endBlock();
			getSettings().beginSection(page, StringTable.getString(272), 1);
			page.addLabel(StringTable.getString(273));
			page.newLine();
			page.addImageRow(0, n = AddressUtil.toBytes("28"), n, barWidth,
					padding, false, false, false);
			sizeLabels = new String[] { StringTable.getString(274),
					StringTable.getString(275), StringTable.getString(276) };
			for (int i = 0; i < 3; i++) {
				page.addRadioOption(0, AddressUtil.toBytes(sizeLabels[i]), String
						.valueOf(i).getBytes(), null,
						BrowseSettings.startPage == i);
			}
			page.endGroup(0);
			page.newLine();
			page.addLabel(StringTable.getString(277));
			page.newLine();
			page.addImageRow(0, n = AddressUtil.toBytes("29"), n, barWidth,
					padding, false, false, false);
			sizeLabels = new String[] { StringTable.getString(278),
					StringTable.getString(279), StringTable.getString(280) };
			for (int i = 0; i < 3; i++) {
				page.addRadioOption(0, AddressUtil.toBytes(sizeLabels[i]), String
						.valueOf(i).getBytes(), null,
						BrowseSettings.cookieMode == i);
			}
			page.endGroup(0);
			page.newLine();
			page.addCheckbox(0, n = AddressUtil.toBytes("30"), n, n, 18, 18,
					BrowseSettings.vibrate, false, false, false);
			page.addLabel(StringTable.getString(281));
			page.newLine();
			page.addCheckbox(0, n = AddressUtil.toBytes("31"), n, n, 18, 18,
					BrowseSettings.fullscreen, false, false, false);
			page.addLabel(StringTable.getString(283));
			page.newLine();
			page.endSection();
			page.endBlock();

			page.finish();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Moves url to the front of recent and keeps at most ten entries. Empty URLs are ignored, and
	 * a URL already at index 0 leaves the list untouched. Example: [a, b, c] plus c gives [c, a,
	 * b]; [a, b, c] plus d gives [d, a, b, c]. Only the first match is removed, so the list gains
	 * at most one element per call, and one trim keeps it at ten.
	 */
	protected static void addRecent(String url, Vector recent) {
		if (StringUtil.isEmpty(url)) {
			return;
		}
		int i = 0;
		int k = recent.size();
		while (i < k) {
			if (url.equals((String) recent.elementAt(i))) {
				if (i == 0) {
					return;
				}
				recent.removeElementAt(i);
				break;
			}
			i++;
		}
		recent.insertElementAt(url, 0);
		if (recent.size() > 10) {
			recent.removeElementAt(recent.size() - 1);
		}
	}

	/**
	 * Records a visited page in AdTimer.entries. The URL is page.url, or r when page or its
	 * URL is null. Empty URLs, "t:" URLs, local URLs and command URLs are skipped. The title falls
	 * back to the URL when getTitle fails or is empty, and the entry type is element 0 of the int
	 * array stored in attributes[9] (0 without a page).
	 */
	public static void addHistory(WebPage page, String r) {
		Vector vector = AdTimer.entries;
		String page2;
		if (!StringUtil.isEmpty(page2 = (page == null || page.url == null) ? r
				: page.url)
				&& !page2.startsWith("t:")
				&& !Encoder.isLocalUrl(page2)
				&& !page2.startsWith("http://command/command=")) {
			String title = null;
			PageData entry;
			try {
				title = page.getTitle();
			} catch (Exception e) {
			}
			(entry = new PageData()).title = StringUtil.isEmpty(title) ? page2 : title;
			entry.url = page2;
			entry.type = page == null ? 0 : (byte) ((int[]) page.attributes[9])[0];
			// Walks backwards so removals do not shift indexes still to be checked, dropping every
			// earlier entry with the same URL.
			for (int i = vector.size() - 1; i >= 0; i--) {
				PageData existing;
				if ((existing = (PageData) vector.elementAt(i)) != null
						&& existing.url != null && existing.url.equals(entry.url)) {
					vector.removeElementAt(i);
				}
			}
			// Below the cap the entry is simply appended; at the cap the oldest entry at index 0
			// is dropped first. With 20 entries, a new URL leaves 20 entries and the newest is
			// last.
			if (vector.size() < maxHistory) {
				vector.addElement(entry);
				return;
			} else {
				vector.removeElementAt(0);
			}
			vector.addElement(entry);
		}
	}

	/**
	 * Asks the platform to handle url and destroys the app only when the request reports 1 and
	 * DeviceInfo.shouldExit agrees.
	 */
	public final void openLink(String url) {
		int result;
		if ((result = platformRequest(url)) == 1) {
			if (DeviceInfo.shouldExit()) {
				destroyApp();
			}
		}
	}

	/**
	 * Shows screen 120 when the request failed (2), or when it returned 1 and
	 * DeviceInfo.shouldShowHelp is true.
	 */
	public final void handlePlatformUrl(String url) {
		int result;
		if ((result = platformRequest(url)) == 2
				|| (result == 1 && DeviceInfo.shouldShowHelp())) {
			showScreen(StringTable.getString(120), null);
		}
	}

	/**
	 * Closes both shared streams and clears the references, so later code sees null rather than
	 * closed streams.
	 */
	public static void releaseResources() {
		AddressUtil.closeAll(AddressUtil.streamA, AddressUtil.streamB);
		AddressUtil.streamA = null;
		AddressUtil.streamB = null;
	}

	// 1 or 0 from the platform request, 2 when the request failed
	private final int platformRequest(String url) {
		// Catching Throwable also covers errors raised inside webClient, which all map to result
		// 2.
		try {
			if (webClient.platformRequest(url)) {
				return 1;
			}
			return 0;
		} catch (Throwable t) {
		}
		return 2;
	}

	/**
	 * A null displayable means the switch goes back to whatever is current on the display.
	 */
	public final void showScreen(String id, Displayable displayable) {
		AddressUtil.switchTo(display, id, displayable == null ? display
				.getCurrent() : displayable);
	}

	public final void goTo(String id) {
		showScreen(id, null);
	}

	public final void goToIfIdle(String id) {
		if (toastState == 0) {
			showScreen(id, null);
		}
	}

	public final void showHelp2() {
		showScreen(StringTable.getString(72), null);
	}

	public final void showCredits() {
		showScreen(StringTable.getString(74), null);
	}

	/**
	 * With an active text selection, the selected text becomes the SMS body; otherwise the active
	 * page's URL is shared through setSubtitle.
	 */
	private void openCurrentPage() {
		if (TextSelector.getInstance().isActive()) {
			sendSms(null, TextSelector.getInstance().takeSelectedText(), null);
			return;
		}
		BrowseItem currentItem = getActivePage();
		setSubtitle(currentItem.getPage().url);
	}

	/**
	 * Builds "url suffix" as the SMS body and uses a default address when url is empty, so the SMS
	 * form always gets non-empty text.
	 */
	public final void setSubtitle(String url) {
		StringBuffer bookmark;
		(bookmark = new StringBuffer()).append(
				StringUtil.isEmpty(url) ? "http://wap.browser.example" : url).append(" ")
				.append("(Demo\u6d4f\u89c8\u5668)");
		sendSms(null, bookmark.toString(), null);
	}

	/**
	 * Stops any load in progress and, when naviStale is 1, reactivates navigation and resets the
	 * flag before opening the help address at index 0.
	 */
	public final void showLpHelp() {
		BrowseItem currentItem;
		if ((currentItem = getActivePage()) != null) {
			if (currentItem.isLoading()) {
				currentItem.stop();
			}
		}
		if (naviStale == 1) {
			activateNavigation();
			naviStale = 0;
		}
		openUrlAt("ext:lp:lp_help", 0);
	}

	/**
	 * Stores dlInfo for buildOmaPage. A missing record or URL clears the active page's content;
	 * otherwise the screen switches to mode -110.
	 */
	public final void setPageInfo(SaveInfo dlInfo) {
		list = dlInfo;
		if (dlInfo == null || dlInfo.url == null
				|| dlInfo.url.length() == 0) {
			getActivePage().clearContent();
			StringTable.getString(499);
		} else {
			applyMode((byte) -110);
		}
	}

	/**
	 * Builds the OMA details page as label/value rows through writeEntry. When list is null, only
	 * the heading row appears. The size row uses integer division, so 5000 bytes shows as 5000 /
	 * 1024 = "4k".
	 */
	public final WebPage buildOmaPage() {
		WebPage page;
		(page = newCanvas()).setUrl("ext:OMA");
		page.setTitle(StringTable.getString(489));
		page.beginForm();
		writeEntry(page, StringTable.getString(490), null);
		if (list != null) {
			writeEntry(page, StringTable.getString(491), list.title);
			writeEntry(page, StringTable.getString(492), list.version);
			writeEntry(page, StringTable.getString(493),
					new StringBuffer().append(list.size / 1024).append("k")
							.toString());
			writeEntry(page, StringTable.getString(494), list.vendor);
			writeEntry(page, StringTable.getString(495), list.url);
			writeEntry(page, StringTable.getString(496), list.host);
			writeEntry(page, StringTable.getString(497), null);
			writeEntry(page, StringTable.getString(498), null);
		}
		page.endSection();
		applyHeight(page);
		requestRepaint();
		return page;
	}

/*
 * Drives a tabbed browser canvas: it keeps the open BrowseItem tabs in items, remaps keys when the
 * screen is rotated, slides a tab-bar strip in and out, and shows a timed message box. Memory
 * pressure is checked through isAllowed, which falls into dispatchKey to free resources in rising
 * steps. Tab-bar state is the pair animState and pendingAction: setMode picks a target,
 * handleCommand reacts to keys in each state, and paintItems moves the offset each frame until the
 * slide ends. The message box is a small state machine in toastState, driven by showToast,
 * paintToast and a shared Timer; many fields are static and so shared by every instance.
 */
    private static void writeEntry(WebPage sb, String label, String value) {
        // Emits one two-cell table row, label then value, setting the text colour before each
        // cell. A null value becomes a single space so the second cell still receives text.
        sb.setStyle("background-color:#" + Integer.toHexString(11908533) + ";");
        sb.beginRow();
        sb.setStyle("color:#" + Integer.toHexString(0) + ";");
        sb.appendText(label.toCharArray());
        sb.nextCell();
        sb.setStyle("color:#" + Integer.toHexString(0) + ";");
        sb.appendText(value == null ? " ".toCharArray() : value.toCharArray());
        sb.endRow();
    }

    /**
     * Does nothing on null; otherwise opens the save dialog for the active tab.
     */
    private void showItem(SaveInfo info) {
        if (info == null) {
            return;
        }
        showSaveDialog(getActivePage(), info);
    }

    public final boolean isAllowed(int keyCode) {
        // Returns true at once when memory is not low for this code; only under pressure does the
        // answer come from dispatchKey's staged recovery.
        return DeviceInfo.getInstance().isMemoryLow(keyCode) ? dispatchKey(keyCode) : true;
    }

    // 逐级释放资源，直到条件不再满足；全部失败后 8 秒内不再重试
    private boolean dispatchKey(int action) {
        // handled becomes true either when a tab frees memory or when the memory check passes
        // after a step.
        boolean handled = false;
        long now = System.currentTimeMillis();
        // Within 8000 ms of a full failure, refuse straight away without trying to free anything.
        if (retryPending && now - lastRetryTime < 8000L) {
            return false;
        }
        retryPending = false;
        // Levels 0 to 2 each free something. Level 3 frees nothing and just checks memory one last
        // time before the method gives up.
        int level = 0;
        while (true) {
            switch (level) {
                case 0: {
                    WebPage page = null;
                    try {
                        // Any exception here is swallowed, leaving page null, so a missing pending
                        // tab does not stop the cleanup that follows.
                        page = getPendingData().getCurrentPage();
                    } catch (Exception e) {
                    }
                    EmbeddedData.store(1, page);
                    EmbeddedData.store(2, null);
                    CacheRequest.clearCache();
                    DeviceInfo.collectGarbage();
                    break;
                }
                case 1: {
                    boolean released = false;
                    int size = items.size();
                    // Row 0 holds tab indices and row 1 each tab's page count. Row 0 of
                    // AddressUtil.sort's result gives the order in which tabs are asked to release
                    // memory.
                    int[][] sortedIndices = new int[2][size];

                    for (int idx = 0; idx < size; ++idx) {
                        BrowseItem item = (BrowseItem) items.elementAt(idx);
                        sortedIndices[0][idx] = idx;
                        sortedIndices[1][idx] = item.pages.size();
                    }

                    int[] indices = AddressUtil.sort(sortedIndices)[0];

                    for (int i = 0; i < indices.length; ++i) {
                        BrowseItem item = (BrowseItem) items.elementAt(indices[i]);
                        // The current tab is never asked to release memory; the loop stops at the
                        // first tab that reports success.
                        if (item != null && !item.equals(currentPage)) {
                            released = item.releaseMemory(action, level);
                            if (released) {
                                break;
                            }
                        }
                    }
                    handled = released;
                    break;
                }
                case 2:
                    clearImageCache();
                    WebPage.sharedCache.clear();
                    DeviceInfo.collectGarbage();
                    break;
                default:
                    break;
            }
            // The assignment inside the condition records a passed memory check as success. For
            // example, if clearing caches at level 0 is enough, the method returns true after one
            // pass.
            if (handled || (handled = !DeviceInfo.getInstance().isMemoryLow(action))) {
                return handled;
            }
            // Level 3 is the last level; getting past it means every step failed.
            if (level == 3) {
                break;
            }
            level++;
        }
        // Marks the failure so calls in the next 8 seconds return false without retrying.
        retryPending = true;
        lastRetryTime = System.currentTimeMillis();
        return handled;
    }

    public final boolean isFullscreenAllowed() {
        // Asks the memory gate about this fixed code before going fullscreen.
        return isAllowed(131072);
    }

    // 屏幕旋转时重新映射方向键与数字键
    public final int translateKey(int keyCode) {
        // No remap when not rotated. While text input or an open overlay or dialog (state 1) is
        // active, only keys other than digits, '#' and '*' are remapped, so typed characters keep
        // their face value.
        boolean remap;
        if (!rotated) {
            remap = false;
        } else if (InputMode.forScreen(this).isActive()
                || getActivePage().getOverlay() != null && getActivePage().getOverlay().state == 1
                || getActivePage().dialog != null && getActivePage().dialog.state == 1) {
            remap = !isNumericKey2(keyCode);
        } else {
            remap = true;
        }

        int translated = keyCode;
        if (remap) {
            // The two tables are inverses for the two rotations. With transform 5, '1' (49)
            // becomes '7' (55); otherwise '7' becomes '1'. '5' (53) is in neither table, so the
            // centre key stays put.
            if (transform == 5) {
                switch (keyCode) {
                    case 1:
                        translated = 2;
                        break;
                    case 2:
                        translated = 6;
                        break;
                    case 5:
                        translated = 1;
                        break;
                    case 6:
                        translated = 5;
                        break;
                    case 49:
                        translated = 55;
                        break;
                    case 50:
                        translated = 52;
                        break;
                    case 51:
                        translated = 49;
                        break;
                    case 52:
                        translated = 56;
                        break;
                    case 54:
                        translated = 50;
                        break;
                    case 55:
                        translated = 57;
                        break;
                    case 56:
                        translated = 54;
                        break;
                    case 57:
                        translated = 51;
                        break;
                    default:
                        break;
                }
            } else {
                switch (keyCode) {
                    case 1:
                        translated = 5;
                        break;
                    case 2:
                        translated = 1;
                        break;
                    case 5:
                        translated = 6;
                        break;
                    case 6:
                        translated = 2;
                        break;
                    case 49:
                        translated = 51;
                        break;
                    case 50:
                        translated = 54;
                        break;
                    case 51:
                        translated = 57;
                        break;
                    case 52:
                        translated = 50;
                        break;
                    case 54:
                        translated = 56;
                        break;
                    case 55:
                        translated = 49;
                        break;
                    case 56:
                        translated = 52;
                        break;
                    case 57:
                        translated = 55;
                        break;
                    default:
                        break;
                }
            }
        }

        // Outside text input and popups, a digit, '#' or '*' may be replaced by
        // CharPickerCanvas.keyToValue when picker items exist. -9999 means no mapping, and the key
        // falls through.
        if (isNumericKey2(translated) && !InputMode.forScreen(this).isActive()
                && !(getActivePage().getOverlay() != null && getActivePage().getOverlay().state == 1
                || getActivePage().dialog != null && getActivePage().dialog.state == 1)) {
            short result = CharPickerCanvas.items != null
                    ? CharPickerCanvas.keyToValue(translated, false) : (short) -9999;
            if (result != -9999) {
                return result;
            }
        }

        // Outside text input, codes 112 and 113 are turned into -7 and -6.
        if (!InputMode.forScreen(this).isActive()) {
            switch (translated) {
                case 112:
                    return -7;
                case 113:
                    return -6;
                default:
                    break;
            }
        }
        return translated;
    }

    private static boolean isNumericKey2(int keyCode) {
        // True only for '0' to '9' (48 to 57), '#' (35) and '*' (42).
        return (keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9)
                && keyCode != Canvas.KEY_POUND
                && keyCode != Canvas.KEY_STAR ? false : true;
    }

    /**
     * state[0] is a bitmask shared with the caller. Bit 4 is set whenever a key is acted on; bits
     * 1 and 2 track a pending first press that opens the bar.
     */
    private void handleCommand(int keyCode, int[] state) {
        BrowseItem activePage = getActivePage();

        // Keys are ignored while a dialog or a popup menu (the tab menu) is open, with fewer than
        // two tabs, or during text input.
        if (activePage.dialog != null
                && activePage.dialog.state == 1
                || activePage.popup != null && activePage.popup.state == 1) {
            return;
        }
        if (items.size() < 2 || InputMode.forScreen(this).isActive()) {
            return;
        }
        switch (animState) {
            case 0:
                switch (keyCode) {
                    case 1:
                    case 50:
                        // In the hidden state, key 1 or '2' only sets bit 1 unless bit 2 is
                        // already set. In that case it starts the slide-in and swaps bit 2 for bit
                        // 4.
                        if (BitFlags.isSet(state[0], 2)) {
                            state[0] |= 4;
                            state[0] &= ~2;
                            setMode((byte) 8, false);
                            addDirty(4);
                            break;
                        } else {
                            state[0] |= 1;
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 2:
                switch (keyCode) {
                    case -8:
                        break;
                    case 1:
                    case 50:
                        state[0] |= 4;
                        if (dirtyFlags != 0) {
                            addDirty(4);
                        }
                        break;
                    // With the bar shown, these keys step to the previous tab, the next lines step
                    // forward, 6/'8' starts the slide-out, and 8/'1'/'5' opens the tab menu.
                    case 2:
                    case 52:
                        selectPreviousPage();
                        state[0] |= 4;
                        addDirty(62);
                        break;
                    case 5:
                    case 51:
                    case 54:
                        selectNextPage();
                        state[0] |= 4;
                        dirtyFlags |= 62;
                        break;
                    case 6:
                    case 56:
                        state[0] |= 2;
                        setMode((byte) 16, false);
                        addDirty(4);
                        break;
                    case 8:
                    case 49:
                    case 53: {
                        int tabCount = items.size();
                        // tabWidth matches the bar's tab layout with a 2 px margin. For
                        // screenWidth 240 and 3 tabs: 10*238/33 = 72. remaining = 238 - 144 = 94,
                        // and with activeIndex 1, startX = 73 + 47 = 120, the middle of the active
                        // tab that gets the leftover width.
                        int tabWidth = tabCount == 2 ? (screenWidth - 2) / 2 : 10 * (screenWidth - 2) / (tabCount * 10 + 3);
                        int tabX = 1 + activeIndex * tabWidth;
                        int remaining = screenWidth - 2 - tabWidth * (tabCount - 1);
                        int startX = tabX + (remaining > 0 ? remaining >> 1 : 0);
                        int labelY = headerHeight / 2;
                        Menu menu = new Menu(2, 1, this);
                        addMenuCommands(menu, new int[]{24, 25});
                        activePage.showMenu(menu, startX, labelY);
                        state[0] |= 4;
                        addDirty(62);
                        break;
                    }
                    default:
                        state[0] |= 4;
                        setMode((byte) 0, false);
                        addDirty(4);
                        break;
                }
                break;
            case 4:
                // Any key other than those listed closes the bar, and so does -7, except on the
                // current page's tab.
                if (keyCode != 51
                        && keyCode != -1002
                        && keyCode != -1004
                        && keyCode != -1007
                        && keyCode != -1017
                        && keyCode != -8
                        && (!getActivePage().equals(currentPage)
                        || keyCode != -7)) {
                    setMode((byte) 0, false);
                    addDirty(4);
                }
                break;
            case 8:
                if (keyCode != 1 && keyCode != 50) {
                    break;
                }
                if (dirtyFlags != 0) {
                    addDirty(4);
                }
                state[0] |= 4;
                // Pressing key 1 or '2' during the slide-in drops the offset to -100, so
                // paintItems' next step finds it at or below -2 and switches straight to the shown
                // state.
                pendingAction = -100;
                break;
            default:
                break;
        }
        // Repaints only if the branches above marked something dirty.
        repaintIfDirty();
    }

    /**
     * Toggles the bar and repaints at once: the shown state starts sliding out, and state 4
     * closes.
     */
    public final void onAccept() {
        if (items.size() < 2 || InputMode.forScreen(this).isActive()) {
            return;
        }
        if (animState == BAR_SHOWN) {
            setMode((byte) 16, true);
        } else if (animState == BAR_SELECTING) {
            setMode((byte) 0, true);
        }
    }

    public final void setMode(byte target, boolean immediate) {
        if (items.size() < 2 || InputMode.forScreen(this).isActive()) {
            return;
        }
        // In bottom-like layouts no target ever slides: offsets stay 0, and target 8 or 16 jumps
        // straight to the shown or hidden state.
        boolean bottomLike = layoutMode == 2 || layoutMode == 1;
        switch (target) {
            case 0:
                // Hidden places the strip areaHeight - 7 below its resting position.
                pendingAction = bottomLike ? 0 : barBounds[1] - barBounds[0] - 7;
                animState = 0;
                break;
            case 2:
                // Target 2 takes effect only from the sliding-in state, which is how paintItems
                // ends a slide.
                if (animState == 8) {
                    pendingAction = bottomLike ? 0 : 1;
                    animState = BAR_SHOWN;
                }
                break;
            case 4:
                pendingAction = bottomLike ? 0 : 1;
                animState = BAR_SELECTING;
                break;
            case 8:
                // A slide-in starts only from the hidden state, at offset areaHeight - 5. With an
                // area height of 30: 25, then 15, 5, -5, and at -5 paintItems calls setMode(2),
                // which sets the offset to 1.
                if (animState == 0) {
                    animState = bottomLike ? (byte) 2 : (byte) 8;
                    pendingAction = bottomLike ? 0 : barBounds[1] - barBounds[0] - 5;
                }
                break;
            case 16:
                // Slide-out keeps the current offset; paintItems adds areaHeight / 3 per frame
                // until it reaches areaHeight - 4.
                animState = bottomLike ? (byte) 0 : (byte) 16;
                break;
            default:
                break;
        }

        if (immediate) {
            requestRepaint();
        }

    }

    private static void buildMenu(Menu p1, PageData pageData) {
        // Adds a submenu titled by string 331 under pageData, then five entries under it with
        // action codes 89 to 93.
        PageData pageData2 = p1.addItem(StringTable.getString(331), (byte) 0, pageData);
        p1.addItem(StringTable.getString(367), (byte) 89, pageData2);
        p1.addItem(StringTable.getString(332), (byte) 90, pageData2);
        p1.addItem(StringTable.getString(333), (byte) 91, pageData2);
        p1.addItem(StringTable.getString(334), (byte) 92, pageData2);
        p1.addItem(StringTable.getString(342), (byte) 93, pageData2);
    }

    private void paintItems(Painter painter) {
        int itemCount;
        // No tab bar is drawn for fewer than two tabs.
        if ((itemCount = items.size()) < 2) {
            return;
        }
        int barHeight = headerHeight;
        int count = items.size();
        // The active tab takes fixedWidth, so the row fills screenWidth - 4 exactly. For 240 px
        // and 3 tabs: tabWidth = 2360/33 = 71 and fixedWidth = 236 - 142 = 94.
        int tabWidth = itemCount == 2 ? (screenWidth - 4) / 2 : 10 * (screenWidth - 4) / (itemCount * 10 + 3);
        int fixedWidth = screenWidth - 4 - tabWidth * (itemCount - 1);
        int startX = 2;
        int maxWidth = pendingAction + 2;
        int width = screenWidth;
        int areaHeight = barBounds[1] - barBounds[0];
        String title = null;

        painter.translate(0, 0);

        int[] activeSkinColors;
        int skinIndexOffset;
        if (animState != BAR_SELECTING) {
            activeSkinColors = BrowseSettings.skinColors;
            skinIndexOffset = 79;
        } else {
            activeSkinColors = BrowseSettings.skinColors;
            skinIndexOffset = 93;
        }

        int[] normalColors = BrowseSettings.skinColors;
        int[] passiveColors = BrowseSettings.skinColors;

        painter.begin();
        painter.pushClip();
        painter.graphics.setColor(BrowseSettings.skinColors[131]);
        if (layoutMode == 2 || layoutMode == 1) {
            painter.graphics.setClip(0, 0, width, areaHeight);
            painter.graphics.fillRect(0, 0, width, areaHeight);
        }
        painter.graphics.setClip(0, 0, width, areaHeight);

        // Labels are drawn only while the bar is not hidden and the layout is not bottom-like.
        boolean animRunning = animState != 0 && layoutMode != 2 && layoutMode != 1;

        for (int itemId = 0; itemId < count; ++itemId) {
            painter.pushClip();
            boolean activeFlag = itemId == activeIndex;
            BrowseItem item;
            WebPage page;
            title = null;
            if ((item = (BrowseItem) items.elementAt(itemId)) != null && (page = item.getCurrentPage()) != null) {
                title = page.getTitle();
            }
            String label;
            // A tab too narrow for one character, "..." and 4 px shows its 1-based number instead
            // of a title.
            if (tabWidth <= AddressUtil.charWidth(mode) + AddressUtil.stringWidth(mode, "...") + 4) {
                label = String.valueOf(itemId + 1);
            } else if (itemId == count - 1 && items.elementAt(count - 1).equals(currentPage)) {
                label = StringTable.getString(337);
            } else if (StringUtil.isEmpty(title)) {
                label = StringTable.getString(151);
            } else {
                label = title;
            }
            int itemWidth = activeFlag ? fixedWidth : tabWidth;
            boolean isCurrentPage = ((BrowseItem) items.elementAt(itemId)).isMarked();
            if (activeFlag) {
                // The active tab is drawn with skin entries from 79, or from 93 in state 4. While
                // the bar is not hidden it sits one pixel higher.
                drawItem(painter, startX, animState == 0 ? maxWidth : maxWidth - 1, label, fixedWidth, barHeight, activeSkinColors, animRunning, activeFlag, skinIndexOffset);
            } else if (isCurrentPage) {
                drawItem(painter, startX, maxWidth, label, tabWidth, barHeight, passiveColors, animRunning, activeFlag, 119);
            } else {
                drawItem(painter, startX, maxWidth, label, tabWidth, barHeight, normalColors, animRunning, activeFlag, 107);
            }

            startX += itemWidth;
            painter.popClip();
        }
        painter.graphics.setColor(activeSkinColors[skinIndexOffset + 13]);
        painter.graphics.drawLine(0, barHeight - 3, screenWidth, barHeight - 3);

        // Each frame of a slide-in lifts the strip by a third of the area height and keeps the bar
        // dirty so the next frame runs.
        if (animState == 8) {
            pendingAction -= areaHeight / 3;
            if (pendingAction <= -2) {
                setMode((byte) 2, false);
            }

            addDirty(4);
        }

        if (animState == 16) {
            pendingAction += areaHeight / 3;
            if (pendingAction >= areaHeight - 4) {
                setMode((byte) 0, false);
            }

            addDirty(4);
        }

        // Bottom-like layouts repaint their whole bar region at once.
        if (layoutMode == 2 || layoutMode == 1) {
            WebClient.browserScreen.drawBackground(painter, 0, 0, width, areaHeight, false);
        }
        painter.end();
        painter.popClip();
    }

    private static void drawItem(Painter painter, int x, int y, String label, int width, int height, int[] skinColors, boolean showLabel, boolean activeFlag, int skinIndexOffset) {
        // Skin entries are read from skinIndexOffset: +10 border, a gradient of 8 entries from the
        // offset, +8 and +9 two lines near the bottom, +11 label text.
        painter.setColor(skinColors[skinIndexOffset + 10]);
        painter.drawBox(x, y, width - 1, height - 2, 0, false);

        painter.fillGradient(skinColors, x + 1, y + 1, width - 3, height - 5, false, skinIndexOffset, 8);
        int texty = y + height - 7;
        // The active tab's bottom lines sit one pixel lower.
        if (activeFlag) {
            ++texty;
        }

        painter.graphics.setColor(skinColors[skinIndexOffset + 8]);
        painter.graphics.drawLine(x + 1, texty - 1, x + 1 + width - 4, texty - 1);
        painter.graphics.setColor(skinColors[skinIndexOffset + 9]);
        painter.graphics.drawLine(x + 1, texty, x + 1 + width - 4, texty);

        if (showLabel) {
            painter.pushClip();
            // The label is clipped to the tab's inner width and the bar height, so long titles
            // cannot spill into neighbouring tabs.
            painter.graphics.setClip(x + 1, 0, width - 3, barBounds[1] - barBounds[0]);
            painter.graphics.setColor(skinColors[skinIndexOffset + 11]);
            painter.graphics.setFont(AddressUtil.getFont(mode));
            painter.drawText(label, x + 2, y - 2, width - 4, height - 1, 2, 2, "...", false, 1);
            painter.popClip();
        }
    }

    public final void showAlert(String message, boolean layout) {
        // layout true passes mode 2 to AddressUtil.showAlert; false passes mode 1.
        AddressUtil.showAlert(display, message, this, layout ? 2 : 1);
    }

    public final void showToast(String message) {
        if (message == null) {
            return;
        }
        if (lines != null) {
            lines = null;
        }

        layoutSizes[1] = 0;
        // Width is text width + 5, capped at screenWidth - 30. For 240 px and a 300 px message:
        // 210, left = 240 - 210 - 15 = 15, never below 15.
        layoutSizes[2] = AddressUtil.stringWidth(scrollOffset, message) + 5;
        int maxWidth = screenWidth - 30;
        if (layoutSizes[2] > maxWidth) {
            layoutSizes[2] = maxWidth;
        }

        lines = AddressUtil.wrapText(message, layoutSizes[2] - 4, (javax.microedition.lcdui.Font) null, scrollOffset);
        layoutSizes[0] = screenWidth - layoutSizes[2] - 15;
        if (layoutSizes[0] < 15) {
            layoutSizes[0] = 15;
        }

        // Height is one font line per wrapped line plus 4.
        layoutSizes[3] = AddressUtil.getFontHeight(scrollOffset) * lines.length + 4;
        toastOffset = -(layoutSizes[3] / 2);
        cancelToastTimer();
        // A box already on screen is cleared and repainted first, so the new one starts fresh.
        if (toastState != 0) {
            toastState = 0;
            requestRepaint();
        }

        // The next paintToast draws the first frame and moves to the waiting state.
        toastState = toastOpening;
        if (sUiTimer == null) {
            sUiTimer = new Timer();
        }

        requestRepaint();
    }

    public final void hideToast() {
        // Acts only while the timer exists. It switches to the closing state so the next paint
        // clears the box.
        if (sUiTimer != null) {
            sUiTimer.cancel();
            sUiTimer = null;
            toastState = toastClosing;
            toastOffset = -(layoutSizes[3] / 2);
            requestRepaint();
        }

    }

    private void paintToast(Painter painter) {
        if (toastState == 0) {
            return;
        }

        // The state is copied because the finally block changes toastState, and every branch there
        // must test the state this frame was painted in.
        byte state = toastState;
        try {
            int left = layoutSizes[0];
            int top = toastOffset;
            // The waiting state draws the box fully in place; the first and closing frames use
            // toastOffset.
            if (state == toastShown) {
                top = 0;
            }
            painter.begin();
            painter.pushClip();
            int[] colors = BrowseSettings.skinColors;
            painter.graphics.setClip(layoutSizes[0], layoutSizes[1], layoutSizes[2], layoutSizes[3] + 5);
            int boxTop = top;
            painter.fillGradient(colors, left, top, layoutSizes[2], layoutSizes[3], false, 190, 3);
            painter.setColor(colors[194]);
            painter.graphics.drawLine(left + 1, top + layoutSizes[3], left + layoutSizes[2] - 2, top + layoutSizes[3]);
            painter.graphics.setColor(colors[195]);

            painter.setFont(scrollOffset);
            int lineHeight = AddressUtil.getFontHeight(scrollOffset);
            // Several lines are stacked from the top with a step of lineHeight + 2. A single line
            // is drawn with alignment 2 instead of 1.
            if (lines.length > 1) {
                for (int i = 0; i < lines.length; ++i) {
                    painter.drawText(new String(lines[i]), left + 2, top, layoutSizes[2] - 4, lineHeight + 2, 1, 2, false, 1);
                    top += lineHeight + 2;
                }
            } else {
                painter.drawText(new String(lines[0]), left + 2, top, layoutSizes[2] - 4, lineHeight + 2, 2, 2, false, 1);
            }

            WebClient.browserScreen.drawBackground(painter, left, boxTop, layoutSizes[2], layoutSizes[3] + 1, false);
            painter.end();
            painter.popClip();
        } catch (Exception e) {
            return;
        } finally {
            // The finally block runs on the early return too, so the state always advances even if
            // drawing throws.
            if (state != toastShown) {
                addDirty(62);
            }

            // After the first frame, the box rests at offset 0 and waits.
            if (state == toastOpening) {
                toastOffset = 0;
                toastState = toastShown;
            }

            // The closing frame ends the box: state 0, timer gone, lines freed.
            if (state == toastClosing) {
                toastState = 0;
                cancelToastTimer();
                lines = null;
            }

            // Each paint in the waiting state schedules a KeyRepeatTask(1) on the shared timer
            // 4000 ms later.
            if (state == toastShown && sUiTimer != null) {
                sUiTimer.schedule(new KeyRepeatTask(1, this), 4000L);
            }

        }

    }

    public final void restartToast() {
        // Puts the box into its closing state; the next paintToast draws it once more and then
        // clears it.
        toastState = toastClosing;
        toastOffset = -(layoutSizes[3] / 2);
        requestRepaint();
    }

    private void cancelToastTimer() {
        // Cancels only when a timer exists and repaints so the screen catches up.
        if (sUiTimer != null) {
            sUiTimer.cancel();
            sUiTimer = null;
            requestRepaint();
        }

    }

    public final NaviDataManager getSettings() {
        // Created on first use and kept for later calls.
        if (inputHandler == null) {
            inputHandler = new NaviDataManager(this);
        }

        return inputHandler;
    }

    public final Hashtable getSettingsTable() {
        return getSettings().table;
    }

    public static final BrowserScreen getInstance() {
        // Returns the screen held by WebClient, not necessarily this instance.
        return WebClient.browserScreen;
    }

/*
 * Keeps a browsing session across runs by saving it to, and reading it from, the record store
 * named by recordNames[21], and draws a full-screen message overlay. applyBrowsingSettings reads
 * two options from the active item's form and updates BrowseSettings. When saving is on, it writes
 * the active page's full state, or a list of the other open pages, into one record.
 * restoreBrowsingState reads that record back, rebuilding the active page and a generated list
 * page, and then deletes the store. The record holds a format byte 1, then a flag byte (0 means
 * page state follows), then a flag byte (0 means an entry list follows).
 */
   private void applyBrowsingSettings() {
      WebPage settingsPage;
      // Nothing is applied or saved when no form (the exit page) is shown over the active item.
      if ((settingsPage = this.getActivePage().formPage) == null) {
         return;
      }

      String[][] settings = settingsPage.getFormValues();
      boolean saveBrowsing = false;
      boolean clearBrowsed = false;

      // Row 0 holds field names and row 1 the value at the same index; any non-empty value counts
      // as checked.
      for(int i = 0; i < settings[0].length; ++i) {
         if ("ext:sbh_save_browsing".equals(settings[0][i])) {
            saveBrowsing = !settings[1][i].equals("");
         }

         if ("ext:sbh_clear_browsed".equals(settings[0][i]) && !settings[1][i].equals("")) {
            clearHistory();
            clearBrowsed = true;
         }
      }

      // Settings are persisted only when one of the two values differs from what BrowseSettings
      // already holds.
      if (saveBrowsing != BrowseSettings.saveBrowsing || clearBrowsed != BrowseSettings.clearBrowsed) {
         BrowseSettings.saveBrowsing = saveBrowsing;
         BrowseSettings.clearBrowsed = clearBrowsed;
         BrowseSettings.save();
      }

      if (BrowseSettings.saveBrowsing) {
         WebPage current = null;
         BrowseItem active = this.getActivePage();
         // current stays set only when the active item is open and its page has content;
         // otherwise only the list of other pages is saved.
         if (isOpen(active) && (current = active.getPage()).isEmpty()) {
            current = null;
         }

         Vector pages = new Vector();

         for(int i = 0; i < this.items.size(); ++i) {
            BrowseItem item = (BrowseItem)this.items.elementAt(i);
            if (!item.equals(active) && isOpen(item)) {
               WebPage page = item.getPage();
               if (!page.isEmpty()) {
                  pages.addElement(page);
               }
            }
         }

         // With no current page and no listed pages, no record is written.
         if (current != null || pages.size() > 0) {
            boolean outOfMemory = false;
            boolean tooLarge = false;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bytes);

            try {
               // Format marker; restoreBrowsingState shows a toast instead of restoring when this
               // byte is not 1.
               dos.writeByte(1);
               if (current == null) {
                  dos.writeByte(1);
               } else {
                  dos.writeByte(0);

                  try {
                     this.updateWindows();
                     DeviceInfo.collectGarbage();
                     // Scroll position and time are appended only when writeState succeeds,
                     // matching the read side, which reads them only when readState succeeds.
                     if (current.writeState(dos)) {
                        dos.writeShort(current.originY);
                        dos.writeInt(current.savedTime);
                     }
                  } catch (OutOfMemoryError ex) {
                     outOfMemory = true;
                  }
               }

               if (!outOfMemory && current != null) {
                  int freeSpace = BrowseSettings.freeSpace();
                  int length = bytes.toByteArray().length;
                  // The state may be at most 40960 bytes and needs 51200 bytes spare beyond its
                  // own size; e.g. 30000 bytes with 70000 free fails because 70000 < 81200.
                  tooLarge = length > 40960 || freeSpace < length + 51200;
               }

               // The current page's state could not be stored: keep it only as an entry in the page list.
               if (outOfMemory || tooLarge) {
                  // Discards the partly written state and writes the header again with flag 1, so
                  // no page state follows. outOfMemory is only set when current is non-null, so a
                  // real page is added.
                  bytes.reset();
                  dos.writeByte(1);
                  dos.writeByte(1);
                  pages.addElement(current);
               }

               // Flag 1 means no entry list; flag 0 means a short count and the entries follow.
               if (pages.size() == 0) {
                  dos.writeByte(1);
               } else {
                  dos.writeByte(0);
                  Vector entries = buildEntries(pages);
                  writeEntries(dos, entries);
               }

               // IOException and OutOfMemoryError before this point are swallowed, so in that case
               // no record is written.
               BrowseSettings.writeRecord(BrowseSettings.recordNames[21], bytes.toByteArray());
            } catch (IOException ex) {
            } catch (OutOfMemoryError ex) {
            } finally {
               ByteUtils.closeQuietly(dos);
               ByteUtils.closeQuietly(bytes);
            }

         }
      }
   }

   private static boolean isOpen(BrowseItem item) {
      return !item.isClosed();
   }

   /**
    * Writes a short count, then kind byte, name UTF and url UTF per entry; readEntries must read
    * the same order.
    */
   private static void writeEntries(DataOutputStream out, Vector entries) throws IOException {
      int size = entries.size();
      out.writeShort(size);

      for(int i = 0; i < size; ++i) {
         PageData entry = (PageData)entries.elementAt(i);
         out.writeByte(entry.kind);
         out.writeUTF(entry.name);
         out.writeUTF(entry.url);
      }

   }

   /**
    * The entry name falls back to the URL when the title is blank; kind is the first int of
    * attrs[9].
    */
   private static Vector buildEntries(Vector pages) {
      Vector entries = new Vector();
      int size = pages.size();

      for(int i = 0; i < size; ++i) {
         WebPage page = (WebPage)pages.elementAt(i);
         PageData entry = new PageData();
         String pageTitle = page.getTitle();
         entry.kind = (byte)((int[])page.attributes[9])[0];
         entry.name = !StringUtil.isBlank(pageTitle) ? pageTitle : page.url;
         entry.url = page.url;
         entries.addElement(entry);
      }

      return entries;
   }

   /**
    * Returns null, not an empty Vector, when the stored count is zero or negative; callers must
    * check for null.
    */
   private static Vector readEntries(DataInputStream in) throws IOException {
      Vector entries = null;
      short count;
      if ((count = in.readShort()) > 0) {
         entries = new Vector();
      }

      for(int i = 0; i < count; ++i) {
         PageData entry;
         (entry = new PageData()).kind = in.readByte();
         entry.name = in.readUTF();
         entry.url = in.readUTF();
         entries.addElement(entry);
      }

      return entries;
   }

   private void restoreBrowsingState() {
      if (BrowseSettings.saveBrowsing) {
         byte[] data;
         if ((data = BrowseSettings.readRecord(BrowseSettings.recordNames[21])) != null) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            BrowseItem item = this.getActivePage();

            try {
               if (in.readByte() == 1) {
                  // The new page is set on the item even when readState fails, and attach runs in
                  // both cases.
                  if (in.readByte() == 0) {
                     WebPage page = WebPage.create();
                     item.setPage(page);
                     if (page.readState(in)) {
                        page.reset();
                        this.addPage(item);
                        // Current and last values are both set from the record, so the restored
                        // position starts as unchanged.
                        page.originY = page.lastScrollY = in.readShort();
                        page.savedTime = page.lastSavedTime = in.readInt();
                     }

                     item.attach(this.backItem, null);
                  }

                  Vector entries;
                  // The generated page shows a header built from string table texts, then drawList
                  // renders the saved entries; it is inserted as a separate page.
                  if (in.readByte() == 0 && ((entries = readEntries(in)) != null && entries.size() > 0)) {
                     WebPage listPage;
                     (listPage = WebPage.create()).begin();
                     listPage.setTitle(StringTable.getString(422));
                     listPage.beginBlock();
                     listPage.beginBlock();
                     listPage.setStyle("margin-bottom:2px;padding:4px;background-color:#e4eef9");
                     listPage.beginBlock();
                     listPage.setStyle("color:#212121;font-weight:bold");
                     listPage.appendText(StringTable.getString(423));
                     listPage.beginSpan();
                     listPage.setStyle("color:#616060");
                     listPage.appendText(StringTable.getString(424));
                     listPage.closeTag();
                     this.getSettings();
                     NaviDataManager.drawList(listPage, entries);
                     listPage.closeTag();
                     listPage.finish();
                     this.insertPage((byte)2, listPage, (byte)1);
                  }
               } else {
                  this.showToast(StringTable.getString(425));
               }
            } catch (Exception ex) {
            } catch (OutOfMemoryError ex) {
            } finally {
               ByteUtils.closeQuietly(in);
               ByteUtils.closeQuietly(bytes);
            }
         }

         // The store is deleted after every restore attempt, even a failed one, so a saved session
         // is offered at most once.
         deleteRecordStore();
      }
   }

   /**
    * Counts the records in the session store. A failed open or count leaves count at 0, which
    * deletes the store; any record switches the screen to mode -60.
    */
   public final void checkRecords() {
      if (BrowseSettings.saveBrowsing) {
         RecordStore store = null;
         int count = 0;

         try {
            if ((store = BrowseSettings.openStore(BrowseSettings.recordNames[21])) == null) {
               count = 0;
            } else {
               count = store.getNumRecords();
            }
         } catch (Exception ex) {
         }

         if (store != null) {
            BrowseSettings.closeStore(store);
         }

         if (count > 0) {
            this.applyMode((byte)-60);
            this.restoreBrowsingState();
         } else {
            deleteRecordStore();
         }

      }
   }

   private static void clearStore() {
      deleteRecordStore();
   }

   private static void deleteRecordStore() {
      try {
         BrowseSettings.deleteStore(BrowseSettings.recordNames[21]);
      } catch (Exception ex) {
      }
   }

   /**
    * Builds a 16x16 black image with alpha 140 once and caches it; returns null when
    * BrowseSettings or the device lacks support.
    */
   public final Image getIcon() {
      if (BrowseSettings.isSupported() && DeviceInfo.isTranslucent()) {
         if (this.icons[19] == null) {
            Image image;
            Graphics graphics;
            (graphics = (image = Image.createImage(16, 16)).getGraphics()).setColor(0);
            graphics.fillRect(0, 0, 16, 16);
            this.icons[19] = ImageUtil.withAlpha(140, image);
         }

         return this.icons[19];
      } else {
         return null;
      }
   }

   public final boolean isAvailable() {
      return InputMode.forScreen(this).isActive();
   }

   public final InputMode getHelper() {
      return InputMode.forScreen(this);
   }

   private void drawMessage(Painter painter) {
      if (drawState != 1) {
         return;
      }

      if (DeviceInfo.isTranslucent()) {
         // Translucent devices get a tiled overlay at gray level 204; others get a solid black
         // fill.
         this.drawTiledBackground(painter, 0, 0, screenWidth, screenHeight, grayLevels[4], false);
      } else {
         painter.setColor(0);
         painter.fillRect(0, 0, screenWidth, screenHeight);
      }

      int lineHeight = AddressUtil.getFontHeight(mode);
      int half = screenHeight / 2;
      // Wrapped line count is the ceiling of text width over screen width, times line height plus
      // 12 spacing; e.g. width 500 on a 240 screen gives (500+239)/240 = 3 lines, and with
      // lineHeight 14 that is 78.
      int blockHeight = (AddressUtil.stringWidth(mode, StringTable.getString(447)) + screenWidth - 1) / screenWidth * (lineHeight + 12);
      painter.setStyle(1);
      painter.setColor(16777215);
      painter.graphics.drawLine(0, half - blockHeight / 2, screenWidth, half - blockHeight / 2);
      painter.graphics.drawLine(0, half + blockHeight / 2, screenWidth, half + blockHeight / 2);
      // The text fills the block, less one 12-pixel gap, centred on the middle line between the
      // two rules.
      painter.drawText(StringTable.getString(447).toCharArray(), 0, half - (blockHeight - 12) / 2, screenWidth, blockHeight - 12, 12, false, 1);

      String first = StringTable.getString(445);
      String second = StringTable.getString(446);
      String third = StringTable.getString(448);
      String fourth = StringTable.getString(449);

      // Short texts go on two lines in each half, long ones are wrapped over the screen width.
      if (AddressUtil.stringWidth(mode, first) < screenWidth) {
         // Centres two lines in the upper half; e.g. screenHeight 320 gives half 160, and with
         // lineHeight 14 top is (160-28+12)/2 = 72.
         int top = (half - (lineHeight << 1) + 12) / 2;
         painter.drawText(StringUtil.concat(first, "\n", second).toCharArray(), 0, top, screenWidth, half, 12, false, 1);
         painter.drawText(StringUtil.concat(third, "\n", fourth).toCharArray(), 0, top + half, screenWidth, half, 12, false, 1);
         return;
      }

      // Uses the same ceiling division on the joined widths, minus the trailing 12-pixel gap, as
      // the wrapped height.
      int textHeight = (AddressUtil.stringWidth(mode, first) + AddressUtil.stringWidth(mode, second) + screenWidth - 1) / screenWidth * (lineHeight + 12) - 12;
      int top = (half - textHeight) / 2;
      painter.drawText(StringUtil.concat(first, second).toCharArray(), 0, top, screenWidth, textHeight, 12, false, 1);
      // The second pair reuses the same layout, shifted down by half the canvas height.
      painter.drawText(StringUtil.concat(third, fourth).toCharArray(), 0, top + half, screenWidth, textHeight, 12, false, 1);
   }

   public static boolean isModeThree() {
      return imageMode == 3;
   }

   public static boolean isFlagged() {
      return counter != 0;
   }

   /**
    * Rethrows a missing class as NoClassDefFoundError, so callers need no checked exception
    * handling.
    */
   private static Class loadClass(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException ex) {
         throw new NoClassDefFoundError(ex.getMessage());
      }
   }

	/*
	 * Targets of dispatchAction and helpers that the other classes call.
	 */

	/**
	 * Closes the box that is open over the active tab (its dialog or popup menu), if any.
	 */
	public final void closePopup() {
		BrowseItem item = getActivePage();
		if (item != null && item.getOverlay() != null) {
			item.getOverlay().close();
		}
	}

	/**
	 * Opens the main menu (contentView) as a popup over the active tab at its default place.
	 */
	private void showPageMenu() {
		BrowseItem item = getActivePage();
		item.showPopup(item.getPage(), -1, -1, contentView);
	}

	/**
	 * Sends the message of the form that sendSms builds (form URL "ext:sms"): the submitted fields
	 * "ext:num" and "txt", plus the optional hidden "url" after the text, go to the platform as an
	 * sms: URL. request is the dispatchRequest argument array ([5] names, [6] values).
	 */
	private void sendSmsForm(Object[] request) {
		String[] names = (String[]) request[5];
		String[] values = (String[]) request[6];
		String num = StringUtil.orEmpty(PageLoader.getValue(names, values, "ext:num"));
		String text = StringUtil.orEmpty(PageLoader.getValue(names, values, "txt"));
		String url = PageLoader.getValue(names, values, "url");
		if (StringUtil.isNotEmpty(url)) {
			text = StringUtil.concat(text, " ", url);
		}
		NaviDataManager.smsCount++;
		handlePlatformUrl(new StringBuffer().append("sms:").append(num).append("?body=")
				.append(Encoder.encode(text)).toString());
	}

	/**
	 * Stores the image quality (codes 56, 57 and 58 give 2, 1 and 0) and repaints.
	 */
	private void setImageQuality(int quality) {
		BrowseSettings.imageQuality = (byte) quality;
		BrowseSettings.save();
		requestRepaint();
	}

	/**
	 * 0 scrolls the active page to its top, anything else to its bottom (the view clamps the
	 * position to the page).
	 */
	private void jumpTo(int end) {
		BrowseItem item = getActivePage();
		if (end == 0) {
			item.scrollTo(-1, -1);
		} else {
			item.scrollTo(item.getScrollX(), Integer.MAX_VALUE);
		}
	}

	/**
	 * Deletes the installed skin that the theme page offers with "ext:delete_theme:"; when it was
	 * the current theme, theme 0 is applied with the given refresh flags. The theme page is then
	 * shown again.
	 */
	private void deleteTheme(int index, int flags) {
		if (index < 0 || index >= BrowseSettings.themeCount()) {
			return;
		}
		BrowseSettings.deleteRecord(BrowseSettings.recordNames[17]);
		if (BrowseSettings.theme == index) {
			applyColorTheme(0, flags);
		}
		restorePage();
	}

	/**
	 * Prepares what painting needs before the first layout: the fonts and the colours of the
	 * stored theme (images are taken from it on first use).
	 */
	private void initResources() {
		AddressUtil.init();
		applyColorTheme(BrowseSettings.theme, 0x10);
	}

	/**
	 * Without full-screen mode the soft keys are lcdui commands of this canvas: the commands of
	 * every tab are taken off and the active tab's two commands are put on.
	 */
	public final void updateCommands() {
		if (DeviceInfo.isFullScreenSupported()) {
			return;
		}
		for (int i = items.size() - 1; i >= 0; i--) {
			BrowseItem other = (BrowseItem) items.elementAt(i);
			if (other.getLeftCommand() != null) {
				removeCommand(other.getLeftCommand());
			}
			if (other.getRightCommand() != null) {
				removeCommand(other.getRightCommand());
			}
		}
		BrowseItem item = getActivePage();
		if (item != null) {
			if (item.getLeftCommand() != null) {
				addCommand(item.getLeftCommand());
			}
			if (item.getRightCommand() != null) {
				addCommand(item.getRightCommand());
			}
		}
	}

	/**
	 * After the canvas was hidden nothing painted before can be trusted: the next frame paints
	 * every region.
	 */
	private void resetDisplayState() {
		needsFullRedraw = true;
	}

	/**
	 * Finishes switching to the tab that selectPage made active (and already showed): its soft
	 * keys become the canvas commands and the whole screen is repainted.
	 */
	private void activatePage(BrowseItem item) {
		updateCommands();
		requestRepaint();
	}

	/**
	 * The delayed redirect of page came due while the active tab shows it: an automatic refresh
	 * (t:arf, the page's own address) fetches the page again, and its next load waits for the next
	 * refresh; another address (a WML timer) is the page's redirect now.
	 */
	final void refreshPage(WebPage page, Object task) {
		if (page.redirectInfo[1] == task) {
			page.redirectInfo[1] = null;
			if (getActivePage().getPage() == page) {
				if (page.url.equals(page.getAttributes(page.redirectTag, 2)[0])) {
					loadPage(page);
				} else {
					page.redirectInfo[0] = new Integer(0);
					openRedirect(getActivePage(), page, false);
				}
			}
		}
	}

	/**
	 * Idle work after a frame with no key to replay: while the active tab is loading, the next
	 * frame is requested so the progress keeps moving.
	 */
	private void onIdle() {
		BrowseItem item = getActivePage();
		if (item != null && item.isLoading()) {
			requestRepaint();
		}
	}

	/**
	 * Starts loading request into page, with the active tab as the context and mode as the
	 * history mode; the caller then shows page in a tab of its own.
	 */
	private void setPageData(WebPage page, Object[] request, byte mode) {
		dispatchRequest(request, PageLoader.buildContext(getActivePage(), mode, page));
	}

	/**
	 * True while the screen is running (not shut down), so loaded pages may still be cached.
	 */
	public final boolean hasPendingWork() {
		return !destroyed;
	}

	/**
	 * True when a tab showing page is still loading it.
	 */
	public final boolean isPageLoading(WebPage page) {
		for (int i = items.size() - 1; i >= 0; i--) {
			BrowseItem item = (BrowseItem) items.elementAt(i);
			if (item.getPage() == page && item.isLoading()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks the screen busy (a download refresh is running) or idle; DownloadController skips its
	 * change notices while busy.
	 */
	public final void setBusy(boolean busy) {
		this.refreshing = busy;
	}
}
