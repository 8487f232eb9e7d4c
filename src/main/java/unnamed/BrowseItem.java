/*
 * One browser tab. It holds the pages it has shown (pages, with index on the current one, so back
 * and forward step through them), the requests loading into it, its soft-key commands, its menus
 * (menu: the tab's options menu; popup: a context menu; dialog: a confirm or alert box shown as a
 * popup; dialogPage: a message page shown over the content while mode is 1), and the controller
 * of a browser page that runs in it (panel). A tab can have a child tab (a save form or a file
 * picker) that takes over until it closes. Keys come in through handleInput, pointer events on
 * the soft-key bar through handlePointer, and the screen paints the tab through the paint*
 * methods.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class BrowseItem {
	/** Monitor of the long-press thread: waited on while idle, notified on a press. */
	public static final Object lock = new Object();

	/**
	 * Set to 1 by the touch controller when a drag in the help view ended with speed
	 * (AddressUtil.speedY/speedX, from BrowserScreen.sSessionStart); the view that keeps scrolling
	 * clears it when it stops.
	 */
	public static int stateFlag = 0;

	/** Most pages a tab keeps; older ones are dropped from the front. */
	private static final int MAX_PAGES = 10;

	private static final int COLOR_BAR = 0x2B4A78;
	private static final int COLOR_BAR_TEXT = 0xFFFFFF;
	private static final int COLOR_CONTENT = 0xFFFFFF;
	private static final int COLOR_LINE = 0x8A9BB5;
	private static final int COLOR_THUMB = 0x5A6E8C;
	private static final int COLOR_PROGRESS = 0x3FA34D;
	private static final int COLOR_PRESSED = 0x6C8CC0;

	private final BrowserScreen screen;
	/** What kind of tab this is: 0 plain, 1 settings, 5 bookmarks, 7 files, 8 downloads, 15 image. */
	private final byte kind;

	/** Pages shown in this tab, oldest first. */
	public Vector pages = new Vector();
	/** Position of the current page in pages, -1 when empty. */
	private int index = -1;
	/** The first page this tab was given (the settings form of a settings tab). */
	public WebPage title = null;

	/** 0 idle, 1 loading, 2 shown. */
	public int state = 0;
	/** Status code of the last request, set by the screen. */
	public int status = 0;
	/** 1 while a request is in flight, 0 otherwise. */
	public int loadState = 0;
	/** 0 normal; 1 while dialogPage is shown over the content. Other values come from setMode. */
	public int mode = 0;
	/** 1 while a modal box (dialog or dialog page) takes the keys, 0 otherwise. */
	public int busyFlag = 0;
	/** The page being edited while busyFlag is 1. */
	public WebPage editor = null;

	public CacheRequest primaryRequest = null;
	public CacheRequest secondaryRequest = null;
	/** A request made for this tab that it has not started itself. */
	public CacheRequest pendingRequest = null;
	/** The request whose page the tab shows. */
	public CacheRequest cacheRequest = null;
	/** The request loading the tab's current page, null when idle. */
	public CacheRequest info = null;

	private Command2 leftCommand = null;
	private Command2 rightCommand = null;
	public Command2 savedLeftCommand = null;
	public Command2 savedRightCommand = null;

	/** The tab's options menu. */
	public Menu menu = null;
	/** The context menu shown over the page. */
	public Menu popup = null;
	/** The confirm or alert box shown over the page. */
	public Menu dialog = null;
	/** The message page shown over the content while mode is 1. */
	public WebPage dialogPage = null;
	/** The soft-key command last pressed on the touch screen, drawn highlighted. */
	public Object overlay = null;
	/** The action whose box was answered with OK and that is sent again: owner and code. */
	private int confirmOwner = 0;
	private int confirmCode = 0;
	private boolean confirmPending = false;

	/** The two buttons of an ext:cf: confirm box: label in title, URL in url, args in value. */
	public PageData primaryLink = null;
	public PageData secondaryLink = null;

	/** The controller of a browser page running in this tab. */
	public BaseScreen panel = null;

	/** The child tab shown instead of this one, and for a child its parent. */
	private BrowseItem child = null;
	public BrowseItem parent = null;

	/** Data the screen parks with the tab: download lists, save descriptors, session keys. */
	public Object saveData = null;
	public byte[] attachment = null;
	/** The page savePage remembered for a later export. */
	public WebPage savedPage = null;

	/** Set when the content must be drawn again. */
	private boolean dirty = true;
	/** Set when the tab is closed. */
	private boolean closed = false;
	/** First history row shown by paintThumbnails. */
	private int thumbTop = 0;

	public BrowseItem(BrowserScreen screen) {
		this(screen, (byte) 0);
	}

	public BrowseItem(BrowserScreen screen, byte kind) {
		this.screen = screen;
		this.kind = kind;
	}

	// ------------------------------------------------------------------ item tokens

	/**
	 * Appends an item of one of the browser's own pages (types 48 to 63) to the page.
	 */
	public static void addItem(WebPage page, int type, int width, int height, Object data) {
		page.addItem(type, width, height, data);
	}

	// ------------------------------------------------------------------ statics over all tabs

	/**
	 * A page was rebuilt (a WML card was parsed into it): every tab showing it lays it out again.
	 */
	public static void attachPage(WebPage page) {
		BrowserScreen screen = BrowserScreen.getInstance();
		if (screen == null || page == null) {
			return;
		}
		for (int i = 0; i < screen.items.size(); i++) {
			BrowseItem item = ((BrowseItem) screen.items.elementAt(i)).top();
			if (item.getPage() == page) {
				page.layout();
				clampView(page);
				item.refresh();
			}
		}
	}

	/**
	 * Cancels the requests that are still loading into the page, in every tab.
	 */
	public static void cancelDownload(WebPage page) {
		BrowserScreen screen = BrowserScreen.getInstance();
		if (screen == null) {
			return;
		}
		for (int i = 0; i < screen.items.size(); i++) {
			BrowseItem item = (BrowseItem) screen.items.elementAt(i);
			item.cancelFor(page);
			if (item.child != null) {
				item.child.cancelFor(page);
			}
		}
	}

	private void cancelFor(WebPage page) {
		if (this.primaryRequest != null && this.primaryRequest.page == page) {
			this.primaryRequest.cancel();
			this.primaryRequest = null;
		}
		if (this.secondaryRequest != null && this.secondaryRequest.page == page) {
			this.secondaryRequest.cancel();
			this.secondaryRequest = null;
		}
		this.syncState();
	}

	/**
	 * Brings the scroll position back inside the page (after a drag or a layout change).
	 */
	public static void clampView(WebPage page) {
		page.scrollTo(page.originX, page.originY);
	}

	/**
	 * Scrolls the page by dy pixels, kept inside the page; true when the view moved.
	 */
	public static boolean scrollBy(WebPage page, int dy) {
		return page.scroll(0, dy);
	}

	/**
	 * Height of the page's header above its content.
	 */
	public static int headerHeight(WebPage page) {
		return page.headerHeight;
	}

	/**
	 * Lays the page out for the given width with a footer block of footerHeight pixels after its
	 * content (page.footer; contentHeight stays the content's, the screen adds the footer when it
	 * places it); flags are kept as the page's layout flags.
	 */
	public static void layoutPage(WebPage page, int width, int footerHeight, int flags) {
		page.layoutFlags = flags;
		page.setSize(width, BrowserScreen.viewHeight);
		PageNode open = page.searchBuffer;
		page.searchBuffer = page.root;
		page.beginBlock();
		page.endBlock();
		page.footer = (PageNode) page.root.elements[page.root.count - 1];
		page.searchBuffer = open;
		page.layout();
		int index = page.root.indexOf(page.footer);
		// the footer spans the whole width from the left edge (not from the page margin)
		page.root.setAttribute(index, 0, 0);
		page.root.resize(index, width, footerHeight);
		clampView(page);
	}

	/**
	 * Images and colours were reloaded: every page of every tab is laid out again.
	 */
	public static void clearAll() {
		BrowserScreen screen = BrowserScreen.getInstance();
		if (screen == null) {
			return;
		}
		for (int i = 0; i < screen.items.size(); i++) {
			BrowseItem item = (BrowseItem) screen.items.elementAt(i);
			for (int j = 0; j < item.pages.size(); j++) {
				((WebPage) item.pages.elementAt(j)).resetLayout(true);
			}
			item.dirty = true;
		}
		screen.requestRepaint();
	}

	/**
	 * Settings that change the look were applied: every tab lays out its current page again and
	 * the screen repaints.
	 */
	public static void repaintAll() {
		BrowserScreen screen = BrowserScreen.getInstance();
		if (screen == null) {
			return;
		}
		for (int i = 0; i < screen.items.size(); i++) {
			BrowseItem item = ((BrowseItem) screen.items.elementAt(i)).top();
			WebPage page = item.getPage();
			if (page != null) {
				page.layout();
				clampView(page);
			}
			item.dirty = true;
		}
		screen.requestRepaint();
	}

	/**
	 * The night mode changed: every tab loads its current page again.
	 */
	public static void reload() {
		BrowserScreen screen = BrowserScreen.getInstance();
		if (screen == null) {
			return;
		}
		for (int i = 0; i < screen.items.size(); i++) {
			BrowseItem item = ((BrowseItem) screen.items.elementAt(i)).top();
			WebPage page = item.getPage();
			if (page != null) {
				page.reload();
			}
			item.dirty = true;
		}
		screen.requestRepaint();
	}

	// ------------------------------------------------------------------ pages and history

	public WebPage getPage() {
		if (this.index < 0 || this.index >= this.pages.size()) {
			return null;
		}
		return (WebPage) this.pages.elementAt(this.index);
	}

	public WebPage getCurrentPage() {
		return this.getPage();
	}

	public WebPage getDocument() {
		return this.getPage();
	}

	/**
	 * The page the content band shows: for the start page the page of its current panel.
	 */
	public WebPage currentPage() {
		WebPage page = this.getPage();
		if (page != null && page.panels != null && page.currentPanel < page.panels.size()) {
			WebPage panel = (WebPage) ((Object[]) page.panels.elementAt(page.currentPanel))[2];
			if (panel != null) {
				return panel;
			}
		}
		return page;
	}

	/**
	 * Shows the page in this tab. A page already in the history becomes current again; a new page
	 * replaces the pages after the current one (and the current one when it is the waiting page)
	 * and is appended.
	 */
	public void setPage(WebPage page) {
		if (page == null) {
			return;
		}
		if (this.title == null) {
			this.title = page;
		}
		int at = this.pages.indexOf(page);
		if (at >= 0) {
			this.index = at;
		} else {
			if (this.getPage() == BrowserScreen.cacheRequestPage) {
				this.index--;
			}
			while (this.pages.size() > this.index + 1) {
				this.pages.removeElementAt(this.pages.size() - 1);
			}
			this.pages.addElement(page);
			while (this.pages.size() > MAX_PAGES) {
				WebPage dropped = (WebPage) this.pages.elementAt(0);
				this.pages.removeElementAt(0);
				if (dropped != this.title) {
					dropped.release();
				}
			}
			this.index = this.pages.size() - 1;
		}
		this.state = 2;
		this.syncState();
		this.refresh();
	}

	public void showPage(WebPage page) {
		this.setPage(page);
	}

	public void pushPage(WebPage page) {
		this.setPage(page);
	}

	/**
	 * Shows a generated page: with 1 as a new entry after the current page, with 0 in place of the
	 * current page.
	 */
	public void pushPage(WebPage page, int asNewEntry) {
		if (asNewEntry == 1 || this.index < 0) {
			this.setPage(page);
			return;
		}
		this.pages.setElementAt(page, this.index);
		this.refresh();
	}

	/**
	 * A loaded page arrives for this tab's history list.
	 */
	public void load(Vector list, WebPage page) {
		if (list != this.pages) {
			this.pages = list;
			this.index = list.size() - 1;
		}
		this.setPage(page);
	}

	/**
	 * The tab's content was rebuilt by its controller: the page is shown (if it is not already)
	 * and drawn again.
	 */
	public void renderPage(WebPage page) {
		if (page == this.getPage()) {
			this.refresh();
		} else {
			this.setPage(page);
		}
	}

	/**
	 * The page the screen just showed again (a cached or local page) counts as a new visit: it
	 * becomes the latest entry and the pages after it are dropped.
	 */
	public void setLastPage(WebPage page) {
		int at = this.pages.indexOf(page);
		if (at < 0) {
			return;
		}
		while (this.pages.size() > at + 1) {
			this.pages.removeElementAt(this.pages.size() - 1);
		}
		this.index = at;
		page.visitCount++;
	}

	/**
	 * Readies a new start page to show its panel at (a cached local page such as the favourites)
	 * when the tab shows it.
	 */
	public void insertPage(WebPage page, int at) {
		this.selectItem(page, (byte) at);
	}

	/**
	 * Shows a page that is about to be loaded from the address (a redirect target) in this tab.
	 */
	public void openPage(WebPage page, String url) {
		if (url != null) {
			page.setUrl(url);
		}
		this.setPage(page);
	}

	/**
	 * Replaces the tab's content with the start page; with reset the history is dropped first.
	 */
	public void setStartPage(WebPage page, boolean reset) {
		if (reset) {
			this.stop();
			this.pages.removeAllElements();
			this.index = -1;
		}
		this.setPage(page);
	}

	/**
	 * The page of this tab's history with the given URL (the fragment ignored, except for a
	 * direct page: there it names a WML card, which is loaded), or null.
	 */
	public WebPage findPage(String url) {
		if (url == null) {
			return null;
		}
		int hash = url.indexOf('#');
		String base = hash >= 0 ? url.substring(0, hash) : url;
		for (int i = this.pages.size() - 1; i >= 0; i--) {
			WebPage page = (WebPage) this.pages.elementAt(i);
			if ((page.isDirect() ? url : base).equals(page.url)) {
				return page;
			}
		}
		return null;
	}

	/**
	 * Steps through the history: -1 back, 1 forward. False when there is no page that way.
	 */
	public boolean openMenu(byte direction) {
		int target = this.index + direction;
		if (target < 0 || target >= this.pages.size()) {
			return false;
		}
		// Each page keeps its own scroll position while another one is shown.
		this.index = target;
		this.refresh();
		return true;
	}

	public void saveHistory() {
		WebPage page = this.getPage();
		if (page != null) {
			this.setLastPage(page);
		}
	}

	/**
	 * Drops the current page from the history and shows the one before it.
	 */
	public void clearPage() {
		if (this.index < 0) {
			return;
		}
		this.pages.removeElementAt(this.index);
		if (this.index >= this.pages.size()) {
			this.index = this.pages.size() - 1;
		}
		this.refresh();
	}

	public void clear() {
		this.clearPage();
	}

	public void clearContent() {
		this.clearPage();
	}

	public int getScrollX() {
		WebPage page = this.getPage();
		return page == null ? 0 : page.originX;
	}

	public int getScrollY() {
		WebPage page = this.getPage();
		return page == null ? 0 : page.originY;
	}

	public void setScroll(int x, int y) {
		WebPage page = this.getPage();
		if (page == null) {
			return;
		}
		page.setScroll(x, y);
		clampView(page);
		this.dirty = true;
	}

	/**
	 * Height of the current page in pixels, its header included.
	 */
	public int getHeight() {
		WebPage page = this.getPage();
		return page == null ? 0 : page.contentHeight + page.headerHeight;
	}

	/**
	 * Index of the focused element of the current page, -1 when nothing is focused.
	 */
	public int getFocus() {
		WebPage page = this.getPage();
		return page == null ? -1 : page.selectedIndex;
	}

	public boolean isScrollable() {
		WebPage page = this.getPage();
		return page != null && page.contentHeight > page.viewSize;
	}

	/**
	 * Scrolls the current page down by one view height.
	 */
	public void scrollDown() {
		WebPage page = this.getPage();
		if (page != null && scrollBy(page, BrowserScreen.viewHeight)) {
			this.repaint();
		}
	}

	/**
	 * Steps the start page's shortcut row to the previous (-1) or next (1) panel, wrapping round.
	 */
	public void scrollPage(WebPage page, int direction) {
		Vector panels = page.panels;
		if (panels == null || panels.size() == 0) {
			return;
		}
		int count = panels.size();
		this.selectItem(page, (byte) ((page.currentPanel + direction + count) % count));
	}

	/**
	 * Scrolls the current page to the given position; -1, -1 goes to the top.
	 */
	public void scrollTo(int x, int y) {
		WebPage page = this.getPage();
		if (page == null) {
			return;
		}
		if (x == -1 && y == -1) {
			page.scrollToTop();
		} else {
			page.scrollTo(x, y);
		}
		clampView(page);
		this.repaint();
	}

	/**
	 * Shows panel panelIndex of the start page (its panels are the screen's cached panels: url,
	 * icon, page); the panel counts a visit.
	 */
	public void selectItem(WebPage page, byte panelIndex) {
		Vector panels = page.panels;
		if (panels == null || panelIndex < 0 || panelIndex >= panels.size()) {
			return;
		}
		page.currentPanel = panelIndex;
		WebPage panel = (WebPage) ((Object[]) panels.elementAt(panelIndex))[2];
		if (panel != null) {
			panel.visitCount++;
		}
		page.revision++;
		this.dirty = true;
	}

	/**
	 * An entry of the start-page panel menu: its code is the number of the panel to show.
	 */
	public void dispatchKey(int focus, byte panelIndex) {
		WebPage page = this.getPage();
		if (page != null) {
			this.selectItem(page, panelIndex);
			this.repaint();
		}
	}

	/**
	 * Fills the focused field of the current page with the text (a folder chosen in a child file
	 * browser).
	 */
	public void setValue(String text) {
		WebPage page = this.getPage();
		if (page != null) {
			page.setText(text.toCharArray());
			this.refresh();
		}
	}

	// ------------------------------------------------------------------ requests

	/**
	 * Loads a request into this tab as its main request; the one before it is cancelled.
	 */
	public void startRequest(CacheRequest request) {
		if (this.primaryRequest != null && this.primaryRequest != request && this.primaryRequest.isActive()) {
			this.primaryRequest.cancel();
		}
		this.primaryRequest = request;
		this.cacheRequest = request;
		this.info = request;
		this.pendingRequest = null;
		this.state = 1;
		this.loadState = 1;
		this.repaint();
	}

	/**
	 * Attaches a request that reloads the tab's current page.
	 */
	public void setRequest(CacheRequest request) {
		if (this.secondaryRequest != null && this.secondaryRequest != request && this.secondaryRequest.isActive()) {
			this.secondaryRequest.cancel();
		}
		this.secondaryRequest = request;
		this.cacheRequest = request;
		this.info = request;
		this.state = 1;
		this.loadState = 1;
		this.repaint();
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setState(int state) {
		this.state = state;
		if (state != 1) {
			this.loadState = 0;
		}
		this.repaint();
	}

	/**
	 * True while a request of this tab is still running.
	 */
	public boolean isLoading() {
		this.syncState();
		return this.loadState == 1;
	}

	/**
	 * True while the tab cannot take new work: a request runs or a modal box is open.
	 */
	public boolean isBusy() {
		return this.isLoading() || this.busyFlag == 1;
	}

	/**
	 * True when the tab shows a page that has finished loading and no box covers it.
	 */
	public boolean isReady() {
		WebPage page = this.currentPage();
		return page != null && !this.isLoading() && page.isReady() && !this.hasDialog();
	}

	private void syncState() {
		boolean running = this.primaryRequest != null && this.primaryRequest.isActive()
				|| this.secondaryRequest != null && this.secondaryRequest.isActive();
		if (running) {
			this.loadState = 1;
			this.state = 1;
		} else {
			if (this.loadState == 1 || this.state == 1) {
				this.state = this.getPage() != null ? 2 : 0;
			}
			this.loadState = 0;
			this.info = null;
		}
	}

	/**
	 * Stops every request of this tab.
	 */
	public void stop() {
		if (this.primaryRequest != null) {
			this.primaryRequest.cancel();
			this.primaryRequest = null;
		}
		if (this.secondaryRequest != null) {
			this.secondaryRequest.cancel();
			this.secondaryRequest = null;
		}
		if (this.pendingRequest != null) {
			this.pendingRequest.cancel();
			this.pendingRequest = null;
		}
		this.info = null;
		this.loadState = 0;
		this.state = this.getPage() != null ? 2 : 0;
		this.repaint();
	}

	/**
	 * Opens the typed address in this tab; false when it is not a URL the browser can load.
	 */
	public boolean loadUrl(String url) {
		if (url == null || (url = url.trim()).length() == 0) {
			return false;
		}
		if (!UrlResolver.isAbsolute(url) && url.indexOf('.') < 0 && !url.startsWith("ext:")) {
			return false;
		}
		this.screen.openUrlInTab(url, UrlResolver.isAbsolute(url) ? 1 : 0, 11, this);
		return true;
	}

	// ------------------------------------------------------------------ memory

	public void releaseCache() {
		for (int i = 0; i < this.pages.size(); i++) {
			if (i != this.index) {
				((WebPage) this.pages.elementAt(i)).clearRecord();
			}
		}
	}

	public void releaseImages() {
		for (int i = 0; i < this.pages.size(); i++) {
			WebPage page = (WebPage) this.pages.elementAt(i);
			if (page.images != null) {
				page.images.removeAllElements();
			}
		}
	}

	/**
	 * Drops every page except the current one.
	 */
	public void releaseData() {
		WebPage current = this.getPage();
		for (int i = this.pages.size() - 1; i >= 0; i--) {
			WebPage page = (WebPage) this.pages.elementAt(i);
			if (page != current && page != this.title) {
				page.release();
				this.pages.removeElementAt(i);
			}
		}
		this.index = current == null ? -1 : this.pages.indexOf(current);
	}

	/**
	 * Frees memory under pressure, a little more at each level: 0 the cached records, 1 also the
	 * images, 2 also the other pages. True when anything was freed.
	 */
	public boolean releaseMemory(int action, int level) {
		int before = this.pages.size();
		this.releaseCache();
		if (level >= 1) {
			this.releaseImages();
		}
		if (level >= 2 || action != 0) {
			this.releaseData();
		}
		return before > 1 || level >= 1;
	}

	// ------------------------------------------------------------------ child tab, handler, close

	/**
	 * The child shown in place of this tab: the innermost one when a child has its own (the
	 * folder chooser over a save form).
	 */
	public BrowseItem getChild() {
		return this.child == null ? null : this.child.top();
	}

	/**
	 * Shows another tab (a save form, a picker) in place of this one until it closes.
	 */
	public void openChild(BrowseItem item) {
		if (item == this) {
			return;
		}
		if (this.child != null && this.child != item) {
			this.child.close();
		}
		this.child = item;
		item.parent = this;
		this.screen.requestRepaint();
	}

	public void addChild(BrowseItem item) {
		this.openChild(item);
	}

	public void update(BrowseItem item) {
		this.openChild(item);
	}

	public void addPage(BrowseItem item) {
		this.openChild(item);
	}

	private BrowseItem top() {
		return this.child != null ? this.child.top() : this;
	}

	/**
	 * Runs a browser page's controller in this tab: its keys, its menu and its page.
	 */
	public void setHandler(BaseScreen handler) {
		this.panel = handler;
		this.menu = handler.menu != null ? handler.menu : handler.screenMenu;
		if (handler.page != null && this.getPage() != handler.page) {
			this.setPage(handler.page);
		}
	}

	public void setPanel(BaseScreen handler) {
		this.setHandler(handler);
	}

	/**
	 * Closes the tab: its requests stop, its child closes and its pages are released.
	 */
	public void close() {
		if (this.closed) {
			return;
		}
		this.closed = true;
		this.stop();
		if (this.child != null) {
			this.child.close();
			this.child = null;
		}
		for (int i = 0; i < this.pages.size(); i++) {
			((WebPage) this.pages.elementAt(i)).release();
		}
		this.pages.removeAllElements();
		this.index = -1;
	}

	public boolean isClosed() {
		return this.closed;
	}

	/**
	 * Leaves a browser page (bookmarks, files, downloads): a child tab goes back to its parent, a
	 * tab of its own is removed from the screen.
	 */
	public void closeScreen() {
		if (this.parent != null) {
			BrowseItem owner = this.parent;
			if (owner.child == this) {
				owner.child = null;
			}
			this.close();
			owner.refresh();
			return;
		}
		int at = this.screen.items.indexOf(this);
		if (at >= 0) {
			this.screen.removePageAt(at);
			BrowseItem active = this.screen.getActivePage();
			if (active != null) {
				active.refresh();
			}
		} else {
			this.close();
		}
		this.screen.requestRepaint();
	}

	public void closePage() {
		this.closeScreen();
	}

	/**
	 * Back to a clean tab after the settings were reloaded: boxes close and the page is laid out
	 * again.
	 */
	public void reset() {
		this.restoreView();
		if (this.popup != null) {
			this.popup.close();
		}
		if (this.menu != null) {
			this.menu.close();
		}
		WebPage page = this.getPage();
		if (page != null) {
			page.resetLayout(true);
			page.layout();
			clampView(page);
		}
		this.refresh();
	}

	// ------------------------------------------------------------------ commands

	public Command2 getLeftCommand() {
		return this.leftCommand;
	}

	public Command2 getRightCommand() {
		return this.rightCommand;
	}

	public void setCommands(Command2 left, Command2 right) {
		this.leftCommand = left;
		this.rightCommand = right;
		this.overlay = null;
		this.repaint();
	}

	public void setSoftKeys(Command2 left, Command2 right) {
		this.setCommands(left, right);
	}

	public void bindCommands(Command2 left, Command2 right) {
		this.setCommands(left, right);
	}

	public void setCommand(Command2 left, Command2 right) {
		this.setCommands(left, right);
	}

	public void attach(Command2 left, Command2 right) {
		this.setCommands(left, right);
	}

	/**
	 * Puts the commands on the tab and shows it.
	 */
	public void showWith(Command2 left, Command2 right) {
		this.setCommands(left, right);
		this.refresh();
	}

	/**
	 * Puts command next to source: when source is the right command, command replaces it;
	 * otherwise source goes left and command right.
	 */
	public void replaceCommand(Command2 source, Command2 command) {
		if (this.rightCommand == source) {
			this.setCommands(this.leftCommand, command);
		} else {
			this.setCommands(source, command);
		}
	}

	/**
	 * A soft-key command of this tab. While a page is shown over the content the keys answer it,
	 * and an open box closes. The left command opens the tab's menu (the main menu for a web
	 * tab), the right command steps back, and leaves a child tab or a browser page at the first
	 * page. Commands with an id go to the screen's command handling. While a text selection is
	 * active, its commands go to it.
	 */
	public void handleCommand(Command2 command) {
		if (command == null) {
			return;
		}
		if (this.mode == 1) {
			this.answer(command == this.leftCommand);
			return;
		}
		if (this.hasDialog()) {
			this.restoreView();
			return;
		}
		if (TextSelector.getInstance().onCommand(command)) {
			return;
		}
		if (command.id == -1 && command == this.leftCommand && this.openOptions()) {
			return;
		}
		if (command.id == -1 && command == this.rightCommand) {
			if (!this.openMenu((byte) -1) && (this.parent != null || this.kind != 0)) {
				this.closeScreen();
			}
			this.screen.requestRepaint();
			return;
		}
		this.screen.commandAction(command, this.screen);
	}

	/**
	 * The command shown on the left soft key: the tab's own, else the screen's menu command when
	 * the key opens a menu.
	 */
	private Command2 leftLabel() {
		if (this.leftCommand == null && (this.menu != null || this.screen.contentView != null)) {
			return this.screen.backItem;
		}
		return this.leftCommand;
	}

	/** Opens the tab's menu, or the main menu for a tab without one; false when there is none. */
	private boolean openOptions() {
		Menu options = this.menu != null ? this.menu : this.screen.contentView;
		if (options == null) {
			return false;
		}
		if (options.state == 1) {
			options.close();
		} else {
			this.menu = options;
			options.show(this);
		}
		this.repaint();
		return true;
	}

	public void onCommand(Command2 command) {
		this.handleCommand(command);
	}

	public void dispatchCommand(Command2 command) {
		this.handleCommand(command);
	}

	// ------------------------------------------------------------------ menus

	public Menu getMenu() {
		return this.menu;
	}

	public void setMenu(Menu menu) {
		this.menu = menu;
	}

	public void setContentView(Menu menu) {
		this.setMenu(menu);
	}

	/**
	 * The box over the page that takes the keys: an open dialog, else an open popup, else an open
	 * options menu, else the last popup.
	 */
	public Menu getOverlay() {
		if (this.hasDialog()) {
			return this.dialog;
		}
		if (this.popup == null || this.popup.state != 1) {
			if (this.menu != null && this.menu.state == 1) {
				return this.menu;
			}
		}
		return this.popup;
	}

	public boolean isPopupShown() {
		return this.popup != null && this.popup.state == 1;
	}

	/**
	 * Shows a context menu over the page at x, y (-1, -1 for the default place).
	 */
	public void showPopup(WebPage page, int x, int y, Menu menu) {
		if (menu == null) {
			return;
		}
		if (this.popup != null && this.popup != menu) {
			this.popup.close();
		}
		this.popup = menu;
		menu.showAt(this, x, y);
		this.repaint();
	}

	public void show(WebPage page, int x, int y, Menu menu) {
		this.showPopup(page, x, y, menu);
	}

	public void openLink(WebPage page, int x, int y, Menu menu) {
		this.showPopup(page, x, y, menu);
	}

	public void notifyChange(WebPage page, int x, int y, Menu menu) {
		this.showPopup(page, x, y, menu);
	}

	public void showMenu(Menu menu, int x, int y) {
		this.showPopup(this.getPage(), x, y, menu);
	}

	/**
	 * A long press at x, y: the tab's options menu (or the screen's main menu) opens there.
	 */
	public void tapAt(int x, int y) {
		Menu target = this.menu != null ? this.menu : this.screen.contentView;
		this.showPopup(this.getPage(), x, y, target);
	}

	// ------------------------------------------------------------------ dialogs

	public boolean hasDialog() {
		return this.dialog != null && this.dialog.state == 1;
	}

	/**
	 * Asks before an action of a menu of owner: the first call opens a box with OK and cancel and
	 * returns true (the caller stops); OK sends the same action again, and this time the call
	 * returns false so the caller goes ahead.
	 */
	public boolean confirm(byte owner, byte code, Object param) {
		if (this.confirmPending && this.confirmOwner == owner && this.confirmCode == code) {
			this.confirmPending = false;
			return false;
		}
		this.confirmPending = false;
		Menu box = new Menu(3, owner, this.screen, (byte) 0);
		String question = this.labelFor(owner, code);
		if (question != null) {
			PageData line = box.addItem(question, (byte) 0, null);
			line.enabled = false;
		}
		box.addItem(StringTable.getString(22), code, null);
		PageData cancel = box.addItem(StringTable.getString(5), (byte) 0, null);
		cancel.kind = 1;
		this.openDialog(box, param);
		return true;
	}

	public boolean handleEvent(byte owner, byte code, Object param) {
		return this.confirm(owner, code, param);
	}

	/** The OK entry of this tab's box was chosen: the action it sends next is confirmed. */
	final void approve(int owner, int code) {
		this.confirmPending = true;
		this.confirmOwner = owner;
		this.confirmCode = code;
	}

	/** The label of the menu entry that carries the code, from the tab's menus. */
	private String labelFor(int owner, int code) {
		String label = null;
		if (this.menu != null) {
			label = this.menu.labelOf(code);
		}
		if (label == null && this.popup != null) {
			label = this.popup.labelOf(code);
		}
		// a command the app store posts (menu target -128) asks with the store's own text
		if (label == null && owner == -128) {
			label = AppStore.getInstance().getMenuItems(code)[0];
		}
		return label;
	}

	/**
	 * Offers an action of the screen to this tab before the screen runs it: true when the tab
	 * keeps it. While a box or a page is shown over the content, the screen's actions do not run
	 * under it.
	 */
	public boolean interceptAction(byte type, byte key, Object param) {
		return this.hasDialog() || this.mode == 1;
	}

	/**
	 * Like interceptAction, but reports the action to the tab as the other code.
	 */
	public boolean interceptActionAs(byte type, byte key, Object param, byte asType) {
		return this.interceptAction(asType, key, param);
	}

	/**
	 * Runs an action for this tab: a download link of the wap page (-98) is handed to the screen,
	 * the start-page action (-56) replaces the tab's content, any other code goes to the screen.
	 */
	public void dispatchAction(byte type, byte key, Object param) {
		this.screen.dispatchAction(type, key, param);
		this.repaint();
	}

	/**
	 * The ext:cf: confirm box: message, then the two buttons; OK opens the first request, cancel
	 * the second (actions -52 and -53 read primaryLink and secondaryLink).
	 */
	public void showConfirm(String message, String okLabel, Object[] okArgs, String cancelLabel, Object[] cancelArgs) {
		this.primaryLink = this.linkOf(okLabel, okArgs);
		this.secondaryLink = this.linkOf(cancelLabel, cancelArgs);
		Menu box = new Menu(3, 0, this.screen, (byte) 0);
		if (message != null) {
			PageData line = box.addItem(message, (byte) 0, null);
			line.enabled = false;
		}
		box.addItem(okLabel == null ? StringTable.getString(22) : okLabel, (byte) -52, null);
		box.addItem(cancelLabel == null ? StringTable.getString(5) : cancelLabel, (byte) -53, null);
		this.openDialog(box, null);
	}

	private PageData linkOf(String label, Object[] args) {
		PageData link = new PageData();
		link.title = label;
		link.value = args;
		if (args != null && args.length > 0 && args[0] instanceof Object[]) {
			Object[] request = (Object[]) args[0];
			if (request.length > 0 && request[0] instanceof String) {
				link.url = (String) request[0];
			}
		}
		return link;
	}

	/**
	 * An alert: the lines and an OK button that closes it.
	 */
	public void showAlert(String[] lines) {
		Menu box = new Menu(lines.length + 1, 0, this.screen, (byte) 0);
		for (int i = 0; i < lines.length; i++) {
			PageData line = box.addItem(lines[i], (byte) 0, null);
			line.enabled = false;
		}
		PageData ok = box.addItem(StringTable.getString(22), (byte) 0, null);
		ok.kind = 1;
		this.openDialog(box, null);
	}

	/**
	 * A message page over the content (mode 1) with the heading and the lines and an OK key that
	 * closes it; kind is kept with the page as its kind (1 for an error).
	 */
	public void showDialog(String[] lines, int kind, String heading) {
		WebPage page = WebPage.create();
		if (heading != null) {
			page.setTitle(heading);
		}
		page.setKind(kind);
		page.beginBody();
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] != null) {
				page.appendText(lines[i].toCharArray());
				page.newLine();
			}
		}
		page.finish();
		this.showOver(page, StringTable.getString(22), 0, null, null, 0, null);
	}

	/**
	 * A form page over the content (mode 1): the left key sends okCode with okParam to the screen
	 * while the form can still be read through formPage, the right key closes the form and sends
	 * cancelCode (when not -1) with cancelParam.
	 */
	public void showForm(WebPage form, Object title, Object icon, String okLabel, byte okCode, Object okParam,
			String cancelLabel, byte cancelCode, Object cancelParam) {
		if (title instanceof String) {
			form.setTitle((String) title);
		}
		this.formPage = form;
		this.showOver(form, okLabel, okCode, okParam, cancelLabel, cancelCode, cancelParam);
	}

	/** The form shown by showForm, null when none is shown. */
	public WebPage formPage = null;

	/** Action codes and parameters of the two keys of the page shown over the content. */
	private int okCode = 0;
	private Object okParam = null;
	private int cancelCode = -1;
	private Object cancelParam = null;

	private void showOver(WebPage page, String okLabel, int okCode, Object okParam, String cancelLabel, int cancelCode,
			Object cancelParam) {
		page.setViewport(BrowserScreen.contentTop, BrowserScreen.screenWidth, BrowserScreen.viewHeight);
		page.layout();
		if (this.mode != 1) {
			this.savedLeftCommand = this.leftCommand;
			this.savedRightCommand = this.rightCommand;
		}
		this.dialogPage = page;
		this.editor = page;
		this.mode = 1;
		this.busyFlag = 1;
		this.okCode = okCode;
		this.okParam = okParam;
		this.cancelCode = cancelCode;
		this.cancelParam = cancelParam;
		this.leftCommand = okLabel == null ? null : new Command2(okLabel, (short) okCode);
		this.rightCommand = cancelLabel == null ? null : new Command2(cancelLabel, (short) cancelCode, javax.microedition.lcdui.Command.BACK, 1);
		this.repaint();
	}

	private void openDialog(Menu box, Object param) {
		if (this.dialog != null && this.dialog != box) {
			this.dialog.close();
		}
		this.dialog = box;
		this.popup = box;
		this.busyFlag = 1;
		this.editor = this.getPage();
		box.showAt(this, -1, -1);
		box.param = param;
		this.repaint();
	}

	/**
	 * Closes the dialog, the dialog page and the popup, and gives the tab its own commands back.
	 */
	public void restoreView() {
		if (this.dialog != null) {
			if (this.dialog.state == 1) {
				this.dialog.close();
			}
			if (this.popup == this.dialog) {
				this.popup = null;
			}
			this.dialog = null;
		}
		if (this.mode == 1) {
			this.mode = 0;
			this.dialogPage = null;
			this.formPage = null;
			this.setCommands(this.savedLeftCommand, this.savedRightCommand);
		}
		this.busyFlag = 0;
		this.editor = null;
		this.refresh();
	}

	public void setMode(byte mode) {
		if (mode == 1 && this.dialogPage == null) {
			return;
		}
		if (this.mode == 1 && mode != 1) {
			this.restoreView();
		}
		this.mode = mode;
		this.repaint();
	}

	/**
	 * Opens the screen's tab bar in the given state (8 slides it in).
	 */
	public void setSize(int barState) {
		this.screen.setMode((byte) barState, true);
	}

	// ------------------------------------------------------------------ input

	/**
	 * A key from the screen (action 0 press, 1 repeat, 2 release). A box takes the key first, then
	 * the popup and the options menu, then the controller; otherwise the tab's own keys apply. A
	 * key the tab does not use sets bit 4 of flags[0] so the screen gets it back.
	 */
	public void handleInput(int key, int action, int[] flags) {
		if (action == 2) {
			return;
		}
		if (this.child != null) {
			this.child.handleInput(key, action, flags);
			return;
		}
		if (this.dialog != null && this.dialog.state == 1) {
			this.dialog.handleKey(key);
			this.afterBox();
			return;
		}
		if (this.mode == 1) {
			this.handleDialogKey(key);
			return;
		}
		if (this.popup != null && this.popup.state == 1) {
			this.popup.handleKey(key);
			return;
		}
		if (this.menu != null && this.menu.state == 1) {
			this.menu.handleKey(key);
			return;
		}
		if (this.panel != null) {
			this.panel.handleAction(key, flags);
			return;
		}
		// a start-page panel run by a controller (the favourites) takes the keys the same way
		if (this.currentPage() != null && this.currentPage().navigator instanceof BaseScreen) {
			((BaseScreen) this.currentPage().navigator).handleAction(key, flags);
			return;
		}
		this.handleAction(key, flags);
	}

	/** A dialog box answered or dismissed: the tab is writable again. */
	private void afterBox() {
		if (this.dialog != null && this.dialog.state != 1) {
			if (this.popup == this.dialog) {
				this.popup = null;
			}
			this.dialog = null;
			this.busyFlag = this.mode == 1 ? 1 : 0;
			if (this.busyFlag == 0) {
				this.editor = null;
			}
		}
	}

	/**
	 * Keys of the page shown over the content: the left key (or fire on a message page) answers
	 * OK, the right key and -8 cancel, the others move through the page and its fields.
	 */
	private void handleDialogKey(int key) {
		WebPage page = this.dialogPage;
		switch (key) {
		case -6:
			this.answer(true);
			return;
		case -7:
		case -8:
			this.answer(false);
			return;
		case 1:
		case 6:
			page.moveBy(0, key == 1 ? -1 : 1);
			break;
		case 2:
		case 5:
			page.moveBy(key == 2 ? -1 : 1, 0);
			break;
		case 8:
		case 53: {
			byte[] element = page.getFocusedElement();
			if (element == null || !page.open(this, element)) {
				if (this.formPage == null) {
					this.answer(true);
					return;
				}
			}
			break;
		}
		default:
			break;
		}
		this.repaint();
	}

	/** Closes the page shown over the content and sends the code of the chosen key. */
	private void answer(boolean ok) {
		int code = ok ? this.okCode : this.cancelCode;
		Object param = ok ? this.okParam : this.cancelParam;
		if (ok && code != 0) {
			this.screen.dispatchAction((byte) code, (byte) -1, param);
		}
		this.restoreView();
		if (!ok && code != -1 && code != 0) {
			this.screen.dispatchAction((byte) code, (byte) -1, param);
		}
	}

	public void pressKey(int key) {
		this.handleInput(key, 0, new int[] { 0 });
	}

	/**
	 * The tab's own keys: soft keys run the commands, 1/6 move the focus (or scroll when nothing
	 * can take it), 2/5 move it sideways, 8 and 53 follow the focused link, 50/56 page up and down,
	 * -8 steps back.
	 */
	public void handleAction(int key, int[] flags) {
		WebPage page = this.currentPage();
		if (page != null && UserSettings.cursorMode == 1 && (key == 1 || key == 6 || key == 2 || key == 5)) {
			// cursor mode: the arrows move the pointer, which focuses what it points at
			page.moveCursor(key == 2 ? -1 : key == 5 ? 1 : 0, key == 1 ? -1 : key == 6 ? 1 : 0);
			this.repaint();
			return;
		}
		switch (key) {
		case -6:
			if (this.leftCommand != null) {
				this.handleCommand(this.leftCommand);
			} else if (!this.openOptions()) {
				flags[0] |= 4;
			}
			break;
		case -7:
			if (this.rightCommand != null) {
				this.handleCommand(this.rightCommand);
			} else {
				flags[0] |= 4;
			}
			break;
		case -8:
			if (!this.openMenu((byte) -1)) {
				flags[0] |= 4;
			}
			break;
		case 1:
		case 6:
			if (page == null) {
				flags[0] |= 4;
			} else if (!page.moveBy(0, key == 1 ? -1 : 1)) {
				flags[0] |= 4;
			}
			break;
		case 2:
		case 5:
			if (page == null || !page.moveBy(key == 2 ? -1 : 1, 0)) {
				if (page != null && page != this.getPage()) {
					// the start page: sideways past the panel's links goes to the next panel
					this.scrollPage(this.getPage(), key == 2 ? -1 : 1);
				} else {
					flags[0] |= 4;
				}
			}
			break;
		case 8:
		case 53: {
			byte[] element = page == null ? null : page.getFocusedElement();
			if (element == null || !page.open(this, element)) {
				flags[0] |= 4;
			}
			break;
		}
		case 50:
		case 56:
			if (page == null || !scrollBy(page, key == 50 ? -BrowserScreen.viewHeight : BrowserScreen.viewHeight)) {
				flags[0] |= 4;
			}
			break;
		default:
			flags[0] |= 4;
			break;
		}
		this.repaint();
	}

	/**
	 * A pointer event on the soft-key bar (0 press, 1 drag, 2 release): the left third is the
	 * left command, the right third the right command; a press highlights, a release runs.
	 */
	public void handlePointer(int x, int y, int action) {
		if (y < BrowserScreen.areaBounds[0]) {
			return;
		}
		int third = BrowserScreen.screenWidth / 3;
		Command2 hit = null;
		int key = 0;
		if (x < third) {
			hit = this.leftLabel();
			key = -6;
		} else if (x >= BrowserScreen.screenWidth - third) {
			hit = this.rightCommand;
			key = -7;
		}
		if (action == 0 || action == 1) {
			this.overlay = hit;
			this.screen.requestRepaint();
			return;
		}
		this.overlay = null;
		if (hit != null) {
			this.handleInput(key, 0, new int[] { 0 });
		}
		this.screen.requestRepaint();
	}

	public void onHide() {
		if (this.popup != null && this.popup.state == 1) {
			this.popup.close();
		}
		if (this.menu != null && this.menu.state == 1) {
			this.menu.close();
		}
		this.overlay = null;
	}

	public void onShow() {
		WebPage page = this.getPage();
		if (page != null) {
			clampView(page);
		}
		this.dirty = true;
		this.syncState();
	}

	public void onTabLeave() {
		this.onHide();
	}

	public void onTabEnter() {
		this.onShow();
		this.repaint();
	}

	public boolean isPinned() {
		return this.hasDialog() || this.isPopupShown() || this.menu != null && this.menu.state == 1;
	}

	/** The tab at the end of the tab strip that holds the downloads. */
	public boolean isMarked() {
		return this.kind == 8;
	}

	/**
	 * True while the tab is a browser page of its own (settings, bookmarks, files, downloads)
	 * rather than a web page.
	 */
	public boolean isFlagged() {
		return this.kind != 0;
	}

	// ------------------------------------------------------------------ repaint

	public void repaint() {
		this.afterBox();
		this.syncState();
		this.dirty = true;
		BrowseItem active = this.screen.getActivePage();
		if (active == this || active == null || active.parent == this) {
			this.screen.requestRepaint();
		}
	}

	/**
	 * The tab's content changed: it is laid out if needed and drawn again.
	 */
	public void refresh() {
		WebPage page = this.getPage();
		if (page != null) {
			// a loaded page gets the screen's layout (width, footer) before it is shown
			BrowserScreen.finishLoad(page);
			if (page.needsLayout()) {
				page.layout();
			}
			clampView(page);
		}
		this.repaint();
	}

	public void refreshPage() {
		WebPage page = this.getPage();
		if (page != null) {
			page.revision++;
		}
		this.repaint();
	}

	public void updateView() {
		this.refresh();
	}

	public void notifyChanged() {
		this.refresh();
	}

	public void flushView() {
		this.refresh();
	}

	/**
	 * After a touch scroll: the view is brought back into the page and drawn.
	 */
	public void update() {
		WebPage page = this.getPage();
		if (page != null) {
			clampView(page);
		}
		this.repaint();
	}

	public void invalidateLayout() {
		WebPage page = this.getPage();
		if (page != null) {
			page.resetLayout(false);
		}
		this.dirty = true;
	}

	/**
	 * A new info page (the screen mode changed) is laid out for the new screen size.
	 */
	public void setPageInfo(WebPage page) {
		page.setViewport(BrowserScreen.contentTop, BrowserScreen.screenWidth, BrowserScreen.viewHeight);
		page.layout();
		this.setPage(page);
	}

	public boolean isDirty() {
		return this.dirty;
	}

	/**
	 * The splash is shown while the tab's first page is still loading.
	 */
	public boolean isShowingSplash() {
		return this.getPage() == null && this.isLoading();
	}

	/**
	 * The tab's history cards are shown while it loads the next page (not once it is shown).
	 */
	public boolean hasThumbnail() {
		return this.pages.size() > 1 && this.isLoading();
	}

	// ------------------------------------------------------------------ painting

	private static Font font() {
		return AddressUtil.getFont(BrowserScreen.mode);
	}

	public void paintTitleBackground(Painter painter, int y, int width, int height) {
		if (height <= 0) {
			return;
		}
		painter.setColor(COLOR_BAR);
		painter.fillRect(0, y, width, height);
	}

	/**
	 * The page title (or its address) in the title band, with the load progress while loading.
	 */
	public void paintTitle(Painter painter, int y, int width, int height) {
		if (height <= 0) {
			return;
		}
		WebPage page = this.getPage();
		String text = null;
		if (page != null) {
			text = page.getTitle();
			if (text == null || text.length() == 0) {
				text = page.url;
			}
		}
		if (text == null) {
			return;
		}
		Font f = font();
		painter.setFont(f);
		painter.setColor(COLOR_BAR_TEXT);
		painter.pushClip();
		painter.clipRect(2, y, width - 4, height);
		painter.drawString(text, 2, y + (height - f.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		painter.popClip();
		if (this.state == 1) {
			painter.setColor(COLOR_PROGRESS);
			painter.fillRect(0, y + height - 2, width * Progress.percent / 100, 2);
		}
	}

	/**
	 * The page (or the dialog page in mode 1) in the content band, from the page's own top when
	 * it starts lower (a start-page panel under its icon row).
	 */
	public void paintContent(Painter painter, int dirtyFlags) {
		WebPage page = this.mode == 1 && this.dialogPage != null ? this.dialogPage : this.currentPage();
		int bottom = BrowserScreen.contentTop + BrowserScreen.viewHeight;
		painter.setColor(COLOR_CONTENT);
		painter.fillRect(0, BrowserScreen.contentTop, BrowserScreen.screenWidth, BrowserScreen.viewHeight);
		if (page != null && page != this.getPage() && this.mode != 1) {
			// the start page: its panels' icon row, the current panel's page under it
			this.paintPanelRow(painter, this.getPage());
			page.top = BrowserScreen.contentTop + BrowserScreen.sIconSlot;
		}
		if (page != null) {
			int top = Math.max(page.top, BrowserScreen.contentTop);
			if (top < bottom) {
				page.top = top;
				page.paint(painter, 0, top, BrowserScreen.screenWidth, bottom - top);
			}
		}
		this.dirty = false;
	}

	/**
	 * The icon row of the start page: five cards between 12 px margins, each showing the icon of
	 * the panel the screen's slot order puts there; the current panel's card is framed.
	 */
	private void paintPanelRow(Painter painter, WebPage page) {
		int top = BrowserScreen.contentTop;
		int height = BrowserScreen.sIconSlot;
		byte[] order = this.screen.data;
		int cardW = (BrowserScreen.screenWidth - 24) / 5;
		int cardX = 12;
		painter.setColor(COLOR_BAR);
		painter.fillRect(0, top, BrowserScreen.screenWidth, height);
		for (int slot = 0; slot < 5 && order != null && slot < order.length; slot++) {
			int w = slot == 2 ? cardW + (BrowserScreen.screenWidth - 24) % 5 : cardW;
			if (order[slot] < page.panels.size()) {
				javax.microedition.lcdui.Image icon = (javax.microedition.lcdui.Image) ((Object[]) page.panels.elementAt(order[slot]))[1];
				if (order[slot] == page.currentPanel) {
					painter.setColor(COLOR_PRESSED);
					painter.fillRect(cardX, top + 1, w, height - 2);
				}
				if (icon != null) {
					painter.drawImage(icon, cardX + w / 2, top + height / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			cardX += w;
		}
	}

	/**
	 * A thin bar on the right edge showing where the view is in the page.
	 */
	public void paintScrollBar(Painter painter) {
		WebPage page = this.getPage();
		if (page == null || page.contentHeight <= page.viewSize) {
			return;
		}
		int maxScroll = page.contentHeight - page.viewSize;
		int trackTop = BrowserScreen.contentTop;
		int track = BrowserScreen.viewHeight;
		int thumb = Math.max(8, track * page.viewSize / page.contentHeight);
		int y = trackTop + (track - thumb) * Math.min(page.originY, maxScroll) / maxScroll;
		painter.setColor(COLOR_LINE);
		painter.fillRect(BrowserScreen.screenWidth - 3, trackTop, 3, track);
		painter.setColor(COLOR_THUMB);
		painter.fillRect(BrowserScreen.screenWidth - 3, y, 3, thumb);
	}

	/**
	 * The page's pointer cursor, when it has one.
	 */
	public void paintFocus(Painter painter) {
		WebPage page = this.getPage();
		if (page == null || !page.hasCursor()) {
			return;
		}
		int x = page.cursorX - page.originX;
		int y = BrowserScreen.contentTop + page.cursorY - page.originY;
		painter.setColor(COLOR_THUMB);
		painter.drawLine(x - 4, y, x + 4, y);
		painter.drawLine(x, y - 4, x, y + 4);
	}

	/**
	 * Lines between the content band and the bars above and below it.
	 */
	public void paintBorder(Painter painter) {
		painter.setColor(COLOR_LINE);
		painter.drawLine(0, BrowserScreen.contentTop, BrowserScreen.screenWidth, BrowserScreen.contentTop);
		int bottom = BrowserScreen.contentTop + BrowserScreen.viewHeight - 1;
		painter.drawLine(0, bottom, BrowserScreen.screenWidth, bottom);
	}

	public void paintPopup(Painter painter) {
		if (this.popup != null) {
			this.popup.paint(painter);
		}
		if (this.dialog != null && this.dialog != this.popup) {
			this.dialog.paint(painter);
		}
	}

	public void paintMenu(Painter painter) {
		if (this.menu != null) {
			this.menu.paint(painter);
		}
	}

	public void paintBottomBar(Painter painter) {
		int top = BrowserScreen.areaBounds[0];
		int height = BrowserScreen.areaBounds[1] - top;
		if (height <= 0) {
			return;
		}
		painter.setColor(COLOR_BAR);
		painter.fillRect(0, top, BrowserScreen.screenWidth, height);
	}

	/**
	 * The labels of the two soft-key commands (the menu label when the left key opens the menu);
	 * a key pressed on the touch screen is drawn highlighted.
	 */
	public void paintSoftkeys(Painter painter) {
		int top = BrowserScreen.areaBounds[0];
		int height = BrowserScreen.areaBounds[1] - top;
		if (height <= 0) {
			return;
		}
		Font f = font();
		painter.setFont(f);
		int textY = top + (height - f.getHeight()) / 2;
		int third = BrowserScreen.screenWidth / 3;
		Command2 left = this.leftLabel();
		if (this.overlay != null) {
			painter.setColor(COLOR_PRESSED);
			painter.fillRect(this.overlay == left ? 0 : BrowserScreen.screenWidth - third, top, third, height);
		}
		painter.setColor(COLOR_BAR_TEXT);
		if (left != null) {
			painter.drawString(left.getLabel(), 2, textY, Graphics.TOP | Graphics.LEFT);
		}
		if (this.rightCommand != null) {
			painter.drawString(this.rightCommand.getLabel(), BrowserScreen.screenWidth - 2, textY, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * A progress stripe under the title band while the tab loads.
	 */
	public void paintLoading(Painter painter) {
		int y = BrowserScreen.contentTop;
		int width = BrowserScreen.screenWidth * Progress.percent / 100;
		painter.setColor(COLOR_PROGRESS);
		painter.fillRect(0, y, width, 2);
	}

	/**
	 * A framed progress bar at x, y of the given size, filled fill pixels, with an optional label.
	 */
	public void paintProgress(Painter painter, int x, int y, int width, int height, int fill, String label) {
		painter.setColor(COLOR_CONTENT);
		painter.fillRect(x, y, width, height);
		painter.setColor(COLOR_LINE);
		painter.drawRect(x, y, width - 1, height - 1);
		if (fill > 0) {
			painter.setColor(COLOR_PROGRESS);
			painter.fillRect(x + 1, y + 1, Math.min(fill, width - 2), height - 2);
		}
		if (label != null) {
			Font f = font();
			painter.setFont(f);
			painter.setColor(COLOR_BAR_TEXT);
			painter.drawString(label, x + width / 2, y + (height - f.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * While the first page loads: the address being opened, centred, over the load progress.
	 */
	public void paintSplash(Painter painter) {
		painter.setColor(COLOR_CONTENT);
		painter.fillRect(0, BrowserScreen.contentTop, BrowserScreen.screenWidth, BrowserScreen.viewHeight);
		int middle = BrowserScreen.contentTop + BrowserScreen.viewHeight / 2;
		CacheRequest request = this.primaryRequest != null ? this.primaryRequest : this.secondaryRequest;
		if (request != null && request.page != null && request.page.url != null) {
			Font f = font();
			painter.setFont(f);
			painter.setColor(COLOR_THUMB);
			painter.drawString(request.page.url, BrowserScreen.screenWidth / 2, middle - f.getHeight() - 4, Graphics.TOP | Graphics.HCENTER);
		}
		int barWidth = BrowserScreen.screenWidth - 40;
		this.paintProgress(painter, 20, middle, barWidth, 8, barWidth * Progress.percent / 100 - 2, null);
	}

	/**
	 * The tab's history as a column of title cards, the current page highlighted.
	 */
	public void paintThumbnails(Painter painter) {
		Font f = font();
		int cardHeight = f.getHeight() * 2 + 6;
		int visible = Math.max(1, BrowserScreen.viewHeight / cardHeight);
		if (this.index < this.thumbTop) {
			this.thumbTop = this.index;
		} else if (this.index >= this.thumbTop + visible) {
			this.thumbTop = this.index - visible + 1;
		}
		painter.setColor(COLOR_CONTENT);
		painter.fillRect(0, BrowserScreen.contentTop, BrowserScreen.screenWidth, BrowserScreen.viewHeight);
		painter.setFont(f);
		for (int i = this.thumbTop; i < this.pages.size() && i < this.thumbTop + visible; i++) {
			WebPage page = (WebPage) this.pages.elementAt(i);
			int y = BrowserScreen.contentTop + (i - this.thumbTop) * cardHeight;
			painter.setColor(i == this.index ? COLOR_PRESSED : COLOR_LINE);
			painter.drawRect(4, y + 2, BrowserScreen.screenWidth - 9, cardHeight - 4);
			painter.setColor(COLOR_BAR);
			String heading = page.getTitle();
			painter.drawString(heading == null ? "" : heading, 8, y + 3, Graphics.TOP | Graphics.LEFT);
			painter.setColor(COLOR_THUMB);
			painter.drawString(page.url == null ? "" : page.url, 8, y + 3 + f.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}
}
