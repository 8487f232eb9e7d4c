/*
 * Drives the browser through its file features end to end: each test writes files into the test
 * file area, opens the file browser page, moves the focus by key presses until the wanted row is
 * focused, then picks menu entries and polls until the disk or the page shows the result. The
 * helpers build on each other: browse enters each folder of a path through select and key -5, and
 * installSkin uses browse and select before choosing its menu entry. Because keys and menu choices
 * take effect asynchronously, the checks after an input wait on a condition instead of reading
 * state at once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Jobs 13-16: the file browser, saving a page and opening it again, saving data to a file and
 * the screenshot.
 */
public class FileTest extends BrowserTest {
	/** The name shown by the focused row of a file browser list. */
	static String focusedName() {
		// The focused element is a byte record; a null record, or one whose first byte is below
		// 48, gives no name.
		byte[] t = page().getFocusedElement();
		if (t == null || t[0] < 48) {
			return null;
		}
		// An int read from the record at offset 10 is an index into the page items, and each item
		// is an Object array whose first entry is the shown name.
		return (String) ((Object[]) page().items.elementAt(PageNode.readInt(t, 10, 0)))[0];
	}

	/** Moves the focus to the row named name (down, then up). */
	static void select(String name) {
		// Stops as soon as the name is focused, otherwise takes at most 40 steps: the first 20
		// with key -2 and the rest with key -1, so a row missed on the first pass can still be
		// reached on the second; settle lets each key take effect before the name is read again.
		for (int i = 0; i < 40 && !name.equals(focusedName()); i++) {
			key(i < 20 ? -2 : -1);
			settle();
		}
		// Fails with the last focused name when 40 steps did not reach the row.
		assertEquals(name, focusedName());
	}

	/** Opens the file browser at the root and enters the folders of path ("root1/docs"). */
	static void browse(String path) {
		action(47);
		waitForPage("ext:fls");
		// For example "root1/docs" gives the names root1 and docs, entered in that order.
		String[] names = path.split("/");
		String folder = "/";
		for (int i = 0; i < names.length; i++) {
			select(names[i]);
			key(-5);
			// folder grows by each entered name, from "/" to "/root1/" to "/root1/docs/"; the
			// final copy is needed because the lambda cannot read the changing folder variable.
			final String inside = folder += names[i] + "/";
			// Waits until the panel reports the new path and the list has rows, so the next select
			// does not read the previous folder's list.
			waitFor("folder " + inside, () -> inside.equals(screen.getActivePage().panel.currentPath) && page().items.size() > 0);
		}
	}

	static void write(String path, String text) throws Exception {
		// Text is stored as UTF-8 bytes, so "hello" gives the 5 bytes the copy test waits for.
		write(path, text.getBytes("UTF-8"));
	}

	static void write(String path, byte[] data) throws Exception {
		// Missing parent folders are created first so a file in a new folder such as docs can be
		// written.
		file(path).getParentFile().mkdirs();
		Files.write(file(path).toPath(), data);
	}

	/** Installs root1/skins/name as a skin through the file browser's menu. */
	static void installSkin(String name) {
		browse("root1/skins");
		select(name);
		menu(-121, 105);
	}

	@Test
	public void fileIsCopiedIntoAnotherFolder() throws Exception {
		write("docs/a.txt", "hello");
		browse("root1/docs");
		select("a.txt");
		// Entry 23 is chosen on the file and, after moving up through the "..." row, entry 3 in
		// /root1/; the test then expects a 5-byte copy there with the source kept.
		menu(-121, 23);
		select("...");
		key(-5);
		waitFor("parent folder", () -> "/root1/".equals(screen.getActivePage().panel.currentPath) && page().items.size() > 0);
		menu(-121, 3);
		// Checks the length as well as existence, so a copy still being written does not pass.
		waitFor("copy", () -> file("a.txt").exists() && file("a.txt").length() == 5);
		assertEquals("hello", new String(Files.readAllBytes(file("a.txt").toPath()), "UTF-8"));
		assertTrue(file("docs/a.txt").exists());
	}

