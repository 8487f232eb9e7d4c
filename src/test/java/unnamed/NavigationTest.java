/*
 * Checks navigation end to end against a test server: pages are written with the html, png and
 * page helpers, reached by actions, typed addresses, key presses or taps, and each test polls
 * until the screen shows the page and the server log holds the request. Tab counts are read before
 * an action and compared after, and request counts before and after a refresh or timer. Events
 * that call screen or editor methods directly are run on the UI thread through onUi.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

import cn.uc.application.app.WebClient;

/**
 * Jobs 1-6, 8, 23 and 28: typed addresses, links, back/forward, refresh, tabs, the start page,
 * history, search and zoom.
 */
public class NavigationTest extends BrowserTest {
	@Test
	public void typedAddressOpensThePageInANewTab() throws Exception {
		html("typed.html", "Typed", "<p>Typed page</p>");
		// Tab count before typing, to show the address opened exactly one new tab.
		int tabs = screen.items.size();
		action(106);
		type(base + "/pages/typed.html", "goCommand");
		waitForPage("typed.html");
		assertTrue(text(), text().indexOf("Typed page") != -1);
		assertEquals(tabs + 1, screen.items.size());
		// The server log must hold a GET of the path from the loopback address.
		assertNotNull(request("GET /pages/typed.html 127.0.0.1"));
	}

	@Test
	public void addressBoxLoadsIntoTheActiveTabAndRejectsAWord() throws Exception {
		String address = html("box.html", "Box", "<p>Box page</p>");
		int tabs = screen.items.size();
		action(35);
		// Action 35 with cmdSave loads into the active tab, so the tab count stays the same.
		type(address, "cmdSave");
		waitForPage("box.html");
		assertTrue(text(), text().indexOf("Box page") != -1);
		assertEquals(tabs, screen.items.size());
		action(35);
		// A single word is refused: the browser screen returns with box.html still shown.
		type("nothing", "cmdSave");
		waitFor("browser screen", () -> current() == screen);
		assertTrue(url(), url().endsWith("box.html"));
		// the message box is drawn at the top of the screen
		waitFor("message", () -> RulesTest.toast().indexOf(StringTable.getString(156)) != -1);
		// One pixel row is read from a fresh full-screen paint; getRGB with y 2 and height 1 fills
		// it with the third row from the top.
		int[] row = new int[screen.getWidth()];
		onUi(() -> {
			javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(screen.getWidth(), screen.getHeight());
			screen.paint(image.getGraphics());
			image.getRGB(row, 0, row.length, 0, 2, row.length, 1);
		});
		// The top 8 bits are masked off so only RGB is compared with skinColors[190].
		assertTrue(java.util.stream.IntStream.of(row).anyMatch(p -> (p & 0xffffff) == BrowseSettings.skinColors[190]));
	}

	@Test
	public void linkBackAndForwardWithTheShortcutKeys() throws Exception {
		html("l2.html", "Two", "<p>Second page</p>");
		open(html("l1.html", "One", "<p>First page <a href=\"l2.html\">next</a></p>"));
		waitForPage("l1.html");
		follow(base + "/pages/l2.html");
		waitForPage("l2.html");
		assertTrue(text(), text().indexOf("Second page") != -1);
		// Key '7' returns to l1 and key '9' goes forward to l2 again.
		key('7');
		waitForPage("l1.html");
		assertTrue(text(), text().indexOf("First page") != -1);
		key('9');
		waitForPage("l2.html");
	}

	@Test
	public void shortcutKeyMovedInTheEditorRunsItsNewFunction() throws Exception {
		html("k2.html", "K2", "<p>k2</p>");
		open(html("k1.html", "K1", "<p><a href=\"k2.html\">next</a></p>"));
		waitForPage("k1.html");
		follow(base + "/pages/k2.html");
		waitForPage("k2.html");
		// in the shortcut editor '*' goes to back (item 7) and is saved
		choose(53);
		waitFor("shortcut editor", () -> current() instanceof CharPickerCanvas);
		CharPickerCanvas editor = (CharPickerCanvas) current();
		onUi(() -> {
			// Seven presses of key -2 move the editor's selection before '*' is pressed there.
			for (int i = 0; i < 7; i++) {
				editor.keyPressed(-2);
			}
			editor.keyPressed('*');
		});
		fire(editor, javax.microedition.lcdui.Command.OK);
		// OK must let the page settle before '*' is sent, or the key would act on a loading page.
		waitFor("page loaded", () -> !screen.getActivePage().isLoading() && page().isFinished());
		key('*');
		waitForPage("k1.html");
		CharPickerCanvas.refreshItems();
	}

