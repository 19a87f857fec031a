/*
 * Caches keys from the Verimatrix key server by position id and fetches queued keys in the
 * background on a thread pool. getKey answers from the cache or asks the server on the caller's
 * thread. preFetchKey refreshes a cached entry's timestamp or queues the resource, and runIfNeeded
 * submits this runnable to the pool when none is already submitted. trim drops entries idle longer
 * than trimTimeout. All shared state is guarded by lock, and init must run before any fetch
 * because threadPool and module start as null.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	/**
	 * True from submission to the pool until run exits, which keeps a second copy of this runnable
	 * from being submitted.
	 */
	protected boolean isRunning = false;
	/**
	 * Once deactivate clears this, no new run starts, a running run exits after its current fetch,
	 * and trim returns early.
	 */
	protected boolean active = true;
	protected Object lock = new Object();
	
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	
	/**
	 * Pending fetches in first-in, first-out order; contains decides duplicates with
	 * VerimatrixResource equality.
	 */
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String,VerimatrixResource> resourceList = new HashMap<String,VerimatrixResource>();

	/**
	 * Idle time in milliseconds before trim removes an entry; 600000 is ten minutes.
	 */
	protected int trimTimeout = 600000;
									
	public VerimatrixPreFetchRunner()
	{
	}
	
	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
	}
	
	/**
	 * Returns the cached resource for the position id or fetches it synchronously. The fetch
	 * happens only if the module reports the server available. Only a good key is cached. It
	 * returns null when the server is down, the key is bad or the request throws.
	 */
	public VerimatrixResource getKey(long resourceStart, long positionCount, String streamName)
	{
		VerimatrixResource resource = null;
		
		String positionId = VerimatrixResource.getPositionId(resourceStart, positionCount, streamName);

		if (resource == null)
		{
			synchronized(lock)
			{
				resource = resourceList.get(positionId);
			}
			if (resource != null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.replace("",1306 / 242) + positionId);
			}
		}
		
		if (resource == null)
		{
			try
			{
				if (module.isServerAvailable())
				{
			        VerimatrixKeyResponse response = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress,module.serverPort,module.pingTimeout,module.serverSecure, resourceStart, streamName, positionCount);
			        if (response.isGoodKey())
			        {
			        	resource = new VerimatrixResource(resourceStart, positionCount, streamName);
			        	resource.key = response.key;
			        	resource.location = response.location;
			        	resource.locationBase = response.locationBase;
			        	resource.lastFetchDate = System.currentTimeMillis();
			        	
						synchronized(lock)
						{
							resourceList.put(positionId, resource);
						}
			        }
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.startsWith(43 * 49, "") + e.toString());
			}
			if (resource != null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.replace("",944 / 164) + positionId);
			}
		}
	
		if (resource == null)		
		{
			if (module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.replace("",10 + 37) + positionId);
		}
		
		return resource;
	}
	
	public void preFetchKey(long resourceStart, long positionCount, String streamName)
	{
		preFetchKey(new VerimatrixResource(resourceStart, positionCount, streamName));
	}
	
	public void preFetchKey(VerimatrixResource resource)
	{
		String positionId = resource.getPositionId();

		long currentTime = System.currentTimeMillis();
		
		synchronized(lock)
		{
			// A cached hit only gets a fresh timestamp, so trim keeps it; it is not fetched again.
			VerimatrixResource r = resourceList.get(positionId);
			if (r != null)
			{
				r.lastFetchDate = currentTime;
			}
			else if (!fetchQueue.contains(resource))
			{
				fetchQueue.add(resource);
			}
			
			// The lock is reentrant, so runIfNeeded can take it again from inside this block.
			runIfNeeded();
		}
	}
	
	public void clearCache()
	{
		synchronized(lock)
		{
			resourceList.clear();
		}		
	}

	public int getTrimTimeout()
	{
		return trimTimeout;
	}

	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}
	
	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}
	
	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			if (active && !isRunning && isWorkWaiting())
			{
				// isRunning is set before execute, so preFetchKey calls made before the pool
				// starts the task do not submit it twice.
				isRunning = true;
				threadPool.execute(this);
			}
		}
	}
	
	public boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			return fetchQueue.size() > 0;
		}
	}
		
	public void deactivate()
	{
		synchronized(lock)
		{
			active = false;
		}
	}

	public void trim()
	{
		// Entries are copied under the lock, then each one is rechecked and removed under its own
		// short lock hold, so logging runs unlocked.
		List<VerimatrixResource> list = new ArrayList<VerimatrixResource>();
		
		synchronized(lock)
		{
			if (!active)
				return;

			list.addAll(resourceList.values());
		}

		long currentTime = System.currentTimeMillis();
		for(VerimatrixResource resource : list)
		{
			String positionId = resource.getPositionId();
			
			boolean removed = false;
			synchronized(lock)
			{
				// Example: with the default timeout, an entry last used 660000 ms ago gives 660000
				// > 600000 and is removed.
				if (currentTime - resource.lastFetchDate > trimTimeout)
				{
					resourceList.remove(positionId);
					removed = true;
				}
				
				if (!active)
					return;
			}
			
			if (removed && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.startsWith(35 - 32, "") + positionId);			
		}		
	}
		
	public void run()
	{
		// The first pass has no resource and only takes the queue head; each later pass fetches
		// the resource taken on the pass before.
		VerimatrixResource resource = null;
		
		while (true)
		{
			
			try			
			{
				if (resource != null)
				{
					if (module.isServerAvailable())
					{
				        VerimatrixKeyResponse response = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress,module.serverPort,module.pingTimeout,module.serverSecure, resource.resourceStart, resource.streamName, resource.positionCount);
				        if (response.isGoodKey())
				        {
				        	// The put replaces any cached entry for this position id with the
				        	// freshly fetched resource.
				        	String positionId = resource.getPositionId();
				        	resource.key = response.key;
				        	resource.location = response.location;
				        	resource.lastFetchDate = System.currentTimeMillis();

				        	synchronized(lock)
				        	{
				        		// replace old resource
				        		resourceList.put(positionId, resource);
				        	}
				        }
					}
				}
			}			
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.replace("",99 + 28) + e.toString());
			}
			
			synchronized(lock)
			{
				// isRunning is cleared under the same lock that runIfNeeded checks, so a resource
				// queued after this exit starts a new run.
				if (!active || fetchQueue.size() <= 0)
				{
					isRunning = false;
					break;
				}
				
				resource = fetchQueue.remove(0);
			}
		}
	}
}
