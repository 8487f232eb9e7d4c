package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * The cookies of direct connections and the connection setting (which line of
 * CacheRequest.lineNames reaches the network), kept in the record store "netcfg" between runs.
 * Session cookies (no expiry) live until the browser ends. On the server line the server keeps the
 * cookies itself ("command=delck" clears them there).
 */
public final class ConnectionRegistry
{
	private static final String STORE = "netcfg";

	private static final String[] MONTHS = {
		"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"
	};

	private static ConnectionRegistry instance;

	/**
	 * Each cookie is {domain, path, name, value, expiry in ms as a decimal string, "0" for a
	 * session cookie}.
	 */
	private Vector cookies = new Vector();

	/**
	 * Index into CacheRequest.lineNames of the line the last successful request used; -1 until a
	 * request got through.
	 */
	int line = -1;

	private ConnectionRegistry()
	{
	}

	/**
	 * The registry, read from the record store on first use.
	 */
	public static synchronized ConnectionRegistry getInstance()
	{
		if (instance == null)
		{
			instance = new ConnectionRegistry();
			instance.load();
		}
		return instance;
	}

	/**
	 * The Cookie header value for a request to url: "a=1; b=2", or "" when no stored cookie
	 * matches its host and path.
	 */
	public static String getCookie(String url)
	{
		ConnectionRegistry registry = getInstance();
		if (StringUtil.isEmpty(url))
		{
			return "";
		}
		String host = UrlUtils.getHost(url).toLowerCase();
		String path = pathOf(url);
		long now = System.currentTimeMillis();
		StringBuffer buffer = new StringBuffer();
		synchronized (registry.cookies)
		{
			for (int i = registry.cookies.size() - 1; i >= 0; i--)
			{
				String[] cookie = (String[])registry.cookies.elementAt(i);
				long expiry = Long.parseLong(cookie[4]);
				if (expiry != 0 && expiry < now)
				{
					registry.cookies.removeElementAt(i);
					continue;
				}
				if (domainMatches(host, cookie[0]) && path.startsWith(cookie[1]))
				{
					if (buffer.length() > 0)
					{
						buffer.append("; ");
					}
					buffer.append(cookie[2]).append('=').append(cookie[3]);
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Keeps the cookies of every Set-Cookie header of a response to url. A cookie with the same
	 * domain, path and name replaces the old one; an expiry in the past deletes it.
	 */
	final void storeCookies(String url, HttpConnection connection)
	{
		try
		{
			for (int i = 0; ; i++)
			{
				String key = connection.getHeaderFieldKey(i);
				if (key == null)
				{
					if (i == 0)
					{
						continue;
					}
					break;
				}
				if ("set-cookie".equals(key.toLowerCase()))
				{
					addCookie(url, connection.getHeaderField(i));
				}
			}
		}
		catch (Exception e)
		{
			// the cookies read so far are kept
		}
	}

	private void addCookie(String url, String header)
	{
		String[] parts = StringUtil.split(header, ";");
		int equals;
		if (parts.length == 0 || (equals = parts[0].indexOf('=')) <= 0)
		{
			return;
		}
		String name = parts[0].substring(0, equals).trim();
		String value = parts[0].substring(equals + 1).trim();
		String domain = UrlUtils.getHost(url).toLowerCase();
		String path = pathOf(url);
		path = path.substring(0, path.lastIndexOf('/') + 1);
		long expiry = 0;
		for (int i = 1; i < parts.length; i++)
		{
			String attribute = parts[i].trim();
			int sign = attribute.indexOf('=');
			String key = (sign == -1 ? attribute : attribute.substring(0, sign)).toLowerCase();
			String attributeValue = sign == -1 ? "" : attribute.substring(sign + 1).trim();
			if ("domain".equals(key) && attributeValue.length() > 0)
			{
				domain = attributeValue.toLowerCase();
			}
			else if ("path".equals(key) && attributeValue.length() > 0)
			{
				path = attributeValue;
			}
			else if ("max-age".equals(key))
			{
				expiry = System.currentTimeMillis() + StringUtil.parseLong(attributeValue) * 1000L;
				if (expiry == 0)
				{
					expiry = -1;
				}
			}
			else if ("expires".equals(key) && expiry == 0)
			{
				expiry = parseDate(attributeValue);
			}
		}
		synchronized (cookies)
		{
			for (int i = cookies.size() - 1; i >= 0; i--)
			{
				String[] cookie = (String[])cookies.elementAt(i);
				if (cookie[0].equals(domain) && cookie[1].equals(path) && cookie[2].equals(name))
				{
					cookies.removeElementAt(i);
				}
			}
			if (expiry == 0 || expiry > System.currentTimeMillis())
			{
				cookies.addElement(new String[] { domain, path, name, value, String.valueOf(expiry) });
			}
		}
	}

	/**
	 * Forgets every cookie and the connection setting, here and in the record store.
	 */
	public final void reset()
	{
		synchronized (cookies)
		{
			cookies.removeAllElements();
		}
		line = -1;
		BrowseSettings.deleteStore(STORE);
	}

	/**
	 * Writes the connection setting and the cookies that outlive the session to the record store.
	 */
	public final void close()
	{
		try
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			out.writeInt(line);
			Vector kept = new Vector();
			synchronized (cookies)
			{
				long now = System.currentTimeMillis();
				for (int i = 0; i < cookies.size(); i++)
				{
					String[] cookie = (String[])cookies.elementAt(i);
					if (Long.parseLong(cookie[4]) > now)
					{
						kept.addElement(cookie);
					}
				}
			}
			out.writeInt(kept.size());
			for (int i = 0; i < kept.size(); i++)
			{
				String[] cookie = (String[])kept.elementAt(i);
				for (int j = 0; j < 4; j++)
				{
					out.writeUTF(cookie[j]);
				}
				out.writeLong(Long.parseLong(cookie[4]));
			}
			out.close();
			BrowseSettings.writeRecord(STORE, buffer.toByteArray());
		}
		catch (Exception e)
		{
			// the previous record stays
		}
	}

	private void load()
	{
		DataInputStream in = BrowseSettings.recordInput(STORE);
		if (in == null)
		{
			return; // no stored settings: defaults
		}
		try
		{
			line = in.readInt();
			int count = in.readInt();
			for (int i = 0; i < count; i++)
			{
				String[] cookie = new String[5];
				for (int j = 0; j < 4; j++)
				{
					cookie[j] = in.readUTF();
				}
				cookie[4] = String.valueOf(in.readLong());
				cookies.addElement(cookie);
			}
		}
		catch (Exception e)
		{
			// no stored settings: defaults
		}
	}

	private static boolean domainMatches(String host, String domain)
	{
		String bare = domain.startsWith(".") ? domain.substring(1) : domain;
		return host.equals(bare) || host.endsWith("." + bare);
	}

	/**
	 * Path of a URL without query and fragment, "/" when it has none.
	 */
	private static String pathOf(String url)
	{
		String[] parts = Encoder.splitUrl(url);
		String path = parts[1];
		int end = path.indexOf('?');
		if (end != -1)
		{
			path = path.substring(0, end);
		}
		end = path.indexOf('#');
		if (end != -1)
		{
			path = path.substring(0, end);
		}
		return path.length() == 0 ? "/" : path;
	}

	/**
	 * Milliseconds of an HTTP date such as "Wed, 09 Jun 2021 10:18:14 GMT" (also with '-' between
	 * day, month and year); -1 (already expired) when it cannot be read.
	 */
	private static long parseDate(String text)
	{
		try
		{
			String date = text.substring(text.indexOf(',') + 1).trim().replace('-', ' ');
			String[] fields = StringUtil.split(date, " ");
			String[] time = StringUtil.split(fields[3], ":");
			int year = Integer.parseInt(fields[2]);
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			calendar.set(Calendar.YEAR, year < 100 ? year + 2000 : year);
			String month = fields[1].toLowerCase();
			for (int i = 0; i < MONTHS.length; i++)
			{
				if (month.startsWith(MONTHS[i]))
				{
					calendar.set(Calendar.MONTH, Calendar.JANUARY + i);
				}
			}
			calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(fields[0]));
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
			calendar.set(Calendar.MINUTE, Integer.parseInt(time[1]));
			calendar.set(Calendar.SECOND, Integer.parseInt(time[2]));
			calendar.set(Calendar.MILLISECOND, 0);
			return calendar.getTime().getTime();
		}
		catch (Exception e)
		{
			return -1;
		}
	}
}
