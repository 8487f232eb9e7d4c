package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Keeps serialized pages in one of two record stores, chosen by a kind of 1 or 2. The single
 * instance is created when the class loads.
 */
public final class RecordStoreCache
{  
	private String cldStoreName; // Name of the store for kind 1.
	private String drtStoreName; // Name of the store for kind 2.

	private RecordStore cldStore; // The store for kind 1.
	private RecordStore drtStore; // The store for kind 2.

	private static final RecordStoreCache instance; // The single instance.
	
	/**
	 * Returns the single instance.
	 */
	public static RecordStoreCache getInstance()
	{
		return instance;
	}	
	
	/**
	 * Restores <code>page</code> from its cached record.
	 * @return true if the page was restored; otherwise, false.
	 */
	public final boolean restore(WebPage page)
	{
		// Only pages with flag 2 set are read back. Success or failure, resetEntry runs before
		// returning, so the page's recordId is always -1 afterwards.
		boolean result = false;

		if (BitFlags.isSet(page.flags, 2))
		{
			try
			{
				if (DeviceInfo.isStorageEnabled() && page.recordId >= 0)
				{
					// readRecord returns null on any failure. deserialize then fails inside its
					// own catch, so result stays false.
					byte[] buffer = readRecord(page);
					result = deserialize(buffer, page);
				}
			}
			catch (Throwable t)
			{
				// Leaves the page in the same state as the failed-read path below.
				page.clearRecord();
				page.saveFlags |= 2;
				resetEntry(page);
				return result;
			}
			if (!result)
			{
				page.clearRecord();
				page.saveFlags |= 2;
			}
			resetEntry(page);
		}
		return result;
	}
	
	/**
	 * Resets the record information for <code>page</code>.
	 */
	private static void resetEntry(WebPage page)
	{
		// Accepts null. A recordId of -1 makes freeSpace and compactStore skip this page from now
		// on.
		if (page != null)
		{
			page.addFlag(8);
			page.recordSize = 0;
			page.recordId = -1;
		}
	}

	/**
	 * @return the id of the new record, or -1 on failure.
	 */
	private int writeRecord(byte[] data, byte storeKind)
	{
		// Any exception becomes -1, so callers need only test for a result of 0 or more.
		int result = -1;

		try
		{
			result = BrowseSettings.addRecord(getStore(storeKind), data);
		}
		catch (Exception ignore) {}	
		return result;
	}

	/**
	 * Reads the serialized form of <code>page</code> from its store.
	 */
	private byte[] readRecord(WebPage page)
	{
		try
		{
			// The store comes from useCldStorage() here, while writes use storeKind.
			RecordStore store = getStore((page.useCldStorage() ? (byte)1 : (byte)2));

			// If the store was never opened, this throws, and the catch turns that into null.
			return store.getRecord(page.recordId);
		}
		catch (Throwable ignore) {}

		return null;
	}
	
