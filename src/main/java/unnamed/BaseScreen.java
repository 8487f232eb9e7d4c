/*
 * Base of the browser's own pages that run inside a tab: the app store, bookmarks, the file
 * browser and the downloads (AppStore, BookmarkPage, FileBrowser, DownloadController). A
 * controller is made for a screen and a tab, is attached to the page it renders into, and then
 * gets the tab's keys (handleAction), the action codes of its own menus (handleKey, through
 * BrowseItem.panel) and the request to show a page (showPage).
 */
package unnamed;

public abstract class BaseScreen {
	/** The browser screen; app and display are the same object under the names callers use. */
	public final BrowserScreen screen;
	public final BrowserScreen app;
	public final BrowserScreen display;
	/** The tab this controller runs in (null for a controller that draws into a start-page panel). */
	public final BrowseItem browser;
	public final BrowseItem browseItem;

	/** The page this controller renders into, set by attach. */
	public WebPage page = null;
	/** The same page, under the name the bookmark page and the downloads use. */
	public WebPage currentPage = null;
	/** Folder or path shown by the page. */
	public String currentPath = null;

	public Menu menu = null;
	public Menu mainMenu = null;
	public Menu screenMenu = null;

	public Command2 backCommand = null;
	public Command2 closeCommand = null;
	/** The command that leaves the page: the screen's back button, paired with the menu command. */
	public Command2 exitCommand = null;
	public Command2 menuCommand = null;
	public Command2 rootCommand = null;
	public Command2 selectCommand = null;

	/** Id of the selected entry (a folder id for the bookmarks), -1 for none. */
	public short selectedId = -1;
	/** Hash of the entry that gets focus after the next render, -1 for none. */
	public int focusHash = -1;
	/** Scroll position restored after the next render, -1 for none. */
	public int pendingFocus = -1;
	/** Row index whose focus is restored after the next render, -1 for none. */
	public int restoreIndex = -1;

	public BaseScreen(BrowserScreen screen, BrowseItem item) {
		this.screen = screen;
		this.app = screen;
		this.display = screen;
		this.browser = item;
		this.browseItem = item;
		this.exitCommand = screen == null ? null : screen.bookmarkButton;
	}

	/**
	 * Shows the given page with this controller's content.
	 */
	public abstract void showPage(WebPage page);

	/**
	 * A key from the tab: the screen's key codes (1 up, 6 down, 2 left, 5 right, 8 fire, 48-57
	 * digits, -6/-7 soft keys, -8 clear); args[0] carries the caller's flags.
	 */
	public abstract void handleAction(int key, int[] args);

	/**
	 * An action code chosen in one of this controller's menus.
	 */
	public abstract void handleKey(byte action);

	/**
	 * An action code with its data (a confirmed action, an entry to replace): without data of its
	 * own a controller treats it as the menu action.
	 */
	public void handleEvent(byte action, Object data) {
		this.handleKey(action);
	}

	/**
	 * Binds the controller to the page it renders into and shows its content there.
	 */
	public void attach(WebPage page) {
		this.page = page;
		this.currentPage = page;
		this.showPage(page);
	}

	/**
	 * Puts the two soft-key commands on the tab that shows this controller (the active tab when
	 * the controller has none of its own).
	 */
	public void bindCommand(Command2 left, Command2 right) {
		BrowseItem view = this.browser != null ? this.browser : this.screen.getActivePage();
		if (view != null) {
			view.setCommands(left, right);
			view.repaint();
		}
	}

	public void onCommandChange(Command2 left, Command2 right) {
		this.bindCommand(left, right);
	}

	/**
	 * Ready for a long press: no menu of this controller is open.
	 */
	public boolean isReady() {
		return (this.menu == null || this.menu.state != 1) && (this.mainMenu == null || this.mainMenu.state != 1);
	}
}
