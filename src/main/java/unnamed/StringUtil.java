package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Static string helpers shared by the whole browser: null-safe tests, joining, splitting,
 * number parsing, message formatting and URL escaping.
 */
public final class StringUtil
{
	private StringUtil()
	{
	}

	public static String concat(String a, String b)
	{
		return new StringBuffer().append(a).append(b).toString();
	}

	public static String concat(String a, String b, String c)
	{
		return new StringBuffer().append(a).append(b).append(c).toString();
	}

	public static String concat(String a, String b, String c, String d)
	{
		return new StringBuffer().append(a).append(b).append(c).append(d).toString();
	}

	public static String concat(String a, String b, String c, String d, String e)
	{
		return new StringBuffer().append(a).append(b).append(c).append(d).append(e).toString();
	}

	public static String concat(String a, String b, String c, String d, String e, String f)
	{
		return new StringBuffer().append(a).append(b).append(c).append(d).append(e).append(f).toString();
	}

	/**
	 * True when text is there and holds marker anywhere.
	 */
	public static boolean containsMarker(String text, String marker)
	{
		return text != null && text.indexOf(marker) != -1;
	}

	/**
	 * Two nulls are equal; a null and a String are not.
	 */
	public static boolean equalsIgnoreCase(String a, String b)
	{
		if (a == null)
		{
			return b == null;
		}
		return a.equalsIgnoreCase(b);
	}

	/**
	 * Percent-escapes text for a URL or a "||"-joined link field: every UTF-8 byte outside
	 * letters, digits and - _ . ! ~ * ' ( ) becomes %XX. Encoder.decode undoes it. A null gives
	 * "".
	 */
	public static String escape(String text)
	{
		if (text == null)
		{
			return "";
		}
		byte[] bytes;
		try
		{
			bytes = text.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			bytes = text.getBytes();
		}
		StringBuffer buffer = new StringBuffer(bytes.length + 16);
		String hex = "0123456789ABCDEF";
		for (int i = 0; i < bytes.length; i++)
		{
			int b = bytes[i] & 255;
			if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.!~*'()".indexOf(b) != -1)
			{
				buffer.append((char)b);
			}
			else
			{
				buffer.append('%').append(hex.charAt(b >> 4)).append(hex.charAt(b & 15));
			}
		}
		return buffer.toString();
	}

	/**
	 * Index of part in text at or after from, -1 when it is not there.
	 */
	public static int indexOfFrom(String text, String part, int from)
	{
		return text.indexOf(part, from);
	}

	/**
	 * Puts value in place of the first "%s" of a string-table message, or after the message
	 * when it has none: a label and ":" give "label:".
	 */
	public static String format(String message, String value)
	{
		int at = message.indexOf("%s");
		if (at == -1)
		{
			return concat(message, value);
		}
		return concat(message.substring(0, at), value, message.substring(at + 2));
	}

	/**
	 * Null, or nothing but white space.
	 */
	public static boolean isBlank(String text)
	{
		return text == null || text.trim().length() == 0;
	}

	public static boolean isEmpty(String text)
	{
		return text == null || text.length() == 0;
	}

	public static boolean isNotEmpty(String text)
	{
		return text != null && text.length() > 0;
	}

	/**
	 * The text as one clean line: null gives "", line breaks and tabs become spaces, and the
	 * ends are trimmed.
	 */
	public static String normalize(String text)
	{
		if (text == null)
		{
			return "";
		}
		return text.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').trim();
	}

	public static String orEmpty(String text)
	{
		return text == null ? "" : text;
	}

	/**
	 * The decimal number in text, or fallback when text is null or not a number.
	 */
	public static int parseIntOr(String text, int fallback)
	{
		try
		{
			return Integer.parseInt(text.trim());
		}
		catch (Exception e)
		{
			return fallback;
		}
	}

	public static long parseLong(String text)
	{
		return Long.parseLong(text.trim());
	}

	/**
	 * Splits text at each separator and leaves out empty fields: "a||b" gives {"a", "b"}.
	 */
	public static String[] split(String text, String separator)
	{
		return split(text, separator, false);
	}

	/**
	 * Splits text at each separator. With keepEmpty, empty fields keep their place, so "a||b" on
	 * "|" gives {"a", "", "b"}; without it they are left out. A null text gives null.
	 */
	public static String[] split(String text, String separator, boolean keepEmpty)
	{
		if (text == null)
		{
			return null;
		}
		Vector fields = new Vector();
		int start = 0;
		while (true)
		{
			int end = text.indexOf(separator, start);
			String field = end == -1 ? text.substring(start) : text.substring(start, end);
			if (keepEmpty || field.length() > 0)
			{
				fields.addElement(field);
			}
			if (end == -1)
			{
				break;
			}
			start = end + separator.length();
		}
		String[] result = new String[fields.size()];
		fields.copyInto(result);
		return result;
	}

	/**
	 * text ending in suffix: it is added only when text does not end in it already.
	 */
	public static String withSuffix(String text, String suffix)
	{
		return text.endsWith(suffix) ? text : concat(text, suffix);
	}
}