	/**
	 * Copies the page records of the store specified by <code>kind</code> (1 or 2) into a new store,
	 * then deletes the old store and uses the new one in its place.
	 * @return true if successful; otherwise, false.
	 */
	private boolean compactStore(byte kind)
	{
		// Stays true until every record has been copied, so the finally block removes the new
		// store on any exception.
		boolean error = true;

		// Base names are 3 characters long, so an even length means the "1" suffix is present. For
		// example, "cld" becomes "cld1" and "cld1" becomes "cld".
		String oldName = (kind == 1 ? cldStoreName : drtStoreName);
		// Alternate between the base name and the base name followed by "1".
		String newName = ((oldName.length() & 1) == 0
				? oldName.substring(0, oldName.length() - 1)
				: StringUtil.concat(oldName, "1"));

		RecordStore oldStore = null;
		RecordStore newStore = null;			
		// Each page given a record of the new store, followed by its record id in the old one.
		Vector moved = new Vector();
		BrowserScreen owner;
		Vector items;
		BrowseItem item;
		WebPage page;

		try
		{
			oldStore = getStore(kind);

			newStore = BrowseSettings.openStore(newName);

			owner = BrowserScreen.getInstance();
			items = owner.items;

			int bCount = items.size();

			for (int i = 0; i < bCount; i++)
			{
				item = (BrowseItem)items.elementAt(i);
				
				for (int j = 0, pCount = item.pages.size(); j < pCount; j++)
				{	
					page = (WebPage)item.pages.elementAt(j);
					if (page.recordId >= 0 && page.storeKind == kind)
					{
						moved.addElement(page);
						moved.addElement(new Integer(page.recordId));
						page.recordId = BrowseSettings.addRecord(newStore, oldStore.getRecord(page.recordId));
					}
				}
			}

			error = false;
		}
		catch (Exception ignore) {}
		finally
		{
			if (error)
			{
				// An error has occurred -- delete the new store, and give the pages already copied
				// their records of the old store back.
				BrowseSettings.closeSafely(newStore);
				BrowseSettings.deleteStore(newName);
				for (int k = 0; k < moved.size(); k += 2)
				{
					((WebPage)moved.elementAt(k)).recordId = ((Integer)moved.elementAt(k + 1)).intValue();
				}
			}
		}

		if (error)
		{
			return false;
		}
		else
		{
			// The old store is closed and deleted only after all of its live records exist in the
			// new store.
			BrowseSettings.closeSafely(oldStore);
			BrowseSettings.deleteStore(oldName);

			switch (kind)
			{
				case 1:
					cldStoreName = newName;
					cldStore = newStore;
					break;
				case 2:
					drtStoreName = newName;
					drtStore = newStore;
					break;
			}

			return true;
		}
	}
	
	/**
	 * Estimates the space in the store specified by <code>kind</code> (1 or 2) that is not taken
	 * by the records of the current pages.
	 */
	private int freeSpace(byte kind)
	{
		// Stays 0 if the store cannot be read.
		int freeSpace = 0;
		int usedSpace = 0;
		BrowserScreen screen = BrowserScreen.getInstance();
		Vector items = screen.items;
		BrowseItem item;
		WebPage page;

		for (int i = 0, mCount = items.size(); i < mCount; i++)
		{
			item = (BrowseItem)items.elementAt(i);
			
			for (int j = 0, pCount = item.pages.size(); j < pCount; j++)
			{	
				page = (WebPage)item.pages.elementAt(j);
				if (kind == page.storeKind && page.recordId >= 0)
				{ 
					// Only pages that hold a record in this kind of store are counted.
					usedSpace += page.recordSize;
				}
			}
		}

		try
		{
			// For example, a store of 200000 bytes with 120000 bytes of page records gives 80000.
			// The store's own size includes record overhead, so the result is an estimate.
			freeSpace = getStore(kind).getSize() - usedSpace;
		}
		catch (Exception ignore) {}

		return freeSpace;
	}	
	
	/**
	 * Closes all RecordStores.
	 */
	public final void closeStores()
	{
		BrowseSettings.closeStore(cldStore);
		BrowseSettings.closeStore(drtStore);
	}

	/**
	 * Empties both stores when together they hold more than <code>limit</code> bytes, so that
	 * other records find room again. A page whose record is gone is simply loaded again.
	 */
	public final void trim(int limit)
	{
		try
		{
			if (cldStore != null && drtStore != null && cldStore.getSize() + drtStore.getSize() > limit)
			{
				closeStores();
				RecordStore.deleteRecordStore(cldStoreName);
				RecordStore.deleteRecordStore(drtStoreName);
				cldStore = BrowseSettings.openStore(cldStoreName);
				drtStore = BrowseSettings.openStore(drtStoreName);
			}
		}
		catch (Exception ignore) {}
	}

	/**
	 * Returns the RecordStore specified by <code>storeKind</code> (1 or 2).
	 */
	private RecordStore getStore(byte storeKind)
	{
		RecordStore store = null;
		
		// Any other kind gives null. Callers then fail on the null, and their catch blocks absorb
		// it.
		switch (storeKind)
		{
			case 1:
				store = cldStore;
				break;
			case 2:
				store = drtStore;
				break;
		}
		
		return store;
	}	

