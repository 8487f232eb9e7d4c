package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The values the settings form submits (optionN, named after the form key N) and the view state
 * toggled from the menu. save() copies the options into BrowseSettings and stores both;
 * pageMode, cursorMode and hintCount live in the store BrowseSettings.recordNames[2].
 */
public final class UserSettings {

	public static byte option1;
	public static byte option2;
	public static byte option3;
	public static byte lastOption3;
	public static byte option4;
	public static boolean option6;
	public static byte option7;
	public static byte option8;
	public static byte option9;
	public static byte option10;
	public static byte option12;
	public static byte option13;
	public static byte option14;
	public static byte option15;
	public static String option16;
	public static String option17;
	public static byte option18;
	public static byte option19;
	public static byte option20;
	public static byte option23;
	public static boolean option24;
	public static boolean option25;
	public static boolean option26;
	public static boolean option27;
	public static byte option28;
	public static byte option29;
	public static boolean option30;
	public static boolean option31;
	public static byte option33;
	public static byte optionBhBt;
	public static boolean optionBhUz;

	/** The home page address, as last saved. */
	public static String homeUrl;
	/** 0 original layout, 1 fitted to the screen. */
	public static int pageMode = 0;
	/** 0 cursor mode off, 1 on. */
	public static int cursorMode = 0;
	/** How often the page mode hint was shown. */
	public static int hintCount = 0;

	/** Bits 0 (smart layout) and 1 (search box) before they are saved. */
	private static int options;
	private static byte option11;

	static {
		take();
		DataInputStream in = BrowseSettings.recordInput(BrowseSettings.recordNames[2]);
		if (in != null) {
			try {
				pageMode = in.readByte();
				cursorMode = in.readByte();
				hintCount = in.readShort();
				lastOption3 = in.readByte();
			} catch (Exception e) {
			} finally {
				ByteUtils.closeQuietly(in);
			}
		}
	}

	private UserSettings() {
	}

	/**
	 * Starts every option from the value BrowseSettings holds; BrowseSettings calls it after it
	 * loaded or reset its values, so a later save() does not bring back older ones.
	 */
	static void take() {
		option1 = (byte) BrowseSettings.fontIndex;
		option2 = (byte) BrowseSettings.sizeIndex;
		option3 = (byte) BrowseSettings.cacheIndex;
		if (option3 != 0) {
			lastOption3 = option3;
		}
		option4 = (byte) BrowseSettings.dnsIndex;
		option6 = BrowseSettings.imageEnabled;
		option7 = (byte) BrowseSettings.jsEnabled;
		option8 = (byte) BrowseSettings.cssEnabled;
		option9 = (byte) BrowseSettings.autoCheck;
		option10 = (byte) BrowseSettings.encodingIndex;
		option11 = (byte) BrowseSettings.uaIndex;
		option12 = BrowseSettings.backlightLevel;
		option13 = (byte) BrowseSettings.savedMode;
		option14 = (byte) BrowseSettings.proxyIndex;
		option15 = (byte) (BrowseSettings.sslMode != 0 ? 1 : 0);
		option16 = BrowseSettings.homeUrl;
		option17 = BrowseSettings.searchEngineUrl;
		option18 = BrowseSettings.imageQuality;
		option19 = (byte) BrowseSettings.adIndex;
		option20 = (byte) BrowseSettings.keyboardMode;
		option23 = (byte) BrowseSettings.proxyType;
		option24 = BrowseSettings.soundEnabled;
		option25 = BrowseSettings.scrollEnabled;
		option26 = BrowseSettings.autoLoad;
		option27 = BrowseSettings.confirmExit;
		option28 = (byte) BrowseSettings.startPage;
		option29 = (byte) BrowseSettings.cookieMode;
		option30 = BrowseSettings.vibrate;
		option31 = BrowseSettings.fullscreen;
		option33 = (byte) (BrowseSettings.sortMode & 1);
		optionBhBt = (byte) BrowseSettings.openMode;
		optionBhUz = BrowseSettings.useTabs;
		options = BrowseSettings.options;
		homeUrl = BrowseSettings.homeUrl;
	}

	/** Turns on option slot bit (0 smart layout, 1 search box). */
	public static void enableOption(int bit) {
		options |= 1 << bit;
	}

	/** Turns off option slot bit. */
	public static void disableOption(int bit) {
		options &= ~(1 << bit);
	}

	/** The user agent choice; values outside the 9 choices fall back to 0. */
	public static void setOption11(byte value) {
		option11 = value >= 0 && value < 9 ? value : 0;
	}

	/** Copies the options into BrowseSettings and stores the settings and the view state. */
	public static void save() {
		BrowseSettings.fontIndex = option1;
		BrowseSettings.sizeIndex = option2;
		BrowseSettings.cacheIndex = option3;
		BrowseSettings.dnsIndex = option4;
		BrowseSettings.imageEnabled = option6;
		BrowseSettings.jsEnabled = option7;
		BrowseSettings.cssEnabled = option8;
		BrowseSettings.autoCheck = option9;
		BrowseSettings.encodingIndex = option10;
		BrowseSettings.uaIndex = option11;
		BrowseSettings.backlightLevel = option12;
		BrowseSettings.savedMode = option13;
		BrowseSettings.proxyIndex = option14;
		BrowseSettings.sslMode = option15;
		BrowseSettings.homeUrl = StringUtil.orEmpty(option16);
		BrowseSettings.searchEngineUrl = StringUtil.orEmpty(option17);
		BrowseSettings.imageQuality = option18;
		BrowseSettings.adIndex = option19;
		BrowseSettings.keyboardMode = option20;
		BrowseSettings.proxyType = option23;
		BrowseSettings.soundEnabled = option24;
		BrowseSettings.scrollEnabled = option25;
		BrowseSettings.autoLoad = option26;
		BrowseSettings.confirmExit = option27;
		BrowseSettings.startPage = option28;
		BrowseSettings.cookieMode = option29;
		BrowseSettings.vibrate = option30;
		BrowseSettings.fullscreen = option31;
		BrowseSettings.sortMode = (BrowseSettings.sortMode & ~1) | (option33 & 1);
		BrowseSettings.openMode = optionBhBt;
		BrowseSettings.useTabs = optionBhUz;
		BrowseSettings.options = options;
		BrowseSettings.derive();
		homeUrl = BrowseSettings.homeUrl;
		BrowseSettings.save();
		storeCounters();
	}

	/** Stores pageMode, cursorMode, hintCount and lastOption3. */
	public static void storeCounters() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeByte(pageMode);
			out.writeByte(cursorMode);
			out.writeShort(hintCount);
			out.writeByte(lastOption3);
			BrowseSettings.writeRecord(BrowseSettings.recordNames[2], bytes.toByteArray());
		} catch (Exception e) {
		} finally {
			ByteUtils.closeQuietly(out);
		}
	}
}
