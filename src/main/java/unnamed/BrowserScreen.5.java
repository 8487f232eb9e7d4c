/*
 * Runs the browser screen's window-level actions, such as capturing a screenshot, saving and
 * exporting pages, building info and tools pages, showing history lists and text input, and
 * clearing stored data. Most actions start from getActivePage(), which returns the focused
 * BrowseItem in items. They then build or fetch an HtmlPage and attach it to that window, and end
 * with refreshView() to repaint. New pages are built in a fixed order: create, optional beginBody,
 * beginBlock, beginParagraph, content, endParagraph, finish. Static fields such as screenWidth,
 * canvasHeight2, counter, timer and lastUrl are shared across calls, and startBackgroundTasks must
 * create timer before captureThumbnail cancels it.
 */
package unnamed;

import cn.uc.application.app.WebClient;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Registers itself as the CommandListener of the TextBox and CommandList screens it creates, so
 * their commands come back to this object.
 */
public class BrowserScreen extends BaseScreen implements CommandListener {

  /**
   * Set true when free memory is low during a screenshot and reset to false once the offscreen
   * paint has finished.
   */
  public static boolean browsingEnabled = false;

  public WebClient webClient = null;
  public Display display = null;
  /**
   * Open windows as BrowseItem elements; activeIndex indexes into this vector.
   */
  public Vector items = new Vector(4);
  /**
   * A distinguished window that closeOtherWindows, switchWindow, applyOptions and updateWindows
   * all skip or treat specially.
   */
  public BrowseItem currentPage = null;
  public byte pageState = -1;
  public int activeIndex = -1;
  public int selectedIndex = -1;
  private CharPickerCanvas canvasHelper = null;
  public static byte mode = -1;
  public int scrollOffset = 0;
  public byte mode2;
  public static byte layoutMode = 0;
  public static byte flags = 0;
  /**
   * Bit field; captureThumbnail sets bits 0x04 and 0x02 after painting and then clears the whole
   * field in its finally block.
   */
  public static int counter = 0;
  /**
   * Null until startBackgroundTasks runs; captureThumbnail cancels it unconditionally, so it must
   * have been created by then.
   */
  private static Timer timer = null;
  /**
   * RGB value 0xFFFFFF, that is, all channels at full intensity.
   */
  public static int backgroundColor = 0xFFFFFF;
  private boolean busy = false;

  /**
   * Fallback name that savePage uses when the page title is empty.
   */
  public String title = StringTable.getString(165);

  /**
   * Each element is an Object[] whose index 2 holds an HtmlPage; activateNavigation scans it.
   */
  public Vector cachedPanels = null;
  public static HtmlPage currentPage2 = null;
  /**
   * Prefilled into the URL input by navigateCurrent and reset to "" by clearHistory.
   */
  public static String lastUrl = "";
  private boolean busy2 = false;
  public Command2 backItem = new Command2(StringTable.getString(0),
      (short) -1);
  public Command2 bookmarkButton;
  public Command2 bookmarkCommand = new Command2(
      StringTable.getString(369),
      (short) -1);
  public Command2 exitCommand2;
  public Command2 cacheCommand;
  public Command2 bottomBar2;
  public Command2 auxCommand;
  public Command2 selectButton;
  public Command2 bottomBarCommand;
  public Command2 clearButton;
  public Command2 backCommand5;
  public Command backCommand3;
  public Command cancelCommand2;
  public static int counter2 = 0;
  public byte animState = 0;

  private int scrollOffset2 = 0;

  /**
   * Together with canvasHeight2, sets the size of the screenshot image and of its pixel buffer;
   * both start at 0.
   */
  public static int screenWidth = 0;

  public static int canvasHeight2 = 0;
  /**
   * 800 * 1024 = 819200 bytes; below this much free memory, captureThumbnail first calls isAllowed
   * with this amount.
   */
  private static final long MIN_THUMBNAIL_SIZE = 800 * 1024L; // 800k

  /**
   * MODE2 and MODE4 are compared against animState in goBack to decide which mode to re-apply
   * before closing.
   */
  public static final int MODE2 = 2;
  public static final int MODE4 = 4;
  public static int lastWidth = 0;
  /**
   * Shown as the last row of the page-attributes page.
   */
  public static String sClientIp = "";
  private static String pendingText;


