/*
 * Converts between bytes and Base64 characters. encode packs each group of three bytes into four
 * alphabet characters and pads a short last group with '='. decode gathers six bits per alphabet
 * character, writes three bytes for every four characters, and then writes whatever whole bytes
 * remain in a last partial group.
 */
package unnamed;

/**
 * Base64 (RFC 2045 alphabet, '=' padding) between bytes and chars: POST bodies of download
 * tasks, bookmark imports and the netdisk link data.
 */
public final class Base64Codec
{
	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	private Base64Codec()
	{
	}

	public static char[] encode(byte[] data)
	{
		// Each started group of three bytes takes four characters, so 4 bytes give (4 + 2) / 3 * 4
		// = 8.
		char[] out = new char[(data.length + 2) / 3 * 4];
		int o = 0;
		for (int i = 0; i < data.length; i += 3)
		{
			int b0 = data[i] & 255;
			int b1 = i + 1 < data.length ? data[i + 1] & 255 : 0;
			int b2 = i + 2 < data.length ? data[i + 2] & 255 : 0;
			out[o++] = ALPHABET[b0 >> 2];
			out[o++] = ALPHABET[(b0 & 3) << 4 | b1 >> 4];
			// A single byte 0x4D has b1 and b2 set to 0 and encodes as "TQ==".
			out[o++] = i + 1 < data.length ? ALPHABET[(b1 & 15) << 2 | b2 >> 6] : '=';
			out[o++] = i + 2 < data.length ? ALPHABET[b2 & 63] : '=';
		}
		return out;
	}

	/**
	 * Characters outside the alphabet (line breaks, spaces) are skipped; decoding stops at the
	 * first '='.
	 */
	public static byte[] decode(char[] text)
	{
		// Four characters never give more than three bytes, and skipped characters only shrink the
		// output, so this size is an upper bound that is trimmed at the end.
		byte[] out = new byte[text.length * 3 / 4 + 3];
		int o = 0;
		int bits = 0;
		int count = 0;
		for (int i = 0; i < text.length; i++)
		{
			char c = text[i];
			int value;
			if (c >= 'A' && c <= 'Z')
			{
				value = c - 'A';
			}
			else if (c >= 'a' && c <= 'z')
			{
				value = c - 'a' + 26;
			}
			else if (c >= '0' && c <= '9')
			{
				value = c - '0' + 52;
			}
			else if (c == '+')
			{
				value = 62;
			}
			else if (c == '/')
			{
				value = 63;
			}
			else if (c == '=')
			{
				break;
			}
			else
			{
				continue;
			}
			bits = bits << 6 | value;
			if (++count == 4)
			{
				out[o++] = (byte)(bits >> 16);
				out[o++] = (byte)(bits >> 8);
				out[o++] = (byte)bits;
				bits = 0;
				count = 0;
			}
		}
		// Three leftover characters hold 18 bits, which give two bytes once the 2 padding bits are
		// dropped. Two characters hold 12 bits, which give one byte once 4 bits are dropped. A
		// single leftover character adds nothing.
		if (count == 3)
		{
			out[o++] = (byte)(bits >> 10);
			out[o++] = (byte)(bits >> 2);
		}
		else if (count == 2)
		{
			out[o++] = (byte)(bits >> 4);
		}
		byte[] result = new byte[o];
		System.arraycopy(out, 0, result, 0, o);
		return result;
	}
}
