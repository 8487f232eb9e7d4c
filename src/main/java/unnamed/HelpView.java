package unnamed;

/**
 * The scrolling help view that BrowserScreen shows in mode three (isModeThree): the active tab's
 * page in a framed box over the screen. Keys go to the tab (BrowserScreen and handleKey), and
 * TouchController drags the page in the box and hands taps on the soft-key bar to handler.
 * The box is marginX from the sides, from left (its top edge) down to the soft-key bar.
 * hitIndex is the row under the pointer, -1 for none.
 */
public final class HelpView
{
	private static HelpView instance;

	public BrowserScreen screen;
	public BrowseItem item;
	public WebPage page;
	public Menu handler;
	public int marginX;
	public int left;
	public int width;
	public int height;
	public int lastY;
	public Integer hitIndex = new Integer(-1);
	public boolean dragging;

	/**
	 * The view over the tab that is active now, sized to the screen.
	 */
	public static HelpView getInstance()
	{
		if (instance == null)
		{
			instance = new HelpView();
			instance.screen = BrowserScreen.getInstance();
		}
		HelpView view = instance;
		view.item = view.screen.getActivePage();
		view.page = view.item.getPage();
		view.handler = view.item.getMenu();
		view.marginX = 4;
		view.left = BrowserScreen.contentTop;
		view.width = view.screen.getWidth() - (view.marginX << 1);
		view.height = BrowserScreen.areaBounds[0] - view.left;
		return view;
	}

	/**
	 * Draws the frame and, inside it, the page from its scroll position.
	 */
	public void paint(Painter painter)
	{
		page.top = left;
		painter.setColor(BrowseSettings.colors[250]);
		painter.drawRect(marginX, left, width - 1, height - 1);
		page.paint(painter, marginX + 1, left + 1, width - 2, height - 2);
	}

	/**
	 * A key for the view: action 0 is a press, 2 a repeat or a release. The right soft key
	 * closes the view; every other key goes to the tab, which scrolls and follows the focused
	 * link.
	 */
	public void handleKey(int key, int action)
	{
		if (key == -7)
		{
			if (action == 0)
			{
				reset();
			}
			return;
		}
		item.handleInput(key, action, new int[]{0});
		screen.requestRepaint();
	}

	/**
	 * Closes the view: no row is hit, no drag runs, and the screen leaves mode three.
	 */
	public void reset()
	{
		hitIndex = new Integer(-1);
		dragging = false;
		BrowserScreen.imageMode = 0;
		screen.requestRepaint();
	}
}