	/**
	 * Caches a page to the RecordStore.
	 */
	public final void cache(CacheRequest request)
	{
		// Determine whether the target page was successfully loaded.
		if (DeviceInfo.isStorageEnabled()
				&& (request.kind == 0 || request.kind == 1)
			    && request.errorCount == 0
			    && request.screen.hasPendingWork()
			    && request.page != null
			    && BitFlags.isSet(request.page.flags, 2)
			    && BitFlags.isSet(request.page.flags, 4)
			    && request.page.owner == request.screen
			    && !request.screen.isPageLoading(request.page)
			    && request.page.isReady()
			    && request.screen.items.size() > 1)
		{
			// Every condition above must hold, including that the page still belongs to the
			// requesting screen and is not loading.
			WebPage cached = request.page;

			byte[] data = null;
			boolean hadError = cached == null || ((data = serialize(cached)) == null);

			if (!hadError)
			{
				// Get the unused space in the store.
				int freeSpace = freeSpace(cached.storeKind);

				// Save the record.
				int recId = -1;

				// If we need to compact the store, try to do so.
				if (freeSpace > 64 * 1024)
				{
					// This runs when more than 65536 bytes are not used by current pages. The
					// result is ignored, so the write is attempted either way.
					compactStore(cached.storeKind);
				}

				// Save the new record.
				if ((recId = writeRecord(data, cached.storeKind)) >= 0)
				{
					cached.recordId = recId;
					cached.recordSize = data.length;
					cached.addFlag(8);
				}
				else
				{
					cached.recordId = -1;
					hadError = true;
				}
			}

			// Clear the page once its data has been cached.
			if ((!hadError) &&
			    (!request.screen.isPageLoading(request.page)) &&
			    (request.page.recordId >= 0))
			{
				// The page's in-memory record is cleared only after a successful write and only
				// while the page is not loading.
				request.page.clearRecord();
			}
		}
	}
	
	/**
	 *  Converts <code>page</code> to bytes.
	 */
	private static byte[] serialize(WebPage page)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		byte[] data           = null;

		try
		{
			// The non-short-circuit & makes writeExtra run even when writeTo returns false. Both
			// must return true to produce data.
			if (page.writeTo(dos) & page.writeExtra(dos))
			{
				data = baos.toByteArray();
			}
		}
		catch (Throwable ignore) { }
		finally
		{
			ByteUtils.closeQuietly(baos);
			ByteUtils.closeQuietly(dos);
		}

		return data;
	}

	/**
	 *  Deserializes <code>buffer</code> to <code>page</code>.
	 */
	private static boolean deserialize(byte[] buffer, WebPage page)
	{
		boolean  result   = false;
		ByteArrayInputStream input  = null;
		DataInputStream     stream = null;

		try
		{
			input  = new ByteArrayInputStream(buffer);
			stream = new DataInputStream(input);
			// The read order must mirror serialize: read, then readExtra.
			page.read(stream);
			page.readExtra(stream);

			result = true;
		} catch (Throwable ignore) { }
		finally
		{
			ByteUtils.closeQuietly(input);
			ByteUtils.closeQuietly(stream);
		}

		return result;
	}
	private RecordStoreCache()
	{				
		cldStoreName = "cld";
		drtStoreName = "drt";

		cldStore = null;
		drtStore = null;

		// Stores are opened only when total memory is at least 716800 bytes and free heap is below
		// 1048576 bytes. Otherwise both stay null and every store access fails inside a catch.
		long rtMem = BrowseSettings.totalMemory();

		if (rtMem >= 700 * 1024 && Runtime.getRuntime().freeMemory() < 1024 * 1024)
		{
			DeviceInfo.getInstance().addCapability(51);
			try
			{
				cldStore = BrowseSettings.openStore(cldStoreName);
				drtStore = BrowseSettings.openStore(drtStoreName);
			} catch (Exception e) { }
		}
	}
	
	static
    {
            instance = new RecordStoreCache();
    }
}
