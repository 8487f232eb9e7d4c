package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import cn.uc.application.app.WebClient;

/**
 * What the device can do, answered from what the platform reports: the Canvas and Display
 * queries, the system properties, the runtime's memory and the record-store space. Vendor quirks
 * (key codes, launchers, back-light) follow the microedition.platform name.
 * <p>
 * The instance also keeps a set of capability ids that the code registers while it runs
 * (addCapability): 1 pointer events, 3 no alpha blending (two alpha levels or fewer), 15 reduced
 * alpha, 18 the first pointer release has switched the screen to touch mode, 29 the first
 * pointer press seen with plenty of free memory, 51 the page-cache stores are open.
 */
public class DeviceInfo
{
	/** Record store whose presence says the first-run setup (SetupHelper.run) is done. */
	static final String SETUP_STORE = "bs_setup";

	/** Capability ids registered through addCapability. */
	private static final int CAP_POINTER = 1;
	private static final int CAP_NO_ALPHA = 3;
	private static final int CAP_REDUCED_ALPHA = 15;
	private static final int CAP_TOUCH_MODE = 18;
	private static final int CAP_TOUCH_SEEN = 29;
	private static final int CAP_PAGE_CACHE = 51;

	/** Below this much heap the device counts as a low-memory one. */
	private static final long LOW_MEMORY = 1024 * 1024;
	/** Record-store space under which storage counts as short. */
	private static final int LOW_STORAGE = 64 * 1024;

	private static DeviceInfo instance;
	private static Canvas probe;

	/** Device model, IMEI and serial as the platform reports them ("" when it does not). */
	public String model;
	public String imei;
	public String serial;

	/** Transfer rate limit in bytes per second set by an ext:fl: link; 0 means none. */
	public long rateLimit = 0;

	private long capabilities = 0;

	private DeviceInfo()
	{
		model = property(new String[] { "microedition.platform" });
		imei = property(new String[] { "phone.imei", "com.nokia.IMEI", "com.nokia.mid.imei", "com.sonyericsson.imei",
				"com.samsung.imei", "com.siemens.IMEI", "com.motorola.IMEI", "com.lge.imei" });
		serial = property(new String[] { "com.nokia.mid.serial", "device.serial", "com.sonyericsson.serial" });
	}

	public static DeviceInfo getInstance()
	{
		if (instance == null)
		{
			instance = new DeviceInfo();
		}
		return instance;
	}

	/** Registers a capability id (see the class comment). */
	public void addCapability(int id)
	{
		capabilities |= 1L << id;
	}

	private static boolean has(int id)
	{
		return (getInstance().capabilities & (1L << id)) != 0;
	}

	/** A Canvas that is never shown; it only answers the Canvas queries for this device. */
	static Canvas probe()
	{
		if (probe == null)
		{
			probe = new Canvas()
			{
				protected void paint(Graphics g)
				{
					// Never shown, so never painted.
				}
			};
		}
		return probe;
	}

	private static Display display()
	{
		return Display.getDisplay(WebClient.instance);
	}

	private static String property(String[] names)
	{
		for (int i = 0; i < names.length; i++)
		{
			String value = System.getProperty(names[i]);
			if (value != null && value.length() > 0)
			{
				return value;
			}
		}
		return "";
	}

	/** True when microedition.platform starts with one of the given vendor prefixes. */
	private static boolean vendor(String[] prefixes)
	{
		String platform = System.getProperty("microedition.platform");
		if (platform == null)
		{
			return false;
		}
		platform = platform.toLowerCase();
		for (int i = 0; i < prefixes.length; i++)
		{
			if (platform.startsWith(prefixes[i]))
			{
				return true;
			}
		}
		return false;
	}

	private static boolean classExists(String name)
	{
		try
		{
			Class.forName(name);
			return true;
		}
		catch (ClassNotFoundException e)
		{
			return false;
		}
	}

	// ------------------------------------------------------------------ memory and storage

	public static long totalMemory()
	{
		return Runtime.getRuntime().totalMemory();
	}

	public static long freeMemory()
	{
		return Runtime.getRuntime().freeMemory();
	}

	public static void collectGarbage()
	{
		System.gc();
	}

	/** True when less than needed bytes of heap are free. */
	public boolean isMemoryLow(int needed)
	{
		return freeMemory() < needed;
	}

	public static boolean isLowMemory()
	{
		return totalMemory() < LOW_MEMORY;
	}

	/** Low-memory devices get the memory-release action (menu code 37 and its shortcut). */
	public static boolean supportsMemoryRelease()
	{
		return isLowMemory();
	}

	/** Clipboard entries and text selections are capped at 2048 characters on low-memory devices. */
	public static boolean limitsClipboardEntry()
	{
		return isLowMemory();
	}

