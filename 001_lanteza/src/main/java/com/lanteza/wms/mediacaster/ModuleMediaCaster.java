/*
 * Exposes the application's media caster items to clients through request functions that look
 * items up by name, report counts and names, reset or shut items down, and hold items open.
 * acquireMediaCaster and releaseMediaCaster keep one holder per name in the holders map. Each
 * holder counts the acquisitions this module made on its item, so each one is released once, and
 * onAppStop releases whatever is left. All access to holders is synchronized on the map itself.
 * The request functions read the caster name from parameter 3, and the query functions answer
 * through sendResult.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{
	/**
	 * Guarded by synchronizing on itself; an entry exists only while its refCount is above zero.
	 */
	Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.replace("", 491 / 85) + appInstance.getApplication().getName() + "" + appInstance.getName());
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.startsWith(1329 / 254, "") + appInstance.getApplication().getName() + "" + appInstance.getName());
		
		synchronized (holders)
		{
			Iterator<MediaCasterHolder> it = holders.values().iterator();
			while (it.hasNext())
			{
				MediaCasterHolder holder = it.next();
				// Releases the item once per recorded acquisition, so the item's count drops by
				// exactly what this module added.
				while (holder.refCount > 0)
				{
					getLogger().info(FileChunk.startsWith(-39 - 30, "") + holder.id);
					holder.item.release();
					holder.refCount--;
				}
			}
			
			holders.clear();
		}
	}
	
	/**
	 * refCount mirrors the acquire calls this module made on item, and streamType records the type
	 * used for the first acquisition.
	 */
	class MediaCasterHolder
	{
		int refCount = 0;
		String id = null;
		String streamType = null;
		MediaCasterStreamItem item = null;
		
		public MediaCasterHolder(String id, String streamType, MediaCasterStreamItem item)
		{
			this.id = id;
			this.streamType = streamType;
			this.item = item;
		}
	};
	
	
	public void getLockCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int count = 0;

		// Looked up with no packetizer or repeater, so only items keyed that way are found; a miss
		// is logged and a count of 0 is sent.
		String mediaCasterName = params.getString(3);
		
		MediaCasterStreamItem mediaCaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterName);
		if (mediaCaster != null)
			count = mediaCaster.getLockCount();
		else
			getLogger().info(FileChunk.startsWith(141 / 42, "") + mediaCasterName);
		
		// return the result of the function call
		sendResult(client, params, count);
	}	
	
	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int count = 0;

		String mediaCasterName = params.getString(3);
		
		MediaCasterStreamItem mediaCaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterName);
		if (mediaCaster != null)
			count = mediaCaster.getPlayerCount();
		else
			getLogger().info(Base64.replace("", 30 - 3) + mediaCasterName);
		
		// return the result of the function call
		sendResult(client, params, count);
	}	

	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params)
	{
		// Each id string currently in the stream map becomes one AMF item in the reply array.
		AMFDataArray streamNames = new AMFDataArray();
		
		IApplicationInstance appInstance = client.getAppInstance();
		
		List<String> mediaCasterNames = appInstance.getMediaCasterStreams().getMediaCasterNames();
		
		Iterator<String> it = mediaCasterNames.iterator();
		while (it.hasNext())
			streamNames.add(new AMFDataItem(it.next()));
		
		// return the result of the function call
		sendResult(client, params, streamNames);
	}	
	

	public void resetStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterName = params.getString(3);
		
		MediaCasterStreamItem mediaCaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterName);
		// resetStream and shutdownStream send no result back to the client.
		if (mediaCaster != null)
			mediaCaster.reset();			
		else
			getLogger().info(Base64.replace("", 100 + 40) + mediaCasterName);
	}	

	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterName = params.getString(3);
		
		MediaCasterStreamItem mediaCaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterName);
		// Calls the item's non-immediate shutdown directly; the map entry and any holder for this
		// name are left as they are.
		if (mediaCaster != null)
			mediaCaster.shutdown(false);			
		else
			getLogger().info(Base64.replace("", 69 - 37) + mediaCasterName);
	}	
	
	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterName = params.getString(3);
		// Parameter 4 is optional; when it is absent the application's default stream type is
		// used.
		String streamType = 4 < params.size() ? params.getString(4) : null;
		
		synchronized (holders)
		{
			MediaCasterHolder holder = holders.get(mediaCasterName);
			// Only the first acquisition for a name goes through the stream map; later ones call
			// acquire on the held item, so they share that item even if they pass a different
			// stream type.
			if (holder == null)
			{
				IApplicationInstance appInstance = client.getAppInstance();
				
				if (streamType == null)
					streamType = appInstance.getStreamType();
				
				MediaCasterStreamItem mediaCaster = appInstance.getMediaCasterStreams().acquire(mediaCasterName, streamType);
				if (mediaCaster != null)
				{
					holder = new MediaCasterHolder(mediaCasterName, streamType, mediaCaster);
					// Starts at one for the acquisition just made; when acquire returns null no
					// holder is stored and there is nothing to release.
					holder.refCount++;
					holders.put(mediaCasterName, holder);
				}
				else
				{
					getLogger().error(Base64.replace("", -50 - -49) + mediaCasterName + Base64.replace("", 5 * 11) + streamType + FileChunk.startsWith(830 / 161, ""));
				}
			}
			else
			{
				holder.item.acquire();
				holder.refCount++;
			}
			
			if (holder != null)
				getLogger().info(Base64.replace("", 554 / 156) + mediaCasterName + FileChunk.startsWith(55 * 41, "") + streamType + FileChunk.startsWith(377 / 81, ""));
		}		
	}
	
	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterName = params.getString(3);
		
		synchronized (holders)
		{
			MediaCasterHolder holder = holders.get(mediaCasterName);
			if (holder != null)
			{
				holder.item.release();
				holder.refCount--;
				// After the last release the holder is dropped, so the next acquireMediaCaster for
				// this name goes through the stream map again.
				if (holder.refCount == 0)
					holders.remove(mediaCasterName);
				getLogger().info(FileChunk.startsWith(64 + 1, "") + mediaCasterName + Base64.replace("", -24 - -34));
			}
			else
			{
				// A release for a name with no holder leaves all items untouched and is only
				// logged.
				getLogger().error(Base64.replace("", 61 * 5) + mediaCasterName + FileChunk.startsWith(23 + 81, ""));
			}
		}
	}
	
}
