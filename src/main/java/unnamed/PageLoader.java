package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds the two arrays BrowserScreen.dispatchRequest takes, keeps the values typed into forms,
 * and expands WML variables.
 *
 * Request (Object[14]): [0] url, [1] charset, [2] cookies, [3] referer, [4] card or anchor name,
 * [5] parameter names, [6] parameter values, [7] header names, [8] header values,
 * [9] int[] {request code, action code, link type, form type}, [10] post body, [11] the
 * DownloadController with uploads waiting, [12] unused, [13] the request that receives the data
 * of a confirm dialog (fillIn). The request code says how the page is fetched: bit 1 set means
 * direct (the origin's own bytes, WML parsed on the phone), clear means through the server (the
 * page converted into the page format). The form type is -1 for none (GET), 0 for
 * application/x-www-form-urlencoded and 1 for multipart/form-data. Link type 0 is an ordinary
 * link whose page the tab shows while it loads; other values are side requests.
 *
 * Context (Object[4]): [0] the tab, [1] its current page, [2] int[] {history mode}, [3] the page
 * that receives the answer. A history mode of -1 keeps the page out of the history, -2 marks an
 * anchor jump inside a local page.
 */
public final class PageLoader
{
	private static final String STORE = "forms";

	/**
	 * Saved form values: "pageKey:name" -> value.
	 */
	private static Hashtable fields;

	/**
	 * Keys of fields in the order they were saved, oldest first.
	 */
	private static Vector order;

	private static final int MAX_FIELDS = 100;

	private PageLoader()
	{
	}

	// ------------------------------------------------------------------ requests

	public static Object[] buildRequest(String url, int requestCode, int actionCode, String charset, String card, int linkType,
			int formType, String[] names, String[] values, String[] headerNames, String[] headerValues, String postData)
	{
		Object[] request = new Object[14];
		request[0] = url;
		request[1] = charset;
		request[4] = card;
		request[5] = names;
		request[6] = values;
		request[7] = headerNames;
		request[8] = headerValues;
		request[9] = new int[] { requestCode, actionCode, linkType, formType };
		request[10] = postData;
		request[13] = request;
		return request;
	}

	public static Object[] load(String url, int requestCode, int actionCode, String charset, String card, int linkType,
			int formType, String[] names, String[] values, String[] headerNames, String[] headerValues, String postData)
	{
		return buildRequest(url, requestCode, actionCode, charset, card, linkType, formType, names, values, headerNames,
				headerValues, postData);
	}

	/**
	 * A request for a typed or followed URL. mode is the request code, linkType the link type.
	 */
	public static Object[] loadPage(String url, int mode, int linkType)
	{
		return buildRequest(url, mode, 0, null, null, linkType, -1, null, null, null, null, null);
	}

	/**
	 * A command to the server made of parameters only (an empty URL), sent as a GET query.
	 */
	public static Object[] buildParams(String[] names, String[] values)
	{
		return buildRequest("", 0, 0, "UTF-8", null, 0, -1, names, values, null, null, null);
	}

	/**
	 * Adds name=value pairs ("a=1&b=2") to the parameters of request; text without '=' becomes
	 * its post body. A null request takes nothing.
	 */
	public static void fillIn(Object[] request, String data)
	{
		if (request == null || StringUtil.isEmpty(data))
		{
			return;
		}
		if (data.indexOf('=') == -1)
		{
			request[10] = data;
			return;
		}
		String[] pairs = StringUtil.split(data, "&");
		String[] names = (String[])request[5];
		String[] values = (String[])request[6];
		int old = names == null ? 0 : names.length;
		String[] newNames = new String[old + pairs.length];
		String[] newValues = new String[old + pairs.length];
		if (old > 0)
		{
			System.arraycopy(names, 0, newNames, 0, old);
			System.arraycopy(values, 0, newValues, 0, old);
		}
		for (int i = 0; i < pairs.length; i++)
		{
			int equals = pairs[i].indexOf('=');
			newNames[old + i] = equals == -1 ? pairs[i] : pairs[i].substring(0, equals);
			newValues[old + i] = equals == -1 ? "" : pairs[i].substring(equals + 1);
		}
		request[5] = newNames;
		request[6] = newValues;
	}

