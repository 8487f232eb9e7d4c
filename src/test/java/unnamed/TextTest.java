/*
 * Tests text features of the browser: copy and paste through the clipboard, its size cap, the
 * shortcut-key editor, SMS, calls, sharing and selecting text with keys. The tests drive the
 * screens through BrowserTest helpers and watch the shared clipboard vector in AdTimer, the
 * platform log of SMS and calls, and the requests the test server saw. startSelection() puts a
 * two-word page into text-selection mode for the last two tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import cn.uc.application.app.WebClient;

/**
 * Jobs 17, 18, 22 and 24: copy and paste, the shortcut-key editor, SMS and calls, share; and the
 * clipboard cap.
 */
public class TextTest extends BrowserTest {
	@Test
	public void copiedLinkIsPastedIntoTheAddressBox() throws Exception {
		html("target.html", "Target", "<p>t</p>");
		open(html("copy.html", "Copy", "<p><a href=\"target.html\">the link</a></p>"));
		waitForPage("copy.html");
		// Copies the focused link, which is the only link on the page, before the address box is
		// opened.
		action(38);
		action(106);
		waitFor("address box", () -> current() instanceof TextBox);
		fire("pasteCommand");
		waitFor("clipboard list", () -> current() instanceof List);
		// Picks the first clipboard entry, which is pasted into the address box as an absolute
		// address.
		fireId(600);
		waitFor("address box again", () -> current() instanceof TextBox);
		assertEquals(base + "/pages/target.html", ((TextBox) current()).getString());
	}

	@Test
	public void eachKindOfTextIsCopied() throws Exception {
		html("kt.html", "Kind", "<p>Kind text</p>");
		open(html("kinds.html", "Kinds", "<p>Some words <a href=\"kt.html\">a link</a></p>"));
		waitForPage("kinds.html");
		// Moves down until a link is focused, at most five presses, since kinds 1 and 2 copy that
		// link.
		for (int i = 0; i < 5 && page().getFocusedUrl() == null; i++) {
			key(-2);
		}
		// Expected clipboard text for each of the five kinds, in list order: the page address, the
		// link address, the link text, then the page text twice.
		String[] copied = { base + "/pages/kinds.html", base + "/pages/kt.html", "a link", "Some words", "Some words" };
		for (int kind = 0; kind < 5; kind++) {
			// The clipboard is emptied each round so the single entry can only come from that
			// kind.
			AdTimer.clipboard.removeAllElements();
			onUi(() -> WebClient.instance.display.setCurrent(screen));
			choose(20);
			waitFor("kinds", () -> current() instanceof List);
			((List) current()).setSelectedIndex(kind, true);
			fire("historyCommand");
			if (kind == 2 || kind == 3) {
				waitFor("text box", () -> current() instanceof TextBox);
				// Kinds 2 and 3 first show their text in a box, which must be confirmed before
				// anything is copied.
				fireId(607);
			}
			final String text = copied[kind];
			waitFor("copied " + text, () -> AdTimer.clipboard.size() == 1 && ((String) AdTimer.clipboard.elementAt(0)).indexOf(text) != -1);
		}
	}

	@Test
	public void clipboardKeepsAtMost5000Characters() throws Exception {
		AdTimer.clipboard.removeAllElements();
		StringBuffer big = new StringBuffer();
		for (int i = 0; i < 1900; i++) {
			big.append('a');
		}
		// Two copies of 1900 characters make 3800, within the 5000 cap, so both are kept.
		open("ext:cp:" + big);
		open("ext:cp:" + big);
		assertEquals(2, AdTimer.clipboard.size());
		// A third would make 5700, over the cap, so the count stays at 2.
		open("ext:cp:" + big);
		assertEquals(2, AdTimer.clipboard.size());
		open("ext:cp:short");
		// The newest entry is at index 0.
		assertEquals("short", AdTimer.clipboard.elementAt(0));
	}

