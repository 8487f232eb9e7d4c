/*
 * Stand-in for a vendor API that no package registry serves (com.siemens.mp.io.file). A
 * FileConnection here wraps a JSR-75 connection of the file system that MicroEmulator serves
 * (javax.microedition.io.file), so files really are listed, read, written, renamed and deleted.
 * Like the vendor class, its methods declare no IOException; one from JSR-75 is passed on
 * undeclared.
 */
package com.siemens.mp.io.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

public class FileConnection implements Connection
{
	private final javax.microedition.io.file.FileConnection target;

	/**
	 * The device hands these out for "file:///" URLs; MicroEmulator's Connector hands out JSR-75
	 * connections, which this class is built around.
	 */
	public FileConnection(javax.microedition.io.file.FileConnection target)
	{
		this.target = target;
	}

	public long availableSize()
	{
		return target.availableSize();
	}

	public boolean canRead()
	{
		return target.canRead();
	}

	public boolean canWrite()
	{
		return target.canWrite();
	}

	public void close()
	{
		try
		{
			target.close();
		}
		catch (IOException e)
		{
			throw FileConnection.<RuntimeException>rethrow(e);
		}
	}

	public void create()
	{
		try
		{
			target.create();
		}
		catch (IOException e)
		{
			throw FileConnection.<RuntimeException>rethrow(e);
		}
	}

	public void delete()
	{
		try
		{
			target.delete();
		}
		catch (IOException e)
		{
			throw FileConnection.<RuntimeException>rethrow(e);
		}
	}

	public boolean exists()
	{
		return target.exists();
	}

	public long fileSize()
	{
		try
		{
			return target.fileSize();
		}
		catch (IOException e)
		{
			throw FileConnection.<RuntimeException>rethrow(e);
		}
	}

	public boolean isDirectory()
	{
		return target.isDirectory();
	}

	public boolean isHidden()
	{
		return target.isHidden();
	}

	public long lastModified()
	{
		return target.lastModified();
	}

	/**
	 * The names in this folder; sub-folders end in '/'.
	 */
	public Enumeration list()
	{
		try
		{
			return target.list();
		}
		catch (IOException e)
		{
			throw FileConnection.<RuntimeException>rethrow(e);
		}
	}

	public InputStream openInputStream()
	{
		try
		{
			return target.openInputStream();
		}
		catch (IOException e)
		{
			throw FileConnection.<RuntimeException>rethrow(e);
		}
	}

	public OutputStream openOutputStream()
	{
		try
		{
			return target.openOutputStream();
		}
		catch (IOException e)
		{
			throw FileConnection.<RuntimeException>rethrow(e);
		}
	}

	public OutputStream openOutputStream(long byteOffset)
	{
		try
		{
			return target.openOutputStream(byteOffset);
		}
		catch (IOException e)
		{
			throw FileConnection.<RuntimeException>rethrow(e);
		}
	}

	public void rename(String newName)
	{
		try
		{
			target.rename(newName);
		}
		catch (IOException e)
		{
			throw FileConnection.<RuntimeException>rethrow(e);
		}
	}

	// Throws a checked exception without declaring it (the T is erased).
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}