	/**
	 * The final request code of a request: requests to the server itself (empty URL, t:, u: and
	 * command URLs) and side requests (link type other than 0) go through the server; a form
	 * submitted from a page keeps the code of its link; an unknown code (-1) means through the
	 * server.
	 */
	public static int resolveRequestCode(int requestCode, String url, boolean fromForm, byte linkType)
	{
		if (StringUtil.isEmpty(url) || UrlResolver.isInternal(url) || requestCode < 0)
		{
			return 0;
		}
		if (linkType != 0 && !fromForm)
		{
			return 0;
		}
		return requestCode;
	}

	// ------------------------------------------------------------------ contexts

	public static Object[] buildContext(BrowseItem item, int historyMode, WebPage target)
	{
		return load(item, item == null ? null : item.getPage(), historyMode, target);
	}

	public static Object[] buildRequest(BrowseItem item, int historyMode, WebPage target)
	{
		return buildContext(item, historyMode, target);
	}

	public static Object[] bind(BrowseItem item, int historyMode, WebPage target)
	{
		return buildContext(item, historyMode, target);
	}

	public static Object[] resolveItem(BrowseItem item, int historyMode, WebPage target)
	{
		return buildContext(item, historyMode, target);
	}

	public static Object[] load(BrowseItem item, WebPage current, int historyMode, WebPage target)
	{
		return new Object[] { item, current, new int[] { historyMode }, target };
	}

	/**
	 * A new page to receive the answer of a request with the given request code; the code is
	 * kept as the page kind (its history entry reopens the page the same way).
	 */
	public static WebPage createPage(int requestCode)
	{
		WebPage page = WebPage.create();
		page.setKind(requestCode);
		if ((requestCode & 1) != 0)
		{
			page.addFlag(3);
		}
		return page;
	}

	public static WebPage newPage(int requestCode)
	{
		return createPage(requestCode);
	}

	public static WebPage loadPage(int requestCode)
	{
		return createPage(requestCode);
	}

	public static WebPage getMode(int requestCode)
	{
		return createPage(requestCode);
	}

	// ------------------------------------------------------------------ form fields

	/**
	 * The value of the named parameter, null when there is none.
	 */
	public static String getParam(String[] names, String[] values, String name)
	{
		if (names == null || values == null || name == null)
		{
			return null;
		}
		for (int i = 0; i < names.length && i < values.length; i++)
		{
			if (name.equals(names[i]))
			{
				return values[i];
			}
		}
		return null;
	}

	/**
	 * The value of the named parameter, "" when there is none.
	 */
	public static String getValue(String[] names, String[] values, String name)
	{
		return StringUtil.orEmpty(getParam(names, values, name));
	}

	/**
	 * The key under which the fields of the page at url are saved: the hash of the URL without
	 * query and fragment, never 0 (0 means "not computed" to the callers).
	 */
	public static int pageKey(String url)
	{
		String base = StringUtil.orEmpty(url);
		int end = base.indexOf('?');
		if (end != -1)
		{
			base = base.substring(0, end);
		}
		end = base.indexOf('#');
		if (end != -1)
		{
			base = base.substring(0, end);
		}
		int key = base.hashCode();
		return key == 0 ? 1 : key;
	}

	/**
	 * The value last submitted in the named field of the page with that key (passwords
	 * included), or null.
	 */
	public static String savedFieldValue(int pageKey, String name)
	{
		loadFields();
		return (String)fields.get(pageKey + ":" + name);
	}

	/**
	 * Keeps the submitted values of a form of the page at url, for savedFieldValue when the page
	 * is shown again. At most MAX_FIELDS values are kept; the oldest go first.
	 */
	static synchronized void saveFields(String url, String[] names, String[] values)
	{
		if (names == null || values == null || StringUtil.isEmpty(url))
		{
			return;
		}
		loadFields();
		int key = pageKey(url);
		for (int i = 0; i < names.length && i < values.length; i++)
		{
			if (StringUtil.isEmpty(names[i]) || values[i] == null)
			{
				continue;
			}
			String fieldKey = key + ":" + names[i];
			order.removeElement(fieldKey);
			order.addElement(fieldKey);
			fields.put(fieldKey, values[i]);
		}
		while (order.size() > MAX_FIELDS)
		{
			fields.remove(order.elementAt(0));
			order.removeElementAt(0);
		}
		writeFields();
	}

