package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

import cn.uc.application.app.WebClient;

/**
 * One request of the browser, run on its own thread: a page or a server command for a tab, a
 * download task of the download manager, or a housekeeping job (task 7 empties the stored page
 * cache).
 *
 * A page request goes one of two ways (kind): kind 0 through the server, which fetches the page
 * and answers with it converted into the page format (application/x-wpg, read with WebPage.read);
 * kind 1 directly, where the origin's own bytes come back and WML is parsed on the phone by
 * WmlTagHandler. Requests to the server (kind 0, the server's commands on the host "command",
 * the t: pages) always go through the gateway: http.open rewrites the URL to the gateway address
 * and names the host in X-Online-Host. Direct requests and downloads use the connection line of
 * the connection settings: through the gateway too (line 1), or straight to the host (line 0).
 * Direct requests carry "X-Direct: 1", so the gateway passes the origin's answer through
 * instead of converting it. The server's own commands go to the host "command".
 *
 * The answer: the page format, WML (or other markup) for WmlTagHandler, a download descriptor for
 * AttributeHandler, an image or plain text shown as a page, anything else offered as a download.
 * The page is handed to the tab with BrowserScreen.showPage.
 */
public final class CacheRequest implements Runnable
{
	/** Content type of a page converted by the server (PAGEFORMAT.md). */
	static final String PAGE_TYPE = "application/x-wpg";

	/** Content type of the bookmarks the server keeps (command=downloadFavo): Base64 text. */
	private static final String FAVO_TYPE = "application/x-favo";

	/** The host name under which the server answers its own commands. */
	private static final String COMMAND_HOST = "command";

	private static final String BOUNDARY = "----UCjavaFormBoundary";

	/** Consecutive requests that failed; a success resets it. */
	public static int failCount = 0;

	/**
	 * Actions queued by pages ("actions[1]\nurl\nactions[0]"); the next request to the server
	 * reports them and empties the queue.
	 */
	public static Vector pageActions = new Vector();

	/**
	 * The connection lines: 0 straight to each host, 1 through the gateway (the default).
	 */
	public static String[] lineNames = { "direct", "gateway" };

	/** Requests made since the data was last cleared. */
	public static int requestCount = 0;

	/**
	 * 0 after the screen size changed (BrowserScreen.sizeChanged), 1 once a page was loaded and
	 * laid out at the new size.
	 */
	public static int resizeState = 0;

	/** The upload server the server names in X-Server-Info: "x|SN|host,port,path". */
	public static String serverInfo = null;

	/** countEntry counters (label -> Integer), reported with the next request to the server. */
	private static Hashtable counters = new Hashtable();

	/** Small answers kept for the session: URL -> byte[] (images); emptied by clearCache. */
	private static Hashtable resources = new Hashtable();

	/** ExtraProxy comments: URL prefix -> proxy URL the resource is fetched through. */
	private static Hashtable extraProxies = new Hashtable();

	private static final int MAX_RESOURCE = 32768;

	public BrowserScreen screen;
	/** The page the answer goes into. */
	public WebPage page;
	/** 0 page through the server, 1 direct page, 2 download task, 3 job (task). */
	public int kind;
	/** Job of a kind 3 request: 7 empties the stored page cache. */
	public int task;
	/** Bit 1: delete the downloaded file when the task ends (set when a running task is removed). */
	public int flags;
	public int errorCount;
	/** The referer sent with the request. */
	public String referer;
	/** History mode of the context: -1 keeps the page out of the history. */
	public byte historyMode;
	/** The download page whose queued uploads go before this form is posted. */
	public DownloadController uploader;
	/** WML variable defaults for the document (name -> value): the request's own parameters. */
	public Hashtable defaults;
	/** The tab's page before this load; its referrer is where WML's prev goes. */
	public WebPage previousPage;

	private BrowseItem item;
	private String url;
	private int linkType;
	private String[] names;
	private String[] values;
	private String[] headerNames;
	private String[] headerValues;
	private String postData;
	private String contentType;
	private String cookies;
	private String card;
	private int actionCode;

	private DownloadController controller;
	private ListItem download;

	private boolean active = true;
	private boolean started = false;
	private boolean finished = false;
	private boolean background = false;
	private int signals = 0;

	private HttpConnection connection;
	private InputStream input;

	/** Parts of the document still to load: Object[] {request, handler, Boolean notify}. */
	private Vector parts = new Vector();

	/**
	 * A job that only runs its task (see task), or a holder whose isActive answers true.
	 */
	public CacheRequest(BrowserScreen screen)
	{
		this.screen = screen;
		this.kind = 3;
	}

	/**
	 * A page or command for a tab. data is {post body, content type ("" for a GET), cookies}.
	 */
	public CacheRequest(BrowserScreen screen, BrowseItem item, WebPage page, String url, int linkType, String[] names,
			String[] values, String[] headerNames, String[] headerValues, String[] data, int requestCode,
			WebPage currentPage, int actionCode)
	{
		this.screen = screen;
		this.item = item;
		this.page = page;
		this.url = url;
		this.linkType = linkType;
		this.names = names;
		this.values = values;
		this.headerNames = headerNames;
		this.headerValues = headerValues;
		if (data != null)
		{
			this.postData = data[0];
			this.contentType = data[1];
			this.cookies = data[2];
		}
		this.kind = requestCode & 1;
		this.previousPage = currentPage;
		this.actionCode = actionCode;
		if (names != null && values != null)
		{
			this.defaults = new Hashtable();
			for (int i = 0; i < names.length && i < values.length; i++)
			{
				if (names[i] != null && values[i] != null)
				{
					this.defaults.put(names[i], values[i]);
				}
			}
		}
	}