	public static boolean hasStorage()
	{
		return BrowseSettings.freeSpace() >= LOW_STORAGE;
	}

	/** Start-up clears the cache when the record stores are nearly full. */
	public static boolean shouldClearCache()
	{
		return BrowseSettings.freeSpace() < LOW_STORAGE;
	}

	/** The page cache reads and writes records only once its stores are open. */
	public static boolean isStorageEnabled()
	{
		return has(CAP_PAGE_CACHE);
	}

	public static boolean isSetupNeeded()
	{
		return BrowseSettings.readRecord(SETUP_STORE) == null;
	}

	/** Gives other threads a moment between two blocks of a transfer. */
	public static void pause()
	{
		try
		{
			Thread.sleep(20);
		}
		catch (InterruptedException e)
		{
		}
	}

	/** Sets (enabled) or clears the transfer rate limit, in bytes per second. */
	public void setLimit(long bytesPerSecond, boolean enabled)
	{
		rateLimit = enabled ? bytesPerSecond : 0;
	}

	/**
	 * Largest text length a TextBox of this device takes, up to requested: the platform may lower
	 * the maximum it is asked for.
	 */
	public int getMaxInputSize(int requested)
	{
		return new TextBox(null, null, requested, TextField.ANY).getMaxSize();
	}

	// ------------------------------------------------------------------ keys and screen

	/** Soft keys exist when the platform names the -6 or -7 key as a soft key. */
	public static boolean hasSoftKeys()
	{
		return isSoftKey(-6) || isSoftKey(-7);
	}

