/*
 * Collects bytes in the growable array inherited from ByteArrayOutputStream and, when given an
 * OutputStream, forwards them to it in chunks. Both write methods append, grow the array through
 * ensureCapacity, then call flushIfFull, which hands the whole buffer to the stream once it holds
 * 10240 bytes or more and resets the count. A shorter tail stays buffered, so a final
 * flushToStream is needed to send it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ChunkedOutputBuffer extends ByteArrayOutputStream
{
    /**
     * Null unless the stream constructor was used; flushing then does nothing and the bytes remain
     * in buf.
     */
    private OutputStream out = null;

    /**
     * Set to 1 only by the stream constructor; it enables flushIfFull after each write.
     */
    private byte autoFlush;

    /**
     * No stream is attached and autoFlush stays 0, so bytes only pile up; flushToStream keeps
     * them.
     */
    public ChunkedOutputBuffer(byte bool)
    {
    }

    public ChunkedOutputBuffer()
    {
        // Starts with a 128-byte array that grows as writes need more room.
        super(128);
    }

    public ChunkedOutputBuffer(OutputStream outputStream)
    {
        out = outputStream;
        autoFlush = 1;
    }

    /**
     * Returns the live backing array. Only the first count bytes are data, and later growth or a
     * flush can replace the array or reset the count.
     */
    public final byte[] getBuffer()
    {
        return buf;
    }

    public final void write(int b)
    {
        int endPosition = count + 1;
        ensureCapacity(endPosition);
        buf[count] = (byte)b;
        count = endPosition;
        if (autoFlush == 1 && out != null)
        {
            // A failed stream write is ignored here, and count is not reset, so the bytes stay
            // buffered for a later flush.
            try
            {
                flushIfFull();
            }
            catch (IOException ioexception)
            {
            }
        }
    }

    public final void write(byte[] buffer, int offset, int length)
    {
        // The last test catches int overflow: offset 10 with length Integer.MAX_VALUE wraps to a
        // negative end that the test before it would miss.
        if (offset < 0 || offset > buffer.length || length < 0 || offset + length > buffer.length || offset + length < 0)
        {
            throw new IndexOutOfBoundsException();
        }

        if (length == 0)
        {
            return;
        }

        int i1 = count + length;
        ensureCapacity(i1);
        System.arraycopy(buffer, offset, buf, count, length);
        count = i1;

        if (autoFlush == 1 && out != null)
        {
            try
            {
                flushIfFull();
            }
            catch (IOException ioexception)
            {
                return;
            }
        }
    }

    private void ensureCapacity(int requiredCapacity)
    {
        if (requiredCapacity > buf.length)
        {            
            byte[] newArray;
            try
	        {
	            // Doubles the array, or jumps straight to the required size when one write needs
	            // more. From 128 bytes, needing 129 gives 256 and needing 300 gives 300.
	            newArray = new byte[Math.max(buf.length << 1, requiredCapacity)];
	        }
	        catch (OutOfMemoryError error)
	        {
	            // 内存不足时只多分配1K
	            newArray = new byte[requiredCapacity + 1024];
	        }
            
		    // Copies only the count valid bytes.
		    System.arraycopy(buf, 0, newArray, 0, count);
		    buf = newArray;
        }
    }

    private void flushIfFull() throws IOException
    {
        // The threshold is checked after each append, so one large write can flush far more than
        // 10240 bytes at once.
        if (count >= 10240)
        {
            out.write(buf, 0, count);
            count = 0;
        }
    }

    public final void flushToStream() throws IOException
    {
        // Writes whether or not autoFlush is set. Without an attached stream the bytes stay
        // buffered.
        if (count > 0 && out != null)
        {
            out.write(buf, 0, count);
            count = 0;
        }
    }
}