	/**
	 * The transfer of a download task into its file.
	 */
	public CacheRequest(BrowserScreen screen, BrowseItem item, DownloadController controller, ListItem task)
	{
		this.screen = screen;
		this.item = item;
		this.controller = controller;
		this.download = task;
		this.url = task.url;
		this.kind = 2;
	}

	// ------------------------------------------------------------------ state

	public final void start()
	{
		start(false);
	}

	/**
	 * Runs the request on a new thread. In the background the request shows no progress (no
	 * messages, load bar or start-up screen status). A request starts once.
	 */
	public final synchronized void start(boolean background)
	{
		if (started)
		{
			return;
		}
		started = true;
		this.background = background;
		new Thread(this).start();
	}

	/**
	 * True while the request is wanted and has not ended; a cancelled or finished request is not
	 * active, and loops that copy for it stop.
	 */
	public final boolean isActive()
	{
		return active && !finished;
	}

	public final void setActive(boolean active)
	{
		this.active = active;
	}

	/**
	 * True while the request was made but not yet started.
	 */
	public final boolean isPending()
	{
		return !started && !finished;
	}

	/**
	 * An ordinary link (link type 0) whose page the tab shows while it loads; side requests keep
	 * the tab's page as it is until they answer.
	 */
	public final boolean isValidLinkType()
	{
		return linkType == 0 && kind != 2;
	}

	/**
	 * Stops the request and closes its connection, which ends a blocked read.
	 */
	public final void cancel()
	{
		active = false;
		stop();
		closeConnection();
	}

	/**
	 * Drops the parts of the document not loaded yet (images of the page being replaced).
	 */
	public final void stop()
	{
		synchronized (parts)
		{
			parts.removeAllElements();
		}
	}

	/**
	 * A tab's word about the page this request loads, when the tab shows it from its history
	 * before it is complete: 1 the tab shows the page, so the answer is not pushed into the tab
	 * again; 2 the tab recorded the visit, so it is not added to the history again.
	 */
	public final void signal(int code)
	{
		signals |= 1 << code;
	}

	/**
	 * Progress text of an upload, shown on the screen.
	 */
	public final void setStatus(String text)
	{
		show(text);
	}

	/**
	 * Progress text of a file copied into a form post, shown on the screen.
	 */
	public final void setProgress(String text)
	{
		show(text);
	}

	private void show(String text)
	{
		if (background)
		{
			return;
		}
		BrowserScreen target = screen != null ? screen : BrowserScreen.getInstance();
		if (target != null)
		{
			target.showToast(text);
		}
	}

	// ------------------------------------------------------------------ statics

	/**
	 * Forgets the answers kept for the session (to free memory, or when the data is cleared).
	 */
	public static void clearCache()
	{
		resources.clear();
		extraProxies.clear();
	}

	/**
	 * Counts one use of label (kind 1: a traced link, 0: a page taken from a tab's history); the
	 * counts go to the server with the next request.
	 */
	public static void countEntry(String label, int kind)
	{
		if (StringUtil.isEmpty(label))
		{
			return;
		}
		String key = kind + ":" + label;
		synchronized (counters)
		{
			Integer count = (Integer)counters.get(key);
			counters.put(key, new Integer(count == null ? 1 : count.intValue() + 1));
		}
	}

	/**
	 * A connection to scheme + host + path on the current line; throws when it cannot be opened.
	 * The server's own host is always reached through the gateway.
	 */
	public static HttpConnection open(String scheme, String host, String path) throws IOException
	{
		return connect(scheme + host + path, COMMAND_HOST.equals(host) || currentLine() == 1);
	}

