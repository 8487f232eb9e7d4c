package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Turns the byte fields of the remote-download reply (detail, url, cookie, referer, name: raw
 * bytes on the wire) into text.
 */
public final class Hex
{
	private Hex()
	{
	}

	/**
	 * The UTF-8 text of data.
	 */
	public static String encode(byte[] data)
	{
		try
		{
			return new String(data, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return new String(data);
		}
	}
}
