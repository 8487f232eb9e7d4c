/*
 * Runs a tabbed browser canvas. It keeps open tabs as BrowseItem objects in the items Vector, and
 * activeIndex points at the visible one. insertPage, removePageAt and selectPage keep that index
 * in range. recalcLayout fills the static band coordinates (title band, tab strip, bottom area,
 * content top and height), and onOverlayPaint reads them to paint only the parts named by the
 * dirty bits. After each paint it paces the frame and replays held keys or runs idle work. Helper
 * statics drive the Nokia backlight through a level table and cap the clipboard's total text size.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import com.nokia.mid.ui.DeviceControl;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public class BrowserScreen extends BaseCanvas implements CommandListener
{
    public static boolean statusFlag = false;
    public WebClient webClient = null;
    public Display display = null;
    /**
     * Open tabs. insertPage caps them at 14, not counting currentPage when it sits at the tail.
     */
    public Vector items = new Vector(4);
    /**
     * Special tab. When it is the last element it is left out of the tab cap, and removePageAt
     * does not close it the way it closes ordinary tabs.
     */
    public BrowseItem currentPage = null;
    public byte pageState = -1;
    /**
     * Index into items of the shown tab. A value outside the range makes getPendingData and
     * getActivePage return null.
     */
    public int activeIndex = -1;
    public int selectedIndex = -1;
    /**
     * Font size last applied by rebuildLayout. It is -1 until the first call, and recalcLayout
     * uses it as the main font for box heights.
     */
    public static byte mode = -1;
    /**
     * rebuildLayout sets this to FontUtil.smallFontSize, and recalcLayout passes it to
     * getFontHeight.
     */
    public int scrollOffset = 0;
    /**
     * Set to 1 by rebuildLayout only when the font size changes after a first layout has already
     * happened.
     */
    public byte mode2;
    /**
     * Chosen by rebuildLayout, which only ever produces 0, 1, 2 or 4. recalcLayout treats 4 like
     * 0.
     */
    public static byte layoutMode = 0;
    public static byte flags = 0;
    /**
     * Bit flags. Any nonzero value makes onOverlayPaint draw only the progress screen. Bit 4
     * additionally requests one translucent overlay and is cleared once drawn.
     */
    public static int counter = 0;
    public static int backgroundColor = 0xFFFFFF;
    /**
     * True when more than one tab is open. onOverlayPaint re-runs recalcLayout when this no longer
     * matches the tab count.
     */
    private boolean busy = false;
    private Menu menu = null;
    public Vector cachedPanels = null;
    public static WebPage currentPage2 = null;
    public static String lastUrl = "";
    /**
     * Image cache. Slot 6 holds the translucent strip built on demand by onOverlayPaint.
     */
    public Image[] icons = new Image[21];
    int dragStartY = 0;
    public short renderTime = 0;
    public static long lastInputTime = 0L;
    private boolean isBusy = false;
    public static boolean isAnimating = false;
    /**
     * Timestamp taken at the start of each paint. It is used both for renderTime and for the 30 ms
     * frame pacing in the finally block.
     */
    private static long frameStartTime;
    public Command2 bottomBar2;
    public Command backCommand;
    /**
     * Table read by setLevel: index 0..5 gives the value passed to DeviceControl.setLights.
     */
    private static byte[] ledBrightnessLevels = { 100, 65, 45, 25, 5, 0 };
    /**
     * Idle accumulator. advanceIdleTimer adds 10 per call, and closePages resets it to 0.
     */
    public static int counter2 = 0;
    /**
     * -1 initially, and 5 while advanceIdleTimer has dimmed the lights. closePages restores it to
     * the configured level.
     */
    private static byte ledState = -1;
    /**
     * Key code that onOverlayPaint replays through sendAction or onKeyHold.
     */
    private int savedIndex = 0;
    /**
     * Nonzero makes the paint's finally block replay savedIndex and pace the frame; zero makes it
     * call onIdle.
     */
    public byte idleCount = 0;
    /**
     * When 1, the next content paint of a loaded page sends action 2 for savedIndex once, then
     * clears it.
     */
    private byte keyPressed = 0;
    /**
     * Reset to 0 when fewer than two tabs remain. While it is 0, recalcLayout calls setMode(0).
     */
    public byte animState = 0;
    /**
     * Nonzero makes onOverlayPaint draw the toast.
     */
    private static byte hasOverlay = 0;
    private int scrollOffset2 = 0;
    public NaviDataManager inputHandler = null;
    public static int screenWidth = 0;
    public static int canvasHeight2 = 0;
    public static int lastWidth = 0;
    public static int viewHeight = 0;
    public static int contentTop = 0;
    /**
     * Title band as [top, bottom] y coordinates, written by recalcLayout.
     */
    public static int[] sPointerX = {0, 0};
    /**
     * [0] is always 0 after recalcLayout. [1] is the bottom of the tab strip, and in modes 1 and 2
     * it is also the content top.
     */
    public static int[] barBounds = {0, 0};
    /**
     * recalcLayout sets this to the box height plus 5.
     */
    private static int retryCount = 0;
    /**
     * [0] is the y where the bottom area starts (the canvas height in mode 2), and [1] is the
     * canvas height.
     */
    public static int[] areaBounds = {0, 0};
    public static int headerHeight = 0;
    public static int previousWidth = 0;
    /**
     * Two fifths of the canvas height above 220 px, otherwise half. For example, 320 gives 128 and
     * 208 gives 104.
     */
    private static int halfHeight = 0;
    public static int contentWidth = 0;
    /**
     * Cleared at the start of every paint. If something sets it during the content paint, the
     * border is drawn as well.
     */
    public static boolean needsFullRedraw = true;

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
            page.setState(9);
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
                    // This group is added only when DeviceInfo.hasExtraMenu(). Its second child
                    // reuses code 48, the same as in the id 47 group.
                    if (DeviceInfo.hasExtraMenu())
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
        // mode2 is raised only on a real change after the first layout, not on the first
        // assignment from -1.
        if (mode != FontUtil.fontSize) {
            if (mode != (byte)-1) {
                this.mode2 = (byte)1;
            }
            mode = FontUtil.fontSize;
        }
        this.scrollOffset = FontUtil.smallFontSize;
        byte m;
        // Full-screen or alternate layouts give 1 (toolbar hidden) or 4. Other layouts give 2
        // (toolbar hidden) or 0.
        if (DeviceInfo.usesFullScreenLayout() || DeviceInfo.isAlternateLayout()) {
            m = (byte)(BrowseSettings.hideToolbar ? 1 : 4);
        } else {
            m = (byte)(BrowseSettings.hideToolbar ? 2 : 0);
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
        // Hands this screen to a DownloadThread with code 9. The method returns without waiting
        // for it.
        new DownloadThread(9, this).start();
    }

    public static void clearCache()
    {
        // Applies the configured backlight level three times, one second apart, so it blocks the
        // calling thread for about two seconds.
        setLevel(BrowseSettings.backlightLevel);
        FontUtil.sleep(1000L);
        setLevel(BrowseSettings.backlightLevel);
        FontUtil.sleep(1000L);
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
            DeviceControl.setLights(0, (int)BrowserScreen.ledBrightnessLevels[level]);
        }
        catch (Throwable t)
        {}
    }

    public static void advanceIdleTimer()
    {
        // Dimming fires only on the exact value 40, which is the fourth call after a reset. Later
        // calls keep counting but never dim again until closePages resets the counter.
        counter2 += 10;
        // Needs WebClient.instance to be set. Dimming is skipped while a non-Canvas screen such as
        // a TextBox is current.
        final boolean onCanvas = WebClient.instance.display.getCurrent() instanceof Canvas;
        if (counter2 == 40 && BrowserScreen.ledState != 5 && onCanvas)
        {
            BrowserScreen.ledState = 5;
            setLevel(5);
        }
    }

    public final void closePages()
    {
        BrowserScreen.counter2 = 0;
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
        canvasHeight2 = this.getHeight();
        // Box height is the main font height plus 2, plus 1 more on canvases shorter than 150 px.
        // For example, a 16 px font on a 208 px canvas gives 18.
        int boxHeight = FontUtil.getFontHeight(BrowserScreen.mode);
        // The result of this call is discarded.
        FontUtil.getFontHeight(this.scrollOffset);
        boxHeight += 2;
        if (canvasHeight2 < 150)
        {
            ++boxHeight;
        }
        // base is captured before the tab-strip padding, so the bottom area and headerHeight do
        // not grow with it.
        final int base = boxHeight;
        this.busy = (this.items.size() > 1);
        // With several tabs on a screen that is at least 320 px in either dimension, 4 px is added
        // for the tab strip.
        if (this.busy && (canvasHeight2 >= 320 || screenWidth >= 320))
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
                BrowserScreen.areaBounds[0] = canvasHeight2 - base - 4;
                BrowserScreen.areaBounds[1] = canvasHeight2;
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
                BrowserScreen.areaBounds[0] = canvasHeight2 - base - 4;
                BrowserScreen.areaBounds[1] = canvasHeight2;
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
                BrowserScreen.areaBounds[0] = (BrowserScreen.areaBounds[1] = canvasHeight2);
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
        BrowserScreen.halfHeight = ((canvasHeight2 > 220) ? ((canvasHeight2 << 1) / 5) : (canvasHeight2 >> 1));
        // barBounds[0] is always 0 at this point, so this equals areaBounds[0].
        BrowserScreen.contentWidth = BrowserScreen.areaBounds[0] - BrowserScreen.barBounds[0];
        BrowserScreen.headerHeight = base + 2;
    }

    public final BrowseItem getCurrentPage()
    {
        // Opens a new tab with the start page (param 1). It returns null when the 14-tab cap is
        // hit, after an alert is shown.
        return this.insertPage((byte)1, (WebPage)null, (byte)0);
    }

    /**
     * param picks the content: 0 or 3 uses currentPage2 and ignores page, 1 uses createStartPage,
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
                    newPage.setPage(BrowserScreen.currentPage2);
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
        final BrowseItem page = this.insertPage((byte)0, BrowserScreen.currentPage2, (byte)0);
        int direct = 0;
        // 1 is passed when the text is an absolute URL, and 0 otherwise, including for null.
        if (title != null && UrlUtil2.isAbsolute(title))
        {
            direct = 1;
        }
        this.openUrlInTab(title, direct, 11, page);
        return page;
    }

    public final BrowseItem addPage(final byte flags)
    {
        // Creates a tab showing currentPage2. The flags are forwarded to insertPage.
        return this.insertPage((byte)0, (WebPage)null, flags);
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
        if (element[0] == 14 && !UrlUtil2.isSupported(ByteSearch.findString(element, WebPage.linkAttribute, 0)))
        {
            return;
        }
        final BrowseItem insertPage;
        // The tab is created before the link is handled, so it stays open even if nothing is
        // loaded into it.
        if ((insertPage = this.insertPage((byte)0, (WebPage)null, flag)) == null)
        {
            return;
        }
        // When the link handler declines, only type 60 elements fall back to opening element [1]
        // of the URL chosen by selectVariant.
        if (!page.linkHandler.open(insertPage, element))
        {
            if (element[0] == 60)
            {
                this.openUrlInTab((String)this.inputHandler.selectVariant(false, page, element, null)[1], -1, 10, insertPage);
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
                final int maxBytes = DeviceInfo.getInstance().clampTextBoxSize(linkUrl.length() + 1024);
                final TextBox textBox = new TextBox(StringTable.getString(69), linkUrl, maxBytes, 0);
                textBox.addCommand(new Command2(StringTable.getString(22), (short)607));
                textBox.addCommand(new Command2(StringTable.getString(5), (short)608, 3, 3));
                textBox.setCommandListener(this);
                this.display.setCurrent(textBox);
                return;
            }
            // Everything else goes to the clipboard, except a kind 1 internal URL, which falls
            // through to message 67. Kind 2 or 3 text longer than 2048 chars also ends up here.
            if (kind != 1 || !StringUtil.isNotEmpty(linkUrl) || !UrlUtil2.isInternal(linkUrl))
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
            final int attrIndex = ByteSearch.findIndex(array);
            if (attrIndex != -1)
            {
                n4 = ByteSearch.getInt(42, attrIndex, page, 0);
                n5 = ByteSearch.getInt(43, attrIndex, page, 0);
            }
            // Attributes 42 and 43 are used only when both are positive. Otherwise the size is
            // measured from the image bytes at images[n].
            if (n4 > 0 && n5 > 0)
            {
                array2 = new int[] { n4, n5 };
                if (page.isScaled())
                {
                    // Each scaled dimension is kept at 1 or more, so it never collapses to zero.
                    array2[0] = Math.max(page.scale(n4), 1);
                    array2[1] = Math.max(page.scale(n5), 1);
                }
            }
            else
            {
                array2 = FontUtil.getImageSize((byte[])page.images.elementAt(n));
                if (page.isScaled())
                {
                    array2[0] = Math.max(page.scale(array2[0]), 1);
                    array2[1] = Math.max(page.scale(array2[1]), 1);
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
            if (this.getHeight() != BrowserScreen.canvasHeight2 || (this.busy && this.items.size() == 1) || (!this.busy && this.items.size() > 1))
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
                        g2.drawText(StringTable.getString(462), 0, BrowserScreen.areaBounds[0] / 2 + 22, screenWidth, FontUtil.getFontHeight(BrowserScreen.mode) + 4, 2, 2, "...", true, 0);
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
                    if (page != null && !InputMode.of(this).isActive() && page.isLoaded() && this.idleCount == 0 && this.keyPressed == 1)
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
                this.renderTime = (short)(int)(System.currentTimeMillis() - BrowserScreen.frameStartTime);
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
                    hh = FontUtil.getFontHeight(BrowserScreen.mode) + 4;
                }
                currentItem.paintTitleBackground(painter, BrowserScreen.sPointerX[0], screenWidth, hh);
                TextSelector.getInstance().paintChars( painter, page, BrowserScreen.sPointerX[0], screenWidth, hh);
                currentItem.paintTitle(painter, BrowserScreen.sPointerX[0], screenWidth, hh);
                if (!TextSelector.getInstance().isActive())
                {
                    this.paintItems(painter);
                }
                this.paintOverlay(painter, 0, BrowserScreen.sPointerX[0], screenWidth, hh, false);
            }
            InputMode.of(this).paint(painter, contentPainted);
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
            if (BrowserScreen.hasOverlay != 0)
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
                FontUtil.sleep(30 - elapsed);
            }
            // Key replay: in input mode a held key goes to handleKey. Otherwise a held key calls
            // onKeyHold, and a released one sends action 0. With no replay pending, onIdle runs
            // instead.
            if (this.idleCount != 0)
            {
                try
                {
                    if (InputMode.of(this).isActive())
                    {
                        if (this.isKeyHeld())
                        {
                            InputMode.of(this).handleKey(this.savedIndex, 2);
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
        }
    }
}
