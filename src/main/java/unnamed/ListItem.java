package unnamed;

/**
 * One row of the download manager. A local task (kind 0) is a file being fetched into directory +
 * fileName by the CacheRequest held in payload while it runs. A remote task (kind 1) lives on the
 * server; its payload is Object[] {int[] {expiry}, byte[] {command, retries, delete-file flag,
 * progress}, String detail, String key}.
 *
 * Local states: -1 waiting, 0 running, 1 stopped, 2 finished, 3 failed. Remote states are the
 * server's state plus 4, and 9 to 13 while a command for the task is pending.
 */
public final class ListItem extends ListEntry
{
	public int taskId;
	public int kind;
	public int state;
	public byte flags;
	public String url;
	public String referer;
	public String cookie;
	public String suggestedName;
	public String fileName;
	public String directory;
	public FileHandle fileHandle;
	/** Bytes in the file so far (also the resume offset). */
	public int bytesDone;
	/** Bytes received since the transfer (re)started. */
	public int bytesRead;
	/** Size of the whole file, -1 while unknown. */
	public int totalBytes;
	/** Bytes per millisecond, about KB/s. */
	public int speed;
	public int etaSeconds;
	/** When the transfer started (local), or the server's time field (remote). */
	public long lastSeen;
	public String contentType;
	public byte[] postData;
	public Object payload;
	/** The kind of a remote task as the server reports it (0 or 1). */
	private byte remoteKind;

	/**
	 * A local task of the given kind, waiting (-1) until the download manager starts it.
	 */
	public ListItem(byte kind)
	{
		this.kind = kind;
		this.state = -1;
	}

	/**
	 * A remote task or remote command with its payload slots.
	 */
	public ListItem()
	{
		this.payload = new Object[] { new int[1], new byte[4], null, null };
	}

	/**
	 * The server's key of a remote task.
	 */
	public final String getKey()
	{
		return (String)((Object[])payload)[3];
	}

	/**
	 * The command queued for the remote task (1 list, 2 add, 3 delete, 4 start, 5 stop, 6 rename).
	 */
	public final int getType()
	{
		return ((byte[])((Object[])payload)[1])[0];
	}

	public final int getKind()
	{
		return remoteKind;
	}

	public final void setKind(int kind)
	{
		remoteKind = (byte)kind;
	}

	/**
	 * How often the task's request has been sent.
	 */
	public final int getRetries()
	{
		return ((byte[])((Object[])payload)[1])[1];
	}

	public final void setRetries(int retries)
	{
		((byte[])((Object[])payload)[1])[1] = (byte)retries;
	}
}
