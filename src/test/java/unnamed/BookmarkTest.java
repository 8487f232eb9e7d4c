/*
 * Drives the browser's favourites through the emulator and checks the bookmark list that
 * BookmarkPage writes as record 2 of the bs_set store. Each test starts from a stored list holding
 * only an empty entry. It then either seeds entries with saveToStorage and reload, or creates and
 * edits them through keys, menu actions and text boxes, and polls until stored() or favorites()
 * shows the result. stored() flattens the record into flags|parent|title|url strings, so most
 * checks are substring tests on the toString of that list. The last two tests call the export,
 * import and record-reading code directly, without the screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 7: bookmarks (add, folders, delete, sync) and the bookmark record layout.
 */
public class BookmarkTest extends BrowserTest {
	/** The stored bookmarks as "flags|parent|title|url" lines (record 2 of bs_set). */
	static Vector stored() throws Exception {
		Vector lines = new Vector();
		DataInputStream in = data(record("bs_set", 2));
		// The layout read here is an int count, then one short that is skipped, then per entry a
		// skipped short, the parent short, the flags byte and two UTF strings, title then url.
		int count = in.readInt();
		in.readShort();
		for (int i = 0; i < count; i++) {
			in.readShort();
			short parent = in.readShort();
			byte flags = in.readByte();
			// Flags print as a signed number and the parent as stored, so a root bookmark with
			// flags 4 reads as 4|-1|title|url; a title containing a bar adds a field, as the
			// export test shows.
			lines.addElement(flags + "|" + parent + "|" + in.readUTF() + "|" + in.readUTF());
		}
		return lines;
	}

	/** The favourites panel of the start page (what ext:bmk shows). */
	static WebPage panel() {
		// Element 1 of cachedPanels is an Object[] whose third slot holds the panel page, the same
		// slot view() reads from a tab's panels.
		return (WebPage) ((Object[]) screen.cachedPanels.elementAt(1))[2];
	}

	/** The bookmark a row of the favourites panel shows (its items are {index in bookmarks, row}). */
	static PageData entry(Object item) {
		// Vector.elementAt throws ArrayIndexOutOfBoundsException if the row's index is beyond the
		// loaded bookmarks.
		return (PageData) BookmarkPage.bookmarks.elementAt(((Integer) ((Object[]) item)[0]).intValue());
	}

	/** The titles of the rows the favourites panel shows. */
	static String favorites() {
		StringBuffer titles = new StringBuffer();
		// panel() is looked up again on each pass, so the size and the rows come from whatever
		// panel is cached at that moment.
		for (int i = 0; i < panel().items.size(); i++) {
			titles.append(entry(panel().items.elementAt(i)).title).append('\n');
		}
		return titles.toString();
	}

	/** The title of the focused row of the favourites panel. */
	static String selectedTitle() {
		byte[] t = view().getFocusedElement();
		// A missing focus or a focused token whose first byte is below 48 counts as no bookmark
		// row.
		if (t == null || t[0] < 48) {
			return null;
		}
		// PageNode.readInt at offset 10 of the token gives the row's position in the view's items,
		// which entry then maps to a bookmark.
		return entry(view().items.elementAt(PageNode.readInt(t, 10, 0))).title;
	}

	/** Stores a single bookmark (id 2) with this title and address as the only entry. */
	static void storeOne(String title, String url) {
		Vector entries = new Vector();
		// Slot 0 holds an empty PageData, as in the other seeded lists, so the real entries follow
		// it.
		entries.addElement(new PageData());
		PageData mark = new PageData();
		mark.id = 2;
		mark.flags = 4;
		mark.title = title;
		mark.url = url;
		entries.addElement(mark);
		BookmarkPage.saveToStorage(entries, 2);
	}

	static boolean storedHas(String part) {
		try {
			// Any failure to read the record, such as a missing store or a record cut short,
			// counts as not found, so waitFor keeps polling instead of failing.
			return stored().toString().indexOf(part) != -1;
		}
		catch (Exception e) {
			return false;
		}
	}

