/*
 * One HLS HTTP session that caches VOD indexes by stream and play range, tracks the playback
 * position from the chunks it serves, and forwards create and destroy events to the module
 * functions. The indexes map is guarded by its own monitor, while position updates use the base
 * class's lock. Shutdown empties the cache, closes each index, and then shuts down the base
 * session.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionCupertino()
	{
		super();
		// The same connection type, protocol and timeout are set for every new session.
		connectionHolder.setConnectionType(2);
		setSessionProtocol(1);
		setSessionTimeout(40000);
	}

	public void shutdown()
	{
		// Copy and clear under the monitor, then close outside it, so slow close calls never hold
		// up getIndex callers.
		List<IHTTPStreamerCupertinoIndex> list = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized(indexes)
		{
			list.addAll(indexes.values());
			indexes.clear();
		}
		for(IHTTPStreamerCupertinoIndex index : list)
			index.close();

		super.shutdown();
	}

	// a SMIL source exists when its media list can be parsed
	public static boolean doesFileExist(IHTTPStreamerApplicationContext appContext, String streamName, String streamExt, String resolvedName, IHTTPStreamerSession httpSession)
	{
		return MediaListUtils.parseMediaList(appContext.getAppInstance(), resolvedName, streamExt, httpSession) != null;
	}

	public IHTTPStreamerCupertinoIndex getIndex(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String resolvedName, long playStart, long playDuration)
	{
		// The key joins name, start and duration with "|", for example "clip|0|30000". Any
		// different range builds a separate index.
		String key = streamName + "|" + playStart + "|" + playDuration;
		IHTTPStreamerCupertinoIndex index = null;
		synchronized(indexes)
		{
			index = indexes.get(key);
			if (index != null)
				return index;

			try
			{
				IApplicationInstance appInstance = appContext.getAppInstance();
				// Content type 2 selects the playlist index; any other type indexes a single file.
				if (appInstance.getMediaReaderContentType(streamExt) == 2)
					index = new HTTPStreamerCupertinoIndexPlaylist();
				else
					index = new HTTPStreamerCupertinoIndexFile();
				// The index is cached only after init, open and indexFile all succeed. All of this
				// runs inside the lock, so concurrent callers for the same key wait instead of
				// building it twice.
				index.init(appContext, httpSession, streamName, streamExt, resolvedName, playStart, playDuration);
				index.open();
				index.indexFile(httpSession);
				indexes.put(key, index);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerSessionCupertino.getIndex: " + e.toString());
				// A failed build is closed and null is returned. Nothing is cached, so the next
				// request tries again.
				if (index != null)
					index.close();
				index = null;
			}
		}
		return index;
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				// Position becomes the chunk's end: start 60000 plus duration 10000 gives 70000.
				setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}
		}
	}

	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				// When a chunk does not follow the previous one, the position first jumps to its
				// start, then moves on to its end. The first chunk (lastChunkIndex -1) skips this
				// check.
				if (lastChunkIndex >= 0 && chunk.getChunkIndex() != lastChunkIndex + 1)
					setStreamPosition(chunk.getStartTimecode());
				lastChunkIndex = chunk.getChunkIndex();
				setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}
		}
	}

	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)httpSession);
	}
}
