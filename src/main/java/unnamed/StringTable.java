/*
 * Loads a table of strings from a stream into one shared text plus cumulative offsets, then cuts
 * out and caches each string on first lookup. load must succeed before getString is used, since
 * the static arrays start null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringTable {
	private static int[] offsets;
	private static String data;
	private static String[] cache;
	public static Class classRef;

	public static boolean load(InputStream stream) {
		if (stream != null) {
			int numEntries = 0;
			DataInputStream dis = new DataInputStream(stream);

			try {
				if((numEntries=dis.readInt())>0) {
					if(dis.readByte() == 0) {
						data = dis.readUTF();
					} else {
						int len = dis.readInt();
						char[] chars = new char[len];
						for(int i=0;i<len;i++) {
							chars[i]=dis.readChar();
						}
						data = new String(chars);
					}
				} else {
					return false;
				}
				
				// offsets[0] stays 0 and each entry adds its length, so entry i spans offsets[i]
				// to offsets[i+1]; lengths 3 and 5 give offsets 0, 3, 8.
				offsets = new int[numEntries + 1];
				int offset = 0;
				for(int i=0;i<numEntries;i++) {
					short len = dis.readShort();
					offset += len;
					offsets[i+1] = offset;
				}
				
				cache = new String[numEntries];
				return true;
			} catch (IOException ioe) {
				return false;
			} finally {
				ByteUtils.closeQuietly(dis);
				ByteUtils.closeQuietly(stream);
			}
		} else {
			return false;
		}
	}

	public static String getString(int index)
	{
		if(cache[index] == null) {
			cache[index] = data.substring(offsets[index], offsets[index+1]);
		}
		
		return cache[index];
	}

	public static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
