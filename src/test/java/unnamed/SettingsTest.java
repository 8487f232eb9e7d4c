/*
 * Tests the settings form and the view settings: home page, full screen, confirm-exit box, reset,
 * images, cursor mode, font size, night and page modes, skins and themes. They also cover
 * rotation, clearing data, the page-info and tools pages, and the traffic page. Most tests open
 * the form with action(-103), focus a field by its name, toggle or type into it and save with
 * action(100). They then call BrowseSettings.load() to prove the value was stored, not merely held
 * in memory. paintFocused() paints a form into an offscreen image and returns the pixels of an
 * area inside the focused field, for checks on what the user sees.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cn.uc.application.app.WebClient;

/**
 * Jobs 19-21, 29-31: the settings form, view settings, skins and colour themes, full screen,
 * clearing data, page info.
 */
public class SettingsTest extends BrowserTest {
	@Test
	public void homePageSettingIsKeptAndUsed() throws Exception {
		String home = base + "/pages/" + "home.html";
		html("home.html", "Home", "<p>home page</p>");
		action(-103);
		waitFor("settings form", () -> page() != shown && page() != null && page().hasFormData());
		focusField("16");
		key(-5);
		type(home, "okCommand");
		// the value is drawn dark on the field's white box (the placeholder is a light grey)
		WebPage form = view();
		// The 2-pixel inset on each side keeps the field's border out of the sampled area.
		int w = form.currentItem.widths[form.selectedIndex] - 4, h = form.currentItem.heights[form.selectedIndex] - 4;
		// A pixel whose red, green and blue are each below 0x40 can only come from dark text; the
		// light-grey placeholder fails this test.
		assertTrue(java.util.stream.IntStream.of(paintFocused(form, 2, 2, w, h)).anyMatch(p -> (p & 0xc0c0c0) == 0));
		action(100);
		// Cleared in memory so that load() can only bring the value back from storage.
		BrowseSettings.homeUrl = "";
		BrowseSettings.load();
		assertEquals(home, BrowseSettings.homeUrl);
		// Opening home must fetch the stored address.
		action(66);
		waitForPage("home.html");
		assertTrue(text(), text().indexOf("home page") != -1);
	}

	@Test
	public void fullScreenSettingGivesThePageMoreRoom() throws Exception {
		int before = BrowserScreen.viewHeight;
		action(-103);
		waitFor("settings form", () -> page() != shown && page() != null && page().hasFormData());
		focusField("31");
		key(-5);
		action(100);
		// Turning full screen on must enlarge the page's view height.
		waitFor("full screen", () -> BrowseSettings.fullscreen && BrowserScreen.viewHeight > before);
	}

	@Test
	public void untickedBoxTurnsItsSettingOffAndTickedOnAgain() throws Exception {
		for (int i = 0; i < 2; i++) {
			action(-103);
			waitFor("settings form", () -> page() != shown && page() != null && page().hasFormData());
			focusField("27");
			key(-5);
			action(100);
			BrowseSettings.load();
			// The first pass unticks the confirm-exit box, so it is off; the second ticks it, so
			// it is on again.
			assertEquals(i == 1, BrowseSettings.confirmExit);
			// Closes the form before the next pass opens it afresh.
			key(-7);
		}
	}

	@Test
	public void rightSoftKeyClosesTheSettingsForm() {
		WebPage start = page();
		action(-103);
		waitFor("settings form", () -> page() != shown && page() != null && page().hasFormData());
		key(-7);
		waitFor("form closed", () -> page() == start);
	}

	@Test
	public void resetBringsBackTheDefaultsAndKeepsThem() throws Exception {
		action(-103);
		waitFor("settings form", () -> page() != shown && page() != null && page().hasFormData());
		focusField("16");
		key(-5);
		type(base + "/pages/reset.html", "okCommand");
		action(100);
		// Reset after saving a home page must bring back the default and store it, so the next
		// load gives an empty home address.
		action(46);
		BrowseSettings.load();
		assertEquals("", BrowseSettings.homeUrl);
	}