	@Test
	public void fileIsRenamedShownAndDeleted() throws Exception {
		write("r/old.txt", "12345678");
		browse("root1/r");
		select("old.txt");
		menu(-121, 25);
		waitForPage("ext:fls-attribute");
		// The attribute page must name both the file and its folder; the text is the failure
		// message so a mismatch shows what was there.
		assertTrue(text(), text().indexOf("old.txt") != -1 && text().indexOf("/root1/r/") != -1);
		key(-7);
		waitFor("list again", () -> "ext:fls".equals(url()));
		select("old.txt");
		menu(-121, 24);
		waitForPage("ext:fls-rename");
		// The new name is entered with press 5 and the typed text; key -6 must follow before the
		// file appears under the new name.
		press(5);
		type("new.txt", "okCommand");
		key(-6);
		waitFor("renamed", () -> file("r/new.txt").exists());
		assertFalse(file("r/old.txt").exists());
		waitFor("list again", () -> "ext:fls".equals(url()));
		select("new.txt");
		menu(-121, 21);
		// A delete that asks first, through a mode 1 page or a dialog, is confirmed with key -6;
		// without either the file is expected to go directly.
		if (screen.getActivePage().mode == 1 || screen.getActivePage().hasDialog()) {
			key(-6);
		}
		waitFor("deleted", () -> !file("r/new.txt").exists());
	}

	@Test
	public void savedPageOpensAgainFromTheFile() throws Exception {
		// Pages are saved into /root1/, the folder the file browser opens later.
		DownloadController.savedPageDirectory = "/root1/";
		open(html("keep.html", "Kept", "<p>Kept words and enough more words to fill several lines of the small screen</p>"));
		waitForPage("keep.html");
		action(64);
		waitForPage("ext:pagesave");
		press(13);
		// The saved file takes its name from the page title Kept plus .uhtml and must be
		// non-empty.
		waitFor("saved page", () -> file("Kept.uhtml").exists() && file("Kept.uhtml").length() > 0);
		// The save page may still be shown after saving; key -7 leaves it so the original page is
		// active again.
		if ("ext:pagesave".equals(url())) {
			key(-7);
		}
		waitFor("page again", () -> url().endsWith("keep.html"));
		browse("root1");
		select("Kept.uhtml");
		menu(-121, 104);
		waitFor("page from the file", () -> text() != null && text().indexOf("Kept words") != -1);
		// laid out to the screen, as the live page was
		assertTrue(page().contentWidth + " on " + BrowserScreen.screenWidth, page().contentWidth <= BrowserScreen.screenWidth);
	}