  public final void captureThumbnail() {
    // Collects garbage first so that the free-memory check below reflects memory that can actually
    // be reclaimed.
    DeviceInfo.collectGarbage();

    BrowseItem focusedView = getActivePage();
    boolean canRenderBackground = true;
    try {
      if (DeviceInfo.freeMemory() < MIN_THUMBNAIL_SIZE) {
        isAllowed((int) MIN_THUMBNAIL_SIZE);
        BrowserScreen.browsingEnabled = true;
      }
      Image img = Image.createImage(BrowserScreen.screenWidth,
          BrowserScreen.canvasHeight2);

      // Sprites are turned off while the overlay is painted into the offscreen image, then turned
      // back on.
      useSprite = false;
      onOverlayPaint(new Canvas2(img.getGraphics()));
      useSprite = true;
      BrowserScreen.browsingEnabled = false;
      counter |= 0x04;
      counter |= 0x02;

      // The window's commands are saved and replaced with only backCommand5 while encoding; the
      // finally block restores them even if encoding fails.
      focusedView.savedLeftCommand = focusedView.getLeftCommand();
      focusedView.savedRightCommand = focusedView.getRightCommand();

      focusedView.setCommands(null, backCommand5);

      // For a 240x320 screen the buffer is 76800 ints, about 300 KB. On OutOfMemoryError,
      // isAllowed(1 MB) is called and the read is retried once; a second failure propagates to the
      // outer catch, which shows message 460 and skips building the page.
      try {
        final int pixels[] = new int[BrowserScreen.screenWidth
                                     * BrowserScreen.canvasHeight2];
        img.getRGB(pixels, 0, BrowserScreen.screenWidth, 0, 0,
            BrowserScreen.screenWidth,
            BrowserScreen.canvasHeight2);
        Cache.snapshot = encodeImage(pixels);
      } catch (OutOfMemoryError e) {
        isAllowed(1024 * 1024);
        try {
          final int pixels[] = new int[BrowserScreen.screenWidth
                                       * BrowserScreen.canvasHeight2];
          img.getRGB(pixels, 0, BrowserScreen.screenWidth, 0, 0,
              BrowserScreen.screenWidth,
              BrowserScreen.canvasHeight2);
          Cache.snapshot = encodeImage(pixels);
        } catch (OutOfMemoryError e2) {
          throw e2;
        }
      }
    } catch (OutOfMemoryError e) {
      showScreen(StringTable.getString(460),
          (Displayable) null);
      canRenderBackground = false;
    } catch (final Exception e) {
      canRenderBackground = false;
    } finally {
      // Runs on success and failure alike: clears counter, stops the timer, restores the saved
      // commands and repaints.
      counter = 0;
      timer.cancel();

      focusedView.setCommands(focusedView.savedLeftCommand,
          focusedView.savedRightCommand);
      refreshView();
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
      page.setCommands(self.backItem, self.clearButton);
      HtmlPage pe;
      (pe = HtmlPage.create()).setTitle(StringTable.getString(461));
      pe.setKind(1);
      pe.setAlign(3);
      pe.addFlag(4);
      pe.addFlag(2);
      // The file name is "UC" plus the formatted current time with its first two characters
      // dropped, plus ".gif".
      String pn = "UC"
          + DateUtil.format(3, System.currentTimeMillis())
      .substring(2) + ".gif";
      pe.beginBody();
      pe.beginBlock();
      pe.beginParagraph();

      pe.openTag("img", null);

      pe.addImage(FontUtil.toBytes(pn), null, Cache.snapshot);
      pe.closeTag();

      pe.endParagraph();
      pe.finish();

      page.setPage(pe);
      // The screenshot window is added to the page list of the window returned by
      // getPendingData().
      self.getPendingData().addPage(page);

      self.refreshView();
    } catch (final Exception e) {
    }

  }
  /**
   * GIF-encodes the pixels using the static screenWidth and canvasHeight2, so the array must hold
   * exactly screenWidth * canvasHeight2 entries; the stream is closed in finally whether or not
   * encoding succeeds.
   */
  private static byte[] encodeImage(final int pixels[]) {
    ByteArrayOutputStream out = null;
    try {
      out = new ByteArrayOutputStream();
      (new GifEncoder()).encode(pixels,
          BrowserScreen.screenWidth,
          BrowserScreen.canvasHeight2, out);
      return out.toByteArray();
    } catch (Exception e) {
      throw e;
    } finally {
      ByteUtils.closeQuietly(out);
    }
  }
  /**
   * Starts a type-25 DownloadThread with no owner, plus a timer that runs a KeyRepeatTask
   * immediately and then every 400 ms; each call replaces the timer reference.
   */
  private static void startBackgroundTasks() {
    DownloadThread monitor = new DownloadThread(25, null);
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
    BrowserScreen self = this;
    self.getSettings().share(null, null,
        Profile.getInstance().getHomeUrl(), 15);
    return;
  }




