/*
 * Pairs results of calls sent to a client with the callbacks registered for them. add hands out
 * sequential indexes from a counter and stores the callback under that index. handleResult reads
 * the index echoed in the second parameter, removes the pending entry and invokes its callback, so
 * each index is consumed once.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults
{
	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	/**
	 * Starting value of the counter used by the no-argument constructor.
	 */
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
	
	private Map pendingCalls = new HashMap(); 
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;
	
	public ClientCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
	
	public ClientCallResults(int rIdx)
	{
		initResultIndex(rIdx);
	}
	
	private final void initResultIndex(int rIdx)
	{
		this.resultIndex = rIdx;
	}
	
	/**
	 * Returns the current counter and then increments it: with the counter at 5 this call gets 5
	 * and the next gets 6.
	 */
	public synchronized int add(IModuleCallResult result)
	{
		int idx = resultIndex;
		
		pendingCalls.put(new Integer(idx), result);
		
		resultIndex ++;
		
		return idx;
	}
	
	public void handleResult(IClient client, RequestFunction request, AMFDataList parameters)
	{
		IModuleCallResult result = null;
		
		synchronized (this)
		{
			// The index arrives as a Double and is truncated to int, so 5.0 finds the entry that
			// add stored under 5.
			Integer key = new Integer(((Double)parameters.get(1).getValue()).intValue());
			result = (IModuleCallResult)pendingCalls.get(key);
			if (result != null)
			{
				pendingCalls.remove(key);
			}
			else
			{
				// Unknown or already-handled indexes are only logged, so a repeated result never
				// reaches a callback twice.
				WMSLoggerFactory.getLogger(ClientCallResults.class).error(Base64.replace("", 93 - 92)+key);
			}
		}
	
		// The callback runs after the lock is released, so other threads can register or resolve
		// calls while it runs.
		if (result != null)
		{
			result.onResult(client, request, parameters);
		}
	}
	
	public int getResultIndex() {
		return resultIndex;
	}

	public void setResultIndex(int resultIndex) {
		this.resultIndex = resultIndex;
	}
}