	private static boolean isSoftKey(int keyCode)
	{
		try
		{
			String name = probe().getKeyName(keyCode);
			return name != null && name.toLowerCase().indexOf("soft") != -1;
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
	}

	public static boolean hasNoKeyRepeat()
	{
		return !probe().hasRepeatEvents();
	}

	/** Samsung platforms report repeat events but lose key releases. */
	public static boolean hasBrokenKeyRepeat()
	{
		return !hasNoKeyRepeat() && vendor(new String[] { "samsung", "sgh" });
	}

	/** Siemens platforms: -11 is a key of their own and -22 and -20 are not soft/select keys. */
	public static boolean usesAltKeyCodes()
	{
		return vendor(new String[] { "sie" });
	}

	/** Sony Ericsson platforms keep -11 (their back key) for themselves. */
	public static boolean ignoresKeyCode11()
	{
		return vendor(new String[] { "sonyericsson" });
	}

	/** LG platforms send -22 for a key the browser must not see. */
	public static boolean ignoresKeyCode22()
	{
		return vendor(new String[] { "lg" });
	}

	/** On-canvas text input needs a numeric keypad. */
	public static boolean supportsInput()
	{
		try
		{
			return "5".equals(probe().getKeyName(Canvas.KEY_NUM5));
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
	}

	/** MIDP 2 gives Canvas.setFullScreenMode. */
	public static boolean isFullScreenSupported()
	{
		String profiles = System.getProperty("microedition.profiles");
		return profiles != null && profiles.indexOf("MIDP-2") != -1;
	}

	/** A MIDP 1 device. */
	public static boolean isLegacyDevice()
	{
		return !isFullScreenSupported();
	}

	/** Without soft keys the screen is laid out full screen with its own bars. */
	public static boolean usesFullScreenLayout()
	{
		return !hasSoftKeys();
	}

	/** Touch devices get the alternate (touch) layout. */
	public static boolean isAlternateLayout()
	{
		return has(CAP_POINTER);
	}

	public static boolean hasHighRes()
	{
		return probe().getWidth() >= 240;
	}

	/** Small screens run without the page-slide hints. */
	public static boolean isLiteMode()
	{
		return !hasHighRes();
	}

	public static boolean isColorDisplay()
	{
		return display().isColor();
	}

	/** The first pointer press with plenty of free memory has been seen. */
	public static boolean isRunning()
	{
		return has(CAP_TOUCH_SEEN);
	}

	/** The first pointer release has already switched the screen to touch mode. */
	public static boolean isSuspended()
	{
		return has(CAP_TOUCH_MODE);
	}

	// ------------------------------------------------------------------ images and alpha

	/** More than two alpha levels. */
	public static boolean supportsAlpha()
	{
		return !has(CAP_NO_ALPHA);
	}

	/** Alpha blending at full quality. */
	public static boolean supportsTranslucency()
	{
		return supportsAlpha() && !has(CAP_REDUCED_ALPHA);
	}

	/** Translucent overlays on every paint need full alpha and a double-buffered canvas. */
	public static boolean isTranslucent()
	{
		return supportsTranslucency() && hasFastAlpha();
	}

	/** Fewer than 256 alpha levels. */
	public static boolean needsReducedAlpha()
	{
		return display().numAlphaLevels() < 256;
	}

	public static boolean hasFastAlpha()
	{
		return probe().isDoubleBuffered();
	}

	/** An RGB image keeps a fully transparent pixel transparent. */
	public static boolean supportsTransparency()
	{
		int[] pixel = new int[1];
		Image.createRGBImage(new int[] { 0x00FFFFFF }, 1, 1, true).getRGB(pixel, 0, 1, 0, 0, 1, 1);
		return (pixel[0] >>> 24) == 0;
	}

	/** Badges drawn over icons need transparent images. */
	public static boolean isSupported()
	{
		return supportsTransparency();
	}

	public static boolean supportsMutableImages()
	{
		return Image.createImage(1, 1).isMutable();
	}

	/** Nokia's DeviceControl drives the back-light. */
	public static boolean supportsLights()
	{
		return vendor(new String[] { "nokia" }) && classExists("com.nokia.mid.ui.DeviceControl");
	}

	/** Without alpha, skins dim the back-light instead of drawing a gray overlay. */
	public static boolean usesNativeSkin()
	{
		return supportsLights() && !supportsAlpha();
	}

	// ------------------------------------------------------------------ sound

	/** Tones can be played: the MIDP 2 media API (Manager.playTone) is there. */
	public static boolean hasSound()
	{
		return classExists("javax.microedition.media.Manager");
	}

	// ------------------------------------------------------------------ files

	/** JSR-75 FileConnection. */
	public static boolean hasFileConnection()
	{
		return System.getProperty("microedition.io.file.FileConnection.version") != null;
	}

	/** Siemens file API over the "Nand/" folders, used where there is no JSR-75. */
	public static boolean isNandStorage()
	{
		return !hasFileConnection() && classExists("com.siemens.mp.io.file.FileConnection");
	}

	public static boolean hasFileSystem()
	{
		return hasFileConnection() || isNandStorage();
	}

	/** Files can be read back, so saved pages and skins can be opened. */
	public static boolean canOpenFiles()
	{
		return hasFileSystem();
	}

	/** Downloads are saved as files. */
	public static boolean supportsDownload()
	{
		return hasFileSystem();
	}

	public static boolean hasDownloadManager()
	{
		return hasFileSystem() && !isLowMemory();
	}

	/** The user has not denied reading files. */
	public static boolean isAccessGranted()
	{
		return WebClient.instance.checkPermission("javax.microedition.io.Connector.file.read") != 0;
	}

	/** The native opener takes documents by file path where JSR-75 paths exist. */
	public static boolean usesPrimaryLauncher()
	{
		return classExists("cn.uc.platform.NativeOpener") && hasFileConnection();
	}

	/** Otherwise it launches the file through the platform's launcher. */
	public static boolean usesSecondaryLauncher()
	{
		return classExists("cn.uc.platform.NativeOpener") && !hasFileConnection();
	}

	public static boolean supportsNativeOpen()
	{
		return usesPrimaryLauncher() || usesSecondaryLauncher();
	}

	/** Sony Ericsson browsers intercept .jad/.jar links, so their dots are masked. */
	public static boolean hidesJarExtension()
	{
		return vendor(new String[] { "sonyericsson" });
	}

	/** HTTPS connections (MIDP 2 HttpsConnection). */
	public static boolean hasSecureSupport()
	{
		return classExists("javax.microedition.io.HttpsConnection");
	}

	// ------------------------------------------------------------------ application

	/** Nokia and Sony Ericsson keep a MIDlet running in the background (minimise, code 55). */
	public static boolean supportsStatusView()
	{
		return vendor(new String[] { "nokia", "sonyericsson" });
	}

	/** A platform request the MIDlet must exit for: exit where it cannot wait in the background. */
	public static boolean shouldExit()
	{
		return !supportsStatusView();
	}

	/** Where the MIDlet stays, the user is told to leave it for the request to go on. */
	public static boolean shouldShowHelp()
	{
		return !shouldExit();
	}

	/** Built for a distribution channel: the JAD names one (m_ch). */
	public static boolean isChannelBuild()
	{
		String channel = WebClient.instance.getAppProperty("m_ch");
		return channel != null && channel.trim().length() > 0;
	}

	/** Channel builds show their own line on the about page. */
	public static boolean hasExtraAbout()
	{
		return isChannelBuild();
	}

	/** Channel builds carry no promotion labels. */
	public static boolean isPromoEnabled()
	{
		return !isChannelBuild();
	}

	/** The full menu (download manager, windows, extra group) needs more than a low-memory device has. */
	public static boolean hasExtendedMenu()
	{
		return !isLowMemory();
	}
}