	@Test
	public void shortcutKeysAreSwappedAndKept() throws Exception {
		choose(53);
		waitFor("shortcut editor", () -> current() instanceof CharPickerCanvas);
		CharPickerCanvas editor = (CharPickerCanvas) current();
		onUi(() -> {
			// Down then '0' swaps the shortcuts of the first two entries.
			editor.keyPressed(-2);
			editor.keyPressed('0');
		});
		// each paint draws into the Graphics it is given: the second image shows the editor too
		int[] column = new int[editor.getHeight()];
		onUi(() -> {
			// Painted twice into fresh images to show the editor draws into whatever Graphics it
			// gets, not only on screen.
			for (int i = 0; i < 2; i++) {
				javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(editor.getWidth(), editor.getHeight());
				editor.paint(image.getGraphics());
				// Reads the rightmost column of pixels, which must contain the editor's EEF4F8
				// colour.
				image.getRGB(column, 0, 1, editor.getWidth() - 1, 0, 1, column.length);
			}
		});
		assertTrue(java.util.stream.IntStream.of(column).anyMatch(p -> (p & 0xffffff) == 0xEEF4F8));
		fire(editor, javax.microedition.lcdui.Command.OK);
		CharPickerCanvas.buildItems();
		BrowseSettings.load();
		// Rebuilt from the saved settings, the first two entries now hold '1' and '0' swapped.
		assertEquals('1', ((short[]) ((Object[]) CharPickerCanvas.items[0])[1])[1]);
		assertEquals('0', ((short[]) ((Object[]) CharPickerCanvas.items[1])[1])[1]);
	}

	@Test
	public void smsFormIsSentThroughThePlatform() throws Exception {
		// The address holds the text, the number and a link, separated by '|'.
		open("ext:sms:hello there|5550100|http://x.example/");
		waitForPage("ext:sms");
		press(13);
		// The platform is asked for an SMS to the given number with the text in it.
		waitFor("sms request", () -> platform.toString().indexOf("sms:5550100") != -1);
		assertTrue(platform.toString(), platform.toString().indexOf("hello") != -1);
	}

	@Test
	public void telLinkDialsTheNumber() throws Exception {
		open("tel:5550199");
		// A tel link first shows the number in a box for the user to confirm.
		waitFor("number box", () -> current() instanceof TextBox);
		assertEquals("5550199", ((TextBox) current()).getString());
		fireId(800);
		waitFor("call", () -> platform.contains("tel:5550199"));
	}

	@Test
	public void pageIsSharedThroughTheShareServer() throws Exception {
		open(html("share.html", "Sharable", "<p>s</p>"));
		waitForPage("share.html");
		open("ext:web_share");
		waitForRequest("/share?");
		String line = request("/share?");
		// The share request carries the page's title and address.
		assertTrue(line, line.indexOf("title=Sharable") != -1 && line.indexOf("share.html") != -1);
		assertNotNull(line);
		// After sharing, the shared page is shown again.
		waitForPage("share.html");
	}

	/** Opens a page of two words and starts a text selection on it with '#', '*'. */
	private static void startSelection(String name) throws Exception {
		open(html(name, "Words", "<p>Alpha Beta</p>"));
		waitForPage(name);
		waitFor("page ready", () -> page().isReady());
		// '#' then '*' starts selection; the page must be ready first or the keys do not reach it.
		key('#');
		key('*');
		waitFor("selection started", () -> TextSelector.getInstance().isActive());
	}

	@Test
	public void selectedWordIsCopiedWithKeys() throws Exception {
		AdTimer.clipboard.removeAllElements();
		startSelection("select.html");
		// Select sets the start, then five presses right reach the end of "Alpha".
		key(-5);
		for (int i = 0; i < 5; i++) {
			key(-4);
		}
		assertEquals("Alpha", TextSelector.getInstance().getSelectedText());
		// Select again opens the selection menu, and a third select copies.
		key(-5);
		waitFor("selection menu", () -> screen.getActivePage().popup != null);
		key(-5);
		waitFor("copied", () -> AdTimer.clipboard.contains("Alpha"));
	}

	@Test
	public void selectionSoftKeysMarkAndCancel() throws Exception {
		startSelection("soft.html");
		// The left soft key marks the start, right extends the selection, and the left soft key
		// again opens the menu in state 1.
		key(-6);
		key(-4);
		key(-6);
		waitFor("selection menu", () -> screen.getActivePage().popup != null && screen.getActivePage().popup.state == 1);
		key(-7);
		// The right soft key twice closes the menu, then the selection, leaving the same page
		// shown.
		key(-7);
		waitFor("selection cancelled", () -> !TextSelector.getInstance().isActive());
		assertTrue(url(), url().endsWith("soft.html"));
	}
}
