/*
 * Drives the browser canvas: it follows links, handles redirects and in-page anchors, builds local
 * "ext:lp:" pages, and draws the skinned background. It also applies colour themes and runs the
 * file-save form. Most flows share one sequence: pick or build a WebPage, attach it to a
 * BrowseItem, update history or layout, then call refresh() to repaint. Static fields such as
 * screenWidth, viewHeight, sIconSlot and the BrowseSettings values are read as shared layout and
 * preference state. The icons array caches lazily built images, and skin or theme changes clear it
 * so those images are rebuilt.
 */
package unnamed;

import cn.uc.application.app.WebClient;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 浏览器主应用类
public class BrowserScreen extends BaseCanvas implements CommandListener {
    /**
     * Static, so the value is shared by every instance of this screen.
     */
    public static boolean browsingEnabled = false;
    public WebClient webClient = null;
    // 显示器
    public Display display = null;
    /**
     * Main page holder; handleSaveResult reaches the download controller through its controller
     * field.
     */
    public BrowseItem currentPage = null;
    public byte pageState = -1;
    public int activeIndex = -1;
    private CharPickerCanvas canvasHelper = null;
    public static byte mode = -1;
    public byte mode2;
    public static int[] gridSizes = null;
    public static int[] colorTable = null;
    public static byte flags = 0;
    // 定时器
    private static Timer timer = null;
    private boolean busy = false;
    // 快捷键菜单
    private Menu menu = null;
    public Vector cachedPanels = null;
    /**
     * Limits the timed "t:acp:" page in checkAutoRefresh to one opening per run, because it is
     * static and never cleared in this class.
     */
    private static boolean adChecked = false;
    public static WebPage currentPage2 = null;
    public static String lastUrl = "";
    private String pendingUrl = "";
    // 图像缓存
    public Image[] icons = new Image[21];
    /**
     * Drag tracking state, zeroed together with the icon cache in clearImageCache.
     */
    int dragStartX = 0;
    int dragStartY = 0;
    int[] dragPoint = new int[2];
    public PageData backMenuItem = null;
    public Command2 bookmarkCommand;
    public Command2 exitCommand2;
    public Command2 backKey;
    public Command2 bottomBar;
    public Command2 bottomBar2;
    // 背景灰度级别
    private static int[] grayLevels = {0, 51, 102, 153, 204};
    private int scrollOffset2 = 0;
    public NaviDataManager inputHandler = null;
    public static int screenWidth = 0;
    public static int lastWidth = 0;
    public static int viewHeight = 0;
    public static byte sIconSlot = 0;
    /**
     * Element 0 is used by drawMenu as the vertical anchor of the shortcut popup, which is placed
     * 5 pixels above it.
     */
    public static int[] areaBounds = {0, 0};
    private static String cachedTitle;
    /**
     * Caches the class looked up by loadClass("al") so that the help resource lookup resolves it
     * only once.
     */
    private static Class alClass;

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
                    CacheRequest.instances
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
                    && targetPage.body != null && targetPage.frames == null) {
                layoutPage(targetPage, 3, false);
            } else {
                layoutPage(targetPage, 0, targetPage.document.useCache());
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
        // 同一页面内的锚点不做重定向
        Object[] attrs = targetPage.document.getAttributes(targetPage.redirectTag, 2);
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
                    ByteSearch[] worldtags = {curPage.source};
                    int[] hitcounts = {-1};
                    // 逐个查找锚点标签，直到名字匹配或找不到为止
                    while (true) {
                        byte[] tagContent;
                        // Looks for the next anchor tag and compares its decoded name with the
                        // fragment; a tag whose name does not match is skipped by continue.
                        if ((tagContent = curPage.document.findTag(curPage.source,
                                134217728L,
                                null, worldtags, hitcounts, 1)) != null
                                && temp2.equals(ByteSearch.decode(tagContent,
                                WebPage.charset, 0))) {
                            byte[] endContent = tagContent;
                            // When the page does not skip end tags, the matching end tag must also
                            // be found before the page scrolls.
                            if (!curPage.skipsEndTag()) {
                                endContent = curPage.document.findTag(curPage.source,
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
                                refresh();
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
            AppStore.getInstance().register(tempPage);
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
            refresh();
            return;
        } catch (Exception e_5) {
            return;
        }
    }

    private void showHistory() {
        openUrlAt("ext:lp:lp_history", 0);
        return;
    }

    private void showHelp3() {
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
            node = NaviDataManager.buildRequestNode();
            Vector nodes = ParserSettings.parse(
                    getSettings().templates, url, node, this);
            // Clears the reference to the request node, so the finally block releases only the
            // node returned by the parser, or null when none was found.
            node = null;
            if (nodes != null && nodes.size() > 0) {
                node = (PageData) nodes.elementAt(0);
            }
            if (node != null) {
                WebPage localPage;
                (localPage = WebPage.createSized(2, 4)).setColumns(1);
                localPage.setUrl("ext:lp:" + url);
                localPage.attributes |= 0x4;
                localPage.addFlag(9);
                localPage.addFlag(0xe);
                // Content starts below the icon strip, at height sIconSlot, and fills the rest of
                // the view height.
                localPage.setArea(sIconSlot, screenWidth, viewHeight - sIconSlot);
                localPage.setSize(lastWidth, viewHeight - localPage.offsetY);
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
            }
            if (path != null) {
                // Loads "/help.pb" as a class-path resource through the cached "al" class.
                InputStream is = (alClass == null ? (alClass = loadClass(
                        "al")) : alClass)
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
            new DownloadThread(10, this).start();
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
        webClient.screen = new LoadingScreen(webClient, 1);
        display.setCurrent(webClient.screen);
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
        getActivePage().reset();
        showSettingsMenu();
    }

    private final void showSettingsMenu() {
        // The settings view uses its own BrowseItem of type 1, and its menu carries action codes
        // 100, 46 and 52.
        BrowseItem pageRef = new BrowseItem(this, (byte) 1);
        Menu settingsMenu;
        settingsMenu = new Menu(4, 2, this);
        settingsMenu.addItem(StringTable.getString(316), (byte) 100, null);
        settingsMenu.addItem(StringTable.getString(317), (byte) 46, null);
        settingsMenu.addItem(StringTable.getString(318), (byte) 52, null);
        pageRef.setMenu(settingsMenu);
        WebPage pageObj;
        (pageObj = WebPage.create()).setColumns(1);
        pageObj.setFormType(2);
        pageRef.setPage(pageObj);
        // The page is attached to the holder and passed to handlePageUpdate before its settings
        // content is built.
        handlePageUpdate(pageRef);
        buildSettingsPage(pageObj);
        refresh();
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
            screen.refresh();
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
        openCurrentPage2();
        refresh();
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
        refresh();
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
                refresh();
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
        refresh();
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

    public final void reloadPage2() {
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
        newPage.setFormType(7);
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
            curY += AddressUtil.fontHeight(mode) + 4;

            final int col2Width = 0x400;
            taskPage.addTextField(0, fieldName, null, fileName,
                    lastWidth, curY, col2Width, 1, 0, false, false, false, false);

            // 保存目录选择
            taskPage.appendChars(StringTable.getString(519).toCharArray());
            int selectId = taskPage.addSelect(AddressUtil.toBytes(ref), 1, 0, null, null);
            byte[] urlField = AddressUtil.toBytes("dwurl");
            // Page saves use urlSeparator as the default directory and downloads use
            // pathSeparator; a root of "/" is shown as string 520.
            String saveDir = ref.equals("ext:pagesave") ? DownloadController.urlSeparator :
                    DownloadController.pathSeparator;
            byte[] dirBytes = AddressUtil.toBytes(saveDir == "/"
                    ? StringTable.getString(520) : saveDir);
            taskPage.addOption(selectId, urlField, urlField, dirBytes, dirBytes, null, -1, lastWidth,
                    curY, 2, 0);
            // The submit button is named "down" and its caption is the title bytes decoded as
            // UTF-8.
            taskPage.addButton(selectId, "down", new String(title,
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
            taskPage.complete();
        } catch (Exception ex) {
        }
        pageRef2.setCommand(null, bookmarkCommand);
        refresh();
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
            if (showPage(getPendingData().saveData, resultRef)) {
                release();
                setState(2);
                ((DownloadController) currentPage.controller).startAllTasks();
            }
        } catch (Exception ex) {
            // An exception whose message is "exist" shows the file-exists notice; any other
            // failure shows the generic error dialog.
            if (ex.toString().trim().equals("java.lang.Exception: exist")) {
                showScreen(StringTable.getString(523), (Displayable) null); // 文件已存在
            } else {
                showError();
            }
        }
    }

    public final void showError() {
        // Two-line dialog from strings 521 and 522, titled with string 524.
        getActivePage().showDialog(new String[]{StringTable.getString(521)
                , StringTable.getString(522)}, 1, StringTable.getString(524));
        refresh();
    }
}
