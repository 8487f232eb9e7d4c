/*
 * Drives a tabbed browser canvas: it keeps the open BrowseItem tabs in items, remaps keys when the
 * screen is rotated, slides a tab-bar strip in and out, and shows a timed message box. Memory
 * pressure is checked through isAllowed, which falls into dispatchKey to free resources in rising
 * steps. Tab-bar state is the pair animState and pendingAction: setMode picks a target,
 * handleCommand reacts to keys in each state, and paintItems moves the offset each frame until the
 * slide ends. The message box is a small state machine in hasOverlay, driven by showToast,
 * paintToast and a shared Timer; many fields are static and so shared by every instance.
 */
package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;

public class BrowserScreen extends BaseCanvas implements CommandListener {

    public static boolean browsingEnabled = false;
    // -------------------- 网络 --------------------
    public WebClient webClient = null;
    public Display display = null;
    public Vector items = new Vector(4);
    public BrowseItem currentPage = null;
    /**
     * Index into items of the tab that paintItems draws with the wide leftover width;
     * handleCommand uses it to place the tab menu.
     */
    public int activeIndex = -1;
    public int selectedIndex = -1;
    /**
     * Font selector passed to FontUtil when measuring and drawing tab labels.
     */
    public static byte mode = -1;
    /**
     * Passed as the font argument when the message box is measured, wrapped and drawn.
     */
    public int scrollOffset = 0;
    public byte mode2;
    /**
     * Values 1 and 2 make the tab bar "bottom-like": no slide animation, offset held at 0,
     * background filled and the region repainted each frame.
     */
    public static byte layoutMode = 0;
    private boolean busy = false;
    public static WebPage lastPage = null;
    public static String lastUrl = "";
    private String pendingUrl = "";
    // -------------------- 浏览栈与导航 --------------------
    public Stack history = new Stack();
    /**
     * Time of the last fully failed memory recovery; with retryPending it blocks new attempts for
     * 8000 ms.
     */
    private static long lastRetryTime = 0L;
    private static boolean retryPending = false;
    public Hashtable attributes = null;
    int pointerState = 0;
    int[] dragPoint = new int[2];
    public static boolean tabsEnabled = true;
    private static long lastTick;
    public Command2 leftBar;
    public Command2 rightBar;
    public Command backCommand;
    public static int counter = 0;
    // -------------------- 底部条 --------------------
    public byte animState = 0;
    /**
     * Vertical offset of the tab strip; paintItems draws tabs at pendingAction + 2 and moves it
     * during slides. handleCommand sets -100 to cut a slide short.
     */
    private int pendingAction = -2;

    // -------------------- 绘制处理 --------------------
    private static byte sFlagWait = 2;
    private static byte sFlagPaint = 4;
    private static byte sFlagLayout = 8;
    private static byte hasOverlay = 0;
    /**
     * Shared timer for the message box; while non-null the box is on screen or about to be.
     */
    private static Timer sUiTimer = null;
    /**
     * Message-box geometry as x, y, width and height, filled by showToast and read by paintToast.
     */
    private static int[] layoutSizes = new int[4];
    private static char[][] lines = null;         // 用于弹窗显示的字符串行
    /**
     * Top of the message box on its first frame; it starts at minus half the box height, so that
     * frame is drawn partly above its clip.
     */
    private int toastOffset = 0;
    public NaviDataManager settings = null;
    // -------------------- 屏幕尺寸 --------------------
    public static int screenWidth = 0;
    /**
     * The tab-bar area height is always taken as barBounds[1] - barBounds[0].
     */
    public static int[] barBounds = {0, 0};
    /**
     * Height of the tab bar as drawn by paintItems; half of it is the y at which the tab menu
     * opens.
     */
    public static int menuY = 0;
    private static String cachedText;

