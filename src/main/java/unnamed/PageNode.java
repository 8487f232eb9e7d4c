package unnamed;

import java.util.Vector;

/**
 * A node of a laid-out page (WebPage.root): its elements are tokens (byte[], element[0] is the
 * token type) or child nodes (PageNode, for the container types 1 block, 19 table, 20 row and
 * 21 cell), each with its rectangle in page coordinates. The statics read the tagged fields of a
 * token (layout in WebPage): byte 0 type, byte 1 font style, then fields of
 * key byte, short length and value bytes.
 */
public final class PageNode
{
    /** The token that opened this node (null for the page root). */
    public byte[] token;
    public PageNode parent;
    /** Tokens (byte[]) and child nodes (PageNode) in document order. */
    public Object[] elements = new Object[8];
    public int count;
    /** Rectangle of each element in page coordinates. */
    public int[] xPositions = new int[8];
    public int[] yPositions = new int[8];
    public int[] widths = new int[8];
    public int[] heights = new int[8];
    /** Per element of type 32: int[] of x, y pairs, one pair per word (set by layout). */
    Object[] words = new Object[8];

    PageNode(byte[] token, PageNode parent)
    {
        this.token = token;
        this.parent = parent;
    }

    final void add(Object element)
    {
        if (count == elements.length)
        {
            int n = count << 1;
            Object[] e = new Object[n];
            System.arraycopy(elements, 0, e, 0, count);
            elements = e;
            Object[] w = new Object[n];
            System.arraycopy(words, 0, w, 0, count);
            words = w;
            xPositions = grow(xPositions, n);
            yPositions = grow(yPositions, n);
            widths = grow(widths, n);
            heights = grow(heights, n);
        }
        elements[count++] = element;
    }

