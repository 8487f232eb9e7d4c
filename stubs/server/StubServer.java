// Stand-in for the browser's server and gateway, for runs and tests on this machine (not part of
// the browser): java -cp target/classes:<dependencies> server.StubServer [port [pagesDir [dataDir]]].
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import unnamed.WebPage;

/**
 * Stand-in for the browser's server and gateway, for runs and tests on this machine (no machine
 * here can reach the real ones). One small HTTP server on loopback that does the work of each
 * request the browser sends:
 * - gateway requests (X-Online-Host names the origin): fetches the origin and answers with its
 *   bytes (direct mode, WML, images, files) or with the HTML page converted into the page format
 *   (WebPage builder + writeTo);
 * - server commands: start page, search of the sample pages, bookmark sync (favo, uploadFavo, downloadFavo), cookie clearing
 *   (delck), fullimg, download, uclx, and pages asked for with url=;
 * - the app store "AS" exchange, the remote-download "UCLX" exchange and the chunked upload
 *   (AppStoreExchange, RemoteDownloads, Uploads);
 * - and, as an origin, the sample pages of its pages folder under /pages/, and /redirect?to=NAME
 *   which redirects (302) to the page NAME of that folder.
 *
 * Start: java -cp target/classes:<dependencies> server.StubServer [port [pagesDir [dataDir]]]
 * (defaults: system properties port 9203, pages stubs/server/pages, data target/server).
 */
public final class StubServer implements HttpHandler {
	static final String PAGE_TYPE = "application/x-wpg";

	private final int port;
	private final File pagesDir;
	private final File dataDir;
	private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	private final AppStoreExchange appStore;
	private final RemoteDownloads remoteDownloads;
	private final Uploads uploads;
	/**
	 * The bookmark text last uploaded with uploadFavo (records "id|parent|title|url|direct`").
	 */
	private String bookmarks = null;