	@Test
	public void leavingTheFormAfterResetShowsThePageUnderIt() throws Exception {
		WebPage under = page();
		action(-103);
		waitFor("settings form", () -> page() != shown && page() != null && page().hasFormData());
		action(46);
		// After a reset, leaving the form must show the same page object that was under it.
		key(-7);
		assertTrue(page() == under);
	}

	@Test
	public void imagesOffLeavesThePageWithoutImages() throws Exception {
		png("off.png", 4, 4);
		action(-103);
		waitFor("settings form", () -> page() != shown && page() != null && page().hasFormData());
		focusField("6");
		key(-5);
		action(100);
		try {
			assertFalse(BrowseSettings.imageEnabled);
			open(html("noimg.html", "No images", "<p><img src=\"off.png\" alt=\"off\"></p>"));
			waitForPage("noimg.html");
			// With images off the image is never requested.
			assertEquals(0, count("off.png"));
		}
		finally {
			// Turned back on and saved whatever the result, since the setting is stored and would
			// reach later tests.
			BrowseSettings.imageEnabled = true;
			BrowseSettings.save();
		}
	}

	@Test
	public void tickedBoxShowsItsMark() {
		action(-103);
		waitFor("settings form", () -> page() != shown && page() != null && page().hasFormData());
		focusField("8");
		int[] pixel = paintFocused(view(), 9, 9, 1, 1);
		// The pixel at (9, 9) inside the ticked box must be drawn, not left white.
		assertTrue(Integer.toHexString(pixel[0]), (pixel[0] & 0xffffff) != 0xffffff);
	}

	/** The pixels of the w x h area at dx, dy in the focused field of the form, as the form paints it. */
	static int[] paintFocused(WebPage form, int dx, int dy, int w, int h) {
		int[] pixels = new int[w * h];
		onUi(() -> {
			// The whole view is painted, then only the wanted area is copied out of the image.
			javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(form.viewWidth, form.viewSize);
			form.paint(new Painter(image.getGraphics()), 0, 0, form.viewWidth, form.viewSize);
			// Field coordinates are on the page, so the scroll origin is subtracted: a field at x
			// 40 with originX 30 and dx 2 is read from image column 12. The array's width w is the
			// scan length.
			image.getRGB(pixels, 0, w, form.currentItem.xPositions[form.selectedIndex] + dx - form.originX,
					form.currentItem.yPositions[form.selectedIndex] + dy - form.originY, w, h);
		});
		return pixels;
	}

	@Test
	public void cursorModeMovesTheCursorWithTheArrowsUntil72() throws Exception {
		open(html("cursor.html", "Cursor", "<p><a href=\"a.html\">A</a></p><p><a href=\"b.html\">B</a></p>"));
		waitForPage("cursor.html");
		// Cursor mode is switched on here and off in finally, so a failed assertion does not leave
		// it on.
		action(73);
		try {
			int y = page().cursorY;
			// Presses down at most ten times until the cursor reaches the second link.
			for (int i = 0; i < 10 && !String.valueOf(view().getFocusedUrl()).endsWith("b.html"); i++) {
				key(-2);
			}
			assertTrue(page().cursorY > y && view().getFocusedUrl().endsWith("b.html"));
		}
		finally {
			action(72);
		}
		assertFalse(page().hasCursor());
		key(-1);
		// After cursor mode is off, up moves focus between links again, back to the first.
		assertTrue(view().getFocusedUrl().endsWith("a.html"));
	}

	@Test
	public void fontSizeIsKeptAndThePageFetchedAgain() throws Exception {
		open(html("font.html", "Font", "<p>words</p>"));
		waitForPage("font.html");
		int before = count("font.html 127.0.0.1");
		action(77);
		// A new font size fetches the page again: one more request for it.
		waitFor("page fetched again", () -> count("font.html 127.0.0.1") == before + 1);
		waitForLoaded();
		BrowseSettings.fontSize = 0;
		BrowseSettings.load();
		// Cleared in memory first, so load() shows that size 2 was stored.
		assertEquals(2, BrowseSettings.fontSize);
	}

