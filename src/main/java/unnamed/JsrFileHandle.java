/*
 * Adapts a JSR-75 FileConnection to the FileHandle calls. The constructor opens one connection per
 * handle, and each method forwards to that connection. A caught IOException is thrown again as the
 * same object through rethrow. The connection stays open until close is called.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * FileHandle over JSR-75 (javax.microedition.io.file), the file API that FileBrowser uses
 * itself. A path "/root1/a.txt" is opened as "file:///root1/a.txt". An IOException from the
 * connection is passed on undeclared, as FileHandle says.
 */
public final class JsrFileHandle extends FileHandle
{
	/**
	 * Null when the handle was made from a null path; isClosed counts that as closed.
	 */
	private FileConnection connection;

	public JsrFileHandle(String path, int accessMode)
	{
		if (path != null)
		{
			try
			{
				connection = (FileConnection)Connector.open("file://" + path, accessMode);
			}
			catch (IOException e)
			{
				// rethrow never returns. The throw only lets this branch end without assigning the
				// connection.
				throw JsrFileHandle.<RuntimeException>rethrow(e);
			}
		}
	}

	public final boolean isClosed()
	{
		// After close, isOpen is false, so a closed handle and a handle with no connection give
		// the same answer.
		return connection == null || !connection.isOpen();
	}

	public final String[] listFiles()
	{
		try
		{
			return toNames(connection.list());
		}
		catch (IOException e)
		{
			throw JsrFileHandle.<RuntimeException>rethrow(e);
		}
	}

	public final String[] listRoots()
	{
		// Asks FileSystemRegistry rather than the connection, which is why it also works on a
		// handle made from a null path.
		return toNames(FileSystemRegistry.listRoots());
	}

	public final boolean exists()
	{
		return connection.exists();
	}

	public final long fileSize()
	{
		try
		{
			return connection.fileSize();
		}
		catch (IOException e)
		{
			throw JsrFileHandle.<RuntimeException>rethrow(e);
		}
	}

	public final InputStream openInputStream()
	{
		try
		{
			return connection.openInputStream();
		}
		catch (IOException e)
		{
			throw JsrFileHandle.<RuntimeException>rethrow(e);
		}
	}

	public final OutputStream openOutputStream()
	{
		try
		{
			return connection.openOutputStream();
		}
		catch (IOException e)
		{
			throw JsrFileHandle.<RuntimeException>rethrow(e);
		}
	}

	public final OutputStream openOutputStreamAt(long byteOffset)
	{
		try
		{
			return connection.openOutputStream(byteOffset);
		}
		catch (IOException e)
		{
			throw JsrFileHandle.<RuntimeException>rethrow(e);
		}
	}

	public final void close()
	{
		try
		{
			connection.close();
		}
		catch (IOException e)
		{
			throw JsrFileHandle.<RuntimeException>rethrow(e);
		}
	}

	public final void delete()
	{
		try
		{
			connection.delete();
		}
		catch (IOException e)
		{
			throw JsrFileHandle.<RuntimeException>rethrow(e);
		}
	}

	public final void create()
	{
		try
		{
			connection.create();
		}
		catch (IOException e)
		{
			throw JsrFileHandle.<RuntimeException>rethrow(e);
		}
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
		try
		{
			connection.rename(newName);
		}
		catch (IOException e)
		{
			throw JsrFileHandle.<RuntimeException>rethrow(e);
		}
	}

	// Throws a checked exception without declaring it (the T is erased).
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// Callers name T as RuntimeException, so they need no throws clause. The object that
		// propagates is the original exception, IOException included.
		throw (T)thrown;
	}
}
