/*
 * Builds the browser's internal pages as WebPage objects and manages its URL lists and calls out
 * to the platform. Message-style pages (selection, info, OMA details) start from newCanvas, which
 * sets up layout and colours and opens nested containers. applyHeight then appends a height-sized
 * row, closes the containers and calls finish, so every page begun with newCanvas must end with
 * applyHeight. The SMS form and the settings form are built separately, then attached to the
 * active BrowseItem or written into a page the caller supplies. Static fields screenWidth2,
 * bottomBar3 and std are shared sizing inputs for every page built here. addRecent and addHistory
 * keep capped, duplicate-free URL lists, and platformRequest turns webClient results into exit or
 * help-screen decisions.
 */
package unnamed;

import cn.uc.application.app.WebClient;
import java.io.UnsupportedEncodingException;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Receives commands from the TextBox that showInputBox creates, because it registers itself as
 * that box's CommandListener.
 */
public class BrowserScreen extends BaseCanvas implements CommandListener {
	/**
	 * Target of every platformRequest call; while it is null those calls throw, are caught, and
	 * report failure.
	 */
	public WebClient webClient = null;
	/**
	 * Display that showInputBox and showScreen switch between.
	 */
	public Display display = null;
	public Vector items = new Vector(4);
	public int pageIndex = -1;
	/**
	 * Passed as a flag argument to the input fields and submit button of the SMS form.
	 */
	public static byte lastFlag = -1;
	public byte lastFlag2;
	public static byte previousFlag = 0;
	public static int viewMode = 0;
	public static int fallbackBgColor = 16777215;
	private boolean busy = false;
	private Menu menu = null;
	public Vector cachedPanels = null;
	public byte[] pendingData = null;
	public static WebPage currentWebPage = null;
	private String pendingUrl = "";
	private static long lastRetryTime = 0L;
	/**
	 * Download details set by setPageInfo and read by buildOmaPage; null means the OMA page shows
	 * only its heading row.
	 */
	private SaveInfo list = null;
	public static boolean burst = false;
	/**
	 * Command attached to the active item whenever sendSms installs the SMS form.
	 */
	public Command2 cancelmp = new Command2(StringTable.getString(0), (short) -1);
	public Command2 bottomBar2;
	public Command cancelCommand2;
	private Command cancelCommand3;

	/**
	 * goToIfIdle switches screens only while this is zero.
	 */
	private static byte hasOverlay = 0;
	/**
	 * Used by newCanvas as both the width limit and the left margin of message pages.
	 */
	public static int screenWidth2 = 0;
	/**
	 * Subtracted from std in applyHeight to get the space left for page content.
	 */
	public static int bottomBar3 = 0;
	private static int std = 0;
	/**
	 * Cap on the number of entries addHistory keeps in AdTimer.entries.
	 */
	private static byte maxHistory = 20;