	@Test
	public void pageWithAnImageIsLaidOutAgainOnceTheImageCame() throws Exception {
		png("tall.png", 20, 400);
		open(html("img.html", "Image", "<p><img src=\"tall.png\"></p><p>below</p>"));
		waitForPage("img.html");
		waitForRequest("GET /pages/tall.png");
		// A content height of at least 400, the image height, shows the page was laid out again
		// after the image arrived.
		waitFor("the page laid out with its image", () -> page().isReady() && page().contentHeight >= 400);
	}

	@Test
	public void refreshFetchesThePageAgain() throws Exception {
		open(html("r.html", "Again", "<p>Fetched</p>"));
		waitForPage("r.html");
		// Server log lines for r.html before the refresh; '*' must add exactly one.
		int before = count("r.html 127.0.0.1");
		key('*');
		waitFor("second fetch", () -> count("r.html 127.0.0.1") == before + 1);
		waitFor("page loaded", () -> !screen.getActivePage().isLoading() && page().isFinished() && url().endsWith("r.html"));
		assertTrue(text(), text().indexOf("Fetched") != -1);
	}

	@Test
	public void reloadedWmlCardIsLaidOutAsBefore() throws Exception {
		open(at("card.wml"));
		waitForPage("card.wml");
		int height = page().contentHeight;
		int before = count("card.wml 127.0.0.1");
		key('*');
		// The reloaded card must reach the same content height it had before.
		waitFor("the card fetched and laid out again", () -> count("card.wml 127.0.0.1") == before + 1 && page().isFinished() && page().contentHeight == height);
	}

	@Test
	public void linkOpensANewTabAndTheTabCloses() throws Exception {
		open(html("w1.html", "W1", "<p>w1</p>"));
		waitForPage("w1.html");
		int tabs = screen.items.size();
		// The ext:wo: prefix opens the address in a new tab, one more than before.
		open("ext:wo:" + html("w2.html", "W2", "<p>w2</p>"));
		waitForPage("w2.html");
		assertEquals(tabs + 1, screen.items.size());
		// Action 8 closes that tab and w1 is shown again.
		action(8);
		assertEquals(tabs, screen.items.size());
		assertTrue(url(), url().endsWith("w1.html"));
	}

	@Test
	public void localPageLinkAtTheTabLimitOpensInTheShownTab() throws Exception {
		// Adds tabs with action 28 until there are 14; the local page then opens without a 15th
		// tab.
		while (screen.items.size() < 14) {
			action(28);
		}
		open("ext:wo:ext:lp:lp_help");
		waitForPage("ext:lp:lp_help");
		assertEquals(14, screen.items.size());
	}

	@Test
	public void backOnANewTabsFirstPageKeepsIt() throws Exception {
		open("ext:wo:" + html("wb.html", "WB", "<p>wb</p>"));
		waitForPage("wb.html");
		// Back on the first page of a new tab leaves that page shown.
		key('7');
		assertTrue(url(), url().endsWith("wb.html"));
	}

	@Test
	public void upAtTheTopShowsTheTabBarAndLeftSwitchesTabs() throws Exception {
		open(html("t1.html", "T1", "<p>t1</p>"));
		waitForPage("t1.html");
		int first = screen.activeIndex;
		// Inserts a tab before t2 opens, so t1 stays in the tab at index first.
		onUi(() -> screen.insertPage((byte) 1, null, (byte) 0));
		open(html("t2.html", "T2", "<p>t2</p>"));
		waitForPage("t2.html");
		// the bar the new tab showed goes with the next key
		key(-2);
		assertEquals(0, screen.animState);
		key(-1);
		// animState 2 is the state the test takes as the bar shown after key -1.
		waitFor("bar shown", () -> screen.animState == 2);
		// Key -3 returns to the tab at index first, the one showing t1.
		key(-3);
		assertEquals(first, screen.activeIndex);
		assertTrue(url(), url().endsWith("t1.html"));
		// '5' opens the tab menu, whose keys are then its own: Select closes this tab
		int tabs = screen.items.size();
		key('5');
		key(-5);
		assertEquals(tabs - 1, screen.items.size());
		assertTrue(url(), url().endsWith("t2.html"));
	}

