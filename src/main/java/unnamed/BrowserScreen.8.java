/*
 * Browser canvas that turns encoded download links into download tasks and manages a lazily
 * created download tab plus the app's shutdown. Link strings with the prefixes "ext:uc_dw:",
 * "ext:uc_dw_batch:", "ext:add_dl/" and "ext:dl_by_netdisk:" are parsed into string arrays.
 * doDownload then either posts a netdisk request or renders a local prompt page, and the batch
 * path renders a checkbox form whose submission saveDownloads turns into DownloadController tasks.
 * currentPage, pages, pageState and currentIndex are shared tab state that setState creates and
 * updates. The static platform fields and settings feed the request parameters.
 */
package unnamed;

import cn.uc.application.app.WebClient;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class BrowserScreen extends BaseCanvas implements CommandListener
{
	public WebClient midlet = null; // Midlet Instance
	public Display display = null;

	/**
	 * Tab layers; setState appends currentPage here at most once, and currentIndex indexes into
	 * this list.
	 */
	public Vector pages = new Vector(4); // Page Layers List

	/**
	 * The download tab, built on first use by setState with a DownloadController as its handler;
	 * saveDownloads and updateHomePage test it for null.
	 */
	public BrowseItem currentPage = null;
	/**
	 * Starts at -1; setState only overwrites it while it is not 0, so once it reaches 0 it stays
	 * 0.
	 */
	public byte pageState = -1;

	public int currentIndex = -1;

	private CharPickerCanvas charPicker = null;

	/**
	 * Shared font mode, passed to FontUtil.getFontHeight and addSubmit when the save form is
	 * built.
	 */
	public static byte mode = -1;

	public int firstVisibleRow = 0;

	public byte mode2;
	public static int[] colorTable = null;

	public static byte flags = 0;

	private static Timer timer = null;

	public static int backgroundColor = 0xffffff;

	private boolean active = false;

	public String titleText = StringTable.getString(165);

	public Menu menu = null;

	public Menu subMenu = null;

	public Vector itemList = null;

	public static WebPage currentPage2 = null;

	private String lastInput = "";

	private static long lastRetryTime = 0L;

	int[] dragPoint = new int[2];

	private boolean destroyed = false;

	public Command2 backButton;

	private Command okCommand2;

	public Command2 confirmButton;
	public Command2 reloadPageCommand; // Reload
	public Command2 switchButton;
	public Command2 optionButton;
	public Command2 toolButton;

	public Command goButton; // Go
	public Command backCommand; // Back
	public Command backCommand2;
	public Command cancelCommand; // Cancel
	public Command menuCommand;

	private static int[] grayLevels = new int[] { 0, 51, 102, 153, 204 };

	public byte displayMode = 0;

	private int pendingIndex = -2;

	/**
	 * Width used for the directory text field on the save form.
	 */
	public static int lastWidth = 0;

	/**
	 * These three values are sent as ucparam_fr, ucparam_pf and ucparam_ve in the netdisk request
	 * built by doDownload.
	 */
	public static String platform = "java";

	public static String platformVersion = "70";

	public static String productVersion = "8.2.0.116";

	private static String cachedTitle;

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
			DownloadController.addTask(fullPath, DownloadController.downloadDir, download);
			return true;
		}
		if (dialogData instanceof String[]) {
			if (currentPage != null) {
				String[][] uclx = currentPage.form.getFieldArrays();
				dialogData = setDisplayName(PageLoader.getValue(uclx[0], uclx[1], "dwfn"), dialogData);
			}
			DownloadController.addTask((String[]) dialogData, DownloadController.downloadDir, null);
			return true;
		}
		if (!(dialogData instanceof String[][]) || currentPage == null) return false;
		boolean added = false;
		Exception err = null;
		String[][] uclx = currentPage.form.getFieldArrays();
		// Checkbox fields are named file0, file1 and so on, matching showSavePage, so for idx 2
		// the field "file2" is read; an empty value means the box was left unticked and the row is
		// skipped.
		for (int idx = 0; idx < ((String[][]) dialogData).length; idx++) {
			try {
				if (!PageLoader.getValue(uclx[0], uclx[1], StringUtil.concat("file", new StringBuffer().append("").append(idx).toString())).equals("")) {
					DownloadController.addTask(((String[][]) dialogData)[idx], DownloadController.downloadDir, null);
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
				showScreen(StringTable.getString(418), (Displayable) null);
			} else {
				showError();
			}
		} else if (!added) {
			showScreen(StringTable.getString(419), (Displayable) null);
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
	 * Clears the active page and drops the pending payload and attachment references before
	 * calling DeviceInfo.cleanup.
	 */
	public final void release() {
		getActivePage().clear();
		refreshTitle();
		if (getPendingData() != null) {
			getPendingData().payload = null;
			getPendingData().attachment = null;
		}
		DeviceInfo.cleanup();
	}

	/**
	 * Stores the key as the pending attachment, which openFile later writes to disk, then submits
	 * data to the active page under the "ext:ds" action.
	 */
	private void saveSessionData(byte[] data, byte[] sessionKey) {
		getPendingData().attachment = sessionKey;
		byte[] sessionInfo = FontUtil.toBytes(StringTable.getString(19));
		submitData(getActivePage(), sessionInfo, data, "ext:ds", false);
	}

	/**
	 * Uses the form's "dwfn" field as the file name and saves the pending attachment bytes under
	 * the download directory.
	 */
	private final void openFile(WebPage path) {
		String[][] uclx = path.form.getFieldArrays();
		String fullPath = PageLoader.getValue(uclx[0], uclx[1], "dwfn");
		DownloadController dc = new DownloadController(this);
		dc.saveBytes(DownloadController.downloadDir, fullPath, getPendingData().attachment);
	}

	/**
	 * The maximum length comes from the device with 512 as the requested size; the constraint 4 is
	 * TextField.URL. All commands are routed back to this screen.
	 */
	private final void showUrlInputBox() {
		int maxUrlLength = DeviceInfo.getInstance().getMaxInputSize(512);
		TextBox input = new TextBox(StringTable.getString(559), "", maxUrlLength, 4);
		input.addCommand(okCommand2);
		input.addCommand(cancelCommand);
		input.addCommand(backCommand);
		input.addCommand(backCommand2);
		input.addCommand(goButton);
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
			boolean bypassConfirm = downloadMode == 0 && (isSpecialUrl(args[0]) || isSpecialType(args[5])) && NaviDataManager.status == 1 && StringUtil.isNotEmpty(NaviDataManager.servers[1]) && BrowseSettings.netdiskEnabled && CacheRequest.failCount < 2;
			if (bypassConfirm) {
				BrowserScreen page = this;
				String[] file = linkItem;
				if (file != null) {
					// Encodes the same choices the prompt page would show as label/action UTF
					// pairs: download via wap, optional add-to-manager, netdisk and back. They are
					// Base64-encoded and escaped into client_data.
					ByteArrayOutputStream hidden = new ByteArrayOutputStream();
					DataOutputStream ds = new DataOutputStream(hidden);
					if (isSpecialUrl(file[0]) || isSpecialType(file[5])) {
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
					// context page based on currentPage.
					String url2 = StringUtil.concat("t:wsr", "|", NaviDataManager.servers[1]);
					Object[] actionData = PageLoader.buildRequest(url2, 1, 0, "UTF-8", null, 1, 0, params, values, null, null, null);
					Object[] postData = PageLoader.buildContext(currentPage, 3, PageLoader.createPage(3));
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
			refreshTitle();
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
			if (isSpecialUrl(dlData[0]) || isSpecialType(dlData[5])) {
				urlTag = StringTable.getString(101);
				linkFlags = 3;
			} else {
				urlTag = StringTable.getString(1);
				linkFlags = 5;
			}
			output.appendText("  ".toCharArray());
			// Both branches link to the same "ext:dwbywap:" target; only a special item with promo
			// enabled gets the extra label suffix.
			if (!isSpecialUrl(dlData[0]) && !isSpecialType(dlData[5]) || !DeviceInfo.isPromoEnabled()) {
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
				if (!DeviceInfo.isPromoEnabled() || !isSpecialUrl(dlData[0]) && !isSpecialType(dlData[5])) {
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
	 * Strips the "ext:add_dl/" prefix and splits on "||"; the fields are not unescaped here.
	 */
	private static String[] parseAddDownload(String data) {
		return StringUtil.split(data.substring("ext:add_dl/".length()), "||", true);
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
	 * action. Only a String[][] payload gets a body, and that payload is kept on context.payload
	 * alongside the form. Exceptions are swallowed.
	 */
	private void showSavePage(BrowseItem context, String title, String action, boolean needsManualRevision, Object payload) {
		try {
			byte[] fieldName;

			BrowseItem destination = new BrowseItem(this);
			WebPage wp = WebPage.create();
			wp.setPageType(1);
			wp.modal = true;
			wp.setDisplayMode(7);
			destination.setPage(wp);
			try {
				context.addChild(destination);
			} catch (Exception e) {}
			wp.setTitle(title);
			wp.setAction(action);
			if (payload instanceof String[][]) {
				context.payload = payload;
				wp.beginBody();
				wp.beginParagraph();
				// Field height is the font height plus 4.
				int height = FontUtil.getFontHeight(mode) + 4;
				String urlLabel = StringTable.getString(519);
				int style = wp.addForm(FontUtil.toBytes(action), 1, 0, null, null);
				wp.appendText(urlLabel.toCharArray());
				fieldName = FontUtil.toBytes("dwurl");
				String dir;
				// The download directory is prefilled, except that a bare "/" is replaced by a
				// fixed prompt string.
				byte[] promptLabel = FontUtil.toBytes((dir = DownloadController.downloadDir) == "/" ? StringTable.getString(520) : dir);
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
					wp.appendLabel(((String[][]) payload)[i][3]);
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
			destination.showWith(null, confirmButton);
			refreshTitle();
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
			BrowseItem tempPage = currentPage;
			BrowserScreen page = this;
			try {
				if (actionData[2] == null && actionData[3] == null) {
					actionData = Encoder.lookupItem(actionData[0], actionData[1]);
				}
			} catch (Exception localException) {}
			page.showSaveDialog(tempPage, (Object) actionData);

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

		int pos = page.focusIndex;
		if (pos != -1 && page.url != null && !Encoder.isLocalUrl(page.url)) {
			byte[] tag = WebPage.getTag(page.content, pos);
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
			byte[] tagContent = (byte[]) ((Object[]) page.getElements(page.content, page.focusIndex).elementAt(0))[0];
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
		byte[] tag = WebPage.getTag(page.content, page.focusIndex);
		if (!WebPage.isImageTag(tag[0]) && tag[0] != 14) return;
		String link;
		Vector attrs = page.getElements(page.content, page.focusIndex);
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
			((PageHandler) myDownloadController).attach(blankTab);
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
			if (pages.indexOf(currentPage) == -1) {
				if (tabExists) {
					DownloadController.tabIndex = 1;
					((DownloadController) currentPage.controller).yieldAndRefresh();
				}
				pages.addElement(currentPage);
			}
		}
		if (action == 0) {
			currentIndex = pages.size() - 1;
		}
		refreshTitle();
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
		showScreen(StringTable.getString(txtCodes[msgIdx]), (Displayable) null);
	}

	private void exitApp() {
		FontUtil.reset();
		rebuildLayout();
		requestExit();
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
			midlet.notifyDestroyed();
		}
	}

	public final void pauseApp() {
		if (!destroyed) {
			CachedConnection.closeAll();
			shutdown(false);
		}
	}

	/**
	 * Flushes the record cache, saves tasks, stops ads, saves entries, closes connections and
	 * releases resources, in that order.
	 */
	private void shutdown(boolean isDestroy) {
		RecordStoreCache.getInstance().flush();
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
			page.setAction("ext:lp:lp_navi");
			page.setCategory(14);
			page.navStyle = 2;
			page.setNavigable(true);
			getSettings();
			NaviDataManager.appendNavigation(page);
			getSettings();
			NaviDataManager.appendShortcuts(page);
			page.beginMenu();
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
}
