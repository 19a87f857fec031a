/*
 * Per-virtual-host HTTP streamer context. It owns the session collection and a GUID used to derive
 * per-stream keys, and it drives session timeout checks from idle callbacks. init registers this
 * object with the host's idle workers, and shutdown unregisters it. onIdle throttles calls and
 * hands one reusable worker to the host's handler thread pool, and that worker runs
 * sessions.checkTimeout.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.UUID;

public class HTTPStreamerContext implements IIdleNotify
{
	private IVHost vHost = null;

	private HTTPStreamerSessions sessions = null;
	private int  minIdleInterval = 500;
	private long lastIdleTime = -1;
	private HTTPStreamerIdleWorker idleWorker = new HTTPStreamerIdleWorker();
	private Object idleLock = new Object();
	private String guid = null;
    
	@NoMBean
	public void doWatchdog()
	{
		// Reads the field once into a local, so the null check and the call use the same object.
		HTTPStreamerSessions sessions = this.sessions;
		if (sessions != null)
			sessions.doWatchdog();
	}

	public HTTPStreamerContext(IVHost vHost)
    {
        this.vHost = vHost;
        sessions = new HTTPStreamerSessions(vHost);
        guid = UUID.randomUUID().toString();
    }
    
    public void regenerateGuid()
    {
        synchronized (guid)
        {
            guid = UUID.randomUUID().toString();
        }
    }

    public String getGuid()
    {
        synchronized (guid)
        {
            return guid;
        }
    }
    
    /**
     * Hashes the GUID, application name, instance name and stream name, concatenated, with MD5 and
     * copies the first 16 bytes. Returns null if the hash is null. After regenerateGuid, every
     * stream gets a different key.
     */
    public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
    {
    	byte encKey[] = null;
    	byte tmpKey[] = MD5DigestUtils.generateHashBytes(getGuid()+""+appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName);
    	if(tmpKey != null)
    	{
    		encKey = new byte[16];
    		System.arraycopy(tmpKey, 0, encKey, 0, encKey.length);
    	}
    	
    	return encKey;
    }
    
	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
	{
		return vHost;
	}
	
	public void onIdle(long currentTimeMillis)
	{
		// The first call always passes. After that, work is dispatched at most once per
		// minIdleInterval (500 ms).
		if (lastIdleTime == -1 || ((currentTimeMillis - lastIdleTime) >= minIdleInterval))
		{
			boolean startWork = false;
			// The running flag, read under idleLock, lets only one worker run at a time. If it is
			// still busy, lastIdleTime is not updated, so the next idle call tries again.
			synchronized (idleLock)
			{
				if (!idleWorker.running)
				{
					idleWorker.running = true;
					idleWorker.idleTime = currentTimeMillis;
					startWork = true;
				}
			}
			if (startWork)
			{
				lastIdleTime = currentTimeMillis;
				vHost.getHandlerThreadPool().execute(idleWorker);
			}
		}
	}

	public void init()
	{
		vHost.getIdleWorkers().registerIdleClient(this);
	}

	public void shutdown()
	{
		vHost.getIdleWorkers().unregisterIdleClient(this);
	}

	class HTTPStreamerIdleWorker implements Runnable
	{
		boolean running = false;
		long idleTime = -1;

		public void run()
		{
			try
			{
				// Uses the time captured when the worker was dispatched, not the time it actually
				// runs.
				sessions.checkTimeout(idleTime);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error(Base64.replace("", 114 + 119) + e.toString());
			}

			// Cleared even after an exception, so a later onIdle can dispatch the worker again.
			synchronized (idleLock)
			{
				running = false;
			}
		}
	}
}
