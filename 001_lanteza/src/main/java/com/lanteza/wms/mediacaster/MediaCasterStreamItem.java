/*
 * Tracks one cast stream and creates its media caster lazily, the first time it is needed, under a
 * private lock object. Players registered here are mirrored into the caster and reported to the
 * application instance. acquire and release keep a lock count, while release, acquireAndRelease
 * and unregistering a player stamp lastUsedTime. doWatchdog uses these values to shut the stream
 * down once it is unlocked, has no players and has been idle past the keep-alive time; otherwise
 * it defers to the caster's own watchdog. init must run before anything that creates the caster,
 * since creation reads the stored item and stream map.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem
{
	private String mediaCasterId = "";
	private String streamExt = FileChunk.startsWith(-24 - -41, "");
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;

	private MediaCasterItem mediaCasterItem = null;
	private MediaCasterStreamMap streamMap = null;

	private IMediaCaster mediaCaster = null;

	private boolean shutdownOnRelease = false;
	private boolean valid = true;
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	/**
	 * Outstanding acquire calls minus release calls; any nonzero value stops doWatchdog from
	 * shutting the stream down.
	 */
	private int lockCount = 0;
	/**
	 * Stays zero until the first release, unregisterPlayer or acquireAndRelease, and while it is
	 * zero the idle timeout in doWatchdog never fires.
	 */
	private long lastUsedTime = 0;
	private Object lock = new Object();
	private long uniqueId = -1;

	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}

	public Object getLock()
	{
		return lock;
	}

	public long getUniqueId()
	{
		return uniqueId;
	}

	public boolean isValid()
	{
		synchronized (lock)
		{
			return valid;
		}
	}

	public void setValid(boolean valid)
	{
		synchronized (lock)
		{
			this.valid = valid;
		}
	}

	public void init(String mediaCasterName, String streamExt, MediaCasterItem mediaCasterItem, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterName;
		this.streamExt = streamExt;
		this.mediaCasterItem = mediaCasterItem;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public IMediaCaster getMediaCaster()
	{
		IMediaCaster mc = null;
		synchronized (lock)
		{
			mc = mediaCaster;
		}
		return mc;
	}

	/**
	 * With create false this only reads the current caster, so unregisterPlayer, doWatchdog, reset
	 * and shutdown do nothing before a caster exists. Creation and its notification both happen
	 * inside the lock, so two racing callers cannot build two casters.
	 */
	private final IMediaCaster ensureMediaCaster(boolean create)
	{
		IMediaCaster mc = null;
		synchronized (lock)
		{
			if (mediaCaster == null && create)
			{
				mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterItem, streamMap.getApplicationInstance(), mediaCasterId, streamExt);
				((ApplicationInstance) streamMap.getApplicationInstance()).notifyMediaCasterCreate(mediaCaster);
			}
			mc = mediaCaster;
		}
		return mc;
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
		IMediaCaster mc = ensureMediaCaster(true);
		if (mc == null)
			return;

		synchronized (lock)
		{
			// The contains check keeps a player from being listed twice, but the caster and the
			// application are still notified on every call.
			if (!players.contains(player))
				players.add(player);
		}

		// The caster and application calls run after the lock is released.
		mc.registerPlayer(player);
		((ApplicationInstance) streamMap.getApplicationInstance()).notifyMediaCasterRegisterPlayer(mc, player);
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
		IMediaCaster mc = ensureMediaCaster(false);
		if (mc == null)
			return;

		synchronized (lock)
		{
			if (players.contains(player))
				players.remove(player);

			lastUsedTime = System.currentTimeMillis();
		}

		mc.unregisterPlayer(player);
		((ApplicationInstance) streamMap.getApplicationInstance()).notifyMediaCasterUnRegisterPlayer(mc, player);
	}

	public boolean doWatchdog()
	{
		IMediaCaster mc = ensureMediaCaster(false);
		if (mc == null)
			return false;

		boolean cleanup = false;
		long nowTime = System.currentTimeMillis();
		int keepAliveTime = mediaCasterItem.getKeepAliveTime();
		synchronized (lock)
		{
			if (lockCount == 0)
			{
				if (players.size() == 0)
				{
					if (keepAliveTime > 0)
					{
						// Example: with keepAliveTime 30000 and the stream idle for 10000 ms,
						// 10000 > 30000 is false, so the caster's watchdog runs; at 31000 ms idle
						// the item is marked invalid and shut down. A keep-alive of zero or less
						// disables this timeout.
						if (lastUsedTime > 0 && nowTime - lastUsedTime > keepAliveTime)
						{
							valid = false;
							cleanup = true;
						}
					}
				}
			}
		}

		if (cleanup)
		{
			// A non-graceful shutdown replaces the caster's watchdog for this pass, and true is
			// returned.
			shutdown(false);
			return true;
		}

		return mc.doWatchdog();
	}

	public void reset()
	{
		IMediaCaster mc = ensureMediaCaster(false);
		if (mc == null)
			return;

		mc.forceReset();
	}

	public void shutdown(boolean graceful)
	{
		IMediaCaster mc = ensureMediaCaster(false);
		if (mc == null)
			return;

		synchronized (lock)
		{
			valid = false;
			players.clear();
		}

		// Exceptions from the caster's shutdown and from the destroy notification are swallowed,
		// so the notification still runs and the caller sees no failure.
		try
		{
			mc.shutdown(graceful);
		}
		catch (Exception e)
		{
		}

		try
		{
			((ApplicationInstance) streamMap.getApplicationInstance()).notifyMediaCasterDestroy(mc);
		}
		catch (Exception e)
		{
		}

	}

	public int getPlayerCount()
	{
		int c = 0;
		synchronized (lock)
		{
			c = players.size();
		}
		return c;
	}

	public int getLockCount()
	{
		synchronized (lock)
		{
			return lockCount;
		}
	}

	/**
	 * Stamps lastUsedTime without changing lockCount, so the idle countdown starts at once while
	 * the caster is still created if needed.
	 */
	public void acquireAndRelease()
	{
		synchronized (lock)
		{
			lastUsedTime = System.currentTimeMillis();
		}

		ensureMediaCaster(true);
	}

	public void acquire()
	{
		synchronized (lock)
		{
			lockCount++;
		}

		ensureMediaCaster(true);
	}

	public void release()
	{
		synchronized (lock)
		{
			lockCount--;
			lastUsedTime = System.currentTimeMillis();
		}
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public boolean isShutdownOnRelease()
	{
		return shutdownOnRelease;
	}

	public void setShutdownOnRelease(boolean shutdownOnRelease)
	{
		this.shutdownOnRelease = shutdownOnRelease;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

}
