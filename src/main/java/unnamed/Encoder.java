package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * URL and form encoding, and the tests that sort a URL before it is requested. An instance
 * encodes one URL: new Encoder(url).encoded is the form the request sends and the visit counters
 * use as key.
 */
public final class Encoder
{
	private static final String HEX = "0123456789ABCDEF";

	/**
	 * Characters a URL keeps as they are when only its unsafe characters are escaped.
	 */
	private static final String URL_SAFE = "-_.!~*'();/?:@&=+$,#%[]";

	private String text;

	/**
	 * With full set, every reserved character is escaped too (a form field or query value);
	 * otherwise only what may not stand in a URL (spaces, non-ASCII, quotes, angle brackets).
	 */
	private boolean full;

	/**
	 * The URL with its unsafe characters escaped.
	 */
	public String encoded;

	public Encoder(String url)
	{
		this(url, false);
		this.encoded = encode();
	}

	public Encoder(String text, boolean full)
	{
		this.text = text;
		this.full = full;
	}

	/**
	 * Escapes the text as UTF-8: "a b/ü" gives "a%20b/%C3%BC" for a URL, and "a+b%2F%C3%BC" for a
	 * form value. An existing %XX escape is kept in URL mode, so a URL is never escaped twice.
	 */
	public final String encode()
	{
		if (text == null)
		{
			return "";
		}
		byte[] bytes = toBytes(text, "UTF-8");
		StringBuffer buffer = new StringBuffer(bytes.length + 16);
		for (int i = 0; i < bytes.length; i++)
		{
			int b = bytes[i] & 255;
			if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.*".indexOf(b) != -1)
			{
				buffer.append((char)b);
			}
			else if (full && b == ' ')
			{
				buffer.append('+');
			}
			else if (!full && b > ' ' && b < 127 && URL_SAFE.indexOf(b) != -1)
			{
				buffer.append((char)b);
			}
			else
			{
				buffer.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
			}
		}
		return buffer.toString();
	}

	/**
	 * A form value (query parameter, search words) encoded as UTF-8.
	 */
	public static String encode(String text)
	{
		return new Encoder(text, true).encode();
	}

	/**
	 * The link url resolved against the page base, as a confirm dialog's OK and cancel targets:
	 * ("http://a/b/c.wml", "d.wml") gives "http://a/b/d.wml".
	 */
	public static String resolve(String base, String url)
	{
		return UrlResolver.absolute(base, url);
	}

