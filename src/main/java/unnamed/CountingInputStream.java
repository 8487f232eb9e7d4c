/*
 * Wraps an InputStream in one of two ways. The (source, remaining) constructor passes reads
 * straight through but stops after a fixed byte count. The single-argument constructor reads ahead
 * through a 512-byte buffer while BitFlags.isSet(flags, 1) holds, and reads the source directly
 * otherwise. In those two modes, each byte taken from the source is added to byteCounter[0] when a
 * counter array is attached. close adds that total to NaviDataManager.trafficStats[0] when
 * BitFlags.isSet(flags, 2) holds, then clears the 2 bit so a second close adds nothing.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class CountingInputStream extends InputStream
{
    /**
     * Set to 1 only by the first constructor; it selects the limited pass-through mode.
     */
    private byte passThrough;

    /**
     * In pass-through mode this is the number of bytes still allowed. In buffered mode it is the
     * number of unread bytes in buffer, starting at bufferPos.
     */
    public int remaining;

    private int bufferPos;

    private byte[] buffer;

    private InputStream source;

    private static int bufferSize = 512;

    public byte flags;

    /**
     * Only element 0 is used, so any holder of the same array sees the running count.
     */
    public int[] byteCounter;

    public CountingInputStream(InputStream source, int remaining)
    {
        this.passThrough = 0;

        this.remaining = 0;

        this.bufferPos = 0;

        this.buffer = null;

        this.source = null;

        this.flags = 1;

        this.byteCounter = null;

        this.remaining = remaining;
        this.source = source;
        this.passThrough = 1;
    }

    public CountingInputStream(InputStream stream)
    {
        this.passThrough = 0;

        this.remaining = 0;

        this.bufferPos = 0;

        this.buffer = null;

        this.source = null;

        this.flags = 1;

        this.byteCounter = null;

        remaining = 0;
        buffer = new byte[bufferSize];
        source = stream;
    }

    public final int read() throws IOException
    {
        if (passThrough == 1)
        {
            if (remaining <= 0)
            {
                throw new EOFException();
            }
            else
            {
                // The limit drops before the read, so a source already at end of stream still uses
                // up one allowed byte. Once the limit is zero, single-byte reads throw
                // EOFException instead of returning -1.
                remaining--;
                return source.read();
            }
        }

        if (!BitFlags.isSet(flags, 1))
        {
            if (byteCounter != null)
            {
                byteCounter[0]++;
            }

            return source.read();
        }

        if (remaining <= 0)
        {
        	bufferPos = 0;
        	// Refills the whole buffer from index 0. A negative result returns -1 and leaves
        	// remaining negative, so the next call tries the source again.
        	remaining = source.read(buffer, 0, bufferSize);
            if (remaining > 0 && byteCounter != null)
            {
            	byteCounter[0] += remaining;
            }

            if (remaining < 0)
            {
            	return -1;
            }
        }

        remaining--;

        // Masks to 0–255 so a data byte 0xFF is not mistaken for -1.
        return buffer[bufferPos++] & 0xff;
    }

    public final int read(byte[] variables, int position, int size)
    		throws IOException
    {
        if (passThrough == 1)
        {
            // Reads no further than the limit, where a bulk read ends the stream with -1.
            size = remaining <= 0 ? -1 : source.read(variables, position, Math.min(size, remaining));
            // Math.max keeps a -1 result from raising the limit.
            remaining = remaining - Math.max(size, 0);
            return size;
        }

        int chunk;
        if (!BitFlags.isSet(flags, 1))
        {
            int result;
            if ((result = source.read(variables, position, size)) > 0 && byteCounter != null)
            {
            	byteCounter[0] = byteCounter[0] + result;
            }

            return result;
        }

        int total = 0;
        // 先取缓冲中剩余的数据
        if (remaining > 0)
        {
            // Example: with 100 bytes buffered and size 300, this copies 100 bytes, then the loop
            // reads the other 200 straight from the source into the caller's array.
            chunk = Math.min(remaining, size);
            System.arraycopy(buffer, bufferPos, variables, position, chunk);
            remaining -= chunk;
            bufferPos += chunk;
            position += chunk;
            size -= chunk;
            total = chunk;
        }

        // Keeps reading until size is filled or the source ends, so one call can span several
        // source reads. End of stream returns -1 only if nothing was copied at all.
        for (; size > 0; size -= chunk)
        {
            if ((chunk = source.read(variables, position, size)) < 0)
            {
                if (total == 0)
                {
                    return -1;
                }
                break;
            }

            if (byteCounter != null)
            {
            	byteCounter[0] += chunk;
            }

            total += chunk;
            position += chunk;
        }

        return total;
    }

    public final boolean markSupported()
    {
        return false;
    }

    public final void close() throws IOException
    {
        // Traffic is recorded before the source closes; buffer and source are then dropped.
        super.close();
        // 累计流量统计
        if (BitFlags.isSet(this.flags, 2) && byteCounter != null && byteCounter[0] > 0)
        {
            NaviDataManager.trafficStats[0] += byteCounter[0];
            this.flags &= ~2;
        }

        if (this.source != null)
        {
            this.source.close();
        }

        this.buffer = null;
        this.source = null;
    }
}
