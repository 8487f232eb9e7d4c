package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Gzip on the reading side: answers sent with Content-Encoding gzip, and the header sizes of the
 * compressed reply bodies. java.util.zip comes from the Java runtime that MicroEmulator runs on.
 */
public final class GzipUtil
{
	private GzipUtil()
	{
	}

	/**
	 * 10 for a gzip member (Compressor.validate gives 0), 2 for the two-byte zlib header of
	 * anything else.
	 */
	public static int headerSize(byte[] data)
	{
		return Compressor.validate(data) == 0 ? 10 : 2;
	}

	/**
	 * The inflated content of the gzip stream in.
	 */
	public static InputStream inflate(InputStream in) throws IOException
	{
		return new GZIPInputStream(in);
	}
}