    private static int[] grow(int[] a, int n)
    {
        int[] b = new int[n];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    /** Index of a child node among the elements, -1 when it is not one of them. */
    public final int indexOf(PageNode child)
    {
        for (int i = 0; i < count; i++)
        {
            if (elements[i] == child)
            {
                return i;
            }
        }
        return -1;
    }

    /** Sets the size of element index (used to stretch the footer block). */
    public final void resize(int index, int width, int height)
    {
        if (index >= 0 && index < count)
        {
            widths[index] = width;
            heights[index] = height;
        }
    }

    /** Sets one coordinate of element index: 0 x, 1 width, 2 y, 3 height. */
    public final void setAttribute(int index, int attribute, int value)
    {
        if (index < 0 || index >= count)
        {
            return;
        }
        switch (attribute)
        {
            case 0: xPositions[index] = value; break;
            case 1: widths[index] = value; break;
            case 2: yPositions[index] = value; break;
            default: heights[index] = value; break;
        }
    }

    /** Takes the measured width and the total height as the page's content size. */
    public final void place(WebPage page, int width, int height)
    {
        page.contentWidth = width;
        page.contentHeight = height;
        page.clampScroll();
    }

    /**
     * Widths of the words of text element index (one entry for a single-run text, the element
     * width for any other element).
     */
    public final int[] computeWidths(int index, WebPage page)
    {
        byte[] t = WebPage.getTokenBytes(this, index);
        if (t == null)
        {
            return new int[] {0};
        }
        if (t[0] != WebPage.T_WORDS)
        {
            return new int[] {widths[index]};
        }
        String text = getText(t, page);
        short[] bounds = getWordBounds(page, t);
        int[] result = new int[bounds.length];
        int font = t[1];
        int start = 0;
        for (int i = 0; i < bounds.length; i++)
        {
            result[i] = WebPage.fontOf(font).substringWidth(text, start, bounds[i] - start);
            start = bounds[i];
        }
        return result;
    }

    // ---- tagged fields of a token ----

    /** Offset of the value of field key, scanning from byte max(from, 2); -1 when absent. */
    static int fieldOffset(byte[] t, int key, int from)
    {
        if (t == null)
        {
            return -1;
        }
        int p = Math.max(from, 2);
        while (p + 3 <= t.length)
        {
            int len = ((t[p + 1] & 0xff) << 8) | (t[p + 2] & 0xff);
            if ((t[p] & 0xff) == key)
            {
                return p + 3;
            }
            p += 3 + len;
        }
        return -1;
    }

    static int fieldLength(byte[] t, int offset)
    {
        return ((t[offset - 2] & 0xff) << 8) | (t[offset - 1] & 0xff);
    }

    /** The int field key of a token (scanning from byte from), -1 when the token has none. */
    public static int readInt(byte[] t, int key, int from)
    {
        int p = fieldOffset(t, key, from);
        if (p < 0)
        {
            return -1;
        }
        return ((t[p] & 0xff) << 24) | ((t[p + 1] & 0xff) << 16) | ((t[p + 2] & 0xff) << 8) | (t[p + 3] & 0xff);
    }

    /** The index of the attribute set of a token (into the page's attribute sets), or -1. */
    public static int findIndex(byte[] t)
    {
        return readInt(t, WebPage.K_ATTR, 0);
    }

    /** The string field key of a token, null when absent. */
    public static String findString(byte[] t, int key, int from)
    {
        int p = fieldOffset(t, key, from);
        if (p < 0)
        {
            return null;
        }
        return WebPage.utf8(t, p, fieldLength(t, p));
    }

    /** Attribute id of the attribute set setIndex of the page, or def when it is not set. */
    public static int getInt(int id, int setIndex, WebPage page, int def)
    {
        if (setIndex < 0 || setIndex >= page.styles.size())
        {
            return def;
        }
        int[] set = (int[])page.styles.elementAt(setIndex);
        for (int i = 0; i + 1 < set.length; i += 2)
        {
            if (set[i] == id)
            {
                return set[i + 1];
            }
        }
        return def;
    }

    /** Number of characters of a text token (1 for any other token). */
    public static int getLength(byte[] t)
    {
        if (!WebPage.isTextToken(t[0]))
        {
            return 1;
        }
        String s = findString(t, WebPage.K_TEXT, 0);
        return s == null ? 0 : s.length();
    }

    /** Text of a text token; the label of a field or image otherwise; "" when it has none. */
    public static String getText(byte[] t, WebPage page)
    {
        String s = findString(t, WebPage.isTextToken(t[0]) ? WebPage.K_TEXT : WebPage.K_LABEL, 0);
        return s == null ? "" : s;
    }

    /** Font size mode of a token (0 small, 1 medium, 2 large: AddressUtil's font modes). */
    public static int fontSize(byte[] t, WebPage page)
    {
        return t.length > 1 ? (t[1] >> 3) & 3 : page.font;
    }

    /** End offsets of the words of a token of type 32. */
    public static short[] getWordBounds(WebPage page, byte[] t)
    {
        int index = readInt(t, WebPage.wordsKey, 0);
        if (index < 0 || index >= page.wordBounds.size())
        {
            return new short[] {(short)getLength(t)};
        }
        return (short[])page.wordBounds.elementAt(index);
    }

    /** Height of element index of node below its top line: 0 for a one-line element. */
    public static int measureFrom(WebPage page, PageNode node, int index)
    {
        if (node == null || index < 0 || index >= node.count)
        {
            return 0;
        }
        return node.heights[index] - page.lineHeight;
    }

    /** End offsets of the words of text, each word taken with the spaces after it. */
    static short[] splitWords(String text)
    {
        Vector ends = new Vector();
        int n = text.length();
        int i = 0;
        while (i < n)
        {
            while (i < n && text.charAt(i) != ' ')
            {
                i++;
            }
            while (i < n && text.charAt(i) == ' ')
            {
                i++;
            }
            ends.addElement(new Integer(i));
        }
        short[] result = new short[ends.size()];
        for (int k = 0; k < result.length; k++)
        {
            result[k] = (short)((Integer)ends.elementAt(k)).intValue();
        }
        return result;
    }
}