	private static String lastText;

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
		p.setWidthLimit(screenWidth2);
		p.setMargins(screenWidth2, 0);
		p.setUrl("ext:msg");
		p.setTextColor(BrowseSettings.colors[149]);
		p.beginDiv();
		p.beginTable();
		p.beginRow();
		p.setStyle("width:100%;padding:5px 8px");
		p.endRow();
		return p;
	}

	/**
	 * Closes the open content, adds a row whose CSS height fills the space between bottomBar3 and
	 * std, and finishes the page. When the page is wider than 256, the height is scaled by
	 * 256/pageWidth. Example: std 400, bottomBar3 40 and pageWidth 320 give h = 360, then (360 <<
	 * 8) / 320 = 288, minus 5 = 283px. At width 256 or less the same inputs give 355px. Integer
	 * division truncates.
	 */
	public static void applyHeight(WebPage p) {
		p.endSection();
		int h = std - bottomBar3;
		if (p.pageWidth > 256) {
			h = (h << 8) / p.pageWidth - 5;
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
	private final void showInputBox() {
		int width = DeviceInfo.getInstance().scaleValue(100);
		TextBox box;
		(box = new TextBox(StringTable.getString(463),
				String.valueOf(AdTimer.refreshSeconds), width, 2)).addCommand(cancelCommand3);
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
			p.beginDiv();
			p.beginForm();
			p.setTitle(StringTable.getString(64));
			int formId = p.addForm(AddressUtil.encode("ext:sms"), 0, 0, null, null);
			p.addText(StringTable.getString(59).toCharArray());
			p.newLine();
			p.addInputField(formId, "ext:num", null, num, null, lastFlag, 1, 25,
					-1, 1, 4, false);
			p.addText(StringTable.getString(60).toCharArray());
			p.newLine();
			p.addInputField(formId, "txt", null, body, null, lastFlag, 4, 1024,
					-1, 2, 1, false);
			if (StringUtil.isNotEmpty(url)) {
				p.addHiddenField(AddressUtil.encode("url"), null,
						AddressUtil.encode(url), formId);
			}
			p.addSubmitButton(formId, "send", StringTable.getString(61), lastFlag);
			p.newLine();
			p.addText(StringTable.getString(65).toCharArray());
			p.newLine();
			p.addText(StringTable.getString(121).toCharArray());
			p.endBlock();
			p.finish();
			currentItem.setPage(p);
			currentItem.setCommand(cancelmp, null);
			resetLastText();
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
			int padding = AddressUtil.measureFont(pageIn.fontSpec) + 4;
			int barWidth = pageIn.contentWidth - 6;
			page.beginDiv();
			page.beginForm();
			page.setTitle(StringTable.getString(254));

			int bgColor = BrowseSettings.colors[3];
			new StringBuffer().append("background-color:#")
					.append(Integer.toHexString(bgColor)).append(";");

			// Each drawHistoryRow starts a titled section that a later endBlock closes.
			getNaviDataManager().drawHistoryRow(page, StringTable.getString(319), 1);
			page.addLabel(StringTable.getString(235));
			page.newLine();
			byte[] n;
			page.addImageRow(0, n = AddressUtil.encode("1"), n, barWidth,
					padding, false, false, false);
			String[] sizeLabels = { StringTable.getString(236),
					StringTable.getString(237), StringTable.getString(238) };
			for (int i = 0; i < 3; i++) {
				page.addRadioOption(0, AddressUtil.encode(sizeLabels[i]), String
						.valueOf(i).getBytes(), null,
						BrowseSettings.fontIndex == i);
			}
			page.endGroup(0);
			page.newLine();
			page.addLabel(StringTable.getString(248));
			page.newLine();
			page.addImageRow(0, n = AddressUtil.encode("2"), n, barWidth,
					padding, false, false, false);
			sizeLabels = new String[] { StringTable.getString(259), "8K", "15K",
					"25K", "50K", "100K", "200K" };
			for (int i = 0; i < 7; i++) {
				page.addRadioOption(0, AddressUtil.encode(sizeLabels[i]), String
						.valueOf(i).getBytes(), null,
						BrowseSettings.sizeIndex == i);
			}
			page.endGroup(0);
			page.newLine();
			page.addLabel(StringTable.getString(239));
			page.newLine();
			page.addImageRow(0, n = AddressUtil.encode("3"), n, barWidth,
					padding, false, false, false);
			sizeLabels = new String[] { StringTable.getString(240),
					StringTable.getString(241), StringTable.getString(242),
					StringTable.getString(243), StringTable.getString(244) };
			for (int i = 0; i < 5; i++) {
				page.addRadioOption(0, AddressUtil.encode(sizeLabels[i]), String
						.valueOf(i).getBytes(), null,
						BrowseSettings.cacheIndex == i);
			}
			page.endGroup(0);
			page.newLine();
			// The options for key "4" appear only on high-resolution devices.
			if (DeviceInfo.hasHighRes()) {
				page.addLabel(StringTable.getString(262));
				page.newLine();
				page.addImageRow(0, n = AddressUtil.encode("4"), n, barWidth,
						padding, false, false, false);
				sizeLabels = new String[] { StringTable.getString(263),
						StringTable.getString(264) };
				for (int i = 0; i < 2; i++) {
					page.addRadioOption(0, AddressUtil.encode(sizeLabels[i]),
							String.valueOf(i).getBytes(), null,
							BrowseSettings.dnsIndex == i);
				}
				page.endGroup(0);
				page.newLine();
			}
			page.addCheckbox(0, n = AddressUtil.encode("6"), n, n, 18, 18,
					BrowseSettings.imageEnabled, false, false, false);
			page.addLabel(StringTable.getString(253));
			page.newLine();
			page.addCheckbox(0, n = AddressUtil.encode("7"), n, n, 18, 18,
					BrowseSettings.jsEnabled == 1, false, false, false);
			page.addLabel(StringTable.getString(270));
			page.newLine();
			page.addCheckbox(0, n = AddressUtil.encode("8"), n, n, 18, 18,
					BrowseSettings.cssEnabled == 1, false, false, false);
			page.addLabel(StringTable.getString(258));
			page.newLine();
			// Checkbox "33" is ticked when sortMode is odd, so both 1 and 3 show as checked.
			if (DeviceInfo.hasSound()) {
				page.addCheckbox(0, n = AddressUtil.encode("9"), n, n, 18, 18,
						BrowseSettings.autoCheck == 1, false, false, false);
				page.addLabel(StringTable.getString(404));
				page.newLine();
				page.addCheckbox(0, n = AddressUtil.encode("33"), n, n, 18, 18,
						BrowseSettings.sortMode % 2 == 1, false, false, false);
				page.addLabel(StringTable.getString(452));
				page.newLine();
			}
			// Unlike the other groups, these option values are 1 and 2, matched against
			// encodingIndex i + 1.
			if (EntryTable.getInstance().isSupported()) {
				page.addLabel(StringTable.getString(284));
				page.newLine();
				page.addImageRow(0, n = AddressUtil.encode("10"), n, barWidth,
						padding, false, false, false);
				sizeLabels = new String[] { StringTable.getString(285),
						StringTable.getString(286) };
				for (int i = 0; i <= 1; i++) {
					page.addRadioOption(0, AddressUtil.encode(sizeLabels[i]),
							String.valueOf(i + 1).getBytes(), null,
							BrowseSettings.encodingIndex == i + 1);
				}
				page.endGroup(0);
				page.newLine();
			}
			page.addLabel(StringTable.getString(407));
			page.newLine();
			page.addImageRow(0, n = AddressUtil.encode("11"), null, barWidth,
					padding, false, false, false);
			sizeLabels = new String[] { StringTable.getString(408),
					StringTable.getString(409), StringTable.getString(410),
					StringTable.getString(411), StringTable.getString(412),
					StringTable.getString(413), StringTable.getString(414),
					StringTable.getString(415), StringTable.getString(416) };
			for (int i = 0; i < 9; i++) {
				page.addRadioOption(0, AddressUtil.encode(sizeLabels[i]), String
						.valueOf(i).getBytes(), null,
						BrowseSettings.uaIndex == i);
			}
			page.endGroup(0);
			page.newLine();
			page.endBlock();

			getNaviDataManager().drawHistoryRow(page, StringTable.getString(320), 1);
			page.addLabel(StringTable.getString(256));
			page.newLine();
			page.addImageRow(0, n = AddressUtil.encode("14"), n, barWidth,
					padding, false, false, false);
			// The loop bound comes from the array length, so adding a label here adds an option
			// without other changes.
			sizeLabels = new String[] { StringTable.getString(260),
					"PHONE UA", "OPENWAVE", "OPERA" };
			for (int i = 0; i < sizeLabels.length; i++) {
				page.addRadioOption(0, AddressUtil.encode(sizeLabels[i]), String
						.valueOf(i).getBytes(), null,
						BrowseSettings.proxyIndex == i);
			}
			page.endGroup(0);
			page.newLine();
			page.addCheckbox(0, n = AddressUtil.encode("15"), n, n, 18, 18,
					BrowseSettings.sslMode != 0, false, false, false);
			page.addLabel(StringTable.getString(265));
			page.newLine();
			page.addTextInput(
					0,
					n = AddressUtil.encode("16"),
					n,
					AddressUtil
							.encode(StringUtil.isEmpty(BrowseSettings.homeUrl) ? StringTable
									.getString(289) : BrowseSettings.homeUrl),
					null, barWidth, padding, 64, 1, 1, 0);
			page.addLabel(StringTable.getString(290));
			page.newLine();
			page.setStyle("color:#F00;");
			page.addLabel(StringTable.getString(291));
			page.newLine();
			page.addLabel(StringTable.getString(292));
			page.newLine();
			page.addTextInput(
					0,
					n = AddressUtil.encode("17"),
					n,
					AddressUtil
							.encode(StringUtil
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
				page.addImageRow(0, n = AddressUtil.encode("18"), n, barWidth,
						padding, false, false, false);
				sizeLabels = new String[] { "100K", "300K", "600K", "5M" };
				// out-of-range stored values fall back to the second option
				byte imgQ = (BrowseSettings.imageQuality
						% sizeLabels.length == BrowseSettings.imageQuality ? BrowseSettings.imageQuality
						: (byte) 1);
				for (int i = 0; i < sizeLabels.length; i++) {
					page.addRadioOption(0, AddressUtil.encode(sizeLabels[i]),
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
				page.addImageRow(0, n = AddressUtil.encode("19"), n, barWidth,
						padding, false, false, false);
				for (int i = 0; i < sizeLabels.length; i++) {
					page.addRadioOption(0, AddressUtil.encode(sizeLabels[i]),
							String.valueOf(i).getBytes(), null,
							BrowseSettings.adIndex == i);
				}
				page.endGroup(0);
			}
			page.addCheckbox(0, n = AddressUtil.encode("20"), n, n, 18, 18,
					BrowseSettings.keyboardMode == 1, false, false, false);
			page.addLabel(StringTable.getString(261));
			page.newLine();
			page.endBlock();

			getNaviDataManager().drawHistoryRow(page, StringTable.getString(321), 1);
			page.addCheckbox(0, n = AddressUtil.encode("21"), n, n, 18, 18,
					BrowseSettings.isSmartLayout(), false, false, false);
			page.addLabel(StringTable.getString(250));
			page.newLine();
			page.addCheckbox(0, n = AddressUtil.encode("22"), n, n, 18, 18,
					BrowseSettings.isSearchEnabled(), false, false, false);
			page.addLabel(StringTable.getString(251));
			page.newLine();

			page.addLabel(StringTable.getString(266));
			page.newLine();
			page.addImageRow(0, n = AddressUtil.encode("23"), n, barWidth,
					padding, false, false, false);
			sizeLabels = new String[] { StringTable.getString(267),
					StringTable.getString(268) };
			for (int i = 0; i < 2; i++) {
				page.addRadioOption(0, AddressUtil.encode(sizeLabels[i]), String
						.valueOf(i).getBytes(), null,
						BrowseSettings.proxyType == i);
			}
			page.endGroup(0);
			page.newLine();
			page.addCheckbox(0, n = AddressUtil.encode("24"), n, n, 18, 18,
					BrowseSettings.soundEnabled, false, false, false);
			page.addLabel(StringTable.getString(252));
			page.newLine();
			// Checkbox "25" is shown ticked when scrollEnabled is false, so its meaning is
			// inverted relative to the field.
			page.addCheckbox(0, n = AddressUtil.encode("25"), n, n, 18, 18,
					!BrowseSettings.scrollEnabled, false, false, false);
			page.addLabel(StringTable.getString(257));
			page.newLine();
			if (DeviceInfo.supportsDownload()) {
				page.addCheckbox(0, n = AddressUtil.encode("26"), n, n, 18, 18,
						BrowseSettings.autoLoad, false, false, false);
				page.addLabel(StringTable.getString(269));
				page.newLine();
			}
			page.addCheckbox(0, n = AddressUtil.encode("27"), n, n, 18, 18,
					BrowseSettings.confirmExit, false, false, false);
			page.addLabel(StringTable.getString(271));
			page.newLine();
			page.endBlock();
			getNaviDataManager().drawHistoryRow(page, StringTable.getString(272), 1);
			page.addLabel(StringTable.getString(273));
			page.newLine();
			page.addImageRow(0, n = AddressUtil.encode("28"), n, barWidth,
					padding, false, false, false);
			sizeLabels = new String[] { StringTable.getString(274),
					StringTable.getString(275), StringTable.getString(276) };
			for (int i = 0; i < 3; i++) {
				page.addRadioOption(0, AddressUtil.encode(sizeLabels[i]), String
						.valueOf(i).getBytes(), null,
						BrowseSettings.startPage == i);
			}
			page.endGroup(0);
			page.newLine();
			page.addLabel(StringTable.getString(277));
			page.newLine();
			page.addImageRow(0, n = AddressUtil.encode("29"), n, barWidth,
					padding, false, false, false);
			sizeLabels = new String[] { StringTable.getString(278),
					StringTable.getString(279), StringTable.getString(280) };
			for (int i = 0; i < 3; i++) {
				page.addRadioOption(0, AddressUtil.encode(sizeLabels[i]), String
						.valueOf(i).getBytes(), null,
						BrowseSettings.cookieMode == i);
			}
			page.endGroup(0);
			page.newLine();
			page.addCheckbox(0, n = AddressUtil.encode("30"), n, n, 18, 18,
					BrowseSettings.vibrate, false, false, false);
			page.addLabel(StringTable.getString(281));
			page.newLine();
			page.addCheckbox(0, n = AddressUtil.encode("31"), n, n, 18, 18,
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
	 * Records a visited page in AdTimer.entries. The URL is page.currentUrl, or r when page or its
	 * URL is null. Empty URLs, "t:" URLs, local URLs and command URLs are skipped. The title falls
	 * back to the URL when getTitle fails or is empty, and the entry type is element 0 of the int
	 * array stored in attributes[9].
	 */
	public static void addHistory(WebPage page, String r) {
		Vector vector = AdTimer.entries;
		String page2;
		if (!StringUtil.isEmpty(page2 = (page == null || page.currentUrl == null) ? r
				: page.currentUrl)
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
			entry.type = (byte) ((int[]) page.attributes[9])[0];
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
		if (hasOverlay == 0) {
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
		setSubtitle(currentItem.getPage().currentUrl);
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
	 * Stops any load in progress and, when lastFlag2 is 1, reactivates navigation and resets the
	 * flag before opening the help address at index 0.
	 */
	public final void showLpHelp() {
		BrowseItem currentItem;
		if ((currentItem = getActivePage()) != null) {
			if (currentItem.isLoading()) {
				currentItem.stop();
			}
		}
		if (lastFlag2 == 1) {
			activateNavigation();
			lastFlag2 = 0;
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
		resetLastText();
		return page;
	}

}