	/** Each test starts with no bookmarks stored and none in memory, the favourites at their root. */
	@Before
	public void noBookmarks() {
		Vector root = new Vector();
		root.addElement(new PageData());
		BookmarkPage.saveToStorage(root, 1);
		// Saving and then reloading resets both the stored record and BookmarkPage.bookmarks;
		// showRootFolder then puts the panel back at its root if an earlier test left it inside a
		// folder.
		BookmarkPage.reload();
		((BookmarkPage) panel().navigator).showRootFolder();
	}

	@Test
	public void pageIsBookmarkedAndListed() throws Exception {
		String address = html("bm.html", "Marked", "<p>x</p>");
		open(address);
		waitForPage("bm.html");
		choose(26);
		waitForPage("ext:bmk-add-bookmark");
		key(-6);
		// The bookmark must be stored at parent -1 under the page's title and its full address
		// below base.
		waitFor("stored bookmark", () -> storedHas("4|-1|Marked|" + base + "/pages/bm.html"));
		open("ext:bmk");
		waitFor("bookmark list", () -> favorites().indexOf("Marked") != -1);
	}

	@Test
	public void folderIsAddedAndDeleted() throws Exception {
		open("ext:bmk");
		waitFor("favourites shown", () -> page().currentPanel == 1);
		menu(-120, 22);
		waitFor("folder form", () -> "ext:bmk-add-catalog".equals(panel().url));
		press(5);
		type("Folder A", "okCommand");
		key(-6);
		// The substring leaves out the flags and the url, so it matches however the new folder's
		// other fields are stored.
		waitFor("stored folder", () -> storedHas("|-1|Folder A|"));
		open("ext:bmk");
		waitFor("folder listed", () -> favorites().indexOf("Folder A") != -1);
		// At most 30 Down presses; if the folder never gets focus the loop just ends, and the menu
		// action then works on whatever row has focus.
		for (int i = 0; i < 30 && !"Folder A".equals(selectedTitle()); i++) {
			key(-2);
			settle();
		}
		menu(-120, 12);
		// The delete may or may not ask first, so the extra key is sent only when a dialog or mode
		// 1 is showing.
		if (screen.getActivePage().hasDialog() || screen.getActivePage().mode == 1) {
			key(-6);
		}
		// Success is judged on storage: the title must be gone from the record.
		waitFor("folder removed", () -> !storedHas("Folder A"));
	}

	@Test
	public void bookmarkIsRenamedAndMovedIntoAFolder() throws Exception {
		// parentId is left at its default for both entries, which the stored line later shows as
		// -1.
		Vector entries = new Vector();
		entries.addElement(new PageData());
		PageData folder = new PageData();
		folder.id = 2;
		folder.flags = 5;
		folder.title = "Box";
		folder.url = "";
		PageData mark = new PageData();
		mark.id = 3;
		mark.flags = 4;
		mark.title = "Old";
		mark.url = "http://old.example/";
		entries.addElement(folder);
		entries.addElement(mark);
		BookmarkPage.saveToStorage(entries, 3);
		BookmarkPage.reload();
		open("ext:bmk");
		waitFor("favourites shown", () -> page().currentPanel == 1 && favorites().indexOf("Old") != -1);
		for (int i = 0; i < 20 && !"Old".equals(selectedTitle()); i++) {
			key(-2);
			settle();
		}
		menu(-120, 11);
		waitFor("edit form", () -> "ext:bmk-mod-bookmark".equals(panel().url));
		// The edit form's field named n is focused and pressed so that its text box opens for
		// type.
		focusField("n");
		key(-5);
		type("New name", "okCommand");
		key(-6);
		waitFor("renamed bookmark", () -> storedHas("4|-1|New name|http://old.example/"));
		open("ext:bmk");
		waitFor("renamed row", () -> favorites().indexOf("New name") != -1);
		// The helper picks the folder row whose id string is "2", the id given to Box above, so
		// the stored parent of the renamed bookmark turns into 2.
		moveIntoFolderTwo("New name");
		waitFor("moved bookmark", () -> storedHas("4|2|New name|"));
	}

