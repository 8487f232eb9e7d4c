package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import cn.uc.application.app.WebClient;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Base of the tests that run the browser: one MicroEmulator start per test class (surefire forks a
 * JVM per class), with the server stand-in on a free loopback port, a temporary JSR-75 file system
 * (root "root1") and in-memory record stores.
 */
public abstract class BrowserTest {
	static HttpServer http;
	static String base;
	static File home;
	static File fsRoot;
	static File serverData;
	/** The stand-in's pages folder (a copy of stubs/server/pages): base + "/pages/<name>". */
	static File pages;
	/** "METHOD uri X-Online-Host" and the body of every request the stand-in received. */
	static final Vector requests = new Vector();
	static final Vector bodies = new Vector();
	static BrowserScreen screen;
	/** Answers of the test's own origin: path -> {Integer status, String[] header pairs, byte[] body}. */
	static final java.util.Hashtable answers = new java.util.Hashtable();
	/** What the MIDlet asked the platform for (platformRequest URLs, "destroyed"). */
	static final Vector platform = new Vector();
	/** The page shown before the last key, action, command or address: waitForPage waits for another. */
	static WebPage shown;

	@BeforeClass
	public static void startBrowser() throws Exception {
		home = Files.createTempDirectory("browser-test").toFile();
		fsRoot = new File(home, ".microemulator/filesystem/root1");
		fsRoot.mkdirs();
		serverData = new File(home, "server");
		pages = new File(home, "pages");
		pages.mkdirs();
		File[] samples = new File("stubs/server/pages").listFiles();
		for (int i = 0; i < samples.length; i++) {
			Files.copy(samples[i].toPath(), new File(pages, samples[i].getName()).toPath());
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		int port = http.getAddress().getPort();
		base = "http://127.0.0.1:" + port;
		Constructor c = Class.forName("server.StubServer").getDeclaredConstructor(int.class, File.class, File.class);
		c.setAccessible(true);
		final HttpHandler stub = (HttpHandler) c.newInstance(new Integer(port), pages, serverData);
		http.createContext("/", ex -> {
			byte[] body = readAll(ex.getRequestBody());
			synchronized (requests) {
				requests.addElement(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Online-Host"));
				bodies.addElement(body);
			}
			Object[] answer = (Object[]) answers.get(ex.getRequestURI().getPath());
			if (answer == null) {
				ex.setStreams(new ByteArrayInputStream(body), null);
				stub.handle(ex);
				return;
			}
			String[] headers = (String[]) answer[1];
			for (int i = 0; i < headers.length; i += 2) {
				ex.getResponseHeaders().set(headers[i], headers[i + 1]);
			}
			byte[] bytes = (byte[]) answer[2];
			ex.sendResponseHeaders(((Integer) answer[0]).intValue(), bytes.length == 0 ? -1 : bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		System.setProperty("user.home", home.getPath());
		System.setProperty("gateway", base);
		System.setProperty("server", base);
		String[] paths = { "server-navi", "/navi", "server-netdisk", "/wsr", "server-guide", "/guide", "server-share", "/share",
				"server-flow-share", "/flow", "server-res-share", "/res", "server-uclx", "/uclx", "server-appstore-add", "/add",
				"navi-url", "/navi-page", "profile-home", "/home" };
		for (int i = 0; i < paths.length; i += 2) {
			System.setProperty(paths[i], base + paths[i + 1]);
		}
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--impl",
				"org.microemu.cldc.file.FileSystem", "cn.uc.application.app.WebClient" });
		final org.microemu.MicroEmulator emulator = org.microemu.MIDletBridge.getMicroEmulator();
		org.microemu.MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(
				BrowserTest.class.getClassLoader(), new Class[] { org.microemu.MicroEmulator.class }, (proxy, m, args) -> {
					if (m.getName().equals("platformRequest")) {
						platform.addElement(args[0]);
						return Boolean.FALSE;
					}
					if (m.getName().equals("notifyDestroyed")) {
						platform.addElement("destroyed");
						return null;
					}
					return m.invoke(emulator, args);
				}));
		waitFor("start-up", () -> WebClient.instance != null && WebClient.instance.loadingDone);
		screen = WebClient.browserScreen;
		waitFor("browser screen", () -> current() == screen);
	}

	/** Each test starts in a new tab showing the start page (older tabs closed beyond eight). */
	@Before
	public void newTab() {
		// an Alert the previous test's job shows late (FOREVER on MicroEmulator) is put aside too
		waitFor("browser screen", () -> {
			if (current() != screen) {
				WebClient.instance.display.setCurrent(screen);
			}
			return current() == screen;
		});
		if (screen.items.size() >= 8) {
			action(25);
		}
		onUi(() -> screen.insertPage((byte) 1, null, (byte) 0));
	}

	@AfterClass
	public static void stopServer() {
		http.stop(0);
	}

	static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (!settle() || !done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " (page " + url() + ", shown " + current() + ", last requests "
						+ requests.subList(Math.max(0, requests.size() - 3), requests.size()) + ")");
			}
			sleep(50);
		}
	}

	/**
	 * Waits until the emulator's event thread has done what was queued (repaints included). The
	 * message of an ended download, which stays until put aside and stops the screen's frames, is put aside.
	 */
	static boolean settle() {
		onUi(() -> {
			if (current() instanceof javax.microedition.lcdui.Alert && StringTable.getString(529).equals(((javax.microedition.lcdui.Alert) current()).getString())) {
				WebClient.instance.display.setCurrent(screen);
			}
		});
		return true;
	}

	/** An input step that may throw, run on the event thread. */
	interface Step {
		void run() throws Exception;
	}

	/**
	 * Runs step on the emulator's event thread, which also paints, as the device delivers keys and
	 * commands; a failure of the step is thrown here.
	 */
	static void onUi(Step step) {
		final Throwable[] failure = new Throwable[1];
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		WebClient.instance.display.callSerially(() -> {
			try {
				step.run();
			}
			catch (Throwable t) {
				failure[0] = t;
			}
			finally {
				done.countDown();
			}
		});
		try {
			assertTrue("event thread busy", done.await(15, java.util.concurrent.TimeUnit.SECONDS));
		}
		catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		if (failure[0] instanceof RuntimeException) {
			throw (RuntimeException) failure[0];
		}
		if (failure[0] instanceof Error) {
			throw (Error) failure[0];
		}
		if (failure[0] != null) {
			throw new RuntimeException(failure[0]);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		}
		catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** A key press and release on the browser screen, as the device sends them. */
	static void key(int code) {
		shown = page();
		onUi(() -> {
			screen.keyPressed(code);
			screen.keyReleased(code);
		});
	}

	/** Runs a menu action code, as choosing the menu entry does. */
	static void action(int code) {
		action(code, null);
	}

	static void action(int code, Object param) {
		shown = page();
		onUi(() -> screen.dispatchAction((byte) code, (byte) -1, param));
	}

	/** Chooses the entry with this action code in the main menu (the tree setFlags builds). */
	static void choose(int code) {
		shown = page();
		onUi(() -> screen.contentView.handleEvent((byte) code, null));
	}

	static Displayable current() {
		return WebClient.instance.display.getCurrent();
	}

	/**
	 * Types text into the TextBox shown (or the first text field of the Form shown) and fires the
	 * command labelled ok (or the first OK/SCREEN command).
	 */
	static void type(String text) throws Exception {
		waitFor("a text box", () -> current() instanceof TextBox || current() instanceof Form);
		Displayable d = current();
		if (d instanceof TextBox) {
			((TextBox) d).setString(text);
		}
		else {
			Form form = (Form) d;
			for (int i = 0; i < form.size(); i++) {
				Item item = form.get(i);
				if (item instanceof TextField) {
					((TextField) item).setString(text);
					break;
				}
			}
		}
		fire(d, Command.OK);
	}

	/** Fires a command of the browser screen (its field name) on the box shown, as the user does. */
	static void fire(String command) throws Exception {
		java.lang.reflect.Field f = BrowserScreen.class.getDeclaredField(command);
		f.setAccessible(true);
		shown = page();
		onUi(() -> screen.commandAction((Command) f.get(screen), current()));
	}

	/** Types text into the box shown and fires the browser screen's command of that name. */
	static void type(String text, String command) throws Exception {
		waitFor("a text box", () -> current() instanceof TextBox || current() instanceof Form);
		if (current() instanceof TextBox) {
			((TextBox) current()).setString(text);
		}
		else {
			((TextField) ((Form) current()).get(0)).setString(text);
		}
		fire(command);
	}

	/** Fires the command with this id (a Command2 of the browser) on the box shown. */
	static void fireId(int id) throws Exception {
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Displayable d = current();
		Vector all = (Vector) commands.invoke(d);
		for (int i = 0; i < all.size(); i++) {
			if (all.elementAt(i) instanceof Command2 && ((Command2) all.elementAt(i)).id == id) {
				shown = page();
				Command c = (Command) all.elementAt(i);
				onUi(() -> screen.commandAction(c, d));
				return;
			}
		}
		fail("no command " + id + " on " + d);
	}

	/** Fires the first command of the given type (Command.OK, BACK, ...) of the shown box. */
	static void fire(Displayable d, int type) throws Exception {
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		Vector all = (Vector) commands.invoke(d);
		Command chosen = null;
		for (int i = 0; chosen == null && i < all.size(); i++) {
			Command c = (Command) all.elementAt(i);
			if (c.getCommandType() == type) {
				chosen = c;
			}
		}
		for (int i = 0; chosen == null && i < all.size(); i++) {
			Command c = (Command) all.elementAt(i);
			if (c.getCommandType() == Command.SCREEN || c.getCommandType() == Command.ITEM) {
				chosen = c;
			}
		}
		assertTrue("no command of type " + type + " on " + d, chosen != null);
		shown = page();
		CommandListener l = (CommandListener) listener.invoke(d);
		Command c = chosen;
		onUi(() -> l.commandAction(c, d));
	}

	static WebPage page() {
		BrowseItem tab = screen.getActivePage();
		return tab == null ? null : tab.getPage();
	}

	/** What the tab shows: its page, or the current panel of a start page (the favourites). */
	static WebPage view() {
		WebPage p = page();
		if (p != null && p.panels != null && p.currentPanel >= 0 && p.currentPanel < p.panels.size()) {
			return (WebPage) ((Object[]) p.panels.elementAt(p.currentPanel))[2];
		}
		return p;
	}

	static String url() {
		WebPage p = page();
		return p == null ? null : p.getUrl();
	}

	static String text() {
		return WebPage.getPageText();
	}

	/** Calls a (private) method of the browser screen that no key or menu reaches. */
	static void call(String method) throws Exception {
		Method m = BrowserScreen.class.getDeclaredMethod(method);
		m.setAccessible(true);
		onUi(() -> m.invoke(screen));
	}

	/** The text of any page (as WebPage.getPageText gives it for the active one). */
	static String textOf(WebPage page) throws Exception {
		Method m = WebPage.class.getDeclaredMethod("collectText", PageNode.class, StringBuffer.class);
		m.setAccessible(true);
		StringBuffer sb = new StringBuffer();
		m.invoke(page, page.root, sb);
		return sb.toString();
	}

	/** The number of requests whose line contains part. */
	static int count(String part) {
		int n = 0;
		synchronized (requests) {
			for (int i = 0; i < requests.size(); i++) {
				if (((String) requests.elementAt(i)).indexOf(part) != -1) {
					n++;
				}
			}
		}
		return n;
	}

	/**
	 * Waits until the active tab shows, loaded, a page other than the one shown before the last
	 * input, whose URL contains part.
	 */
	static void waitForPage(final String part) {
		waitFor("page " + part, () -> url() != null && url().indexOf(part) != -1 && page() != shown && !screen.getActivePage().isLoading() && page().isFinished());
	}

	/** Waits until the active tab's load has ended, also for a page fetched again in place. */
	static void waitForLoaded() {
		waitFor("load ended", () -> !screen.getActivePage().isLoading() && page().isFinished());
	}

	/** The address of a page of the stand-in as typed without a scheme (fetched through the server). */
	static String at(String name) {
		return base.substring("http://".length()) + "/pages/" + name;
	}

	/** Opens an address in the active tab, as typing it into the address box does. */
	static void open(String address) {
		shown = page();
		onUi(() -> screen.getActivePage().loadUrl(address));
	}

	/** Makes the test's origin answer path (through the gateway too) with this status, type and body. */
	static String answer(String path, int status, String type, byte[] body, String... headers) {
		String[] all = new String[headers.length + 2];
		all[0] = "Content-Type";
		all[1] = type;
		System.arraycopy(headers, 0, all, 2, headers.length);
		answers.put(path, new Object[] { new Integer(status), all, body });
		return base + path;
	}

	/** Moves the focus (down, then up) to the link whose address starts with prefix and follows it. */
	static void follow(String prefix) {
		for (int i = 0; i < 40 && (view().getFocusedUrl() == null || !view().getFocusedUrl().startsWith(prefix)); i++) {
			key(i < 20 ? -2 : -1);
			settle();
		}
		assertTrue("no link " + prefix + " on " + url(), view().getFocusedUrl() != null && view().getFocusedUrl().startsWith(prefix));
		key(-5);
	}

	/**
	 * Moves the focus (up, then down and right) to an element of the given token type (13 a submit button) and presses
	 * fire. Up at the top shows the tab bar; the first Down hides it.
	 */
	static void press(int tokenType) {
		for (int i = 0; i < 50 && (view().getFocusedElement() == null || view().getFocusedElement()[0] != tokenType); i++) {
			if (i == 20) {
				waitFor("tab bar at rest", () -> screen.animState != 8);
			}
			key(i < 20 ? -1 : i % 2 == 0 ? -2 : -4);
			settle();
		}
		assertTrue("no element " + tokenType + " on " + url(), view().getFocusedElement() != null && view().getFocusedElement()[0] == tokenType);
		key(-5);
	}

	/** Moves the focus down to the form field named name. */
	static void focusField(String name) {
		for (int i = 0; i < 2000 && !name.equals(fieldName()); i++) {
			key(-2);
			settle();
		}
		assertTrue("no field " + name + " on " + url(), name.equals(fieldName()));
	}

	static String fieldName() {
		byte[] t = view().getFocusedElement();
		return t == null ? null : PageNode.findString(t, 4, 0);
	}

	/**
	 * Chooses the entry with this action code in a page's own menu, whose target is -120 for the
	 * bookmarks, -121 the file browser, -122 the downloads, -128 the app store (as Menu does).
	 */
	static void menu(int target, int code) {
		shown = page();
		try {
			onUi(() -> screen.dispatchAction((byte) target, (byte) code, null));
		}
		catch (RuntimeException e) {
			// a menu entry is chosen with a key, and the key handler (BaseCanvas.keyPressed) drops it
			e.printStackTrace();
		}
	}

	/** The first file named name under the temporary file system (or null). */
	static File find(File dir, String name) {
		File[] all = dir.listFiles();
		for (int i = 0; all != null && i < all.length; i++) {
			if (all[i].getName().equals(name)) {
				return all[i];
			}
			File inner = all[i].isDirectory() ? find(all[i], name) : null;
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	/** Puts a page into the stand-in's pages folder and returns its address as typed (see at). */
	static String page(String name, String html) throws java.io.IOException {
		Files.write(new File(pages, name).toPath(), html.getBytes("UTF-8"));
		return at(name);
	}

	/** A page with this title and body markup. */
	static String html(String name, String title, String body) throws java.io.IOException {
		return page(name, "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>");
	}

	/** A PNG image of the given size in the pages folder. */
	static String png(String name, int width, int height) throws java.io.IOException {
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png",
				new File(pages, name));
		return at(name);
	}

	static File file(String path) {
		return new File(fsRoot, path);
	}

	static byte[] record(String store, int id) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return rs.getRecord(id);
		}
		finally {
			rs.closeRecordStore();
		}
	}

	static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	static DataInputStream data(byte[] bytes) {
		return new DataInputStream(new ByteArrayInputStream(bytes));
	}

	/** The first request the stand-in received whose line contains part, or null. */
	static String request(String part) {
		synchronized (requests) {
			for (int i = 0; i < requests.size(); i++) {
				if (((String) requests.elementAt(i)).indexOf(part) != -1) {
					return (String) requests.elementAt(i);
				}
			}
		}
		return null;
	}

	static void waitForRequest(final String part) {
		waitFor("request " + part, () -> request(part) != null);
	}
}
