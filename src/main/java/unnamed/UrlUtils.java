package unnamed;

/**
 * Methods for answering various questions about an URL.
 */
public final class UrlUtils
{
	/**
	 * Returns the hostname of an absolute HTTP URL.
	 */
	public final static String getHost(String url)
	{
		if (url == null) return null;

		String authority = getAuthority(url);
		int colon = authority.indexOf(':');
		if (colon == -1) colon = authority.length();

		// Drops any port, so "a.com:8080" gives "a.com".
		return authority.substring(0, colon);
	}

	/**
	 * Returns the authority component of an absolute HTTP URL.
	 */
	public final static String getAuthority(String url)
	{
		if (url == null) return null;

		int start = url.indexOf("://");
		// Without "://", start becomes 0, so "a.com/x" gives "a.com".
		start += (start == -1 ? 1 : 3);
		int slash = url.indexOf('/', start);
		return url.substring(start, (slash != -1 ? slash : url.length()));
	}

	/**
	 * Returns the domain name of an absolute HTTP URL.
	 */
	public final static String getDomain(String url)
	{
		String authority = getAuthority(url);
		if (StringUtil.isEmpty(authority)) return null;
		int colon = authority.indexOf(':');
		String host       = (colon != -1 ? authority.substring(0, colon) : authority);		
		StringBuffer temp = new StringBuffer();
		
		// Walk the labels from the last one.
		host = host.toLowerCase();
		String[] domainNames = StringUtil.split(host, ".");
		boolean noDigits;
		
		for (int i = domainNames.length - 1; i >= 0; i--)
		{
			if ("comnetorg".indexOf(domainNames[i]) != -1 &&
				domainNames[i].length() > 2)
			{
				temp.insert(0, domainNames[i]).insert(0, ".");
				// A host whose first label is com, net or org has no label before it.
				if (i > 0)
					temp.insert(0, domainNames[i - 1]).insert(0, ".");
				break;
			}
			else
			{
				noDigits = false;
				
				if (i == domainNames.length - 1)
				{
					noDigits = true;
					
					char[] chars = domainNames[i].toCharArray();
					
					for (int j = 0; j < chars.length; j++)
					{
						if (Character.isDigit(chars[j]))
						{
							noDigits = false;
							break;
						}
					}
				}
				
				if (noDigits)
				{
					temp.insert(0, domainNames[i]).insert(0, ".");
				}
				else
				{
					if (i == domainNames.length - 2)
						temp.insert(0, domainNames[i]).insert(0, ".");
					else
						temp.insert(0, host);
					
					break;
				}
			}
		}
		
		return temp.toString();
	}

	/**
	 * Checks if a URL is an HTTP URL. The HTTP scheme may be omitted.
	 */
	public final static boolean isHttpUrl(String url)
	{
		if (StringUtil.isEmpty(url)) return false;

		boolean isHttpUrl = false;
		url = url.trim();
		
		String[] prefixes = {"http://", "https://", "wap.", "www.", "3g.", "bbs."};
		
		for (int i = 0; i < prefixes.length; i++)
		{
			if (url.startsWith(prefixes[i]))
			{
				int test = url.length() - prefixes[i].length();
				if (test < 4)
					continue;
				
				// Ensure that the url contains only printable characters.
				for (int j = 0; j < url.length(); j++)
				{
					char c = url.charAt(j);
					// Only printable ASCII from 0x20 to 0x7E is accepted.
					if (c < '\u0020' || c > '\u007e')
						return false;
				}
				
				isHttpUrl = true;
			}
		}
		
		return isHttpUrl;
	}
}
