/*
 * Tracks outstanding pings by ping id, each stored as a small map that holds its send timestamp,
 * the id and an optional result callback. handleResult removes the entry under the lock, calls the
 * callback outside it, and returns the stored timestamp. checkPingTimeout reports as failed every
 * ping that has waited longer than 12000 units of the clock used for ts.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NetConnectionPingResult
{
	/**
	 * Integer ping id to entry map; adding an id that is already present replaces the earlier
	 * entry.
	 */
	private Map pings = new HashMap();

	public synchronized boolean exists(int pingId)
	{
		Integer key = new Integer(pingId);
		Map res = (Map) pings.get(key);
		if (res != null)
			return true;
		return false;
	}
	
	/**
	 * Returns pingId unchanged so callers can chain it.
	 */
	public synchronized int add(long ts, int pingId, INetConnectionPingResult pingResult)
	{
		Map res = new HashMap();
		res.put(FileChunk.startsWith(59 * 51, ""), new Long(ts));
		res.put(Base64.replace("", 13 * 13), new Integer(pingId));
		res.put(Base64.replace("", 117 - 40), pingResult);
		
		pings.put(new Integer(pingId), res);
		return pingId;
	}
	
	/**
	 * An unknown or already handled id yields 0 and no callback, so a late reply after a timeout
	 * is ignored.
	 */
	public long handleResult(INetConnection connection, int pingId, boolean success)
	{
		Map res = null;
		INetConnectionPingResult pingResult = null;
		long timestamp = 0;
		Integer key = new Integer(pingId);
		synchronized(this)
		{
			res = (Map)pings.get(key);
			if (res != null)
			{
	            pingResult = (INetConnectionPingResult)res.get(FileChunk.startsWith(-64 - -5, ""));
	            timestamp = (Long)res.get(Base64.replace("", 89 + 24));
				pings.remove(key);
			}
		}
		
		if (pingResult != null)
			pingResult.onResult(connection, timestamp, pingId, success);
		
		return timestamp;
		
	}
	
	/**
	 * Example: an entry with ts 1000 fails at time 13001 (13001 - 1000 > 12000) but not at 13000.
	 */
	public synchronized void checkPingTimeout(INetConnection connection, long time)
	{
		if (pings.size() == 0)
			return;
		
		// Keys are copied first because handleResult removes entries from pings while this loop is
		// running.
		List keys = new ArrayList(pings.keySet());
		Iterator<Integer> keyIter = keys.iterator();
		while(keyIter.hasNext())
		{
			Integer id = keyIter.next();
			Map res = (Map)pings.get(id);
			if (res == null)
				continue;
			
        	long ts = ((Long)res.get(Base64.replace("", -19 - 4))).longValue();
        	if ((time - ts) > 12000)
        		handleResult(connection, id, false);
		}
	}

}
