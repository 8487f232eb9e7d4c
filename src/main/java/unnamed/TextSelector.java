package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class TextSelector
{
    private static final byte STATE_IDLE = 0;
    private static final byte STATE_CHANGING = 1;
    private static final byte STATE_FINISHED = 2;
    private static final byte STATE_ANCHOR = 3;

    private Object[] startSlot = null;
    private Object[] endSlot = null;
    private Object[] startRect = null;
    private Object[] endRect = null;
    private Vector tokens = null;
    private int cost = 0;

    private byte state = 0;
    private boolean dirty = false;
 
    private byte cursorWidth = (byte)16;
    private byte cursorHeight = (byte)16;
    private byte altWidth = (byte)16;
    private byte altHeight = (byte)16;

    private BrowserScreen screen = null;

    private static final TextSelector instance = new TextSelector();

    private Command2 selectCommand = new Command2(StringTable.getString(373), (short) - 1);
    private Command2 nextCommand = new Command2(StringTable.getString(51), (short) - 1);
    private Command2 cancelCommand = new Command2(StringTable.getString(102), (short) - 1);

    private boolean hasFound = false;
    private boolean inSelection = false;

    private volatile boolean scrolling = false;
    private volatile boolean waiting = false;
    private WorkerThread scrollThread = null;    
    private int pointerX = 0;
    private int scrollOffset = 0;
    private Object[] scrollTarget = null;
    private int scrollStep = 0;
    private static final int edgeMargin = BrowserScreen.screenHeight / 5;
    public static int penX = 0;
    public static int penY = 0;
    private int maxCost = Integer.MAX_VALUE;
    private boolean overflow = false;

    private int spaceCount = 0;

    private TextSelector()
    {
        screen = BrowserScreen.getInstance();

        Image cursorImage = null;
        cursorImage = BrowseSettings.getImage(53);

        if (cursorImage != null)
        {
            cursorWidth = (byte)cursorImage.getWidth();
            cursorHeight = (byte)cursorImage.getHeight();
        }

        cursorImage = BrowseSettings.getImage(53);

        if (cursorImage != null)
        {
            altWidth = (byte)cursorImage.getWidth();
            altHeight = (byte)cursorImage.getHeight();
        }

        createMenu();
        WebPage page = screen.getActivePage().getPage();
        scrollStep = AddressUtil.getFontHeight(page.font) + page.lineSpacing;
    }

    private final void resetBuffers()
    {
        if (startSlot == null)
        {
            startSlot = createSlot();
            startRect = copySlot(startSlot);
        }
        else
        {
            startSlot[0] = null;
            startRect[0] = null;
        }
        
        if (endSlot == null)
        {
            endSlot = createSlot();
            endRect = copySlot(endRect);
        }
        else
        {
            endSlot[0] = null;
            endRect[0] = null;
        }

        if (tokens == null)
        {
            tokens = new Vector();
        }

        tokens.removeAllElements();
        cost = 0;
    }

    private void clearBuffers()
    {
        state = 0;

        clearSlots(startSlot);
        clearSlots(endSlot);
        clearSlots(startRect);
        clearSlots(endRect);
        startSlot = null;
        endSlot = null;
        startRect = null;
        endRect = null;

        if (tokens != null)
        {
            tokens.removeAllElements();
            tokens = null;
        }

        cost = 0;
    }

    private static void clearSlots(Object[] slots)
    {
        if (slots != null)
        {
            slots[0] = null;
            slots[1] = null;
        }
    }

    private static int[] computeBounds(Object[] slot, WebPage page)
    {
        int[] rect = null;
        int x = 0;
        int y = 0;
        PageNode node = getSlotToken(slot);
        int index = getSlotX(slot);
        int offset = getSlotY(slot);
        byte[] token = WebPage.getTokenBytes(node, index);

        if (token != null)
        {
            rect = new int[3];

            if (WebPage.isTextToken(token[0]))
            {
                String text = PageNode.getText(token, page);
                int fontId = PageNode.fontSize(token, page);
                int wordIndex = 0;
                short start = 0;

                if (token[0] == 32)
                {
                    short[] bounds = PageNode.getWordBounds(page, token);

                    for (int i = 0; i < bounds.length; i++)
                    {
                        short end = bounds[i];

                        if ((offset != -1) && ((offset < start) || (offset >= end)))
                        {
                            wordIndex++;
                        }
                        else
                        {
                            break;
                        }

                        start = end;
                    }

                    rect[2] = node.computeWidths(index, page)[0];
                }
                else
                {
                    rect[2] = node.widths[index];
                }

                int width = AddressUtil.stringWidth(fontId, text.substring(start, Math.max(offset + 1, start)));
                int[] charRect = page.getCharRectAt(node, index, wordIndex);
                x = charRect[0] + width;
                y = charRect[1];
            }
            else
            {
                int[] charRect = page.getCharRect(node, index);

                if (offset == -1)
                {
                    x = charRect[0];
                }
                else
                {
                    x = charRect[0] + node.widths[index];
                }

                y = charRect[1];
                rect[2] = node.widths[index];
            }

            rect[0] = x;
            rect[1] = y;

            if (rect[2] >= page.lineHeight)
            {
                rect[1] += rect[2] - 20;
                rect[2] = 20;
            }
        }

        return rect;
    }

    private static Object[] createSlot()
    {
        return (new Object[] {null, new int[] {-1, -1}});
    }

    private static Object[] copySlot(Object[] reference)
    {
        Object[] slot = createSlot();
        assignSlot(slot, reference);
        return slot;
    }

    private static void assignSlot(Object[] destination, Object[] source)
    {
        setSlot(destination, getSlotToken(source), getSlotX(source), getSlotY(source));
    }

    private static void setSlot(Object[] slot, PageNode token, int index, int offset)
    {
        slot[0] = token;
        setSlotX(slot, index);
        setSlotY(slot, offset);
    }

    private static void setSlotX(Object[] slot, int index)
    {
        ((int[])slot[1])[0] = index;
    }

    private static void setSlotY(Object[] slot, int offset)
    {
        ((int[])slot[1])[1] = offset;
    }

    private void reset()
    {
        clearBuffers();
        screen.getActivePage().setContentView(screen.contentView);
        screen.getActivePage().setCommands(screen.backItem, null);
        hasFound = false;
        inSelection = false;
        dirty = false;
        screen.hideToast();
    }

    private boolean dispatchKey(int type, int x, int y, int lastY)
    {
        return processInput(-1, 0, type, x, y, lastY, -1);
    }
    
    private void dispatchInput(int type, int key, int phase)
    {
        processInput(type, key, -1, 0, 0, 0, phase);
    }

    private boolean processInput(int type, int key, int event, int x, int y,
                                 int lastY, int phase)
    {
        final boolean keyDown = (type == 1) && ((key == 1) 
                                || (key == 2) 
                                || (key == 6) 
                                || (key == 5) 
                                || (key == 50) || (key == 52) 
                                || (key == 56) || (key == 54));

        final boolean keyBack = (type == 1) && ((key == 53) 
                                || (key == 8));

        final boolean doKey = ((type == 1));

        final boolean doTouch = ((event == 2) 
                                || (event == 3) || (event == 4));

        BrowseItem item;
        WebPage page;

        if (((item = screen.getActivePage()) == null) 
            || ((page = item.getPage()) == null))
        {
            return false;
        }

        boolean result = true;

        if (doTouch)
        {
            pointerX = x;
            scrollOffset = y;
        }
        
        try
        {
            if (phase == 1)
            {
                reset();
            }
            else
            {
                switch (state)
                { 
                    case STATE_IDLE:
                        if (phase == 0)
                        {
                            resetBuffers();
                            state = STATE_CHANGING;

                            if (dirty)
                            {
                                setCommands(null, cancelCommand);
                            }
                            else
                            {
                                selectWord(page);
                                setCommands(selectCommand, cancelCommand);
                            }
                        }

                        break;
                    case STATE_CHANGING:

                        if (doKey)
                        {
                            if (isEmptySlot(startSlot))
                            {
                                selectWord(page);
                                setCommands(selectCommand, cancelCommand);
                            }

                            if (keyBack)
                            {
                                state = STATE_FINISHED;
                                setCommands(null, cancelCommand);
                                assignSlot(endSlot, startSlot);
                            }
                            else if (keyDown)
                            {
                                moveCursor(page, startSlot, key);
                            }
                        }
                        else if (doTouch)
                        {

                            switch (event)
                            {
                                default:
                                    break;
                                case 2:

                                    if (!isEmptySlot(startSlot) && !overlapsSlot(startSlot, page, x, y))
                                    {
                                        startSlot[0] = null;
                                        setCommands(null, cancelCommand);
                                    }

                                    break;
                                case 3:

                                    if (isEmptySlot(startSlot))
                                    {
                                        jumpTo(page, x, y);
                                    }

                                    if (!isEmptySlot(startSlot))
                                    {
                                        assignSlot(endSlot, startSlot);
                                        inSelection = true;
                                        state = STATE_FINISHED;
                                    }
                            }
                        }

                        break;
                    case STATE_FINISHED:

                        if (doKey)
                        {
                            if (keyBack)
                            {
                                notifyChanged();
                            }
                            else if (keyDown)
                            {
                                moveCursor(page, endSlot, key);
                                commitText(page);
                            }
                        }
                        else if (doTouch)
                        {

                            switch (event)
                            {
                                default:
                                    break;
                                case 2:
                                    hasFound = overlapsSlot(startSlot, page, x, y);

                                    if (hasFound)
                                    {
                                        state = STATE_ANCHOR;
                                    }
                                    else
                                    {
                                        inSelection = overlapsSlot(endSlot, page, x, y);
                                    }

                                    break;
                                case 3:

                                    if (inSelection)
                                    {
                                        scrollBy(endSlot, page, x, y, lastY);
                                    }
                                    else
                                    {
                                        result = false;
                                    }
                            }
                        }

                        break;
                    case STATE_ANCHOR:

                        if (doKey)
                        {
                            if (keyBack)
                            {
                                notifyChanged();
                            }
                            else if (keyDown)
                            {
                                moveCursor(page, startSlot, key);
                                commitText(page);
                            }
                        }
                        else if (doTouch)
                        {

                            switch (event)
                            {
                                default:
                                    break;
                                case 2:
                                    inSelection = overlapsSlot(endSlot, page, x, y);

                                    if (inSelection)
                                    {
                                        state = STATE_FINISHED;
                                    }
                                    else
                                    {
                                        hasFound = overlapsSlot(startSlot, page, x, y);
                                    }

                                    break;
                                case 3:

                                    if (hasFound)
                                    {
                                        scrollBy(startSlot, page, x, y, lastY);
                                    }
                                    else
                                    {
                                        result = false;
                                    }
                            }
                        }

                        break;
                    default:
                        break;
                }
            }
        }
        catch (Exception e)
        {
            reset();
        }

        dirty = false;
        page.revision++;
        screen.requestRepaintFlags(44);
        return result;
    }

    private void selectWord(WebPage page)
    {
        Vector hits = null;
        boolean hasWord = false;
        hits = page.getEntries(page.currentItem, page.selectedIndex);
        int[] screenRect = new int[] {page.originX, page.originY, page.viewWidth, page.lineHeight};

        if ((hits != null) && (hits.size() > 0))
        {
            int[] hitRect = (int[])((Object[])hits.elementAt(0))[1];

            if (Collisions.overlaps(hitRect[0], hitRect[1], screenRect[0], screenRect[1], screenRect[2], screenRect[3]))
            {
                byte[] token = WebPage.getTokenBytes(page.currentItem, page.selectedIndex);
                int index = page.selectedIndex;

                if (token[0] == 14)
                {
                    // walk forward to the first selectable token before the closing token
                    while (true)
                    {
                        token = WebPage.getTokenBytes(page.currentItem, ++index);

                        if (token[0] == 15)
                        {
                            break;
                        }

                        long flag = 1L << token[0];

                        if ((flag & ~0x8fffecefddd06L) != flag)
                        {
                            continue;
                        }

                        setSlot(startSlot, page.currentItem, index, -1);
                        hasWord = true;
                        break;
                    }
                }
                else
                {
                    setSlot(startSlot, page.currentItem, index, -1);
                    hasWord = true;
                }
            }
        }
        else if (page.hasCursor() && (Collisions.overlaps(page.cursorX, page.cursorY, screenRect[0], screenRect[1], screenRect[2], screenRect[3])))
        {
            hasWord = jumpTo(page, page.cursorX, page.cursorY);
        }

        if (!hasWord)
        {
            screenRect[1] += page.lineHeight >> 3;
            screenRect[3] -= page.lineHeight >> 3;
            Object[] slot;
            
            if (!isEmptySlot((slot = searchSpan(page, screenRect, 1))))
            {
                assignSlot(startSlot, slot);
                hasWord = true;
            }
        }

        if (hasWord)
        {
            scrollToCursor(page, startSlot);
        }
    }

    private static Object[] searchSpan(WebPage page, int[] area, int direction)
    {
        Object[] slot = null;
        byte[] token = null;
        PageNode[] state = new PageNode[1];
        int[] savedState = new int[1];
        int[] rect = new int[2];
        state[0] = page.root;
        // a backward search starts after the last element
        savedState[0] = direction > 0 ? -1 : page.root.count;

        while (page.search(page.root,
                                    -2533269673204999L, area, state, savedState, direction) != null)
        {           
            Vector hits = null;

            if ((hits = page.getEntries(state[0], savedState[0])) == null)
            {
                continue;
            }

            int entryCount = hits.size();
            int xDelta = 0;
            boolean reverse = direction == -1;
            int textOffset = -1;
            short[] bounds = null;

            for (int i = 0; i < entryCount; i++)
            {
                int entryIndex = reverse ? (entryCount - 1) - i : i;
                Object[] hit = (Object[])hits.elementAt(entryIndex);
                token = (byte[])hit[0];

                if ((token[0] == 32) && (textOffset == -1))
                {
                    textOffset = 0;
                    int tokenIndex = PageNode.readInt(token, WebPage.wordsKey, 2);
                    bounds = (short[])page.wordBounds.elementAt(tokenIndex);
                }
                else if (token[0] == 32)
                {
                    textOffset++;
                }
                else if (textOffset != -1)
                {
                    textOffset = -1;
                }

                int[] hitRect = (int[])hit[1];
                rect[0] = hitRect[0];
                rect[1] = hitRect[1];
                int rectHeight = hitRect[3];

                if (reverse ? Collisions.overlaps(rect[0], rect[1] + rectHeight, area[0], area[1], area[2], area[3])
                    : (Collisions.overlaps(rect[0], rect[1], area[0], area[1], area[2], area[3]) || ((rect[1] + rectHeight) >= (area[1] + area[3]))))
                {
                    xDelta = reverse ? 0 : -1;

                    if (reverse)
                    {
                        if (token[0] == 0)
                        {
                            xDelta = PageNode.getLength(token) - 1;
                        }
                        else if (token[0] == 32)
                        {
                            xDelta = bounds[textOffset] - 1;
                        }
                    }
                    else if ((token[0] == 32) && (textOffset != 0))
                    {
                        xDelta = bounds[textOffset - 1];
                    }

                    slot = createSlot();
                    setSlot(slot, state[0], savedState[0], xDelta);
                    return slot;
                }
            }
        }

        return null;
    }

    private void moveCursor(WebPage page, Object[] pivot, int key)
    {
        if (isEmptySlot(pivot))
        {
            return;
        }

        int direction = ((key != 1) && (key != 2) && (key != 50) && (key != 52)) ? 1 : -1;
        boolean backward = direction == -1;
        boolean vertical = ((key == 1) || (key == 50) || (key == 6) || (key == 56));
        byte[] startToken = WebPage.getTokenBytes(getSlotToken(pivot), getSlotX(pivot));
        byte[] endToken = null;
        boolean limit = false;
        int count = cost;
        Object[] other = (pivot == startSlot) ? endSlot : startSlot;

        if (tokens.size() != 0)
        {
            endToken = (byte[])tokens.firstElement();
        }

        Object[] firstSlot = ((startToken == endToken) ? pivot : other);
        Object[] actualSlot = copySlot(pivot);
        Object[] spare = copySlot(pivot);
        PageNode node = getSlotToken(actualSlot);
        int index = getSlotX(actualSlot);
        int offset = getSlotY(actualSlot);
        int[] rect = null;
        int[] savedRect = null;
        boolean found = false;

        if (vertical)
        {
            rect = computeBounds(actualSlot, page);
            savedRect = rect;
        }

        PageNode[] state = new PageNode[1];
        int[] savedState = new int[1];
        byte[] token = WebPage.getTokenBytes(node, index);
        state[0] = node;
        savedState[0] = index;
        int position = offset;
        boolean stop = false;

        while (true)
        {
            boolean text;
            int maxOffset = 1;

            if (text = WebPage.isTextToken(token[0]))
            {
                maxOffset = PageNode.getLength(token);
            }

            while (true)
            {
                done:
                {
                    next:
                    {
                        boolean stepped;

                        if (stop)
                        {
                            position = backward ? (text ? maxOffset - 1 : 0) : -1;
                            stop = false;
                            stepped = false;
                        }
                        else if (backward && (position >= 0))
                        {
                            --position;
                            stepped = true;
                        }
                        else
                        {
                            if (backward || (position >= (maxOffset - 1)))
                            {
                                break next;
                            }

                            ++position;
                            stepped = true;
                        }

                        setSlot(spare, state[0], savedState[0], position);

                        if (!isEmptySlot(startSlot) && !isEmptySlot(endSlot) && !isSameSlot(other, spare))
                        {
                            if (isSameLine(other, spare))
                            {
                                count = Math.abs(getSlotY(other) - getSlotY(spare));

                                if ((count > maxCost) && (count > cost))
                                {
                                    limit = true;
                                    break next;
                                }
                            }
                            else if (stepped)
                            {
                                if (((pivot == firstSlot) && backward) || !backward)
                                {
                                    count++;

                                    if (count > maxCost)
                                    {
                                        limit = true;
                                        break next;
                                    }
                                }
                                else
                                {
                                    count--;
                                }
                            }
                        }

                        setSlot(actualSlot, state[0], savedState[0], position);

                        if (vertical)
                        {
                            int[] newRect = computeBounds(actualSlot, page);

                            if (backward)
                            {
                                if (found)
                                {
                                    if ((newRect[0] > rect[0]) && !isAbove(newRect, savedRect))
                                    {
                                        continue;
                                    }

                                    break done;
                                }

                                if (found = isAbove(newRect, rect))
                                {
                                    savedRect = newRect;
                                }

                                continue;
                            }

                            if (!found)
                            {
                                if (found = isAbove(rect, newRect))
                                {
                                    savedRect = newRect;
                                }

                                continue;
                            }

                            if ((newRect[0] < rect[0]) && !isAbove(savedRect, newRect))
                            {
                                continue;
                            }
                        }

                        break done;
                    }

                    if (!limit)
                    {
                        stop = true;

                        if ((token = page.search(page.root,
                                                          -2533269673204999L, null, state, savedState, direction)) != null)
                        {
                            break;
                        }
                    }
                }

                scrollToCursor(page, actualSlot);
                assignSlot(pivot, actualSlot);

                if (limit)
                {
                    BrowserScreen.getInstance().goToIfIdle(StringTable.getString(417));
                }

                return;
            }
        }
    }

    private boolean scrollToCursor(WebPage page, Object[] pivot)
    {
        int[] rect = null;
        boolean scrolled = false;
        rect = computeBounds(pivot, page);

        int margin = page.lineHeight >> 3;
        int delta = rect[1] - (page.originY + margin);

        if (delta < 0)
        {
            scrolled = page.scroll(0, delta);
        }
        else
        {
            delta = (rect[1] + rect[2]) - ((page.originY + page.lineHeight) - margin);

            if (delta > 0)
            {
                scrolled = page.scroll(0, delta);
            }
        }

        if (scrolled)
        {
            screen.requestRepaintFlags(2);
        }

        return scrolled;
    }

    private static boolean isAbove(int[] first, int[] second)
    {
        return (first[1] + first[2]) <= second[1];
    }

    private static boolean isCloserThan(WebPage page, Object[] reference, Object[] target)
    {
        if (isEmptySlot(reference) || isEmptySlot(target))
        {
            return false;
        }

        boolean result = false;
        int[] rectFirst = computeBounds(reference, page);
        int[] rectSecond = computeBounds(target, page);

        if (((rectFirst[1] == rectSecond[1]) && (rectFirst[0] < rectSecond[0])) 
            || (rectFirst[1] < rectSecond[1]))
        {
            result = true;
        }

        return result;
    }

    private void setCommands(Command2 first, Command2 second)
    {
        screen.getActivePage().setCommands(first, second);
    }

    private void commitText(WebPage page)
    {
        refresh(page);
        setCommands(((cost != 0) && !overflow) ? nextCommand : null, cancelCommand);
    }

    private void refresh(WebPage page)
    {
        if (isEmptySlot(startSlot) || isEmptySlot(endSlot)
                || (isSameSlot(startSlot, startRect) && isSameSlot(endSlot, endRect)))
        {
            return;
        }

        tokens.removeAllElements();
        cost = 0;

        if (isSameLine(startSlot, endSlot))
        {
            byte[] token = WebPage.getTokenBytes(getSlotToken(startSlot), getSlotX(startSlot));

            if (WebPage.isTextToken(token[0]))
            {
                cost += Math.abs(getSlotY(startSlot) - getSlotY(endSlot));
            }

            tokens.addElement(token);
        }
        else
        {
            long flags = 0L | 1L << getTokenType(startSlot) | 1L << getTokenType(endSlot) | 1L | 0x100000000L;

            PageNode[] state = new PageNode[1];
            int[] savedState = new int[1];
            boolean started = false;
            boolean startFirst = false;
            boolean finished = false;
            PageNode lastNode = null;
            byte[] token = null;
            state[0] = page.root;
            savedState[0] = -1;

            do
            {
                if ((token = page.search(page.root,
                                                  flags, null, state, savedState, 1)) == null)
                {
                    continue;
                }

                boolean found;

                if (started)
                {
                    if (found = isAt(startFirst ? endSlot : startSlot, state[0], savedState[0]))
                    {
                        finished = true;
                    }
                }
                else
                {
                    if (found = isAt(startSlot, state[0], savedState[0]))
                    {
                        started = true;
                        startFirst = true;
                    }
                    else if (found = isAt(endSlot, state[0], savedState[0]))
                    {
                        started = true;
                    }

                    if (started)
                    {
                        if (lastNode == null)
                        {
                            lastNode = state[0];
                        }

                        flags |= 0x40381006L;
                    }
                }

                if (started)
                {
                    switch (token[0])
                    {
                        case 0:
                        case 32:
                        {
                            if ((lastNode != state[0]) && ((lastNode.token[0] != 21)
                                                          || ((lastNode.token[0] == 21) && (lastNode.parent != null)
                                                              && (lastNode.parent.indexOf(lastNode) == (lastNode.parent.count - 1)))))
                            {
                                addToken(lastNode.token);
                            }

                            lastNode = state[0];
                            int width = PageNode.getLength(token);
                            int offset;

                            if (found)
                            {
                                if (finished)
                                {
                                    offset = getSlotY(startFirst ? endSlot : startSlot) + 1;
                                }
                                else
                                {
                                    offset = (width - 1) - getSlotY(startFirst ? startSlot : endSlot);
                                }
                            }
                            else
                            {
                                offset = width;
                            }

                            cost += offset;
                            tokens.addElement(token);
                            break;
                        }
                        case 1:
                        case 19:
                        case 20:
                        case 21:

                            state[0] = (PageNode)state[0].elements[savedState[0]];
                            savedState[0] = -1;

                            if (token[0] != 21)
                            {
                                addToken(token);
                            }
                            break;
                        case 2:
                        case 12:
                            addToken(token);
                            break;
                        default:
                            tokens.addElement(token);
                            break;
                    }
                }

                if (finished)
                {
                    break;
                }
            }
            while (token != null);
        }

        if (cost > maxCost)
        {
            overflow = true;
            BrowserScreen.getInstance().goToIfIdle(StringTable.getString(417));
        }
        else
        {
            overflow = false;
            BrowserScreen.getInstance().hideToast();
        }
    }

    private void addToken(byte[] token)
    {
        byte[] witness = null;
        boolean append = false;

        if ((token[0] != 2) && (token[0] != 1) && (token[0] != 12) && (token[0] != 20) && (token[0] != 19) && (token[0] != 21))
        {
            return ;
        }

        if (tokens.size() == 0)
        {
            append = true;
        }
        else
        {
            witness = (byte[])tokens.lastElement();

            if ((token != witness) && (witness[0] != 2) && (witness[0] != 1) && (witness[0] != 12) && (witness[0] != 20) && (witness[0] != 19) && (witness[0] != 21))
            {
                append = true;
            }
        }

        if (append)
        {
            cost++;
            tokens.addElement(token);
        }
    }

    private static boolean isAt(Object[] slot, PageNode node, int index)
    {
        return ((getSlotToken(slot) == node) && (getSlotX(slot) == index));
    }

    private static boolean isSameToken(Object[] slot, byte[] token)
    {
        return (WebPage.getTokenBytes(getSlotToken(slot), getSlotX(slot)) == token);
    }

    private static boolean isSameLine(Object[] first, Object[] second)
    {
        return ((getSlotToken(first) == getSlotToken(second))
                && (getSlotX(first) == getSlotX(second)));
    }

    private static boolean isEmptySlot(Object[] slot)
    {
        return (getSlotToken(slot) == null);
    }

    private boolean jumpTo(WebPage page, int x, int y)
    {
        Object[] anchor;
        
        if (!isEmptySlot((anchor = findNearest(page, x, y))))
        {
            assignSlot(startSlot, anchor);
            return true;
        }

        return false;
    }

    private void tryMove(WebPage page, Object[] target, int x, int y, int lastY)
    {
        try
        {
            Object[] candidate;
            if ((candidate = findNearest(page, x, y)) == null)
            {
                return ;
            }

            Object[] witness = null;
            byte[] start = null;

            if (overflow && ((state == STATE_FINISHED) || (state == STATE_ANCHOR)) && (tokens.size() != 0))
            {
                start = WebPage.getTokenBytes(getSlotToken(target), getSlotX(target));
                byte[] first = (byte[])tokens.firstElement();
                byte[] last = (byte[])tokens.lastElement();

                if (isSameLine(target, candidate))
                {
                    witness = (target == endSlot) ? startSlot 
                              : ((target == startSlot) ? endSlot : null);

                    if (getSlotY(witness) < getSlotY(target))
                    {
                        if (isCloserThan(page, target, candidate))
                        {
                            BrowserScreen.getInstance().goToIfIdle(StringTable.getString(417));
                            return ;
                        }
                    }
                    else if (isCloserThan(page, candidate, target))
                    {
                        BrowserScreen.getInstance().goToIfIdle(StringTable.getString(417));
                        return ;
                    }
                }
                else
                {
                    if ((start == first) && isCloserThan(page, candidate, target))
                    {
                        BrowserScreen.getInstance().goToIfIdle(StringTable.getString(417));
                        return ;
                    }

                    if ((start == last) && isCloserThan(page, target, candidate))
                    {
                        BrowserScreen.getInstance().goToIfIdle(StringTable.getString(417));
                        return ;
                    }

                    overflow = false;
                }
            }

            if (isEmptySlot(candidate))
            {
                page.scroll(0, y - lastY);
                scrolling = false;
            }
            else if (isSameSlot(target, candidate))
            {
                int delta = PageNode.measureFrom(page, getSlotToken(target), getSlotX(target));
                if (delta >= page.lineHeight)
                {
                    page.scroll(0, y - lastY < 0 ? (-(page.lineHeight >>> 3)) : (page.lineHeight >>> 3));
                }
            }
            else
            {
                scrollToCursor(page, candidate);
                assignSlot(target, candidate);
            }
        }
        catch (Exception e)
        {
        }
    }

    private static Object[] findNearest(WebPage page, int x, int y)
    {
        Object[] slot = null;
        Object[] actualSlot = null;
        PageNode[] state = new PageNode[1];
        int[] savedState = new int[1];
        state[0] = page.root;
        savedState[0] = -1;
        int[] area = new int[] {0, y, page.viewWidth, 3};
        int best = Integer.MAX_VALUE;
        byte[] token = null;
    
        do
        {
            if ((token = page.search(page.root,
                                              -2533269673204999L, area, state, savedState, 1)) == null)
            {
                continue;
            }

            if (actualSlot == null)
            {
                slot = createSlot();
                setSlot(slot, state[0], savedState[0], -1);
                actualSlot = createSlot();
            }

            actualSlot[0] = state[0];
            setSlotX(actualSlot, savedState[0]);
            int maxLength = 0;

            if (WebPage.isTextToken(token[0]))
            {
                maxLength = PageNode.getLength(token) - 1;
            }

            for (int i = -1; i <= maxLength; ++i)
            {
                setSlotY(actualSlot, i);
                int[] newRect = computeBounds(actualSlot, page);
                int delta = Math.abs((((newRect[0] - x) * (newRect[0] - x))
                                      + ((newRect[1] - y) * (newRect[1] - y))));

                if (delta < best)
                {
                    best = delta;
                    assignSlot(slot, actualSlot);
                }
            }
        }
        while (token != null);

        return slot;
    }
    
    private boolean overlapsSlot(Object[] slot, WebPage page, int x, int y)
    {
        int[] r = computeBounds(slot, page);
        
        return (slot == startSlot) ?
                    Collisions.overlaps(x, y, (r[0] - cursorWidth) - 1, (r[1] - ((cursorHeight * 3) / 2)) - 1, (cursorWidth << 1) + 1, (cursorHeight << 1) + 1)
                    : Collisions.overlaps(x, y, (r[0] - cursorWidth) - 1, (r[1] + r[2] - (cursorHeight / 2)) - 1, (cursorWidth << 1) + 1, (cursorHeight << 1) + 1);
    }
    
    private static int getTokenType(Object[] slot)
    {
        return (((WebPage.getTokenBytes(getSlotToken(slot), getSlotX(slot)))[0]));
    }

    private int[] getRect(WebPage page, Object[] slot, boolean main)
    {
        int[] rect = new int[4];
        int[] r = computeBounds(slot, page);      
        rect[0] = r[0] - ((((main ? cursorWidth : altWidth))) >> 1);
        rect[1] = r[1] - ((main ? cursorHeight : (0)));
        rect[2] = main ? cursorWidth : altWidth;
        rect[2] += 2;
        rect[3] = r[2] + ((main ? cursorHeight : altHeight));
        return rect;
    }
    
    private void notifyChanged()
    {
        if (tokens != null && tokens.size() > 0 && cost > 0)
        {
            screen.getActivePage().notifyChange(screen.getActivePage().getPage(), -1,
                                                -1, createMenu());
        }
    }

    public static TextSelector getInstance()
    {
        return instance;
    }

    public final void init()
    {
        dispatchInput(-1, 0, 0);
        int space = BrowserScreen.remainingTextCapacity();
        maxCost = DeviceInfo.limitsClipboardEntry() ? (Math.min(2048, space)) : space;
    }

    public final void onTick()
    {
        if (isActive())
        {
            dispatchInput(-1, 0, 1);
        }

        scrolling = false;

        if (waiting)
        {
            synchronized (this)
            {
                notify();
            }
        }
    }

    private static int getSlotY(Object[] slot)
    {
        return (slot == null || slot[1] == null) ? -1 : ((int[])slot[1])[1];
    }

    private static int getSlotX(Object[] slot)
    {
        return (slot == null || slot[1] == null) ? -1 : ((int[])slot[1])[0];
    }

    private static PageNode getSlotToken(Object[] slot)
    {
        return (slot == null) ? null : (PageNode)slot[0];
    }

    public final boolean isActive()
    {
        return (state != 0);
    }

    public final boolean handleCommand(BrowseItem item, int action, int key)
    {
        if ((item != null) && isActive())
        {
            boolean process = ((item.info != null)
                                        && (item.info.kind == 1))
                                        || ((item.popup != null) && (item.popup.state == 1)) ? true : false;

            if ((!process) 
                && ((key == 1) || (key == 2) 
                || (key == 6) || (key == 5) 
                || (key == 50) 
                || (key == 52) 
                || (key == 56) 
                || (key == 54) 
                || (key == 53) 
                || (key == 8)))
            {
                dispatchInput(1, key, -1);
            }
            else if (process || (key == -6) 
                    || (key == -7))
            {
                int[] status = new int[] {0};
                item.handleInput(key, action, status);
            }

            return true;
        }

        return false;
    }

    public final void dispatchDrag(int x, int y)
    {
        dispatchKey(2, x, y, y);
    }

    public final boolean dispatchTouch(int x, int y, int lastY)
    {
        return dispatchKey(3, x, y, lastY);
    }

    public final void clearFlags()
    {
        dirty = false;
        hasFound = false;
        inSelection = false;
    }

    public final String getSelectedText()
    {
        String text = null;

        if (!isActive())
        {
            return null;
        }

        text = readText();
        return text;
    }
    
    private String readText()
    {
        spaceCount = 0;
        WebPage page = screen.getActivePage().getPage();
        String text = null;
        StringBuffer buffer = new StringBuffer();

        if (!isSameSlot(startSlot, endSlot))
        {
            if (isSameLine(startSlot, endSlot))
            {
                byte[] token = WebPage.getTokenBytes(getSlotToken(startSlot),
                                                     getSlotX(startSlot));

                int start = Math.min(getSlotY(startSlot), getSlotY(endSlot)) + 1;
                int end = Math.max(getSlotY(startSlot), getSlotY(endSlot));
                String s = PageNode.getText(token, (page));
                buffer.append(s.substring(start, Math.max(end + 1, start)));
                text = buffer.toString();
            }
            else if (tokens != null && tokens.size() > 0)
            {

                for (int i = 0; i < tokens.size(); ++i)
                {
                    byte[] token = (byte[])tokens.elementAt(i);

                    if (token[0] == 30)
                    {
                        buffer.append(' ');
                        spaceCount++;
                    }
                    else if ((token[0] == 2) 
                             || (token[0] == 1) 
                             || (token[0] == 12) 
                             || (token[0] == 20) 
                             || (token[0] == 19) 
                             || (token[0] == 21))
                    {
                        buffer.append('\n');
                    }
                    else if (WebPage.isTextToken(token[0]))
                    {
                        int start = 0;
                        int end = 0;
                        String s = PageNode.getText(token, (page));

                        if (i == 0)
                        {
                            end = s.length() - 1;
                            Object[] slot = isSameToken(startSlot, token) ? startSlot : endSlot;
                            start = getSlotY(slot) + 1;
                        }
                        else if (i == (tokens.size() - 1))
                        {
                            end = getSlotY(isSameToken(startSlot, token) ? startSlot : endSlot);
                        }
                        else
                        {
                            end = s.length() - 1;
                        }

                        buffer.append(s.substring(start, Math.max(end + 1, start)));
                    }
                }

                text = buffer.toString().trim();
            }
        }

        return text;
    }

    private int getCost()
    {
        if (isActive())
        {
            return (cost);
        }
        else
        {
            return (0);
        }
    }

    private static boolean isSameSlot(Object[] first, Object[] second)
    {
        return ((first != null) && (second != null)
                && (getSlotToken(first) == getSlotToken(second))
                && (getSlotX(first) == getSlotX(second))
                && (getSlotY(first) == getSlotY(second)));
    }

    public final void startSelection()
    {
        dirty = true;
    }

    public final void endSelection()
    {
        dirty = false;
    }

    public final boolean isSelecting()
    {
        return dirty;
    }

    public final void collectRects(Vector out)
    {
        if ((out == null) || !isActive())
        {
            return ;
        }

        boolean primary = false;
        WebPage page = screen.getActivePage().getPage();

        switch (state)
        {
            case STATE_CHANGING:

                if (!isEmptySlot(startRect))
                {
                    int[] rect = getRect(page, startRect, true);                    
                    rect[0]--;
                    rect[1]--;
                    rect[2] += 2;
                    rect[3] += 2;
                    out.addElement(rect);
                    return;
                }

                break;
            case STATE_FINISHED:
            case STATE_ANCHOR:

                if (!isEmptySlot(endRect))
                {
                    primary = state == STATE_ANCHOR;
                    int[] rect1 = getRect(page, primary ? startRect : endRect, primary);
                    int[] rect2 = getRect(page, primary ? startSlot : endSlot, primary);                    
                    int[] merged = new int[4];
                    merged[0] = 0;
                    merged[1] = Math.min(rect1[1], rect2[1]);
                    merged[2] = page.viewWidth;
                    merged[3] = (Math.max(rect1[1] + rect1[3],
                                          rect2[1] + rect2[3])) - merged[1];
                    out.addElement(merged);
                    out.addElement(getRect(page, !primary ? startRect : endRect, !primary));
                }

                break;
            default:
                break;
        }
    }

    public final String getTextInView()
    {
        WebPage page = screen.getActivePage().getPage();
        return readText(page, new int[] {page.originX, page.originY, page.viewWidth, page.lineHeight});
    }

    public final String takeSelectedText()
    {
        WebPage page = screen.getActivePage().getPage();
        return readText(page, new int[] {0, 0, page.contentWidth, page.contentHeight});
    }

    private String readText(WebPage page, int[] area)
    {
        Object[] slot = null;
        String text = null;

        resetBuffers();

        if (!isEmptySlot((slot = searchSpan(page, area, 1))))
        {
            assignSlot(startSlot, slot);

            if (!isEmptySlot((slot = searchSpan(page, area, -1))))
            {
                assignSlot(endSlot, slot);
                refresh(page);
                text = readText();
            }
        }

        clearBuffers();
        return text;
    }

    public final boolean onCommand(Command2 command)
    {
        if (isActive())
        {
            if (selectCommand == command)
            {
                dispatchInput(1, 53, -1);
            }
            else if (nextCommand == command)
            {
                dispatchInput(1, 53, -1);
                notifyChanged();
            }
            else if (cancelCommand == command)
            {
                dispatchInput(-1, 0, 1);

                if (waiting)
                {
                    synchronized (this)
                    {
                        notify();
                    }
                }
            }

            return true;
        }

        return false;
    }

    public final boolean containsToken(byte[] token)
    {
        boolean result = false;
        int size = 0;

        if (isActive() && tokens != null)
        {
            if ((size = tokens.size()) == 0)
            {
                return false;
            }

            try
            {
                for (int i = 0; i < size; ++i)
                {
                    if (token == tokens.elementAt(i))
                    {
                        result = true;
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                result = false;
            }
        }

        return result;
    }

    private Menu createMenu()
    {
        Menu menu = new Menu(4, -123, screen);
        menu.addItem(StringTable.getString(331), (byte) 94, null);
        menu.addItem(StringTable.getString(1), (byte) 96, null);
        menu.addItem(StringTable.getString(311), (byte) 5, null);
        menu.addItem(StringTable.getString(361), (byte) 32, null);
        menu.addItem(StringTable.getString(362), (byte) 63, null);
        return (menu);
    }

    public final boolean paint(Painter painter, WebPage page)
    {
        if (isActive())
        {
            int colorFill = BrowseSettings.isLargeScreen() ? 1477317 : 40167;

            assignSlot(startRect, startSlot);
            assignSlot(endRect, endSlot);
            Image cursor = null;
            int[] rect = computeBounds(startRect, page);
            painter.begin();
            painter.setColor(colorFill);

            if (rect != null)
            {
                int x = Math.min(rect[0], page.viewWidth - 2);
                painter.fillRect(x, rect[1], 2, rect[2]);

                if ((cursor = BrowseSettings.getImage(53)) != null)
                {
                    painter.drawImage(cursor, 1 + x, rect[1], (32 | 1));
                }
            }

            cursor = null;
            rect = computeBounds(endRect, page);

            if (rect != null)
            {
                int x = Math.min(rect[0], page.viewWidth - 2);
                painter.fillRect(x, rect[1], 2, rect[2]);

                if ((cursor = BrowseSettings.getImage(53)) != null)
                {
                    painter.drawImage(cursor, 1 + x, rect[1] + rect[2], (16 | 1));
                }
            }

            painter.end();
            return true;
        }

        return false;
    }

    public final int[] getTokenBounds(byte[] token)
    {
        screen.getActivePage().getPage();
        int x = getSlotY(startSlot);
        int y = getSlotY(endSlot);
        byte[] start = (byte[])tokens.elementAt(0);
        byte[] end = (byte[])tokens.elementAt(tokens.size() - 1);

        if (isSameLine(startSlot, endSlot))
        {
            return x < y ? (new int[] {x + 1, y + 1}) 
                   : (new int[] {y + 1, x + 1});
        }

        if (token == start)
        {
            int pos = getSlotY(isSameToken(startSlot, token) ? startSlot : endSlot);
            int max = PageNode.getLength(token);
            return (pos + 1) > max ? (new int[] {max, max}) 
                   : (new int[] {pos + 1, max});
        }
        else if (token == end)
        {
            int pos = getSlotY(isSameToken(startSlot, token) ? startSlot : endSlot);
            return (new int[] {0, pos + 1});
        }
        else
        {
            return (new int[] {0, PageNode.getLength(token)});
        }
    }

    public final String getSelectedTextNow()
    {
        String text = getSelectedText();
        onTick();
        return text;
    }

    public final boolean canAdvance()
    {
        BrowseItem item = screen.getActivePage();
        WebPage page = item.getPage();

        if (!item.isFlagged() && !page.isLoading() 
            && page.isReady())
        {
            PageNode[] state = new PageNode[1];
            int[] savedState = new int[1];
            state[0] = page.root;
            savedState[0] = -1;

            if (page.search(page.root, -2533269673204999L,
                                     null, state, savedState, 1) != null)
            {
                return true;
            }
        }

        return false;
    }

    private Object[] buildLineChars(WebPage page, Object[] slot)
    {
        char[] chars = new char[4];
        int[] window = new int[2];
        byte[] token = WebPage.getTokenBytes(getSlotToken(slot), getSlotX(slot));
        int position = getSlotY(slot);

        if (WebPage.isTextToken(token[0]))
        {
            byte[] firstToken = (byte[])tokens.firstElement();
            byte[] lastToken = (byte[])tokens.lastElement();
            char[] text = PageNode.getText(token, page).toCharArray();
            int length = text.length > 2 ? 2 : text.length;
            boolean adjacent = false;
            int count = getCost();

            if (position == -1)
            {
                System.arraycopy(text, 0, chars, 2, length);

                if (firstToken == token)
                {
                    window[0] = 2;
                    window[1] = chars.length - 1;
                }
                else if (lastToken == token)
                {
                    window[0] = -1;
                    window[1] = -1;
                }
            }
            else if (position == (text.length - 1))
            {
                System.arraycopy(text, text.length - length, chars, 
                                 2 - length, length);

                if (firstToken == token)
                {
                    window[0] = -1;
                    window[1] = -1;
                }
                else if (lastToken == token)
                {
                    window[0] = 2 - length;
                    window[1] = 1;
                }
            }
            else
            {
                short rangeStart = (short)0;
                int rangeEnd = 0;

                if (token[0] == 32)
                {
                    short[] bounds = PageNode.getWordBounds(page, token);
                    short start = (short)0;

                    for (int i = 0; i < bounds.length; ++i)
                    {
                        short end = bounds[i];

                        if ((position >= start) && (position < end))
                        {
                            rangeStart = start;
                            rangeEnd = end - 1;
                            break;
                        }

                        start = end;
                    }
                }
                else
                {
                    rangeStart = (short)0;
                    rangeEnd = text.length - 1;
                }

                for (int i = -1; i <= 2; ++i)
                {
                    int offset = position + i;

                    if ((offset >= rangeStart) && (offset <= rangeEnd))
                    {
                        chars[i + 1] = text[offset];
                    }
                    else
                    {
                        chars[i + 1] = ('\u0000');
                    }
                }

                int a = getSlotY(startSlot);
                int b = getSlotY(endSlot);

                if (isSameLine(startSlot, endSlot) && ((a >= rangeStart) && (a <= rangeEnd))
                    && ((b >= rangeStart) && (b <= rangeEnd)))
                {
                    Object[] marker = (a > b) ? startSlot : endSlot;

                    if (slot == marker)
                    {
                        window[0] = count < 2 ? count : 0;
                        window[1] = length - 1;
                    }
                    else
                    {
                        window[0] = 2;
                        window[1] = count < 2 ? 2 : 3;
                    }

                    adjacent = true;
                }
                else if (firstToken == token)
                {
                    window[0] = length;
                    window[1] = length + 1;
                }
                else if (lastToken == token)
                {
                    window[0] = 0;
                    window[1] = length - 1;
                }
            }

            if (isSameSlot(startSlot, endSlot))
            {
                window[0] = -1;
                window[1] = -1;
            }
            else if (isSameLine(startSlot, endSlot) && !adjacent)
            {
                Object[] anchor = (getSlotY(startSlot) > getSlotY(endSlot)) ? startSlot : endSlot;

                if (slot == anchor)
                {
                    if (count < 2)
                    {
                        window[0] = length - 1;
                        window[1] = length - 1;
                    }
                    else
                    {
                        window[0] = 0;
                        window[1] = length - 1;
                    }
                }
                else if (count < 2)
                {
                    window[0] = length;
                    window[1] = length;
                }
                else
                {
                    window[0] = length;
                    window[1] = length + 1;
                }
            }
        }

        Object[] pair = new Object[] {chars, window};        
        return pair;
    }

    public final boolean paintChars(Painter painter, WebPage page, int x, int y, int height)
    {
        if (!isActive())
        {
            return false;
        }

        if ((state != STATE_FINISHED) && (state != STATE_ANCHOR))
        {
            return true;
        }

        Object[] result = null;

        if (tokens.size() == 0)
        {
            return true;
        }

        int[] window = null;
        char[] chars = null;
        result = (state == STATE_FINISHED) ? buildLineChars(page, endSlot) 
                 : buildLineChars(page, startSlot);
        window = (int[])result[1];
        chars = (char[])result[0];
        final int backColor = BrowseSettings.colors[141];
        final int selectColor = BrowserScreen.backgroundColor;
        final int cursorColor;
        final int focusColor;
        final int selectBackColor;

        if (BrowseSettings.isLargeScreen())
        {
            cursorColor = 1477317;
            focusColor = 1797306;
            selectBackColor = 405590;
        }
        else
        {
            cursorColor = 1392344;
            focusColor = 674484;
            selectBackColor = 11388159;
        }

        final int tempX = painter.originX;
        final int tempY = painter.originY;
        painter.translate(0, 0);
        painter.reset();
        painter.translate(0, x, y, height);
        int fontWidth = AddressUtil.charWidth(BrowserScreen.BIG);
        int fontHeight = AddressUtil.getFontHeight(BrowserScreen.BIG);
        int newX = fontWidth + 4;
        int newY = height - fontHeight >> 1;
        int selectionWidth = (fontWidth << 2) + 4;
        painter.setColor(selectColor);
        painter.drawRect(newX, newY - 1, selectionWidth + 2, fontHeight + 2);
        painter.fillRect(newX + 1, newY, selectionWidth + 1, fontHeight);
        x = newX + (selectionWidth >> 1);
        painter.setColor(cursorColor);
        painter.fillRect(x, newY, 2, fontHeight);
        int half = chars.length >> 1;
        painter.setFont(BrowserScreen.BIG);

        for (int i = 0; i < chars.length; ++i)
        {
            if (i < half)
            {
                int length = AddressUtil.measureChars(BrowserScreen.BIG, chars, 0, half);
                newX = (x - length - 1);
                newX += AddressUtil.measureChars(BrowserScreen.BIG, chars, 0, i % 2);
            }
            else
            {
                if (i == half)
                {
                    newX = x + 3;
                }

                newX += AddressUtil.measureChars(BrowserScreen.BIG, chars, 2, i % 2);
            }

            if (i >= window[0] && (i <= window[1] && (chars[i] != 0)))
            {
                int newWidth = AddressUtil.measureChar(BrowserScreen.BIG, chars[i]);
                painter.setColor(selectBackColor);
                painter.fillRect(newX, newY, newWidth, fontHeight);
                painter.setColor(focusColor);
                painter.drawChar(chars[i], newX, newY);
            }
            else if (chars[i] != 0)
            {
                int newWidth = AddressUtil.measureChar(BrowserScreen.BIG, chars[i]);
                painter.setColor(selectColor);
                painter.fillRect(newX, newY, newWidth, fontHeight);
                painter.setColor(backColor);
                painter.drawChar(chars[i], newX, newY);
            }
        }

        newX = BrowserScreen.screenWidth - (fontWidth << 1);
        selectionWidth = AddressUtil.measureChar(BrowserScreen.BIG, '8') << 2;
        selectionWidth += 10;
        newX -= selectionWidth;
        painter.setColor(BrowseSettings.colors[4]);
        int cost = getCost();
        painter.drawString(String.valueOf(cost), newX - 1, 0, selectionWidth, height, 
                           2, 2);
        painter.flush();
        painter.translate(tempY, tempX);
        return true;
    }

    private static boolean isPenAtBottom()
    {
        return (Collisions.overlaps(penX, penY, 0, BrowserScreen.screenHeight - edgeMargin,
                                             BrowserScreen.screenWidth, edgeMargin));
    }

    private static boolean isPenAtTop()
    {
        return (Collisions.overlaps(penX, penY, 0, 0, BrowserScreen.screenWidth, edgeMargin));
    }

    public final void runScrollLoop()
    {
        final WebPage page = screen.getActivePage().getPage();

        while (!overflow && (state != STATE_IDLE))
        {
            if (!scrolling)
            {
                try
                {
                    waiting = true;
                    scrolling = false;

                    synchronized (this)
                    {
                        if (!scrolling) wait();
                    }
                }
                catch (Exception e)
                {
                }
            }
            else if (isPenAtTop())
            {
                tryMove(page, scrollTarget, pointerX, scrollOffset - scrollStep, scrollOffset);
                commitText(page);
                scrollOffset -= scrollStep;
                screen.requestRepaint();
            }
            else if (isPenAtBottom())
            {
                tryMove(page, scrollTarget, pointerX, scrollOffset + scrollStep, scrollOffset);
                commitText(page);
                scrollOffset += scrollStep;
                screen.requestRepaint();
            }

            AddressUtil.sleep(150L);
        }
    }

    public final void stopScroll()
    {
        scrolling = false;
    }

    private void scrollBy(Object[] slot, WebPage page, int x, int y, int lastY)
    {
        if ((scrollOffset > (page.contentHeight - edgeMargin)) || (scrollOffset < edgeMargin))
        {
            scrolling = false;
            tryMove(page, slot, x, y, lastY);
            commitText(page);
        }
        else if (isPenAtBottom() || isPenAtTop())
        {
            // near the top or bottom edge the background thread keeps scrolling
            scrolling = true;
            scrollTarget = slot;

            if ((scrollThread == null) || !scrollThread.isAlive())
            {
                scrollThread = new WorkerThread(19,
                                                  null);
                waiting = false;
                scrollThread.start();
                return;
            }

            if (waiting)
            {
                synchronized (this)
                {
                    notify();
                }
            }
        }
        else
        {
            scrolling = false;
            tryMove(page, slot, x, y, lastY);
            commitText(page);
        }
    }
    
    public final void commitTextNow()
    {
        String value = getSelectedTextNow();
        BrowseItem item = screen.addPage((byte) 0);        
        screen.openUrlInTab(value, Encoder.isEncoded(value) ? 1 
                                    : 0, 0, item);
    }
    
    public final int getSpaceCount()
    {
        return spaceCount;
    }
}
