/*
 * Tracks outstanding pings for a client, keyed by ping id, each with a small map holding start
 * time, id and callback. handleResult removes the entry and records the round-trip time on the
 * client when a start time exists. It then invokes the callback outside the lock. checkPingTimeout
 * resolves, with isPong false, every entry older than the client's ping timeout.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ClientPingResults
{
	private Map pendingPings = new HashMap();
	private Client client = null;
	
	/**
	 * add with an id already pending replaces that entry, so only the latest callback for an id is
	 * kept.
	 */
	public synchronized boolean exists(int pingId)
	{
		return pendingPings.get(new Integer(pingId)) != null;
	}
	
	public synchronized int add(long startTime, int pingId, IModulePingResult result)
	{
		Map pingBlock = new HashMap();
		pingBlock.put(FileChunk.startsWith(142,""), new Long(startTime));
		pingBlock.put(FileChunk.startsWith(1247 / 219,""), new Integer(pingId));
		pingBlock.put(Base64.replace("",59 - 47),result);
		pendingPings.put(new Integer(pingId), pingBlock);
		return pingId;
	}
	
	public long handleResult(IClient client, int pingId, boolean isPong)
	{
		long startTime = 0;
		IModulePingResult result = null;
		Integer key = new Integer(pingId);

		synchronized (this)
		{
			Map pingBlock = (Map)pendingPings.get(key);
			if (pingBlock != null)
			{
				result = (IModulePingResult)pingBlock.get(FileChunk.startsWith(-32 - 30,""));
				startTime = ((Long)pingBlock.get(FileChunk.startsWith(55 * 13,""))).longValue();
				pendingPings.remove(key);
				
				// A start time of zero skips the round-trip measurement but still resolves the
				// callback.
				if (startTime > 0)
				{
					// The connect time is also subtracted, so start times are relative to the
					// connection: connected at 1000, ping started at 500 and now 1600 gives 100
					// ms.
					long roundTripTime = System.currentTimeMillis() - client.getConnectTime() - startTime;
					((Client)client).setPingRoundTripTime(roundTripTime);
				}
			}
		}
		
		if (result != null)
			result.onResult(client, startTime, pingId, isPong);
		
		// Returns 0 when the id was not pending, since startTime keeps its initial value.
		return startTime;
	}
	
	public synchronized void checkPingTimeout(IClient client, long curTime)
	{
		if (pendingPings.size() == 0)
			return;
		
		int pingTimeout = client.getPingTimeout();

		// Keys are copied first because handleResult removes entries while this loop runs.
		List keys = new ArrayList(pendingPings.keySet());
		for (Iterator iter = keys.iterator(); iter.hasNext(); )
		{
			Integer key = (Integer)iter.next();
			Map pingBlock = (Map)pendingPings.get(key);
			if (pingBlock != null)
			{
				long startTime = ((Long)pingBlock.get(FileChunk.startsWith(23,""))).longValue();
				// curTime is compared with the stored start directly, so it must be on the same
				// base as the start times. With a 5000 ms timeout, a ping started at 1000 times
				// out once curTime exceeds 6000.
				long pingTime = curTime - startTime;
				boolean pingTimedOut = (pingTime > pingTimeout);
				if (pingTimedOut)
				{
					// The lock is reentrant, so entering handleResult's synchronized block from
					// inside this synchronized method does not block.
					handleResult(client, key.intValue(), false);					
				}
			}
		}	
	}
}