	StubServer(int port, File pagesDir, File dataDir) {
		this.port = port;
		this.pagesDir = pagesDir;
		this.dataDir = dataDir;
		this.appStore = new AppStoreExchange(new File(pagesDir, "apps.txt"), pagesDir, "http://127.0.0.1:" + port);
		this.uploads = new Uploads(new File(dataDir, "uploads"));
		this.remoteDownloads = new RemoteDownloads(new File(dataDir, "remote"));
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "9203"));
		File pages = new File(args.length > 1 ? args[1] : System.getProperty("pages", "stubs/server/pages"));
		File data = new File(args.length > 2 ? args[2] : System.getProperty("data", "target/server"));
		start(port, pages, data);
		System.out.println("StubServer on 127.0.0.1:" + port + ", pages " + pages.getAbsolutePath());
	}

	/**
	 * Starts a server on loopback; tests stop it with HttpServer.stop(0).
	 */
	public static HttpServer start(int port, File pagesDir, File dataDir) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", new StubServer(http.getAddress().getPort(), pagesDir, dataDir));
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		return http;
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = readAll(ex.getRequestBody());
			String host = ex.getRequestHeaders().getFirst("X-Online-Host");
			String path = ex.getRequestURI().getRawPath();
			boolean self = host == null || "command".equals(host) || this.isSelf(host);
			boolean origin = path.startsWith("/pages/") || path.equals("/redirect");
			if (!self || host != null && origin) {
				this.gateway(ex, host, body);
				return;
			}
			if (path.startsWith("/pages/")) {
				this.serveFile(ex, this.pagesDir, path.substring("/pages/".length()));
				return;
			}
			if (path.equals("/redirect")) {
				// /redirect?to=page.html answers 302 with the address of that page of the pages folder
				ex.getResponseHeaders().set("Location", "/pages/" + parseParams(ex.getRequestURI().getRawQuery()).get("to"));
				send(ex, 302, "text/plain", new byte[0]);
				return;
			}
			if (path.startsWith("/builds/")) {
				this.serveFile(ex, new File(this.dataDir, "builds"), path.substring("/builds/".length()));
				return;
			}
			ex.getResponseHeaders().set("X-Server-Info", this.serverInfo());
			if (isExchange(body, "AS")) {
				send(ex, 200, "application/octet-stream", this.appStore.answer(body));
				return;
			}
			if (isExchange(body, "UCLX")) {
				send(ex, 200, "application/octet-stream", this.remoteDownloads.answer(body));
				return;
			}
			// Commands come as a query, as the path itself ("/command=favo&..." from
			// http://command/...) or as a form body.
			Hashtable params = parseParams(ex.getRequestURI().getRawQuery());
			if (path.indexOf('=') != -1) {
				params.putAll(parseParams(path.substring(1)));
			}
			// An upload chunk (seq in the query) is raw data, kept as sent.
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded") && params.get("seq") == null) {
				params.putAll(parseParams(new String(body, "ISO-8859-1")));
			}
			if (params.get("sn") != null && params.get("seq") != null) {
				ex.getResponseHeaders().set("upload_rst", this.uploads.write(params, body));
				send(ex, 200, "text/plain", "0".getBytes("UTF-8"));
			}
			else {
				this.command(ex, params);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			byte[] text = String.valueOf(e).getBytes("UTF-8");
			try {
				send(ex, 500, "text/plain", text);
			}
			catch (IOException ignored) {
				// the client went away
			}
		}
		finally {
			ex.close();
		}
	}

	/**
	 * Where chunked uploads go: "x|SN|host,port,path".
	 */
	private String serverInfo() {
		return "x|S1|127.0.0.1," + this.port + ",/upload";
	}

	private boolean isSelf(String host) {
		String h = host.trim().toLowerCase();
		return h.equals("127.0.0.1:" + this.port) || h.equals("localhost:" + this.port);
	}

	// ------------------------------------------------------------------ gateway and origin

	/**
	 * Direct requests (X-Direct: 1) get the origin's answer as it is: status, headers and
	 * bytes, redirects and cookies left to the phone. Page requests follow redirects with the
	 * stand-in's cookie jar, and HTML comes back converted.
	 */
	private void gateway(HttpExchange ex, String host, byte[] body) throws IOException {
		Hashtable query = parseParams(ex.getRequestURI().getRawQuery());
		if (query.get("as") != null) {
			// the app store request of any address (ext:app_is_id:<url>) is answered by the server
			this.offerApps(ex, (String) query.get("page"), (String) query.get("as"));
			return;
		}
		String url = "http://" + host + ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
		Headers in = ex.getRequestHeaders();
		boolean direct = "1".equals(in.getFirst("X-Direct"));
		Fetch origin = this.fetch(url, ex.getRequestMethod(), body, in, !direct);
		if (!direct) {
			ex.getResponseHeaders().set("X-Server-Info", this.serverInfo());
		}
		if (direct || !origin.isHtml()) {
			this.passThrough(ex, origin, null);
		}
		else {
			this.sendPage(ex, this.convert(origin, false));
		}
	}

	/**
	 * One origin answer: final URL, status, headers and body.
	 */
	static final class Fetch {
		String url;
		int status;
		String type;
		Map<String, List<String>> headers;
		byte[] body;
		String error;

		boolean isHtml() {
			return this.type != null && (this.type.toLowerCase().startsWith("text/html") || this.type.toLowerCase().startsWith("application/xhtml"));
		}

		String charset() {
			int i = this.type == null ? -1 : this.type.toLowerCase().indexOf("charset=");
			return i == -1 ? "UTF-8" : this.type.substring(i + 8).replace("\"", "").trim();
		}
	}

	/**
	 * Fetches url from the origin, passing on the request headers the origin needs. For a page
	 * request (asPage) redirects are followed and the cookie jar is used.
	 */
	Fetch fetch(String url, String method, byte[] body, Headers request, boolean asPage) {
		Fetch f = new Fetch();
		f.url = url;
		try {
			URI uri = URI.create(url);
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setInstanceFollowRedirects(false);
			c.setConnectTimeout(10000);
			c.setReadTimeout(20000);
			c.setRequestMethod(method);
			String[] passed = { "Referer", "User-Agent", "Range", "Accept" };
			for (int i = 0; request != null && i < passed.length; i++) {
				if (request.getFirst(passed[i]) != null) {
					c.setRequestProperty(passed[i], request.getFirst(passed[i]));
				}
			}
			StringBuffer cookieLine = new StringBuffer(request == null || request.getFirst("Cookie") == null ? "" : request.getFirst("Cookie"));
			if (asPage) {
				for (Map.Entry<String, List<String>> e : this.cookies.get(uri, new java.util.HashMap<String, List<String>>()).entrySet()) {
					for (String v : e.getValue()) {
						cookieLine.append(cookieLine.length() > 0 ? "; " : "").append(v);
					}
				}
			}
			if (cookieLine.length() > 0) {
				c.setRequestProperty("Cookie", cookieLine.toString());
			}
			if (body != null && body.length > 0) {
				c.setDoOutput(true);
				if (request != null && request.getFirst("Content-Type") != null) {
					c.setRequestProperty("Content-Type", request.getFirst("Content-Type"));
				}
				OutputStream out = c.getOutputStream();
				out.write(body);
				out.close();
			}
			f.status = c.getResponseCode();
			f.headers = c.getHeaderFields();
			String location = c.getHeaderField("Location");
			if (asPage) {
				this.cookies.put(uri, f.headers);
				if (f.status / 100 == 3 && location != null) {
					c.disconnect();
					return this.fetch(uri.resolve(location).toString(), "GET", null, request, true);
				}
			}
			f.type = c.getContentType();
			InputStream s = f.status >= 400 ? c.getErrorStream() : c.getInputStream();
			f.body = s == null ? new byte[0] : readAll(s);
		}
		catch (Exception e) {
			f.error = String.valueOf(e);
			f.status = 502;
			f.type = "text/plain";
			f.body = f.error.getBytes();
		}
		return f;
	}

	private void passThrough(HttpExchange ex, Fetch origin, String fileName) throws IOException {
		String[] passed = { "Set-Cookie", "Location", "Content-Disposition", "Content-Range" };
		for (int i = 0; origin.headers != null && i < passed.length; i++) {
			List<String> values = origin.headers.get(passed[i]);
			for (int k = 0; values != null && k < values.size(); k++) {
				ex.getResponseHeaders().add(passed[i], values.get(k));
			}
		}
		ex.getResponseHeaders().set("X-Page-Url", origin.url);
		if (fileName != null) {
			ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + fileName);
		}
		send(ex, origin.status, origin.type == null ? "application/octet-stream" : origin.type, origin.body);
	}

	/**
	 * The origin's HTML as a page of the page format; an origin failure becomes a page saying so.
	 */
	WebPage convert(Fetch origin, boolean imagesOnly) {
		WebPage page = WebPage.create();
		page.setUrl(origin.url);
		if (origin.error != null || origin.status >= 400 || !origin.isHtml()) {
			page.setTitle("Error " + origin.status);
			page.beginBody();
			page.beginParagraph();
			page.appendText(origin.url + ": " + (origin.error != null ? origin.error : origin.status + " " + origin.type));
			page.endParagraph();
			page.finish();
			return page;
		}
		new HtmlConverter(page, origin.url, origin.charset(), imagesOnly).convert(new ByteArrayInputStream(origin.body));
		return page;
	}

	private void sendPage(HttpExchange ex, WebPage page) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		page.writeTo(new DataOutputStream(bytes));
		ex.getResponseHeaders().set("X-Page-Url", page.getUrl());
		send(ex, 200, PAGE_TYPE, bytes.toByteArray());
	}

	private void serveFile(HttpExchange ex, File dir, String name) throws IOException {
		File file = new File(dir, URLDecoder.decode(name, "UTF-8"));
		if (name.indexOf("..") != -1 || !file.isFile()) {
			send(ex, 404, "text/plain", ("no page " + name).getBytes("UTF-8"));
			return;
		}
		send(ex, 200, typeOf(file.getName()), readAll(new FileInputStream(file)));
	}

	static String typeOf(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".wml")) {
			return "text/vnd.wap.wml; charset=UTF-8";
		}
		if (n.endsWith(".html") || n.endsWith(".htm")) {
			return "text/html; charset=UTF-8";
		}
		if (n.endsWith(".png")) {
			return "image/png";
		}
		if (n.endsWith(".gif")) {
			return "image/gif";
		}
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		if (n.endsWith(".txt")) {
			return "text/plain; charset=UTF-8";
		}
		if (n.endsWith(".dd")) {
			return "application/vnd.oma.dd+xml";
		}
		return "application/octet-stream";
	}

	// ------------------------------------------------------------------ server commands

	private void command(HttpExchange ex, Hashtable params) throws IOException {
		String command = (String) params.get("command");
		String url = (String) params.get("url");
		String t = (String) params.get("t");
		if ("navi".equals(command)) {
			send(ex, 200, "application/octet-stream", this.navigation());
		}
		else if ("update".equals(command)) {
			send(ex, 200, "text/plain", this.update((String) params.get("build")).getBytes("UTF-8"));
		}
		else if ("uploadFavo".equals(command)) {
			StringBuffer text = new StringBuffer();
			String chunk = (String) params.get("favoData");
			for (int i = 2; chunk != null; i++) {
				text.append(chunk);
				chunk = (String) params.get("favoData" + i);
			}
			this.bookmarks = text.toString();
			this.sendPage(ex, this.bookmarkPage("Bookmarks saved"));
		}
		else if ("downloadFavo".equals(command)) {
			String text = this.bookmarks == null ? "" : this.bookmarks;
			send(ex, 200, "application/x-favo", Base64.getEncoder().encode(text.getBytes("UTF-8")));
		}
		else if ("favo".equals(command)) {
			this.sendPage(ex, this.bookmarkPage("Bookmarks"));
		}
		else if ("delck".equals(command)) {
			int n = this.cookies.getCookieStore().getCookies().size();
			this.cookies.getCookieStore().removeAll();
			this.sendPage(ex, this.textPage("http://command/command=delck", "Cookies", n + " cookies removed"));
		}
		else if ("fullimg".equals(command) && url != null) {
			this.sendPage(ex, this.convert(this.fetch(url, "GET", null, null, true), true));
		}
		else if ("download".equals(command) && url != null) {
			this.download(ex, url, (String) params.get("ref"), null);
		}
		else if ("uclx".equals(command)) {
			String page = (String) params.get("page_url");
			boolean image = params.get("img_url") != null;
			String link = (String) params.get(image ? "img_url" : "link_url");
			this.download(ex, page == null ? link : URI.create(page).resolve(link).toString(), page, (String) params.get(image ? "img_cookie" : "link_cookie"));
		}
		else if (t != null && t.startsWith("t:asb:")) {
			this.offerApps(ex, t.substring("t:asb:".length()), (String) params.get("as"));
		}
		else if (params.get("as") != null) {
			this.offerApps(ex, (String) params.get("page"), (String) params.get("as"));
		}
		else if (t != null && (t.startsWith("t:ppff|") || t.startsWith("t:addr:"))) {
			this.sendPage(ex, this.convert(this.fetch(t.substring(7), "GET", null, null, true), false));
		}
		else if (t != null && t.startsWith("t:wsr|")) {
			this.sendPage(ex, this.keep((String) params.get("resource_url"), (String) params.get("resource_name")));
		}
		else if (url != null && url.length() > 0) {
			this.sendPage(ex, this.convert(this.fetch(url, "GET", null, null, true), false));
		}
		else if (params.get("q") != null) {
			this.sendPage(ex, this.search((String) params.get("q"), ex.getRequestURI().getRawPath()));
		}
		else {
			this.sendPage(ex, this.startPage());
		}
	}

	/**
	 * The sample pages whose text holds the query (case ignored), each as a link; the page keeps
	 * the path the search was asked at.
	 */
	private WebPage search(String query, String path) throws IOException {
		WebPage page = WebPage.create();
		page.setUrl("http://127.0.0.1:" + this.port + path + "?q=" + java.net.URLEncoder.encode(query, "UTF-8"));
		page.setTitle("Search: " + query);
		page.beginBody();
		String[] names = this.pagesDir.list();
		java.util.Arrays.sort(names == null ? new String[0] : names);
		int hits = 0;
		for (int i = 0; names != null && i < names.length; i++) {
			String type = typeOf(names[i]);
			if (!type.startsWith("text/html") && !type.startsWith("text/vnd.wap.wml")) {
				continue;
			}
			String text = new String(readAll(new FileInputStream(new File(this.pagesDir, names[i]))), "UTF-8").replaceAll("<[^>]*>", " ");
			if (query.length() > 0 && text.toLowerCase().indexOf(query.toLowerCase()) != -1) {
				hits++;
				page.beginParagraph();
				page.beginLink("http://127.0.0.1:" + this.port + "/pages/" + names[i], null);
				page.appendText(names[i]);
				page.endLink();
				page.endParagraph();
			}
		}
		page.beginParagraph();
		page.appendText(hits + " pages found");
		page.endParagraph();
		page.finish();
		return page;
	}

	/**
	 * The file at link, fetched with the referer and cookie given, passed on as a download (a file
	 * of any type, so that an image is saved rather than shown).
	 */
	private void download(HttpExchange ex, String link, String referer, String cookie) throws IOException {
		Headers headers = new Headers();
		if (referer != null) {
			headers.set("Referer", referer);
		}
		if (cookie != null && cookie.length() > 0) {
			headers.set("Cookie", cookie);
		}
		if (ex.getRequestHeaders().getFirst("Range") != null) {
			headers.set("Range", ex.getRequestHeaders().getFirst("Range"));
		}
		Fetch file = this.fetch(link, "GET", null, headers, false);
		file.type = file.status < 400 ? "application/octet-stream" : file.type;
		String name = URI.create(file.url).getPath();
		name = name == null || name.length() == 0 || name.endsWith("/") ? "download" : name.substring(name.lastIndexOf('/') + 1);
		this.passThrough(ex, file, name);
	}

	/**
	 * Asks the browser for an app store exchange (X-AppStore: pageId|address): the page given,
	 * or else the first catalogue page with an app the browser does not have yet (installed: ids
	 * joined by a backtick).
	 */
	private void offerApps(HttpExchange ex, String pageId, String installed) throws IOException {
		if (pageId == null || pageId.length() == 0) {
			pageId = this.appStore.pageWithNewApps(installed == null ? new String[0] : installed.split("`"));
		}
		ex.getResponseHeaders().set("X-AppStore", pageId + "|127.0.0.1:" + this.port + "/appstore");
		this.sendPage(ex, this.textPage("http://command/t=t:asb:" + pageId, "Apps", "App page " + pageId));
	}

	/**
	 * The resource share (t:wsr): the stand-in fetches the file into its netdisk folder.
	 */
	private WebPage keep(String url, String name) throws IOException {
		Fetch file = this.fetch(url, "GET", null, null, true);
		if (file.error != null || file.status >= 400) {
			return this.textPage("http://command/t=t:wsr", "Netdisk", url + ": " + file.status);
		}
		File dir = new File(this.dataDir, "netdisk");
		dir.mkdirs();
		String fileName = new File(name == null || name.length() == 0 ? "file" : name).getName();
		OutputStream out = new java.io.FileOutputStream(new File(dir, fileName));
		out.write(file.body);
		out.close();
		return this.textPage("http://command/t=t:wsr", "Netdisk", fileName + " saved (" + file.body.length + " bytes)");
	}

	/**
	 * "1 address" when the builds folder holds a build newer than the browser's, else "0". A build
	 * is a file named build-<number>.jad (or .jar) in the data folder's builds folder.
	 */
	private String update(String build) {
		int current;
		try {
			current = Integer.parseInt(build);
		}
		catch (NumberFormatException e) {
			current = 0;
		}
		String[] names = new File(this.dataDir, "builds").list();
		String newest = null;
		int newestNumber = current;
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].matches("build-[0-9]+\\.ja[dr]")) {
				int number = Integer.parseInt(names[i].substring(6, names[i].length() - 4));
				if (number > newestNumber) {
					newestNumber = number;
					newest = names[i];
				}
			}
		}
		return newest == null ? "0" : "1 http://127.0.0.1:" + this.port + "/builds/" + newest;
	}

	/**
	 * The navigation data: a sectioned stream (ParserSettings.parse(Hashtable)) with "navi" (an
	 * entry per sample page, the bookmarks, start page and app store as shortcuts, the sample
	 * search under two addresses as search engines) and the "lp_navi" template that shows them.
	 */
	private byte[] navigation() throws IOException {
		String self = "http://127.0.0.1:" + this.port;
		java.util.Vector entries = new java.util.Vector();
		String[] names = this.pagesDir.list();
		java.util.Arrays.sort(names == null ? new String[0] : names);
		for (int i = 0; names != null && i < names.length; i++) {
			String type = typeOf(names[i]);
			if (type.startsWith("text/html") || type.startsWith("text/vnd.wap.wml")) {
				entries.addElement(this.naviEntry(names[i], self + "/pages/" + names[i], 0));
			}
		}
		entries.addElement(this.naviEntry("Start", self + "/command=startpage", 1));
		entries.addElement(this.naviEntry("Bookmarks", self + "/command=favo", 1));
		entries.addElement(this.naviEntry("Apps", "ext:lp:lp_appstore", 1));
		entries.addElement(this.naviEntry("Sample search", self + "/search?q=%s", 2));
		entries.addElement(this.naviEntry("Page search", self + "/find?q=%s", 2));
		for (int i = 1; i < entries.size(); i++) {
			((unnamed.PageData) entries.elementAt(i - 1)).next = (unnamed.PageData) entries.elementAt(i);
		}
		unnamed.PageData navi = Codec.group(0, 2, new Object[] { entries.elementAt(0) });
		unnamed.PageData template = Codec.group(0, 2, new Object[] { Codec.node(1, 2, 12, "Navigation"),
				Codec.group(2, 3, new Object[] { Codec.node(1, 2, 1, new Integer(4)) }) });
		((unnamed.PageData) ((Object[]) template.value)[1]).next = Codec.group(2, 3, new Object[] { Codec.node(1, 2, 1, new Integer(5)) });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(2);
		section(out, "navi", navi);
		section(out, "lp_navi", template);
		return bytes.toByteArray();
	}

	private unnamed.PageData naviEntry(String title, String url, int kind) {
		return Codec.group(1, 3, new Object[] { Codec.node(1, 2, 12, title), Codec.node(2, 2, 12, url), Codec.node(3, 1, 1, new Integer(kind)) });
	}

	private static void section(DataOutputStream out, String name, unnamed.PageData tree) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		unnamed.ParserSettings.writeNode(new DataOutputStream(bytes), tree);
		out.writeUTF(name);
		out.writeInt(bytes.size());
		out.write(bytes.toByteArray());
	}

	/**
	 * The start page: a link to each sample page the stand-in serves.
	 */
	private WebPage startPage() {
		WebPage page = WebPage.create();
		page.setUrl("http://command/command=startpage");
		page.setTitle("Start");
		page.beginBody();
		String[] names = this.pagesDir.list();
		java.util.Arrays.sort(names == null ? new String[0] : names);
		for (int i = 0; names != null && i < names.length; i++) {
			String type = typeOf(names[i]);
			if (type.startsWith("text/html") || type.startsWith("text/vnd.wap.wml")) {
				page.beginParagraph();
				page.beginLink("http://127.0.0.1:" + this.port + "/pages/" + names[i], null);
				page.appendText(names[i]);
				page.endLink();
				page.endParagraph();
			}
		}
		page.finish();
		return page;
	}

	/**
	 * The stored bookmarks: one link per record with a URL, folders as plain lines.
	 */
	private WebPage bookmarkPage(String title) {
		WebPage page = WebPage.create();
		page.setUrl("http://command/command=favo");
		page.setTitle(title);
		page.beginBody();
		String[] records = this.bookmarks == null ? new String[0] : this.bookmarks.split("`");
		int count = 0;
		for (int i = 0; i < records.length; i++) {
			String[] f = records[i].split("\\|", -1);
			if (f.length < 4 || !f[0].matches("[0-9]+")) {
				continue;
			}
			count++;
			page.beginParagraph();
			if (f[3].length() > 0) {
				page.beginLink(f[3].replace("%7C", "|"), null);
				page.appendText(f[2]);
				page.endLink();
			}
			else {
				page.appendText("[" + f[2] + "]");
			}
			page.endParagraph();
		}
		page.beginParagraph();
		page.appendText(count + " bookmarks");
		page.endParagraph();
		page.finish();
		return page;
	}

	private WebPage textPage(String url, String title, String text) {
		WebPage page = WebPage.create();
		page.setUrl(url);
		page.setTitle(title);
		page.beginBody();
		page.beginParagraph();
		page.appendText(text);
		page.endParagraph();
		page.finish();
		return page;
	}

	// ------------------------------------------------------------------ helpers

	static Hashtable parseParams(String query) throws IOException {
		Hashtable params = new Hashtable();
		if (query == null || query.length() == 0) {
			return params;
		}
		String[] pairs = query.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			String name = URLDecoder.decode(eq == -1 ? pairs[i] : pairs[i].substring(0, eq), "UTF-8");
			String value = eq == -1 ? "" : URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8");
			if (name.length() > 0) {
				params.put(name, value);
			}
		}
		return params;
	}

	/**
	 * A binary exchange: magic, a version byte, byte 1, then the rest of a 16-byte header.
	 */
	static boolean isExchange(byte[] body, String magic) {
		if (body.length < 16 || body[magic.length() + 1] != 1) {
			return false;
		}
		for (int i = 0; i < magic.length(); i++) {
			if (body[i] != magic.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