	/**
	 * As open, but null when the connection cannot be opened.
	 */
	public static HttpConnection openConnection(String scheme, String host, String path)
	{
		try
		{
			return open(scheme, host, path);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * The body of an answer, inflated when it came gzip-encoded, counting its bytes into
	 * counter[0] and, when closed, into the traffic statistics.
	 */
	public static CountingInputStream openStream(HttpConnection connection, int[] counter) throws IOException
	{
		CountingInputStream counted = new CountingInputStream(connection.openInputStream());
		counted.byteCounter = counter;
		counted.flags |= 2;
		String encoding = connection.getHeaderField("Content-Encoding");
		if (encoding != null && encoding.toLowerCase().indexOf("gzip") != -1)
		{
			CountingInputStream inflated = new CountingInputStream(GzipUtil.inflate(counted));
			inflated.flags = 0;
			return inflated;
		}
		return counted;
	}

	/**
	 * The part request of an ExtraProxy comment: {int[] {2}, proxy URL, URL prefixes}.
	 */
	public static Object[] pack(String[] proxy)
	{
		return new Object[] { new int[] { 2 }, proxy[0], proxy[1] };
	}

	/**
	 * Ends the transfer of a finished or stopped task: its connection is closed.
	 */
	public static void releaseTask(ListItem task)
	{
		if (task != null && task.payload instanceof CacheRequest)
		{
			CacheRequest request = (CacheRequest)task.payload;
			request.finished = true;
			request.closeConnection();
		}
	}

	/**
	 * A part of the document being parsed: {int[] {1, image index}, url} an image and pack(...)
	 * an ExtraProxy are queued and loaded before the page is shown; {int[] {3}, "v;ad"} an
	 * advertisement is fetched at once on a thread of its own and written into the page where the
	 * parser stands, which waits on the handler until notified.
	 */
	public final void submit(Object[] request, WmlTagHandler handler, boolean notify)
	{
		Object[] part = new Object[] { request, handler, notify ? Boolean.TRUE : Boolean.FALSE };
		if (((int[])request[0])[0] == 3)
		{
			new Thread(new AdLoader(this, part)).start();
			return;
		}
		synchronized (parts)
		{
			parts.addElement(part);
		}
	}

	// ------------------------------------------------------------------ run

	public final void run()
	{
		try
		{
			switch (kind)
			{
			case 2:
				runDownload();
				break;
			case 3:
				if (task == 7)
				{
					clearStoredPages();
				}
				break;
			default:
				runPage();
				break;
			}
		}
		catch (Throwable e)
		{
			errorCount++;
		}
		finally
		{
			finished = true;
			closeConnection();
			if (item != null)
			{
				item.repaint();
			}
		}
	}

	/**
	 * Deletes the records of the stored page cache a previous run left behind.
	 */
	private static void clearStoredPages()
	{
		String[] names = RecordStore.listRecordStores();
		if (names == null)
		{
			return;
		}
		for (int i = 0; i < names.length; i++)
		{
			if (!names[i].startsWith("cld") && !names[i].startsWith("drt"))
			{
				continue;
			}
			RecordStore store = null;
			try
			{
				store = RecordStore.openRecordStore(names[i], false);
				javax.microedition.rms.RecordEnumeration records = store.enumerateRecords(null, null, false);
				while (records.hasNextElement())
				{
					store.deleteRecord(records.nextRecordId());
				}
				records.destroy();
			}
			catch (Exception e)
			{
				// the next store is still cleared
			}
			finally
			{
				BrowseSettings.closeSafely(store);
			}
		}
	}

	private void runPage()
	{
		requestCount++;
		boolean startup = !background && inStartup();
		if (page.url == null && StringUtil.isNotEmpty(url))
		{
			// the address being opened, shown by the tab while it loads
			page.setUrl(url);
		}
		progress(0);
		if (uploader != null && uploader.isUploading())
		{
			uploader.uploadPending(this, previousPage);
		}
		int attempts = startup ? 4 : 1;
		for (int attempt = 0; attempt < attempts && isActive(); attempt++)
		{
			if (startup)
			{
				startupStatus(attempt == 0 ? 1 : 19 + attempt);
			}
			try
			{
				fetchPage(startup);
				failCount = 0;
				if (startup)
				{
					ConnectionRegistry.getInstance().line = currentLine();
					startupStatus(99);
				}
				return;
			}
			catch (IOException e)
			{
				errorCount++;
				closeConnection();
				if (startup && kind == 1)
				{
					// the next attempt tries the other line
					ConnectionRegistry.getInstance().line = 1 - currentLine();
				}
			}
		}
		failCount++;
		if (isActive())
		{
			show(StringTable.getString(156));
		}
		if (startup)
		{
			startupStatus(50);
			startupStatus(99);
		}
	}

	/**
	 * Sends the request, follows redirects and puts the answer into the page.
	 */
	private void fetchPage(boolean startup) throws IOException
	{
		boolean post = StringUtil.isNotEmpty(contentType) || StringUtil.isNotEmpty(postData);
		String target = requestUrl(post);
		byte[] body = post ? buildBody() : null;
		int redirects = 0;
		while (true)
		{
			openConnection(target, kind == 0 || isServerUrl(target) || currentLine() == 1);
			progress(10);
			HttpConnection c = connection;
			c.setRequestMethod(body != null ? HttpConnection.POST : HttpConnection.GET);
			addHeaders(c, target, body != null);
			if (body != null)
			{
				OutputStream out = c.openOutputStream();
				out.write(body);
				out.close();
			}
			int code = c.getResponseCode();
			progress(40);
			if (startup)
			{
				startupStatus(2);
			}
			readSessionHeaders(c, target);
			String location = c.getHeaderField("Location");
			if (code >= 300 && code < 400 && location != null && redirects++ < 5)
			{
				target = UrlResolver.absolute(target, location.trim());
				if (code == 303 || code == 302 && body != null)
				{
					body = null;
				}
				closeConnection();
				continue;
			}
			if (startup)
			{
				startupStatus(3);
			}
			receive(c, code, target);
			return;
		}
	}

	/**
	 * The absolute URL the request goes to: a command to the server for an empty URL
	 * ("http://command/?command=favo"), the server's t: pages as "http://command/?t=...", any
	 * other URL with "http://" added when it has no scheme. The fragment is taken off as the card
	 * name; a GET carries the parameters in its query.
	 */
	private String requestUrl(boolean post)
	{
		String target = StringUtil.orEmpty(url).trim();
		String query = post ? null : encodeParams();
		if (target.length() == 0)
		{
			target = "http://" + COMMAND_HOST + "/?" + StringUtil.orEmpty(query);
			query = null;
		}
		else if (target.startsWith("t:"))
		{
			target = "http://" + COMMAND_HOST + "/?t=" + StringUtil.escape(target);
		}
		else
		{
			int hash = target.indexOf('#');
			if (hash != -1)
			{
				card = target.substring(hash + 1);
				target = target.substring(0, hash);
			}
			if (!UrlResolver.isAbsolute(target))
			{
				target = "http://" + target;
			}
			target = new Encoder(target).encoded;
		}
		if (StringUtil.isNotEmpty(query))
		{
			target = target + (target.indexOf('?') == -1 ? "?" : "&") + query;
		}
		return target;
	}

	private static boolean isServerUrl(String url)
	{
		return url.startsWith("http://" + COMMAND_HOST + "/");
	}

	/**
	 * The parameters as "a=1&b=2", each encoded; null without parameters.
	 */
	private String encodeParams()
	{
		if (names == null || values == null || names.length == 0)
		{
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < names.length && i < values.length; i++)
		{
			if (names[i] == null)
			{
				continue;
			}
			if (buffer.length() > 0)
			{
				buffer.append('&');
			}
			buffer.append(Encoder.encode(names[i])).append('=').append(Encoder.encode(StringUtil.orEmpty(values[i])));
		}
		return buffer.toString();
	}

	/**
	 * The body of a POST: the parameters urlencoded, or as multipart/form-data parts (a value
	 * "file|path" sends that file), or the given post body.
	 */
	private byte[] buildBody() throws IOException
	{
		if (previousPage != null && names != null)
		{
			PageLoader.saveFields(previousPage.url, names, values);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (contentType != null && contentType.startsWith("multipart/"))
		{
			int files = 0;
			for (int i = 0; names != null && i < names.length && i < values.length; i++)
			{
				if (isLocalFile(values[i]))
				{
					files++;
				}
			}
			int file = 0;
			for (int i = 0; names != null && i < names.length && i < values.length; i++)
			{
				if (names[i] == null)
				{
					continue;
				}
				out.write(("--" + BOUNDARY + "\r\n").getBytes());
				String value = StringUtil.orEmpty(values[i]);
				if (isLocalFile(value))
				{
					String path = value.substring(5);
					out.write(("Content-Disposition: form-data; name=\"" + names[i] + "\"; filename=\""
							+ path.substring(path.lastIndexOf('/') + 1) + "\"\r\n").getBytes("UTF-8"));
					out.write("Content-Type: application/octet-stream\r\n\r\n".getBytes());
					FileBrowser.copyToStream(path, out, this, previousPage, file++, files, path.startsWith("photo://") ? 1 : 0);
				}
				else
				{
					out.write(("Content-Disposition: form-data; name=\"" + names[i] + "\"\r\n\r\n").getBytes("UTF-8"));
					out.write(value.getBytes("UTF-8"));
				}
				out.write("\r\n".getBytes());
			}
			out.write(("--" + BOUNDARY + "--\r\n").getBytes());
		}
		else
		{
			String params = encodeParams();
			if (params != null)
			{
				out.write(params.getBytes("UTF-8"));
			}
			if (StringUtil.isNotEmpty(postData))
			{
				if (params != null)
				{
					out.write('&');
				}
				out.write(postData.getBytes("UTF-8"));
			}
		}
		return out.toByteArray();
	}

	/**
	 * A form value naming a file on the phone: "file|" and a path (not an upload:// reference,
	 * which the server already holds).
	 */
	private static boolean isLocalFile(String value)
	{
		return value != null && value.startsWith("file|") && !value.startsWith("file|upload://");
	}

	private void addHeaders(HttpConnection c, String target, boolean post) throws IOException
	{
		boolean toServer = kind == 0 || isServerUrl(target);
		c.setRequestProperty("User-Agent", StringUtil.concat(BrowserScreen.sAgentName, "/", BrowserScreen.sAgentVersion,
				" (Java; ", BrowserScreen.platformVersion, ")"));
		if (!toServer)
		{
			c.setRequestProperty("X-Direct", "1");
		}
		c.setRequestProperty("Accept", toServer ? PAGE_TYPE + ", */*"
				: "text/vnd.wap.wml, application/vnd.wap.xhtml+xml, text/html, image/*, */*");
		if (StringUtil.isNotEmpty(referer) && !UrlResolver.isInternal(referer))
		{
			c.setRequestProperty("Referer", referer);
		}
		if (toServer)
		{
			if (StringUtil.isNotEmpty(BrowserScreen.sSessionId))
			{
				c.setRequestProperty("X-Session", BrowserScreen.sSessionId);
			}
			if (StringUtil.isNotEmpty(BrowserScreen.sUserId))
			{
				c.setRequestProperty("X-User", BrowserScreen.sUserId);
			}
			String report = takeReport();
			if (report != null)
			{
				c.setRequestProperty("X-Stat", report);
			}
		}
		else
		{
			String cookie = ConnectionRegistry.getCookie(target);
			if (StringUtil.isNotEmpty(cookies))
			{
				cookie = cookie.length() == 0 ? cookies : cookie + "; " + cookies;
			}
			if (cookie.length() > 0)
			{
				c.setRequestProperty("Cookie", cookie);
			}
		}
		for (int i = 0; headerNames != null && headerValues != null && i < headerNames.length && i < headerValues.length; i++)
		{
			if (headerNames[i] != null && headerValues[i] != null)
			{
				c.setRequestProperty(headerNames[i], headerValues[i]);
			}
		}
		if (post)
		{
			c.setRequestProperty("Content-Type", contentType != null && contentType.startsWith("multipart/")
					? "multipart/form-data; boundary=" + BOUNDARY
					: StringUtil.isNotEmpty(contentType) ? contentType : "application/x-www-form-urlencoded");
		}
	}

	/**
	 * The counters and queued page actions as one header value ("k:label=n,...;action,..."
	 * escaped), and empties both; null when there is nothing to report.
	 */
	private static String takeReport()
	{
		StringBuffer buffer = new StringBuffer();
		synchronized (counters)
		{
			for (Enumeration keys = counters.keys(); keys.hasMoreElements();)
			{
				String key = (String)keys.nextElement();
				if (buffer.length() > 0)
				{
					buffer.append(',');
				}
				buffer.append(StringUtil.escape(key)).append('=').append(counters.get(key));
			}
			counters.clear();
		}
		synchronized (pageActions)
		{
			if (!pageActions.isEmpty())
			{
				buffer.append(';');
				for (int i = 0; i < pageActions.size(); i++)
				{
					if (i > 0)
					{
						buffer.append(',');
					}
					buffer.append(StringUtil.escape((String)pageActions.elementAt(i)));
				}
				pageActions.removeAllElements();
			}
		}
		return buffer.length() == 0 ? null : buffer.toString();
	}

	/**
	 * Takes the session the server hands out, the upload server, cookies of direct answers and an
	 * app store exchange the server asks for.
	 */
	private void readSessionHeaders(HttpConnection c, String target) throws IOException
	{
		String value;
		if ((value = c.getHeaderField("X-Session")) != null)
		{
			BrowserScreen.sSessionId = value;
		}
		if ((value = c.getHeaderField("X-User")) != null)
		{
			BrowserScreen.sUserId = value;
		}
		if ((value = c.getHeaderField("X-Client-Ip")) != null)
		{
			BrowserScreen.sClientIp = value;
		}
		if ((value = c.getHeaderField("X-Server-Info")) != null)
		{
			serverInfo = value;
		}
		if (!isServerUrl(target))
		{
			ConnectionRegistry.getInstance().storeCookies(target, c);
		}
	}

	/**
	 * Puts the answer into the page by its content type and hands the page to the tab.
	 */
	private void receive(HttpConnection c, int code, String target) throws IOException
	{
		String type = StringUtil.orEmpty(c.getType()).toLowerCase();
		int semicolon = type.indexOf(';');
		String charset = charsetOf(type);
		if (semicolon != -1)
		{
			type = type.substring(0, semicolon).trim();
		}
		String appStore = c.getHeaderField("X-AppStore");
		input = openStream(c, new int[1]);
		if (appStore != null)
		{
			closeConnection();
			AppStore.getInstance().handleServerReply(appStore, this);
			return;
		}
		if (!isActive())
		{
			return;
		}
		if (PAGE_TYPE.equals(type))
		{
			page.read(new DataInputStream(input));
			String pageUrl = c.getHeaderField("X-Page-Url");
			if (pageUrl != null)
			{
				page.setUrl(pageUrl);
			}
			queueImages();
		}
		else if (FAVO_TYPE.equals(type))
		{
			// the bookmarks the server keeps for this user replace the stored ones
			BookmarkPage.importText(new String(ByteUtils.readAll(input, -1, 4096), "UTF-8").trim());
			closeConnection();
			if (BookmarkPage.commitImport())
			{
				screen.refreshFavorPanel(true);
				screen.openUrlAt("ext:bmk", 0);
			}
			return;
		}
		else if (kind == 1 && type.indexOf("html") != -1)
		{
			// WmlTagHandler reads WML only: a direct HTML answer is asked of the server in page
			// mode, which converts it
			closeConnection();
			kind = 0;
			fetchPage(false);
			return;
		}
		else if (type.indexOf("wml") != -1 || type.indexOf("html") != -1 || type.indexOf("xml") != -1 && type.indexOf("oma") == -1)
		{
			page.setUrl(target);
			setBase(target);
			page.addFlag(3);
			WmlTagHandler handler = new WmlTagHandler(page, this, new DocumentState(), new ParserSettings(screen, charset,
					page, null, null));
			handler.load(input, card);
			page.finish();
		}
		else if (type.equals("application/vnd.oma.dd+xml"))
		{
			AttributeHandler handler = new AttributeHandler(page, this);
			handler.options = new SaveInfo();
			handler.load(input);
			if (handler.options.url != null)
			{
				handler.options.url = UrlResolver.absolute(target, handler.options.url);
			}
			closeConnection();
			screen.setPageInfo(handler.options);
			return;
		}
		else if (type.startsWith("image/") || type.startsWith("text/plain"))
		{
			byte[] data = ByteUtils.readAll(input, -1, 4096);
			showResource(target, type, data, charset);
		}
		else if (code >= 400)
		{
			throw new IOException(String.valueOf(code));
		}
		else
		{
			offerDownload(c, target, type);
			return;
		}
		closeConnection();
		deliver(target);
	}

	/**
	 * An image or a text file shown as a page of its own; the bytes also stay in page.names /
	 * page.values so the page can be saved as a file.
	 */
	private void showResource(String target, String type, byte[] data, String charset) throws IOException
	{
		String name = target.substring(target.lastIndexOf('/') + 1);
		page.setUrl(target);
		setBase(target);
		page.setTitle(name);
		page.names.addElement(AddressUtil.toBytes(name));
		page.values.addElement(data);
		page.beginBody();
		page.beginParagraph();
		if (type.startsWith("image/"))
		{
			if (data.length <= MAX_RESOURCE)
			{
				resources.put(target, data);
			}
			page.addImage(AddressUtil.toBytes(name), null, data);
		}
		else
		{
			page.appendText(new String(data, charset));
		}
		page.endParagraph();
		page.finish();
	}

	/**
	 * An answer the browser does not show is offered as a download: url, referer, cookie, file
	 * name (Content-Disposition or the URL), marker, content type and size.
	 */
	private void offerDownload(HttpConnection c, String target, String type) throws IOException
	{
		String name = DownloadController.extractFileName(c.getHeaderField("Content-Disposition"));
		long length = c.getLength();
		closeConnection();
		String[] args = Encoder.createItem(target, referer, ConnectionRegistry.getCookie(target), name, null, type,
				length > 0 ? String.valueOf(length) : null);
		screen.startDownload(item, args);
	}

	/**
	 * Hands the loaded page to its tab (unless the tab took it already), lays it out, records the
	 * visit, loads the images of the page while it is shown and keeps the page in the stored page
	 * cache.
	 */
	private void deliver(String target)
	{
		if (page.url == null)
		{
			page.setUrl(target);
		}
		if (page.baseHost == null)
		{
			setBase(page.url);
		}
		if (previousPage != null && page.referrer == null)
		{
			page.referrer = previousPage.url;
		}
		if (kind == 1)
		{
			page.addFlag(3);
		}
		page.setStatus(1);
		progress(80);
		if (!isActive())
		{
			return;
		}
		if ((signals & 2) == 0)
		{
			screen.showPage(page, item);
		}
		BrowserScreen.finishLoad(page);
		if (card != null && item != null && item.getPage() == page)
		{
			// the page opens at the anchor its address names, as an in-page link does
			screen.scrollToAnchor("#" + card, item);
		}
		resizeState = 1;
		if (historyMode >= 0 && (signals & 4) == 0)
		{
			BrowserScreen.addHistory(page, null);
		}
		loadParts();
		RecordStoreCache.getInstance().cache(this);
		progress(100);
	}

	/**
	 * The load progress the tab draws (Progress.percent) at the steps of a page request the tab
	 * shows.
	 */
	private void progress(int percent)
	{
		if (background || !isValidLinkType())
		{
			return;
		}
		Progress.percent = percent;
		if (item != null)
		{
			item.repaint();
		}
	}

	private void setBase(String target)
	{
		if (target == null || !UrlResolver.isAbsolute(target))
		{
			return;
		}
		String[] parts = Encoder.splitUrl(target);
		int scheme = target.indexOf("://");
		page.baseHost = target.substring(0, scheme + 3) + parts[0];
		String path = parts[1];
		int end = path.indexOf('?');
		if (end != -1)
		{
			path = path.substring(0, end);
		}
		page.basePath = page.baseHost + path.substring(0, path.lastIndexOf('/') + 1);
	}

	private static String charsetOf(String type)
	{
		int at = type.indexOf("charset=");
		if (at == -1)
		{
			return "UTF-8";
		}
		String charset = type.substring(at + 8).trim();
		int end = charset.indexOf(';');
		if (end != -1)
		{
			charset = charset.substring(0, end);
		}
		if (charset.startsWith("\"") && charset.endsWith("\"") && charset.length() > 1)
		{
			charset = charset.substring(1, charset.length() - 1);
		}
		return charset.toUpperCase();
	}

	// ------------------------------------------------------------------ parts of a document

	/**
	 * Loads the parts queued for the page (its images, unless images are off; ExtraProxy entries)
	 * once it is shown.
	 */
	private void loadParts()
	{
		Object[] part;
		while ((part = nextPart()) != null)
		{
			loadPart(part);
		}
	}

	/**
	 * Queues the images of a page read in the page format (image tokens, type 4, with their
	 * source under the URL key).
	 */
	private void queueImages()
	{
		PageNode[] state = new PageNode[] { page.root };
		int[] index = new int[] { -1 };
		byte[] token;
		while ((token = page.search(page.root, 1L << 4, null, state, index, 1)) != null)
		{
			String src = PageNode.findString(token, WebPage.linkAttribute, 0);
			if (StringUtil.isNotEmpty(src))
			{
				synchronized (parts)
				{
					parts.addElement(new Object[] { new Object[] { new int[] { 1, -1 }, src }, null, Boolean.FALSE });
				}
			}
		}
	}

	private Object[] nextPart()
	{
		synchronized (parts)
		{
			if (parts.isEmpty())
			{
				return null;
			}
			Object[] part = (Object[])parts.elementAt(0);
			parts.removeElementAt(0);
			return part;
		}
	}

	private void loadPart(Object[] part)
	{
		Object[] request = (Object[])part[0];
		WmlTagHandler handler = (WmlTagHandler)part[1];
		int code = ((int[])request[0])[0];
		try
		{
			if (code == 1 && BrowseSettings.imageEnabled)
			{
				// the parser may hand over a host-resolved source while the token holds the
				// absolute one
				String src = (String)request[1];
				String absolute = page.basePath == null ? src : UrlResolver.absolute(page.basePath, src);
				byte[] data = (byte[])resources.get(absolute);
				if (data == null)
				{
					data = fetchBytes(proxied(absolute));
					if (data != null && data.length <= MAX_RESOURCE)
					{
						resources.put(absolute, data);
					}
				}
				boolean shown = data != null && page.setImage(absolute, data);
				if (data != null && !absolute.equals(src))
				{
					shown |= page.setImage(src, data);
				}
				if (shown && item != null)
				{
					item.repaint();
				}
			}
			else if (code == 2)
			{
				String[] prefixes = StringUtil.split((String)request[2], ",");
				for (int i = 0; i < prefixes.length; i++)
				{
					extraProxies.put(prefixes[i].trim(), request[1]);
				}
			}
			else if (code == 3)
			{
				insertAd((String)request[1]);
			}
		}
		catch (Exception e)
		{
			// the part is left out
		}
		finally
		{
			if (Boolean.TRUE.equals(part[2]) && handler != null && code == 3)
			{
				synchronized (handler)
				{
					handler.notifyAll();
				}
			}
		}
	}

	/**
	 * The address a resource is fetched from: through the proxy an ExtraProxy comment named for
	 * its prefix, else its own.
	 */
	private static String proxied(String src)
	{
		for (Enumeration keys = extraProxies.keys(); keys.hasMoreElements();)
		{
			String prefix = (String)keys.nextElement();
			if (prefix.length() > 0 && src.startsWith(prefix))
			{
				String proxy = (String)extraProxies.get(prefix);
				return proxy + (proxy.indexOf('?') == -1 ? "?" : "&") + "url=" + Encoder.encode(src);
			}
		}
		return src;
	}

	/**
	 * Asks the ad server (NaviDataManager.csiPrefix) for the ad "v;ad" and writes its answer, a
	 * link address line and a text line, into the page where the parser stands.
	 */
	private void insertAd(String spec) throws IOException
	{
		int semicolon = spec.indexOf(';');
		String address = StringUtil.concat(String.valueOf(NaviDataManager.csiPrefix), "v=",
				Encoder.encode(spec.substring(0, semicolon)), "&ad=", Encoder.encode(spec.substring(semicolon + 1)));
		byte[] data = fetchBytes(address);
		if (data == null)
		{
			return;
		}
		String[] lines = StringUtil.split(new String(data, "UTF-8"), "\n");
		if (lines.length < 2)
		{
			return;
		}
		page.beginLink(lines[0].trim(), null);
		page.appendText(lines[1].trim());
		page.endLink();
	}

	/**
	 * GETs url on the line of this request; null when the answer is not 200.
	 */
	private byte[] fetchBytes(String address) throws IOException
	{
		HttpConnection c = null;
		InputStream in = null;
		try
		{
			c = connect(address, kind == 0 || currentLine() == 1 || isServerUrl(address));
			OpenConnections.add(c);
			c.setRequestProperty("X-Direct", "1");
			if (StringUtil.isNotEmpty(previousPage == null ? null : previousPage.url))
			{
				c.setRequestProperty("Referer", previousPage.url);
			}
			String cookie = ConnectionRegistry.getCookie(address);
			if (cookie.length() > 0)
			{
				c.setRequestProperty("Cookie", cookie);
			}
			if (c.getResponseCode() != HttpConnection.HTTP_OK)
			{
				return null;
			}
			in = openStream(c, new int[1]);
			return ByteUtils.readAll(in, -1, 4096);
		}
		finally
		{
			ByteUtils.closeQuietly(in);
			OpenConnections.close(c);
		}
	}

	/**
	 * Fetches an advertisement while the parser waits: the handler's monitor is taken first, so
	 * the ad is written only once the parser waits, and the parser is woken after it.
	 */
	private static final class AdLoader implements Runnable
	{
		private final CacheRequest request;

		private final Object[] part;

		AdLoader(CacheRequest request, Object[] part)
		{
			this.request = request;
			this.part = part;
		}

		public void run()
		{
			Object handler = part[1];
			if (handler == null)
			{
				request.loadPart(part);
				return;
			}
			synchronized (handler)
			{
				request.loadPart(part);
			}
		}
	}

	// ------------------------------------------------------------------ downloads

	/**
	 * Fetches the task's URL into its file, resuming at bytesDone with a Range request; up to three
	 * attempts. The task ends finished (2), stopped (1, cancelled) or failed (3).
	 */
	private void runDownload()
	{
		ListItem t = download;
		t.lastSeen = System.currentTimeMillis();
		t.bytesRead = 0;
		t.speed = 0;
		byte state = 3;
		for (int attempt = 0; attempt < 3 && isActive(); attempt++)
		{
			OutputStream out = null;
			try
			{
				String target = t.url;
				byte[] body = BitFlags.isSet(t.flags, 8) ? t.postData : null;
				int code;
				int redirects = 0;
				while (true)
				{
					openConnection(target, currentLine() == 1);
					connection.setRequestMethod(body != null ? HttpConnection.POST : HttpConnection.GET);
					connection.setRequestProperty("X-Direct", "1");
					if (t.bytesDone > 0)
					{
						connection.setRequestProperty("Range", "bytes=" + t.bytesDone + "-");
					}
					String cookie = ConnectionRegistry.getCookie(target);
					if (StringUtil.isNotEmpty(t.cookie))
					{
						cookie = cookie.length() == 0 ? t.cookie : cookie + "; " + t.cookie;
					}
					if (cookie.length() > 0)
					{
						connection.setRequestProperty("Cookie", cookie);
					}
					if (StringUtil.isNotEmpty(t.referer))
					{
						connection.setRequestProperty("Referer", t.referer);
					}
					if (body != null)
					{
						connection.setRequestProperty("Content-Type", StringUtil.isNotEmpty(t.contentType) ? t.contentType
								: "application/x-www-form-urlencoded");
						OutputStream post = connection.openOutputStream();
						post.write(body);
						post.close();
					}
					code = connection.getResponseCode();
					ConnectionRegistry.getInstance().storeCookies(target, connection);
					String location = connection.getHeaderField("Location");
					if (code >= 300 && code < 400 && location != null && redirects++ < 5)
					{
						target = UrlResolver.absolute(target, location.trim());
						body = code == 307 ? body : null;
						closeConnection();
						continue;
					}
					break;
				}
				if (code != HttpConnection.HTTP_OK && code != HttpConnection.HTTP_PARTIAL)
				{
					throw new IOException(String.valueOf(code));
				}
				long length = connection.getLength();
				if (code == HttpConnection.HTTP_PARTIAL)
				{
					long total = DownloadController.parseContentLength(connection.getHeaderField("Content-Range"));
					t.totalBytes = total > 0 ? (int)total : length > 0 ? (int)(t.bytesDone + length) : -1;
					out = t.fileHandle.openOutputStreamAt(t.bytesDone);
				}
				else
				{
					// the whole file comes again: start it over
					t.bytesDone = 0;
					t.totalBytes = length > 0 ? (int)length : -1;
					if (t.fileHandle.exists())
					{
						t.fileHandle.delete();
					}
					t.fileHandle.create();
					out = t.fileHandle.openOutputStream();
				}
				input = openStream(connection, new int[1]);
				// a download copies each chunk as it arrives (the buffered mode waits for a full buffer)
				((CountingInputStream) input).flags &= ~1;
				controller.copyStream(input, out, t, this);
				out.close();
				out = null;
				if (!isActive())
				{
					state = 1;
					break;
				}
				state = t.totalBytes < 0 || t.bytesDone >= t.totalBytes ? (byte)2 : (byte)3;
				if (state == 2)
				{
					break;
				}
			}
			catch (Exception e)
			{
				errorCount++;
				state = isActive() ? (byte)3 : (byte)1;
			}
			finally
			{
				ByteUtils.closeQuietly(out);
				closeConnection();
			}
		}
		if (!active)
		{
			state = 1;
		}
		controller.setTaskState(t, state);
		DownloadController.saveTasks(DownloadController.tasks, false);
		controller.completeTask(t);
	}

	// ------------------------------------------------------------------ connections

	/**
	 * Opens this request's connection, entered in the open set so a pause closes it.
	 */
	private void openConnection(String target, boolean viaGateway) throws IOException
	{
		closeConnection();
		connection = connect(target, viaGateway);
		OpenConnections.add(connection);
	}

	private void closeConnection()
	{
		ByteUtils.closeQuietly(input);
		input = null;
		HttpConnection c = connection;
		connection = null;
		OpenConnections.close(c);
	}

	/**
	 * The gateway (http.open: the gateway address, X-Online-Host naming the host) or the host
	 * itself.
	 */
	private static HttpConnection connect(String target, boolean viaGateway) throws IOException
	{
		HttpConnection c = viaGateway ? http.open(target) : (HttpConnection)Connector.open(target, Connector.READ_WRITE, true);
		if (c == null)
		{
			throw new IOException(target);
		}
		return c;
	}

	/**
	 * The line the connection settings name; the gateway until a request chose otherwise.
	 */
	private static int currentLine()
	{
		int line = ConnectionRegistry.getInstance().line;
		return line == 0 ? 0 : 1;
	}

	/**
	 * True while the start-up screen has not ended: the first page request shows its progress
	 * there and ends it.
	 */
	private static boolean inStartup()
	{
		WebClient client = WebClient.instance;
		return client != null && !client.loadingDone && client.controller != null && client.loadingScreen != null;
	}

	/**
	 * A start-up status: 1 connecting, 2 sent, 3 receiving, 20 to 22 retries, 50 failed, 99 done.
	 */
	private static void startupStatus(int status)
	{
		WebClient client = WebClient.instance;
		if (client != null && client.controller != null)
		{
			client.controller.handleAction(status);
		}
	}
}
