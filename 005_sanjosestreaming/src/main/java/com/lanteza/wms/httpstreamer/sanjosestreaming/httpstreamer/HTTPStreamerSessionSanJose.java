/*
 * Tracks one HTTP streaming client session: it caches the index objects it opens per file name,
 * records playback position from the chunks it serves, and remembers which file names have had
 * their first request of one kind. Indexes are built on demand by getIndexLive or getIndex and
 * shared under a lock on the map. shutdown closes all of them before the base shutdown runs. Chunk
 * logging moves the stream position under the base class lock, and a break in VOD chunk order is
 * logged as a seek. The notify methods pass session creation and destruction to the application's
 * module functions.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * Index of the last VOD chunk logged; -1 means none yet, so the first chunk is never treated
	 * as a seek.
	 */
	private long lastChunkIndex = -1;
	/**
	 * File names already recorded by addFirstABSTRequest; a name's absence means its next request
	 * counts as the first.
	 */
	private Set<String> firstABSTRequests = new HashSet<String>();

	public HTTPStreamerSessionSanJose()
	{
		super();
		
		// connection type and session protocol identifiers for this session kind
		connectionHolder.setConnectionType(4);
		
		setSessionProtocol(2);
		setSessionTimeout(20000);
	}
	
	/**
	 * The indexes are copied out and the map is cleared inside the lock, then closed outside it,
	 * so the close calls never hold the map lock and a later lookup cannot be handed a closed
	 * index from the map.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerSanJoseIndex> list = new ArrayList<IHTTPStreamerSanJoseIndex>();
		synchronized(indexes)
		{
			list.addAll(indexes.values());
			indexes.clear();
		}
		
		for(IHTTPStreamerSanJoseIndex index : list)
			index.close();
	}
	
	public void shutdown()
	{
		closeIndexes();
		
		super.shutdown();		

		// Disconnect is logged only for validated sessions; the logging values are filled in just
		// before the entry and cleared right after it.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.replace("", 49 * 3), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String indexKey)
	{
		synchronized(indexes)
		{
			return indexes.containsKey(indexKey);
		}
	}
	
	/**
	 * Builds, opens and indexes a live index for fileName with bitrate 0 and start timecode -1.
	 * Any exception is logged as a warning, the partly built index is closed with close errors
	 * ignored, and null is returned. On success the index is returned but not cached; caching is
	 * left to getIndexLive.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession session, String appName, String appInstance, String fileName)
	{
		IHTTPStreamerSanJoseIndex index = null;
		boolean isValid = false;
		
		try
		{
			index = new HTTPStreamerSanJoseLiveIndex();
			index.init(appCtx, session, appName, appInstance, fileName, 0L, -1L);
			index.open();
			index.indexFile(session);
			isValid = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.replace("", 21 * 33)+e.toString());
		}
		
		if (!isValid)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch(Exception e)
			{
			}
			
			index = null;
		}
		
		return index;
	}
	
	/**
	 * Returns the cached live index for fileName, creating it under the map lock if absent. A
	 * failed creation is not stored, so the next call tries again. Because creation runs inside
	 * the lock, other callers of any index method that locks the map wait for it.
	 */
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession session, String appName, String appInstance, String fileName)
	{
		IHTTPStreamerSanJoseIndex index = null;
		synchronized(indexes)
		{
			index = indexes.get(fileName);
			if (index == null)
			{
				index = createIndexLive(appCtx, session, appName, appInstance, fileName);
				if (index != null)
					indexes.put(fileName, index);
			}
		}
		
		return index;
	}
	
	/**
	 * Same lookup-or-create pattern for non-live indexes, using the given bitrate and start
	 * timecode. The cache key is fileName alone, so a later call for the same file with a
	 * different bitrate or timecode gets the first index unchanged.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession session, String appName, String appInstance, String fileName, long bitrate, long startTimecode)
	{
		IHTTPStreamerSanJoseIndex index = null;

		appCtx.getAppInstance();
		
		synchronized(indexes)
		{
			index = indexes.get(fileName);
			if (index == null)
			{
				boolean isValid = false;
				
				try
				{
					index = new HTTPStreamerSanJoseIndex();
					index.init(appCtx, session, appName, appInstance, fileName, bitrate, startTimecode);
					index.open();
					index.indexFile(session);
					indexes.put(fileName, index);
					isValid = true;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(FileChunk.startsWith(-23 - -35, "")+e.toString());
				}
				
				if (!isValid)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch(Exception e)
					{
					}
					
					index = null;
				}
			}
		}
		
		return index;
	}
	
	

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(1354 / 232, ""), "http (sanjose)");
	}
	
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	
	/**
	 * Moves the stream position to the chunk's end, start timecode plus duration; a null chunk is
	 * ignored.
	 */
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				this.setStreamPosition(chunk.getStartTimecode()+chunk.getDuration());
			}
		}
	}
	
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long startTimecode = chunk.getStartTimecode();
				long duration = chunk.getDuration();
				
				// Example: after chunk 5, chunk 6 continues normally, but chunk 9 (or 3) breaks
				// the sequence, so the position first jumps to that chunk's start and a seek is
				// logged, then advances to its end below.
				if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex + 1)
				{
					setStreamPosition(startTimecode);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(-36 - 48, ""), "seek", 200, stream.getName());
				}
				lastChunkIndex = chunkIndex;
				
				this.setStreamPosition(startTimecode + duration);
			}
		}
	}
	
	/**
	 * Returns true until addFirstABSTRequest has been called for this file name.
	 */
	public boolean isFirstABSTRequest(String fileName)
	{
		synchronized(firstABSTRequests)
		{
			return !firstABSTRequests.contains(fileName);
		}
	}
	
	public void addFirstABSTRequest(String fileName)
	{
		synchronized(firstABSTRequests)
		{
			firstABSTRequests.add(fileName);
		}
	}
	
	/**
	 * The cast expects the session passed in to be of this class; any other IHTTPStreamerSession
	 * type throws ClassCastException.
	 */
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose) httpSession);
	}
}