	/**
	 * Forgets every saved form value and password.
	 */
	public static synchronized void clear()
	{
		loadFields();
		fields.clear();
		order.removeAllElements();
		BrowseSettings.deleteStore(STORE);
	}

	private static synchronized void loadFields()
	{
		if (fields != null)
		{
			return;
		}
		fields = new Hashtable();
		order = new Vector();
		DataInputStream in = BrowseSettings.recordInput(STORE);
		if (in == null)
		{
			return; // nothing saved yet
		}
		try
		{
			int count = in.readInt();
			for (int i = 0; i < count; i++)
			{
				String key = in.readUTF();
				fields.put(key, in.readUTF());
				order.addElement(key);
			}
		}
		catch (Exception e)
		{
			// nothing saved yet
		}
	}

	private static void writeFields()
	{
		try
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			out.writeInt(order.size());
			for (int i = 0; i < order.size(); i++)
			{
				String key = (String)order.elementAt(i);
				out.writeUTF(key);
				out.writeUTF((String)fields.get(key));
			}
			out.close();
			BrowseSettings.writeRecord(STORE, buffer.toByteArray());
		}
		catch (Exception e)
		{
			// the values stay in memory
		}
	}

	// ------------------------------------------------------------------ WML variables

	/**
	 * Expands the WML variable references of text with the session variables: "$name", "$(name)"
	 * and "$(name:e)" / ":escape" (URL-escaped) / ":n" / ":noesc" / ":u" / ":unesc"; "$$" is a
	 * '$'. Mode 1 (text shown or typed) drops unknown variables; mode 2 (values sent later, as
	 * postfield and setvar values) keeps an unknown reference as written so it can be expanded
	 * when it is sent. Scanning starts at from. A null text gives null.
	 */
	public static String decode(String text, int mode, int from)
	{
		if (text == null || text.indexOf('$', from) == -1)
		{
			return text;
		}
		StringBuffer buffer = new StringBuffer(text.length() + 16);
		buffer.append(text.substring(0, from));
		int length = text.length();
		int i = from;
		while (i < length)
		{
			char c = text.charAt(i);
			if (c != '$' || i + 1 >= length)
			{
				buffer.append(c);
				i++;
				continue;
			}
			char next = text.charAt(i + 1);
			if (next == '$')
			{
				buffer.append('$');
				i += 2;
				continue;
			}
			String name;
			String conversion = null;
			int end;
			if (next == '(')
			{
				end = text.indexOf(')', i + 2);
				if (end == -1)
				{
					buffer.append(text.substring(i));
					break;
				}
				name = text.substring(i + 2, end);
				int colon = name.indexOf(':');
				if (colon != -1)
				{
					conversion = name.substring(colon + 1).trim().toLowerCase();
					name = name.substring(0, colon);
				}
				end++;
			}
			else
			{
				end = i + 1;
				while (end < length && isNameChar(text.charAt(end), end == i + 1))
				{
					end++;
				}
				if (end == i + 1)
				{
					buffer.append(c);
					i++;
					continue;
				}
				name = text.substring(i + 1, end);
			}
			String value = (String)WebPage.sessionVars.get(name.trim());
			if (value == null)
			{
				if (mode == 2)
				{
					buffer.append(text.substring(i, end));
				}
			}
			else if (conversion != null && (conversion.startsWith("e")))
			{
				buffer.append(Encoder.encode(value));
			}
			else if (conversion != null && conversion.startsWith("u"))
			{
				try
				{
					buffer.append(Encoder.decode(value, "UTF-8"));
				}
				catch (Exception e)
				{
					buffer.append(value);
				}
			}
			else
			{
				buffer.append(value);
			}
			i = end;
		}
		return buffer.toString();
	}

	private static boolean isNameChar(char c, boolean first)
	{
		boolean letter = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_';
		return first ? letter : letter || c >= '0' && c <= '9';
	}
}
