/*
 * Static helpers that pack and unpack big-endian shorts and ints in byte and char arrays, write
 * length-prefixed byte runs, read streams into arrays, and close streams while ignoring errors.
 * readAll hands off to readFully when a positive length is known; otherwise it reads chunk by
 * chunk until end of stream.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ByteUtils {
	byte[] signature = {(byte) 71, (byte) 73, (byte) 70};
	byte[] gifVersion = {(byte) 56, (byte) 55, (byte) 97};
	short logicalWidth = 0;
	short logicalHeight = 0;
	byte packedFields = (byte) 136;
	byte backgroundIndex = 0;
	
	/**
	 * Combines two bytes, high byte first, masking each to 0..255; for example 0x01 and 0xFF give
	 * 511.
	 */
	public static int readUnsignedShort(byte[] data, int offset) {
		return (data[offset] & 255) << 8 | data[offset + 1] & 255;
	}

	public static void writeShort(byte[] data, int offset, short value) {
		data[offset] = (byte) (value >> 8);
		data[offset + 1] = (byte) value;
	}

	/**
	 * A first byte of 0x80 or more makes the result negative, because the shift lands in the int
	 * sign bit.
	 */
	public static int readInt(byte[] data, int offset) {
		return ((data[offset] & 255) << 24) + ((data[offset + 1] & 255) << 16) + ((data[offset + 2] & 255) << 8) + (data[offset + 3] & 255);
	}

	public static void writeInt(byte[] data, int offset, int value) {
		data[offset] = (byte) (value >> 24);
		data[offset + 1] = (byte) (value >> 16);
		data[offset + 2] = (byte) (value >> 8);
		data[offset + 3] = (byte) value;
	}

	/**
	 * Returns null for a null stream or a length of zero or less. If the stream ends early the
	 * loop stops and the rest of the array stays zero, so the caller cannot tell a short read from
	 * zero bytes.
	 */
	public static byte[] readFully(InputStream stream, int length, int chunkSize) throws IOException {
		if(stream != null && length > 0) {
			byte[] buffer = new byte[length];
			if(chunkSize <= 0) {
				chunkSize = 2048;
			}

			int read;
			for(int position = 0; position < length; position += read) {
				// The last read asks only for the bytes still needed, so it never overruns the
				// buffer; length 5000 with chunk 2048 reads 2048, 2048, then 904.
				if(length - position < chunkSize) {
					read = stream.read(buffer, position, length - position);
				} else {
					read = stream.read(buffer, position, chunkSize);
				}

				if(read == -1) {
					break;
				}
			}

			return buffer;
		} else {
			return null;
		}
	}

	/**
	 * A length of zero or less means read until end of stream. Checked exceptions from the stream
	 * escape unchecked through rethrow.
	 */
	public static byte[] readAll(InputStream stream, int length, int chunkSize) {
		try {
			if(stream == null) {
				return null;
			} else {
				if(chunkSize <= 0) {
					chunkSize = 2048;
				}

				if(length <= 0) {
					ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
					byte[] buffer = new byte[chunkSize];

					int read;
					while((read = stream.read(buffer, 0, chunkSize)) != -1) {
						out.write(buffer, 0, read);
					}

					byte[] result = out.toByteArray();
					out.close();
					return result;
				} else {
					return readFully(stream, length, chunkSize);
				}
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Each char holds 16 bits, high half first; the pair is the inverse of writeIntToChars.
	 */
	public static int readIntFromChars(char[] chars, int offset) {
		return ((chars[offset] & '\uffff') << 16) + (chars[offset + 1] & '\uffff');
	}

	public static void writeIntToChars(char[] chars, int offset, int value) {
		chars[offset] = (char) (value >>> 16);
		chars[offset + 1] = (char) value;
	}

	/**
	 * Writes a two-byte length and then the bytes; null is stored as length 0 with no data, and
	 * the length must fit the short prefix.
	 */
	public static void writeByteArray(byte[] data, int offset, byte[] bytes) {
		if(bytes == null) {
			writeShort(data, offset, (short) 0);
		} else {
			writeShort(data, offset, (short) bytes.length);
			System.arraycopy(bytes, 0, data, offset + 2, bytes.length);
		}

	}

	public static void closeQuietly(InputStream stream) {
		if(stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
				;
			}
		}

	}

	public static void closeQuietly(OutputStream stream) {
		if(stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
				;
			}
		}

	}

	/**
	 * Skips handles that already report themselves closed.
	 */
	public static void closeQuietly(FileHandle handle) {
		if(handle != null && !handle.isClosed()) {
			try {
				handle.close();
			} catch (Exception e) {
				;
			}
		}

	}

	ByteUtils() {
	}
	
	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T)thrown;
	}
}