	/** Moves the row titled title into folder 2 through the favourites menu. */
	private void moveIntoFolderTwo(String title) throws Exception {
		for (int i = 0; i < 20 && !title.equals(selectedTitle()); i++) {
			key(-2);
			settle();
		}
		menu(-120, 15);
		waitFor("folder choice", () -> "ext:bmk-list-catalog".equals(panel().url));
		// PageNode.findString at offset 5 of the focused token gives the row's folder id; the loop
		// stops on "2" or after 20 moves.
		for (int i = 0; i < 20 && !"2".equals(PageNode.findString(view().getFocusedElement(), 5, 0)); i++) {
			key(-2);
			settle();
		}
		key(-5);
		key(-6);
	}

	static PageData mark(int id, int parent, int flags, String title, String url) {
		PageData mark = new PageData();
		// The casts narrow the ints to short and byte, so values outside those ranges would wrap.
		mark.id = (short) id;
		mark.parentId = (short) parent;
		mark.flags = (byte) flags;
		mark.title = title;
		mark.url = url;
		return mark;
	}

	/** A folder moved where one of the same name is replaces it and what it held, in storage too. */
	@Test
	public void movedFolderReplacesTheSameNamedOneAndItsContents() throws Exception {
		Vector entries = new Vector();
		entries.addElement(new PageData());
		// Box (2) holds F (3), which holds Kid (4), and a second F (5) sits at the root; moving
		// the root F into Box meets the F already there.
		entries.addElement(mark(2, -1, 5, "Box", ""));
		entries.addElement(mark(3, 2, 5, "F", ""));
		entries.addElement(mark(4, 3, 4, "Kid", "http://kid.example/"));
		entries.addElement(mark(5, -1, 5, "F", ""));
		BookmarkPage.saveToStorage(entries, 5);
		BookmarkPage.reload();
		((BookmarkPage) panel().navigator).showRootFolder();
		open("ext:bmk");
		waitFor("favourites shown", () -> page().currentPanel == 1 && favorites().indexOf("F") != -1);
		moveIntoFolderTwo("F");
		waitFor("question", () -> screen.getActivePage().hasDialog());
		key(-6);
		// The bracketed text is the whole toString of stored(), so the check fails if Kid, the
		// replaced F or any other entry is left.
		waitFor("only the moved folder stored in Box", () -> storedHas("[5|-1|Box|, 5|2|F|]"));
	}

	/** As at start-up: nothing read yet when the start page's panels are built. */
	@Test
	public void favouritesPanelListsTheStoredBookmarksAtStart() throws Exception {
		storeOne("Stored", "http://stored.example/");
		// Clearing the list, the loaded flag and the cached panels reproduces start-up, so
		// buildNaviPanels must read storage itself for Stored to appear.
		BookmarkPage.bookmarks = new Vector();
		BookmarkPage.loaded = false;
		screen.cachedPanels.removeAllElements();
		onUi(() -> screen.buildNaviPanels());
		assertTrue(favorites(), favorites().indexOf("Stored") != -1);
	}

	@Test
	public void favouritesMenuIsShownOverThePanel() throws Exception {
		open("ext:bmk");
		waitFor("favourites shown", () -> page().currentPanel == 1);
		key(-6);
		// No wait is needed before the check, since key returns only after the event thread has
		// handled the key.
		assertTrue("the tab paints the menu", screen.getActivePage().isPopupShown());
		key(-7);
		assertTrue("closed", !screen.getActivePage().isPopupShown());
	}

