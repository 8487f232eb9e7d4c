package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a saved page written through PageOutputStream: checks the header and hands out the page
 * bytes only, so that a DataInputStream over it feeds WebPage.read.
 */
public final class PageInputStream extends InputStream
{
    private final InputStream in;
    private boolean started;

    public PageInputStream(InputStream in)
    {
        this.in = in;
    }

    private void start() throws IOException
    {
        if (started)
        {
            return;
        }
        started = true;
        if (in.read() != 'U' || in.read() != 'P' || in.read() != 'G' || in.read() != PageOutputStream.VERSION)
        {
            throw new IOException("not a saved page");
        }
    }

    public int read() throws IOException
    {
        start();
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        start();
        return in.read(b, off, len);
    }

    public int available() throws IOException
    {
        start();
        return in.available();
    }

    public void close() throws IOException
    {
        in.close();
    }
}
