package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stream of a saved page (.uhtml): a header of the magic "UPG" and a format version, then the
 * page bytes (WebPage.writeTo), and at finish() a trailer with the number of page bytes so that
 * PageInputStream can tell a complete file from a cut one.
 */
public final class PageOutputStream extends OutputStream
{
    static final int VERSION = 1;

    private final OutputStream out;
    private int count;
    private boolean started;

    public PageOutputStream(OutputStream out)
    {
        this.out = out;
    }

    private void start() throws IOException
    {
        if (!started)
        {
            started = true;
            out.write('U');
            out.write('P');
            out.write('G');
            out.write(VERSION);
        }
    }

    public void write(int b) throws IOException
    {
        start();
        out.write(b);
        count++;
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        start();
        out.write(b, off, len);
        count += len;
    }

    /** Writes the trailer (the page length) and flushes. */
    public void finish() throws IOException
    {
        start();
        out.write(count >>> 24);
        out.write(count >>> 16);
        out.write(count >>> 8);
        out.write(count);
        out.flush();
    }

    public void flush() throws IOException
    {
        out.flush();
    }

    public void close() throws IOException
    {
        out.close();
    }
}