	@Test
	public void bookmarksGoToTheServerAndComeBack() throws Exception {
		storeOne("Synced", "http://synced.example/");
		open("ext:upload_favo");
		waitForPage("command=favo");
		// Between upload and download the stored list is emptied, so the later match can only come
		// from the server's copy.
		BookmarkPage.saveToStorage(new Vector(), 0);
		assertTrue(!storedHas("Synced"));
		open("ext:bmk");
		waitFor("favourites shown", () -> page().currentPanel == 1);
		open("u:bsd");
		waitForRequest("downloadFavo");
		waitFor("bookmarks restored", () -> storedHas("4|-1|Synced|http://synced.example/"));
		waitFor("the panel shows them", () -> favorites().indexOf("Synced") != -1);
		// sent counts the bodies so far, so bodies.elementAt(sent) is the first request made after
		// the panel's link is pressed below.
		int sent = bodies.size();
		// Down is pressed until the focused token's first byte is 14 or five presses have passed;
		// Up must then land on the Synced row.
		for (int i = 0; i < 5 && view().getFocusedElement()[0] != 14; i++) {
			key(-2);
		}
		key(-1);
		assertEquals("Up goes back to the row above the panel's own link", "Synced", selectedTitle());
		key(-2);
		key(-5);
		waitForPage("command=favo");
		assertEquals("the panel's own link asks the server", "command=favo", new String((byte[]) bodies.elementAt(sent)));
	}

	@Test
	public void recordLayoutSurvivesExportAndImport() throws Exception {
		Vector entries = new Vector();
		entries.addElement(new PageData());
		PageData folder = new PageData();
		folder.id = 3;
		folder.flags = 5;
		folder.title = "Docs";
		folder.url = "";
		PageData mark = new PageData();
		mark.id = 7;
		mark.parentId = 3;
		// 4 | 16 is 20, which stored() prints as the first field.
		mark.flags = 4 | 16;
		mark.title = "A|B";
		mark.url = "http://x.example/?a=1";
		entries.addElement(folder);
		entries.addElement(mark);
		BookmarkPage.saveToStorage(entries, 7);
		assertEquals("[5|-1|Docs|, 20|3|A|B|http://x.example/?a=1]", stored().toString());
		String[] text = BookmarkPage.exportEntries();
		assertEquals(1, text.length);
		// The export is a single string ending in the folder as 3||Docs|| and the bookmark between
		// backquotes, with the title's bar written as the full-width bar U+FF5C.
		assertTrue(text[0], text[0].endsWith("3||Docs||`7|3|A\uff5cB|http://x.example/?a=1|1`"));
		BookmarkPage.saveToStorage(new Vector(), 0);
		// The exported text is Base64-encoded from its UTF-8 bytes before importText, and
		// commitImport must report true before storage is read.
		BookmarkPage.importText(new String(Base64Codec.encode(text[0].getBytes("UTF-8"))));
		assertTrue(BookmarkPage.commitImport());
		// After the round trip the title keeps the full-width bar, so it differs from the title
		// first saved.
		assertEquals("[5|-1|Docs|, 20|3|A\uff5cB|http://x.example/?a=1]", stored().toString());
	}

	@Test
	public void truncatedRecordKeepsTheEntriesReadBeforeTheEnd() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// A count of 3 is written but only one full entry and the first short of a second follow,
		// so reading runs out of bytes partway.
		out.writeInt(3);
		out.writeShort(9);
		out.writeShort(1);
		out.writeShort(-1);
		out.writeByte(4);
		out.writeUTF("One");
		out.writeUTF("http://one.example/");
		out.writeShort(2);
		BrowseSettings.save(bytes.toByteArray());
		Vector urls = BookmarkPage.getUrls();
		// getUrls keeps what it read before the end: two elements, with the one full entry's url
		// at index 1.
		assertEquals(2, urls.size());
		assertEquals("http://one.example/", urls.elementAt(1));
	}
}
