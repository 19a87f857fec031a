/*
 * Represents one Smooth Streaming HTTP session and owns the index objects built for it, kept in a
 * map keyed by a string id and guarded by locking on that map. getIndex builds an index lazily on
 * first request, choosing a playlist or file implementation from the stream's media reader content
 * type, and caches it only if init, open and indexFile all succeed. shutdown closes every cached
 * index before the base shutdown and, for validated sessions, writes a disconnect log entry. The
 * session also carries an optional live playlist reference and forwards create and destroy
 * notifications to the application's module functions.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{

	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
	private SmoothStreamingLivePlaylist livePlaylist = null;

	public HTTPStreamerSessionSmoothStreamer()
	{
		super();
		// Passes fixed connection type, session protocol and session timeout values to the base
		// class for this session type.
		connectionHolder.setConnectionType(3);
		this.setSessionProtocol(0);
		setSessionTimeout(50000);
	}
	
	/**
	 * Copies and clears the map under the lock, then closes each index outside it, so a slow close
	 * does not block getIndex or containsIndex; any getIndex call after the clear builds a fresh
	 * index.
	 */
	private final void closeAllIndexes()
	{
		List<IHTTPStreamerSmoothStreamerIndex> tmpIndexes = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		synchronized(indexes)
		{
			tmpIndexes.addAll(indexes.values());
			indexes.clear();
		}
		
		for(IHTTPStreamerSmoothStreamerIndex index : tmpIndexes)
		{
			index.close();
		}
	}

	public void shutdown()
	{
		// Indexes are closed before the base shutdown runs.
		closeAllIndexes();	
    	super.shutdown();
    	
		// Only validated sessions log a disconnect; updateLoggingValues sets the global log values
		// for the entry, and clearLoggingValues runs after it.
		if (this.isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(this.getAppInstance()).info(null, null, Base64.replace("", 5+53), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String sessionId)
	{
		synchronized(indexes)
		{
			return indexes.containsKey(sessionId);
		}
	}

	/**
	 * Returns the cached index for sessionId or builds one; null means creation failed. Lookup and
	 * creation both happen inside the lock, so two concurrent requests for the same id cannot
	 * build two indexes, but building one index also holds up lookups for other ids in this
	 * session.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamName, String sessionId, long startOffset, long endOffset)
	{
		IApplicationInstance appInstance = appContext.getAppInstance();
		IHTTPStreamerSmoothStreamerIndex index = null;
		
		synchronized(indexes)
		{
			index = indexes.get(sessionId);
			if(index==null)
			{
				boolean isOK = false;
				try
				{
					int contentType = appInstance.getMediaReaderContentType(streamName);
	
					// content type 2 is a playlist (SMIL) source
					if (contentType == 2)
						index = new HTTPStreamerSmoothStreamerIndexPlaylist();
					else
						index = new HTTPStreamerSmoothStreamerIndexFile();
					
					// The index is stored only after all three steps succeed, so a failure at any
					// step leaves no map entry and the next call for the same id tries again.
					index.init(httpSession, appContext, streamName, sessionId,startOffset, endOffset);
					index.open();
					index.indexFile();
					indexes.put(sessionId, index);
					isOK = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(Base64.replace("", 2+68)+e.toString());
					e.printStackTrace();
				}

				// On failure the partly built index is closed, errors from close are ignored, and
				// null is returned.
				if(!isOK)
				{
					try
					{
						if(index!=null)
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
		// Adds the protocol label on top of the values set by the base class.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(19*23, ""), "http (smooth)");	
	}
	
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
    public void logLiveFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList packetList)
    {
    }  
    
    public void logVODFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList packetList)
    {
    }

	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}

	
	/**
	 * Both notify methods require the session argument to be a HTTPStreamerSessionSmoothStreamer;
	 * any other type makes the cast throw ClassCastException.
	 */
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)httpSession);
	}

}
