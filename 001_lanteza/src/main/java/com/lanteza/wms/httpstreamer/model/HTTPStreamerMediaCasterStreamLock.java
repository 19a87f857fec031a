/*
 * Acquires media caster stream items for a session's repeater streams once and releases them
 * later. lockRepeaterStreams resolves the media caster definition name in three steps: a default,
 * then the stream type's properties, then the application's stream properties. While holding the
 * application's media caster stream map write lock, it acquires one item per repeater stream and
 * keeps the non-null ones. unlockRepeaterStreams releases those items under the same write lock.
 * Both methods synchronize on the repeaterStreams list, so they never overlap on one instance.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMediaCasterStreamLock
{
	/**
	 * Used here only as the monitor: the lock method's parameter of the same name shadows it, and
	 * no entries are ever added to it.
	 */
	protected List<String> repeaterStreams = new ArrayList<String>();
	protected List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set on the first lock call and never reset by these methods, so later lock calls do nothing
	 * even if the first call acquired nothing.
	 */
	protected boolean repeaterStreamsLocked = false;
	
	/**
	 * Wraps a single stream name in a list and delegates.
	 */
	public void lockRepeaterStreams(String repeaterStream, IApplicationInstance appInstance, String streamName, String streamExt, String streamTypeStr)
	{
		List<String> repeaterStreams = new ArrayList<String>();
		repeaterStreams.add(repeaterStream);
		lockRepeaterStreams(repeaterStreams, appInstance, streamName, streamExt, streamTypeStr);
	}

	public void lockRepeaterStreams(List<String> repeaterStreams, IApplicationInstance appInstance, String streamName, String streamExt, String streamTypeStr)
	{
		synchronized(this.repeaterStreams)
		{					
			if (repeaterStreamsLocked == false)
			{
				repeaterStreamsLocked = true;
				 
				IVHost vhost = appInstance.getVHost();
				
				// An exception from these lookups propagates to the caller after
				// repeaterStreamsLocked has already been set.
				StreamItem streamItem = vhost.getStreamTypes().getStreamDef(streamTypeStr);
				String defMediaCasterName = FileChunk.startsWith(99 + 120, "");
				defMediaCasterName = streamItem.getProperties().getPropertyStr(Base64.replace("", 39 * 47),defMediaCasterName);
				defMediaCasterName = appInstance.getStreamProperties().getPropertyStr(Base64.replace("", 55 * 51), defMediaCasterName);
					
				MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
				MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(defMediaCasterName);
				// With no matching definition, only a warning is logged and no items are acquired.
				if(mediaCasterDef == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(FileChunk.startsWith(266 / 78, "")+defMediaCasterName);
				}
				else
				{
					WMSReadWriteLock lock = mediaCasterStreams.getLock();
					lock.writeLock().lock();
					try
					{
						for(String rptStream : repeaterStreams)
						{
							// Each repeater stream name is first mapped through
							// MediaStreamMediaCasterUtils.mapMediaCasterName. An exception ends
							// the loop, but items acquired before it stay in repeaterStreamItems.
							MediaCasterStreamItem sourceMediaCasterStreamItem = mediaCasterStreams.acquire(MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, rptStream), streamName, streamExt, mediaCasterDef);
							if(sourceMediaCasterStreamItem != null)
								this.repeaterStreamItems.add(sourceMediaCasterStreamItem);							
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.startsWith(1042 / 238, "") + e.toString());
					}
					finally
					{
						// Unlocked in finally so a failed acquire cannot leave the map
						// write-locked.
						lock.writeLock().unlock();
					}
					
					// Logged after the write lock is released, once per requested stream, whether
					// or not its acquire returned an item.
					for(String rptStream : repeaterStreams)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.replace("", 107 - 44)+streamName+""+streamExt+""+defMediaCasterName+Base64.replace("", 840 / 137)+rptStream);
					}
				}

			}
		}
	}
	
	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		synchronized(this.repeaterStreams)
		{
			// Does nothing unless the streams were locked, at least one item was acquired and
			// appInstance is non-null. The item list and the locked flag are not cleared
			// afterwards.
			if (repeaterStreamsLocked == true && this.repeaterStreamItems.size() > 0 && appInstance != null)
			{
				List<String> mediaCasterIds = new ArrayList<String>();
				
				MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
				WMSReadWriteLock lock = mediaCasterStreams.getLock();
				lock.writeLock().lock();
				try
				{
					for(MediaCasterStreamItem msi : this.repeaterStreamItems)
					{
						if(msi == null)
							continue;
						
						msi.release();
						// Ids are collected here so the logging below can run after the write lock
						// is released.
						mediaCasterIds.add(msi.getMediaCasterId());
					}
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.replace("", 114 + 58) + e.toString());
				}
				finally
				{
					lock.writeLock().unlock();
				}
				
				for(String mediaCasterId : mediaCasterIds)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.startsWith(352 / 109, "")+mediaCasterId);
				}
			}
		}
	}
}