	/** A tap low in the content of the active tab, below its text. */
	private static void tap() {
		// y lies 10 pixels above the bottom of the view area, below the single line of each test
		// page.
		int x = screen.getWidth() / 2, y = BrowserScreen.contentTop + BrowserScreen.viewHeight - 10;
		onUi(() -> {
			// Press and release at the same point make one tap.
			screen.pointerPressed(x, y);
			screen.pointerReleased(x, y);
		});
	}

	@Test
	public void tapStaysInTheActiveTabAlsoOneWithoutAPage() throws Exception {
		open(html("tap.html", "Tap", "<p>tap</p>"));
		waitForPage("tap.html");
		int active = screen.activeIndex, tabs = screen.items.size();
		tap();
		// The tap must not switch tabs.
		assertEquals(active, screen.activeIndex);
		// a descriptor that names no file, opened in a new tab, leaves that tab without a page
		open("ext:wo:" + page("none.dd", "<?xml version=\"1.0\"?><media xmlns=\"http://www.openmobilealliance.org/xmlns/dd\"><name>None</name></media>"));
		// A descriptor without a file leaves the new tab with page() null.
		waitFor("a tab without a page", () -> screen.items.size() == tabs + 1 && page() == null);
		BrowseItem empty = screen.getActivePage();
		tap();
		// Compared by identity: the same tab object must still be active.
		assertTrue(screen.getActivePage() == empty);
	}

	@Test
	public void addressBarLoadsTheTypedAddressOverAFocusedLink() throws Exception {
		String address = html("bar.html", "Bar", "<p>Bar page</p>");
		open(html("focus.html", "Focus", "<p><a href=\"linked.html\">first</a></p>"));
		waitForPage("focus.html");
		waitFor("first link focused", () -> view().getFocusedUrl() != null);
		// Action 2 and key -6 open the address bar, then the address is typed over the focused
		// link.
		action(2);
		key(-6);
		type(address);
		// select held while the page loads (frames run between press and release)
		shown = page();
		onUi(() -> screen.keyPressed(-5));
		waitForPage("bar.html");
		onUi(() -> screen.keyReleased(-5));
		// No request for linked.html shows the held select key did not follow the focused link.
		assertEquals(null, request("linked.html"));
	}

