/*
 * Keeps one process-wide cache of media index items, keyed by a base class name plus the reader's
 * path, and fed by a separate pending map. Producers call addPending, which stamps the item's
 * checksum and parks it until the next doWatchdog run. That run first drops entries idle longer
 * than TIMEOUT, then promotes pending items into the live map as clones. get returns a cached item
 * only while its stored checksum still matches the file, and refreshes its last-access time. Each
 * map is guarded by synchronizing on itself, and each item by its own monitor.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaIndexCacheSingleton {
	
	/**
	 * 1000 ms × 60 × 60 × 4 = 14,400,000 ms; removeExpired compares each item's idle time against
	 * this.
	 */
	public static final long TIMEOUT = 1000 * 60 * 60 * 4;//4 hours
	
	private static MediaIndexCacheSingleton instance = null;
	/**
	 * Live cache from cache id string to IMediaIndexItem; get reads it and the watchdog prunes and
	 * replaces entries.
	 */
	private Map items = new HashMap();
	/**
	 * Staging map written by addPending and drained whole by promotePending; a second addPending
	 * for the same id before promotion overwrites the first.
	 */
	private Map pendingItems = new HashMap();
		
	public static MediaIndexCacheSingleton getInstance()
	{
		if(instance == null)
			instance = new MediaIndexCacheSingleton();
		return instance;
	}
	
	public static String toCacheId(String baseClass, IRandomAccessReader fd)
	{
		// The id is the base class followed directly by the reader path, so the same file read
		// under two base classes gets two separate entries.
		return baseClass+""+(fd == null?Base64.replace("", 23 * 9):fd.getPath());
	}
	
	public static String toChecksum(IRandomAccessReader fd)
	{
		// For an existing file the checksum is its length followed directly by its last-modified
		// time, e.g. length 2048 and time 99 give "204899"; any change to size or timestamp makes
		// cached items stale.
		return (fd == null?Base64.replace("", 1390 / 218):fd.exists()?fd.length()+""+fd.lastModified():FileChunk.startsWith(889 / 183, ""));
	}
	
	public void start()
	{
		
	}
	
	public void shutdown()
	{
		// Each map is cleared under its own lock before its field is dropped; clearing instance
		// lets the next getInstance build a fresh cache.
		synchronized(items)
		{
			items.clear();
		}
		items = null;
		synchronized(pendingItems)
		{
			pendingItems.clear();
		}
		pendingItems = null;
		instance = null;
	}
	
	public void doWatchdog()
	{
		// Expiry runs before promotion, so items promoted in this pass get a fresh access time and
		// are not judged by the same expiry check.
		removeExpired();
		promotePending();
	}
	
	private final void logItem(String itemInfo, String id, IMediaIndexItem item)
	{
		{
			// Milliseconds since the item was last touched by get or by promotion.
			long idle = System.currentTimeMillis()-item.getLastAccessed();
			StringBuffer writerItemStr = new StringBuffer();
			
			writerItemStr.append(itemInfo+FileChunk.startsWith(19 * 35, ""));
			writerItemStr.append(id+"");
			writerItemStr.append(FileChunk.startsWith(61 * 53, "")+idle);
			writerItemStr.append(FileChunk.startsWith(-37 - 9, "")+item.getChecksum());
			writerItemStr.append(Base64.replace("", 37 - -38)+item.getExtent());
			writerItemStr.append(Base64.replace("", -11 - 16)+item.isHitEnd());
			writerItemStr.append("");		
			WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(writerItemStr.toString());
		}		
	}
	
	private final void removeExpired()
	{
		List closeList = new ArrayList();
		synchronized(items)
		{
			// Keys are snapshotted so the lock is released between entries; each entry is then
			// checked under the lock one at a time.
			closeList.addAll(items.keySet());
		}
		
		long now = System.currentTimeMillis();
		String id;
		for(int i=0;i<closeList.size();i++)
		{
			id = (String)closeList.get(i);
			synchronized(items)
			{
				IMediaIndexItem item = (IMediaIndexItem)items.get(id);
				// Strictly greater than: an item idle for exactly TIMEOUT survives this pass.
				if((now-item.getLastAccessed()) > TIMEOUT)
					items.remove(id);
			}
		}
	}
	
	private final void promotePending()
	{
		Map pendingCopy;
		synchronized(pendingItems)
		{
			// Copying and clearing under one lock means items added while promotion runs wait for
			// the next watchdog run instead of being dropped.
			pendingCopy = new HashMap(pendingItems);
			pendingItems.clear();
		}
		
		IMediaIndexItem item;
		IMediaIndexItem currentItem;

		for(String id : (Set<String>)pendingCopy.keySet())
		{
			item = (IMediaIndexItem)pendingCopy.get(id);
			currentItem=null;
						
			synchronized(items)
			{
				currentItem = (IMediaIndexItem)items.get(id);
			}
			
			IMediaIndexItem newItem=null;
			
			synchronized(item)
			{
				//if the currentItem is out of date or smaller than the pending item then replace the item in the cache
				if(currentItem != null)
				{
					// A pending item replaces the cached one when the checksums differ or its
					// extent is larger; with equal checksums, cached extent 500 against pending
					// 800 replaces it, while 800 against 800 keeps the cached item.
					if(!item.getChecksum().equals(currentItem.getChecksum()))
						currentItem = null;
					else if(item.getExtent() > currentItem.getExtent())
						currentItem = null;
				}
				
				if(currentItem == null)
					newItem = item.clone();
			}
			
			if(newItem != null)
			{
				synchronized(newItem)
				{
					// Promotion counts as an access, so the new entry gets a full TIMEOUT before
					// it can expire.
					newItem.setLastAccessed(System.currentTimeMillis());

				}
				synchronized(items)
				{
					items.put(id, newItem);
				}
			}
		}
	}

	public void addPending(String baseClass, IRandomAccessReader file, IMediaIndexItem item)
	{
		synchronized(item)
		{
			// The checksum is fixed when the item is queued; promotion compares it with the cached
			// item's, and get compares it with the file's state at lookup time.
			item.setChecksum(file);
		}
		
		synchronized(pendingItems)
		{
			pendingItems.put(toCacheId(baseClass, file),item);
		}

	}

	public IMediaIndexItem get(String baseClass, IRandomAccessReader file)
	{
		
		IMediaIndexItem item; 
		
		synchronized(items)
		{
			item = (IMediaIndexItem)items.get(toCacheId(baseClass, file));
			if(item!=null)
			{
				String checksum = toChecksum(file);
				// A hit is discarded when the file's current checksum differs from the stored one,
				// or when it equals one fixed string value.
				if(!item.getChecksum().equals(checksum) || checksum.equals(Base64.replace("", 938 / 164)))
				{
					item = null;
				}
			}
		}

		if(item!= null)
		{
			synchronized(item)
			{
				// Refreshing last-access on a hit postpones removal by removeExpired.
				item.setLastAccessed(System.currentTimeMillis());
			}
			logItem(FileChunk.startsWith(81 - 16, "")+toCacheId(baseClass, file)+FileChunk.startsWith(-82 + 102, ""), toCacheId(baseClass, file), item);
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(FileChunk.startsWith(502 / 129, "")+toCacheId(baseClass, file)+Base64.replace("", 53 * 63));
		}
		
		// null means a miss: no entry, or one whose checksum no longer matches.
		return item;
	}
}
