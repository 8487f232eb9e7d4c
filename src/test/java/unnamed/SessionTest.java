/*
 * Tests the session-level features of the running browser: the app store exchange with the server,
 * confirm dialogs, help and about pages, and saving the open tabs on exit and restoring them on
 * the next start. The tests drive the browser through BrowserTest helpers (open, key, action,
 * waitFor). They check the app store's id list, the record stores the browser writes, and the
 * requests the test server saw. form() and saveTicked() read the exit form shown over the active
 * tab.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 25-27, 33 and 34: the app store, saving and restoring the open pages on exit, help and
 * about, confirm dialogs, exit.
 */
public class SessionTest extends BrowserTest {
	@Test
	public void appStoreAddsTheAppsTheServerOffers() throws Exception {
		open("ext:startpage");
		waitFor("start page", () -> "ext:startpage".equals(url()) && view() != page());
		waitFor("app store link", () -> {
			// Each try moves focus one step down until the app store link on the start page holds
			// it.
			key(-4);
			return "ext:lp:lp_appstore".equals(view().getFocusedUrl());
		});
		key(-5);
		waitFor("app store page", () -> url() != null && url().indexOf("lp_appstore") != -1);
		String before = AppStore.getInstance().getIdList();
		// The app list starts without id 101, so its later appearance comes from the server's
		// answer.
		assertTrue(before, before.indexOf("101") == -1);
		// the installed ids go to no address but the browser's servers
		open("ext:app_is_id:http://elsewhere.example/collect");
		waitForLoaded();
		open("ext:app_is_id:" + at("index.html"));
		// The request to the browser's own server carries the installed ids in an "as=" parameter.
		waitForRequest("as=");
		waitFor("app store exchange", () -> {
			synchronized (requests) {
				for (int i = 0; i < bodies.size(); i++) {
					byte[] b = (byte[]) bodies.elementAt(i);
					// The exchange is recognised by a request body starting with the bytes 'A',
					// 'S' and longer than two bytes; bodies is read under the requests lock.
					if (b.length > 2 && b[0] == 'A' && b[1] == 'S') {
						return true;
					}
				}
			}
			return false;
		});
		waitFor("new app", () -> AppStore.getInstance().getIdList().indexOf("101") != -1);
		// The earlier foreign address must never have been contacted.
		assertNull(request("elsewhere.example"));
	}

	/** An app the server sends without a name or an address is stored with the others. */
	@Test
	public void appWithoutNameOrAddressIsStored() throws Exception {
		// Appends an app with id 701 and empty name and address fields to the test server's app
		// list for page 7.
		java.nio.file.Files.write(new java.io.File(pages, "apps.txt").toPath(), "\n7|701|1|0|||\n".getBytes(),
				java.nio.file.StandardOpenOption.APPEND);
		open("ext:lp:lp_appstore");
		waitFor("app store entry", () -> view().getFocusedElement() != null);
		open("ext:app_is_id:" + at("index.html?page=7"));
		waitFor("new app", () -> AppStore.getInstance().getIdList().indexOf("701") != -1);
		waitFor("the list stored with it", () -> {
			try {
				// The stored list is a UTF string, then a one-byte count, then per app an int id,
				// a short and two UTF strings; reading stops at id 701. Any read error, such as a
				// record not yet written, just makes waitFor try again.
				java.io.DataInputStream in = data(record(BrowseSettings.keys[23], 1));
				in.readUTF();
				for (int n = in.readByte(); n > 0; n--) {
					if (in.readInt() == 701) {
						return true;
					}
					in.readShort();
					in.readUTF();
					in.readUTF();
				}
			}
			catch (Exception e) {
			}
			return false;
		});
	}

	@Test
	public void appStoreAsksBeforeDeleting() throws Exception {
		open("ext:lp:lp_appstore");
		waitFor("app store entry", () -> view().getFocusedElement() != null);
		String ids = AppStore.getInstance().getIdList();
		// Asks to delete the focused app; the answer comes as a dialog on the active page.
		menu(-128, 105);
		waitFor("question", () -> screen.getActivePage().hasDialog());
		key(-7);
		// The right soft key (-7) answers no and leaves the list unchanged.
		assertEquals(ids, AppStore.getInstance().getIdList());
		menu(-128, 105);
		key(-6);
		// The left soft key (-6) confirms and removes the first id, so "a`b`c" would become "b`c".
		assertEquals(ids.substring(ids.indexOf('`') + 1), AppStore.getInstance().getIdList());
		// on the add tile (the last one) the store's menu refuses open
		waitFor("add tile", () -> {
			key(-4);
			// ids still holds the list from before the delete, so its last index is the tile after
			// the remaining apps: the add tile.
			return AppStore.getInstance().getSelectedIndex(page()) == ids.split("`").length - 1;
		});
		key(-6);
		onUi(() -> AppStore.getInstance().mainMenu.handleEvent((byte) 102, null));
		// Asking the menu to open (event 102) on the add tile leaves it in state 1 instead of
		// acting.
		assertEquals(1, AppStore.getInstance().mainMenu.state);
		key(-7);
	}

