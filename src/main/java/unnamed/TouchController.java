/*
 * Turns raw pointer events (0 press, 1 drag, 2 release) into browser actions. handlePointer is the
 * entry point: it resets per-gesture state on press and drops drags that come too fast. It then
 * hands the event to the first consumer that accepts it, in order: dialog mode, tab bar, page
 * content, popups or menus, help view, helper, scrollbars, long-press state, fling tracking, and
 * finally handleDrag. A background thread runs runLoop for long presses. It shares pressed,
 * dragStarted, lastTouchTime and spinnerFrame with the event path, and BrowseItem.lock guards the
 * wakeup.
 */
package unnamed;

/**
 * One shared instance is kept in a static field, but the per-gesture coordinates and handled are
 * instance fields, so every call must go through that same object.
 */
public final class TouchController {
    private BrowserScreen screen;
    /**
     * Created when the class loads, so getInstance never returns null. handleSelection is also
     * called through it from the help-view branch.
     */
    private static TouchController instance = new TouchController();
    /**
     * Set when a press lands on a selectable element, cleared on each new press. While set, the
     * tap-to-page step on release in handleDrag is skipped.
     */
    private static boolean skipClick = false;
    /**
     * Read by the long-press thread every 60 ms. It is cleared on press and set once a drag leaves
     * the 8 pixel dead zone or on release, and either of those cancels a pending long press.
     */
    private static volatile boolean dragStarted = false;
    /**
     * Created on the first press and never replaced, so at most one long-press worker exists.
     */
    private static WorkerThread timerThread = null;
    /**
     * Long.MAX_VALUE means no press is being timed. With it, now minus this value is hugely
     * negative, so the 200 ms and 900 ms checks in runLoop cannot pass.
     */
    private static volatile long lastTouchTime = Long.MAX_VALUE;
    /**
     * Advanced by drawSpinner on each repaint and read by runLoop. The long press fires only after
     * enough frames have actually been drawn, not just after enough time has passed.
     */
    private static volatile int spinnerFrame = 0;
    /** Set under BrowseItem.lock with the wakeup, so a press made before runLoop waits is kept. */
    private static boolean pressed = false;
    /**
     * Time of the last drag event that was let through, used to drop drags closer than 40 ms
     * apart.
     */
    private static long lastMoveTime = 0;
    /**
     * Set when a press or drag lands on a scrollbar and cleared on each new press. While set,
     * handleDrag skips vertical-mode scrolling and no long press is started.
     */
    private boolean handled;
    /**
     * Press position, used by tap tests, swipe distance, the long-press dead zone, spinner
     * placement and the long-press tap.
     */
    private int startX;
    private int startY;
    /**
     * Last drag position that was let through. Drag deltas are measured from here, so a throttled
     * drag adds its movement to the next accepted one.
     */
    private int lastX;
    private int lastY;
    /**
     * Takes the BrowserScreen singleton at construction, so BrowserScreen must already be usable
     * when this class first loads.
     */
    public TouchController() {
        this.screen = BrowserScreen.getInstance();
        this.handled = false;
        this.startX = 0;
        this.startY = 0;
        this.lastX = 0;
        this.lastY = 0;
    }

    public static TouchController getInstance() {
        return instance;
    }

