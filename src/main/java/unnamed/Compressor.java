package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * The gzip form of the binary request bodies (app store "AS", remote downloads "UCLX") and the
 * test for it on replies. java.util.zip comes from the Java runtime that MicroEmulator runs on.
 */
public final class Compressor
{
	private Compressor()
	{
	}

	/**
	 * data as one gzip member (10-byte header, deflate data, CRC-32 and length).
	 */
	public static byte[] compress(byte[] data)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 32);
		try
		{
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(data);
			gzip.close();
		}
		catch (IOException e)
		{
			// a ByteArrayOutputStream does not fail
			throw new RuntimeException(e.toString());
		}
		return out.toByteArray();
	}

	/**
	 * 0 when data is in gzip form (magic 1F 8B, method 8 deflate), -1 when it is not.
	 */
	public static int validate(byte[] data)
	{
		if (data != null && data.length >= 10 && (data[0] & 255) == 0x1F && (data[1] & 255) == 0x8B && data[2] == 8)
		{
			return 0;
		}
		return -1;
	}
}
