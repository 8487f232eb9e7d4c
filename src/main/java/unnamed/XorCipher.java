/*
 * XORs bytes with a repeating eight-entry key and appends two check bytes taken from the XOR of
 * all plain bytes. decode reverses the XOR in place over all but the last two bytes and throws
 * when the recomputed check bytes differ.
 */
package unnamed;

public final class XorCipher
{
	public static byte[] encode(byte[] data)
	{
		if(data == null) {
			return null;
		}
		
		int dataLength = data.length;
		byte[] result = new byte[dataLength+2];
		int[] keys = new int[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}; // placeholder key
		int keyLength = keys.length;
		
		int checksum=0;
		for(int i=0;i<dataLength;i++)
		{
			int b = 0xFF&data[i];
			int e = (b^keys[i%keyLength]);
			result[i] = (byte) (0xFF&e);
			
			// The checksum folds in plain bytes, so 0x12 then 0x34 gives 0x26.
			checksum^=b;
			checksum&=0xFF;
		}

		result[dataLength] = (byte) (0xFF&(checksum^keys[0]));
		result[dataLength+1] = (byte) (0xFF&(checksum^keys[1]));
		
		return result;
	}
	
	// Decodes in place and verifies the trailing checksum bytes
	public static byte[] decode(byte[] data)
	{
		try {
			if(data==null||data.length==0) {
				return null;
			}
			
			int dataLength = data.length;
			int[] keys = new int[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}; // placeholder key
			int keyLength = keys.length;
			
			int checksum=0;
			for(int i=0;i<dataLength-2;i++)
			{
				int c = (0xFF&data[i]);
				int e = (c^keys[i%keyLength]);
				e&=0xFF;

				checksum^=e;
				checksum&=0xFF;
				data[i] = (byte) (0xFF&e);
			}
			
			if(data[dataLength-2]!=((byte) (0xFF&(checksum^keys[0]))) || data[dataLength-1]!=((byte) (0xFF&(checksum^keys[1])))) {
				throw new Exception();
			}
			
			return null;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	/**
	 * Returns 10 without touching data when Compressor.validate yields 0; otherwise it decodes in
	 * place and returns 2, and a checksum mismatch propagates as an exception.
	 */
	public static int decodeIfValid(byte[] data) {
		if(Compressor.validate(data)==0) {
			return 10;
		}
		
		decode(data);
		return 2;
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T)thrown;
	}
}
