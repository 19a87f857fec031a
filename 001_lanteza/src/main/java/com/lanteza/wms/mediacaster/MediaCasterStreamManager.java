/*
 * Maps base stream names to holders for streams started by name, and leaves each stream's actual
 * lifetime to the stream map. startStream looks up the caster definition on the vhost and acquires
 * an item from the stream map. It keeps that item only if no holder exists yet for the name, and
 * releases it otherwise. stopStream removes the holder and releases its item with a true flag,
 * while streamExists only checks the map. The holders map is touched only under the private lock,
 * and stream map calls happen outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	private MediaCasterStreamMap streamMap = null;
	private Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	private Object lock = new Object();

	public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
	{
		this.streamMap = streamMap;
	}

	public String[] getStreamArray()
	{
		return getStreamList().toArray(new String[0]);
	}

	/**
	 * Returns a copy taken under the lock, so later starts and stops do not change it.
	 */
	public List<String> getStreamList()
	{
		List<String> streamList = new ArrayList<String>();
		synchronized (lock)
		{
			streamList.addAll(holders.keySet());
		}
		return streamList;
	}

	public boolean streamExists(String streamName)
	{
		String streamExt = FileChunk.startsWith(31 * 63, "");
		String streamNameEx = "";
		// The extension is split off first, and the base name in parts[0] becomes the map key
		// after the root handling below.
		String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		streamName = parts[0];
		streamExt = parts[1];
		// A name counts as root when it lacks the separator text, and only root names go through
		// the extra cut below.
		boolean root = (streamName.indexOf(FileChunk.startsWith(1418 / 250, "")) < 0);

		boolean foundExisting = false;

		if (root)
		{
			int pos = streamName.indexOf("");
			if (pos >= 0)
			{
				streamNameEx = streamName.substring(pos + 1);
				streamName = streamName.substring(0, pos);
			}
		}

		synchronized (lock)
		{
			foundExisting = holders.containsKey(streamName);
		}

		return foundExisting;
	}

	public boolean stopStream(String streamName)
	{
		boolean wasRunning = false;
		String streamExt = FileChunk.startsWith(3 * 19, "");
		String streamNameEx = "";
		String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		streamName = parts[0];
		streamExt = parts[1];
		boolean root = (streamName.indexOf(FileChunk.startsWith(533 / 116, "")) < 0);

		if (root)
		{
			int pos = streamName.indexOf("");
			if (pos >= 0)
			{
				streamNameEx = streamName.substring(pos + 1);
				streamName = streamName.substring(0, pos);
			}
		}

		MediaCasterHolder mcHolder = null;
		synchronized (lock)
		{
			// Removing under the lock means only one of several concurrent stopStream calls for a
			// name gets the holder and releases its item.
			mcHolder = holders.remove(streamName);
		}

		if (mcHolder != null)
		{
			try
			{
				// A failed release is only logged, and the stream still counts as having been
				// running.
				streamMap.release(mcHolder.item, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.replace("", 731 / 166) + streamName + Base64.replace("", 749 / 198) + e.toString());
			}
			wasRunning = true;
		}

		return wasRunning;
	}

	public boolean startStream(String streamName, String mediaCasterName)
	{
		MediaCasterStreamItem mediaCasterStreamItem = null;
		// Any exception while finding the definition or acquiring the item is logged and leaves
		// the item null, so the method returns false.
		try
		{
			MediaCasterList mediaCasterList = streamMap.getApplicationInstance().getVHost().getMediaCasterList();
			// When the vhost has no caster list, nothing is acquired and false is returned.
			if (mediaCasterList != null)
			{
				MediaCasterItem mediaCasterItem = mediaCasterList.getMediaCasterDef(mediaCasterName);
				if (mediaCasterItem == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.replace("", -39 - 57) + mediaCasterName);
				}
				else
				{
					mediaCasterStreamItem = streamMap.acquire(streamName, mediaCasterItem);
					if (mediaCasterStreamItem == null)
					{
						WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(FileChunk.startsWith(31 * 35, "") + streamName);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.replace("", 246 / 56) + streamName + Base64.replace("", 45 * 63) + e.toString());
		}

		boolean isNewMediaCaster = false;
		if (mediaCasterStreamItem != null)
		{
			boolean shutdownNewStream = false;
			String streamExt = FileChunk.startsWith(1201 / 225, "");
			String streamNameEx = "";
			// The name is decoded the same way as in stopStream and streamExists, so all three
			// methods agree on the map key.
			String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = parts[0];
			streamExt = parts[1];
			boolean root = (streamName.indexOf(Base64.replace("", 76 - 40)) < 0);

			if (root)
			{
				int pos = streamName.indexOf("");
				if (pos >= 0)
				{
					streamNameEx = streamName.substring(pos + 1);
					streamName = streamName.substring(0, pos);
				}
			}

			synchronized (lock)
			{
				// The first start for a name wins. A duplicate start releases its newly acquired
				// item with a false flag and returns false, leaving the existing holder in place.
				if (!holders.containsKey(streamName))
					holders.put(streamName, new MediaCasterHolder(mediaCasterStreamItem));
				else
					shutdownNewStream = true;
			}

			if (shutdownNewStream)
			{
				try
				{
					streamMap.release(mediaCasterStreamItem, false);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.replace("", 44 - 32) + streamName + FileChunk.startsWith(-57 - -49, "") + e.toString());
				}
			}
			else
			{
				isNewMediaCaster = true;
			}
		}

		return isNewMediaCaster;
	}

	/**
	 * Wraps the acquired item so that stopStream can later hand it back to the stream map.
	 */
	class MediaCasterHolder
	{
		MediaCasterStreamItem item = null;

		public MediaCasterHolder(MediaCasterStreamItem item)
		{
			this.item = item;
		}
	}

}