    // === 私有方法 ===
    private static void writeEntry(WebPage sb, String label, String value) {
        // Emits one two-cell table row, label then value, setting the text colour before each
        // cell. A null value becomes a single space so the second cell still receives text.
        sb.applyStyle("background-color:#" + Integer.toHexString(11908533) + ";");
        sb.beginRow();
        sb.applyStyle("color:#" + Integer.toHexString(0) + ";");
        sb.appendText(label.toCharArray());
        sb.nextCell();
        sb.applyStyle("color:#" + Integer.toHexString(0) + ";");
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
                        page = getPendingItem().getCurrentPage();
                    } catch (Exception e) {
                    }
                    EmbeddedData.store(1, page);
                    EmbeddedData.store(2, null);
                    CacheRequest.clearCache();
                    DeviceInfo.runGc();
                    break;
                }
                case 1: {
                    boolean released = false;
                    int size = items.size();
                    // Row 0 holds tab indices and row 1 each tab's page count. Row 0 of
                    // FontUtil.sort's result gives the order in which tabs are asked to release
                    // memory.
                    int[][] sortedIndices = new int[2][size];

                    for (int idx = 0; idx < size; ++idx) {
                        BrowseItem item = (BrowseItem) items.elementAt(idx);
                        sortedIndices[0][idx] = idx;
                        sortedIndices[1][idx] = item.pages.size();
                    }

                    int[] indices = FontUtil.sort(sortedIndices)[0];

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
                    DeviceInfo.runGc();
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

    // -------------------- 基础方法：输入与导航 --------------------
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
        } else if (InputMode.of(this).isActive()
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
        if (isNumericKey2(translated) && !InputMode.of(this).isActive()
                && !(getActivePage().getOverlay() != null && getActivePage().getOverlay().state == 1
                || getActivePage().dialog != null && getActivePage().dialog.state == 1)) {
            short result = CharPickerCanvas.items != null
                    ? CharPickerCanvas.keyToValue(translated, false) : (short) -9999;
            if (result != -9999) {
                return result;
            }
        }

        // Outside text input, codes 112 and 113 are turned into -7 and -6.
        if (!InputMode.of(this).isActive()) {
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
        return (keyCode < 48 || keyCode > 57)
                && keyCode != 35
                && keyCode != 42 ? false : true;
    }

    /**
     * state[0] is a bitmask shared with the caller. Bit 4 is set whenever a key is acted on; bits
     * 1 and 2 track a pending first press that opens the bar.
     */
    private void handleCommand(int keyCode, int[] state) {
        BrowseItem activePage = getActivePage();

        // Keys are ignored while a dialog is open, with fewer than two tabs, or during text input.
        if (activePage.dialog != null
                && activePage.dialog.state == 1) {
            return;
        }
        if (items.size() < 2 || InputMode.of(this).isActive()) {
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
                        if (BitFlags.has(state[0], 2)) {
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
                        int labelY = menuY / 2;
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
        if (items.size() < 2 || InputMode.of(this).isActive()) {
            return;
        }
        if (animState == 2) {
            setMode((byte) 16, true);
        } else if (animState == 4) {
            setMode((byte) 0, true);
        }
    }

    public final void setMode(byte target, boolean immediate) {
        if (items.size() < 2 || InputMode.of(this).isActive()) {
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
                    animState = 2;
                }
                break;
            case 4:
                pendingAction = bottomLike ? 0 : 1;
                animState = 4;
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
        int barHeight = menuY;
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
        int activeSkinIndexOffset1;
        if (animState != 4) {
            activeSkinColors = BrowseSettings.skinColors;
            activeSkinIndexOffset1 = 79;
        } else {
            activeSkinColors = BrowseSettings.skinColors;
            activeSkinIndexOffset1 = 93;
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
            if ((item = (BrowseItem) items.elementAt(itemId)) != null && (page = item.getCurrentPage()) != null) {
                title = page.getTitle();
            }
            String label;
            // A tab too narrow for one character, "..." and 4 px shows its 1-based number instead
            // of a title.
            if (tabWidth <= FontUtil.charWidth(mode) + FontUtil.textWidth(mode, "...") + 4) {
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
                drawItem(painter, startX, animState == 0 ? maxWidth : maxWidth - 1, label, fixedWidth, barHeight, activeSkinColors, animRunning, activeFlag, activeSkinIndexOffset1);
            } else if (isCurrentPage) {
                drawItem(painter, startX, maxWidth, label, tabWidth, barHeight, passiveColors, animRunning, activeFlag, 119);
            } else {
                drawItem(painter, startX, maxWidth, label, tabWidth, barHeight, normalColors, animRunning, activeFlag, 107);
            }

            startX += itemWidth;
            painter.popClip();
        }
        painter.graphics.setColor(activeSkinColors[activeSkinIndexOffset1 + 13]);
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
            WebClient.browserScreen.paintRegion(painter, 0, 0, width, areaHeight, false);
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
            painter.graphics.setFont(FontUtil.getFont(mode));
            painter.drawTextEllipsis(label, x + 2, y - 2, width - 4, height - 1, 2, 2, "...", false, 1);
            painter.popClip();
        }
    }

    public final void showAlert(String message, boolean layout) {
        // layout true passes mode 2 to FontUtil.showAlert; false passes mode 1.
        FontUtil.showAlert(display, message, this, layout ? 2 : 1);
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
        layoutSizes[2] = FontUtil.stringWidth(scrollOffset, message) + 5;
        int maxWidth = screenWidth - 30;
        if (layoutSizes[2] > maxWidth) {
            layoutSizes[2] = maxWidth;
        }

        lines = FontUtil.wrapText(message, layoutSizes[2] - 4, (Painter) null, scrollOffset);
        layoutSizes[0] = screenWidth - layoutSizes[2] - 15;
        if (layoutSizes[0] < 15) {
            layoutSizes[0] = 15;
        }

        // Height is one font line per wrapped line plus 4.
        layoutSizes[3] = FontUtil.fontHeight(scrollOffset) * lines.length + 4;
        toastOffset = -(layoutSizes[3] / 2);
        cancelToastTimer();
        // A box already on screen is cleared and repainted first, so the new one starts fresh.
        if (hasOverlay != 0) {
            hasOverlay = 0;
            requestRepaint();
        }

        // The next paintToast draws the first frame and moves to the waiting state.
        hasOverlay = sFlagPaint;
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
            hasOverlay = sFlagLayout;
            toastOffset = -(layoutSizes[3] / 2);
            requestRepaint();
        }

    }

    private void paintToast(Painter painter) {
        if (hasOverlay == 0) {
            return;
        }

        // The state is copied because the finally block changes hasOverlay, and every branch there
        // must test the state this frame was painted in.
        byte state = hasOverlay;
        try {
            int left = layoutSizes[0];
            int top = toastOffset;
            // The waiting state draws the box fully in place; the first and closing frames use
            // toastOffset.
            if (state == sFlagWait) {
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

            painter.useFont(scrollOffset);
            int lineHeight = FontUtil.fontHeight(scrollOffset);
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

            WebClient.browserScreen.paintRegion(painter, left, boxTop, layoutSizes[2], layoutSizes[3] + 1, false);
            painter.end();
            painter.popClip();
        } catch (Exception e) {
            return;
        } finally {
            // The finally block runs on the early return too, so the state always advances even if
            // drawing throws.
            if (state != sFlagWait) {
                addDirty(62);
            }

            // After the first frame, the box rests at offset 0 and waits.
            if (state == sFlagPaint) {
                toastOffset = 0;
                hasOverlay = sFlagWait;
            }

            // The closing frame ends the box: state 0, timer gone, lines freed.
            if (state == sFlagLayout) {
                hasOverlay = 0;
                cancelToastTimer();
                lines = null;
            }

            // Each paint in the waiting state schedules a KeyRepeatTask(1) on the shared timer
            // 4000 ms later.
            if (state == sFlagWait && sUiTimer != null) {
                sUiTimer.schedule(new KeyRepeatTask(1, this), 4000L);
            }

        }

    }

    public final void restartToast() {
        // Puts the box into its closing state; the next paintToast draws it once more and then
        // clears it.
        hasOverlay = sFlagLayout;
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

    // -------------------- 辅助方法 --------------------
    public final NaviDataManager getSettings() {
        // Created on first use and kept for later calls.
        if (settings == null) {
            settings = new NaviDataManager(this);
        }

        return settings;
    }

    public final Hashtable getSettingsTable() {
        return getSettings().table;
    }

    public static final BrowserScreen getInstance() {
        // Returns the screen held by WebClient, not necessarily this instance.
        return WebClient.browserScreen;
    }

}
