package unnamed;

import java.util.Vector;

import javax.microedition.io.Connection;

/**
 * The network connections that are open right now. CacheRequest enters every connection it opens
 * and takes it out when it closes it; closeAll ends them all when the MIDlet is paused, and the
 * requests reading from them fail and stop.
 */
public final class OpenConnections
{
	private static final Vector open = new Vector();

	private OpenConnections()
	{
	}

	static void add(Connection connection)
	{
		if (connection != null)
		{
			open.addElement(connection);
		}
	}

	/**
	 * Takes the connection out of the open set and closes it.
	 */
	static void close(Connection connection)
	{
		if (connection == null)
		{
			return;
		}
		open.removeElement(connection);
		try
		{
			connection.close();
		}
		catch (Exception e)
		{
			// already closed
		}
	}

	/**
	 * Closes every open connection.
	 */
	public static void closeAll()
	{
		Connection[] connections;
		synchronized (open)
		{
			connections = new Connection[open.size()];
			open.copyInto(connections);
			open.removeAllElements();
		}
		for (int i = 0; i < connections.length; i++)
		{
			try
			{
				connections[i].close();
			}
			catch (Exception e)
			{
				// already closed
			}
		}
	}
}