    /**
     * Returns true when the event hit a scrollbar strip, and then no other handler runs for it.
     * The vertical strip is the 12 pixels left of viewWidth. During text selection the inset is 0,
     * and since no x can be both above and below viewWidth, the vertical bar is then off.
     */
    private final boolean handleScrollbar(int action, int x, int y) {
        BrowseItem item = this.screen.getActivePage();
        WebPage ws = item.currentPage();
        item.getPage();
        if (ws == null) return false;
        int barInset = TextSelector.getInstance().isActive() ? 0 : 12;

        // vertical scrollbar
        if (y > ws.top && x > ws.viewWidth - barInset && x < ws.viewWidth) {
            boolean scrollable = ws.isVertical();
            // No bar when the content fits in the view, compared in pixels for vertical-scroll
            // pages and in plain units otherwise.
            if (!scrollable && ws.contentHeight <= ws.viewSize) return false;
            if (scrollable && ws.contentHeight <= ws.toPixels(ws.viewSize)) return false;
            this.handled = true;
            int trackStart = ws.top;
            int trackSize = ws.viewSize;
            // Vertical-scroll pages keep content height in pixels, so it is turned into units
            // before it is compared with the view size in units.
            int totalRange = scrollable ? ws.toUnits(ws.contentHeight) : ws.contentHeight;
            int thumbOffset = ws.originY;
            // Pages with a header use the item's full height as the range and push the thumb down
            // by the header height.
            if (ws.hasHeader()) {
                totalRange = item.getHeight();
                thumbOffset = ws.originY + BrowseItem.headerHeight(ws);
            }

            switch (action) {
                case 0: {
                    // pointer pressed
                    int thumbSize = trackSize * trackSize / totalRange;
                    if (thumbSize < 10) thumbSize = 10;
                    // Thumb offset maps the current origin onto the free track. Example: origin
                    // 450 gives 450*(300-75)/(1200-300) = 112, so a press at y up to top+112 pages
                    // up, at top+187 or more pages down, and on the thumb does nothing.
                    int thumbPos = (scrollable ? ws.toPixels(ws.originY) : thumbOffset) * (trackSize - thumbSize) / (totalRange - trackSize);
                    // Pages up by one full view height when the press is above the thumb.
                    if (y <= trackStart + thumbPos) {
                        if (scrollable) {
                            if (BrowseItem.scrollBy(ws, -ws.toPixels(ws.viewSize))) {
                                item.update();
                            }
                        } else {
                            ws.moveBy(0, -1);
                            item.update();
                        }
                    } else if (y >= trackStart + thumbPos + thumbSize) {
                        if (scrollable) {
                            if (BrowseItem.scrollBy(ws, ws.toPixels(ws.viewSize))) {
                                item.update();
                            }
                        } else {
                            ws.moveBy(0, 1);
                            item.update();
                        }
                    }
                    break;
                }
                case 1: {
                    // pointer dragged
                    int dragDelta = y - this.lastY;
                    if (dragDelta == 0) return false;
                    int viewH = ws.viewSize;
                    int totalH = scrollable ? ws.toPixels(ws.viewSize) : ws.viewSize;
                    // Scales finger motion to content motion. Example: a 10 pixel drag with
                    // content 1200 and view 300 moves 10*900/300 = 30, so the thumb follows the
                    // finger.
                    int scrollDelta = dragDelta * (ws.contentHeight - totalH) / viewH;
                    if (scrollable) {
                        BrowseItem.scrollBy(ws, ws.toUnits(scrollDelta));
                    } else if (ws.scroll(0, scrollDelta)) {
                        // Only re-clamps and repaints when scroll reports that the view moved.
                        BrowseItem.clampView(ws);
                        this.screen.requestRepaintFlags(2);
                    }
                    break;
                }
                case 2: {
                    // pointer released
                    if (this.handled) return true;
                    break;
                }
            }
            return true;
        }

        // horizontal scrollbar
        if (!ws.hasHorizontal() || ws.viewWidth >= ws.contentWidth || x <= 0 || y <= ws.top + ws.viewSize - 12 || y >= ws.top + ws.viewSize) {
            return false;
        }

        if (ws.contentWidth <= ws.viewWidth) return false;
        this.handled = true;
        switch (action) {
            case 0: {
                int barW = ws.viewWidth;
                int maxW = ws.contentWidth;
                // Same thumb math as the vertical bar, but across viewWidth, with a minimum of 10
                // and the track starting at x = 0.
                int thumbW = barW * barW / maxW;
                if (thumbW < 10) thumbW = 10;
                int thumbPos = ws.originX * (barW - thumbW) / (maxW - barW);
                if (x <= 0 + thumbPos) {
                    ws.moveBy(-1, 0);
                    item.update();
                } else if (x >= 0 + thumbPos + thumbW) {
                    ws.moveBy(1, 0);
                    item.update();
                }
                break;
            }
            case 1: {
                int delta = x - this.lastX;
                if (delta == 0) return false;
                if (ws.contentWidth <= ws.viewWidth) return false;
                int viewH = ws.viewWidth;
                // Scales the drag by the hidden width over the view width, so dragging across the
                // whole bar covers the whole page.
                int scrollDelta = delta * (ws.contentWidth - ws.viewWidth) / viewH;
                if (ws.scroll(scrollDelta, 0)) {
                    BrowseItem.clampView(ws);
                    this.screen.requestRepaintFlags(2);
                }
                break;
            }
            case 2: {
                if (this.handled) return true;
                break;
            }
        }
        return true;
    }

    /**
     * Hit-tests a 1x1 rectangle at (x, y) in page coordinates. search writes the hit node and
     * index back through the one-element arrays. Returns whether anything selectable was hit.
     */
    private boolean handleSelection(int x, int y, int action, WebPage ws) {
        boolean found = false;
        PageNode[] tokenRef = new PageNode[]{ws.root};
        int[] indexRef = new int[]{-1};
        if (ws.search(tokenRef[0], -2533273968155920L, new int[]{x, y, 1, 1}, tokenRef, indexRef, 1) != null) {
            found = true;
            // Focus is only moved, with the revision bumped and a repaint requested, when the hit
            // node or index differs, so repeated hits on one element cost nothing.
            if (ws.currentItem != tokenRef[0] || ws.selectedIndex != indexRef[0]) {
                ws.currentItem = tokenRef[0];
                ws.selectedIndex = indexRef[0];
                ++ws.revision;
                this.screen.requestRepaintFlags(32);
            }
            // A release activates the hit element. A panel not in mode 1 takes it first, then a
            // frozen page's handler, and otherwise the page's pending action value is used
            // directly as repaint flags.
            if (action == 2) {
                BrowseItem item = this.screen.getActivePage();
                if (item.panel != null && item.mode != 1) {
                    item.panel.handleAction(8, new int[]{0});
                } else if (ws != null && ws.isFrozen()) {
                    ws.handler.handleEvent(8, new int[]{0});
                } else {
                    int cmd = ws.pendingAction();
                    this.screen.requestRepaintFlags(cmd);
                }
            } else if (action == 0) {
                skipClick = true;
            }
        }
        return found;
    }