	@Test
	public void startPageShowsTheServersNavigation() throws Exception {
		open("ext:startpage");
		waitFor("start page", () -> "ext:startpage".equals(url()));
		// The first cached panel is an Object array with its address at 0 and its WebPage at 2.
		Object[] navi = (Object[]) screen.cachedPanels.elementAt(0);
		assertEquals("ext:lp:lp_navi", navi[0]);
		waitFor("navigation entries on the panel", () -> {
			// textOf throws a checked exception, so it is wrapped to fit the wait condition.
			try {
				return textOf((WebPage) navi[2]).indexOf("news.html") != -1;
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void historyPageListsVisitedPages() throws Exception {
		html("h.html", "Visited", "<p>h</p>");
		action(106);
		type(base + "/pages/h.html", "goCommand");
		waitForPage("h.html");
		open("ext:lp:lp_history");
		waitForPage("lp_history");
		assertTrue(text(), text().indexOf("Visited") != -1);
	}

	@Test
	public void searchAsksEachEngineAndOffersTheWordsAgain() throws Exception {
		String[] words = { "kittens", "news" };
		String[] engines = { "/search?q=", "/find?q=" };
		for (int i = 0; i < 2; i++) {
			choose(5);
			waitFor("search form", () -> current() instanceof javax.microedition.lcdui.Form);
			((javax.microedition.lcdui.ChoiceGroup) ((javax.microedition.lcdui.Form) current()).get(1)).setSelectedIndex(i, true);
			type(words[i], "cmdOk");
			waitForPage(engines[i] + words[i]);
			assertNotNull(request("GET " + engines[i] + words[i]));
		}
		choose(5);
		waitFor("search form", () -> current() instanceof javax.microedition.lcdui.Form);
		// bookmarksCommand shows recent inputs newest first, so news comes before kittens.
		fire("bookmarksCommand");
		waitFor("recent inputs", () -> current() instanceof List);
		assertEquals("news", ((List) current()).getString(0));
		assertEquals("kittens", ((List) current()).getString(1));
	}

	@Test
	public void focusedLinkOpensInANewTab() throws Exception {
		html("n2.html", "N2", "<p>n2</p>");
		open(html("n1.html", "N1", "<p><a href=\"n2.html\">next</a></p>"));
		waitForPage("n1.html");
		int tabs = screen.items.size();
		// Moves the focus at most 5 times until a link is focused.
		for (int i = 0; i < 5 && page().getFocusedUrl() == null; i++) {
			key(-2);
		}
		choose(82);
		assertEquals(tabs + 1, screen.items.size());
		// The new tab is the last of screen.items.
		BrowseItem tab = (BrowseItem) screen.items.elementAt(screen.items.size() - 1);
		waitFor("link loaded in the new tab", () -> tab.getPage().getUrl() != null && tab.getPage().getUrl().endsWith("n2.html") && tab.getPage().isFinished());
		// The active tab must still show n1.
		assertTrue(url(), url().endsWith("n1.html"));
	}

	@Test
	public void autoRefreshFetchesThePageAgainAfterTheSecondsGiven() throws Exception {
		open(html("ar.html", "Auto", "<p>auto</p>"));
		waitForPage("ar.html");
		choose(19);
		// An interval of 5 is refused with string 464 in an alert; the screen is then set back
		// directly.
		type("5", "intervalCommand");
		waitFor("refused", () -> current() instanceof javax.microedition.lcdui.Alert);
		assertEquals(StringTable.getString(464), ((javax.microedition.lcdui.Alert) current()).getString());
		onUi(() -> WebClient.instance.display.setCurrent(screen));
		int before = count("ar.html 127.0.0.1");
		choose(19);
		type("30", "intervalCommand");
		// An interval of 30 is accepted and the page is fetched once at once.
		waitFor("fetched at once", () -> count("ar.html 127.0.0.1") == before + 1);
		long start = System.currentTimeMillis();
		// Polls every 200 ms for up to 40 s; the second fetch must come after more than 25 s, so
		// an early refetch fails.
		while (count("ar.html 127.0.0.1") < before + 2 && System.currentTimeMillis() - start < 40000) {
			sleep(200);
		}
		long waited = System.currentTimeMillis() - start;
		assertTrue("fetched again after " + waited + " ms", count("ar.html 127.0.0.1") == before + 2 && waited > 25000);
		waitForLoaded();
		assertTrue(url(), url().endsWith("ar.html"));
	}

	@Test
	public void zoomAsksTheServerForTheFullImage() throws Exception {
		png("wide.png", 600, 20);
		open(html("wide.html", "Wide", "<p><img src=\"wide.png\"></p>"));
		waitForPage("wide.html");
		waitForRequest("GET /pages/wide.png");
		action(36);
		waitFor("zoom list", () -> current() instanceof List);
		fire("zoomCommand");
		waitForRequest("command=fullimg");
		String line = request("command=fullimg");
		// The full-image request must carry zoom=1 and the page address.
		assertTrue(line, line.indexOf("zoom=1") != -1 && line.indexOf("wide.html") != -1);
		waitForLoaded();
	}

	@Test
	public void wmlTimerCardEnterForwardCardAndA302ReachTheirTarget() throws Exception {
		page("from0.wml", "<wml><card ontimer=\"goal0.html\"><timer value=\"10\"/><p>Wait</p></card></wml>");
		page("from1.wml", "<wml><card onenterforward=\"goal1.html\"><p>Wait</p></card></wml>");
		for (int i = 0; i < 3; i++) {
			html("goal" + i + ".html", "Goal", "<p>Reached</p>");
			// Steps 0 and 1 open the timer and enter-forward cards, step 2 the redirect endpoint
			// pointing at goal2.html.
			open(i < 2 ? base + "/pages/from" + i + ".wml" : base + "/redirect?to=goal2.html");
			waitForPage("goal" + i + ".html");
			assertTrue(text(), text().indexOf("Reached") != -1);
		}
	}

	@Test
	public void linkToAnotherPagesAnchorOpensThatPageAtTheAnchor() throws Exception {
		String lines = "";
		// Sixty lines before and after the anchor put it far down the page.
		for (int i = 0; i < 60; i++) {
			lines += "<p>line " + i + "</p>";
		}
		html("long.html", "Long", lines + "<p><a name=\"end\">End</a></p>" + lines);
		open(html("to.html", "To", "<p><a href=\"long.html#end\">to end</a></p>"));
		waitForPage("to.html");
		follow(base + "/pages/long.html#end");
		waitForPage("long.html");
		// originY above 0 shows the page opened scrolled down to the anchor.
		waitFor("the page scrolled to the anchor", () -> page().originY > 0);
	}
}
