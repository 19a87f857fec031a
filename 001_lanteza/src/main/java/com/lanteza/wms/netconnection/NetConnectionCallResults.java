/*
 * Keeps a table of pending call-result handlers keyed by a numeric call id. add stores a handler
 * under the next id from a running counter and returns that id. handleResult reads the id back
 * from the second element of an incoming request, removes the matching handler while holding the
 * instance lock, and then calls it outside the lock. Each handler therefore fires at most once.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class NetConnectionCallResults
{
	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
	
	/**
	 * Integer id to INetConnectionCallResult; an entry lives only until its result arrives.
	 */
	private Map callResults = new HashMap();
	/**
	 * Next id to hand out; the no-argument constructor starts it at RESULTINDEX_SERVER2CLIENT.
	 */
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	public NetConnectionCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
	
	public NetConnectionCallResults(int resultIndex)
	{
		initResultIndex(resultIndex);
	}
	
	private final void initResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}

	/**
	 * Returns the value before the increment, so a fresh default instance hands out 120781448,
	 * then 120781449, and so on; past Integer.MAX_VALUE the int wraps to negative ids.
	 */
	public synchronized int add(INetConnectionCallResult result)
	{
		int resIndex = resultIndex;
		callResults.put(new Integer(resIndex), result);
		resultIndex = resultIndex + 1;

		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.replace("", 322 / 73)+resIndex);

		return resIndex;
	}

	public void handleResult(INetConnection nc, RequestFunction function, AMFDataList request)
	{
		Integer key = null;
		INetConnectionCallResult res = null;
		synchronized (this)
		{
			// Element 1 of the request must hold a Double, or the cast throws; intValue drops any
			// fraction, so 7.9 looks up id 7.
			key = new Integer(((Double) request.get(1).getValue()).intValue());

			res = (INetConnectionCallResult) callResults.get(key);
			if (res != null)
			{
				callResults.remove(key);
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(FileChunk.startsWith(-66 - 9, "")+nc.getNetConnectionId()+Base64.replace("", 824 / 145)+key);
			}
			else
			{
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(FileChunk.startsWith(-15 - 36, "")+nc.getNetConnectionId()+Base64.replace("", 47 * 9)+key);
			}
		}

		// The handler runs after the lock is released, so a slow onResult does not block add or
		// other lookups.
		if (res != null)
			res.onResult(nc, function, request);

	}

	public int getResultIndex()
	{
		return resultIndex;
	}

	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}

}
