package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The page of a tab: a tree of nodes (PageNode) whose elements are tokens (byte[]) or child
 * nodes, built by the builder calls (the browser's own ext: pages, the WML parser) or read from
 * the page format, laid out to the view width, painted through Painter, scrolled, focused, and
 * written for saved pages and restored sessions.
 *
 * Page format (writeTo/read; also what the server sends):
 *   int 0x57504731, UTF url, UTF title, int flags, int pageType,
 *   int textColor, int linkColor, int backgroundColor,
 *   short L, L x (UTF url, byte method, int flags, UTF charset, short V, V x (UTF name, UTF value)),
 *   short A, A x (short n, n x (byte id, int value)),
 *   int T, T x (short len, len bytes token).
 * A token is: byte type, byte font style (bit0 bold, bit1 italic, bit2 underline, bits 3-4 size
 * 0 small/1 medium/2 large), then fields of byte key, short length, value (UTF-8 strings,
 * 4-byte ints). The tokens are the tree in document order: an opening container token (1 block,
 * 19 table, 20 row, 21 cell) starts a child node, a token of type 8 closes it.
 */
public class WebPage
{
    // token types
    static final byte T_TEXT = 0;
    static final byte T_BLOCK = 1;
    static final byte T_BREAK = 2;
    static final byte T_IMAGE = 4;
    static final byte T_INPUT = 5;
    static final byte T_CHECK = 6;
    static final byte T_RADIO = 7;
    static final byte T_END = 8;
    static final byte T_SELECT = 9;
    static final byte T_PARAGRAPH = 12;
    static final byte T_BUTTON = 13;
    static final byte T_LINK = 14;
    static final byte T_LINK_END = 15;
    static final byte T_FORM = 10;
    static final byte T_ICON = 17;
    static final byte T_FORM_END = 11;
    static final byte T_TABLE = 19;
    static final byte T_ROW = 20;
    static final byte T_CELL = 21;
    static final byte T_HIDDEN = 26;
    static final byte T_OPTION = 23;
    static final byte T_SELECT_END = 25;
    static final byte T_ANCHOR = 27;
    static final byte T_SPACE = 30;
    static final byte T_WORDS = 32;

    // field keys
    static final int K_TEXT = 1;
    static final int K_URL = 2;
    static final int K_LINK = 3;
    static final int K_NAME = 4;
    static final int K_VALUE = 5;
    static final int K_LABEL = 6;
    static final int K_ATTR = 7;
    static final int K_WIDTH = 8;
    static final int K_HEIGHT = 9;
    static final int K_ITEM = 10;
    static final int K_WORDS = 11;
    static final int K_FORM = 12;
    static final int K_FLAGS = 13;
    static final int K_MAXLEN = 14;
    static final int K_ICON = 15;
    static final int K_ROWS = 16;
    static final int K_MODE = 17;
    static final int K_GAP = 18;
    static final int K_ROW_GAP = 19;

    private static final int MAGIC = 0x57504731;

    /** Field key of a link token's URL. */
    public static final int linkAttribute = K_URL;
    /** Field key of a text token's index into wordBounds. */
    public static final int wordsKey = K_WORDS;
    /** Field key of the name of an anchor token. */
    public static final int nameKey = K_NAME;
    /** Field key of the index into items of a token of the browser's own pages. */
    public static final int itemKey = K_ITEM;

    /** CSS applied to the links of the browser's own pages (set from the skin). */
    public static String linkStyle = "color:#0000ee;text-decoration:underline;";
    /** WML variables ($name), shared by all pages. */
    public static Hashtable sessionVars = new Hashtable();
    /** Decoded images by URL, shared by all pages. */
    public static Hashtable sharedCache = new Hashtable();

    // ---- identity ----
    public String url;
    public String title;
    public int flags;
    public int pageType;
    /** Font size mode of the page: 0 small, 1 medium, 2 large (AddressUtil's font modes). */
    public byte font = 1;
    public int textColor = 0x000000;
    int linkColor = 0x0000ee;
    int backgroundColor = 0xffffff;
    public int mode;
    public String basePath;
    public String baseHost;
    public String referrer;
    public Object[] attributes = new Object[10];
    public String[] pendingActions;
    public byte[] redirectTag;
    public Object[] redirectInfo;
    public Object history;
    public Object[] formArgs;
    public Object navigator;
    public Object owner;
    public WebPage handler;
    public Vector panels;
    public int currentPanel;
    public int visitCount;
    public int openCount;
    public byte groupId;
    public int selectedMode;
    public int needsLoad;
    public boolean modal;
    public boolean isForm;
    public int navStyle;
    public int layoutType;
    public int drawFlags;
    public int layoutFlags;
    public int styleFlags;
    public int saveFlags;
    public int revision;
    public int recordId = -1;
    public int recordSize;
    public byte storeKind;
    public int savedTime;
    public int lastSavedTime;
    public short lastScrollY;
    public int scrollTarget = -1;
    public short startRect;
    public int endRect;
    public int focusState;
    public int lastFocusState;

    // ---- content ----
    /** Data objects of the items (types 48..63) of the browser's own pages. */
    public Vector items = new Vector();
    /** Image bytes by image index. */
    public Vector images = new Vector();
    /** Decoded images by image index (Boolean.FALSE: bytes that are no image). */
    private Hashtable decodedImages = new Hashtable();
    /** short[] word end offsets of the tokens of type 32. */
    public Vector wordBounds = new Vector();
    /** Attribute sets (int[] of id, value pairs). */
    Vector styles = new Vector();
    /** Link table: Object[] {String url, Integer method, Integer flags, String charset, Vector vars}. */
    Vector links = new Vector();
    /** Current values of the form fields: token -> String (inputs, selects) or Boolean (checks). */
    Hashtable fieldValues = new Hashtable();
    /** Names and data (byte[]) of the raw resources a page carries (a downloaded file shown as a page). */
    public Vector names = new Vector();
    public Vector values = new Vector();

    public PageNode root;
    /** The node the builder adds to. */
    public PageNode searchBuffer;
    /** The laid-out tree (null until layout). */
    public PageNode layout;
    public PageNode activeLayout;
    public PageNode footer;
    private int openLink = -1;
    private byte[] openLinkBytes;
    private int openForm = 0;
    private int pendingStyle = -1;
    private int pageStyle;
    private boolean centered;
    private int columns = 1;
    private int indent;
    private int widthLimit;
    private boolean locked;
    private boolean ready;
    private boolean finished;
    private boolean laidOut;
    private boolean autoFit = true;
    private boolean navigable = true;
    private int status;
    private int editDepth;
    private int spanStyle = -1;
    private boolean spanOpen;
    private int pendingGap;
    private int pendingRowGap;
    /** The table that beginRow opened itself (closed again by endRow). */
    private PageNode rowTable;
    private int stateStyle = -1;
    /** Whether the layout width was given (else the view width is used). */
    private boolean widthSet;
    /** The view rectangle of the paint in progress. */
    private int[] paintClip;
    private String groupName = "";
    /** Key of the page's saved form values (PageLoader.pageKey of its URL), 0 until known. */
    public int pageKey;
    /** The upload controller while a form with files is submitted through it (handle). */
    private DownloadController upload;
    /** The tab whose form submit waits for its upload controller. */
    private BrowseItem uploadItem;

    // ---- focus ----
    public PageNode currentItem;
    public int selectedIndex = -1;
    public int anchorIndex = -1;
    public short cursorX = -1;
    public int cursorY = -1;

    // ---- geometry ----
    public int originX;
    public int originY;
    public int top;
    public int viewWidth = 240;
    public int viewSize = 320;
    public short width = 240;
    public int contentWidth;
    public int contentHeight;
    public int lineHeight;
    public int lineSpacing = 2;
    public int margin = 2;
    public int headerHeight;
    public short scale = 256;

    public WebPage()
    {
        // kind 0 until setKind gives another (the history keeps it with each entry)
        attributes[9] = new int[] {0};
        clearPage();
    }

    // =====================================================================================
    // creation
    // =====================================================================================

    public static WebPage create()
    {
        return new WebPage();
    }

    /** A page of the given kind (see setKind) with the given flags. */
    public static WebPage create(int kind, int pageFlags)
    {
        WebPage page = new WebPage();
        page.setKind(kind);
        page.flags = pageFlags;
        return page;
    }

    /** Empties the page: content, links, forms, values, focus and scroll. */
    public void clearPage()
    {
        root = new PageNode(null, null);
        searchBuffer = root;
        layout = null;
        footer = null;
        items.removeAllElements();
        images.removeAllElements();
        decodedImages.clear();
        wordBounds.removeAllElements();
        styles.removeAllElements();
        links.removeAllElements();
        fieldValues.clear();
        openLink = -1;
        openForm = 0;
        pendingStyle = -1;
        currentItem = null;
        selectedIndex = -1;
        originX = 0;
        originY = 0;
        contentWidth = 0;
        contentHeight = 0;
        finished = false;
        laidOut = false;
        ++revision;
    }

    /** Empties the content but keeps url, title and settings (a page being rebuilt). */
    public void clear()
    {
        String u = url;
        String t = title;
        clearPage();
        url = u;
        title = t;
    }

    /** Starts building: new content from the root. */
    public void begin()
    {
        clear();
        ++editDepth;
    }

    /** Starts a rebuild of the page; the focus is kept when keep is set. */
    public void startEdit(boolean keep)
    {
        PageNode node = currentItem;
        int index = selectedIndex;
        begin();
        if (!keep)
        {
            anchorIndex = -1;
        }
        else if (node != null)
        {
            anchorIndex = index;
        }
    }

    /** Ends a rebuild: closes open nodes and lays the page out again. */
    public void endEdit(boolean relayout)
    {
        if (editDepth > 0)
        {
            --editDepth;
        }
        finish();
        if (relayout)
        {
            layout();
        }
    }

    // =====================================================================================
    // builder: containers
    // =====================================================================================

    private void openNode(byte type)
    {
        byte[] t = token(type);
        PageNode node = new PageNode(t, searchBuffer);
        searchBuffer.add(node);
        searchBuffer = node;
    }

    private void closeNode()
    {
        spanOpen = false;
        spanStyle = -1;
        if (searchBuffer.parent != null)
        {
            searchBuffer = searchBuffer.parent;
        }
    }

    /** The body: the first block of the page. */
    public void beginBody()
    {
        searchBuffer = root;
        openNode(T_BLOCK);
    }

    public void beginBlock()
    {
        openNode(T_BLOCK);
    }

    public void beginParagraph()
    {
        openNode(T_BLOCK);
    }

    /** A WML card: a block of its own. */
    public void beginCard()
    {
        openNode(T_BLOCK);
    }

    public void beginTable()
    {
        openNode(T_TABLE);
    }

    /** A row; outside a table it opens a one-row table. */
    public void beginRow()
    {
        if (searchBuffer.token == null || searchBuffer.token[0] != T_TABLE)
        {
            openNode(T_TABLE);
            rowTable = searchBuffer;
        }
        openNode(T_ROW);
        openNode(T_CELL);
    }

    /** Closes the current cell and opens the next one of the row. */
    public void nextCell()
    {
        while (searchBuffer.token != null && searchBuffer.token[0] != T_CELL)
        {
            closeNode();
        }
        closeNode();
        openNode(T_CELL);
    }

    /** Closes the row (and the one-row table that beginRow opened). */
    public void endRow()
    {
        while (searchBuffer.token != null && searchBuffer.token[0] != T_ROW)
        {
            closeNode();
        }
        closeNode();
        if (searchBuffer == rowTable)
        {
            closeNode();
            rowTable = null;
        }
    }

    /**
     * A block break with the attributes of a BlockBreak: a paragraph mark (a separator line when
     * it has a border colour) whose text colour holds for what follows until endSpan.
     */
    public void addBlock(BlockBreak block)
    {
        int set = addStyleSet(block.toArray());
        byte[] t = token(T_PARAGRAPH);
        searchBuffer.add(withInt(without(t, K_ATTR), K_ATTR, set));
        spanOpen = true;
        spanStyle = set;
    }

    /**
     * Space before the next element of an item grid: attribute 25 a gap to its left, 22 a gap
     * above the next line (both in thousandths of a pixel). Adds no element, so the items of a
     * line keep their column as element index.
     */
    public void addBreak(BlockBreak block)
    {
        int[] set = block.toArray();
        for (int k = 0; k + 1 < set.length; k += 2)
        {
            if (set[k] == 25)
            {
                pendingGap += set[k + 1] / 1000;
            }
            else if (set[k] == 22)
            {
                pendingRowGap += set[k + 1] / 1000;
            }
        }
    }

    /** Closes the innermost open node. */
    public void endBlock()
    {
        closeNode();
    }

    /** Closes the innermost open node (several names in the callers for the same thing). */
    public void endSection()
    {
        closeNode();
    }

    /** Closes the innermost open node (a WML group). */
    public void endGroup()
    {
        closeNode();
    }

    /** Closes the innermost node opened with the given nesting count: 0 closes one node. */
    public void endGroup(int levels)
    {
        for (int i = 0; i <= levels; i++)
        {
            closeNode();
        }
    }

    /** Closes open nodes up to the body and ends the paragraph with a paragraph mark. */
    public void endParagraph()
    {
        closeNode();
        searchBuffer.add(token(T_PARAGRAPH));
    }

    /** Closes every open node: the build is complete. */
    public void finish()
    {
        if (openLink >= 0)
        {
            endLink();
        }
        searchBuffer = root;
        finished = true;
        ++revision;
    }

    /** Line break. */
    public void newLine()
    {
        searchBuffer.add(token(T_BREAK));
    }

    // =====================================================================================
    // builder: text
    // =====================================================================================

    public void appendText(String text)
    {
        if (text == null || text.length() == 0)
        {
            return;
        }
        byte type = text.indexOf(' ') > 0 && text.indexOf(' ') < text.length() - 1 ? T_WORDS : T_TEXT;
        byte[] t = token(type);
        t = withString(t, K_TEXT, text);
        if (type == T_WORDS)
        {
            wordBounds.addElement(PageNode.splitWords(text));
            t = withInt(t, K_WORDS, wordBounds.size() - 1);
        }
        searchBuffer.add(t);
    }

    public void appendText(char[] text)
    {
        appendText(new String(text));
    }

    public void appendBytes(byte[] text)
    {
        appendText(utf8(text, 0, text.length));
    }

    /** A line of its own: text followed by a line break. */
    public void addLabel(String text)
    {
        appendText(text);
        newLine();
    }

    // =====================================================================================
    // builder: style
    // =====================================================================================

    /** CSS declarations for the next element (block, text, field). */
    public void setStyle(String css)
    {
        pendingStyle = addStyleSet(parseCss(css));
        if (spanOpen)
        {
            spanStyle = pendingStyle;
        }
        byte[] t = searchBuffer.token;
        if (t != null && searchBuffer.count == 0)
        {
            // styles the block that was just opened
            styleBlock(searchBuffer);
        }
    }

    /** Page-wide text style bits (bold 1, italic 2, underline 4). */
    public void setStyle(int style)
    {
        pageStyle = style & 7;
    }

    public void setTextColor(int color)
    {
        textColor = color;
    }

    public void setCentered(boolean center)
    {
        centered = center;
    }

    /** Alignment of the next block: 1 left, 2 right, 3 centre. */
    public void setAlign(int align)
    {
        setStyle(align == 3 ? "text-align:center" : align == 2 ? "text-align:right" : "text-align:left");
    }

    /** Adds the style set last to the rules of block node (the new rules win). */
    private void styleBlock(PageNode node)
    {
        int old = PageNode.findIndex(node.token);
        int set = pendingStyle;
        if (old >= 0)
        {
            int[] a = (int[])styles.elementAt(old);
            int[] b = (int[])styles.elementAt(pendingStyle);
            int[] merged = new int[a.length + b.length];
            System.arraycopy(b, 0, merged, 0, b.length);
            System.arraycopy(a, 0, merged, b.length, a.length);
            set = addStyleSet(merged);
        }
        node.token = withInt(without(node.token, K_ATTR), K_ATTR, set);
        pendingStyle = -1;
    }

    private int addStyleSet(int[] set)
    {
        styles.addElement(set);
        return styles.size() - 1;
    }

    static int[] parseCss(String css)
    {
        Vector v = new Vector();
        int start = 0;
        while (css != null && start < css.length())
        {
            int end = css.indexOf(';', start);
            if (end < 0)
            {
                end = css.length();
            }
            String decl = css.substring(start, end);
            start = end + 1;
            int colon = decl.indexOf(':');
            if (colon < 0)
            {
                continue;
            }
            String name = decl.substring(0, colon).trim().toLowerCase();
            String value = decl.substring(colon + 1).trim().toLowerCase();
            if (name.equals("color"))
            {
                put(v, 1, parseColor(value));
            }
            else if (name.equals("background-color") || name.equals("background"))
            {
                put(v, 2, parseColor(value));
            }
            else if (name.equals("text-align"))
            {
                put(v, 3, value.equals("center") ? 1 : value.equals("right") ? 2 : 0);
            }
            else if (name.equals("padding"))
            {
                String[] parts = split(value);
                int a = parsePx(parts[0]);
                int b = parts.length > 1 ? parsePx(parts[1]) : a;
                put(v, 4, b);
                put(v, 5, a);
                put(v, 6, b);
                put(v, 7, a);
            }
            else if (name.equals("padding-left"))
            {
                put(v, 4, parsePx(value));
            }
            else if (name.equals("padding-top"))
            {
                put(v, 5, parsePx(value));
            }
            else if (name.equals("padding-right"))
            {
                put(v, 6, parsePx(value));
            }
            else if (name.equals("padding-bottom"))
            {
                put(v, 7, parsePx(value));
            }
            else if (name.equals("margin-bottom"))
            {
                put(v, 8, parsePx(value));
            }
            else if (name.equals("width"))
            {
                if (value.endsWith("%"))
                {
                    put(v, 9, parsePx(value));
                }
                else
                {
                    put(v, 42, parsePx(value));
                }
            }
            else if (name.equals("height"))
            {
                put(v, 43, parsePx(value));
            }
            else if (name.equals("border-bottom"))
            {
                int hash = value.indexOf('#');
                put(v, 10, hash < 0 ? 0 : parseColor(value.substring(hash)));
            }
            else if (name.equals("font-weight"))
            {
                put(v, 11, value.equals("bold") ? 1 : 0);
            }
            else if (name.equals("font-style"))
            {
                put(v, 11, value.equals("italic") ? 2 : 0);
            }
            else if (name.equals("text-decoration"))
            {
                put(v, 11, value.equals("underline") ? 4 : 0);
            }
            else if (name.equals("font-size"))
            {
                put(v, 12, value.equals("small") || value.equals("x-small") ? 0
                        : value.equals("large") || value.equals("x-large") ? 2 : 1);
            }
            else if (name.equals("vertical-align"))
            {
                put(v, 13, value.equals("middle") ? 1 : value.equals("bottom") ? 2 : 0);
            }
        }
        int[] set = new int[v.size()];
        for (int i = 0; i < set.length; i++)
        {
            set[i] = ((Integer)v.elementAt(i)).intValue();
        }
        return set;
    }

    private static void put(Vector v, int id, int value)
    {
        for (int i = 0; i + 1 < v.size(); i += 2)
        {
            if (((Integer)v.elementAt(i)).intValue() == id)
            {
                if (id == 11)
                {
                    value |= ((Integer)v.elementAt(i + 1)).intValue();
                }
                v.setElementAt(new Integer(value), i + 1);
                return;
            }
        }
        v.addElement(new Integer(id));
        v.addElement(new Integer(value));
    }

    private static String[] split(String value)
    {
        Vector parts = new Vector();
        int start = 0;
        while (start < value.length())
        {
            int end = value.indexOf(' ', start);
            if (end < 0)
            {
                end = value.length();
            }
            if (end > start)
            {
                parts.addElement(value.substring(start, end));
            }
            start = end + 1;
        }
        if (parts.size() == 0)
        {
            parts.addElement("0");
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    private static int parsePx(String value)
    {
        int n = 0;
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c < '0' || c > '9')
            {
                break;
            }
            n = n * 10 + (c - '0');
        }
        return n;
    }

    private static int parseColor(String value)
    {
        value = value.trim();
        if (value.startsWith("#"))
        {
            String hex = value.substring(1);
            int end = 0;
            while (end < hex.length() && Character.digit(hex.charAt(end), 16) >= 0)
            {
                end++;
            }
            hex = hex.substring(0, end);
            if (hex.length() == 3)
            {
                hex = new StringBuffer().append(hex.charAt(0)).append(hex.charAt(0)).append(hex.charAt(1))
                        .append(hex.charAt(1)).append(hex.charAt(2)).append(hex.charAt(2)).toString();
            }
            try
            {
                return Integer.parseInt(hex, 16) & 0xffffff;
            }
            catch (NumberFormatException e)
            {
                return 0;
            }
        }
        if (value.equals("red"))
        {
            return 0xff0000;
        }
        if (value.equals("blue"))
        {
            return 0x0000ff;
        }
        if (value.equals("white"))
        {
            return 0xffffff;
        }
        return 0;
    }

    // =====================================================================================
    // builder: links
    // =====================================================================================

    /**
     * Registers a link target and returns its id: url, method (0 GET, 1 POST), flags, the
     * charset of the request and its post data.
     */
    public int addLink(byte[] target, int method, int linkFlags, byte[] linkCharset, Object post)
    {
        Object[] link = new Object[] {target == null ? "" : utf8(target, 0, target.length), new Integer(method),
                new Integer(linkFlags), linkCharset == null ? "" : utf8(linkCharset, 0, linkCharset.length), new Vector()};
        if (post instanceof String[][])
        {
            String[][] pairs = (String[][])post;
            for (int i = 0; i < pairs.length; i++)
            {
                ((Vector)link[4]).addElement(pairs[i]);
            }
        }
        links.addElement(link);
        return links.size();
    }

    /** A link of the given id around a text of the given colour. */
    public void addLink(int linkId, String target, String text, int color)
    {
        openLinkToken(linkId, target);
        pendingStyle = addStyleSet(new int[] {1, color, 11, 4});
        appendText(text);
        endLink();
    }

    /** A link with the given text. */
    public void addLink(String target, String text)
    {
        beginLink(target, null);
        appendText(text == null ? target : text);
        endLink();
    }

    /** Starts a link to target; text added until endLink is the link's content. */
    public void beginLink(String target, String confirm)
    {
        int id = addLink(toUtf8(target), 0, confirm == null ? 0 : 1, null, null);
        if (confirm != null)
        {
            ((Vector)linkAt(id)[4]).addElement(new String[] {"confirm", confirm});
        }
        openLinkToken(id, target);
    }

    private void openLinkToken(int id, String target)
    {
        if (openLink >= 0)
        {
            endLink();
        }
        byte[] t = token(T_LINK);
        t = withString(t, K_URL, target == null ? linkUrl(id) : target);
        t = withInt(t, K_LINK, id);
        searchBuffer.add(t);
        openLink = id;
        openLinkBytes = t;
    }

    /** A named target of in-page links (url#name): an anchor token at this point of the page. */
    public void addAnchor(String name)
    {
        byte[] t = new byte[] {T_ANCHOR, 0};
        searchBuffer.add(withString(t, K_NAME, name));
    }

    /** Closes the open link. */
    public void endLink()
    {
        if (openLink < 0)
        {
            return;
        }
        searchBuffer.add(token(T_LINK_END));
        openLink = -1;
    }

    /** Closes the link of the given id when it is the open one. */
    public void closeLink(int linkId)
    {
        if (openLink == linkId)
        {
            endLink();
        }
    }

    /** Token of the open link, null when none is open. */
    public byte[] currentLink()
    {
        return openLink >= 0 ? openLinkBytes : null;
    }

    /** Sets the request of link linkId: url, method, charset. */
    public void setTarget(byte[] target, int method, byte[] linkCharset, int linkId)
    {
        Object[] link = linkAt(linkId);
        if (link == null)
        {
            return;
        }
        link[0] = target == null ? "" : utf8(target, 0, target.length);
        link[1] = new Integer(method);
        if (linkCharset != null)
        {
            link[3] = utf8(linkCharset, 0, linkCharset.length);
        }
    }

    /** Adds a variable (WML setvar / postfield) to link linkId. */
    public void setVar(int linkId, byte[] name, byte[] value)
    {
        if (linkAt(linkId) == null)
        {
            sessionVars.put(utf8(name, 0, name.length), value == null ? "" : utf8(value, 0, value.length));
            return;
        }
        ((Vector)linkAt(linkId)[4]).addElement(new String[] {utf8(name, 0, name.length),
                value == null ? "" : utf8(value, 0, value.length)});
    }

    /**
     * A WML attribute of link linkId (the label of a do element, the text of an anchor element):
     * kept with the link and shown as the link's text.
     */
    public void addAttribute(int linkId, String name, String value, int style)
    {
        if (linkAt(linkId) != null)
        {
            ((Vector)linkAt(linkId)[4]).addElement(new String[] {name, value == null ? "" : value});
        }
        if (value != null)
        {
            openLinkToken(linkId, linkUrl(linkId));
            appendText(value);
            endLink();
        }
    }

    /** Registers the link of an ext: action and returns its id (the form id of the page's forms). */
    public int addForm(byte[] formAction, int method, int formFlags, Object post, Object extra)
    {
        int id = addLink(formAction, method, formFlags, null, post);
        openForm = id;
        return id;
    }

    /** Starts the form registered last. */
    public void beginForm()
    {
        byte[] t = token(T_FORM);
        searchBuffer.add(withInt(t, K_LINK, openForm));
    }

    /** Ends the form. */
    public void endForm()
    {
        searchBuffer.add(token(T_FORM_END));
    }

    // =====================================================================================
    // builder: images, icons, items
    // =====================================================================================

    /** An image from its bytes (local pages); name is its alt text. Returns the image index. */
    public int addImage(byte[] name, Object size, byte[] data)
    {
        images.addElement(data);
        byte[] t = token(T_IMAGE);
        t = withInt(t, K_ITEM, images.size() - 1);
        t = withString(t, K_LABEL, name == null ? "" : utf8(name, 0, name.length));
        searchBuffer.add(t);
        return images.size() - 1;
    }

    /** An image of link linkId loaded from src, with alt text; returns the image index. */
    public int addImage(int linkId, byte[] size, Object unused, byte[] src, byte[] alt, boolean inline)
    {
        if (linkId > 0 && openLink != linkId)
        {
            openLinkToken(linkId, linkUrl(linkId));
            int index = addImageRef(src, alt, size);
            endLink();
            return index;
        }
        return addImageRef(src, alt, size);
    }

    /** An image to be loaded from src; returns the image index (its bytes come later). */
    public int addImageRef(byte[] src, byte[] alt, Object size)
    {
        images.addElement(null);
        byte[] t = token(T_IMAGE);
        t = withString(t, K_URL, src == null ? "" : utf8(src, 0, src.length));
        t = withString(t, K_LABEL, alt == null ? "" : utf8(alt, 0, alt.length));
        t = withInt(t, K_ITEM, images.size() - 1);
        if (size instanceof byte[] && ((byte[])size).length >= 2)
        {
            t = withInt(t, K_WIDTH, ((byte[])size)[0] & 0xff);
            t = withInt(t, K_HEIGHT, ((byte[])size)[1] & 0xff);
        }
        searchBuffer.add(t);
        return images.size() - 1;
    }

    /** A skin icon (iconId "ext:li:n" names icon n) of the given size. */
    public void addIcon(byte[] iconId, Object unused, Object unused2, int iconWidth, int iconHeight, int gap)
    {
        String id = utf8(iconId, 0, iconId.length);
        byte[] t = token(T_ICON);
        t = withInt(t, K_ICON, parseIconId(id));
        t = withInt(t, K_WIDTH, iconWidth + gap);
        t = withInt(t, K_HEIGHT, iconHeight);
        searchBuffer.add(t);
    }

    /** A linked icon: link target, icon name and label bytes, the size and the check state. */
    public void addIcon(int linkId, byte[] target, byte[] name, byte[] label, int iconWidth, int iconHeight,
                        Object icon, boolean checked, boolean disabled, boolean framed)
    {
        int id = linkId > 0 ? linkId : addLink(target, 0, 0, null, null);
        openLinkToken(id, utf8(target, 0, target.length));
        byte[] t = token(T_ICON);
        t = withInt(t, K_ICON, icon instanceof Integer ? ((Integer)icon).intValue() : parseIconId(utf8(name, 0, name.length)));
        t = withInt(t, K_WIDTH, iconWidth);
        t = withInt(t, K_HEIGHT, iconHeight);
        t = withInt(t, K_FLAGS, (checked ? 1 : 0) | (disabled ? 2 : 0) | (framed ? 16 : 0));
        searchBuffer.add(t);
        openLink = id;
    }

    private static int parseIconId(String id)
    {
        int colon = id.lastIndexOf(':');
        try
        {
            return Integer.parseInt(id.substring(colon + 1));
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    /**
     * An item of the browser's own pages (types 48..63): the owner paints it from data; its
     * token holds the index of data in items.
     */
    public void addItem(int type, int itemWidth, int itemHeight, Object data)
    {
        items.addElement(data);
        byte[] t = token((byte)type);
        t = withInt(t, K_ITEM, items.size() - 1);
        t = withInt(t, K_WIDTH, itemWidth);
        t = withInt(t, K_HEIGHT, itemHeight);
        searchBuffer.add(t);
    }

    /** A flow of items (the item grids): a block whose items wrap to the width. */
    public void beginLayout(boolean clearFirst)
    {
        if (clearFirst)
        {
            searchBuffer = root;
        }
        openNode(T_BLOCK);
    }

    public void endLayout(boolean relayout)
    {
        closeNode();
        finish();
        if (relayout)
        {
            layout();
        }
    }

    /** Starts a line of items. */
    public void startLine()
    {
        openNode(T_BLOCK);
    }

    /** Ends a line of items. */
    public void endLine()
    {
        closeNode();
    }

    // =====================================================================================
    // builder: form fields
    // =====================================================================================

    private byte[] field(byte type, int form, String name, String value, String label)
    {
        byte[] t = token(type);
        t = withInt(t, K_FORM, form);
        t = withString(t, K_NAME, name == null ? "" : name);
        t = withString(t, K_VALUE, value == null ? "" : value);
        if (label != null)
        {
            t = withString(t, K_LABEL, label);
        }
        return t;
    }

    /**
     * A text field: form, name, value, font mode, type (1 text, 2 password, 4 text area),
     * maximum length, width (-1 the line), rows, input mode, disabled.
     */
    public void addInput(int form, String name, Object unused, String value, Object unused2, int style,
                         int type, int maxLength, int fieldWidth, int rows, int inputMode, boolean disabled)
    {
        byte[] t = field(T_INPUT, form, name, value, null);
        t = withInt(t, K_MAXLEN, maxLength);
        t = withInt(t, K_ROWS, Math.max(rows, type == 4 ? 3 : 1));
        t = withInt(t, K_MODE, inputMode);
        t = withInt(t, K_FLAGS, (disabled ? 2 : 0) | (type == 2 || inputMode == 3 ? 8 : 0));
        if (fieldWidth > 0)
        {
            t = withInt(t, K_WIDTH, fieldWidth);
        }
        searchBuffer.add(t);
        fieldValues.put(t, value == null ? "" : value);
    }

    /** A text field from bytes: form, name, label, value, width, height, max length, rows, mode. */
    public void addInput(int form, byte[] name, byte[] label, byte[] value, Object unused, int fieldWidth,
                         int fieldHeight, int maxLength, int rows, int type, int inputMode)
    {
        byte[] t = field(T_INPUT, form, str(name), str(value), str(label));
        t = withInt(t, K_MAXLEN, maxLength);
        t = withInt(t, K_ROWS, Math.max(rows, 1));
        t = withInt(t, K_MODE, inputMode);
        // type 2: the folder field of the save forms (16), which opens the folder chooser
        t = withInt(t, K_FLAGS, (inputMode == 3 ? 8 : 0) | (type == 2 ? 16 : 0));
        t = withInt(t, K_WIDTH, fieldWidth);
        t = withInt(t, K_HEIGHT, fieldHeight);
        searchBuffer.add(t);
        fieldValues.put(t, str(value));
    }

    /** A text field of a form: name, label and prompt bytes, width, height, type, input mode. */
    public void addTextField(int form, byte[] name, byte[] label, byte[] value, byte[] prompt, Object unused,
                             int maxLength, int fieldWidth, int fieldHeight, int type, int inputMode)
    {
        addInput(form, name, label, value == null ? prompt : value, unused, fieldWidth, fieldHeight,
                maxLength < 0 ? 1024 : maxLength, 1, type, inputMode);
    }

    /** A check box, checked to begin with (the files of a batch download): form, name, value, label. */
    public void addCheckbox(int form, String name, String value, String label)
    {
        byte[] t = field(T_CHECK, form, name, value, label);
        t = withInt(t, K_FLAGS, 1);
        searchBuffer.add(t);
        fieldValues.put(t, Boolean.TRUE);
    }

    /**
     * A check box from bytes: form, name, value, label, box size, checked, disabled, and two
     * layout bits (new line before, new line after).
     */
    public void addCheckbox(int form, byte[] name, byte[] value, byte[] label, int boxWidth, int boxHeight,
                            boolean checked, boolean disabled, boolean lineBefore, boolean lineAfter)
    {
        if (lineBefore)
        {
            newLine();
        }
        byte[] t = field(T_CHECK, form, str(name), str(value), str(label));
        t = withInt(t, K_WIDTH, boxWidth);
        t = withInt(t, K_HEIGHT, boxHeight);
        t = withInt(t, K_FLAGS, (checked ? 1 : 0) | (disabled ? 2 : 0));
        searchBuffer.add(t);
        fieldValues.put(t, checked ? Boolean.TRUE : Boolean.FALSE);
        if (lineAfter)
        {
            newLine();
        }
    }

    /**
     * A radio button of the group that addImageRow opened: its label and value, and whether it
     * is checked; extra (when given) is shown after the label.
     */
    public void addRadioOption(int form, byte[] label, byte[] value, Object extra, boolean checked)
    {
        addChoice(form, groupName, str(value), checked);
        appendText(str(label));
        if (extra instanceof byte[])
        {
            appendText(str((byte[])extra));
        }
        newLine();
    }

    /** A radio button: form, group name, value, checked. */
    public void addChoice(int form, String name, String value, boolean checked)
    {
        byte[] t = field(T_RADIO, form, name, value, null);
        t = withInt(t, K_FLAGS, checked ? 1 : 0);
        searchBuffer.add(t);
        fieldValues.put(t, checked ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Opens a group box of the given size (a bar of the settings page) whose radio buttons
     * (addRadioOption) take name as their group name; endGroup closes it.
     */
    public void addImageRow(int form, byte[] name, byte[] value, int barWidth, int barHeight, boolean framed,
                            boolean lineBefore, boolean lineAfter)
    {
        if (lineBefore)
        {
            newLine();
        }
        groupName = str(name);
        byte[] bar = token(T_BLOCK);
        bar = withInt(bar, K_WIDTH, barWidth);
        bar = withInt(bar, K_HEIGHT, barHeight);
        if (framed)
        {
            bar = withInt(bar, K_FLAGS, 16);
        }
        PageNode node = new PageNode(bar, searchBuffer);
        searchBuffer.add(node);
        searchBuffer = node;
        if (lineAfter)
        {
            newLine();
        }
    }

    /** A hidden field: form, name, value. */
    public void addHidden(int form, String name, Object unused, String value)
    {
        byte[] t = field(T_HIDDEN, form, name, value, null);
        searchBuffer.add(t);
        fieldValues.put(t, value == null ? "" : value);
    }

    /** A submit button: form, name, label, style. */
    public void addSubmit(int form, String name, String label, int style)
    {
        byte[] t = field(T_BUTTON, form, name, label, label);
        searchBuffer.add(t);
    }

    /** A select: form, name, font mode, multiple; options follow until endSelect. */
    public void addSelect(int form, String name, int style, boolean multiple)
    {
        byte[] t = field(T_SELECT, form, name, null, null);
        t = withInt(t, K_FLAGS, multiple ? 4 : 0);
        searchBuffer.add(t);
        openForm = form;
    }

    /** An option of the open select: label, value, selected. */
    public void addOption(String label, String value, boolean selected)
    {
        byte[] t = token(T_OPTION);
        t = withString(t, K_LABEL, label == null ? "" : label);
        t = withString(t, K_VALUE, value == null ? "" : value);
        t = withInt(t, K_FLAGS, selected ? 1 : 0);
        searchBuffer.add(t);
        fieldValues.put(t, selected ? Boolean.TRUE : Boolean.FALSE);
    }

    /** An option from bytes: form, label, value, text (shown when label is empty), selected. */
    public void addOption(int form, byte[] label, byte[] value, byte[] text, boolean selected)
    {
        String l = str(label);
        addOption(l.length() == 0 ? str(text) : l, str(value), selected);
    }

    /** Ends the open select. */
    public void endSelect(int form)
    {
        searchBuffer.add(token(T_SELECT_END));
    }

    // =====================================================================================
    // layout
    // =====================================================================================

    /** Lays the page out to its width; keeps the focus and scroll position. */
    public void layout()
    {
        lineHeight = fontOf(font << 3).getHeight() + lineSpacing;
        // a page whose layout width was never given is laid out to its view
        int full = widthSet ? width : viewWidth;
        int w = Math.max(16, (widthLimit > 0 ? Math.min(full, widthLimit) : full) - (margin << 1) - indent);
        int h = layoutNode(root, margin + indent, margin, w);
        contentHeight = h + (margin << 1);
        int maxRight = LayoutUtil.measure(root, this);
        contentWidth = maxRight + margin;
        layout = root;
        laidOut = true;
        if (footer != null)
        {
            int index = root.indexOf(footer);
            if (index >= 0)
            {
                root.setAttribute(index, 2, contentHeight);
            }
        }
        if (currentItem == null || selectedIndex < 0)
        {
            if (anchorIndex >= 0 && currentItem != null)
            {
                select(currentItem, anchorIndex, 0);
            }
            else if (anchorIndex >= 0)
            {
                selectArea(anchorIndex);
            }
            else
            {
                focusFirst();
            }
        }
        if (lastScrollY > 0)
        {
            originY = lastScrollY;
            lastScrollY = 0;
        }
        else if (scrollTarget >= 0)
        {
            originY = scrollTarget;
            scrollTarget = -1;
        }
        clampScroll();
        ++revision;
    }

    /** Lays the page out; with reset the scroll goes to the top and the width to width. */
    public void layout(boolean reset, int newWidth)
    {
        if (newWidth > 0)
        {
            width = (short)newWidth;
            widthSet = true;
        }
        if (reset)
        {
            originX = 0;
            originY = 0;
        }
        layout();
    }

    private int layoutNode(PageNode node, int x0, int y0, int w)
    {
        int[] line = new int[] {x0, y0, 0, node.count == 0 ? 0 : -1};
        int styleSet = PageNode.findIndex(node.token);
        int align = PageNode.getInt(3, styleSet, this, centered && node.parent == root ? 1 : 0);
        int lineStart = 0;
        for (int i = 0; i < node.count; i++)
        {
            Object e = node.elements[i];
            if (e instanceof PageNode)
            {
                PageNode child = (PageNode)e;
                byte type = child.token[0];
                if (type == T_CELL || (type == T_BLOCK && PageNode.readInt(child.token, K_WIDTH, 0) > 0))
                {
                    // inline boxes: cells of a row, fixed-size bars
                    int cw = type == T_CELL ? w / Math.max(1, node.count) : PageNode.readInt(child.token, K_WIDTH, 0);
                    if (type != T_CELL && line[0] + cw > x0 + w && line[0] > x0)
                    {
                        lineStart = wrap(node, lineStart, i, line, x0, w, align);
                    }
                    int ch = layoutBox(child, line[0], line[1], cw);
                    place(node, i, line[0], line[1], cw, ch);
                    line[0] += cw;
                    line[2] = Math.max(line[2], ch);
                    line[3] = 1;
                    continue;
                }
                lineStart = wrap(node, lineStart, i, line, x0, w, align);
                line[1] += Math.max(0, PageNode.readInt(child.token, K_ROW_GAP, 0));
                int ch = layoutBox(child, x0, line[1], w);
                place(node, i, x0, line[1], w, ch);
                line[1] += ch;
                lineStart = i + 1;
                continue;
            }
            byte[] t = (byte[])e;
            switch (t[0])
            {
                case T_BREAK:
                {
                    int set = PageNode.findIndex(t);
                    int gap = PageNode.getInt(25, set, this, -1);
                    if (gap >= 0)
                    {
                        // horizontal gap (thousandths of a pixel)
                        place(node, i, line[0], line[1], gap / 1000, 0);
                        line[0] += gap / 1000;
                        break;
                    }
                    place(node, i, line[0], line[1], 0, line[3] < 0 ? lineHeight : 0);
                    if (line[3] < 0)
                    {
                        line[2] = lineHeight;
                    }
                    lineStart = wrap(node, lineStart, i + 1, line, x0, w, align);
                    line[3] = -1;
                    break;
                }
                case T_PARAGRAPH:
                    lineStart = wrap(node, lineStart, i + 1, line, x0, w, align);
                    place(node, i, x0, line[1], w, lineHeight >> 1);
                    line[1] += lineHeight >> 1;
                    line[3] = -1;
                    break;
                case T_TEXT:
                case T_WORDS:
                    lineStart = layoutText(node, i, t, line, x0, w, lineStart, align);
                    break;
                default:
                {
                    int[] size = measure(t, w);
                    int gap = Math.max(0, PageNode.readInt(t, K_GAP, 0));
                    if (size[0] > 0 && line[0] + gap + size[0] > x0 + w && line[0] > x0)
                    {
                        lineStart = wrap(node, lineStart, i, line, x0, w, align);
                    }
                    line[0] += gap;
                    place(node, i, line[0], line[1], size[0], size[1]);
                    line[0] += size[0];
                    if (size[1] > 0)
                    {
                        line[2] = Math.max(line[2], size[1]);
                        line[3] = 1;
                    }
                }
            }
        }
        wrap(node, lineStart, node.count, line, x0, w, align);
        return line[1] - y0;
    }

    /** Lays out a child box with its padding, width and height attributes; returns its height. */
    private int layoutBox(PageNode child, int x, int y, int w)
    {
        int set = PageNode.findIndex(child.token);
        int padLeft = PageNode.getInt(4, set, this, 0);
        int padTop = PageNode.getInt(5, set, this, 0);
        int padRight = PageNode.getInt(6, set, this, 0);
        int padBottom = PageNode.getInt(7, set, this, 0);
        int marginBottom = PageNode.getInt(8, set, this, 0);
        int fixedHeight = PageNode.readInt(child.token, K_HEIGHT, 0);
        int h = layoutNode(child, x + padLeft, y + padTop, Math.max(1, w - padLeft - padRight)) + padTop + padBottom;
        if (fixedHeight > 0)
        {
            h = Math.max(h, fixedHeight);
        }
        return h + marginBottom;
    }

    private int layoutText(PageNode node, int i, byte[] t, int[] line, int x0, int w, int lineStart, int align)
    {
        String text = PageNode.getText(t, this);
        Font f = fontOf(t[1]);
        int h = f.getHeight() + lineSpacing;
        if (t[0] == T_TEXT)
        {
            int tw = f.stringWidth(text);
            if (line[0] + tw > x0 + w && line[0] > x0)
            {
                lineStart = wrap(node, lineStart, i, line, x0, w, align);
            }
            place(node, i, line[0], line[1], Math.min(tw, w), h);
            line[0] += Math.min(tw, w);
            line[2] = Math.max(line[2], h);
            line[3] = 1;
            return lineStart;
        }
        short[] bounds = PageNode.getWordBounds(this, t);
        int[] pos = new int[bounds.length << 1];
        int start = 0;
        int firstX = -1;
        int firstY = line[1];
        int maxX = line[0];
        for (int k = 0; k < bounds.length; k++)
        {
            int ww = f.substringWidth(text, start, bounds[k] - start);
            if (line[0] + ww > x0 + w && line[0] > x0)
            {
                place(node, i, firstX < 0 ? line[0] : firstX, firstY, maxX - (firstX < 0 ? line[0] : firstX), h);
                lineStart = wrap(node, lineStart, i + (firstX < 0 ? 0 : 1), line, x0, w, align);
                if (firstX >= 0)
                {
                    // the element continues on the new line; its rectangle keeps its first line
                    lineStart = i;
                }
            }
            if (firstX < 0)
            {
                firstX = line[0];
                firstY = line[1];
            }
            pos[k << 1] = line[0];
            pos[(k << 1) + 1] = line[1];
            line[0] += ww;
            maxX = Math.max(maxX, line[0]);
            line[2] = Math.max(line[2], h);
            line[3] = 1;
            start = bounds[k];
        }
        node.words[i] = pos;
        int lastLine = pos.length > 0 ? pos[pos.length - 1] : firstY;
        int left = firstX < 0 ? line[0] : firstX;
        if (lastLine == firstY)
        {
            place(node, i, left, firstY, line[0] - left, h);
        }
        else
        {
            place(node, i, x0, firstY, w, lastLine - firstY + h);
        }
        return lineStart;
    }

    /** Ends the current line: aligns elements lineStart..end-1 and moves to the next line. */
    private int wrap(PageNode node, int lineStart, int end, int[] line, int x0, int w, int align)
    {
        if (line[3] >= 0 || line[2] > 0)
        {
            int used = line[0] - x0;
            int shift = align == 1 ? (w - used) >> 1 : align == 2 ? w - used : 0;
            for (int k = lineStart; k < end && k < node.count; k++)
            {
                if (node.yPositions[k] != line[1])
                {
                    continue;
                }
                if (shift > 0)
                {
                    shiftElement(node, k, shift, 0);
                }
                // vertical centre on the line
                int dy = (line[2] - node.heights[k]) >> 1;
                if (dy > 0 && node.heights[k] > 0 && node.elements[k] instanceof byte[])
                {
                    shiftElement(node, k, 0, dy);
                }
            }
            line[1] += line[2];
        }
        line[0] = x0;
        line[2] = 0;
        line[3] = 0;
        return end;
    }

    private void shiftElement(PageNode node, int k, int dx, int dy)
    {
        node.xPositions[k] += dx;
        node.yPositions[k] += dy;
        if (node.words[k] != null)
        {
            int[] pos = (int[])node.words[k];
            for (int p = 0; p < pos.length; p += 2)
            {
                pos[p] += dx;
                pos[p + 1] += dy;
            }
        }
        if (node.elements[k] instanceof PageNode)
        {
            PageNode child = (PageNode)node.elements[k];
            for (int c = 0; c < child.count; c++)
            {
                shiftElement(child, c, dx, dy);
            }
        }
    }

    private static void place(PageNode node, int i, int x, int y, int w, int h)
    {
        node.xPositions[i] = x;
        node.yPositions[i] = y;
        node.widths[i] = w;
        node.heights[i] = h;
    }

    /** Width and height of a non-text token laid out in width w. */
    private int[] measure(byte[] t, int w)
    {
        int fw = PageNode.readInt(t, K_WIDTH, 0);
        int fh = PageNode.readInt(t, K_HEIGHT, 0);
        Font f = fontOf(t[1]);
        int fieldHeight = f.getHeight() + 4;
        switch (t[0])
        {
            case T_IMAGE:
            {
                Image img = getImage(t);
                if (img != null)
                {
                    return new int[] {Math.min(img.getWidth(), w), img.getHeight()};
                }
                if (fw > 0 && fh > 0)
                {
                    return new int[] {Math.min(fw, w), fh};
                }
                String alt = PageNode.getText(t, this);
                return new int[] {Math.min(w, f.stringWidth(alt.length() == 0 ? "[]" : "[" + alt + "]")), f.getHeight()};
            }
            case T_ICON:
                return new int[] {fw > 0 ? fw : 16, fh > 0 ? fh : 16};
            case T_INPUT:
            {
                int rows = Math.max(1, PageNode.readInt(t, K_ROWS, 0));
                return new int[] {fw > 0 ? Math.min(fw, w) : w, fh > 0 ? fh : fieldHeight * rows};
            }
            case T_CHECK:
            case T_RADIO:
                return new int[] {(fw > 0 ? fw : 14) + 2, fh > 0 ? fh : 14};
            case T_SELECT:
                return new int[] {Math.min(w, selectWidth(t, f) + fieldHeight), fieldHeight};
            case T_BUTTON:
                return new int[] {Math.min(w, f.stringWidth(PageNode.getText(t, this)) + 10), fieldHeight};
            case T_SPACE:
                return new int[] {f.charWidth(' '), 0};
            case T_LINK:
            case T_LINK_END:
            case T_ANCHOR:
            case T_HIDDEN:
            case T_OPTION:
            case T_SELECT_END:
            case T_FORM:
            case T_FORM_END:
            case T_END:
                return new int[] {0, 0};
            default:
                // items of the browser's own pages; without a width they share the line by columns
                return new int[] {fw > 0 ? Math.min(fw, w) : w / columns, fh > 0 ? fh : lineHeight};
        }
    }

    private int selectWidth(byte[] select, Font f)
    {
        String label = selectedLabel(select);
        return f.stringWidth(label.length() == 0 ? "    " : label) + 4;
    }

    /** Label of the selected option of the select token (the first option when none is). */
    private String selectedLabel(byte[] select)
    {
        Vector options = optionsOf(select);
        String first = "";
        for (int i = 0; i < options.size(); i++)
        {
            byte[] o = (byte[])options.elementAt(i);
            String label = PageNode.findString(o, K_LABEL, 0);
            if (i == 0)
            {
                first = label;
            }
            if (Boolean.TRUE.equals(fieldValues.get(o)))
            {
                return label;
            }
        }
        return first == null ? "" : first;
    }

    /** The option tokens following a select token. */
    Vector optionsOf(byte[] select)
    {
        Vector result = new Vector();
        PageNode[] node = new PageNode[1];
        int index = locate(root, select, node);
        if (index < 0)
        {
            return result;
        }
        for (int i = index + 1; i < node[0].count; i++)
        {
            Object e = node[0].elements[i];
            if (!(e instanceof byte[]) || ((byte[])e)[0] != T_OPTION)
            {
                break;
            }
            result.addElement(e);
        }
        return result;
    }

    /** Index of token t in its node (stored in holder[0]), -1 when it is not in the tree. */
    private static int locate(PageNode node, byte[] t, PageNode[] holder)
    {
        for (int i = 0; i < node.count; i++)
        {
            Object e = node.elements[i];
            if (e == t)
            {
                holder[0] = node;
                return i;
            }
            if (e instanceof PageNode)
            {
                int found = locate((PageNode)e, t, holder);
                if (found >= 0)
                {
                    return found;
                }
            }
        }
        return -1;
    }

    /** Closes a layout for a page shorter than the view: the content keeps its own height. */
    public void collapse()
    {
        if (layout == null)
        {
            layout();
        }
        contentHeight = Math.max(0, contentHeight);
        originY = 0;
    }

    /** Empties the layout so that the next paint lays the page out again. */
    public void resetLayout(boolean keepScroll)
    {
        layout = null;
        laidOut = false;
        if (!keepScroll)
        {
            originX = 0;
            originY = 0;
        }
    }

    // =====================================================================================
    // search and hit testing
    // =====================================================================================

    /**
     * Walks the tree from (state[0], index[0]) in direction (1 forward, -1 backward) and returns
     * the next token whose type bit is set in mask and, when area is given ({x, y, w, h} in page
     * coordinates), that overlaps the area. Child nodes whose type is in the mask are returned
     * like tokens (the caller may step into them); the others are entered. The position found is
     * left in state[0] and index[0]. Returns null at the end of the subtree of start.
     */
    public byte[] search(PageNode start, long mask, int[] area, PageNode[] state, int[] index, int direction)
    {
        PageNode node = state[0] == null ? start : state[0];
        int i = index[0];
        if (node == null)
        {
            return null;
        }
        while (true)
        {
            i += direction;
            if (i < 0 || i >= node.count)
            {
                if (node == start || node.parent == null)
                {
                    state[0] = node;
                    index[0] = direction > 0 ? node.count : -1;
                    return null;
                }
                PageNode child = node;
                node = node.parent;
                i = node.indexOf(child);
                continue;
            }
            Object e = node.elements[i];
            byte[] t = e instanceof PageNode ? ((PageNode)e).token : (byte[])e;
            boolean typeMatch = (mask & (1L << t[0])) != 0;
            if (e instanceof PageNode && !typeMatch)
            {
                if (area == null || overlaps(node, i, area))
                {
                    node = (PageNode)e;
                    i = direction > 0 ? -1 : node.count;
                }
                continue;
            }
            if (typeMatch && (area == null || overlaps(node, i, area)))
            {
                state[0] = node;
                index[0] = i;
                return t;
            }
        }
    }

    private boolean overlaps(PageNode node, int i, int[] area)
    {
        if (node.elements[i] instanceof byte[] && node.words[i] != null && ((byte[])node.elements[i])[0] == T_WORDS)
        {
            Vector entries = getEntries(node, i);
            for (int k = 0; k < entries.size(); k++)
            {
                int[] r = (int[])((Object[])entries.elementAt(k))[1];
                if (intersects(r[0], r[1], r[2], r[3], area))
                {
                    return true;
                }
            }
            return false;
        }
        int w = node.widths[i];
        int h = node.heights[i];
        byte[] t = WebPage.getTokenBytes(node, i);
        if (t[0] == T_LINK)
        {
            int[] r = linkRect(node, i);
            return r != null && intersects(r[0], r[1], r[2], r[3], area);
        }
        return intersects(node.xPositions[i], node.yPositions[i], Math.max(w, 1), Math.max(h, 1), area);
    }

    private static boolean intersects(int x, int y, int w, int h, int[] area)
    {
        return x < area[0] + area[2] && area[0] < x + w && y < area[1] + area[3] && area[1] < y + h;
    }

    /** Bounding rectangle of the content of the link starting at element i, null when empty. */
    private int[] linkRect(PageNode node, int i)
    {
        int x1 = Integer.MAX_VALUE;
        int y1 = Integer.MAX_VALUE;
        int x2 = Integer.MIN_VALUE;
        int y2 = Integer.MIN_VALUE;
        for (int k = i + 1; k < node.count; k++)
        {
            byte[] t = getTokenBytes(node, k);
            if (t[0] == T_LINK_END || t[0] == T_LINK)
            {
                break;
            }
            if (node.widths[k] == 0 && node.heights[k] == 0)
            {
                continue;
            }
            x1 = Math.min(x1, node.xPositions[k]);
            y1 = Math.min(y1, node.yPositions[k]);
            x2 = Math.max(x2, node.xPositions[k] + node.widths[k]);
            y2 = Math.max(y2, node.yPositions[k] + node.heights[k]);
        }
        if (x1 == Integer.MAX_VALUE)
        {
            return null;
        }
        return new int[] {x1, y1, x2 - x1, y2 - y1};
    }

    /**
     * The rectangles of element index of node: Object[] {byte[] token, int[] {x, y, w, h}}; one
     * per word for a text of several words, one per element of its content for a link.
     */
    public Vector getEntries(PageNode node, int index)
    {
        if (node == null || index < 0 || index >= node.count)
        {
            return null;
        }
        Vector result = new Vector();
        byte[] t = getTokenBytes(node, index);
        if (t[0] == T_LINK)
        {
            for (int k = index + 1; k < node.count; k++)
            {
                byte[] c = getTokenBytes(node, k);
                if (c[0] == T_LINK_END || c[0] == T_LINK)
                {
                    break;
                }
                if (c[0] == T_WORDS && node.words[k] != null)
                {
                    Vector words = getEntries(node, k);
                    for (int n = 0; n < words.size(); n++)
                    {
                        result.addElement(words.elementAt(n));
                    }
                }
                else if (node.widths[k] > 0 || node.heights[k] > 0)
                {
                    result.addElement(new Object[] {c, new int[] {node.xPositions[k], node.yPositions[k], node.widths[k], node.heights[k]}});
                }
            }
            return result;
        }
        if (t[0] == T_WORDS && node.words[index] != null)
        {
            int[] pos = (int[])node.words[index];
            int[] ww = node.computeWidths(index, this);
            int h = fontOf(t[1]).getHeight() + lineSpacing;
            for (int k = 0; k < ww.length && (k << 1) + 1 < pos.length; k++)
            {
                result.addElement(new Object[] {t, new int[] {pos[k << 1], pos[(k << 1) + 1], ww[k], h}});
            }
            return result;
        }
        result.addElement(new Object[] {t, new int[] {node.xPositions[index], node.yPositions[index], node.widths[index], node.heights[index]}});
        return result;
    }

    /** Position {x, y} of element index of node. */
    public int[] getCharRect(PageNode node, int index)
    {
        return new int[] {node.xPositions[index], node.yPositions[index]};
    }

    /** Position {x, y} of word wordIndex of text element index of node. */
    public int[] getCharRectAt(PageNode node, int index, int wordIndex)
    {
        if (node.words[index] != null)
        {
            int[] pos = (int[])node.words[index];
            int k = Math.min(wordIndex, (pos.length >> 1) - 1) << 1;
            if (k >= 0)
            {
                return new int[] {pos[k], pos[k + 1]};
            }
        }
        return getCharRect(node, index);
    }

    /** Position {x, y} of element index of node (anchors: where the view scrolls to). */
    public int[] getPosition(PageNode node, int index)
    {
        if (layout == null)
        {
            layout();
        }
        return getCharRect(node, index);
    }

    // =====================================================================================
    // tokens
    // =====================================================================================

    /** Element index of node as a token (the opening token of a child node). */
    public static byte[] getTokenBytes(PageNode node, int index)
    {
        if (node == null || index < 0 || index >= node.count)
        {
            return null;
        }
        Object e = node.elements[index];
        return e instanceof PageNode ? ((PageNode)e).token : (byte[])e;
    }

    public static boolean isTextToken(byte type)
    {
        return type == T_TEXT || type == T_WORDS;
    }

    public static boolean isImageTag(byte type)
    {
        return type == T_IMAGE || type == T_ICON;
    }

    /** Types that follow a link when activated. */
    public static boolean isLinkType(byte type)
    {
        return type == T_LINK || type == T_BUTTON || type >= 48;
    }

    /** Items of the browser's own pages, whose data is kept in items. */
    public static boolean isStoredType(byte type)
    {
        return type >= 48;
    }

    /** The focused token. */
    public byte[] getFocusedElement()
    {
        return getTokenBytes(currentItem, selectedIndex);
    }

    /** The bytes of the page's first image (a page that shows a downloaded image or file). */
    public byte[] getData()
    {
        if (images.size() > 0 && images.elementAt(0) instanceof byte[])
        {
            return (byte[])images.elementAt(0);
        }
        return values.size() > 0 ? (byte[])values.elementAt(0) : null;
    }

    /** Whether element index of node is a token whose image or item data are present. */
    public boolean isLoaded(PageNode node, int index)
    {
        byte[] t = getTokenBytes(node, index);
        if (t == null)
        {
            return false;
        }
        if (t[0] == T_IMAGE)
        {
            return getImage(t) != null;
        }
        int item = PageNode.readInt(t, K_ITEM, 0);
        return item < 0 || item < items.size();
    }

    /** Whether the page is laid out and has content. */
    public boolean isLoaded()
    {
        return layout != null && root.count > 0;
    }

    /** Whether element index of node takes focus (links, images, fields, items). */
    public boolean isEditable(PageNode node, int index)
    {
        byte[] t = getTokenBytes(node, index);
        return t != null && (FOCUSABLE & (1L << t[0])) != 0;
    }

    private static final long FOCUSABLE = (1L << T_LINK) | (1L << T_IMAGE) | (1L << T_INPUT) | (1L << T_CHECK) | (1L << T_RADIO)
            | (1L << T_SELECT) | (1L << T_BUTTON) | 0xffff000000000000L;

    /** URL of the focused link (or of the link around the focused element). */
    public String getLinkUrl()
    {
        byte[] t = getFocusedElement();
        if (t == null)
        {
            return null;
        }
        if (t[0] == T_LINK)
        {
            return PageNode.findString(t, K_URL, 0);
        }
        for (int i = selectedIndex - 1; i >= 0; i--)
        {
            byte[] p = getTokenBytes(currentItem, i);
            if (p[0] == T_LINK_END)
            {
                break;
            }
            if (p[0] == T_LINK)
            {
                return PageNode.findString(p, K_URL, 0);
            }
        }
        return null;
    }

    /** URL of the focused element: the link's URL or the focused image's source. */
    public String getFocusedUrl()
    {
        String link = getLinkUrl();
        return link != null ? link : getImageUrl();
    }

    /** Source URL of the focused image (or of the first image inside the focused link). */
    public String getImageUrl()
    {
        byte[] t = getFocusedElement();
        if (t == null)
        {
            return null;
        }
        if (t[0] == T_LINK)
        {
            for (int i = selectedIndex + 1; i < currentItem.count; i++)
            {
                byte[] c = getTokenBytes(currentItem, i);
                if (c[0] == T_LINK_END)
                {
                    break;
                }
                if (c[0] == T_IMAGE)
                {
                    return PageNode.findString(c, K_URL, 0);
                }
            }
            return null;
        }
        return t[0] == T_IMAGE ? PageNode.findString(t, K_URL, 0) : null;
    }

    private String linkUrl(int linkId)
    {
        Object[] link = linkAt(linkId);
        return link == null ? "" : (String)link[0];
    }

    /** Entry of link id (ids start at 1; 0 means no link). */
    private Object[] linkAt(int id)
    {
        return id < 1 || id > links.size() ? null : (Object[])links.elementAt(id - 1);
    }

    private Image getImage(byte[] t)
    {
        String src = PageNode.findString(t, K_URL, 0);
        if (src != null && sharedCache.get(src) instanceof Image)
        {
            return (Image)sharedCache.get(src);
        }
        int index = PageNode.readInt(t, K_ITEM, 0);
        if (index < 0 || index >= images.size())
        {
            return null;
        }
        Integer key = new Integer(index);
        Object decoded = decodedImages.get(key);
        if (decoded instanceof Image)
        {
            return (Image)decoded;
        }
        Object data = images.elementAt(index);
        if (data instanceof byte[] && decoded == null)
        {
            // the bytes stay in images (they are saved and measured); the picture is kept aside
            try
            {
                Image img = Image.createImage((byte[])data, 0, ((byte[])data).length);
                decodedImages.put(key, img);
                if (src != null)
                {
                    sharedCache.put(src, img);
                }
                return img;
            }
            catch (Exception e)
            {
                decodedImages.put(key, Boolean.FALSE);
            }
        }
        return null;
    }

    /**
     * Stores the loaded bytes of the image whose source is src and lays a laid-out page out again;
     * true when the page has that image.
     */
    public boolean setImage(String src, byte[] data)
    {
        boolean found = false;
        PageNode[] state = new PageNode[] {root};
        int[] index = new int[] {-1};
        byte[] t;
        while ((t = search(root, 1L << T_IMAGE, null, state, index, 1)) != null)
        {
            if (src.equals(PageNode.findString(t, K_URL, 0)))
            {
                images.setElementAt(data, PageNode.readInt(t, K_ITEM, 0));
                decodedImages.remove(new Integer(PageNode.readInt(t, K_ITEM, 0)));
                found = true;
            }
        }
        if (found && layout != null)
        {
            // the image's own size replaces the placeholder's
            layout();
        }
        return found;
    }

    // =====================================================================================
    // focus and scrolling
    // =====================================================================================

    private void focusFirst()
    {
        PageNode[] state = new PageNode[] {root};
        int[] index = new int[] {-1};
        int[] area = new int[] {originX, originY, viewWidth, viewSize};
        if (search(root, FOCUSABLE, area, state, index, 1) != null)
        {
            currentItem = state[0];
            selectedIndex = index[0];
        }
    }

    /**
     * Focuses element index of node (index -1: the first focusable element of node) and, with
     * mode 0, scrolls it into view; mode 2 also centres it.
     */
    public void select(PageNode node, int index, int how)
    {
        if (node == null)
        {
            return;
        }
        if (index < 0 || index >= node.count || !isEditable(node, index))
        {
            // index -1: the first focusable element of node; an index that is not focusable
            // counts the focusable elements of node instead (the column of a grid row)
            PageNode[] state = new PageNode[] {node};
            int[] found = new int[] {-1};
            int n = Math.max(0, index);
            do
            {
                if (search(node, FOCUSABLE, null, state, found, 1) == null)
                {
                    return;
                }
            }
            while (n-- > 0);
            node = state[0];
            index = found[0];
        }
        currentItem = node;
        selectedIndex = index;
        ++revision;
        if (layout == null || index >= node.count)
        {
            return;
        }
        int y = node.yPositions[index];
        int h = node.heights[index];
        if (how == 2)
        {
            scrollTo(originX, y + (h >> 1) - (viewSize >> 1));
        }
        else if (y < originY)
        {
            scrollTo(originX, y);
        }
        else if (y + h > originY + viewSize)
        {
            scrollTo(originX, y + h - viewSize);
        }
    }

    /**
     * Cursor mode: the pointer moves a line (dx, dy -1/0/1) and the view follows it; the element
     * under it takes the focus (none when it points at nothing). A page without a pointer gets
     * one in the middle of the view.
     */
    public void moveCursor(int dx, int dy)
    {
        if (!hasCursor())
        {
            cursorX = (short)(originX + (viewWidth >> 1));
            cursorY = originY + (viewSize >> 1);
            focusState = 101;
            lastFocusState = 101;
        }
        int step = Math.max(4, lineHeight);
        cursorX = (short)Math.max(0, Math.min(Math.max(contentWidth, viewWidth) - 1, cursorX + dx * step));
        cursorY = Math.max(0, Math.min(Math.max(contentHeight, viewSize) - 1, cursorY + dy * step));
        scrollTo(Math.max(Math.min(originX, cursorX), cursorX - viewWidth + 1), Math.max(Math.min(originY, cursorY), cursorY - viewSize + 1));
        PageNode[] state = new PageNode[] {root};
        int[] index = new int[] {-1};
        boolean hit = search(root, FOCUSABLE, new int[] {cursorX, cursorY, 1, 1}, state, index, 1) != null;
        currentItem = hit ? state[0] : null;
        selectedIndex = hit ? index[0] : -1;
    }

    /**
     * Moves the focus: dx -1/1 to the previous/next focusable element, dy -1/1 to the nearest
     * focusable element of the line above/below (the one closest to the focus horizontally),
     * among the elements in view or a line beyond it. Without one the view scrolls by a line.
     * Returns whether anything changed.
     */
    public boolean moveBy(int dx, int dy)
    {
        if (layout == null)
        {
            layout();
        }
        boolean focused = currentItem != null && selectedIndex >= 0 && selectedIndex < currentItem.count;
        int[] area = new int[] {originX, originY - lineHeight, viewWidth, viewSize + (lineHeight << 1)};
        PageNode[] state;
        int[] index;
        if (dy == 0)
        {
            int direction = dx < 0 ? -1 : 1;
            state = new PageNode[] {focused ? currentItem : root};
            index = new int[] {focused ? selectedIndex : direction > 0 ? -1 : root.count};
            if (search(root, FOCUSABLE, area, state, index, direction) != null)
            {
                select(state[0], index[0], 0);
                return true;
            }
            return scroll(direction * (viewWidth >> 2), 0);
        }
        int[] link = focused && getTokenBytes(currentItem, selectedIndex)[0] == T_LINK ? linkRect(currentItem, selectedIndex) : null;
        int top = link != null ? link[1] : focused ? currentItem.yPositions[selectedIndex] : dy > 0 ? originY - 1 : originY + viewSize;
        int bottom = link != null ? top + Math.max(1, link[3]) : focused ? top + Math.max(1, currentItem.heights[selectedIndex]) : top + 1;
        int center = focused ? currentItem.xPositions[selectedIndex] + (currentItem.widths[selectedIndex] >> 1) : originX;
        state = new PageNode[] {root};
        index = new int[] {-1};
        PageNode best = null;
        int bestIndex = -1;
        int bestDy = Integer.MAX_VALUE;
        int bestDx = Integer.MAX_VALUE;
        while (search(root, FOCUSABLE, area, state, index, 1) != null)
        {
            PageNode n = state[0];
            int i = index[0];
            int y = n.yPositions[i];
            int h = Math.max(1, n.heights[i]);
            if (n.elements[i] instanceof byte[] && ((byte[])n.elements[i])[0] == T_LINK)
            {
                int[] r = linkRect(n, i);
                if (r == null)
                {
                    continue;
                }
                y = r[1];
                h = Math.max(1, r[3]);
            }
            int ddy = dy > 0 ? y - bottom : top - (y + h);
            if (ddy < 0)
            {
                continue;
            }
            int ddx = Math.abs(n.xPositions[i] + (n.widths[i] >> 1) - center);
            if (ddy < bestDy || (ddy == bestDy && ddx < bestDx))
            {
                best = n;
                bestIndex = i;
                bestDy = ddy;
                bestDx = ddx;
            }
        }
        if (best != null)
        {
            select(best, bestIndex, 0);
            return true;
        }
        return scroll(0, dy * lineHeight);
    }

    /** Scrolls by dx, dy pixels within the content; returns whether the view moved. */
    public boolean scroll(int dx, int dy)
    {
        int oldX = originX;
        int oldY = originY;
        originX += dx;
        originY += dy;
        clampScroll();
        if (oldX == originX && oldY == originY)
        {
            return false;
        }
        if (currentItem != null && selectedIndex >= 0 && selectedIndex < currentItem.count)
        {
            int y = currentItem.yPositions[selectedIndex];
            if (y + currentItem.heights[selectedIndex] < originY || y > originY + viewSize)
            {
                // the focus left the view: the first focusable element in view takes it
                currentItem = null;
                selectedIndex = -1;
                focusFirst();
            }
        }
        ++revision;
        return true;
    }

    /** Scrolls so that x, y is the top left of the view. */
    public void scrollTo(int x, int y)
    {
        originX = x;
        originY = y;
        clampScroll();
        ++revision;
    }

    public void scrollToTop()
    {
        scrollTo(0, 0);
    }

    /** Sets the scroll position. */
    public void setScroll(int x, int y)
    {
        scrollTo(x, y);
    }

    /** Scrolls so that x, y (page coordinates) is the top left of the view. */
    public void setPosition(int x, int y)
    {
        scrollTo(x, y);
    }

    void clampScroll()
    {
        originX = Math.max(0, Math.min(originX, contentWidth - viewWidth));
        originY = Math.max(0, Math.min(originY, contentHeight - viewSize));
    }

    /** Page x of a view x (scaled pages: the view shows units). */
    public int toX(int viewX)
    {
        return originX + toUnits(viewX);
    }

    /** Page y of a view y (relative to the top of the view). */
    public int toY(int viewY)
    {
        return originY + toUnits(viewY);
    }

    /** Units (scale 256 = 1:1) to pixels. */
    public int toPixels(int units)
    {
        return units * scale >> 8;
    }

    /** Pixels to units. */
    public int toUnits(int pixels)
    {
        return (pixels << 8) / Math.max(1, scale);
    }

    public boolean isScaled()
    {
        return scale != 256;
    }

    /** Whether there is a focused element. */
    public boolean hasCursor()
    {
        return cursorX >= 0 && cursorY >= 0;
    }

    /** The action the focused element asks for when activated (bits of invalidate flags). */
    public int pendingAction()
    {
        byte[] t = getFocusedElement();
        if (t == null)
        {
            return 0;
        }
        if (t[0] == T_CHECK || t[0] == T_RADIO)
        {
            toggle(t);
            return 2;
        }
        return 32;
    }

    private void toggle(byte[] t)
    {
        boolean on = !Boolean.TRUE.equals(fieldValues.get(t));
        if (t[0] == T_RADIO)
        {
            String name = PageNode.findString(t, K_NAME, 0);
            java.util.Enumeration e = fieldValues.keys();
            while (e.hasMoreElements())
            {
                byte[] o = (byte[])e.nextElement();
                if (o[0] == T_RADIO && name.equals(PageNode.findString(o, K_NAME, 0)))
                {
                    fieldValues.put(o, Boolean.FALSE);
                }
            }
            on = true;
        }
        fieldValues.put(t, on ? Boolean.TRUE : Boolean.FALSE);
        ++revision;
    }

    /** Event from the tab: 8 activates the focused element, 1/6 move the focus up/down. */
    public void handleEvent(int event, Object arg)
    {
        switch (event)
        {
            case 8:
                pendingAction();
                break;
            case 1:
                moveBy(0, -1);
                break;
            case 6:
                moveBy(0, 1);
                break;
            default:
                break;
        }
    }

    /** Whether the page is built and laid out. */
    public boolean isReady()
    {
        return ready || (finished && layout != null);
    }

    public void setReady(boolean isReady)
    {
        ready = isReady;
        if (isReady)
        {
            finished = true;
        }
    }

    public boolean isFrozen()
    {
        return handler != null;
    }

    // =====================================================================================
    // forms
    // =====================================================================================

    /**
     * The page's form fields in document order as two rows: result[0] the names, result[1] the
     * values (an unchecked box gives an empty value, which the browser's own forms read as off;
     * unchecked radios are left out).
     */
    public String[][] getFormValues()
    {
        return formValues(true);
    }

    /** The form values; without unchecked, unchecked boxes are left out too (a web form sends none). */
    private String[][] formValues(boolean unchecked)
    {
        Vector pairs = new Vector();
        collectValues(root, pairs, unchecked);
        String[][] result = new String[2][pairs.size()];
        for (int i = 0; i < pairs.size(); i++)
        {
            String[] pair = (String[])pairs.elementAt(i);
            result[0][i] = pair[0];
            result[1][i] = pair[1];
        }
        return result;
    }

    private void collectValues(PageNode node, Vector pairs, boolean unchecked)
    {
        for (int i = 0; i < node.count; i++)
        {
            Object e = node.elements[i];
            if (e instanceof PageNode)
            {
                collectValues((PageNode)e, pairs, unchecked);
                continue;
            }
            byte[] t = (byte[])e;
            String name = PageNode.findString(t, K_NAME, 0);
            switch (t[0])
            {
                case T_INPUT:
                case T_HIDDEN:
                    pairs.addElement(new String[] {name, (String)fieldValues.get(t)});
                    break;
                case T_CHECK:
                case T_RADIO:
                    if (Boolean.TRUE.equals(fieldValues.get(t)))
                    {
                        pairs.addElement(new String[] {name, PageNode.findString(t, K_VALUE, 0)});
                    }
                    else if (unchecked && t[0] == T_CHECK)
                    {
                        pairs.addElement(new String[] {name, ""});
                    }
                    break;
                case T_SELECT:
                    pairs.addElement(new String[] {name, selectedValue(t)});
                    break;
                default:
                    break;
            }
        }
    }

    private String selectedValue(byte[] select)
    {
        Vector options = optionsOf(select);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < options.size(); i++)
        {
            byte[] o = (byte[])options.elementAt(i);
            if (Boolean.TRUE.equals(fieldValues.get(o)))
            {
                if (sb.length() > 0)
                {
                    sb.append(';');
                }
                sb.append(PageNode.findString(o, K_VALUE, 0));
            }
        }
        if (sb.length() == 0 && options.size() > 0)
        {
            return PageNode.findString((byte[])options.elementAt(0), K_VALUE, 0);
        }
        return sb.toString();
    }

    /** Whether the page has form fields. */
    public boolean hasFormData()
    {
        return isForm || fieldValues.size() > 0;
    }

    /** Sets the value of the focused text field (from the editor). */
    public void setText(char[] text)
    {
        byte[] t = getFocusedElement();
        if (t != null && t[0] == T_INPUT)
        {
            fieldValues.put(t, new String(text));
            ++revision;
        }
    }

    /** Puts every form field back to the value it was built with. */
    public void resetForm()
    {
        java.util.Enumeration e = fieldValues.keys();
        while (e.hasMoreElements())
        {
            byte[] t = (byte[])e.nextElement();
            if (t[0] == T_INPUT || t[0] == T_HIDDEN)
            {
                fieldValues.put(t, PageNode.findString(t, K_VALUE, 0));
            }
            else
            {
                fieldValues.put(t, (flagsOf(t) & 1) != 0 ? Boolean.TRUE : Boolean.FALSE);
            }
        }
        ++revision;
    }

    // =====================================================================================
    // painting
    // =====================================================================================

    /**
     * Paints the visible part of the page into the view at x, y of the painter, width w and
     * height h (which become the view size).
     */
    public void paint(Painter painter, int x, int y, int w, int h)
    {
        if (w != viewWidth || h != viewSize)
        {
            viewWidth = w;
            viewSize = h;
            clampScroll();
        }
        if (layout == null)
        {
            layout();
        }
        painter.save();
        painter.clipRect(x, y, viewWidth, viewSize);
        paintClip = new int[] {x, y, viewWidth, viewSize};
        painter.setColor(backgroundColor);
        painter.fillRect(x, y, viewWidth, viewSize);
        paintNode(painter, root, x - originX, y - originY, new int[] {textColor, 0});
        if (focusState == 101 && hasCursor())
        {
            // the pointer of the cursor mode
            int cx = x + cursorX - originX;
            int cy = y + cursorY - originY;
            painter.setColor(0x000000);
            painter.drawLine(cx - 4, cy, cx + 4, cy);
            painter.drawLine(cx, cy - 4, cx, cy + 4);
        }
        if (modal)
        {
            painter.setColor(linkColor);
            painter.drawRect(x, y, w - 1, h - 1);
        }
        painter.restore();
    }

    private void paintNode(Painter painter, PageNode node, int dx, int dy, int[] state)
    {
        int color = state[0];
        int set = PageNode.findIndex(node.token);
        if (set >= 0)
        {
            color = PageNode.getInt(1, set, this, color);
        }
        int linkDepth = state[1];
        for (int i = 0; i < node.count; i++)
        {
            int ex = node.xPositions[i] + dx;
            int ey = node.yPositions[i] + dy;
            int ew = node.widths[i];
            int eh = node.heights[i];
            Object e = node.elements[i];
            boolean visible = ey + eh >= dy + originY && ey <= dy + originY + viewSize;
            boolean focused = node == currentItem && i == selectedIndex;
            if (e instanceof PageNode)
            {
                PageNode child = (PageNode)e;
                int cs = PageNode.findIndex(child.token);
                int bg = PageNode.getInt(2, cs, this, -1);
                if (bg >= 0)
                {
                    painter.setColor(bg);
                    painter.fillRect(ex, ey, ew, eh);
                }
                int border = PageNode.getInt(10, cs, this, -1);
                if (border >= 0)
                {
                    painter.setColor(border);
                    painter.drawLine(ex, ey + eh - 1, ex + ew - 1, ey + eh - 1);
                }
                if ((flagsOf(child.token) & 16) != 0)
                {
                    painter.setColor(color);
                    painter.drawRect(ex, ey, ew - 1, eh - 1);
                }
                int[] inner = new int[] {color, linkDepth};
                paintNode(painter, child, dx, dy, inner);
                continue;
            }
            byte[] t = (byte[])e;
            if (t[0] == T_LINK)
            {
                linkDepth++;
                if (focused)
                {
                    paintLinkFocus(painter, getEntries(node, i), dx, dy);
                }
                continue;
            }
            if (t[0] == T_LINK_END)
            {
                linkDepth = Math.max(0, linkDepth - 1);
                continue;
            }
            if (!visible || (ew == 0 && eh == 0))
            {
                continue;
            }
            int tokenColor = color;
            int ts = PageNode.findIndex(t);
            if (ts >= 0)
            {
                tokenColor = PageNode.getInt(1, ts, this, tokenColor);
            }
            else if (linkDepth > 0)
            {
                tokenColor = linkColor;
            }
            paintToken(painter, node, i, t, ex, ey, ew, eh, tokenColor, linkDepth > 0, focused);
        }
        state[1] = linkDepth;
    }

    /** Frames the content of a focused link line by line (rects on one line are joined). */
    private void paintLinkFocus(Painter painter, Vector entries, int dx, int dy)
    {
        painter.setColor(linkColor);
        int[] line = null;
        for (int k = 0; k <= entries.size(); k++)
        {
            int[] r = k < entries.size() ? (int[])((Object[])entries.elementAt(k))[1] : null;
            if (line != null && (r == null || r[1] >= line[1] + line[3] || r[1] + r[3] <= line[1]))
            {
                painter.drawRect(line[0] + dx - 1, line[1] + dy, line[2] + 1, line[3] - 1);
                line = null;
            }
            if (r == null)
            {
                break;
            }
            if (line == null)
            {
                line = new int[] {r[0], r[1], r[2], r[3]};
            }
            else
            {
                int right = Math.max(line[0] + line[2], r[0] + r[2]);
                int bottom = Math.max(line[1] + line[3], r[1] + r[3]);
                line[0] = Math.min(line[0], r[0]);
                line[1] = Math.min(line[1], r[1]);
                line[2] = right - line[0];
                line[3] = bottom - line[1];
            }
        }
    }

    private void paintToken(Painter painter, PageNode node, int i, byte[] t, int x, int y, int w, int h,
                            int color, boolean inLink, boolean focused)
    {
        Font f = fontOf(t[1] | (inLink ? 4 : 0));
        painter.setFont(f);
        switch (t[0])
        {
            case T_TEXT:
                painter.setColor(color);
                painter.drawString(PageNode.getText(t, this), x, y, 20);
                break;
            case T_WORDS:
            {
                String text = PageNode.getText(t, this);
                short[] bounds = PageNode.getWordBounds(this, t);
                int[] pos = (int[])node.words[i];
                painter.setColor(color);
                int start = 0;
                int ox = x - node.xPositions[i];
                int oy = y - node.yPositions[i];
                for (int k = 0; k < bounds.length && pos != null && (k << 1) + 1 < pos.length; k++)
                {
                    painter.drawString(text.substring(start, bounds[k]), pos[k << 1] + ox, pos[(k << 1) + 1] + oy, 20);
                    start = bounds[k];
                }
                break;
            }
            case T_IMAGE:
            {
                Image img = getImage(t);
                if (img != null)
                {
                    painter.drawImage(img, x, y, 20);
                }
                else
                {
                    painter.setColor(0x808080);
                    painter.drawRect(x, y, w - 1, h - 1);
                    painter.drawString(PageNode.getText(t, this), x + 1, y, 20);
                }
                if (focused)
                {
                    painter.setColor(linkColor);
                    painter.drawRect(x - 1, y - 1, w + 1, h + 1);
                }
                break;
            }
            case T_ICON:
            {
                Image icon = BrowseSettings.getIcon(PageNode.readInt(t, K_ICON, 0));
                if (icon != null)
                {
                    painter.drawImage(icon, x, y + ((h - icon.getHeight()) >> 1), 20);
                }
                if ((flagsOf(t) & 1) != 0 || focused)
                {
                    painter.setColor(linkColor);
                    painter.drawRect(x, y, w - 1, h - 1);
                }
                break;
            }
            case T_INPUT:
            {
                painter.setColor(0xffffff);
                painter.fillRect(x, y, w, h);
                painter.setColor(focused ? linkColor : 0x808080);
                painter.drawRect(x, y, w - 1, h - 1);
                String value = (String)fieldValues.get(t);
                if (value == null || value.length() == 0)
                {
                    value = PageNode.findString(t, K_LABEL, 0);
                    painter.setColor(0xa0a0a0);
                }
                else
                {
                    painter.setColor(0x000000);
                }
                if (value != null)
                {
                    if ((flagsOf(t) & 8) != 0)
                    {
                        StringBuffer stars = new StringBuffer();
                        for (int k = 0; k < value.length(); k++)
                        {
                            stars.append('*');
                        }
                        value = stars.toString();
                    }
                    painter.drawString(value, x + 2, y + 2, 20);
                }
                break;
            }
            case T_CHECK:
            case T_RADIO:
            {
                // radio buttons are round, check boxes square
                int box = Math.min(w - 2, h);
                int arc = t[0] == T_RADIO ? box : 0;
                painter.setColor(0xffffff);
                painter.drawBox(x, y, box, box, arc, true);
                painter.setColor(focused ? linkColor : 0x808080);
                painter.drawBox(x, y, box - 1, box - 1, arc, false);
                if (Boolean.TRUE.equals(fieldValues.get(t)))
                {
                    // the box is white whatever the theme, so the mark is black, not the text colour
                    painter.setColor(0x000000);
                    painter.drawBox(x + 3, y + 3, box - 6, box - 6, t[0] == T_RADIO ? box - 6 : 0, true);
                }
                break;
            }
            case T_SELECT:
            {
                painter.setColor(0xffffff);
                painter.fillRect(x, y, w, h);
                painter.setColor(focused ? linkColor : 0x808080);
                painter.drawRect(x, y, w - 1, h - 1);
                painter.drawLine(x + w - h, y, x + w - h, y + h - 1);
                painter.setColor(0x000000);
                painter.drawString(selectedLabel(t), x + 2, y + 2, 20);
                break;
            }
            case T_BUTTON:
            {
                painter.setColor(0xe0e0e0);
                painter.fillRect(x, y, w, h);
                painter.setColor(focused ? linkColor : 0x808080);
                painter.drawRect(x, y, w - 1, h - 1);
                painter.setColor(0x000000);
                painter.drawString(PageNode.getText(t, this), x + 5, y + 2, 20);
                break;
            }
            case T_PARAGRAPH:
            {
                // a block break with a border colour is a separator line
                int line = PageNode.getInt(10, PageNode.findIndex(t), this, -1);
                if (line >= 0)
                {
                    painter.setColor(line);
                    painter.drawLine(x, y + (h >> 1), x + w - 1, y + (h >> 1));
                }
                break;
            }
            default:
                if (t[0] >= 48)
                {
                    paintItem(painter, t, new int[] {x, y, w, h}, focused);
                }
                break;
        }
    }

    /** Items of the browser's own pages are painted by their owner. */
    private void paintItem(Painter painter, byte[] t, int[] bounds, boolean focused)
    {
        int index = PageNode.readInt(t, K_ITEM, 0);
        Object data = index >= 0 && index < items.size() ? items.elementAt(index) : null;
        if (focused)
        {
            painter.setColor(linkColor);
            painter.drawRect(bounds[0], bounds[1], bounds[2] - 1, bounds[3] - 1);
        }
        if (data == null)
        {
            // a page read back from a record has the items' tokens but not their data
            return;
        }
        switch (t[0])
        {
            case 48:
                if (owner instanceof AppStore)
                {
                    ((AppStore) owner).paintItem(painter, bounds, data);
                }
                break;
            case 55:
            case 56:
            case 60:
                DownloadController.paintTaskItem(painter, this, t, bounds, data);
                break;
            case 57:
                FileBrowser.drawItem(painter, this, bounds, data);
                break;
            default:
                BookmarkPage.paintItem(painter, this, bounds, data);
                break;
        }
        // the owners' painters may leave another clip behind
        painter.setClip(paintClip[0], paintClip[1], paintClip[2], paintClip[3]);
    }

    /**
     * Font of a font style id: bit0 bold, bit1 italic, bit2 underline, bits 3-4 the size mode
     * (0 small, 1 medium, 2 large, as AddressUtil's font modes).
     */
    static Font fontOf(int style)
    {
        int size = (style >> 3) & 3;
        int s = Font.STYLE_PLAIN;
        if ((style & 1) != 0)
        {
            s |= Font.STYLE_BOLD;
        }
        if ((style & 2) != 0)
        {
            s |= Font.STYLE_ITALIC;
        }
        if ((style & 4) != 0)
        {
            s |= Font.STYLE_UNDERLINED;
        }
        return Font.getFont(Font.FACE_SYSTEM, s, size == 0 ? Font.SIZE_SMALL : size == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
    }

    // =====================================================================================
    // page properties
    // =====================================================================================

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String pageTitle)
    {
        title = pageTitle;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String pageUrl)
    {
        url = pageUrl;
    }

    public String getReferer()
    {
        return referrer;
    }

    /** File name of the page: the last path segment of its URL, without query. */
    public String getFileName()
    {
        if (url == null)
        {
            return null;
        }
        String u = url;
        int q = u.indexOf('?');
        if (q >= 0)
        {
            u = u.substring(0, q);
        }
        return u.substring(u.lastIndexOf('/') + 1);
    }

    /** Character set of the page: 1 when its links ask for UTF-8. */
    public int getCharset()
    {
        for (int i = 0; i < links.size(); i++)
        {
            String cs = (String)((Object[])links.elementAt(i))[3];
            if ("utf-8".equalsIgnoreCase(cs))
            {
                return 1;
            }
        }
        return 0;
    }

    /** Size of the page in bytes as it is written. */
    public int getSize()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(new DataOutputStream(out));
        return out.size();
    }

    public void addFlag(int bit)
    {
        flags |= 1 << bit;
    }

    public boolean hasFlag(int bit)
    {
        return (flags & (1 << bit)) != 0;
    }

    /** Local pages: the browser's own ext: pages. */
    public boolean isLocal()
    {
        return url == null || url.startsWith("ext:");
    }

    public boolean hasHandler()
    {
        return handler != null;
    }

    /** The page kind (kept in attributes[9] for the history entries). */
    public void setKind(int kind)
    {
        attributes[9] = new int[] {kind};
    }

    public void setPageType(int type)
    {
        pageType = type;
        font = (byte)type;
    }

    public void setMode(int pageMode)
    {
        mode = pageMode;
    }

    public boolean hasMode(int bit)
    {
        return (mode & (1 << bit)) != 0;
    }

    /** Layout mode: 1 one column, 2 list, 7 table of two columns (the items share the width). */
    public void setLayout(int layoutMode)
    {
        columns = layoutMode == 7 ? 2 : 1;
    }

    public void setColumns(int count)
    {
        columns = Math.max(1, count);
    }

    /** Position and size of the view: top y on the screen, width and height. */
    public void setViewport(int viewTop, int w, int h)
    {
        top = viewTop;
        viewWidth = w;
        viewSize = h;
        clampScroll();
    }

    /** Layout width and view height. */
    public void setSize(int w, int h)
    {
        if (w > 0)
        {
            width = (short)w;
            widthSet = true;
        }
        if (h > 0)
        {
            viewSize = h;
        }
        layout = null;
    }

    /** Layout width and the limit; limit -1 keeps the width. */
    public void setWidth(int w, int limit)
    {
        width = (short)w;
        widthSet = true;
        widthLimit = limit > 0 ? limit : 0;
        layout = null;
    }

    public void setWidthLimit(int limit)
    {
        widthLimit = limit;
    }

    /** Layout width and the margin around the content. */
    public void setMargins(int layoutWidth, int pageMargin)
    {
        width = (short)layoutWidth;
        widthSet = true;
        margin = pageMargin;
        layout = null;
    }

    /** Left indent of the content (the icon strip of the start page). */
    public void setIndent(int space)
    {
        indent = space;
    }

    public void setLocked(boolean lock)
    {
        locked = lock;
    }

    public boolean isLocked()
    {
        return locked;
    }

    /** Overview mode: the page is shown scaled, so scroll distances are in units. */
    public boolean isVertical()
    {
        return isScaled();
    }

    public boolean hasHorizontal()
    {
        return contentWidth > viewWidth;
    }

    /** Wide pages (wider than the view) keep their scroll on relayout. */
    public boolean isWide()
    {
        return contentWidth > viewWidth;
    }

    public boolean hasHeader()
    {
        return headerHeight > 0;
    }

    public boolean isAnchored()
    {
        return anchorIndex >= 0;
    }

    public void setNavigable(boolean nav)
    {
        navigable = nav;
    }

    public boolean isNavigable()
    {
        return navigable && root.count > 0;
    }

    public boolean canSlide()
    {
        return !locked && !hasHorizontal();
    }

    public void setAutoFit(boolean fit)
    {
        autoFit = fit;
    }

    public void resetAutoFit(boolean fit)
    {
        autoFit = !fit;
    }

    public boolean isFitted()
    {
        return autoFit && !hasHorizontal();
    }

    public boolean isZoomable()
    {
        return !autoFit || hasHorizontal();
    }

    public void setLaidOut(boolean done)
    {
        laidOut = done;
    }

    public boolean needsLayout()
    {
        return !laidOut && finished;
    }

    public boolean isFinished()
    {
        return finished;
    }

    public boolean isEmpty()
    {
        return root.count == 0;
    }

    /** Whether the page is being built. */
    public boolean isBusy()
    {
        return editDepth > 0;
    }

    public boolean isLoading()
    {
        return !finished;
    }

    public void setStatus(int pageStatus)
    {
        status = pageStatus;
    }

    public boolean hasStatus(int bit)
    {
        return (status & (1 << bit)) != 0;
    }

    /** Direct pages were fetched without the server (WML/plain HTTP). */
    public boolean isDirect()
    {
        return hasFlag(3);
    }

    /** Image mode: the page shows images at their attribute size. */
    public boolean isImageMode()
    {
        return !hasFlag(4);
    }

    /** WML pages end their anchors at the next visible element. */
    public boolean skipsEndTag()
    {
        return !hasFlag(5);
    }

    /** Record store of the cached page: "cld" for large pages. */
    public boolean useCldStorage()
    {
        return recordSize > 4096;
    }

    /**
     * Puts the path picked in the file browser into the focused file field of the upload form as
     * "file|path", the file open() has the upload controller send in chunks (or, without an upload
     * server, CacheRequest's multipart body sends).
     */
    public void setSelectedFile(char[] path)
    {
        String selectedFile = "file|" + new String(path);
        byte[] t = getFocusedElement();
        if (t != null && t[0] == T_INPUT)
        {
            fieldValues.put(t, selectedFile);
            ++revision;
        }
    }

    /** File types the upload form accepts (its "accept" field). */
    public String getAllowedTypes()
    {
        return fieldValue("accept");
    }

    /** Maximum upload size of the form (its "max" field), -1 when unlimited (FileBrowser's test). */
    public int getMaxFileSize()
    {
        String max = fieldValue("max");
        try
        {
            return max == null ? -1 : Integer.parseInt(max);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    private String fieldValue(String name)
    {
        String[][] v = getFormValues();
        for (int i = 0; i < v[0].length; i++)
        {
            if (name.equals(v[0][i]))
            {
                return v[1][i];
            }
        }
        return null;
    }

    /** Current selection of the page: a page of the focused link's URL (null when none). */
    public WebPage getSelection()
    {
        String link = getFocusedUrl();
        if (link == null)
        {
            return null;
        }
        WebPage page = create();
        page.setUrl(link);
        page.referrer = url;
        return page;
    }

    public boolean isSelectionActive()
    {
        return getFocusedElement() != null;
    }

    /** Text of the whole active page. */
    public static String getPageText()
    {
        WebPage page = BrowserScreen.getInstance().getActivePage().getPage();
        StringBuffer sb = new StringBuffer();
        page.collectText(page.root, sb);
        return sb.toString().trim();
    }

    /** Text of the focused element of the active page (the link text, the field value). */
    public static String getSelectedText()
    {
        WebPage page = BrowserScreen.getInstance().getActivePage().getPage();
        byte[] t = page.getFocusedElement();
        if (t == null)
        {
            return null;
        }
        if (t[0] == T_INPUT)
        {
            return (String)page.fieldValues.get(t);
        }
        StringBuffer sb = new StringBuffer();
        if (t[0] == T_LINK)
        {
            for (int i = page.selectedIndex + 1; i < page.currentItem.count; i++)
            {
                byte[] c = getTokenBytes(page.currentItem, i);
                if (c[0] == T_LINK_END)
                {
                    break;
                }
                if (isTextToken(c[0]))
                {
                    sb.append(PageNode.getText(c, page));
                }
            }
            return sb.toString();
        }
        return PageNode.getText(t, page);
    }

    private void collectText(PageNode node, StringBuffer sb)
    {
        for (int i = 0; i < node.count; i++)
        {
            Object e = node.elements[i];
            if (e instanceof PageNode)
            {
                collectText((PageNode)e, sb);
                sb.append('\n');
                continue;
            }
            byte[] t = (byte[])e;
            if (isTextToken(t[0]))
            {
                sb.append(PageNode.getText(t, this));
            }
            else if (t[0] == T_BREAK || t[0] == T_PARAGRAPH)
            {
                sb.append('\n');
            }
            else if (t[0] == T_SPACE)
            {
                sb.append(' ');
            }
        }
    }

    /** Releases the page's images and layout (a tab that is closed). */
    public void release()
    {
        images.removeAllElements();
        decodedImages.clear();
        layout = null;
        handler = null;
    }

    /** Asks for the page to be laid out and painted again. */
    public void refresh(boolean relayout, int focus)
    {
        if (relayout)
        {
            layout();
        }
        if (focus >= 0 && currentItem != null)
        {
            select(currentItem, Math.min(focus, currentItem.count - 1), 0);
        }
        ++revision;
    }

    /** Marks the page for a new layout and repaint. */
    public void reload()
    {
        layout = null;
        laidOut = false;
        ++revision;
    }

    /** Puts the page back to its state before layout: no layout, no focus, top of the page. */
    public void reset()
    {
        layout = null;
        laidOut = false;
        currentItem = null;
        selectedIndex = -1;
        originX = 0;
        originY = 0;
    }

    // =====================================================================================
    // more builder calls
    // =====================================================================================

    /** Same as appendText (the name the list pages use). */
    public void addText(char[] text)
    {
        appendText(text);
    }

    /** Same as appendText (the name the bookmark pages use). */
    public void appendChars(char[] text)
    {
        appendText(text);
    }

    /** Same as appendText (the name the download pages use). */
    public void writeText(String text)
    {
        appendText(text);
    }

    /** Same as appendText (the name the download pages use). */
    public void writeChars(char[] text)
    {
        appendText(text);
    }

    /** Same as setStyle(String) (the name the download pages use). */
    public void addStyle(String css)
    {
        setStyle(css);
    }

    /** The text of the link that addIcon opened, then closes the link. */
    public void appendLink(String text)
    {
        appendText(text);
        endLink();
    }

    /** Starts a span: the style set last (or set next) applies to every text until endSpan. */
    public void beginSpan()
    {
        spanOpen = true;
        spanStyle = pendingStyle;
    }

    public void endSpan()
    {
        spanOpen = false;
        spanStyle = -1;
        pendingStyle = -1;
    }

    /** Applies the style set last to the open block, whatever it already holds. */
    public void doLegacyInlineStyle()
    {
        if (pendingStyle >= 0 && searchBuffer.token != null)
        {
            styleBlock(searchBuffer);
        }
    }

    /** Opens a block for an element (tag) with optional CSS. */
    public void openTag(String tag, String css)
    {
        if (css != null)
        {
            setStyle(css);
        }
        openNode(T_BLOCK);
    }

    /** Closes the open span, else the open link, else the innermost open block. */
    public void closeTag()
    {
        if (spanOpen)
        {
            endSpan();
        }
        else if (openLink >= 0)
        {
            endLink();
        }
        else
        {
            closeNode();
        }
    }

    /** A hidden field given as bytes: name, value and the form id. */
    public void addHidden(byte[] name, Object unused, byte[] value, int form)
    {
        addHidden(form, str(name), null, str(value));
    }

    /**
     * A text field: form, name, label, value, width, the y it is placed at (unused: the layout
     * places it), maximum length, rows, input mode and four layout bits (password, disabled,
     * new line before, new line after).
     */
    public void addTextField(int form, byte[] name, byte[] label, byte[] value, int fieldWidth, int y,
                             int maxLength, int rows, int inputMode, boolean password, boolean disabled,
                             boolean lineBefore, boolean lineAfter)
    {
        if (lineBefore)
        {
            newLine();
        }
        byte[] t = field(T_INPUT, form, str(name), str(value), label == null ? null : str(label));
        t = withInt(t, K_MAXLEN, maxLength);
        t = withInt(t, K_ROWS, Math.max(rows, 1));
        t = withInt(t, K_MODE, inputMode);
        t = withInt(t, K_FLAGS, (disabled ? 2 : 0) | (password ? 8 : 0));
        t = withInt(t, K_WIDTH, fieldWidth);
        searchBuffer.add(t);
        fieldValues.put(t, str(value));
        if (lineAfter)
        {
            newLine();
        }
    }

    /**
     * The folder field of the save forms (type 2), the same field as the 11-argument
     * addTextField of the batch form: form, name, label, value, maximum length, width, y, type
     * and input mode.
     */
    public void addOption(int form, byte[] name, byte[] name2, byte[] label, byte[] value, Object unused,
                          int maxLength, int fieldWidth, int y, int type, int inputMode)
    {
        addTextField(form, name, name2, label, value, unused, maxLength, fieldWidth, y, type, inputMode);
    }

    /** Applies the parser's text state (font style bits and size) to what follows. */
    public void setState(DocumentState state)
    {
        if (state == null)
        {
            stateStyle = -1;
            return;
        }
        stateStyle = state.style;
    }

    /** WML variable defaults of the request: names not set yet take these values. */
    public void setDefaults(Hashtable defaults)
    {
        if (defaults == null)
        {
            return;
        }
        java.util.Enumeration e = defaults.keys();
        while (e.hasMoreElements())
        {
            Object name = e.nextElement();
            if (sessionVars.get(name) == null)
            {
                sessionVars.put(name, defaults.get(name));
            }
        }
    }

    /**
     * An automatic refresh, "t:arf" seconds ";" url: the page is redirected to url after the
     * given seconds (redirectTag holds the link, redirectInfo the delay and the refresh task
     * waiting for it).
     */
    public void setContent(String tag)
    {
        if (tag == null || !tag.startsWith("t:arf"))
        {
            return;
        }
        int semi = tag.indexOf(';');
        int seconds = 0;
        try
        {
            seconds = Integer.parseInt(tag.substring(5, semi < 0 ? tag.length() : semi).trim());
        }
        catch (NumberFormatException e)
        {
            seconds = 0;
        }
        String target = semi < 0 ? url : tag.substring(semi + 1);
        if (target == null || target.length() == 0 || "null".equals(target))
        {
            target = url;
        }
        int id = addLink(toUtf8(target), 0, 0, null, null);
        redirectTag = withInt(withString(new byte[] {T_LINK, 0}, K_URL, target), K_LINK, id);
        redirectInfo = new Object[] {new Integer(seconds), null};
    }

    /**
     * The request of a link token (the layout of PageLoader.buildRequest): its url, charset and
     * variables, a POST when the link posts; kind is the request code, kept as the kind of page
     * to open it in.
     */
    public Object[] getAttributes(byte[] tag, int kind)
    {
        int id = PageNode.readInt(tag, K_LINK, 0);
        String target = PageNode.findString(tag, K_URL, 0);
        Object[] link = linkAt(id);
        Vector vars = link == null ? new Vector() : (Vector)link[4];
        String[] names = new String[vars.size()];
        String[] values = new String[vars.size()];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = ((String[])vars.elementAt(i))[0];
            values[i] = substituteVars(((String[])vars.elementAt(i))[1]);
        }
        boolean post = link != null && ((Integer)link[1]).intValue() == 1;
        return PageLoader.buildRequest(target == null ? linkUrl(id) : target, kind, 0, link == null ? null : (String)link[3], null,
                0, post ? 0 : -1, names.length == 0 ? null : names, names.length == 0 ? null : values, null, null, null);
    }

    /** Focuses the n-th focusable element of the page (0 the first) and scrolls to it. */
    public void selectArea(int n)
    {
        PageNode[] state = new PageNode[] {root};
        int[] index = new int[] {-1};
        for (int i = 0; search(root, FOCUSABLE, null, state, index, 1) != null; i++)
        {
            if (i == n)
            {
                select(state[0], index[0], 0);
                return;
            }
        }
    }

    /** Keeps the scroll inside the content and the focus inside the view (after a jump). */
    public void normalize()
    {
        clampScroll();
        if (currentItem != null && selectedIndex >= 0 && selectedIndex < currentItem.count)
        {
            int y = currentItem.yPositions[selectedIndex];
            if (y >= originY && y < originY + viewSize)
            {
                return;
            }
        }
        currentItem = null;
        selectedIndex = -1;
        focusFirst();
        ++revision;
    }

    /**
     * Activates element in tab item: a check box or radio button toggles, a select takes its next
     * option, a text field opens the text box; a link, a submit button or an item of the page is
     * followed (the link's URL with its variables, or the form's action with the form values).
     * False when the element leads nowhere.
     */
    public boolean open(BrowseItem item, byte[] element)
    {
        String target;
        Vector vars = null;
        if (element[0] == T_INPUT && (flagsOf(element) & 16) != 0)
        {
            // the folder field of a save form: the folder chooser puts the chosen folder in it
            BrowserScreen.getInstance().handleSave(this);
            return true;
        }
        switch (element[0])
        {
            case T_CHECK:
            case T_RADIO:
                toggle(element);
                return true;
            case T_SELECT:
                nextOption(element);
                return true;
            case T_INPUT:
                edit(element);
                return true;
            default:
                break;
        }
        Object[] link;
        if (element[0] == T_BUTTON)
        {
            // the form's fields and the button itself
            link = linkAt(PageNode.readInt(element, K_FORM, 0));
            target = link != null ? (String)link[0] : url;
            String[][] v = formValues(false);
            vars = new Vector();
            for (int i = 0; i < v[0].length; i++)
            {
                vars.addElement(new String[] {v[0][i], v[1][i]});
            }
            vars.addElement(new String[] {PageNode.findString(element, K_NAME, 0), PageNode.findString(element, K_VALUE, 0)});
        }
        else
        {
            // a link with its variables (WML postfield/setvar)
            link = linkAt(PageNode.readInt(element, K_LINK, 0));
            target = PageNode.findString(element, K_URL, 0);
            if (target == null && link != null)
            {
                target = (String)link[0];
            }
            if (link != null)
            {
                vars = (Vector)link[4];
            }
        }
        if (target == null || target.length() == 0)
        {
            return false;
        }
        Vector names = new Vector();
        Vector params = new Vector();
        boolean files = false;
        for (int i = 0; vars != null && i < vars.size(); i++)
        {
            String[] pair = (String[])vars.elementAt(i);
            if (pair[0] == null || pair[0].length() == 0 || "confirm".equals(pair[0]) || pair[0].startsWith("wml:"))
            {
                continue;
            }
            String value = pair[1] == null ? "" : substituteVars(pair[1]);
            if (upload != null && value.startsWith("file|"))
            {
                value = upload.queueUpload(value.substring(5));
            }
            files |= value.startsWith("file|");
            names.addElement(pair[0]);
            params.addElement(value);
        }
        if (files && upload == null && CacheRequest.serverInfo != null)
        {
            // the files go to the upload server in chunks first: the controller hands
            // itself to handle, which submits the form again with it
            uploadItem = item;
            new DownloadController(BrowserScreen.getInstance(), this);
            return true;
        }
        String[] n = new String[names.size()];
        String[] v = new String[params.size()];
        names.copyInto(n);
        params.copyInto(v);
        boolean post = link != null && ((Integer)link[1]).intValue() == 1;
        String linkCharset = link == null || ((String)link[3]).length() == 0 ? null : (String)link[3];
        // a GET sends the values in the query (form type -1), a POST urlencoded (0) or, with a
        // file to upload, as multipart (1); the request opens in item with this page as the one
        // it comes from (ext: actions read the form values from it)
        Object[] request = PageLoader.buildRequest(target, -1, 0, linkCharset, null, 0, post ? (files ? 1 : 0) : -1,
                n.length == 0 ? null : n, n.length == 0 ? null : v, null, null, null);
        request[11] = upload;
        BrowserScreen.getInstance().dispatchRequest(request, PageLoader.load(item, this, 10, PageLoader.getMode(-1)));
        return true;
    }

    /** Selects the option after the selected one of a select (the first after the last). */
    private void nextOption(byte[] select)
    {
        Vector options = optionsOf(select);
        int selected = -1;
        for (int i = 0; i < options.size(); i++)
        {
            if (Boolean.TRUE.equals(fieldValues.get(options.elementAt(i))))
            {
                selected = i;
            }
            fieldValues.put(options.elementAt(i), Boolean.FALSE);
        }
        if (options.size() > 0)
        {
            fieldValues.put(options.elementAt((selected + 1) % options.size()), Boolean.TRUE);
        }
        ++revision;
    }

    /**
     * Opens the text box for a text field; the screen's OK command puts the text back through
     * setText, its cancel command leaves the field as it was.
     */
    private void edit(byte[] input)
    {
        BrowserScreen screen = BrowserScreen.getInstance();
        String value = (String)fieldValues.get(input);
        String label = PageNode.findString(input, K_LABEL, 0);
        int max = PageNode.readInt(input, K_MAXLEN, 0);
        max = max > 0 ? max : 1024;
        if (value != null && value.length() > max)
        {
            value = value.substring(0, max);
        }
        TextBox box = new TextBox(label != null ? label : PageNode.findString(input, K_NAME, 0), value, max,
                (flagsOf(input) & 8) != 0 ? TextField.PASSWORD : TextField.ANY);
        box.addCommand(screen.okCommand);
        box.addCommand(screen.cancelCommand2);
        box.setCommandListener(screen);
        screen.display.setCurrent(box);
    }

    /** Replaces the WML variables $name and $(name) of s by their values. */
    private static String substituteVars(String s)
    {
        int dollar = s.indexOf('$');
        if (dollar < 0)
        {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < s.length())
        {
            char c = s.charAt(i);
            if (c != '$' || i + 1 >= s.length())
            {
                sb.append(c);
                i++;
                continue;
            }
            int start = i + 1;
            int end;
            String name;
            if (s.charAt(start) == '(')
            {
                end = s.indexOf(')', start);
                end = end < 0 ? s.length() : end;
                name = s.substring(start + 1, end);
                end++;
            }
            else
            {
                end = start;
                while (end < s.length() && (Character.isDigit(s.charAt(end)) || Character.isLowerCase(s.charAt(end))
                        || Character.isUpperCase(s.charAt(end)) || s.charAt(end) == '_'))
                {
                    end++;
                }
                name = s.substring(start, end);
            }
            Object value = sessionVars.get(name);
            sb.append(value == null ? "" : value.toString());
            i = Math.max(end, start);
        }
        return sb.toString();
    }

    /** Marks the page with a load state before it is fetched again (1 = reloading). */
    public void mark(String pageUrl, byte state)
    {
        status = state;
        finished = false;
        ++revision;
    }

    /** Fetches pageUrl again into this page in tab item. */
    public void load(String pageUrl, BrowserScreen screen, BrowseItem item)
    {
        CacheRequest request = new CacheRequest(screen, item, this, pageUrl, 0, null, null, null, null, null,
                getCharset(), null, 0);
        item.setRequest(request);
        request.start();
    }

    /**
     * Submits the focused form button with the upload controller: each file value becomes the
     * controller's upload:// reference and the request carries the controller (requestArgs[11]),
     * which sends the files in chunks before the form is posted.
     */
    public void handle(DownloadController controller)
    {
        upload = controller;
        open(uploadItem, getFocusedElement());
        upload = null;
    }

    /** The bookmark view that serves this page (favourites panel). */
    public void setNavigator(BookmarkPage bookmarks)
    {
        navigator = bookmarks;
    }

    // =====================================================================================
    // writing and reading
    // =====================================================================================

    /** Writes the page in the page format; false when the stream fails. */
    public boolean writeTo(DataOutputStream out)
    {
        try
        {
            out.writeInt(MAGIC);
            out.writeUTF(url == null ? "" : url);
            out.writeUTF(title == null ? "" : title);
            out.writeInt(flags);
            out.writeInt(pageType);
            out.writeInt(textColor);
            out.writeInt(linkColor);
            out.writeInt(backgroundColor);
            out.writeShort(links.size());
            for (int i = 0; i < links.size(); i++)
            {
                Object[] link = (Object[])links.elementAt(i);
                out.writeUTF((String)link[0]);
                out.writeByte(((Integer)link[1]).intValue());
                out.writeInt(((Integer)link[2]).intValue());
                out.writeUTF((String)link[3]);
                Vector vars = (Vector)link[4];
                out.writeShort(vars.size());
                for (int k = 0; k < vars.size(); k++)
                {
                    String[] pair = (String[])vars.elementAt(k);
                    out.writeUTF(pair[0]);
                    out.writeUTF(pair[1] == null ? "" : pair[1]);
                }
            }
            out.writeShort(styles.size());
            for (int i = 0; i < styles.size(); i++)
            {
                int[] set = (int[])styles.elementAt(i);
                out.writeShort(set.length >> 1);
                for (int k = 0; k + 1 < set.length; k += 2)
                {
                    out.writeByte(set[k]);
                    out.writeInt(set[k + 1]);
                }
            }
            Vector flat = new Vector();
            flatten(root, flat);
            out.writeInt(flat.size());
            for (int i = 0; i < flat.size(); i++)
            {
                byte[] t = (byte[])flat.elementAt(i);
                out.writeShort(t.length);
                out.write(t);
            }
            out.flush();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /** Tokens of the tree in document order, with the current field values and END tokens. */
    private void flatten(PageNode node, Vector flat)
    {
        for (int i = 0; i < node.count; i++)
        {
            Object e = node.elements[i];
            if (e instanceof PageNode)
            {
                flat.addElement(((PageNode)e).token);
                flatten((PageNode)e, flat);
                flat.addElement(new byte[] {T_END, 0});
                continue;
            }
            byte[] t = (byte[])e;
            Object value = fieldValues.get(t);
            if (value instanceof String)
            {
                t = withString(without(t, K_VALUE), K_VALUE, (String)value);
            }
            else if (value instanceof Boolean)
            {
                int f = flagsOf(t);
                t = withInt(without(t, K_FLAGS), K_FLAGS, ((Boolean)value).booleanValue() ? f | 1 : f & ~1);
            }
            if (t[0] == T_WORDS)
            {
                t = without(t, K_WORDS);
            }
            flat.addElement(t);
        }
    }

    /** Reads a page in the page format (replacing the content). */
    public void read(DataInputStream in) throws IOException
    {
        if (in.readInt() != MAGIC)
        {
            throw new IOException("page format");
        }
        clearPage();
        url = emptyToNull(in.readUTF());
        title = emptyToNull(in.readUTF());
        flags = in.readInt();
        setPageType(in.readInt());
        textColor = in.readInt();
        linkColor = in.readInt();
        backgroundColor = in.readInt();
        int n = in.readShort();
        for (int i = 0; i < n; i++)
        {
            Object[] link = new Object[] {in.readUTF(), new Integer(in.readByte()), new Integer(in.readInt()), in.readUTF(), new Vector()};
            int vars = in.readShort();
            for (int k = 0; k < vars; k++)
            {
                ((Vector)link[4]).addElement(new String[] {in.readUTF(), in.readUTF()});
            }
            links.addElement(link);
        }
        n = in.readShort();
        for (int i = 0; i < n; i++)
        {
            int[] set = new int[in.readShort() << 1];
            for (int k = 0; k < set.length; k += 2)
            {
                set[k] = in.readByte() & 0xff;
                set[k + 1] = in.readInt();
            }
            styles.addElement(set);
        }
        n = in.readInt();
        for (int i = 0; i < n; i++)
        {
            byte[] t = new byte[in.readUnsignedShort()];
            in.readFully(t);
            addToken(t);
        }
        searchBuffer = root;
        finished = true;
    }

    /** Adds a read token to the tree (container tokens open nodes, END closes them). */
    private void addToken(byte[] t)
    {
        switch (t[0])
        {
            case T_BLOCK:
            case T_TABLE:
            case T_ROW:
            case T_CELL:
            {
                PageNode node = new PageNode(t, searchBuffer);
                searchBuffer.add(node);
                searchBuffer = node;
                return;
            }
            case T_END:
                closeNode();
                return;
            case T_WORDS:
                wordBounds.addElement(PageNode.splitWords(PageNode.getText(t, this)));
                t = withInt(t, K_WORDS, wordBounds.size() - 1);
                break;
            case T_IMAGE:
                images.addElement(null);
                t = withInt(without(t, K_ITEM), K_ITEM, images.size() - 1);
                break;
            case T_INPUT:
            case T_HIDDEN:
                fieldValues.put(t, StringNull(PageNode.findString(t, K_VALUE, 0)));
                break;
            case T_CHECK:
            case T_RADIO:
            case T_OPTION:
                fieldValues.put(t, (flagsOf(t) & 1) != 0
                        ? Boolean.TRUE : Boolean.FALSE);
                break;
            default:
                break;
        }
        searchBuffer.add(t);
    }

    private static String StringNull(String s)
    {
        return s == null ? "" : s;
    }

    private static String emptyToNull(String s)
    {
        return s.length() == 0 ? null : s;
    }

    /** Session restore: the page and its focused element (the caller adds scroll and time). */
    public boolean writeState(DataOutputStream out)
    {
        if (!writeTo(out))
        {
            return false;
        }
        try
        {
            int[] counter = new int[] {0};
            out.writeInt(currentItem == null || selectedIndex < 0 ? -1 : ordinal(root, counter));
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /** Reads what writeState wrote; false when it cannot be read. */
    public boolean readState(DataInputStream in)
    {
        try
        {
            read(in);
            int focus = in.readInt();
            if (focus >= 0)
            {
                focusOrdinal(root, new int[] {focus});
            }
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /** Document-order number of the focused element (counter counts the elements passed). */
    private int ordinal(PageNode node, int[] counter)
    {
        for (int i = 0; i < node.count; i++)
        {
            if (node == currentItem && i == selectedIndex)
            {
                return counter[0];
            }
            counter[0]++;
            if (node.elements[i] instanceof PageNode)
            {
                int found = ordinal((PageNode)node.elements[i], counter);
                if (found >= 0)
                {
                    return found;
                }
            }
        }
        return -1;
    }

    /** Focuses the element whose document-order number is left[0]. */
    private boolean focusOrdinal(PageNode node, int[] left)
    {
        for (int i = 0; i < node.count; i++)
        {
            if (left[0]-- == 0)
            {
                currentItem = node;
                selectedIndex = i;
                return true;
            }
            if (node.elements[i] instanceof PageNode && focusOrdinal((PageNode)node.elements[i], left))
            {
                return true;
            }
        }
        return false;
    }

    /** The cache record's trailer: the scroll position and the images loaded so far. */
    public boolean writeExtra(DataOutputStream out)
    {
        try
        {
            out.writeInt(originY);
            out.writeShort(images.size());
            for (int i = 0; i < images.size(); i++)
            {
                Object data = images.elementAt(i);
                if (data instanceof byte[])
                {
                    out.writeInt(((byte[])data).length);
                    out.write((byte[])data);
                }
                else
                {
                    out.writeInt(-1);
                }
            }
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /** Reads the trailer that writeExtra wrote. */
    public void readExtra(DataInputStream in) throws IOException
    {
        lastScrollY = (short)in.readInt();
        int n = in.readShort();
        for (int i = 0; i < n; i++)
        {
            int len = in.readInt();
            byte[] data = null;
            if (len >= 0)
            {
                data = new byte[len];
                in.readFully(data);
            }
            if (i < images.size())
            {
                images.setElementAt(data, i);
                decodedImages.remove(new Integer(i));
            }
        }
    }

    /** Drops the cache record of the page. */
    public void clearRecord()
    {
        recordId = -1;
        recordSize = 0;
    }

    // =====================================================================================
    // token bytes
    // =====================================================================================

    /**
     * A new token of type: its font style byte is the page's (or the parser state's), changed by
     * the font rules of the open blocks (outermost first) and of the style set last.
     */
    private byte[] token(byte type)
    {
        int style = stateStyle >= 0 ? stateStyle : pageStyle | (font << 3);
        Vector open = new Vector();
        for (PageNode n = searchBuffer; n != null && n.token != null; n = n.parent)
        {
            open.insertElementAt(n.token, 0);
        }
        for (int i = 0; i < open.size(); i++)
        {
            style = fontRules(PageNode.findIndex((byte[])open.elementAt(i)), style);
        }
        byte[] t = new byte[] {type, (byte)style};
        if (pendingGap > 0 && type != T_LINK && type != T_LINK_END)
        {
            t = withInt(t, K_GAP, pendingGap);
            pendingGap = 0;
        }
        if (pendingRowGap > 0 && type == T_BLOCK)
        {
            t = withInt(t, K_ROW_GAP, pendingRowGap);
            pendingRowGap = 0;
        }
        if (pendingStyle < 0 && spanStyle >= 0)
        {
            pendingStyle = spanStyle;
        }
        if (pendingStyle >= 0 && type != T_LINK_END && type != T_BREAK)
        {
            t[1] = (byte)fontRules(pendingStyle, style);
            t = withInt(t, K_ATTR, pendingStyle);
            if (type != T_LINK)
            {
                pendingStyle = -1;
            }
        }
        return t;
    }

    /** Style byte changed by the font rules (ids 11 style bits, 12 size) of attribute set set. */
    private int fontRules(int set, int style)
    {
        if (set < 0 || set >= styles.size())
        {
            return style;
        }
        int[] rules = (int[])styles.elementAt(set);
        // from the last pair back, so that the first rule for an id wins
        for (int k = (rules.length & ~1) - 2; k >= 0; k -= 2)
        {
            if (rules[k] == 11)
            {
                style |= rules[k + 1] & 7;
            }
            else if (rules[k] == 12)
            {
                style = (style & 7) | (rules[k + 1] << 3);
            }
        }
        return style;
    }

    /** The flags field of a token (0 when it has none). */
    private static int flagsOf(byte[] t)
    {
        return Math.max(0, PageNode.readInt(t, K_FLAGS, 0));
    }

    static byte[] withInt(byte[] t, int key, int value)
    {
        byte[] r = new byte[t.length + 7];
        System.arraycopy(t, 0, r, 0, t.length);
        int p = t.length;
        r[p] = (byte)key;
        r[p + 1] = 0;
        r[p + 2] = 4;
        r[p + 3] = (byte)(value >> 24);
        r[p + 4] = (byte)(value >> 16);
        r[p + 5] = (byte)(value >> 8);
        r[p + 6] = (byte)value;
        return r;
    }

    static byte[] withString(byte[] t, int key, String value)
    {
        byte[] v = toUtf8(value);
        byte[] r = new byte[t.length + 3 + v.length];
        System.arraycopy(t, 0, r, 0, t.length);
        int p = t.length;
        r[p] = (byte)key;
        r[p + 1] = (byte)(v.length >> 8);
        r[p + 2] = (byte)v.length;
        System.arraycopy(v, 0, r, p + 3, v.length);
        return r;
    }

    /** The token without field key. */
    static byte[] without(byte[] t, int key)
    {
        int p = PageNode.fieldOffset(t, key, 0);
        if (p < 0)
        {
            return t;
        }
        int len = PageNode.fieldLength(t, p);
        byte[] r = new byte[t.length - 3 - len];
        System.arraycopy(t, 0, r, 0, p - 3);
        System.arraycopy(t, p + len, r, p - 3, t.length - p - len);
        return r;
    }

    static byte[] toUtf8(String s)
    {
        if (s == null)
        {
            return new byte[0];
        }
        try
        {
            return s.getBytes("UTF-8");
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            return s.getBytes();
        }
    }

    static String utf8(byte[] b, int off, int len)
    {
        try
        {
            return new String(b, off, len, "UTF-8");
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            return new String(b, off, len);
        }
    }

    private static String str(byte[] b)
    {
        return b == null ? "" : utf8(b, 0, b.length);
    }
}