	@Test
	public void nightModeIsSwitchedAndKept() throws Exception {
		open(html("night.html", "Night", "<p>n</p>"));
		waitForPage("night.html");
		waitFor("page ready", () -> page().isReady());
		boolean before = BrowseSettings.nightMode;
		key('#');
		// Two presses of '#' switch night mode.
		key('#');
		assertEquals(!before, BrowseSettings.nightMode);
		BrowseSettings.nightMode = before;
		BrowseSettings.load();
		// Restoring the old value in memory and loading again gives the switched value, so the
		// switch was stored.
		assertEquals(!before, BrowseSettings.nightMode);
	}

	@Test
	public void pageModeIsSwitchedAndBack() throws Exception {
		open(html("pm.html", "Paged", "<p>p</p>"));
		waitForPage("pm.html");
		int before = UserSettings.pageMode;
		choose(125);
		// Page mode swaps between 0 and 1.
		assertEquals(1 - before, UserSettings.pageMode);
		// Puts the browser screen back before the second choice.
		onUi(() -> WebClient.instance.display.setCurrent(screen));
		choose(125);
		assertEquals(before, UserSettings.pageMode);
	}

	@Test
	public void skinAndColourThemeAreKept() throws Exception {
		action(92);
		int theme = BrowseSettings.theme;
		action(-104);
		assertTrue(BrowseSettings.theme != theme);
		int next = BrowseSettings.theme;
		BrowseSettings.skin = 0;
		BrowseSettings.theme = 0;
		BrowseSettings.load();
		// Both are cleared in memory, then load() must give back skin 2 and the new theme.
		assertEquals(2, BrowseSettings.skin);
		assertEquals(next, BrowseSettings.theme);
		// in the fifth theme the settings form's first section title (its top row) can be read
		try {
			open("ext:use_theme:4");
			action(-103);
			waitFor("settings form", () -> page() != shown && page() != null && page().hasFormData());
			WebPage form = view();
			// These offsets cancel the field's position and the origin, so the sampled strip
			// starts at (2, 2) in the view: the top row.
			int[] row = paintFocused(form, form.originX - form.currentItem.xPositions[form.selectedIndex] + 2,
					form.originY - form.currentItem.yPositions[form.selectedIndex] + 2, form.viewWidth - 4, 10);
			// some pixel of the title's text differs clearly from the row's background
			assertTrue(java.util.stream.IntStream.of(row).anyMatch(p -> Math.abs((p & 0xff) - (row[0] & 0xff)) > 0x40));
			// and the text of the file, page-info and exit pages is dark on the white content band
			for (int i : new int[] { 149, 150, 250 }) {
				int c = BrowseSettings.colors[i];
				// Masking 0x808080 leaves zero only when each channel is below 0x80, that is a
				// dark colour.
				assertTrue(Integer.toHexString(c), (c & 0x808080) == 0);
			}
		} finally {
			// Puts back the theme from before the switch so later tests paint in it.
			BrowseSettings.setTheme(theme);
		}
	}