  /**
   * Passes the current page's title and the given URL, or the page's own
   * URL when none is given.
   */
  private void openLink2(final String url) {
    BrowseItem item;
    HtmlPage pe;

    // The chained assignment both fetches the page and tests it; there is nothing to share when no
    // page is loaded or a load is still running.
    if ((pe = (item = getActivePage()).getPage()) == null || item.isLoading()) {
      return;
    }

    String title = pe.getTitle();

    BrowserScreen self = this;

    if (StringUtil.isEmpty(url)) {
      self.getSettings()
      .share(title, pe.url, null, 8);
    } else {
      self.getSettings().share(title, url, null, 8);
    }

  }


  /**
   * Uses the first entry of the page's names vector, turned into a String with the platform
   * default charset; an empty vector makes elementAt throw. The page is cleared before the prompt
   * is shown, and the prompt gets the name prefixed with '/' and code 9.
   */
  private void openFileEntry() {
    BrowseItem item;
    HtmlPage pe = (item = getActivePage()).getPage();
    final String fileName = new String(
        (byte[]) pe.names.elementAt(0));
    pe.values.elementAt(0);
    BrowseItem view = item;
    BrowserScreen self = this;
    view.clearPage();
    self.getSettings().shareWithPrompt(null,
        null, null, '/' + fileName, 9);

    return;
  }

  /**
   * Switches to mode 0 and repaints; setAltMode does the same with mode 1.
   */
  private void resetMode() {
    setMode((byte) 0);
    refreshView();
  }

  private void setAltMode() {
    setMode((byte) 1);
    refreshView();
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
    refreshView();
  }

  /**
   * If animState is 2 or 4, that mode is re-applied with false before the window is closed; any
   * other value closes directly.
   */
  private void goBack() {
    if (animState == MODE2) {
      applyMode((byte) 2, false);
    } else if (animState == MODE4) {
      applyMode((byte) 4, false);
    }
    closePage();
    refreshView();
    return;
  }

  /**
   * Inserts a type-1 page with no data, then repaints.
   */
  private void showMenu() {
    insertPage((byte) 1, null,
        (byte) 0);
    refreshView();
    return;
  }

  /**
   * Applies mode 4, then moves the selection to the previous page; cancelSelection does the same
   * but moves to the next page.
   */
  private void resetView() {
    applyMode((byte) 4, false);
    selectPreviousPage();
    refreshView();
  }

  private void cancelSelection() {
    applyMode((byte) 4, false);
    selectNextPage();
    refreshView();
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
    refreshView();
    return;
  }

  /**
   * Parses the result the same way and passes the number with field code 31 to setTextValue.
   */
  private void processResult(final Object obj) {
    int value = StringUtil.parseIntOr((String) obj,
        0);
    setTextValue(value, 31);
    return;
  }

  private void restorePage() {
    BrowseItem item = getActivePage();
    item.setPage(BrowseSettings.buildPage());
    item.refresh();
    refreshView();
  }

  /**
   * Returns without saving when the page has no data or an empty array. Any exception is
   * swallowed, so a failed save gives no feedback.
   */
  private void saveFile() {
    try {
      BrowseItem firstItem;
      HtmlPage firsPage = (firstItem = getActivePage())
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
      saveData(FontUtil.toBytes(name), firstData);
      return;
    } catch (Exception e) {
    }
  }

  /**
   * Saves the page's first name/value pair as raw bytes, without cleaning the name.
   */
  private void loadResource() {
    HtmlPage page = getActivePage().getPage();
    saveData((byte[]) page.names.elementAt(0),
        (byte[]) page.values.elementAt(0));

  }

