package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stream of a saved page (.uhtml): a header of the magic "UPG" and a format version, then the
 * page bytes (WebPage.writeTo). PageInputStream checks the header.
 */
public final class PageOutputStream extends OutputStream
{
    static final int VERSION = 1;

    private final OutputStream out;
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
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        start();
        out.write(b, off, len);
    }

    /** Ends the saved page: the header is written even for an empty page, then all is flushed. */
    public void finish() throws IOException
    {
        start();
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