	@Test
	public void deletedSkinLeavesTheThemePage() throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream skin = new java.io.DataOutputStream(bytes);
		// A skin file here is a UTF name followed by an int; the zero int is the minimal content
		// accepted.
		skin.writeUTF("Passing");
		skin.writeInt(0);
		BrowseSettings.installSkin(bytes.toByteArray(), null);
		action(-100);
		waitFor("theme page", () -> text().indexOf("Passing") != -1);
		// Moves focus down until a delete link is focused, at most ten times.
		for (int i = 0; i < 10 && !String.valueOf(view().getFocusedUrl()).startsWith("ext:delete_theme:"); i++) {
			key(-4);
		}
		key(-5);
		// Deleting the skin must rebuild the theme page without it.
		waitFor("skin gone", () -> "ext:theme".equals(url()) && page() != shown && text().indexOf("Passing") == -1);
	}

	@Test
	public void clearingHistoryAndConnectionData() throws Exception {
		open(html("gone.html", "Gone", "<p>g</p>"));
		waitForPage("gone.html");
		open("ext:lp:lp_history");
		waitForPage("lp_history");
		assertTrue(text(), text().indexOf("Gone") != -1);
		// The third and fifth options are chosen; the test expects history to be cleared and a
		// delck command page to be requested.
		onUi(() -> screen.applyOptions(new boolean[] { false, false, true, false, true, false }));
		waitForPage("command=delck");
		// The browser screen is put back so the history page can be opened again.
		WebClient.instance.display.setCurrent(screen);
		open("ext:lp:lp_history");
		waitForPage("lp_history");
		assertTrue(text(), text().indexOf("Gone") == -1);
	}

	@Test
	public void pageInfoShowsTitleAndAddress() throws Exception {
		open(html("info.html", "Informed", "<p>i</p>"));
		waitForPage("info.html");
		action(33);
		waitForPage("ext:pg_attribute");
		assertTrue(text(), text().indexOf("Informed") != -1 && text().indexOf("info.html") != -1);
		// The page info comes from the loaded page; the page itself was fetched by GET.
		assertNotNull(request("GET /pages/info.html"));
	}

	@Test
	public void pageInfoShowsTheSizeOfThePage() throws Exception {
		open(html("sized.html", "Sized", "<p>sized</p>"));
		waitForPage("sized.html");
		String size = AddressUtil.formatSize(page().getSize());
		action(9);
		action(21);
		waitForPage("ext:pg_info");
		// The formatted size must be non-zero and appear after a colon, as in ": 1.2K".
		assertTrue(text(), !"0B".equals(size) && text().indexOf(": " + size) != -1);
	}

	/** The emulated canvas is square, so the turn shows in the arrow keys, which follow the view. */
	@Test
	public void rotatedScreenTurnsTheArrowKeys() throws Exception {
		open(html("turn.html", "Turn", "<p><a href=\"a.html\">A</a></p><p><a href=\"b.html\">B</a></p>"));
		waitForPage("turn.html");
		assertTrue(view().getFocusedUrl(), view().getFocusedUrl().endsWith("a.html"));
		// Rotation is switched on here and switched back in finally so the view is upright for
		// later tests.
		action(37);
		try {
			key(-4);
			assertTrue("right is up on the turned view", view().getFocusedUrl().endsWith("a.html"));
			key(-3);
			assertTrue("left is down on the turned view", view().getFocusedUrl().endsWith("b.html"));
		}
		finally {
			action(37);
		}
		key(-3);
		// Upright again, up returns focus to the first link.
		assertTrue("upright again", view().getFocusedUrl().endsWith("a.html"));
	}

	@Test
	public void toolsPageLinksClearWhatTheyName() throws Exception {
		open(html("tool.html", "Tooled", "<p>t</p>"));
		waitForPage("tool.html");
		// Visited pages are recorded in AdTimer.entries before the tools page is used.
		assertTrue(AdTimer.entries.size() > 0);
		action(34);
		waitFor("tools page", () -> page() != shown && page().isFinished() && page().getFocusedUrl() != null);
		follow("ext:access_history");
		// The tools link for access history must empty that list.
		waitFor("visited pages cleared", () -> AdTimer.entries.size() == 0);
	}

	@Test
	public void trafficPageOpenedAgainInItsTabIsBuiltAfresh() throws Exception {
		open("ext:trafficstatpage");
		action(21);
		waitFor("the traffic tab", () -> "ext:trafficstatpage".equals(url()));
		WebPage first = page();
		open(html("counted.html", "Counted", "<p>c</p>"));
		waitForPage("counted.html");
		open("ext:trafficstatpage");
		action(21);
		// Opening the traffic page again must build a new page object, not show the old one.
		waitFor("a new traffic page", () -> "ext:trafficstatpage".equals(url()) && page() != first);
	}
}