    // waits for a press, then fires a long-press tap unless the pointer starts dragging
    public final void runLoop() {
        // The labeled loop lets a cancelled press go straight back to waiting for the next one.
        waitLoop:
        while (true) {
            // pressed is checked and cleared under the lock, so a notify sent before this thread
            // waits is not lost.
            synchronized (BrowseItem.lock) {
                try {
                    while (!pressed) BrowseItem.lock.wait();
                    pressed = false;
                }
                catch (InterruptedException interruptedException) {
                }
            }
            // Timing starts only after the wakeup, so the 200 ms and 900 ms limits count from when
            // this thread saw the press.
            lastTouchTime = System.currentTimeMillis();
            long elapsed;
            do {
                // After 200 ms the spinner is turned on through flags 2 and a repaint, which
                // starts drawSpinner calls.
                if ((elapsed = System.currentTimeMillis() - lastTouchTime) > 200) {
                    BrowserScreen.flags = 2;
                    BrowserScreen.getInstance().requestRepaintFlags(64);
                }
                AddressUtil.sleep(60);
                // A drag beyond the dead zone, or a release, sets dragStarted. Polled every 60 ms,
                // it cancels the pending long press and restores the screen.
                if (dragStarted) {
                    TouchController.resetTimer();
                    continue waitLoop;
                }
            } while (spinnerFrame < 12 || elapsed < 900);
            // The long press acts as a tap at the original press point, not the current pointer
            // position.
            BrowserScreen.getInstance().getActivePage().tapAt(this.startX, this.startY);
            TouchController.resetTimer();
            // loaded tells the release that follows that the long press already acted, so that
            // release is swallowed instead of handled again.
            BrowserScreen.loaded = true;
        }
    }

    /**
     * Turns the spinner off and marks no press as pending. It runs after a fired or cancelled long
     * press.
     */
    private static void resetTimer() {
        BrowserScreen.flags = 0;
        spinnerFrame = 0;
        lastTouchTime = Long.MAX_VALUE;
        BrowserScreen.getInstance().requestRepaintFlags(62);
    }

