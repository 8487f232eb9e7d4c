package unnamed;

/**
 * Resolving of the links of a page against its address, and the classes of URL the browser
 * treats differently. A page keeps baseHost ("http://host[:port]", no trailing '/') and basePath
 * (its URL up to and including the last '/' of the path).
 */
public final class UrlResolver
{
	/**
	 * Schemes the browser opens itself or hands to the platform.
	 */
	private static final String[] SUPPORTED = {
		"http:", "https:", "ext:", "t:", "u:", "tel:", "wtai:", "sms:", "smsto:", "mailto:", "rtsp:", "file:"
	};

	/**
	 * True when the text starts with a scheme ("http:", "ext:", "tel:"): letters, digits, '+', '-'
	 * or '.' before the first ':', which must come before any '/', '?' or '#'.
	 */
	public static boolean isAbsolute(String url)
	{
		if (url == null)
		{
			return false;
		}
		int length = url.length();
		for (int i = 0; i < length; i++)
		{
			char c = url.charAt(i);
			if (c == ':')
			{
				return i > 0;
			}
			boolean letter = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
			if (!letter && (i == 0 || !(c >= '0' && c <= '9' || c == '+' || c == '-' || c == '.')))
			{
				return false;
			}
		}
		return false;
	}

	/**
	 * The browser's own addresses: its pages (ext:), the server's internal pages (t:), server
	 * commands (u:) and the command host of the server ("http://command/").
	 */
	public static boolean isInternal(String url)
	{
		if (url == null)
		{
			return false;
		}
		String lower = url.toLowerCase();
		return lower.startsWith("ext:") || lower.startsWith("t:") || lower.startsWith("u:")
				|| lower.startsWith("http://command/");
	}

	/**
	 * True when a link can be followed: a relative link or one of the schemes the browser knows.
	 */
	public static boolean isSupported(String url)
	{
		if (StringUtil.isEmpty(url))
		{
			return false;
		}
		if (!isAbsolute(url))
		{
			return true;
		}
		String lower = url.toLowerCase();
		for (int i = 0; i < SUPPORTED.length; i++)
		{
			if (lower.startsWith(SUPPORTED[i]))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Resolves the links that depend on the host only: "/x" on "http://a:81" gives "http://a:81/x",
	 * "//b/x" gets the host's scheme. Other links are returned unchanged.
	 */
	public static String resolveOnHost(String baseHost, String url)
	{
		if (url == null || StringUtil.isEmpty(baseHost) || isAbsolute(url))
		{
			return url;
		}
		if (url.startsWith("//"))
		{
			int colon = baseHost.indexOf(':');
			return colon == -1 ? "http:" + url : baseHost.substring(0, colon + 1) + url;
		}
		if (url.startsWith("/"))
		{
			String host = baseHost.endsWith("/") ? baseHost.substring(0, baseHost.length() - 1) : baseHost;
			return host + url;
		}
		return url;
	}

	/**
	 * Resolves a link against the page's base: relative paths, "./", "../", a query only ("?q")
	 * or a fragment only ("#a"). Absolute links and a missing base leave the link as it is.
	 */
	public static String absolute(String basePath, String url)
	{
		if (url == null || StringUtil.isEmpty(basePath) || isAbsolute(url))
		{
			return url;
		}
		String base = basePath;
		int cut = firstOf(base, "#", 0);
		if (url.startsWith("#"))
		{
			return base.substring(0, cut) + url;
		}
		cut = firstOf(base, "?", 0);
		if (url.startsWith("?"))
		{
			return base.substring(0, cut) + url;
		}
		base = base.substring(0, cut);
		int authority = base.indexOf("://");
		int pathStart = authority == -1 ? 0 : base.indexOf('/', authority + 3);
		if (pathStart == -1)
		{
			base = base + "/";
			pathStart = base.length() - 1;
		}
		String host = base.substring(0, pathStart);
		if (url.startsWith("/"))
		{
			return host + normalize(url);
		}
		String dir = base.substring(pathStart, base.lastIndexOf('/') + 1);
		return host + normalize(dir + url);
	}

	/**
	 * Resolves a link found on a page with the given host and base path.
	 */
	public static String resolve(String baseHost, String basePath, String url)
	{
		return absolute(basePath, resolveOnHost(baseHost, url));
	}

	/**
	 * Removes "." and ".." segments of a path (the query and fragment are kept as they are):
	 * "/a/b/../c/./d" gives "/a/c/d".
	 */
	private static String normalize(String path)
	{
		int end = firstOf(path, "?", 0);
		end = Math.min(end, firstOf(path, "#", 0));
		String rest = path.substring(end);
		String[] segments = StringUtil.split(path.substring(0, end), "/", true);
		String[] kept = new String[segments.length];
		int count = 0;
		for (int i = 0; i < segments.length; i++)
		{
			String segment = segments[i];
			boolean last = i == segments.length - 1;
			if (".".equals(segment))
			{
				if (last)
				{
					kept[count++] = "";
				}
			}
			else if ("..".equals(segment))
			{
				if (count > 1)
				{
					count--;
				}
				if (last)
				{
					kept[count++] = "";
				}
			}
			else
			{
				kept[count++] = segment;
			}
		}
		StringBuffer buffer = new StringBuffer(path.length());
		for (int i = 0; i < count; i++)
		{
			if (i > 0)
			{
				buffer.append('/');
			}
			buffer.append(kept[i]);
		}
		return buffer.append(rest).toString();
	}

	private static int firstOf(String text, String part, int from)
	{
		int index = text.indexOf(part, from);
		return index == -1 ? text.length() : index;
	}
}
