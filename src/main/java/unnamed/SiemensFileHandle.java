/*
 * Implements FileHandle on top of the Siemens file connection API, forwarding each operation to
 * one FileConnection. The two-argument constructor opens that connection with Connector.open. The
 * no-argument constructor leaves it null, so only isClosed and listRoots, which goes through
 * FileSystemRegistry, work without an opened connection. Name lists from list() and listRoots()
 * pass through toNames before being returned.
 */
package unnamed;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

public final class SiemensFileHandle extends FileHandle
{
    private FileConnection connection;
    
    public SiemensFileHandle()
    {
        
    }
    
    /**
     * On a new instance the connection is null, so isClosed is true and the open always happens.
     * fileAccessMode is a Connector mode such as Connector.READ.
     */
    public SiemensFileHandle(String fileName, int fileAccessMode) throws IOException
    {
        if (isClosed())
        {
            connection = (FileConnection)Connector.open(fileName, fileAccessMode);
        }
    }

    /**
     * Reports only whether a connection was ever opened. close() does not clear the field, so this
     * still returns false afterwards.
     */
    public final boolean isClosed()
    {
        // If connection is uninitialized, then the file handle is considered to be
        // closed.
        if (connection == null)
        {
            return true;
        }

        return false;
    }

    public final String[] listFiles()
    {
        return toNames(connection.list());
    }

    public final boolean exists()
    {
        return connection.exists();
    }

    public final long fileSize()
    {
        return connection.fileSize();
    }

    public final InputStream openInputStream()
    {
        return connection.openInputStream();
    }

    public final OutputStream openOutputStream()
    {
        return connection.openOutputStream();
    }

    /**
     * Writing starts at byteOffset instead of at the start of the file.
     */
    public final OutputStream openOutputStreamAt(long byteOffset)
    {
        return connection.openOutputStream(byteOffset);
    }

    /**
     * The field keeps the closed connection, so any later call goes to that closed object.
     */
    public final void close()
    {
        connection.close();
    }

    public final void delete()
    {
        connection.delete();
    }

    public final void create()
    {
        connection.create();
    }

    public final boolean isDirectory()
    {
        return connection.isDirectory();
    }

    public final boolean canRead()
    {
        return connection.canRead();
    }

    public final boolean canWrite()
    {
        return connection.canWrite();
    }

    public final boolean isHidden()
    {
        return connection.isHidden();
    }

    public final long lastModified()
    {
        return connection.lastModified();
    }

    public final void rename(String newName)
    {
        connection.rename(newName);
    }
    
    public final String[] listRoots()
    {
        return toNames(FileSystemRegistry.listRoots());
    }
    
    public final long availableSize()
    {
        return connection.availableSize();
    }
}