	@Test
	public void helpAndAboutPages() throws Exception {
		open("ext:lp:lp_help");
		waitForPage("ext:lp:lp_help");
		assertTrue(text(), text().indexOf("help 3") != -1);
		action(39);
		// The about page is recognised by string 178 in its text.
		waitFor("about page", () -> text() != null && text().indexOf(StringTable.getString(178)) != -1);
		follow("ext:startpage");
		waitFor("start page", () -> "ext:startpage".equals(url()));
	}

	@Test
	public void confirmDialogOpensTheChosenAddress() throws Exception {
		html("yes.html", "Yes", "<p>yes</p>");
		html("no.html", "No", "<p>no</p>");
		open(html("ask.html", "Ask", "<p>ask</p>"));
		waitForPage("ask.html");
		// The confirm address holds the question, then the ok and cancel targets, each after a
		// backquote.
		open("ext:cf:Sure?`ok:" + base + "/pages/yes.html`cancel:" + base + "/pages/no.html");
		waitFor("confirm box", () -> screen.getActivePage().mode == 1 || screen.getActivePage().hasDialog());
		key(-6);
		waitForPage("yes.html");
		// Only the ok target is fetched; the cancel target is never requested.
		assertNull(request("GET /pages/no.html"));
	}

	@Test
	public void confirmCancelWithoutAddressOnlyClosesTheBox() throws Exception {
		open(html("ask2.html", "Ask", "<p>ask</p>"));
		waitForPage("ask2.html");
		int tabs = screen.items.size();
		// The cancel part names no address.
		open("ext:cf:Sure?`ok:" + base + "/pages/yes.html`cancel:");
		waitFor("confirm box", () -> screen.getActivePage().hasDialog());
		// Down then select picks cancel, which must only close the box: same tab count and same
		// page.
		key(-2);
		key(-5);
		waitFor("box closed", () -> !screen.getActivePage().hasDialog());
		assertEquals(tabs, screen.items.size());
		assertTrue(url(), url().endsWith("ask2.html"));
	}

	/** The form shown over the active tab (the exit page), or null. */
	static WebPage form() {
		return screen.getActivePage().formPage;
	}

	static boolean saveTicked() {
		String[][] values = form().getFormValues();
		for (int i = 0; i < values[0].length; i++) {
			if ("ext:sbh_save_browsing".equals(values[0][i])) {
				// A ticked box has a non-empty value; a missing field counts as unticked.
				return !values[1][i].equals("");
			}
		}
		return false;
	}

	@Test
	public void exitSavesTheOpenPagesForTheNextStart() throws Exception {
		open(html("listed.html", "Listed", "<p>l</p>"));
		waitForPage("listed.html");
		// Done while listed.html is shown, so that it stays in a tab other than the active one, as
		// the later check of the other-tabs page needs.
		action(28);
		open(html("session.html", "Session", "<p>Saved session</p>"));
		waitForPage("session.html");
		action(-127);
		waitFor("exit page", () -> form() != null && form().hasFormData());
		// The exit form opens with focus on the save-browsing box.
		assertEquals("ext:sbh_save_browsing", PageNode.findString(form().getFocusedElement(), 4, 0));
		key(-5);
		// The first press unticks the box and the second ticks it again, so the save is chosen on
		// purpose.
		assertFalse(saveTicked());
		key(-5);
		assertTrue(saveTicked());
		// The left soft key confirms exit; the platform then reports the app destroyed.
		key(-6);
		waitFor("destroyed", () -> platform.contains("destroyed"));
		java.io.DataInputStream kept = data(record(BrowseSettings.recordNames[21], 1));
		// The saved-session record starts with one byte for the saved count and then one byte that
		// must be 0 for the active page's state.
		assertEquals(1, kept.readByte());
		assertEquals("the active page's state is kept", 0, kept.readByte());
		open(html("other.html", "Other", "<p>o</p>"));
		waitForPage("other.html");
		// checkRecords reads the saved session as on a fresh start, reopening session.html over
		// other.html.
		onUi(() -> screen.checkRecords());
		waitForPage("session.html");
		assertTrue(text(), text().indexOf("Saved session") != -1);
		String others = null;
		for (int i = 0; i < screen.items.size(); i++) {
			WebPage p = ((BrowseItem) screen.items.elementAt(i)).getPage();
			// The restored tabs include one titled with string 422 that lists the other saved
			// tabs, such as Listed.
			if (StringTable.getString(422).equals(p.getTitle())) {
				others = textOf(p);
			}
		}
		assertTrue("the other tabs are listed: " + others, others != null && others.indexOf("Listed") != -1);
		// The record store is deleted once offered, so the session is restored only once.
		assertFalse("offered once", java.util.Arrays.asList(javax.microedition.rms.RecordStore.listRecordStores()).contains(BrowseSettings.recordNames[21]));
	}
}
