package unnamed;

import static org.junit.Assert.assertNotNull;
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
		open("ext:lp:lp_appstore");
		waitFor("app store page", () -> url() != null && url().indexOf("lp_appstore") != -1);
		String before = AppStore.getInstance().getIdList();
		assertTrue(before, before.indexOf("101") == -1);
		open("ext:app_is_id:" + at("index.html"));
		waitForRequest("as=");
		waitFor("app store exchange", () -> {
			synchronized (requests) {
				for (int i = 0; i < bodies.size(); i++) {
					byte[] b = (byte[]) bodies.elementAt(i);
					if (b.length > 2 && b[0] == 'A' && b[1] == 'S') {
						return true;
					}
				}
			}
			return false;
		});
		waitFor("new app", () -> AppStore.getInstance().getIdList().indexOf("101") != -1);
	}

	@Test
	public void helpAndAboutPages() throws Exception {
		open("ext:lp:lp_help");
		waitForPage("ext:lp:lp_help");
		assertTrue(text(), text().indexOf("help 3") != -1);
		action(39);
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
		open("ext:cf:Sure?`ok:" + base + "/pages/yes.html`cancel:" + base + "/pages/no.html");
		waitFor("confirm box", () -> screen.getActivePage().mode == 1 || screen.getActivePage().hasDialog());
		key(-6);
		waitForRequest("GET /pages/yes.html");
		assertNull(request("GET /pages/no.html"));
	}

	@Test
	public void exitSavesTheOpenPagesForTheNextStart() throws Exception {
		open(html("session.html", "Session", "<p>s</p>"));
		waitForPage("session.html");
		BrowseSettings.saveBrowsing = true;
		action(-127);
		waitFor("exit page", () -> page().hasFormData());
		focusField("ext:sbh_save_browsing");
		key(-6);
		waitFor("destroyed", () -> platform.contains("destroyed"));
		assertNotNull(record(BrowseSettings.recordNames[21], 1));
		open(html("other.html", "Other", "<p>o</p>"));
		waitForPage("other.html");
		screen.checkRecords();
		waitForPage("session.html");
	}
}
