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
package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class BrowserScreen extends BaseCanvas implements CommandListener {
   public static boolean browsingEnabled = false;

   public WebClient webClient = null;
   public Display display = null;

   public Vector items = new Vector(4);

   /**
    * Item whose panel receives key codes for action -122 and whose panel is used as a ListPanel
    * for actions -99 and 74; it is separate from getActivePage().
    */
   public BrowseItem currentPage = null;

   public byte pageState = -1;

   /**
    * Action 45 copies activeIndex into selectedIndex before it switches to mode 4 and shows the
    * tab list.
    */
   public int activeIndex = -1;

   public int selectedIndex = -1;

   public static byte mode = -1;
   public int scrollOffset = 0;

   public byte mode2;

   public static byte layoutMode = 0;

   public static int[] gridSizes = null;

   public static byte imageMode = 0;

   public static byte flags = (byte) 0;

   public static int counter = 0;

   public static int backgroundColor = 0xFFFFFF;

   private boolean busy = false;

   public String title = StringTable.getString(165);

   public Menu contentView = null;

   private String pendingUrl = "";

   /**
    * addPage sets this to 1 after showing its message and does not show the message while it is
    * non-zero.
    */
   private static byte hintShown = (byte) 0;

   public Hashtable attributes = null;

   int dragStartX = 0;
   int dragStartY = 0;
   /**
    * Passed as the settings source when action -110 is not intercepted by the page.
    */
   private SaveInfo list = null;

   public static long lastInputTime = 0L;

   private boolean busy2 = false;

   public static boolean enabled2 = true;

   public Command2 backButton;
   public Command2 rightSoftKey;
   public Command2 bookmarkCommand;
   public Command2 backKey;
   public Command2 bottomBar;
   public Command2 cacheCommand;
   public Command2 bottomBar2;
   private Command bookmarkCommand2;
   public Command cancelCommand2;
   private int keyCode = 0;
   private int scrollOffset2 = 0;
   public NaviDataManager inputHandler = null;

   /**
    * Static view dimensions used by layoutDocument; rotateScreen passes canvasHeight2 and
    * screenWidth to sizeChanged in that order.
    */
   public static int screenWidth = 0;
   public static int canvasHeight2 = 0;
   public static int viewHeight = 0;
   private static int pendingCount = 0;
   private static String appName = "Nova";
   private static String cookieKey;
   private static String sStartPageSearchUrl;
   private static String cachedTitle;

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
			if ((currentPage = getActivePage().getDocument()).frameHandler != null) {
				currentPage.frameHandler.handleAction(keyCode, param);
				return;
			}
			break;
		}
		// When the page does not claim -127, open popups are closed before the menu is shown.
		case -127:
			if (!getActivePage().interceptAction(type, (byte) -1, (Object) null)) {
				closePopups();
				showMenu();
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
		case -110:
			if (!getActivePage().interceptAction(type, (byte) -1, (Object) null)) {
				applySettings(list);
				return;
			}
			break;
		case -104:
			openColorSettings();
			return;
		case -103:
			cancel();
			return;
		case -102:
			return;
		case -101:
			return;
		case -100:
			confirm();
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
			exitApp();
			return;
		// -56 shows a WaitScreen and then falls through into -60, so both can end on the start
		// page. The interception check reports the action to the page as -61.
		case -56:
			webClient.screen = new WaitScreen(webClient, 3);
			display.setCurrent(webClient.screen);
			// falls through
		case -60:
			if (!getActivePage().interceptActionAs(type, (byte) -1, null, (byte) -61)) {
				showStartPage();
				return;
			}
			break;
		case -55:
			inputHandler.activate(true);
			return;
		case -54:
			getActivePage().restoreView();
			lastText();
			return;
		// -52 uses the primary link and -53 the secondary link. The view is restored unless the
		// URL is ext:close_window, and the URL is then opened with an ext:wo: prefix, so a URL x
		// becomes ext:wo:x.
		case -53:
		case -52: {
			BrowseItem item = getActivePage();
			String url = (type == -52 ? item.primaryLink : item.secondaryLink).url;
			if (!"ext:close_window".equals(url)) {
				item.restoreView();
			}
			openLink2(new StringBuffer().append("ext:wo:").append(url).toString());
			lastText();
			return;
		}
		case 1:
			showMainPage();
			return;
		case 2:
			openAddressBar();
			return;
		case 4:
			endDrag();
			return;
		case 5:
			showDetails();
			return;
		case 6:
			showFrameset();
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
			refreshPage();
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
			showBookmarks();
			return;
		case 14:
			reloadLayout();
			return;
		case 15:
			openTarget(param);
			return;
		// When the page handles 16, only lastText runs; otherwise param is submitted as input.
		case 16:
			if (getActivePage().interceptAction(type, (byte) -1, param)) {
				lastText();
				return;
			}
			submitInput(param);
			return;
		case 21:
			autoStartApp();
			return;
		case 22:
			showAppMenu();
			return;
		case 23:
			hideAppMenu();
			return;
		case 24:
			autoStartSms();
			return;
		case 25:
			showSmsMenu();
			return;
		case 28:
			runMms();
			return;
		case 29:
			showScreenSettings();
			return;
		case 31:
			runApp((String) param);
			return;
		case 32:
			leftDrag();
			return;
		case 33:
			moveRight();
			return;
		case 34:
			moveDown();
			return;
		case 35:
			moveUp();
			return;
		case 36:
			showZoomMenu();
			return;
		case 37:
			rotateScreen();
			return;
		case 38:
			setColumnMode(1);
			return;
		case 39:
			showMoreInfo();
			return;
		case 41:
			setMailUrl(param);
			return;
		case 43:
			handlePreferences((Object[]) param);
			return;
		case 44:
			deleteCache();
			return;
		case 45:
			selectedIndex = activeIndex;
			setMode((byte) 4, false);
			showTabList();
			return;
		case 46:
			if (!getActivePage().interceptAction(type, (byte) -1, (Object) null)) {
				switchConnection(false);
				return;
			}
			break;
		case 47:
			cancelTask();
			return;
		case 48:
			showDownloads();
			return;
		case 50:
			handleCommand(getActivePage(), (String[]) param, (byte) 0);
			return;
		case 52:
			if (!getActivePage().interceptAction(type, (byte) -1, (Object) null)) {
				switchConnection(true);
				return;
			}
			break;
		case 53:
			showShortcuts();
			return;
		case 54:
			openWindow(0);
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
			toggleNetwork();
			return;
		case 64:
			showAbout();
			return;
		// 66 and 95 open a stored URL only when StringUtil.isNotEmpty accepts it; otherwise they break and
		// do nothing.
		case 66:
			if (StringUtil.isNotEmpty(UserSettings.homeUrl)) {
				openLink2(UserSettings.homeUrl);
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
			scrollPage(0, 1);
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
			selectFontSize(0);
			return;
		case 76:
			selectFontSize(1);
			return;
		case 77:
			selectFontSize(2);
			return;
		case 78:
			selectFontSize(3);
			return;
		case 79:
			selectFontSize(4);
			return;
		case 80:
			clearCookies();
			return;
		case 81:
			openBookmarkList();
			return;
		case 82:
			showTabBar((byte) 1);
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
				openLink2(NaviDataManager.naviUrl);
				return;
			}
			break;
		case 96:
			ToggleManager.getInstance().refresh();
			return;
		case 97:
			showStatistics();
			return;
		case 98:
			showUpdate();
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
			savePage((WebPage) param);
			return;
		case 105:
			sharePage((WebPage) param);
			return;
		case 106:
			showLayout();
			return;
		case 108:
			showPageProperties((WebPage) param);
			return;
		case 120:
			closeTab(getActivePage());
			return;
		case 121:
			submitForm(param);
			return;
		case 122:
			getActivePage().getDocument().reload();
			lastText();
			return;
		// 123 and 124 act only when the active page reports isReady.
		case 123:
			if (getActivePage().isReady()) {
				startSelection();
				return;
			}
			break;
		case 124:
			if (getActivePage().isReady()) {
				findInPage();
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
		int footerHeight = 7 + AddressUtil.measureHeight(page.font) + 16;
		int restoreAutoFit = 0;
		// When bit 32 of page.flags is clear, auto-fit is turned off for this layout, and
		// restoreAutoFit records that it must be reset afterwards.
		if (!BitUtil.hasFlag(page.flags, 32)) {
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
				layoutDocument(page, 0, page.pageInfo.isWide());
			}
			showScreen(StringTable.getString(620), (Displayable) null);
			openRedirect(item, page, false);
			BrowseItem.repaintAll();
			UserSettings.save();
			lastText();
		} else {
			UserSettings.pageMode = 0;
			WebClient.browser.reloadLayout();
			showScreen(StringTable.getString(621), (Displayable) null);
			BrowseItem.repaintAll();
			UserSettings.save();
		}
		lastText();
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
				&& item == WebClient.browser.getActivePage()
				&& (page = item.getDocument()) != null && page.canSlide()
				&& hintShown == 0 && UserSettings.hintCount < 5) {
			showScreen(StringTable.getString(623), (Displayable) null);
			UserSettings.hintCount++;
			hintShown = (byte) 1;
			UserSettings.storeCounters();
		}
	}

	/**
	 * Code 72 sets cursorMode 0. Any other code sets cursorMode 1 and, when the page is navigable
	 * with loadState 0, moves the cursor onto the first link at the current scroll position.
	 */
	private void applyStyle(byte style) {
		if (style == 72) {
			UserSettings.cursorMode = 0;
		} else {
			UserSettings.cursorMode = 1;
			BrowseItem currentItem = getActivePage();
			WebPage currentDoc = currentItem.getDocument();
			Vector v;
			if (currentDoc.isNavigable() && currentItem.loadState == 0
					&& (v = currentDoc.getLinksAt(currentDoc.scrollX, currentDoc.scrollY)) != null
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
		showScreen(s, (Displayable) null);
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
			final String values[][] = cDoc.pageInfo.getFormValues();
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
        } else if ("33".endsWith(values[0][count])) {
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
			// cache, reapply the theme, reset AddressUtil, optionally start the background task,
			// and rebuild the menu.
			UserSettings.save();
			clearImageCache();
         applyTheme();
         AddressUtil.reset();
			if (flag) {
				NaviDataManager.startBackgroundTask();
			}
			this.buildMenu();
		}
		// Repaint, the confirmation message and the view restore run even when no document was
		// available.
		BrowseItem.repaintAll();
		showScreen(StringTable.getString(255), (Displayable) null);
		item.restoreView();
		if (flag1) {
			reloadLayout();
		}
		lastText();
	}

	/**
	 * Resets ScrollState.sot and flips rotated. The layout is reset before sizeChanged receives
	 * canvasHeight2 and screenWidth; after that the image cache is cleared, navigation is
	 * reactivated and AppStore's size is updated.
	 */
	private void rotateScreen() {
		ScrollState.sot = 0;
		rotated = !rotated;
		resetLayout();
		sizeChanged(canvasHeight2, screenWidth);
		clearImageCache();
		activateNavigation();
		AppStore.getInstance().updateSize();
		lastText();
	}

	/**
	 * For a zoomable document, shows a CommandList of 100%, 300%, 500% and two table strings, with
	 * the first entry preselected and this screen listening for its commands. Any other document
	 * is reopened through openRedirect with its selection and whether that selection is active.
	 */
	private void showZoomMenu() {
		final BrowseItem item = getPendingData();
		WebPage currentDoc = item.getDocument();

		if (item != null && currentDoc != null) {
			if (currentDoc.isZoomable()) {
				CommandList cl = new CommandList(StringTable.getString(42));
				cl.append("100%", null);
				cl.append("300%", null);
				cl.append("500%", null);
				cl.append(StringTable.getString(99), null);
				cl.append(StringTable.getString(98), null);
				cl.setSelectedIndex(0, true);
				cl.addCommand(this.bookmarkCommand2);
				cl.addCommand(this.cancelCommand2);
				cl.setCommandListener(this);
				this.display.setCurrent(cl);
				lastText();
				return;
			} else {
				openRedirect(item, currentDoc.getSelection(), currentDoc.isSelectionActive());
			}
		}
	}
}
