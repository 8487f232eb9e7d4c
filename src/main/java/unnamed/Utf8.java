package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Text from UTF-8 bytes: settings lines, imported bookmarks and the text fields of server
 * replies.
 */
public final class Utf8
{
	private Utf8()
	{
	}

	/**
	 * The text of length UTF-8 bytes of data from offset.
	 */
	public static String decode(byte[] data, int offset, int length)
	{
		try
		{
			return new String(data, offset, length, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return new String(data, offset, length);
		}
	}

	/**
	 * Appends the text of length UTF-8 bytes of data from offset to buffer.
	 */
	public static void decodeTo(byte[] data, int offset, int length, StringBuffer buffer)
	{
		buffer.append(decode(data, offset, length));
	}
}