  /**
   * Prepares the save form for the focused page, using a file name taken from its title, and
   * remembers the page in item.savedPage for exportFile.
   */
  private void savePage() {
    try {
      BrowseItem item;
      HtmlPage pe;
     if ((pe= (item = getActivePage()).getPage()) == null) {
        return;
    }
      byte[] pathBytes = FontUtil.toBytes(StringTable.getString(538));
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
      byte[] filebytes=FontUtil.toBytes(filename);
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
   * type-12 DownloadThread owned by this screen is started.
   */
  private void showDetail(final HtmlPage pe) {
    String[][] data;
    final String firstString = PageLoader.getValue(
        (data = pe.loader.getParams())[0],
        data[1], "dwfn");
    if (firstString.length() <= 0) {
      showScreen(StringTable.getString(518),
          (Displayable) null);
    } else {
      final DownloadThread firstThread = new DownloadThread(
          12, this);
      firstThread.start();
    }
  }

  /**
   * Uses the same "dwfn" lookup as showDetail, but also treats a null value as empty. The name
   * gets the ".uhtml" suffix, and the page exported is the one savePage stored, not the one
   * currently shown.
   */
  public final void exportFile(final HtmlPage pe) {
    String[][] data;
    String fileName;
    if (StringUtil.isEmpty(fileName = PageLoader.getValue(
        (data = pe.loader.getParams())[0],
        data[1], "dwfn"))) {
      showScreen(StringTable.getString(518),
          (Displayable) null);
    } else {
      fileName = StringUtil.withSuffix(fileName, ".uhtml");
      final DownloadController firstController = new DownloadController(
          this);
      firstController.start(DownloadController.exportType, fileName,
          (HtmlPage) getPendingData().savedPage);
    }
  }

  /**
   * Joins "t:ppff" and the URL with "|" into one command string, then opens it with code 7.
   */
  public final void navigateTo(final String url) {
    String command = StringUtil.concat("t:ppff", "|", url);
    FontUtil.update();
    openUrlAt(command, 7);
  }

  public final void loadPageStream(final String tableName,
      final HtmlPage pe, final BrowseItem n) {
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
      pe.layout();
      n.setCommands(n.getLeftCommand(),
          n.view.backCommand);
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
    HtmlPage page;
    if ((page = pageItem.getPage()) == null
        || page.source == null || page.isLocal()
        || page.hasFlag(18)) {
      return;
    }
    page.loader.mark(page.source,
        (byte) 1);
    final BrowserScreen screen = this;
    page.loader.load(page.source, screen, pageItem);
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
    } else {
      HtmlPage page = item.getPage();
      if (page.hasHandler()) {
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
    refreshView();
  }



  /**
   * Builds the local page for the first cached panel whose URL is "ext:lp:lp_navi" and stops
   * there. The literal-first equals call tolerates a null URL, and the method returns true whether
   * or not a match was found.
   */
  public final boolean activateNavigation() {
    HtmlPage page = null;

    int visibleIndex;

    for (visibleIndex = 0; visibleIndex < cachedPanels
        .size(); visibleIndex++) {
      final Object[] panel = (Object[]) cachedPanels
      .elementAt(visibleIndex);

      page = (HtmlPage) panel[2];
      final String uri;
      if ("ext:lp:lp_navi".equals(uri = page.url)) {
        buildLocalPage(uri);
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
    HtmlPage pe2 = self.getSettings2();
    HtmlPage pe = self.getPendingData().getPage();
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
    if (((href = pe.url) != null) && UrlUtil2.isInternal(href)) {
      href = null;
    }
    if (StringUtil.isNotEmpty(href)) {
      addLinkRow(pe2, StringTable.getString(77),
          href, color);
    }
    final String filename;
    if (StringUtil.isNotEmpty(filename = pe.getFileName())) {
      addLinkRow(pe2, StringTable.getString(78),
          filename, color);
    }
    String referer;
    if (((referer = pe.getReferer()) != null) && UrlUtil2.isInternal(referer)) {
      referer = null;
    }
    if (StringUtil.isNotEmpty(referer)) {
      addLinkRow(pe2, StringTable.getString(79),
          referer, color);
    }
    addTextRow(pe2, StringTable.getString(81),
        String.valueOf(pe.getSize()), color);
    addTextRow(pe2, StringTable.getString(83),
        FontUtil.formatSize(DeviceInfo.totalMemory()),
        color);
    addTextRow(pe2, StringTable.getString(84),
        FontUtil.formatSize(DeviceInfo.freeMemory()),
        color);
    StringUtil.isNotEmpty(referer);
    addLinkRow(pe2, "\u5f53\u524d\u670d\u52a1\u5668:",
        BrowserScreen.sClientIp, color);
    finishPage(pe2);
    BrowseItem p = getActivePage();
    // The finished page is pushed onto the focused window with 1 rather than replacing its
    // content.
    p.pushPage(pe2, 1);
    refreshView();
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
      byte[] nameBytes = FontUtil.toBytes(name);
      int[] size;
      if ((size = FontUtil.imageSize(data))[0] <= 0 || size[1] <= 0) {
        return;
      }
      HtmlPage pe;
      (pe = HtmlPage.create()).setKind(1);
      pe.setAlign(3);
      pe.width = (short) size[0];
      // The width is stored as a short. When it is wider than maxWidth, the page's scrollWidth is
      // passed; otherwise 0 is passed.
      pe.setSize(pe.width, pe.width > pe.maxWidth ? (int) pe.scrollWidth : 0);
      pe.beginBlock();
      pe.beginParagraph();
      pe.openTag("img", null);
      pe.addImage(nameBytes, null, data);
      pe.closeTag();
      pe.endParagraph();
      pe.finish();
      item.setPage(pe);
      item.refresh();
      refreshView();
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
    page.setCommands(selectButton, bottomBarCommand);
    HtmlPage pe;
    (pe = HtmlPage.create()).setKind(1);
    pe.addFlag(2);
    pe.beginBody();
    page.setPage(pe);
    handlePageUpdate(page);
    pe.setTitle(StringTable.getString(339));
    pe.beginBlock();
    pe.setStyle("padding-left:4px;padding-top:4px;");
    pe.beginParagraph();
    //page cache
    byte[] temp = FontUtil.toBytes("ext:page_cache");

    pe.addIcon(0, temp, temp, temp,
        18, 18, AdTimer.icons[0], false,
        false, false);
    pe.appendLink(StringTable.getString(87));
    pe.newLine();
    //input history
    temp = FontUtil.toBytes("ext:input_history");

    pe.addIcon(0, temp, temp, temp,
        18, 18, AdTimer.icons[1], false,
        false, false);
    pe.appendLink(StringTable.getString(88));
    pe.newLine();
    //access history
    temp = FontUtil.toBytes("ext:access_history");

    pe.addIcon(0, temp, temp, temp,
        18, 18, AdTimer.icons[2], false,
        false, false);
    pe.appendLink(StringTable.getString(89));
    pe.newLine();
    //access flow rate
    temp = FontUtil.toBytes("ext:access_flow_rate");

    pe.addIcon(0, temp, temp, temp,
        18, 18, AdTimer.icons[3], false,
        false, false);
    pe.appendLink(StringTable.getString(90));
    pe.newLine();
    //cookies
    temp = FontUtil.toBytes("ext:cookies");

    pe.addIcon(0, temp, temp, temp,
        18, 18, AdTimer.icons[4], false,
        false, false);
    pe.appendLink(StringTable.getString(91));
    pe.newLine();
    //password
    temp = FontUtil.toBytes("ext:form_password");

    pe.addIcon(0, temp, temp, temp,
        18, 18, AdTimer.icons[5], false,
        false, false);
    pe.appendLink(StringTable.getString(273));
    pe.newLine();

    pe.endParagraph();
    pe.finish();
    refreshView();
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

    String url = FontUtil.toInputText(filePath);
    int capacity0 = DeviceInfo.getInstance().getLimit(
        25);

    TextBox textInput;
    (textInput = new TextBox(
        StringTable.getString(456),
        url == null ? "" : url, capacity0, 3))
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
          (Displayable) null);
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
    if(AdTimer.accessHistory.size() == 0){
      showScreen(StringTable.getString(68), (Displayable) null);
      return;
    }
    CommandList history;

    history=new CommandList(StringTable.getString(69));
    for(int i=0; i<AdTimer.accessHistory.size(); i++){
      String tmp = (String)AdTimer.accessHistory.elementAt(i);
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

    HtmlPage pge = getActivePage().getPage();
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
    HtmlPage pe;
    (pe = HtmlPage.create()).setKind(1);
    final BookmarkPage menu = new BookmarkPage(
            self, page);
    if (!BookmarkPage.loaded) {
      menu.load();
      BookmarkPage.loaded = false;
    }
    page.setPanel(menu);
    page.setPage(pe);

    menu.show(s0,pageTitle,linkUrl);
    self.refreshView();

    return;
  }

  public final void openPage(final HtmlPage pe) {
    loadPage(pe);
    return;
  }
  /**
   * Re-requests the focused window's own page through the same path as openPage.
   */
  private void openCurrentPage2() {
    final BrowseItem pageItem = getActivePage();
    final HtmlPage page = pageItem.getPage();
    loadPage(page);
  }

  /**
   * Refuses while a dialog is open, and for a null page, a page without origin, or a page with
   * flag 14.
   */
  private void loadPage(HtmlPage page) {
    BrowseItem pageItem;
    if ((pageItem = getActivePage()).hasDialog()) {
      return;
    }

    final HtmlPage pge = page;

    if (page == null || pge.origin == null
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
    AdTimer.urlHistory.removeAllElements();
    AdTimer.urlHistory.trimToSize();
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

}