	/**
	 * Undoes %XX escapes and '+' in the given character set. Throws when the escapes are broken.
	 */
	public static String decode(String text, String charset) throws UnsupportedEncodingException
	{
		if (text == null)
		{
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(text.length());
		int length = text.length();
		for (int i = 0; i < length; i++)
		{
			char c = text.charAt(i);
			if (c == '%')
			{
				if (i + 2 >= length)
				{
					throw new IllegalArgumentException(text);
				}
				out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 2;
			}
			else if (c == '+')
			{
				out.write(' ');
			}
			else if (c < 128)
			{
				out.write(c);
			}
			else
			{
				byte[] bytes = toBytes(String.valueOf(c), charset);
				out.write(bytes, 0, bytes.length);
			}
		}
		return new String(out.toByteArray(), charset == null ? "UTF-8" : charset);
	}

	/**
	 * The fields of a request for the given URL, in the layout dispatchRequest reads (see
	 * PageLoader.buildRequest): [0] the URL with its unsafe characters escaped, [1] charset,
	 * [2] cookies, [3] referer, [4] card or anchor name, [5]/[6] parameter names and values.
	 */
	public static Object[] encodeFields(String url, String charset, String cookies, String referer, String card, String[] names, String[] values)
	{
		Object[] request = PageLoader.buildRequest(new Encoder(url).encoded, 0, 0, charset, card, 0, -1, names, values, null, null, null);
		request[2] = cookies;
		request[3] = referer;
		return request;
	}

	/**
	 * A download item in the slot order the download prompt and "ext:add_dl/" links use:
	 * url, referer, cookie, file name, link marker, content type (or method), size. An empty name
	 * is taken from the last path segment of the URL.
	 */
	public static String[] createItem(String url, String referer, String cookie, String name, String marker, String type, String size)
	{
		String[] item = new String[7];
		item[0] = StringUtil.orEmpty(url);
		item[1] = StringUtil.orEmpty(referer);
		item[2] = StringUtil.orEmpty(cookie);
		item[3] = StringUtil.isNotEmpty(name) ? name : fileNameOf(url);
		item[4] = marker;
		item[5] = type;
		item[6] = StringUtil.isNotEmpty(size) ? size : "0";
		return item;
	}

	/**
	 * A download item for url found on the page at referer: the cookie comes from the cookie
	 * store and the name from the URL.
	 */
	public static String[] lookupItem(String url, String referer)
	{
		return createItem(url, referer, ConnectionRegistry.getCookie(url), null, null, null, null);
	}

	/**
	 * True for a URL with a scheme and a host ("http://a.com/x"), or one of the bare host forms a
	 * user types ("www.a.com").
	 */
	public static boolean isAbsoluteUrl(String url)
	{
		if (StringUtil.isEmpty(url))
		{
			return false;
		}
		return url.indexOf("://") > 0 || UrlUtils.isHttpUrl(url);
	}

	/**
	 * True when the text only holds characters a URL may carry as they are, so it can be opened as
	 * typed: "a.com/x?q=1" yes, "two words" or non-ASCII text no.
	 */
	public static boolean isEncoded(String text)
	{
		if (StringUtil.isEmpty(text))
		{
			return false;
		}
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || URL_SAFE.indexOf(c) != -1))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * True for URLs that never leave the phone: the browser's own pages and files.
	 */
	public static boolean isLocalUrl(String url)
	{
		if (StringUtil.isEmpty(url))
		{
			return true;
		}
		String lower = url.toLowerCase();
		return lower.startsWith("ext:") || lower.startsWith("file:") || lower.startsWith("photo:")
				|| lower.startsWith("upload:");
	}

	/**
	 * False only for script URLs, which the browser does not run. An empty URL is a request made
	 * of parameters only and is plain.
	 */
	public static boolean isPlainUrl(String url)
	{
		if (url == null)
		{
			return true;
		}
		String lower = url.trim().toLowerCase();
		return !lower.startsWith("javascript:") && !lower.startsWith("vbscript:");
	}

	/**
	 * True for a URL the browser can request: an absolute web URL or one of its own schemes.
	 */
	public static boolean isValidUrl(String url)
	{
		if (StringUtil.isEmpty(url))
		{
			return false;
		}
		return isAbsoluteUrl(url) || UrlResolver.isInternal(url);
	}

	/**
	 * [0] the URL before '?', then one "name=value" entry per query parameter:
	 * "http://a/x?b=1&c=2" gives {"http://a/x", "b=1", "c=2"}.
	 */
	public static String[] splitParams(String url)
	{
		Vector parts = new Vector();
		int query = url.indexOf('?');
		parts.addElement(query == -1 ? url : url.substring(0, query));
		if (query != -1)
		{
			String[] params = StringUtil.split(url.substring(query + 1), "&");
			for (int i = 0; i < params.length; i++)
			{
				parts.addElement(params[i]);
			}
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * {host[:port], path[?query]} of an address, with or without its scheme:
	 * "http://a.com:81/p?q" gives {"a.com:81", "/p?q"}; a bare host gets the path "/".
	 */
	public static String[] splitUrl(String url)
	{
		int start = url.indexOf("://");
		start = start == -1 ? 0 : start + 3;
		int slash = url.indexOf('/', start);
		if (slash == -1)
		{
			return new String[] { url.substring(start), "/" };
		}
		return new String[] { url.substring(start, slash), url.substring(slash) };
	}

	/**
	 * Last path segment of the URL without its query: "http://a/d/f.jar?x=1" gives "f.jar".
	 */
	private static String fileNameOf(String url)
	{
		if (url == null)
		{
			return "";
		}
		String path = url;
		int query = path.indexOf('?');
		if (query != -1)
		{
			path = path.substring(0, query);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static byte[] toBytes(String text, String charset)
	{
		try
		{
			return text.getBytes(charset == null ? "UTF-8" : charset);
		}
		catch (UnsupportedEncodingException e)
		{
			return text.getBytes();
		}
	}
}