    /**
     * Called for every pointer event. Press setup runs first, then dispatch in the labeled block,
     * then the per-action tail and a single repaint at the end.
     */
    public final void handlePointer(int action, int x, int y) {
        // While drawState is 1, the next pointer event of any kind only clears it and repaints.
        // Press setup is skipped, but dispatch below still runs.
        if (BrowserScreen.drawState == 1) {
            BrowserScreen.drawState = 0;
            this.screen.requestRepaintFlags(62);
        } else {
            // Capability 29 is added only when DeviceInfo is not running and at least 0x200000
            // (2,097,152) is free.
            if (!DeviceInfo.isRunning() && DeviceInfo.freeMemory() >= 0x200000) {
                DeviceInfo.getInstance().addCapability(29);
            }
            // startSelection here and endSelection after dispatch wrap every handler, including
            // the ones that leave through break dispatch.
            TextSelector.getInstance().startSelection();
            switch (action) {
                case 0: {
                    TouchController.skipClick = false;
                    this.screen.setMode((byte) 4, true);
                    this.screen.hideToast();
                    // The long-press worker is created lazily on the first real press and reused
                    // afterwards.
                    if (timerThread == null) {
                        timerThread = new WorkerThread(13, this);
                        timerThread.start();
                    }
                    // A new gesture clears the scrollbar claim, network state, spinner flags, and
                    // both the start and last points.
                    this.handled = false;
                    BrowserScreen.sNetState = 0;
                    BrowserScreen.flags = 0;
                    this.startX = x;
                    this.lastX = x;
                    this.startY = y;
                    this.lastY = y;
                    break;
                }
                case 2: {
                    if (!TextSelector.getInstance().isActive()) break;
                    TextSelector.getInstance().onTick();
                    break;
                }
            }
        }
        // Drag events within 40 ms of the last accepted one return before any handler or
        // lastX/lastY update. The next accepted drag then carries the full movement.
        if (action == 1) {
            long now = System.currentTimeMillis();
            if (now - lastMoveTime < 40) return;
            lastMoveTime = now;
        }
        dispatch: {
        // A release right after a long press fired only clears loaded. Dispatch is skipped, but
        // the tail steps below still run.
        if (action == 2 && BrowserScreen.loaded) {
            BrowserScreen.loaded = false;
        } else {
            boolean consumed = false;
            BrowseItem item = this.screen.getActivePage();
            // In dialog mode every event is consumed here, and the normal page, tab and content
            // paths never see it.
            if (item.mode == 1) {
                consumed = true;
                if (Collisions.overlaps(x, y, 0, BrowserScreen.sMarginTop, BrowserScreen.previousWidth, BrowserScreen.sMarginBottom)) {
                    switch (action) {
                        case 0: {
                            BrowserScreen.sNetState = 1;
                            break;
                        }
                        case 1: {
                            if (BrowserScreen.sNetState != 1) break;
                            int dy = y - this.lastY;
                            boolean neg = dy < 0;
                            int delta = Math.abs(dy);
                            // Scrolls opposite to the finger's vertical motion, by -dy, so the
                            // dialog content follows the finger.
                            item.dialogPage.scroll(0, delta * (neg ? 1 : -1));
                            this.screen.requestRepaintFlags(2);
                            break;
                        }
                        case 2: {
                            int localX = x;
                            int localY = y - item.dialogPage.top;
                            // Release coordinates are made relative to the dialog and
                            // bounds-checked before origins are added, so taps outside the dialog
                            // body select nothing.
                            if (localX < 0 || localX >= BrowserScreen.previousWidth || localY < 0 || localY > BrowserScreen.sMarginBottom - BrowserScreen.headerHeight)
                                break;
                            this.handleSelection(localX + item.dialogPage.originX, localY + item.dialogPage.originY, 2, item.dialogPage);
                            break;
                        }
                    }
                }
                // Events inside the content area also go to the item itself, whether or not the
                // dialog region matched.
                if (y > BrowserScreen.areaBounds[0] && y < BrowserScreen.areaBounds[1]) {
                    item.handlePointer(x, y, action);
                }
            }
            if (!consumed) {
                BrowseItem item2;
                if (action == 2) {
                    // A release outside the tab bar, or on a pinned page, calls onAccept and then
                    // goes on to content dispatch below.
                    if (y >= BrowserScreen.barBounds[1] || y <= BrowserScreen.barBounds[0] ||
                            this.screen.getActivePage().isPinned()) {
                        this.screen.onAccept();
                    }
                    if (y < BrowserScreen.barBounds[1] && y > BrowserScreen.barBounds[0] &&
                            !this.screen.getActivePage().isPinned() && !TextSelector.getInstance().isActive()) {
                        // In layout mode 4 with no animation running, a tap on the bar switches
                        // the screen mode instead of changing tabs.
                        if (BrowserScreen.layoutMode == 4 && this.screen.animState == 0) {
                            this.screen.setMode((byte) 8, true);
                            break dispatch;
                        }
                        if (this.screen.items.size() > 1) {
                            this.screen.getActivePage().onTabLeave();
                            int tabUnit;
                            int tabCount = this.screen.items.size();
                            // The active tab is wider than the others. Example: width 242 and 4
                            // tabs gives others 10*240/43 = 55 and the active one 240-3*55 = 75.
                            // With 2 tabs both are 120.
                            int tabMinW = tabCount == 2 ? (BrowserScreen.screenWidth - 2) / 2 : 10 * (BrowserScreen.screenWidth - 2) / (tabCount * 10 + 3);
                            int activeTabW = BrowserScreen.screenWidth - 2 - tabMinW * (tabCount - 1);
                            int resolvedIndex = this.screen.activeIndex;
                            int xEdge = 0;
                            // Picks the first tab whose right edge is at or beyond x. If x lies
                            // past every edge, the active tab stays and is entered again.
                            for (tabUnit = 0; tabUnit < tabCount; ++tabUnit) {
                                // Example: active tab 0, x = 100. Edges 75 then 130 give tab 1.
                                xEdge += this.screen.activeIndex == tabUnit ? activeTabW : tabMinW;
                                if (x > xEdge) continue;
                                resolvedIndex = tabUnit;
                                break;
                            }
                            // The sound plays only when the index really changes, but onTabEnter
                            // runs even when the same tab is chosen again, which balances the
                            // onTabLeave above.
                            if (resolvedIndex >= 0 && resolvedIndex < tabCount) {
                                if (this.screen.activeIndex != resolvedIndex) {
                                    Sound.play();
                                }
                                this.screen.activeIndex = resolvedIndex;
                                this.screen.requestRepaint();
                                this.screen.getActivePage().onTabEnter();
                            }
                        }
                        break dispatch;
                    }
                }
                item2 = this.screen.getActivePage();
                // Content-area events go straight to the item unless the network state is busy or
                // help mode is on.
                if (y > BrowserScreen.areaBounds[0] && y < BrowserScreen.areaBounds[1] && BrowserScreen.sNetState == 0 &&
                        !BrowserScreen.isModeThree()) {
                    item2.handlePointer(x, y, action);
                } else {
                    // An event outside that path first dismisses any overlay.
                    if (item2.overlay != null) {
                        item2.overlay = null;
                        this.screen.requestRepaintFlags(8);
                    }
                    if (BrowserScreen.isFlagged()) break dispatch;
                    boolean popupHandled = false;
                    BrowseItem popupItem = this.screen.getActivePage();
                    // An open popup takes priority over an open menu, and either one consumes the
                    // event.
                    if (popupItem.popup != null && popupItem.popup.state == 1) {
                        popupItem.popup.onPointer(x, y, action);
                        popupHandled = true;
                    } else {
                        Menu m2 = popupItem.getMenu();
                        if (m2 != null && m2.state == 1) {
                            m2.onPointer(x, y, action);
                            popupHandled = true;
                        }
                    }
                    if (!popupHandled) {
                        if (BrowserScreen.isModeThree()) {
                            HelpView faqDisplay = HelpView.getInstance();
                            byte pState = (byte) action;
                            if (y > BrowserScreen.areaBounds[0] && y < BrowserScreen.areaBounds[1]) {
                                faqDisplay.handler.onPointer(x, y, pState);
                            } else {
                                // In help mode, the page is pinned to the view's left value, and
                                // pointer y is made relative to that top before hit tests.
                                faqDisplay.page.top = (short) faqDisplay.left;
                                int localPX = x;
                                int localPY = y - faqDisplay.page.top;
                                switch (pState) {
                                    case 0: {
                                        faqDisplay.lastY = y;
                                        if (Collisions.overlaps(x, y, faqDisplay.marginX + 2, faqDisplay.left, faqDisplay.width - 4, faqDisplay.height)) {
                                            instance.handleSelection(localPX + faqDisplay.page.originX, localPY + faqDisplay.page.originY, 0, faqDisplay.page);
                                            byte[] toks2 = faqDisplay.page.getFocusedElement();
                                            if (toks2 == null) break;
                                            // Reads the row index out of the focused element's
                                            // bytes. When the first byte equals 49 the row itself
                                            // is the Integer, otherwise it is the first element of
                                            // an Object array.
                                            int rowIdx = PageNode.readInt(toks2, WebPage.itemKey, 0);
                                            Object row = faqDisplay.page.items.elementAt(rowIdx);
                                            faqDisplay.hitIndex = toks2[0] == 49 ? (Integer) row : (Integer) ((Object[]) row)[0];
                                            faqDisplay.screen.requestRepaintFlags(2);
                                            break;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        int dy = y - faqDisplay.lastY;
                                        boolean neg = dy < 0;
                                        int delta = Math.abs(dy);
                                        faqDisplay.page.scroll(0, delta * (neg ? 1 : -1));
                                        faqDisplay.lastY = y;
                                        if (faqDisplay.page.getFocusedElement() == null) break;
                                        PageNode cToken = faqDisplay.page.currentItem;
                                        int cIdx = faqDisplay.page.selectedIndex;
                                        // The focused element's box comes from the node's parallel
                                        // position and size arrays at selectedIndex.
                                        int cLeft = cToken.xPositions[cIdx];
                                        PageNode cToken2 = faqDisplay.page.currentItem;
                                        int cIdx2 = faqDisplay.page.selectedIndex;
                                        int cTop = cToken2.yPositions[cIdx2];
                                        PageNode cToken3 = faqDisplay.page.currentItem;
                                        int cIdx3 = faqDisplay.page.selectedIndex;
                                        int cWidth = cToken3.widths[cIdx3];
                                        PageNode cToken4 = faqDisplay.page.currentItem;
                                        int cIdx4 = faqDisplay.page.selectedIndex;
                                        int cHeight = cToken4.heights[cIdx4];
                                        // Moving while still inside the focused element keeps the
                                        // highlight. Leaving it turns the gesture into a drag and
                                        // clears the hit.
                                        if (localPY + faqDisplay.page.originY >= cTop &&
                                                localPY + faqDisplay.page.originY <= cTop + cHeight &&
                                                localPX + faqDisplay.page.originX >= cLeft &&
                                                localPX + faqDisplay.page.originX <= cLeft + cWidth) break;
                                        faqDisplay.dragging = true;
                                        faqDisplay.hitIndex = -1;
                                        faqDisplay.screen.requestRepaintFlags(2);
                                        break;
                                    }
                                    case 2: {
                                        // A release that ends a drag only clears the flag and does
                                        // not activate anything.
                                        if (faqDisplay.dragging) {
                                            faqDisplay.dragging = false;
                                            break;
                                        }
                                        if (Collisions.overlaps(x, y, faqDisplay.marginX + 2, faqDisplay.left, faqDisplay.width - 4, faqDisplay.height)) {
                                            instance.handleSelection(localPX + faqDisplay.page.originX, localPY + faqDisplay.page.originY, 2, faqDisplay.page);
                                            faqDisplay.hitIndex = -1;
                                            faqDisplay.screen.requestRepaintFlags(2);
                                            break;
                                        }
                                        // A release outside the help box resets the view.
                                        faqDisplay.reset();
                                        break;
                                    }
                                }
                            }
                        } else {
                            // The helper gets the first try, and a true result ends dispatch.
                            if (this.screen.getHelper().handlePointer(x, y, action)) break dispatch;
                            boolean scrolled = false;
                            WebPage ws = item2.currentPage();
                            // Fling tracking runs only when neither the scrollbar nor the
                            // long-press state claimed the event.
                            if (!this.handleScrollbar(action, x, y) && !this.handleTouchState(ws, action, x, y)) {
                                switch (action) {
                                    case 0: {
                                        AddressUtil.reset();
                                        AddressUtil.speedX = 0;
                                        AddressUtil.speedY = 0;
                                        break;
                                    }
                                    case 1: {
                                        AddressUtil.track(x, y, System.currentTimeMillis());
                                        break;
                                    }
                                    case 2: {
                                        // A release that counts as a tap skips fling finishing and
                                        // falls through to handleDrag.
                                        if (AddressUtil.isTap(x, y, this.startX, this.startY)) break;
                                        AddressUtil.track(x, y, System.currentTimeMillis());
                                        AddressUtil.finish();
                                        // Any non-zero speed after finish sets stateFlag and
                                        // stamps sSessionStart.
                                        if (AddressUtil.speedY != 0 || AddressUtil.speedX != 0) {
                                            BrowseItem.stateFlag = 1;
                                            BrowserScreen.sSessionStart = System.currentTimeMillis();
                                        }
                                        this.screen.requestRepaintFlags(2);
                                        // After a fling, handleDrag is skipped for this release so
                                        // it does not also page or select.
                                        scrolled = true;
                                        break;
                                    }
                                }
                                // Only events inside the vertical content band reach handleDrag.
                                if (!scrolled && y > BrowserScreen.contentTop && y < BrowserScreen.contentTop + BrowserScreen.viewHeight) {
                                    this.handleDrag(action, x, y);
                                }
                            }
                        }
                    }
                }
            }
        }
        }
        // The position is updated only for drags that got past the throttle, and this is the basis
        // of the next delta.
        TextSelector.getInstance().endSelection();
        switch (action) {
            case 1: {
                this.lastX = x;
                this.lastY = y;
                break;
            }
            case 2: {
                // Unless the device is suspended, every release clears selection flags, rebuilds
                // the info page, applies settings and reloads the screen, whichever handler took
                // the event.
                if (DeviceInfo.isSuspended()) break;
                if (TextSelector.getInstance().isActive()) {
                    TextSelector.getInstance().clearFlags();
                }
                DeviceInfo.getInstance().addCapability(18);
                BrowseSettings.screenMode = 1;
                BrowseSettings.flipped = false;
                WebPage infoPage = BrowserScreen.buildInfoPage();
                this.screen.getActivePage().setPageInfo(infoPage);
                BrowseItem.repaintAll();
                BrowseSettings.apply();
                this.screen.reload();
                break;
            }
        }
        // All handlers above only request repaint flags, and this single call performs any repaint
        // that is due.
        this.screen.repaintIfDirty();
    }

    /**
     * Handles taps and drags in the page body. It returns false only when the point is outside the
     * content band or no page is present.
     */
    private boolean handleDrag(int action, int x, int y) {
        if (y < BrowserScreen.contentTop || y > BrowserScreen.contentTop + BrowserScreen.viewHeight || x > BrowserScreen.screenWidth) {
            return false;
        }
        BrowseItem item = this.screen.getActivePage();
        WebPage ws = item.currentPage();
        WebPage p2 = item.getPage();
        // Pages with flag bit 1 show a row of shortcut icons at the top of the content area.
        boolean shortcutMode = p2 != null && BitFlags.isSet(p2.flags, 1);
        boolean dirty = false;
        if (p2 == null || ws == null) {
            return false;
        }
        // shortcut icon row region
        if (shortcutMode && y < BrowserScreen.contentTop + BrowserScreen.sIconSlot) {
            // The icon row only reacts to presses, and no other handler runs for events in it.
            if (TextSelector.getInstance().isActive() || action != 0) {
                return true;
            }
            WebPage presetPage = p2;
            BrowseItem p3 = this.screen.getActivePage();
            if (p3.isBusy() || presetPage.items == null || p3.isBusy()) {
                return true;
            }
            // The outer 10 pixels on each side page through the shortcut set instead of choosing
            // an icon.
            if (x < 10) {
                p3.scrollPage(presetPage, -1);
                p3.refreshPage();
                return true;
            }
            if (x > BrowserScreen.screenWidth - 10) {
                p3.scrollPage(presetPage, 1);
                p3.refreshPage();
                return true;
            }
            // Five slots start at x = 12, and the middle slot takes the leftover width. Example:
            // width 242 gives 218/5 = 43 and a middle slot of 46, so slot edges fall at 12, 55,
            // 98, 144, 187 and 230.
            int cardW = (BrowserScreen.screenWidth - 24) / 5;
            int cardLastW = cardW + (BrowserScreen.screenWidth - 24) % 5;
            int cardX = 12;
            for (int slot = 0; slot < 5; ++slot) {
                int cardRight = cardX + (slot == 2 ? cardLastW : cardW);
                if (x < cardX || x >= cardRight) {
                    cardX = cardRight;
                    continue;
                }
                // Finds the first data entry that matches the page's group and treats the entries
                // after it as item indexes. Both the data array and the item list are
                // bounds-checked.
                for (int ci = 0; ci < this.screen.data.length; ++ci) {
                    if (this.screen.data[ci] != presetPage.groupId) continue;
                    if (ci + slot < this.screen.data.length &&
                            this.screen.data[ci + slot] < presetPage.items.size()) {
                        p3.selectItem(presetPage, this.screen.data[ci + slot]);
                        presetPage.selectedMode = 1;
                        p3.refreshPage();
                    }
                    break;
                }
                break;
            }
            return true;
        }
        if (!TextSelector.getInstance().isActive()) {
            boolean swipeNav = false;
            // A nonzero flags value means a swipe already fired in this gesture or the spinner is
            // showing, so no second swipe is sent.
            if (BrowserScreen.flags != 0) {
                swipeNav = false;
            } else {
                switch (action) {
                    case 1: {
                        int swipeX = x - this.startX;
                        int swipeY = Math.abs(y - this.startY);
                        byte swipeKey = (byte) (swipeX > 0 ? 55 : 57);
                        // A swipe needs more than a quarter of the screen width horizontally (60
                        // at width 242) and no more than 40 pixels vertically. Key 55 is sent for
                        // a rightward swipe and 57 for a leftward one.
                        if (Math.abs(swipeX) > BrowserScreen.screenWidth >> 2 && swipeY <= 40 &&
                                (!ws.isAnchored() || !ws.hasHorizontal()) &&
                                !ws.hasFlag(3)) {
                            this.screen.getActivePage().pressKey((int) swipeKey);
                            BrowserScreen.flags = 1;
                            swipeNav = true;
                        }
                        break;
                    }
                }
            }
            if (swipeNav) {
                return true;
            }
        }
        // vertical scrolling mode
        if (ws.isVertical() && !this.handled) {
            switch (action) {
                case 0: {
                    BrowserScreen.sNetState = 1;
                    break;
                }
                case 1: {
                    // Converts the finger's upward motion since the last accepted drag into a
                    // scroll in page units.
                    BrowseItem.scrollBy(ws, ws.toPixels(this.lastY - y));
                    break;
                }
                case 2: {
                    BrowserScreen.sNetState = 0;
                    int tapX = x;
                    int tapY = y - ws.top;
                    int scrollX = ws.toX(tapX);
                    int scrollY = ws.toY(tapY);
                    // A release centers the view on the tapped point. Example: a tap mapped to
                    // (500, 800) with view 240 by 300 sets the position to (380, 650) before
                    // normalize clamps it.
                    ws.setPosition(scrollX - (ws.viewWidth >>> 1), scrollY - (ws.viewSize >>> 1));
                    ws.normalize();
                    item.invalidateLayout();
                    this.screen.requestRepaintFlags(62);
                }
            }
        } else {
            // zoomed/panned mode
            int absX = ws.originX + x;
            int absY = ws.originY + y;
            int contentX = absX;
            int contentY = absY - ws.top;
            if (shortcutMode) {
                contentY -= p2.top;
            }
            switch (action) {
                case 0: {
                    p2.selectedMode = 0;
                    BrowserScreen.sNetState = 1;
                    if (TextSelector.getInstance().isActive()) {
                        TextSelector.getInstance().dispatchDrag(contentX, contentY);
                        break;
                    }
                    this.handleSelection(contentX, contentY, action, ws);
                    break;
                }
                case 1: {
                    // Drags scroll only when this path's own press set sNetState to 1. This keeps
                    // a gesture that began elsewhere from panning here.
                    if (BrowserScreen.sNetState != 1) break;
                    // Deltas are last minus current, so the content moves with the finger.
                    int totalDY = this.lastY - y;
                    int totalDX = this.lastX - x;
                    if (TextSelector.getInstance().isActive()) {
                        TextSelector.penX = x;
                        TextSelector.penY = y;
                        int swipeStartY = this.startY;
                        int pageSwipeY = ws.originY + swipeStartY;
                        pageSwipeY -= ws.top;
                        if (shortcutMode) {
                            pageSwipeY -= p2.top;
                        }
                        // The selector gets the drag first, and the page scrolls only when it
                        // declines.
                        if (!TextSelector.getInstance().dispatchTouch(contentX, contentY, pageSwipeY)) {
                            dirty = ws.scroll(totalDX, totalDY);
                        }
                    } else {
                        dirty = ws.scroll(totalDX, totalDY);
                    }
                    break;
                }
                case 2: {
                    BrowserScreen.sNetState = 0;
                    if (TextSelector.getInstance().isActive()) {
                        TextSelector.getInstance().clearFlags();
                        break;
                    }
                    // A release on a selectable element saves the tap point as startRect and
                    // endRect instead of paging.
                    if (this.handleSelection(contentX, contentY, action, ws)) {
                        ws.startRect = (short) contentX;
                        ws.endRect = contentY;
                        break;
                    }
                    if (!DeviceInfo.isSuspended() || BrowserScreen.drawState != 0) break;
                    // Phase 3 moves to phase 1 and sets drawState to 1, so the next pointer event
                    // only clears it.
                    if (BrowseSettings.phase == 3) {
                        BrowseSettings.phase = 1;
                        BrowseSettings.advancePhase();
                        BrowserScreen.drawState = 1;
                        this.screen.requestRepaintFlags(62);
                        break;
                    }
                    if (BrowseSettings.phase != 1) break;
                    if (!skipClick && AddressUtil.isTap(x, y, this.startX, this.startY)) {
                        // A plain tap in the lower half of the view pages down and one in the
                        // upper half pages up. Example: view 300 with a tap 200 below the top
                        // moves down.
                        if (contentY - ws.originY > ws.viewSize / 2) {
                            dirty = ws.moveBy(0, 1);
                            break;
                        }
                        dirty = ws.moveBy(0, -1);
                        break;
                    }
                    // The flag is cleared here, after it blocked paging for this release.
                    skipClick = false;
                }
            }
        }
        if (dirty) {
            this.screen.requestRepaintFlags(2);
        }
        return true;
    }

    /**
     * For pages that are not vertical-scroll, manages the long-press state. A true result stops
     * fling and drag handling for this event.
     */
    private boolean handleTouchState(WebPage ws, int action, int x, int y) {
        if (ws == null || ws.isVertical()) {
            return false;
        }
        switch (action) {
            case 0: {
                // Cleared before the notify, so the worker does not see a stale cancel from the
                // last gesture.
                TouchController.dragStarted = false;
                if (timerThread != null) {
                    BrowseItem item;
                    Menu menu;
                    WebPage page;
                    // wake the long-press timer only for a plain press inside the content area
                    if (!this.screen.isAvailable() &&
                            (item = this.screen.getActivePage()) != null &&
                            !((menu = item.getMenu()) != null && menu.state == 1 || item.mode == 1 ||
                                    item.popup != null && item.popup.state == 1) &&
                            !(page = this.screen.getActivePage().currentPage()).isVertical() && !page.isLocked() &&
                            this.startY > BrowserScreen.contentTop &&
                            this.startY < BrowserScreen.contentTop + BrowserScreen.viewHeight &&
                            this.startX > 0 && this.startX < 0 + BrowserScreen.lastWidth &&
                            !TextSelector.getInstance().isActive() &&
                            (item.panel == null || item.panel.isReady()) &&
                            (page.handler == null || page.handler.isReady()) &&
                            !this.handled && !BrowserScreen.isModeThree()) {
                        synchronized (BrowseItem.lock) {
                            pressed = true;
                            BrowseItem.lock.notify();
                        }
                    }
                }
                // A true result from resolveTransform consumes the press.
                if (BrowserScreen.resolveTransform()) {
                    return true;
                }
                break;
            }
            case 1: {
                if (!TouchController.dragStarted) {
                    // Movement within 8 pixels of the press in both axes is consumed. It neither
                    // cancels the long press nor scrolls.
                    if (x - this.startX <= 8 && x - this.startX >= -8 &&
                            y - this.startY <= 8 && y - this.startY >= -8) {
                        return true;
                    }
                    TouchController.dragStarted = true;
                    // Leaving the dead zone cancels the long press and the spinner.
                    TouchController.lastTouchTime = Long.MAX_VALUE;
                    BrowserScreen.flags = 0;
                }
                // Once a long press has fired, the rest of the gesture's drags are swallowed.
                if (!BrowserScreen.loaded) break;
                return true;
            }
            case 2: {
                BrowserScreen.flags = 0;
                // Release always cancels the worker's wait. If the long press already fired, the
                // release is consumed.
                TouchController.dragStarted = true;
                TouchController.lastTouchTime = Long.MAX_VALUE;
                if (!BrowserScreen.loaded) break;
                BrowserScreen.loaded = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Draws one frame of the long-press spinner near the press point. Each call draws one dot from
     * the twelve offset and color tables, then advances the frame.
     */
    public final void drawSpinner(Painter g) {
        int[] cx = new int[]{0, 14, 24, 28, 24, 14, 0, -13, -24, -28, -24, -14};
        int[] cy = new int[]{-28, -24, -13, 0, 13, 24, 28, 24, 13, 0, -13, -24};
        int[] colors = new int[]{6141426, 5746667, 5285860, 4825565, 4233170, 3641033, 3048639, 2390452, 1863851, 1271714, 876955, 481941};
        g.save();
        // Wrapping before the lookup keeps the index within the twelve table entries whatever
        // runLoop last saw.
        TouchController.spinnerFrame %= 12;
        g.setColor(colors[TouchController.spinnerFrame]);
        // Each dot is 10 pixels across and placed 4 pixels up and left of its offset point.
        g.graphics.fillArc(this.startX + cx[TouchController.spinnerFrame] - 4, this.startY + cy[TouchController.spinnerFrame] - 4, 10, 10, 0, 360);
        ++TouchController.spinnerFrame;
        g.restore();
    }
}
