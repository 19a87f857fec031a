/*
 * Keeps the per-application registry of media caster stream items, keyed by an id string built
 * from a stream name, a packetizer and a repeater. It also keeps a side map from a numeric stream
 * source key to the id a player was last registered under. Both maps are read and written only
 * under the application's shared clients read/write lock, which is taken from the application
 * instance at construction, so map access is serialized with every other user of that lock. The
 * acquire overloads resolve or create an item under the write lock and then raise its count after
 * the lock is dropped; release, the watchdog and shutdown take items out again. Slow per-item work
 * such as watchdog checks and shutdown runs on copied lists with no lock held.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
	
	private IApplicationInstance application = null;
	/**
	 * Items keyed by the id from MediaCasterItem.getIdString; an entry marked invalid is replaced
	 * by getOrCreateItem rather than reused.
	 */
	private Map<String, MediaCasterStreamItem> mediaCasters = new HashMap<String, MediaCasterStreamItem>();
	/**
	 * Maps a player's source key from getSrcKey to the id it was last registered under, so
	 * registerPlayer can tell when a player has moved to another item; non-positive keys are
	 * rejected before they reach this map.
	 */
	private Map<Long, String> streamSrcToIds = new HashMap<Long, String>();
	
	/**
	 * Shared with the application instance rather than owned here, so holding it also blocks other
	 * users of the clients lock.
	 */
	private WMSReadWriteLock lock = null;
	
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
	
	/**
	 * Incremented under the write lock once per new item; doWatchdog compares these numbers to
	 * tell a replacement item from the one it checked under the same id.
	 */
	private long uniqueIdCounter = 0;

	public MediaCasterStreamMap(IApplicationInstance application)
	{
		this.application = application;

		// Fetched here because every other method uses it; a null application fails at this line.
		this.lock = application.getClientsLockObj();
	}
	
	public WMSReadWriteLock getLock()
	{
		return lock;
	}
	
	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return application;
	}
	
	public int getMediaCasterCount()
	{
		int count = 0;
		this.lock.readLock().lock();
		try
		{
			count = mediaCasters.size();
		}
		catch (Exception e)
		{
			// The count stays 0 if reading the size throws, since the exception is only logged.
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.startsWith(53 + 40, "") + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return count;
	}

	public void doWatchdog()
	{
		// Runs in three phases: snapshot the items under the read lock, call each item's
		// doWatchdog with no lock held, then remove the flagged items under the write lock, so
		// slow checks never block the shared lock.
		List<MediaCasterStreamItem> itemsTemp = null;
		this.lock.readLock().lock();
		try
		{
			itemsTemp = new ArrayList<MediaCasterStreamItem>(mediaCasters.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.startsWith(53 * 55, "") + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		
		List<MediaCasterStreamItem> itemsToRemove = new ArrayList<MediaCasterStreamItem>();

		if (itemsTemp != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = application.getMediaCasterValidator();
			// When a validator is configured, its start and stop callbacks bracket the whole pass
			// of per-item checks.
			if (mediaCasterValidator != null)
				mediaCasterValidator.onValidateMediaCastersStart(application);
			
			for (MediaCasterStreamItem item : itemsTemp)
			{
				// An item that returns true asks to be taken out of the map.
				if (item.doWatchdog())
					itemsToRemove.add(item);
			}

			if (mediaCasterValidator != null)
				mediaCasterValidator.onValidateMediaCastersStop(application);
			
		}

		// The write lock is skipped entirely when nothing was flagged.
		if (itemsToRemove.size() > 0)
		{
			this.lock.writeLock().lock();
			try
			{
				for (MediaCasterStreamItem item : itemsToRemove)
				{
					String id = item.getMediaCasterId();
					MediaCasterStreamItem mediaCaster = mediaCasters.get(id);
					// Between the snapshot and this point another thread may have replaced the
					// entry under the same id; comparing unique ids keeps the newer item. Example:
					// item 7 was flagged, but the map now holds item 8 under that id, so nothing
					// is removed.
					if (mediaCaster != null && mediaCaster.getUniqueId() == item.getUniqueId())
						mediaCasters.remove(id);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.replace("", 19 * 39) + e.toString());
			}
			finally
			{
				this.lock.writeLock().unlock();
			}
		}
	}
	
	public void shutdown(boolean immediate)
	{
		// Both maps are emptied under the write lock, then each former item is shut down after the
		// lock is dropped, so item shutdown never runs while the shared lock is held.
		List<MediaCasterStreamItem> itemsToShutdown = null;
		
		this.lock.writeLock().lock();
		try
		{
			itemsToShutdown = new ArrayList<MediaCasterStreamItem>();
			itemsToShutdown.addAll(mediaCasters.values());
			mediaCasters.clear();
			streamSrcToIds.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.replace("", -53 - 27) + e.toString());
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		
		if (itemsToShutdown != null)
		{
			for (MediaCasterStreamItem item : itemsToShutdown)
			{
				try
				{
					// A failing item is logged and the loop goes on with the rest.
					item.shutdown(immediate);					
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.replace("", 61 * 9) + e.toString());
				}
			}
		}		
	}

	
	private final String getPlayIdString(IMediaStreamPlay play, MediaCasterItem mediaCasterDef)
	{
		// Builds the id from the play's parent stream using the same id format that acquire uses.
		IMediaStream stream = play.getParent();
		return MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
	}
	
	private final String buildIdString(String streamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterDef)
	{
		return MediaCasterItem.getIdString(streamName, liveStreamPacketizer, liveStreamRepeater);
	}

	public List<String> getMediaCasterNames()
	{
		List<String> mediaCasterNames = new ArrayList<String>();		
		this.lock.readLock().lock();
		try
		{
			mediaCasterNames.addAll(mediaCasters.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.startsWith(57 * 21, "") + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return mediaCasterNames;
	}
	
	/**
	 * Creation and insertion happen under one write lock, so two callers asking for the same id at
	 * once end up with a single item. It does not raise the item's count; callers do that after
	 * the lock is released.
	 */
	private final MediaCasterStreamItem getOrCreateItem(String id, String ext, MediaCasterItem mediaCasterDef, String liveStreamPacketizer, String liveStreamRepeater)
	{
		MediaCasterStreamItem mediaCaster = null;

		this.lock.writeLock().lock();
		try
		{
			mediaCaster = mediaCasters.get(id);
			
			// An invalid entry counts as absent, and the new item overwrites it in the map.
			if (mediaCaster != null && !mediaCaster.isValid())
				mediaCaster = null;
			
			if (mediaCaster == null)
			{
				uniqueIdCounter++;
				mediaCaster = new MediaCasterStreamItem(uniqueIdCounter);
				mediaCaster.init(id, ext, mediaCasterDef, this, liveStreamPacketizer, liveStreamRepeater);
				mediaCasters.put(id, mediaCaster);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.startsWith(13 * 13, "") + e.toString());
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		
		return mediaCaster;
	}

	public MediaCasterStreamItem getMediaCaster(String mediaCasterId)
	{
		// Looks up with a null packetizer and repeater, so it finds only items whose id was built
		// that way.
		return getMediaCaster(mediaCasterId, null, null);		
	}		
	
	/**
	 * A read-only lookup: unlike getOrCreateItem it never creates an item, and it returns an
	 * invalid entry as stored.
	 */
	public MediaCasterStreamItem getMediaCaster(String mediaCasterId, String liveStreamPacketizer, String liveStreamRepeater)
	{
		String id = buildIdString(mediaCasterId, liveStreamPacketizer, liveStreamRepeater, null);
		
		MediaCasterStreamItem mediaCaster = null;
		this.lock.readLock().lock();
		try
		{
			mediaCaster = mediaCasters.get(id);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.startsWith(9 + 58, "") + id + FileChunk.startsWith(57 + 51, "") + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}

		return mediaCaster;
	}		
	
	public MediaCasterStreamItem acquire(String streamNameIn, String liveStreamPacketizer, String liveStreamRepeater)
	{
		// The cast to String selects the stream-type overload, which resolves the caster
		// definition from the application's stream type.
		return acquire(streamNameIn, liveStreamPacketizer, liveStreamRepeater, (String)null);
	}
	
	public MediaCasterStreamItem acquire(String streamNameIn)
	{
		// Also goes to the stream-type overload with a null type, which falls back to the
		// application's default.
		return acquire(streamNameIn, (String)null, (String)null, (String)null);
	}

	public MediaCasterStreamItem acquire(String streamNameIn, MediaCasterItem mediaCasterDef)
	{
		return acquire(streamNameIn, null, null, mediaCasterDef);
	}
	/**
	 * Splits the extension off the name, builds the id, gets or creates the item, then raises its
	 * count outside the map lock. Each call that returns an item adds one acquisition for release
	 * to remove later.
	 */
	public MediaCasterStreamItem acquire(String streamNameIn, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterDef)
	{
		MediaCasterStreamItem mediaCaster = null;
		
		// Index 0 holds the bare stream name and index 1 the extension, which is passed on to the
		// item's init.
		String extParts[] = ModuleUtils.decodeStreamExtension(streamNameIn, FileChunk.startsWith(-13 - -53, ""));
		String streamName = extParts[0];
		String strExt = extParts[1];

		boolean bExactMatch = streamName.indexOf(Base64.replace("", 765 / 161))>=0;
		int pPos = streamName.indexOf("");
		if (!bExactMatch && pPos>=0){
			@SuppressWarnings("unused")
			String datePos = streamName.substring(pPos+1);				
			streamName = streamName.substring(0,pPos);
		}
		
		String id = buildIdString(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);
		mediaCaster = getOrCreateItem(id, strExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);

		if (mediaCaster != null)
			mediaCaster.acquire();
		
		return mediaCaster;
	}			
	/**
	 * Uses the same lookup as acquire, but ends with the item's acquireAndRelease instead of
	 * acquire.
	 */
	public MediaCasterStreamItem acquireAndRelease(String streamNameIn, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterDef)
	{
		MediaCasterStreamItem mediaCaster = null;
		
		String extParts[] = ModuleUtils.decodeStreamExtension(streamNameIn, FileChunk.startsWith(11 + 21, ""));
		String streamName = extParts[0];
		String strExt = extParts[1];

		boolean bExactMatch = streamName.indexOf(Base64.replace("", 37 - -47))>=0;
		int pPos = streamName.indexOf("");
		if (!bExactMatch && pPos>=0){
			@SuppressWarnings("unused")
			String datePos = streamName.substring(pPos+1);				
			streamName = streamName.substring(0,pPos);
		}
		
		String id = buildIdString(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);
		mediaCaster = getOrCreateItem(id, strExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);

		if (mediaCaster != null)
			mediaCaster.acquireAndRelease();
		
		return mediaCaster;
	}			
	

	public MediaCasterStreamItem acquire(String streamNameIn, String streamType)
	{
		return acquire(streamNameIn, null, null, streamType);
	}			
	
	/**
	 * Resolves the caster definition through a chain: the stream type names a stream definition on
	 * the vhost, a property of that definition names a media caster type, and that type names the
	 * definition. A missing link at any step is logged and null is returned with no item created.
	 */
	public MediaCasterStreamItem acquire(String streamNameIn, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		MediaCasterStreamItem mediaCaster = null;
		
		String extParts[] = ModuleUtils.decodeStreamExtension(streamNameIn, FileChunk.startsWith(21 * 3, ""));
		String streamName = extParts[0];
		String strExt = extParts[1];

		boolean bExactMatch = streamName.indexOf(Base64.replace("", 14 - 59))>=0;
		int pPos = streamName.indexOf("");
		if (!bExactMatch && pPos>=0){
			@SuppressWarnings("unused")
			String datePos = streamName.substring(pPos+1);				
			streamName = streamName.substring(0,pPos);
		}
		
		
		IVHost vhost = application.getVHost();

		// A null stream type falls back to the application's default.
		if (streamType == null)
			streamType = application.getStreamType();
		StreamItem streamItem = vhost.getStreamTypes().getStreamDef(streamType);
		if (streamItem == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.startsWith(926 / 204, "") + streamType);
		}
		else
		{
			String mediaCasterTypeName = null;
			WMSProperties props = streamItem.getProperties();
			if (props != null)
				mediaCasterTypeName = props.getPropertyStr(Base64.replace("", 797 / 125), mediaCasterTypeName);

			if (mediaCasterTypeName == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.startsWith(13 * 29, "") + streamType);
			}
			else
			{
				MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterTypeName);
				if (mediaCasterDef == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.replace("", 2 + 19) + mediaCasterTypeName);
				}
				else
				{
					String id = buildIdString(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);
					mediaCaster = getOrCreateItem(id, strExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
					if (mediaCaster != null)
						mediaCaster.acquire();
				}
			}
		}				
		return mediaCaster;
	}			
	
	public void release(MediaCasterStreamItem mediaCasterStream)
	{
		// Lowers the item's count without the lock or the map; an item whose count reaches zero
		// stays in the map.
		mediaCasterStream.release();		
	}

	/**
	 * With doShutdown, an item whose count falls to zero is marked invalid and removed under the
	 * write lock, then shut down non-immediately once the lock is dropped.
	 */
	public void release(MediaCasterStreamItem mediaCaster,boolean doShutdown)
	{
		boolean doRemove = false;
		this.lock.writeLock().lock();
		try
		{
			mediaCaster.release();

			if (doShutdown && mediaCaster.getLockCount() == 0)
			{
				mediaCaster.setValid(false);
				mediaCasters.remove(mediaCaster.getMediaCasterId());
				doRemove = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.replace("", 1120 / 166) + e.toString());
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		
		// Shutdown runs outside the lock so item shutdown code never holds the shared lock.
		if (doRemove)
			mediaCaster.shutdown(false);
	}

	
	/**
	 * Removes by id alone, with no unique-id check, and does not shut the item down.
	 */
	public void remove(MediaCasterStreamItem mediaCaster)
	{
		this.lock.writeLock().lock();
		try
		{
			mediaCasters.remove(mediaCaster.getMediaCasterId());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.startsWith(97 - 47, "") + e.toString());
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
	}
		
	public String streamSrcToMediaCaster(long streamSrc)
	{
		// Non-positive keys are never stored, so they return null without taking the lock.
		if (streamSrc <= 0)
			return null;

		String id = null;
		
		this.lock.readLock().lock();
		try
		{
			id = streamSrcToIds.get(new Long(streamSrc));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.replace("", 542 / 92) + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		
		return id;
	}
	
	public void addStreamSrcToMediaCaster(long streamSrc, String id)
	{
		// Keeps the -1 fallback from getSrcKey, and any other non-positive key, out of the map.
		if (streamSrc <= 0)
			return;

		this.lock.writeLock().lock();
		try
		{
			streamSrcToIds.put(new Long(streamSrc), id);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.replace("", 708 / 114) + e.toString());
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
	}
	public void clearStreamSrcToMediaCaster(long streamSrc)
	{
		if (streamSrc <= 0)
			return;

		this.lock.writeLock().lock();
		try
		{
			streamSrcToIds.remove(new Long(streamSrc));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.replace("", 43 * 41) + e.toString());
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
	}		

	/**
	 * Combines the stream's source number with the client id so equal source numbers from
	 * different clients give different keys. Example: source 5 with client id 2 gives 2 *
	 * 4294967296 + 5 = 8589934597. Returns -1 when the player or its parent stream is null.
	 */
	private final long getSrcKey(IMediaStreamPlay player)
	{
		long srcKey = -1;
		if (player != null)
		{
			IMediaStream stream = player.getParent();
			if (stream != null)
			{
				srcKey = stream.getSrc();
				IClient client = stream.getClient();
				// the client id occupies the upper 32 bits of the key
				if (client != null)
					srcKey += (long)client.getClientId() << 32;
			}
		}
		
		return srcKey;
	}
	
	/**
	 * Two nulls compare as unequal here, so registerPlayer treats a player with no recorded id as
	 * a change.
	 */
	private final boolean equalsNonNull(String str1, String str2)
	{
		if (str1 == null)
			return false;
		
		if (str2 == null)
			return false;
		
		return str1.equals(str2);
	}
	
	/**
	 * If the player's key was last mapped to a different id, the player is unregistered from the
	 * old item, registered with the item for its current id, and the key is remapped. Example: the
	 * key maps to a while the stream now gives b, so the player leaves a, joins b, and the key
	 * then maps to b. When the stored id already matches, the call does nothing.
	 */
	public void registerPlayer(IMediaStreamPlay player, MediaCasterItem mediaCasterDef)
	{
		long streamSrc = getSrcKey(player);
		
		String streamSrcId = streamSrcToMediaCaster(streamSrc);
		String playerId = getPlayIdString(player, mediaCasterDef);
		
		String strExt = player.getParent().getExt();
		String liveStreamPacketizer = player.getParent().getLiveStreamPacketizer();
		String liveStreamRepeater = player.getParent().getLiveStreamRepeater();
		
		if (!equalsNonNull(streamSrcId, playerId))
		{
			MediaCasterStreamItem mediaCaster = null;

			if (streamSrcId != null)
			{
				// getOrCreateItem can create an item for the old id if that entry has since been
				// removed or become invalid.
				mediaCaster = getOrCreateItem(streamSrcId, strExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
				if (mediaCaster != null)
					mediaCaster.unregisterPlayer(player);
			}

			mediaCaster = getOrCreateItem(playerId, strExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
			if (mediaCaster != null)
				mediaCaster.registerPlayer(player);

			// A non-positive key is not stored, so a player with such a key is registered again on
			// every call.
			addStreamSrcToMediaCaster(streamSrc, playerId);
		}
		
	}
	
	/**
	 * Uses the id from the player's current stream, not the id stored for its key, then clears the
	 * key mapping; getOrCreateItem may create an item just to unregister from it.
	 */
	public void unregisterPlayer(IMediaStreamPlay player, MediaCasterItem mediaCasterDef)
	{
		long streamSrc = getSrcKey(player);
		
		MediaCasterStreamItem mediaCaster = getOrCreateItem(getPlayIdString(player, mediaCasterDef), player.getParent().getExt(), mediaCasterDef, player.getParent().getLiveStreamPacketizer(), player.getParent().getLiveStreamRepeater());
		if (mediaCaster != null)
			mediaCaster.unregisterPlayer(player);
		
		clearStreamSrcToMediaCaster(streamSrc);		
	}

}