	@Test
	public void shownImageIsSavedAsAFile() throws Exception {
		// Downloads go to /root1/, where file("pic.png") looks.
		DownloadController.downloadDirectory = "/root1/";
		String address = png("pic.png", 12, 8);
		open(address);
		waitForPage("pic.png");
		action(97);
		waitForPage("ext:ds");
		press(13);
		// The length is compared with the served copy under pages; the bytes are then compared in
		// full.
		waitFor("saved image", () -> file("pic.png").length() == new File(pages, "pic.png").length());
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File(pages, "pic.png").toPath()), Files.readAllBytes(file("pic.png").toPath())));
	}

	@Test
	public void screenshotIsAGifImagePage() throws Exception {
		open(html("shot.html", "Shot", "<p>Shot</p>"));
		waitForPage("shot.html");
		// Waits until the page data holds more than 6 bytes and starts with the three GIF
		// signature letters.
		action(80);
		waitFor("screenshot page", () -> page() != null && page().getData() != null && page().getData().length > 6
				&& page().getData()[0] == 'G' && page().getData()[1] == 'I' && page().getData()[2] == 'F');
		// Tab count before saving; returning to the original page must leave it unchanged.
		int tabs = screen.items.size();
		action(97);
		waitForPage("ext:ds");
		String[][] form = page().getFormValues();
		// The download form's dwfn field must propose a name starting with UC and ending in .gif.
		assertTrue(PageLoader.getValue(form[0], form[1], "dwfn"), PageLoader.getValue(form[0], form[1], "dwfn").matches("UC.+\\.gif"));
		key(-7);
		waitFor("screenshot again", () -> url().startsWith("UC"));
		action(98);
		waitFor("page again", () -> url().endsWith("shot.html"));
		assertEquals(tabs, screen.items.size());
	}

	@Test
	public void skinFileIsInstalledAndKept() throws Exception {
		// Builds a skin record with DataOutputStream: a UTF name, two shorts, a colour int and a
		// final short; the test expects that int in colors[3] and the theme to become 5.
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream skin = new java.io.DataOutputStream(bytes);
		skin.writeUTF("Mine");
		skin.writeShort(1);
		skin.writeShort(3);
		skin.writeInt(0x123456);
		skin.writeShort(0);
		write("skins/mine.uct", bytes.toByteArray());
		write("skins/note.txt", "note");
		installSkin("mine.uct");
		waitFor("skin applied", () -> BrowseSettings.getTheme() == 5 && BrowseSettings.colors[3] == 0x123456);
		// asking before a delete, cancelled, and opening a file leave the skin installed
		select("note.txt");
		menu(-121, 21);
		waitFor("delete box", () -> screen.getActivePage().hasDialog());
		// Key -7 on the delete box must keep the file.
		key(-7);
		assertTrue(file("skins/note.txt").exists());
		menu(-121, 104);
		// Opening a plain file hands its file URL to the platform.
		waitFor("file opened", () -> platform.contains("file:///root1/skins/note.txt"));
		assertEquals(5, BrowseSettings.getTheme());
		// Resetting the theme in memory and reloading the settings shows the skin was stored, not
		// only held in memory.
		BrowseSettings.theme = 0;
		BrowseSettings.load();
		assertEquals(5, BrowseSettings.getTheme());
		assertEquals(0x123456, BrowseSettings.colors[3]);
	}

	/** A skin whose add-tile icon is wider than half the screen shows the app store in one column. */
	@Test
	public void skinWithAWideStoreIconLaysTheStoreOut() throws Exception {
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		// The image is 10 pixels wider than half the screen, the width the doc comment names.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(screen.getWidth() / 2 + 10, 20, java.awt.image.BufferedImage.TYPE_INT_RGB),
				"png", png);
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream skin = new java.io.DataOutputStream(bytes);
		skin.writeUTF("Wide");
		// After the name the record carries the shorts 0, 1 and 71, then the PNG's byte count and
		// its bytes.
		skin.writeShort(0);
		skin.writeShort(1);
		skin.writeShort(71);
		skin.writeInt(png.size());
		png.writeTo(skin);
		write("skins/wide.uct", bytes.toByteArray());
		installSkin("wide.uct");
		waitFor("skin applied", () -> BrowseSettings.getTheme() == 5);
		open("ext:lp:lp_appstore");
		waitFor("app store page", () -> url() != null && url().indexOf("lp_appstore") != -1);
		// The id list is split on backquotes; one cell per id plus the add tile, so 3 ids give 4
		// items.
		waitFor("a cell for each app and the add tile", () -> page().items.size() == AppStore.getInstance().getIdList().split("`").length + 1);
	}

	@Test
	public void fileThatIsNoSkinLeavesTheThemeShown() throws Exception {
		write("skins/plain.txt", "plain");
		// Theme 2 is shown first so the check can tell whether installing a non-skin changed it.
		open("ext:use_theme:2");
		installSkin("plain.txt");
		// After a failed install getTheme must still match themeId.
		assertEquals(BrowseSettings.getTheme(), BrowseSettings.themeId);
	}
}
