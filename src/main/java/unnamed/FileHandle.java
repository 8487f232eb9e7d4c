package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * One file or folder of the device's file system. Paths are absolute and start with '/', for
 * example "/root1/Images/a.png"; folders end in '/'. open hands out the JSR-75 implementation
 * (JsrFileHandle); SiemensFileHandle is the same handle over the com.siemens.mp.io.file API.
 *
 * Like the JSR-75 calls they stand for, the file operations can fail with an IOException; it is
 * passed on undeclared, so callers catch Exception.
 */
public abstract class FileHandle
{
	/**
	 * Opens path with a Connector access mode (3 is READ_WRITE). A null path gives a handle on
	 * no file, which only answers isClosed and listRoots.
	 */
	public static FileHandle open(String path, int accessMode)
	{
		return new JsrFileHandle(path, accessMode);
	}

	/**
	 * Deletes the file at path if it is there. Nothing is reported: callers use it to clear a
	 * name before trying again.
	 */
	public static void delete(String path)
	{
		FileHandle file = null;
		try
		{
			file = open(path, 3);
			if (file.exists())
			{
				file.delete();
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			ByteUtils.closeQuietly(file);
		}
	}

	/**
	 * The part of name from its last '.', dot included, so "a.tar.gz" gives ".gz". A name
	 * without a dot after its last '/' gives "".
	 */
	public static String getExtension(String name)
	{
		int dot = name.lastIndexOf('.');
		if (dot == -1 || dot < name.lastIndexOf('/'))
		{
			return "";
		}
		return name.substring(dot);
	}

	/**
	 * The part of path after its last '/': "/e:/Images/a.png" gives "a.png".
	 */
	public static String getFileName(String path)
	{
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The name that a file called name gets in directory. Characters that a file name cannot
	 * hold become '_', and an empty name becomes "unknow_file_" and the time. A name that is
	 * taken gets " (n)" before its extension, counting up from 1, when addNumber is set; it
	 * gives "unknow_file_" and the time when rejectTaken is set, which callers take as "no
	 * usable name"; with neither, a taken name is returned as it is. A task keeps the handle opened
	 * on the chosen name.
	 */
	public static String uniqueName(String directory, String name, boolean addNumber, boolean rejectTaken, ListItem task)
	{
		StringBuffer buffer = new StringBuffer();
		if (name != null)
		{
			String bad = "\\/:*?\"<>|";
			for (int i = 0; i < name.length(); i++)
			{
				char c = name.charAt(i);
				buffer.append(bad.indexOf(c) != -1 || c < ' ' ? '_' : c);
			}
		}
		String result = buffer.toString().trim();
		if (result.length() == 0)
		{
			result = "unknow_file_" + System.currentTimeMillis();
		}
		String extension = getExtension(result);
		String base = result.substring(0, result.length() - extension.length());
		FileHandle file = open(directory + result, 3);
		for (int n = 1; file.exists() && (addNumber || rejectTaken); n++)
		{
			file.close();
			if (!addNumber)
			{
				return "unknow_file_" + System.currentTimeMillis();
			}
			result = base + " (" + n + ")" + extension;
			file = open(directory + result, 3);
		}
		if (task != null)
		{
			task.fileHandle = file;
		}
		else
		{
			file.close();
		}
		return result;
	}

	/**
	 * The names in this folder; sub-folders end in '/'.
	 */
	public String[] list()
	{
		return listFiles();
	}

	/**
	 * fileSize as an int, for the callers that count bytes in ints.
	 */
	public int size()
	{
		return (int)fileSize();
	}

	/**
	 * The Strings of an Enumeration of names, in order.
	 */
	protected final String[] toNames(Enumeration names)
	{
		Vector found = new Vector();
		while (names.hasMoreElements())
		{
			found.addElement(names.nextElement());
		}
		String[] result = new String[found.size()];
		found.copyInto(result);
		return result;
	}

	public abstract boolean isClosed();

	public abstract String[] listFiles();

	public abstract String[] listRoots();

	public abstract boolean exists();

	public abstract long fileSize();

	public abstract InputStream openInputStream();

	public abstract OutputStream openOutputStream();

	/**
	 * Writes from byteOffset on, keeping the bytes before it (a download resumed at bytesDone).
	 */
	public abstract OutputStream openOutputStreamAt(long byteOffset);

	public abstract void close();

	public abstract void delete();

	public abstract void create();

	public abstract boolean isDirectory();

	public abstract boolean canRead();

	public abstract boolean canWrite();

	public abstract boolean isHidden();

	public abstract long lastModified();

	public abstract void rename(String newName);
}
