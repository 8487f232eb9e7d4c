/*
 * Checks the browser's downloads end to end: the test origin or a custom HttpServer context
 * answers a file, the browser offers it on a prompt page, saves it through the ext:dwsave form,
 * and the test checks the file by name and length on the temporary file system. download() is the
 * shared path: it sets DownloadController.downloadDirectory, registers the answer, opens the
 * address, follows the add-to-downloads link and presses the submit button. Manager tests then
 * open the download list with action 48, step to a tab and to a task row with keys, and act on
 * that row with menu(-122, code). Remote downloads and uploads are checked in the stub server's
 * data folder, and the header helpers are called directly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import cn.uc.application.app.WebClient;

/**
 * Jobs 9-12 and 32: downloads (prompt, save-as, batch), the download manager, remote downloads,
 * upload, download descriptors; and the Content-Range / Content-Disposition rules they use.
 */
public class DownloadTest extends BrowserTest {
	/**
	 * Byte i is i times seed, cut to a byte, so seed 7 gives 0, 7, 14, ...; each file's content is
	 * thus known for assertArrayEquals, and seed 0 gives all zeros.
	 */
	static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) (i * seed);
		}
		return b;
	}

	/** The length of the file named name, -1 while there is none (a transfer may put it anew). */
	static long size(String name) {
		// find searches fsRoot recursively, so a file of that name in any subfolder counts.
		File f = find(fsRoot, name);
		return f == null ? -1 : f.length();
	}

	/** Follows a link to a file, takes "add to downloads" on the prompt and saves it. */
	static File download(String name, byte[] body) throws Exception {
		// The folder is set before each download so that save-as writes under root1 of the
		// temporary file system.
		DownloadController.downloadDirectory = "/root1/";
		answer("/test/" + name, 200, "application/octet-stream", body, "Content-Disposition", "attachment; filename=" + name);
		open(base.substring("http://".length()) + "/test/" + name);
		// The prompt page is recognised by the file name in its text.
		waitFor("download prompt", () -> text() != null && text().indexOf(name) != -1);
		follow("ext:add_dl/");
		waitForPage("ext:dwsave");
		press(13);
		// Waiting for the exact length keeps a partly written file from passing as the finished
		// one.
		waitFor("file " + name, () -> size(name) == body.length);
		return find(fsRoot, name);
	}

	@Test
	public void fileLinkIsDownloadedIntoTheFolder() throws Exception {
		byte[] body = bytes(3000, 7);
		File saved = download("data.bin", body);
		assertEquals(new File(fsRoot, "data.bin"), saved);
		assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void promptTabWorksAfterTheSave() throws Exception {
		// The pending tab is taken before the download; the loop below repeats action 21, up to 20
		// times, until that tab is pending again.
		BrowseItem tab = screen.getPendingData();
		download("kept.bin", bytes(100, 5));
		WebClient.instance.display.setCurrent(screen);
		for (int i = 0; i < 20 && screen.getPendingData() != tab; i++) {
			action(21);
		}
		waitFor("the prompt in its tab", () -> text().indexOf("kept.bin") != -1);
		follow("ext:add_dl/");
		waitForPage("ext:dwsave");
	}

	@Test
	public void focusedImageAndLinkAreSavedIntoTheFolder() throws Exception {
		DownloadController.downloadDirectory = "/root1/";
		png("alone.png", 30, 20);
		answer("/test/linked.bin", 200, "application/octet-stream", bytes(700, 5));
		open(html("media.html", "Media", "<p><img src=\"alone.png\"></p><p><a href=\"" + base + "/test/linked.bin\">file</a></p>"));
		waitForPage("media.html");
		String[] names = { "alone.png", "linked.bin" };
		for (int i = 0; i < 2; i++) {
			// Up to five Down presses bring focus to the image, then to the link; choose then runs
			// action 17 for the first and 18 for the second.
			for (int k = 0; k < 5 && (page().getFocusedUrl() == null || !page().getFocusedUrl().endsWith(names[i])); k++) {
				key(-2);
			}
			choose(17 + i);
			final String name = names[i];
			// The image is expected at the PNG file's own length and the link at the 700 bytes
			// answered for it.
			final long size = i == 0 ? new File(pages, name).length() : 700;
			waitFor("download prompt", () -> text() != null && text().indexOf(name) != -1);
			follow("ext:add_dl/");
			waitForPage("ext:dwsave");
			press(13);
			waitFor("file " + name, () -> size(name) == size);
			// A new tab with media.html reloaded starts the second pass from a fresh page.
			newTab();
			open(at("media.html"));
			waitForPage("media.html");
		}
	}

	@Test
	public void batchDownloadSavesEveryCheckedFile() throws Exception {
		DownloadController.downloadDirectory = "/root1/";
		answer("/test/b1.txt", 200, "application/octet-stream", "first".getBytes());
		answer("/test/b2.txt", 200, "application/octet-stream", "second".getBytes());
		// Batch entries are joined by ^, each written as url|name||.
		open("ext:uc_dw_batch:" + base + "/test/b1.txt|b1.txt||^" + base + "/test/b2.txt|b2.txt||");
		waitFor("batch form", () -> page() != null && page().hasFormData());
		press(13);
		// 5 and 6 are the lengths of "first" and "second".
		waitFor("both files", () -> size("b1.txt") == 5 && size("b2.txt") == 6);
		assertEquals("first", new String(Files.readAllBytes(find(fsRoot, "b1.txt").toPath())));
	}

	/** The number of local downloads whose file name matches the pattern name, in any of the states. */
	static int downloads(String name, int... states) {
		Object[] all = DownloadController.tasks.toArray();
		int n = 0;
		for (int i = 0; i < all.length; i++) {
			ListItem t = (ListItem) all[i];
			for (int k = 0; k < states.length; k++) {
				// The file name is matched as a regular expression through String.valueOf, so a
				// null name is tested as the text "null"; only tasks of kind 0 are counted.
				n += t.kind == 0 && t.state == states[k] && String.valueOf(t.fileName).matches(name) ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void fiftyFinishedDownloadsKeepTheNewest() throws Exception {
		DownloadController.downloadDirectory = "/root1/";
		StringBuffer batch = new StringBuffer("ext:uc_dw_batch:");
		for (int i = 0; i < 50; i++) {
			answer("/test/t" + i + ".bin", 200, "application/octet-stream", bytes(10, i));
			batch.append(i == 0 ? "" : "^").append(base + "/test/t" + i + ".bin|t" + i + ".bin||");
		}
		open(batch.toString());
		waitFor("batch form", () -> page() != null && page().hasFormData());
		// Each poll presses Down once until a token whose first byte is 13 has focus; key(-5) then
		// starts all 50 files.
		waitFor("its button", () -> {
			key(-2);
			return view().getFocusedElement() != null && view().getFocusedElement()[0] == 13;
		});
		key(-5);
		for (int i = 0; i < 50; i++) {
			final String name = "t" + i + ".bin";
			waitFor(name, () -> size(name) == 10);
		}
		// No t*.bin task may still be in state 0 or -1 when the 51st download begins.
		waitFor("batch ended", () -> downloads("t\\d+\\.bin", 0, -1) == 0);
		// the 51st finished download stays in the list, the oldest one gives way
		download("newest.bin", bytes(10, 99));
		waitFor("the newest kept", () -> downloads("newest\\.bin", 2) == 1);
		// With the newest one added, exactly 50 tasks are in state 2.
		assertEquals(50, downloads(".*", 2));
	}

	/** The data of the focused row (type 55 a download, 56 a tab header) of the download list. */
	static Object focusedRow(int type) {
		byte[] t = page().getFocusedElement();
		// The row index at offset 10 of the token selects the page's item; no focus or a different
		// token type gives null.
		return t == null || t[0] != type ? null : page().items.elementAt(PageNode.readInt(t, 10, 0));
	}

	/** Moves the focus over the rows of the download list to the row of task. */
	static void focusTask(final ListItem task) {
		waitFor("row of " + task.fileName, () -> {
			key(-2);
			settle();
			// Each poll presses Down once, so the wait ends on the task's row or times out; a
			// download row's data is an int[] whose first element is the task id.
			return focusedRow(55) != null && ((int[]) focusedRow(55))[0] == task.taskId;
		});
	}

	/** Opens tab (1 unfinished, 2 finished downloads) of the download list with its header. */
	static void openTab(int tab) {
		// The first five tries send one key and the next five another, stopping once the focused
		// header's first byte equals tab; key(-5) is sent even if the header was never reached.
		for (int i = 0; i < 10 && !(focusedRow(56) instanceof byte[] && ((byte[]) focusedRow(56))[0] == tab); i++) {
			key(i < 5 ? -4 : -3);
			settle();
		}
		key(-5);
	}

	@Test
	public void managerShowsDetailsThenRenamesAndDeletesADownload() throws Exception {
		download("m.bin", bytes(500, 3));
		ListItem task = null;
		// The last task named m.bin is kept; task stays null if none matched.
		for (int i = 0; i < DownloadController.tasks.size(); i++) {
			if ("m.bin".equals(((ListItem) DownloadController.tasks.elementAt(i)).fileName)) {
				task = (ListItem) DownloadController.tasks.elementAt(i);
			}
		}
		WebClient.instance.display.setCurrent(screen);
		action(48);
		waitFor("download list", () -> "ext:dws".equals(url()));
		openTab(2);
		focusTask(task);
		menu(-122, 1);
		waitFor("details", () -> text().indexOf(base + "/test/m.bin") != -1);
		key(-7);
		final ListItem removed = task;
		// After leaving the details, focus must be back on the same task's row before the rename.
		waitFor("the list again on its row", () -> focusedRow(55) != null && ((int[]) focusedRow(55))[0] == removed.taskId);
		menu(-122, 3);
		type("renamed.bin");
		waitFor("renamed file", () -> find(fsRoot, "renamed.bin") != null);
		// The old name must be gone, so the rename moves the file instead of copying it.
		assertNull(find(fsRoot, "m.bin"));
		WebClient.instance.display.setCurrent(screen);
		focusTask(task);
		menu(-122, 13);
		waitFor("delete choice", () -> current() instanceof javax.microedition.lcdui.List);
		((javax.microedition.lcdui.List) current()).setSelectedIndex(0, true);
		fire(current(), javax.microedition.lcdui.Command.OK);
		// Choosing the first entry of the delete list must remove both the task and its file.
		waitFor("task and file removed", () -> !DownloadController.tasks.contains(removed) && find(fsRoot, "renamed.bin") == null);
	}

	@Test
	public void managerPausesResumesAndShowsADownload() throws Exception {
		DownloadController.downloadDirectory = "/root1/";
		// over 512 KB left at the pause: the host's HttpURLConnection then drops the socket instead of draining it
		byte[] body = bytes(800000, 11);
		java.util.concurrent.CountDownLatch paused = new java.util.concurrent.CountDownLatch(1);
		// the first half at once, then a trickle until the download was paused, then the rest
		http.createContext("/slow/", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			// The Range value is read as bytes=N-, so substring(6, length - 1) takes N;
			// bytes=450000- gives 450000.
			int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
			requests.addElement(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + range);
			if (from > 0) {
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			}
			// A resumed request gets 206 with Content-Range bytes from-799999/800000; each answer
			// declares what is left of the body as its length.
			ex.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
			int part = Math.min(100000, body.length - from);
			try {
				ex.getResponseBody().write(body, from, part);
				// After at most 100000 bytes, 100 more go out per 50 ms wait until the latch opens
				// or fewer than 100 would remain; the rest is written at once.
				for (; !paused.await(50, java.util.concurrent.TimeUnit.MILLISECONDS) && part < body.length - from - 100; part += 100) {
					ex.getResponseBody().flush();
					ex.getResponseBody().write(body, from + part, 100);
				}
				ex.getResponseBody().write(body, from + part, body.length - from - part);
			}
			catch (Exception e) {
				// the browser closed the transfer
			}
			ex.close();
		});
		// joinParams puts the address in the first slot and the file name p.bin in the fourth.
		open(BrowserScreen.joinParams("ext:add_dl/", new String[] { base + "/slow/p.bin", null, null, "p.bin", null, null }));
		waitForPage("ext:dwsave");
		press(13);
		waitFor("task", () -> DownloadController.tasks.size() > 0
				&& "p.bin".equals(((ListItem) DownloadController.tasks.lastElement()).fileName));
		ListItem task = (ListItem) DownloadController.tasks.lastElement();
		waitFor("first part", () -> task.state == 0 && task.bytesDone > 0);
		WebClient.instance.display.setCurrent(screen);
		action(48);
		waitFor("download list", () -> "ext:dws".equals(url()));
		// The revision is read first, so the wait proves the list repainted by itself while the
		// transfer was running.
		int revision = page().revision;
		waitFor("the running row redrawn without a key", () -> page().revision > revision);
		focusTask(task);
		menu(-122, 10);
		waitFor("confirm box", () -> screen.getActivePage().hasDialog());
		key(-6);
		waitFor("paused", () -> task.state == 1);
		// The latch is opened only after the pause, so the slow handler keeps trickling bytes
		// until the task has stopped.
		paused.countDown();
		int done = task.bytesDone;
		// The partial file must be exactly bytesDone long, the offset that resuming asks the
		// server for.
		assertTrue(done + " of " + body.length, done > 0 && done < body.length && find(fsRoot, "p.bin").length() == done);
		key(-1);
		focusTask(task);
		menu(-122, 11);
		waitFor("resumed to the end", () -> task.state == 2 && find(fsRoot, "p.bin").length() == body.length);
		assertArrayEquals(body, Files.readAllBytes(find(fsRoot, "p.bin").toPath()));
		// The resumed request carries Range bytes=done-, which the handler logged into requests.
		assertTrue(request("bytes=" + done + "-") != null);
		WebClient.instance.display.setCurrent(screen);
		openTab(2);
		focusTask(task);
		menu(-122, 1);
		waitFor("details", () -> text() != null && text().indexOf(base + "/slow/p.bin") != -1);
		// The details must show the full length as formatted by AddressUtil.formatSize.
		assertTrue(text(), text().indexOf(AddressUtil.formatSize(body.length)) != -1);
	}

	@Test
	public void remoteDownloadIsHandedToTheServer() throws Exception {
		open("ext:dwo_new:0|" + base + "/pages/logo.png|remote.png|0||");
		waitFor("UCLX exchange", () -> {
			synchronized (requests) {
				for (int i = 0; i < bodies.size(); i++) {
					// The remote hand-off is recognised by a request body that starts with UCLX.
					if (new String((byte[]) bodies.elementAt(i)).startsWith("UCLX")) {
						return true;
					}
				}
			}
			return false;
		});
		final long size = new File(pages, "logo.png").length();
		waitFor("file kept by the server", () -> {
			File[] kept = new File(serverData, "remote").listFiles();
			// The server must keep exactly one file, of the same length as logo.png.
			return kept != null && kept.length == 1 && kept[0].length() == size;
		});
	}

	@Test
	public void descriptorShowsTheOfferedFileAndDownloadsIt() throws Exception {
		DownloadController.downloadDirectory = "/root1/";
		answer("/test/game.jar", 200, "application/java-archive", bytes(700, 5));
		String dd = "<?xml version=\"1.0\"?><media xmlns=\"http://www.openmobilealliance.org/xmlns/dd\"><name>Game Pack</name>"
				+ "<size>700</size><type>application/java-archive</type><objectURI>" + base + "/test/game.jar</objectURI>"
				+ "<vendor>Acme</vendor></media>";
		open(page("game.dd", dd));
		waitForPage("ext:dwsave");
		// The save form opens in a tab whose parent tab holds the descriptor page, at ext:OMA.
		WebPage descriptor = screen.getActivePage().parent.getPage();
		assertEquals("ext:OMA", descriptor.getUrl());
		assertTrue(textOf(descriptor), textOf(descriptor).indexOf("Game Pack") != -1 && textOf(descriptor).indexOf("Acme") != -1);
		press(13);
		waitFor("downloaded file", () -> size("game.jar") == 700);
	}

	@Test
	public void fileChosenForAFormIsUploaded() throws Exception {
		file("up").mkdirs();
		// the last request carries fewer bytes of the file than the boundary and header (41 bytes) of the first
		byte[] zip = bytes(2930, 37);
		Files.write(file("up/up.zip").toPath(), zip);
		html("done.html", "Done", "<p>done</p>");
		open(html("form.html", "Form", "<form action=\"done.html\" method=\"post\"><input type=\"text\" name=\"f\">"
				+ "<input type=\"file\" name=\"up\"><input type=\"submit\" value=\"Send\"></form>"));
		waitForPage("form.html");
		focusField("up");
		// The folder is set to up before the file browser opens, so that up.zip can be selected
		// there.
		DownloadController.downloadDirectory = "/root1/up/";
		action(71);
		waitForPage("ext:fls");
		FileTest.select("up.zip");
		menu(-121, 102);
		waitForPage("form.html");
		String[][] form = page().getFormValues();
		// Choosing the file leaves the text field f empty in the form's values.
		assertEquals("", PageLoader.getValue(form[0], form[1], "f"));
		press(13);
		// The stub server stores the uploaded file under uploads/S1 in its data folder.
		File kept = new File(serverData, "uploads/S1/up.zip");
		waitFor("file kept by the server", () -> kept.length() == zip.length);
		assertArrayEquals(zip, Files.readAllBytes(kept.toPath()));
		waitForPage("done.html");
	}

	@Test
	public void contentRangeAndDispositionRules() {
		// The total after the slash is the result: 1234 here, -1 when it is * or missing, and 0
		// for a null header.
		assertEquals(1234L, DownloadController.parseContentLength("bytes 0-99/1234"));
		assertEquals(-1L, DownloadController.parseContentLength("bytes 0-99/*"));
		assertEquals(-1L, DownloadController.parseContentLength("bytes 0-99/"));
		assertEquals(0L, DownloadController.parseContentLength(null));
		// The disposition type is matched without regard to case and the quotes around the name
		// are removed; inline gives null and an empty header an empty name.
		assertEquals("a b.zip", DownloadController.extractFileName("Attachment; filename=\"a b.zip\""));
		assertNull(DownloadController.extractFileName("inline"));
		assertEquals("", DownloadController.extractFileName(""));
	}
}
