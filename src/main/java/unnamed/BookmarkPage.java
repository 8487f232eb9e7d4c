/*
 * Keeps the bookmark tree in one static list of PageData entries and draws it as a page of rows,
 * one folder at a time. Entries are edited through generated form pages whose ext:bmk URLs tell
 * onCommand which form was submitted. Index 0 of the list is a placeholder that lookups, rendering
 * and storage skip; the other entries link to their folder through parentId, with -1 as the root.
 * Menus and soft keys reach handleAction, handleEvent and onCommand; changes are saved through
 * persist into settings storage, and openFolder or openCurrent redraws the page. The class runs
 * either standalone on a page (mode 4) or inside a BrowseItem, and getView, getPage, openPage and
 * flushPage pick the right target; static methods import, export and list the stored entries.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class BookmarkPage extends BaseScreen {
    /**
     * Left soft key on every form page; onCommand reads the submitted fields and tells the forms
     * apart by page URL.
     */
    private Command2 addCommand = null;
    private Command2 cancelCommand = null;
    /**
     * Created only in mode 2, where it takes the root command's place and opens the selected row.
     */
    private Command2 closeCommand = null;
    /**
     * Set by persist; finishAction then calls refreshFavorPanel on the screen.
     */
    private boolean dirty = false;
    /**
     * Shared by all instances. Index 0 is a placeholder: findById, childrenOf, render and
     * writeRecords start at 1, and render reuses it as the '..' link when a folder is open.
     */
    public static Vector bookmarks = new Vector();
    /**
     * Last id handed out; new entries pre-increment it, so with maxId 7 the next entry gets 8.
     * loadAll and commitImport reset it from storage or the import.
     */
    private static short maxId = (short) 1;
    /**
     * 4 runs standalone on a page with its own screen menu; 2 shows close and back commands
     * without a menu; any other value uses the menu with back.
     */
    private int mode = 0;
    private Menu menu = null;
    /**
     * Focus policy read by render: -1 or 0 restore the recorded row and scroll offset, 1 leaves
     * the default selection. Written by updateState.
     */
    private byte pendingState = (byte) 0;
    /**
     * Guards loadBookmarksOnce so the list is read from storage only once.
     */
    public static boolean loaded = false;
    /**
     * Cleared by the first attachTo call that recognizes a bookmark page.
     */
    private static boolean firstOpen = true;
    /**
     * UTF-8 text collected by importText until commitImport parses it.
     */
    private static StringBuffer pendingData = null;

    /**
     * The two-argument form uses mode 2.
     */
    public BookmarkPage(BrowserScreen screen, BrowseItem browser) {
        this(screen, browser, 2);
    }

    public BookmarkPage(BrowserScreen screen, BrowseItem browser, int mode) {
        super(screen, browser);
        this.mode = mode;
        this.rootCommand = new Command2(StringTable.getString(0), (short) -1);
        this.backCommand = new Command2(StringTable.getString(5), (short) -1);
        this.addCommand = new Command2(StringTable.getString(19), (short) -1);
        this.cancelCommand = new Command2(StringTable.getString(5), (short) -1);
        // Mode 4 binds the root command with no partner, which bindCommand turns into the screen's
        // bookmark button.
        if (mode == 4) {
            createMenu();
            bindCommand(this.rootCommand, null);
        } else if (mode != 2) {
            createMenu();
            bindCommand(this.rootCommand, this.backCommand);
        } else {
            this.closeCommand = new Command2(StringTable.getString(22), (short) -1);
            bindCommand(this.closeCommand, this.backCommand);
        }

        BookmarkPage self = this;
        // The row popup is built in every mode; its bytes match handleEvent's cases, for example 6
        // opens the row in a new tab and 12 deletes it.
        this.menu = new Menu(10, -120, self.screen, (byte) 0);
        self.menu.addItem(StringTable.getString(28), (byte) 6, null);
        self.menu.addItem(StringTable.getString(9), (byte) 11, null);
        self.menu.addItem(StringTable.getString(13), (byte) 12, null);
        self.menu.addItem(StringTable.getString(10), (byte) 13, null);
        self.menu.addItem(StringTable.getString(11), (byte) 14, null);
        // An item with byte 0 is a submenu parent; the next two items pass it as their parent.
        PageData rootEntry = self.menu.addItem(StringTable.getString(32), (byte) 0, null);
        self.menu.addItem(StringTable.getString(361), (byte) 8, rootEntry);
        self.menu.addItem(StringTable.getString(362), (byte) 9, rootEntry);
        self.menu.addItem(StringTable.getString(33), (byte) 35, null);
    }

    /**
     * Only mode 4 counts as standalone; the accessors below branch on this.
     */
    private final boolean isStandalone() {
        if (this.mode == 4) {
            return true;
        }
        return false;
    }

    /**
     * Standalone: the screen's back item is bound directly on the active page, bypassing the
     * superclass, and a root command paired with nothing or with the bookmark button is paired
     * with the bookmark button. Embedded: commands go to the browser, and nothing happens when it
     * is null.
     */
    public final void bindCommand(Command2 command, Command2 other) {
        if (isStandalone()) {
            if (command == this.screen.backItem) {
                getView().bindCommands(command, other);
                return;
            }
            if (command == this.rootCommand && (other == null || other == this.screen.bookmarkButton)) {
                other = this.screen.bookmarkButton;
            }
            super.bindCommand(command, other);
        } else if (this.browser != null) {
            this.browser.setCommands(command, other);
        }
    }

    /**
     * Standalone uses the screenMenu built by createMenu; embedded uses the browser's menu.
     */
    private final Menu getMenu() {
        if (isStandalone()) {
            return this.screenMenu;
        }
        return this.browser.menu;
    }

    private final BrowseItem getView() {
        if (isStandalone()) {
            return this.screen.getActivePage();
        }
        return this.browser;
    }

    /**
     * Standalone reads the page this instance was attached to; embedded reads the browser's
     * current page.
     */
    private WebPage getPage() {
        if (isStandalone()) {
            return this.currentPage;
        }
        return getView().getCurrentPage();
    }

    /**
     * Standalone reuses the attached page and counts the reopen in openCount; embedded starts a
     * fresh page that flushPage later pushes onto the browser.
     */
    private final WebPage openPage() {
        if (isStandalone()) {
            this.currentPage.openCount++;
            return this.currentPage;
        }
        return WebPage.create();
    }

    /**
     * Pairs with openPage: only an embedded fresh page needs pushing, because the standalone page
     * is already shown.
     */
    private final void flushPage(WebPage page) {
        if (!isStandalone()) {
            this.browser.pushPage(page);
        }
    }

    /**
     * Clears the standalone page and sizes it below the icon slot before new content is written;
     * embedded pages are fresh and skip this.
     */
    private final void syncPage() {
        if (isStandalone() && this.currentPage != null) {
            this.currentPage.resetLayout(true);
            this.currentPage.clear();
            this.currentPage.layoutFlags |= 6;
            this.currentPage.setMode(9);
            this.currentPage.setViewport(BrowserScreen.sIconSlot, BrowserScreen.screenWidth, BrowserScreen.viewHeight - BrowserScreen.sIconSlot);
            this.currentPage.setSize(BrowserScreen.lastWidth, BrowserScreen.viewHeight - this.currentPage.headerHeight);
            this.currentPage.layout();
        }
    }

    /**
     * Records where focus should return after the next redraw. Actions 11, 21, 22, 1 and 15 (an
     * edit or add form, entering a folder, the move list) set state 1; 13, 14, 12, 2 and 3 set 0.
     * Both kinds record the selected row's hash and the scroll offset. Keys -7, -6 and -1 only set
     * -1 and keep the position recorded earlier, so cancelling a form restores the row it was
     * opened from. Any other code changes nothing.
     */
    private void updateState(int action) {
        PageData selected = null;
        // Action 12 skips reading the selection, so the sibling focus chosen by the delete handler
        // is not overwritten.
        if (action != 12) {
            selected = getSelected();
        }
        if (!(action == 11 || action == 21 || action == 22 || action == 1 || action == 13 || action == 14 || action == 12 || action == 15 || action == 2 || action == 3)) {
            if (action == -7 || action == -6 || action == -1) {
                this.pendingState = (byte) -1;
                return;
            }
            return;
        } else if (action == 11 || action == 21 || action == 22 || action == 1 || action == 53 || action == 15) {
            this.pendingState = (byte) 1;
        } else {
            this.pendingState = (byte) 0;
        }
        if (selected != null) {
            this.focusHash = selected.hashCode();
        }
        this.pendingFocus = this.currentPage.originY;
    }

    /**
     * Only an embedded page is closed; a standalone page stays on screen.
     */
    private final void closeView() {
        if (!isStandalone()) {
            this.browser.closePage();
        }
    }

    public final void showPage(WebPage page) {
        openPath(page, "/", (short) -1);
    }

    /**
     * Synchronized, together with the static flag, so the list loads once; the view starts at the
     * root.
     */
    public final synchronized void loadBookmarksOnce() {
        if (!loaded) {
            this.selectedId = (short) -1;
            loadAll();
            loaded = true;
        }
    }

    /**
     * Writes one row per entry whose parentId equals selectedId, in list order, through
     * NaviDataManager.addBookmarkRow, then chooses the selected row. A row whose hash matches
     * focusHash is selected when pendingState allows it, and the recorded scroll offset is
     * restored. Without a match the first row is chosen, or row 1 inside a folder so that the '..'
     * link is skipped.
     */
    public final void render(WebPage page) {
        boolean editing;
        page.drawFlags |= 5;
        // Edit mode is opened only when bit 32 of the page flags is clear, and it is closed the
        // same way at the end.
        if (!BitFlags.isSet(page.flags, 32)) {
            editing = true;
        } else {
            editing = false;
        }
        BrowserScreen.getInstance().getSettings();
        if (editing) {
            page.startEdit(true);
        }
        int size = bookmarks.size();
        int m = 0;
        if (this.selectedId != (short) -1) {
            // entry 0 is the ".." link leading to the parent folder
            PageData current = (PageData) bookmarks.elementAt(0);
            // Example: inside folder 9 whose parent is 4, the link gets id 4 and parentId 9 and is
            // flagged as a folder (bit 1) with bit 2. Activating it therefore opens folder 4, and
            // the link cannot be edited, deleted or moved. The open folder must still be in the
            // list.
            current.id = findById(this.selectedId).parentId;
            current.parentId = this.selectedId;
            current.flags = (byte) 3;
            m++;
            NaviDataManager.addBookmarkRow(page, 0, 0);
        }
        page.currentItem = page.searchBuffer;
        // m numbers the rows shown, counting the '..' row when it was added.
        for (int i = 1; i < size; i++) {
            PageData data = (PageData) bookmarks.elementAt(i);
            int hash = data.hashCode();
            if (data.parentId == this.selectedId) {
                NaviDataManager.addBookmarkRow(page, i, m++);
                // The focus hash is used once and then cleared, so later redraws fall back to the
                // default selection.
                if (this.focusHash == hash && (this.pendingState == (byte) -1 || this.pendingState == (byte) 0)) {
                    page.currentItem = page.searchBuffer;
                    page.selectedIndex = page.searchBuffer.count - 1;
                    this.focusHash = -1;
                }
            }
        }
        if (this.selectedId == (short) -1) {
            // At the root only, an extra link labelled with string 27 is appended after the
            // entries; the screen menu uses the same label for action 5.
            page.addLink(page.addLink(AddressUtil.toBytes("ext:e:u:bsc"), 1, 0, null, null), null, StringTable.getString(27), page.textColor);
        }
        if (this.pendingFocus != -1 && page.currentItem != null && page.selectedIndex != -1
                && (this.pendingState == (byte) -1 || this.pendingState == (byte) 0)) {
            page.scrollTarget = page.originY = this.pendingFocus;
            this.pendingFocus = -1;
        }
        // Fallback when no row matched the recorded focus.
        if (page.currentItem != null && page.selectedIndex == -1) {
            if (page.currentItem.count > 1 && this.selectedId != (short) -1) {
                page.anchorIndex = 1;
                page.selectedIndex = 1;
            } else {
                page.anchorIndex = 0;
                page.selectedIndex = 0;
            }
        }
        if (editing) {
            page.endEdit(true);
            page.select(page.currentItem, page.selectedIndex, 0);
        }
    }

    /**
     * Sets the path and folder before rendering. The title shows the path only inside a folder.
     * Errors while building the page are dropped, which leaves it partly drawn.
     */
    private void openPath(WebPage page, String path, short id) {
        syncPage();
        this.currentPath = path;
        this.selectedId = id;
        try {
            page.setUrl("ext:bmk");
            page.setTitle(StringUtil.format(StringTable.getString(3), new StringBuffer().append(" ").append(this.selectedId == (short) -1 ? "" : this.currentPath).toString()));
            render(page);
        } catch (Exception e) {
        }
    }

    /**
     * Linear scan past the placeholder that returns the first entry with this id, or null.
     */
    private static PageData findById(int id) {
        Vector vector = bookmarks;
        int i = id;
        Vector vector2 = vector;
        int size = vector.size();
        for (int i2 = 1; i2 < size; i2++) {
            PageData entry = (PageData) vector2.elementAt(i2);
            if (entry.id == i) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns direct children only, in list order, or an empty array when there are none.
     */
    private static PageData[] childrenOf(int parentId) {
        int size = bookmarks.size();
        Vector vector = new Vector();
        for (int i = 1; i < size; i++) {
            PageData entry = (PageData) bookmarks.elementAt(i);
            if (entry.parentId == parentId) {
                vector.addElement(entry);
            }
        }
        PageData[] arr = new PageData[vector.size()];
        vector.copyInto(arr);
        return arr;
    }

    /**
     * Folder picker for the add-bookmark form: field cl, first option -1 for the root, then each
     * folder (bit 1 set). The open folder is preselected, so a new bookmark defaults to it.
     */
    private void writeCatalogs(WebPage page) {
        page.addSelect(0, "cl", page.textColor, false);
        page.addOption(StringTable.getString(24), "-1", false);
        int size = bookmarks.size();
        for (int i = 1; i < size; i++) {
            boolean selected = false;
            PageData other = (PageData) bookmarks.elementAt(i);
            if ((other.flags & 1) == 1) {
                if (other.id == this.selectedId) {
                    selected = true;
                }
                page.addOption(other.title, String.valueOf(other.id), selected);
            }
        }
        page.endSelect(0);
    }

    /**
     * Builds one of the entry forms. kind 0 adds a bookmark, 1 adds a folder, 2 edits a bookmark,
     * 3 edits a folder and 4 adds a bookmark flagged direct. The URL suffix names the form for
     * onCommand. Fields: n is the name; v is the address, shown as an input unless a non-empty
     * absolute URL is given, in which case it is hidden; cl is the folder, only when adding a
     * bookmark; i is the edited id; w=1 marks direct.
     */
    private void buildForm(WebPage page, int kind, String name, String value, int index) {
        syncPage();
        try {
            String suffix = null;
            String prefix = "ext:bmk";
            page.startEdit(true);
            boolean direct = false;
            switch (kind) {
                case 4:
                    // a bookmark flagged for direct connection, otherwise like case 0
                    direct = true;
                    kind = 0;
                // Case 4 falls through here after switching kind to 0.
                case 0:
                    page.setTitle(StringTable.getString(6));
                    page.appendChars(StringTable.getString(16).toCharArray());
                    suffix = "-add-bookmark";
                    break;
                case 1:
                    page.setTitle(StringTable.getString(7));
                    page.appendChars(StringTable.getString(7).toCharArray());
                    suffix = "-add-catalog";
                    break;
                case 2:
                    page.setTitle(StringTable.getString(20));
                    page.appendChars(StringTable.getString(17).toCharArray());
                    suffix = "-mod-bookmark";
                    break;
                case 3:
                    page.setTitle(StringTable.getString(21));
                    page.appendChars(StringTable.getString(15).toCharArray());
                    suffix = "-mod-catalog";
                    break;
                default:
                    break;
            }
            page.setUrl(new StringBuffer().append(prefix).append(suffix).toString());
            page.drawFlags |= 7;
            page.newLine();
            page.addInput(0, "n", null, name, null, page.textColor, 1, 1024, -1, 1, 0, false);
            if (kind == 0 || kind == 2) {
                // A given absolute URL is kept hidden, so the user edits only the name.
                if (StringUtil.isNotEmpty(value) && Encoder.isAbsoluteUrl(value)) {
                    page.addHidden(0, "v", null, value);
                } else {
                    page.appendChars(StringTable.getString(18).toCharArray());
                    page.newLine();
                    page.addInput(0, "v", null, value, null, page.textColor, 1, 1024, -1, 1, 0, false);
                }
                if (kind == 0) {
                    page.newLine();
                    page.appendChars(StringTable.getString(15).toCharArray());
                    page.newLine();
                    writeCatalogs(page);
                }
            }
            if (kind == 2 || kind == 3) {
                page.addHidden(0, "i", null, String.valueOf(index));
            }
            if (direct) {
                page.addHidden(0, "w", null, "1");
            }
            page.endEdit(true);
        } catch (Exception e) {
        }
    }

    /**
     * Opens the root, where selectedId -1 matches the top-level entries.
     */
    public final void showRootFolder() {
        openFolder((short) -1);
    }

    private void openCurrent() {
        openFolder(this.selectedId);
    }

    /**
     * Builds the path by walking parentIds up to the root and pushing titles, so they pop
     * root-first: folder B inside folder A gives "/A/B/". The walk stops early at a missing
     * parent. The page is then opened and rendered, pushed when embedded, and the commands for the
     * mode are bound again, because forms replace them with add and cancel.
     */
    private void openFolder(short id) {
        PageData parent;
        this.selectedId = id;
        short current = this.selectedId;
        String path = "/";
        Stack stack = new Stack();
        while (current != (short) -1 && (parent = findById(current)) != null) {
            stack.push(parent.title);
            current = parent.parentId;
        }
        while (stack.size() != 0) {
            path = new StringBuffer().append(path).append((String) stack.pop()).append("/").toString();
        }
        this.currentPath = path;
        BookmarkPage self = this;
        WebPage page = self.openPage();
        self.openPath(page, self.currentPath, self.selectedId);
        self.flushPage(page);
        if (self.isStandalone()) {
            self.bindCommand(self.rootCommand, null);
        } else if (self.mode != 2) {
            self.bindCommand(self.rootCommand, self.backCommand);
        } else {
            self.bindCommand(self.closeCommand, self.backCommand);
        }
        self.getView().refresh();
    }

    /**
     * Opens an add form (kind as in buildForm) with the add and cancel commands; onCommand handles
     * the submit.
     */
    public final void showForm(int kind, String name, String value) {
        WebPage page = openPage();
        buildForm(page, kind, name, value, -1);
        flushPage(page);
        bindCommand(this.addCommand, this.cancelCommand);
        page.refresh(true, -1);
    }

    /**
     * Returns true when parentId is an ancestor of childId at any depth, found by climbing parent
     * links until -1. childId and each ancestor on the way must be in the list.
     */
    private static boolean isDescendant(int parentId, int childId) {
        int i = childId;
        boolean found = false;
        PageData entry = findById(i);
        while (entry.parentId != -1) {
            if (entry.parentId == parentId) {
                found = true;
                break;
            }
            entry = findById(entry.parentId);
        }
        return found;
    }

    /**
     * Maps the selected row back to its entry. A token starting with byte 59 marks an entry row;
     * an int at WebPage.itemKey indexes page.items, and that item's first element is the list
     * index. Other rows, or an index outside the list, give null.
     */
    public final PageData getSelected() {
        WebPage wp = getPage();
        byte[] token = WebPage.getTokenBytes(wp.currentItem, wp.selectedIndex);
        if (token != null && token[0] == (byte) 59) {
            int i = PageNode.readInt(token, WebPage.itemKey, 0);
            Object[] source = (Object[]) wp.items.elementAt(i);
            i = ((Integer) source[0]).intValue();
            if (i < 0 || i >= bookmarks.size()) {
                return null;
            }
            return (PageData) bookmarks.elementAt(i);
        }
        return null;
    }

    /**
     * Draws one entry row into bounds {x, y, width, height}. The token holds the list index and a
     * row number whose parity picks one of two alternating styles. Returns false when there is
     * nothing to draw.
     */
    public static final boolean paintItem(Painter painter, WebPage page, int[] bounds, Object token) {
        if (token == null) {
            return false;
        }
        Object[] params = (Object[]) token;
        int id = ((Integer) params[0]).intValue();
        int index = ((Integer) params[1]).intValue();
        PageData entry = (PageData) bookmarks.elementAt(id);
        if (bounds != null && entry != null) {
            int x = bounds[0];
            int y = bounds[1];
            int width = bounds[2];
            int height = bounds[3];
            if (!BrowseSettings.isLowRes()) {
                painter.setFontStyle(index % 2 == 0 ? BrowseSettings.labels[308] : BrowseSettings.labels[309]);
                painter.setClip(x, y, width, height);
            }
            // Centers a 15-pixel-high icon: a height of 25 gives y + 5.
            int startY = y + (height - 15 >> 1);
            Image image = null;
            // Folders with bit 2, such as the '..' link, use image 27; other folders use 26 and
            // bookmarks use 28.
            if ((entry.flags & 1) == 1) {
                if (BitFlags.isSet(entry.flags, 2)) {
                    image = BrowseSettings.getImage(27);
                } else {
                    image = BrowseSettings.getImage(26);
                }
            } else if ((entry.flags & 1) == 0) {
                image = BrowseSettings.getImage(28);
            }
            if (image != null) {
                painter.drawImage(image, BrowserScreen.getInstance().getIcon(), x, startY, 20, true);
            }
            painter.setFontStyle(BrowseSettings.labels[245]);
            if (StringUtil.isEmpty(entry.title)) {
                // An empty title is replaced in the entry itself with a space before drawing.
                entry.title = " ";
            }
            painter.setColor(page.textColor);
            // Text starts past the 13-pixel icon plus a 2-pixel gap and is cut with "..." to fit.
            painter.drawText(entry.title, x + 13 + 2, y, width - 13 - 2, height, 1, 2, "...", true, 0);
            return true;
        }
        return false;
    }

    /**
     * Dispatches soft-key commands by identity. Back first closes an open menu, then climbs to the
     * parent folder, and leaves the bookmarks only at the root.
     */
    public final void onCommand(Command2 command) {
        if (command == null) {
            return;
        }
        if (command == this.rootCommand) {
            Menu m = getMenu();
            m.show(getView());
            getView().refresh();
        } else if (command == this.backCommand) {
            if (getMenu() != null && getMenu().state == 1) {
                getMenu().close();
                getView().refresh();
            } else if (this.selectedId != (short) -1) {
                openFolder(findById(this.selectedId).parentId);
            } else {
                finishAction();
                this.screen.requestRepaint();
            }
        } else if (command == this.addCommand) {
            // Submitted forms are told apart by the page URL set in buildForm or in the move list.
            WebPage wp = getPage();
            String[][] fields = wp.getFormValues();
            PageData data = new PageData();
            if (wp.url.equals("ext:bmk-add-bookmark")) {
                String nameValue = PageLoader.getParam(fields[0], fields[1], "n");
                String urlValue = PageLoader.getParam(fields[0], fields[1], "v");
                String directValue = PageLoader.getParam(fields[0], fields[1], "w");
                // A missing or non-numeric cl leaves -1, the root.
                int catId = -1;
                try {
                    catId = Integer.parseInt(PageLoader.getParam(fields[0], fields[1], "cl"));
                } catch (Exception e) {
                }
                // An empty name or address shows message 26 and keeps the form open.
                if (nameValue == null || nameValue.length() == 0 || urlValue == null || urlValue.length() == 0) {
                    this.screen.goTo(StringTable.getString(26));
                    return;
                }
                data.title = nameValue;
                data.url = urlValue;
                data.flags = (byte) 4;
                if (directValue != null) {
                    data.flags = (byte) (data.flags | 16);
                }
                maxId = (short) (maxId + 1);
                data.id = maxId;
                data.parentId = (short) catId;
                // A bookmark with the same title already in the target folder is not added twice;
                // action 33 puts the new entry in its place.
                PageData duplicate = findMatch(data, data.parentId);
                if (duplicate != null) {
                    PageData[] entries = new PageData[2];
                    entries[0] = duplicate;
                    entries[1] = data;
                    handleEvent((byte) 33, entries);
                    this.screen.requestRepaint();
                    return;
                }
                addBookmark(data);
            } else if (wp.url.equals("ext:bmk-add-catalog")) {
                String nameValue2 = PageLoader.getParam(fields[0], fields[1], "n");
                if (nameValue2 == null || nameValue2.length() == 0) {
                    this.screen.goTo(StringTable.getString(26));
                    return;
                }
                data.title = StringUtil.normalize(nameValue2);
                data.url = "";
                // New folders go into the open folder; a name already used by a folder there shows
                // message 34 instead.
                data.flags = (byte) 5;
                maxId = (short) (maxId + 1);
                data.id = maxId;
                data.parentId = this.selectedId;
                if (findMatch(data, data.parentId) != null) {
                    this.screen.goTo(StringTable.getString(34));
                    return;
                }
                addBookmark(data);
            } else if (wp.url.equals("ext:bmk-mod-bookmark")) {
                String nameValue3 = PageLoader.getParam(fields[0], fields[1], "n");
                String urlValue2 = PageLoader.getParam(fields[0], fields[1], "v");
                if (nameValue3 == null || nameValue3.length() == 0 || urlValue2 == null || urlValue2.length() == 0) {
                    this.screen.goTo(StringTable.getString(26));
                    return;
                }
                String idValue = PageLoader.getParam(fields[0], fields[1], "i");
                // The entry is looked up by the hidden i field that buildForm wrote.
                PageData target = findById(Integer.parseInt(idValue));
                target.title = nameValue3;
                target.url = urlValue2;
                persist();
            } else if (wp.url.equals("ext:bmk-mod-catalog")) {
                String nameValue4 = PageLoader.getParam(fields[0], fields[1], "n");
                if (nameValue4 == null || nameValue4.length() == 0) {
                    this.screen.goTo(StringTable.getString(26));
                    return;
                }
                PageData catalog = findById(Integer.parseInt(PageLoader.getParam(fields[0], fields[1], "i")));
                catalog.title = nameValue4;
                persist();
            } else if (wp.url.equals("ext:bmk-list-catalog")) {
                // From the move list: id is the moved entry and catalog the chosen folder.
                // findMatch can return the moved entry itself when it already sits in that folder;
                // then nothing moves and the current folder is redrawn. Another same-named entry
                // there goes to action 34, which replaces it.
                String idStr = PageLoader.getParam(fields[0], fields[1], "id");
                String catalogValue = PageLoader.getParam(fields[0], fields[1], "catalog");
                if (catalogValue != null) {
                    int bookmarkId = StringUtil.parseIntOr(idStr, 0);
                    int catalogId = StringUtil.parseIntOr(catalogValue, 0);
                    PageData bookmarkData = findById(bookmarkId);
                    PageData matched = findMatch(bookmarkData, catalogId);
                    if (matched != null && bookmarkData != matched) {
                        PageData[] entries2 = new PageData[2];
                        entries2[0] = matched;
                        entries2[1] = bookmarkData;
                        handleEvent((byte) 34, entries2);
                        this.screen.requestRepaint();
                        return;
                    }
                    if (matched == null) {
                        // After a plain move the target folder is opened.
                        moveBookmark(bookmarkId, catalogId);
                        openFolder((short) catalogId);
                        return;
                    }
                } else {
                    onCommand(this.cancelCommand);
                }
            }
            // Mode 2 leaves the bookmarks after a submit; other modes redraw the open folder.
            if (this.mode != 2) {
                openCurrent();
            } else {
                finishAction();
                this.screen.requestRepaint();
            }
        } else if (command == this.cancelCommand) {
            if (this.mode != 2) {
                openCurrent();
            } else {
                finishAction();
                this.screen.requestRepaint();
            }
        } else if (command == this.closeCommand) {
            // In mode 2 the close command opens the selected row.
            activateSelected(false);
        } else {
            // Any other command goes to the view.
            if (command != null) {
                getView().handleCommand(command);
            }
        }
    }

    /**
     * Closes an embedded view and, when anything was saved, refreshes the screen's favourites
     * panel.
     */
    private final void finishAction() {
        closeView();
        if (this.dirty) {
            this.screen.refreshFavorPanel(true);
        }
    }

    public final void handleKey(byte action) {
        handleEvent(action, null);
    }

    /**
     * Runs one action code from a menu, a key or a replace step; data carries the two entries for
     * 33 and 34. updateState runs first for every code except 12 and 34, which call it themselves
     * at the right point.
     */
    public final void handleEvent(byte action, Object data) {
        if (action != (byte) 12 && action != (byte) 34) {
            updateState(action);
        }
        WebPage wp = getPage();
        switch (action) {
            case (byte) 1:
                // Action 1 acts like key 8 and opens the selected row.
                handleAction(8, new int[1]);
                return;
            case (byte) 2:
                if (wp.selectedIndex >= 0) {
                    // Top and bottom move the entry to the start or end of the list, which is the
                    // first or last place in its folder.
                    moveToEdge(-1);
                    openCurrent();
                    return;
                }
                return;
            case (byte) 3:
                if (wp.selectedIndex >= 0) {
                    moveToEdge(1);
                    openCurrent();
                    return;
                }
                return;
            case (byte) 4: {
                // When the view's handleEvent with -120 reports the action handled, nothing is
                // removed here; the same check guards 12, 33 and 34.
                if (getView().handleEvent((byte) -120, action, null)) {
                    return;
                }
                BookmarkPage self = this;
                // Walking backward keeps the indices still to visit valid while removing. Index 0
                // and locked entries stay, and then the root is shown.
                for (int i = bookmarks.size() - 1; i > 0; i--) {
                    PageData entity = (PageData) bookmarks.elementAt(i);
                    if (!isLocked(entity)) {
                        bookmarks.removeElementAt(i);
                    }
                }
                self.persist();
                openFolder((short) -1);
                return;
            }
            case (byte) 5: {
                BookmarkPage self = this;
                self.finishAction();
                self.screen.openUrl("u:bsc");
                return;
            }
            case (byte) 6:
                if (wp.selectedIndex >= 0) {
                    activateSelected(true);
                    return;
                }
                return;
            case (byte) 7:
                this.screen.applyMode((byte) 12);
                return;
            case (byte) 8: {
                PageData target = getSelected();
                // Only an address that fails Encoder.isValidUrl is passed to the settings
                // openEntry with 14.
                if (target != null && !Encoder.isValidUrl(target.url)) {
                    this.screen.getSettings().openEntry(target.title, target.url, null, 14);
                    return;
                }
                return;
            }
            case (byte) 9: {
                BookmarkPage self = this;
                PageData current = self.getSelected();
                if (current != null) {
                    self.screen.setSubtitle(current.url);
                }
                return;
            }
            case (byte) 11:
                if (wp.selectedIndex >= 0) {
                    BookmarkPage self = this;
                    try {
                        PageData entry = self.getSelected();
                        if (entry != null && !BitFlags.isSet(entry.flags, 2)) {
                            WebPage page = self.openPage();
                            PageData current2 = findById(entry.id);
                            if (current2 != null && !isLocked(current2) && !BitFlags.isSet(current2.flags, 2)) {
                                // The folder bit picks the form: a bookmark gives kind 2 and a
                                // folder gives kind 3.
                                self.buildForm(page, (entry.flags & 1) + 2, entry.title, entry.url, entry.id);
                                self.flushPage(page);
                                self.bindCommand(self.addCommand, self.cancelCommand);
                                page.refresh(true, -1);
                                return;
                            }
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        return;
                    }
                } else {
                    return;
                }
            case (byte) 12:
                if (wp.selectedIndex >= 0) {
                    if (getView().handleEvent((byte) -120, action, null)) {
                        return;
                    }
                    BookmarkPage self = this;
                    PageData selected = self.getSelected();
                    // Focus goes to the next entry in the same folder, or to the previous one when
                    // the deleted entry was last, so the list stays near the deleted row;
                    // updateState(12) then keeps this hash.
                    PageData next = findSibling(selected, 1);
                    PageData target2 = next;
                    if (next == null) {
                        target2 = findSibling(selected, -1);
                    }
                    if (target2 != null) {
                        self.focusHash = target2.hashCode();
                    }
                    if (selected != null && !BitFlags.isSet(selected.flags, 2)) {
                        short bookmarkId = selected.id;
                        BookmarkPage self2 = self;
                        // Deletion also covers the entry's subfolders and bookmarks; entries with
                        // bit 2 are kept.
                        self.removeBookmark(bookmarkId);
                        self2.persist();
                    }
                    updateState(action);
                    openCurrent();
                    return;
                }
                return;
            case (byte) 13:
                if (wp.selectedIndex >= 0) {
                    moveItem(-1);
                    openCurrent();
                    return;
                }
                return;
            case (byte) 14:
                if (wp.selectedIndex >= 0) {
                    moveItem(1);
                    openCurrent();
                    return;
                }
                return;
            case (byte) 15:
                if (wp.selectedIndex >= 0) {
                    BookmarkPage self = this;
                    try {
                        PageData entry2 = self.getSelected();
                        if (entry2 == null || isLocked(entry2) || BitFlags.isSet(entry2.flags, 2)) {
                            return;
                        }
                        WebPage page2 = self.openPage();
                        short movedId = entry2.id;
                        self.syncPage();
                        try {
                            String prefix = "ext:bmk";
                            String suffix = "-list-catalog";
                            page2.startEdit(true);
                            page2.setTitle(StringTable.getString(15));
                            page2.setUrl(new StringBuffer().append(prefix).append(suffix).toString());
                            // The choices are -1 for the root, listed first and checked, then the
                            // eligible folders; the hidden id names the entry so onCommand can
                            // move it.
                            page2.drawFlags = 5;
                            int size = bookmarks.size();
                            byte[] icon = AddressUtil.toBytes("ext:li:26");
                            String fieldName = "catalog";
                            page2.addChoice(0, fieldName, "-1", true);
                            page2.addIcon(icon, null, null, 13, 15, 3);
                            page2.appendChars(StringTable.getString(24).toCharArray());
                            page2.newLine();
                            PageData moved = findById(movedId);
                            for (int i = 1; i < size; i++) {
                                PageData candidate = (PageData) bookmarks.elementAt(i);
                                // folders only, never the moved folder itself or one of its subfolders
                                if (candidate.id != movedId && (candidate.flags & 1) == 1
                                        && ((moved.flags & 1) != 1 || !isDescendant(movedId, candidate.id))) {
                                    page2.addChoice(0, fieldName, String.valueOf(candidate.id), false);
                                    page2.addIcon(icon, null, null, 13, 15, 3);
                                    page2.appendChars(candidate.title.toCharArray());
                                    page2.newLine();
                                }
                            }
                            page2.addHidden(0, "id", null, String.valueOf(movedId));
                            page2.endEdit(true);
                        } catch (Exception e) {
                        }
                        self.flushPage(page2);
                        self.bindCommand(self.addCommand, self.cancelCommand);
                        page2.refresh(true, -1);
                        return;
                    } catch (Exception e2) {
                        return;
                    }
                } else {
                    return;
                }
            case (byte) 21:
                showForm(0, null, null);
                return;
            case (byte) 22:
                showForm(1, null, null);
                return;
            case (byte) 31:
                this.screen.applyMode((byte) 11);
                return;
            case (byte) 32:
                this.screen.applyMode((byte) 12);
                return;
            case (byte) 33: {
                if (getView().handleEvent((byte) -120, action, data)) {
                    return;
                }
                // entries[0] is the existing same-named bookmark and entries[1] the new one, which
                // takes its position so the old one drops out of the list.
                PageData[] entries = (PageData[]) data;
                BookmarkPage self = this;
                PageData pageData = entries[0];
                PageData pageData2 = entries[1];
                int pos = bookmarks.indexOf(pageData);
                bookmarks.setElementAt(pageData2, pos);
                self.persist();
                if (self.mode != 2) {
                    self.openCurrent();
                    return;
                }
                self.finishAction();
                self.screen.requestRepaint();
                return;
            }
            case (byte) 34: {
                if (getView().handleEvent((byte) -120, action, data)) {
                    return;
                }
                // Restores the focus recorded earlier after the replacement.
                updateState(-1);
                PageData[] entries2 = (PageData[]) data;
                BookmarkPage self = this;
                PageData pageData3 = entries2[0];
                PageData pageData4 = entries2[1];
                // The existing same-named entry in the target folder (with a folder's contents) is
                // replaced by the moved one, and the list is stored again without it.
                self.moveBookmark(pageData4.id, pageData3.parentId);
                self.removeBookmark(pageData3.id);
                self.persist();
                if (self.mode != 2) {
                    self.openFolder(pageData4.parentId);
                    return;
                }
                self.finishAction();
                self.screen.requestRepaint();
                return;
            }
            case (byte) 35:
                if (wp.selectedIndex >= 0) {
                    // Flushes the EntryTable singleton while a row is selected.
                    EntryTable.getInstance().flush();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * New entries go at the end of the list, which makes them last in their folder; message 35
     * confirms the add.
     */
    private void addBookmark(PageData data) {
        bookmarks.addElement(data);
        persist();
        BrowserScreen.getInstance().goTo(StringTable.getString(35));
    }

    /**
     * The caller must pass an id that exists in the list.
     */
    private void moveBookmark(int bookmarkId, int catalogId) {
        findById(bookmarkId).parentId = (short) catalogId;
        persist();
    }

    /**
     * Depth-first: children are removed before their folder, so folder A holding B holding C loses
     * C, then B, then A. Locked entries and those with bit 2 are skipped together with everything
     * below them.
     */
    private final void removeBookmark(int id) {
        PageData data = findById(id);
        if (data != null && !isLocked(data) && !BitFlags.isSet(data.flags, 2)) {
            PageData[] children = childrenOf(id);
            if (children.length > 0) {
                for (int i = 0; i < children.length; i++) {
                    removeBookmark(children[i].id);
                }
            }
            bookmarks.removeElement(data);
        }
    }

    /**
     * Locked means bit 8 is set; null counts as unlocked. Locked entries are not moved, cleared,
     * edited, deleted or exported.
     */
    private static final boolean isLocked(PageData data) {
        if (data == null) {
            return false;
        }
        return BitFlags.isSet(data.flags, 8);
    }

    /**
     * Swaps the entry with the nearest entry in the same folder in the given direction, skipping
     * other folders' entries and locked ones; pos > 0 keeps the placeholder out. For the list
     * [placeholder, A, X in folder F, B], moving root entry B up skips X and swaps with A, giving
     * [placeholder, B, X, A]. With no such neighbour nothing changes and nothing is saved.
     */
    private void moveItem(int direction) {
        PageData entry = getSelected();
        if (entry == null) {
            return;
        }
        if (isLocked(entry)) {
            return;
        }
        int entryPos = bookmarks.indexOf(entry);
        int pos = entryPos + direction;
        int size = bookmarks.size();
        while (pos > 0 && pos < size) {
            PageData neighbor = (PageData) bookmarks.elementAt(pos);
            if (neighbor.parentId != entry.parentId || neighbor == entry || isLocked(neighbor)) {
                pos += direction;
            } else {
                bookmarks.setElementAt(neighbor, entryPos);
                bookmarks.setElementAt(entry, pos);
                persist();
                return;
            }
        }
    }

    /**
     * Index 1 is the first place after the placeholder. Rows appear in list order, so this makes
     * the entry first or last in its folder.
     */
    private void moveToEdge(int direction) {
        PageData entry = getSelected();
        if (entry == null) {
            return;
        }
        if (isLocked(entry)) {
            return;
        }
        bookmarks.removeElement(entry);
        if (direction == -1) {
            bookmarks.insertElementAt(entry, 1);
        } else if (direction == 1) {
            bookmarks.insertElementAt(entry, bookmarks.size());
        }
        persist();
    }

    /**
     * Key routing: an open screen or browser menu takes the key first, then the row popup, then
     * the view's popup. Otherwise the keys below are handled here, and the rest, or those this
     * class declines, go to the view.
     */
    public final void handleAction(int action, int[] params) {
        Menu m = getMenu();
        if (m != null && m.state == 1) {
            m.handleKey(action);
            return;
        }
        if (this.menu != null && this.menu.state == 1) {
            this.menu.handleKey(action);
        } else if (getView().popup != null && getView().popup.state == 1) {
            getView().popup.handleKey(action);
        } else {
            boolean shouldDelegate = false;
            switch (action) {
                case -8: {
                    // deletes the selected entry; other content gets the key
                    boolean handled;
                    // Embedded pages treat the key as handled without deleting anything.
                    if (!isStandalone()) {
                        handled = true;
                    } else {
                        WebPage page = getPage();
                        byte[] token = WebPage.getTokenBytes(page.currentItem, page.selectedIndex);
                        if (token != null && token[0] == (byte) 59) {
                            handleEvent((byte) 12, null);
                            handled = true;
                        } else {
                            handled = false;
                        }
                    }
                    shouldDelegate = !handled;
                    getView().refresh();
                    break;
                }
                case -7: {
                    Command2 rightCommand = getView().getRightCommand();
                    // Cancelling a form restores the focus recorded when the form opened.
                    if (rightCommand == this.cancelCommand) {
                        updateState(-1);
                    }
                    onCommand(rightCommand);
                    break;
                }
                case -6: {
                    Command2 leftCommand = getView().getLeftCommand();
                    if (leftCommand == this.addCommand) {
                        updateState(-1);
                    }
                    onCommand(leftCommand);
                    break;
                }
                case 8:
                case 53:
                    // Opens the selected entry; rows that are not entries pass the key to the
                    // view.
                    shouldDelegate = !activateSelected(false);
                    break;
                case 48: {
                    BrowseItem bi = getView();
                    // Standalone only: scrollDown is called when the view reports it is not
                    // scrollable.
                    if (isStandalone() && !bi.isScrollable()) {
                        bi.scrollDown();
                    }
                    break;
                }
                case 49:
                    showMenu();
                    break;
                default:
                    shouldDelegate = true;
                    break;
            }
            if (shouldDelegate) {
                getView().handleAction(action, params);
            }
        }
    }

    /**
     * Folders open in place: the '..' link (bit 2) restores the recorded focus, while an ordinary
     * folder starts fresh. Bookmarks open through openEntry. Returns false when the selected item
     * is not editable or not an entry, so the caller passes the key on.
     */
    private boolean activateSelected(boolean inNewTab) {
        WebPage page = getPage();
        if (!page.isEditable(page.currentItem, page.selectedIndex)) {
            return false;
        }
        PageData entry = getSelected();
        if (entry == null) {
            return false;
        }
        if ((entry.flags & 1) == 1) {
            if (BitFlags.isSet(entry.flags, 2)) {
                updateState(-1);
            } else {
                updateState(1);
            }
            openFolder(entry.id);
        } else if ((entry.flags & 1) == 0) {
            updateState(53);
            openEntry(entry.id, inNewTab);
        }
        return true;
    }

    /**
     * Direct flag 16 becomes the 1 passed to the screen. Standalone opens in a new tab from
     * addPage or in the active page. Embedded opens only non-empty addresses, and only while
     * BrowseSettings.useTabs is set. The view is closed afterwards.
     */
    private void openEntry(short id, boolean inNewTab) {
        PageData entry = findById(id);
        int direct = BitFlags.isSet(entry.flags, 16) ? 1 : 0;
        if (this.mode == 4) {
            if (inNewTab) {
                BrowseItem tab = this.screen.addPage((byte) 1);
                this.screen.openUrlInTab(entry.url, direct, 5, tab);
            } else {
                this.screen.openUrlInTab(entry.url, direct, 5, this.screen.getActivePage());
            }
        } else if (entry.url != null && entry.url.length() > 0 && BrowseSettings.useTabs) {
            this.screen.openUrlAt(entry.url, 1);
        }
        closeView();
        this.screen.requestRepaint();
    }

    /**
     * Saving changes pass through here so finishAction knows to refresh the panel.
     */
    private void persist() {
        this.dirty = true;
        saveToStorage(bookmarks, maxId);
    }

    /**
     * Writes through writeRecords; on failure the cache limit is lowered and one more write is
     * tried, and its result is ignored.
     */
    public static void saveToStorage(Vector vector, int lastId) {
        if (!writeRecords(vector, lastId)) {
            // retry once after shrinking the cache
            WebClient.instance.setCacheLimit(122880);
            writeRecords(vector, lastId);
        }
    }

    /**
     * Layout: an int count that excludes the placeholder, a short last id, then per entry a short
     * id, short parentId, byte flags, UTF title and UTF url. A list of the placeholder plus 3
     * entries writes a count of 3. The bytes are saved only after every entry is written. Returns
     * false when anything throws, for example a null title or url in writeUTF.
     */
    private static boolean writeRecords(Vector vector, int lastId) {
        boolean committed = false;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        int count = vector.size();
        try {
            dos.writeInt(count - 1);
            dos.writeShort(lastId);
            for (int i = 1; i < count; i++) {
                PageData entry = (PageData) vector.elementAt(i);
                dos.writeShort(entry.id);
                dos.writeShort(entry.parentId);
                dos.writeByte(entry.flags);
                dos.writeUTF(entry.title);
                dos.writeUTF(entry.url);
            }
            BrowseSettings.save(baos.toByteArray());
            return true;
        } catch (Exception e) {
            return committed;
        } finally {
            ByteUtils.closeQuietly(dos);
            ByteUtils.closeQuietly(baos);
        }
    }

    /**
     * Rereads storage every time, unlike loadBookmarksOnce, and leaves the loaded flag alone.
     */
    public static void reload() {
        loadAll();
    }

    /**
     * Replaces the shared list and resets maxId; with no stored data the list is kept and maxId
     * becomes 0.
     */
    private static void loadAll() {
        maxId = readRecords(bookmarks);
    }

    /**
     * Reads the layout written by writeRecords. With no stored data the vector is left as it is
     * and 0 is returned. Otherwise it is cleared, the " .. " placeholder is added at index 0 and
     * the entries are appended. If reading fails partway, the entries already read stay and the
     * last id already read is returned.
     */
    private static short readRecords(Vector vector) {
        byte[] data = BrowseSettings.load();
        if (data == null) {
            return (short) 0;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        short lastId = 0;
        try {
            int count = dis.readInt();
            lastId = dis.readShort();
            vector.removeAllElements();
            PageData rootEntry = new PageData();
            rootEntry.title = " .. ";
            vector.addElement(rootEntry);
            for (int i = 0; i < count; i++) {
                PageData entry = new PageData();
                entry.id = dis.readShort();
                entry.parentId = dis.readShort();
                entry.flags = dis.readByte();
                entry.title = dis.readUTF();
                entry.url = dis.readUTF();
                vector.addElement(entry);
            }
        } catch (Exception e) {
            return lastId;
        } finally {
            ByteUtils.closeQuietly(dis);
            ByteUtils.closeQuietly(bais);
        }
        return lastId;
    }

    /**
     * Screen menu for the standalone and menu modes. Its bytes match handleEvent's cases, and byte
     * 0 items are submenu parents for the items after them.
     */
    private void createMenu() {
        this.screenMenu = new Menu(10, -120, this.screen, (byte) 0);
        this.screenMenu.addItem(StringTable.getString(9), (byte) 11, null);
        this.screenMenu.addItem(StringTable.getString(13), (byte) 12, null);
        this.screenMenu.addItem(StringTable.getString(10), (byte) 13, null);
        this.screenMenu.addItem(StringTable.getString(11), (byte) 14, null);
        PageData rootEntry = this.screenMenu.addItem(StringTable.getString(8), (byte) 0, null);
        this.screenMenu.addItem(StringTable.getString(6), (byte) 21, rootEntry);
        this.screenMenu.addItem(StringTable.getString(7), (byte) 22, rootEntry);
        this.screenMenu.addItem(StringTable.getString(30), (byte) 2, rootEntry);
        this.screenMenu.addItem(StringTable.getString(31), (byte) 3, rootEntry);
        this.screenMenu.addItem(StringTable.getString(12), (byte) 15, rootEntry);
        this.screenMenu.addItem(StringTable.getString(14), (byte) 4, rootEntry);
        rootEntry = this.screenMenu.addItem(StringTable.getString(32), (byte) 0, null);
        this.screenMenu.addItem(StringTable.getString(361), (byte) 8, rootEntry);
        this.screenMenu.addItem(StringTable.getString(362), (byte) 9, rootEntry);
        this.screenMenu.addItem(StringTable.getString(27), (byte) 5, null);
        this.screenMenu.addItem(StringTable.getString(5), (byte) 7, null);
    }

    /**
     * Decodes Base64 text to bytes, then decodes those as UTF-8 into pendingData. Repeated calls
     * append to the same buffer until commitImport clears it. Any decoding failure is dropped
     * silently.
     */
    public static void importText(String content) {
        if (StringUtil.isEmpty(content)) {
            return;
        }
        try {
            byte[] data = Base64Codec.decode(content.toCharArray());
            CountingInputStream stream = new CountingInputStream(new ByteArrayInputStream(data), 0);
            stream.remaining = Integer.MAX_VALUE;
            if (pendingData == null) {
                pendingData = new StringBuffer(256);
            }
            byte[] decoded = ByteUtils.readAll(stream, -1, 512);
            Utf8.decodeTo(decoded, 0, decoded.length, pendingData);
        } catch (Exception e) {
        }
    }

    /**
     * Parses the export text: records end with '`', and fields split on '|' as id, parentId,
     * title, url and direct. Missing trailing fields stay null. A record with an empty id is
     * skipped, and one whose id is not a short, such as the export header, is dropped by the
     * second catch. An empty parentId means root (-1). An address makes a bookmark (flags 4) and
     * no address a folder (flags 5); '1' in the last field adds 16. Returns the largest id or
     * parentId seen, at least startId.
     */
    private static short parseEntries(String content, Vector vector, short startId) {
        String[] lines = StringUtil.split(content, "`", true);
        PageData rootEntry = new PageData();
        vector.addElement(rootEntry);
        for (int i = 0; i < lines.length; i++) {
            String[] parts = StringUtil.split(lines[i], "|", true);
            String idStr = null;
            String parentIdStr = null;
            String titleStr = null;
            String urlStr = null;
            String directStr = null;
            try {
                idStr = parts[0];
                parentIdStr = parts[1];
                titleStr = parts[2];
                urlStr = parts[3];
                directStr = parts[4];
            } catch (Exception e) {
            }
            try {
                if (!StringUtil.isEmpty(idStr)) {
                    short id = Short.parseShort(idStr);
                    short parentId = StringUtil.isEmpty(parentIdStr) ? (short) -1 : Short.parseShort(parentIdStr);
                    // With startId 1, records (5, 3) then (2, -1) raise it to 5 and leave it
                    // there.
                    if (id > startId || parentId > startId) {
                        startId = (short) Math.max((int) id, (int) parentId);
                    }
                    PageData entry = new PageData();
                    entry.id = id;
                    entry.parentId = parentId;
                    entry.title = StringUtil.normalize(titleStr);
                    if (StringUtil.isNotEmpty(urlStr)) {
                        entry.url = StringUtil.normalize(urlStr);
                        entry.flags = (byte) 4;
                    } else {
                        entry.url = "";
                        entry.flags = (byte) 5;
                    }
                    if ("1".equals(directStr)) {
                        entry.flags = (byte) (entry.flags | 16);
                    }
                    vector.addElement(entry);
                }
            } catch (Exception e2) {
            }
        }
        return startId;
    }

    /**
     * Appends a placeholder and four fixed bookmarks (flags 0) with consecutive ids from startId,
     * and returns the next free id: startId 1 gives ids 1 to 4 and returns 5.
     */
    public static final short addDefaults(Vector bookmarks, short startId) {
        short nextId = startId;
        String[] titles = new String[]{"Example News", "\u767e\u5ea6\u641c\u7d22", "Example Reader-rss.reader.example", "Example Shop"};
        String[] urls = new String[]{"ext:e:http://news.example/o?id=news_bookmark_java", "http://portal.example/e?id=118", "http://portal.example/t?id=bookmarks-rss-java", "http://ads.example/common_param/?id=53575,3"};
        PageData rootEntry = new PageData();
        bookmarks.addElement(rootEntry);
        for (int i = 0; i < titles.length; i++) {
            PageData entry = new PageData();
            entry.title = StringUtil.normalize(titles[i]);
            entry.url = StringUtil.normalize(urls[i]);
            entry.flags = (byte) 0;
            short i2 = nextId;
            nextId = (short) (nextId + 1);
            entry.id = i2;
            bookmarks.addElement(entry);
        }
        return nextId;
    }

    /**
     * Parses the pending import into a fresh list, saves it, then swaps it in for the shared list
     * after emptying the old one; maxId comes from the parse. Returns true whenever there was text
     * to import. pendingData is cleared unless something throws.
     */
    public static boolean commitImport() {
        boolean success = false;
        try {
            if (pendingData != null && pendingData.length() > 0) {
                success = true;
                Vector entries = new Vector();
                maxId = parseEntries(pendingData.toString(), entries, (short) 1);
                BookmarkPage.saveToStorage(entries, maxId);
                bookmarks.removeAllElements();
                bookmarks = null;
                bookmarks = entries;
            }
            pendingData = null;
        } catch (Throwable th) {
            success = false;
        }
        return success;
    }

    /**
     * Reads the stored records, not the in-memory list, and writes each unlocked entry as a '|'
     * row ending in '`', after a header row in the same layout, so parseEntries can read it back.
     * A root parent is written empty, and a '|' in a title becomes the full-width bar U+FF5C. The
     * output is split into several strings once a chunk passes 10240 chars.
     */
    public static final String[] exportEntries() {
        Vector entries = new Vector();
        readRecords(entries);
        StringBuffer sb = new StringBuffer();
        sb.append("id|父id|名称|url|直连标示`");
        Vector chunks = new Vector(8);
        for (int i = 1; i < entries.size(); i++) {
            PageData entry = (PageData) entries.elementAt(i);
            if (!isLocked(entry)) {
                int pipePos;
                // Example: id 7 at the root, title News, address a|b, direct, gives
                // 7||News|a%7Cb|1`.
                sb.append(entry.id).append("|").append(entry.parentId == -1 ? "|" : new StringBuffer().append(entry.parentId).append("|").toString()).append(entry.title.replace('|', '\uff5c')).append("|");
                int j = 0;
                if (StringUtil.isNotEmpty(entry.url) && (pipePos = entry.url.indexOf('|')) != -1) {
                    // escape '|' inside URLs, it separates the fields
                    String url = entry.url;
                    while (pipePos != -1) {
                        sb.append(url.substring(j, pipePos)).append("%7C");
                        j = pipePos + 1;
                        pipePos = url.indexOf('|', j);
                    }
                    sb.append(url.substring(j));
                } else {
                    sb.append(entry.url);
                }
                sb.append("|");
                if (BitFlags.isSet(entry.flags, 16)) {
                    sb.append("1");
                }
                sb.append("`");
                // A chunk closes after the row that takes it past 10240, so a row is never split
                // across chunks.
                if (sb.length() > 10240) {
                    chunks.addElement(sb.toString());
                    sb.setLength(0);
                    sb = new StringBuffer();
                }
            }
        }
        if (sb.length() > 0) {
            chunks.addElement(sb.toString());
        }
        String[] arr = new String[chunks.size()];
        chunks.copyInto(arr);
        chunks.removeAllElements();
        return arr;
    }

    /**
     * Returns the addresses of the stored records in list order. The loop starts at 0, so the
     * placeholder's url comes first. Returns null only when no data is stored or its header cannot
     * be read, since any read that gets past the header adds the placeholder.
     */
    public static Vector getUrls() {
        Vector list = new Vector();
        readRecords(list);
        if (list.size() <= 0) {
            return null;
        }
        Vector urls = new Vector();
        for (int i = 0; i < list.size(); i++) {
            urls.addElement(((PageData) list.elementAt(i)).url);
        }
        return urls;
    }

    /**
     * Standalone only, and only on an entry row: shows the row popup at the default position.
     */
    public final void showMenu() {
        if (!isStandalone()) {
            return;
        }
        BrowseItem browser = getView();
        WebPage page = getPage();
        if (!isBookmarkRow()) {
            return;
        }
        browser.showPopup(page, -1, -1, this.menu);
        browser.refresh();
    }

    /**
     * Finds a direct child of catalogId with the same title and the same folder-or-bookmark kind,
     * ignoring entries with bit 2; the match can be data itself when it already lives there.
     * Returns null for a null entry or title, or for an empty folder.
     */
    private static PageData findMatch(PageData data, int catalogId) {
        if (data == null || data.title == null) {
            return null;
        }
        boolean isCatalog = BitFlags.isSet(data.flags, 1);
        PageData[] children = childrenOf(catalogId);
        if (children == null || children.length <= 0) {
            return null;
        }
        for (int i = 0; i < children.length; i++) {
            PageData child = children[i];
            if (data.title.equals(child.title) && !BitFlags.isSet(child.flags, 2) && isCatalog == BitFlags.isSet(child.flags, 1)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Returns the nearest list entry before (-1) or after (1) with the same parent, never index 0.
     * An entry that is null or not in the list gives null, because indexOf returns -1 and the loop
     * does not start.
     */
    public static PageData findSibling(PageData entry, int direction) {
        int entryPos = bookmarks.indexOf(entry);
        int size = bookmarks.size();
        for (int i = entryPos + direction; i > 0 && i < size; i += direction) {
            if (((PageData) bookmarks.elementAt(i)).parentId == entry.parentId) {
                return (PageData) bookmarks.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Same token test as getSelected: a first byte of 59 marks an entry row.
     */
    public final boolean isBookmarkRow() {
        WebPage wp = getPage();
        byte[] token = WebPage.getTokenBytes(wp.currentItem, wp.selectedIndex);
        return token != null && token[0] == (byte) 59;
    }

    /**
     * Acts once: the first page whose url is one of the two bookmark addresses gets a standalone
     * instance (mode 4, no browser). That instance loads the list, renders into the page and
     * becomes its navigator; later calls do nothing.
     */
    public static void attachTo(WebPage page) {
        if (page != null && firstOpen && ("ext:lp:lp_favor".equals(page.url) || "ext:bmk".equals(page.url))) {
            BookmarkPage bp = new BookmarkPage(BrowserScreen.getInstance(), null, 4);
            bp.loadBookmarksOnce();
            bp.render(page);
            page.setNavigator(bp);
            bp.currentPage = page;
            firstOpen = false;
        }
    }
}
