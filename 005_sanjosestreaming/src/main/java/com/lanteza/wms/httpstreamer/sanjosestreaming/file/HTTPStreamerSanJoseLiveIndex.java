/*
 * Live form of the index. init builds a disconnected media stream bound to the session; when the
 * extension's reader content type is 2, it also parses the media list into one entry per
 * rendition. Entries are kept both in a map keyed by bitrate text, for lookups, and in a list that
 * keeps parse order. Both are changed under the map's monitor, and readers copy the list under it.
 * The file-reading methods of the on-demand index are empty here or return null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keys are the bitrate as decimal text, so 800000 maps to "800000". A second rendition with
	 * the same bitrate replaces the first in the map, but both stay in order.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();

	public HTTPStreamerSanJoseLiveIndex()
	{
		super();
	}

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String protocol, String streamExt, String streamName, long playStart, long playDuration)
	{
		super.init(appContext, httpStreamerSession, protocol, streamExt, streamName, playStart, playDuration);
		
		MediaStreamMap streams = appInstance.getStreams();
		
		// Gives the index a MediaStreamDisconnected, initialised with an empty property set and
		// tied to the session, so getStream returns non-null for this index.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0, -1, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);

		int mediaReaderContentType = appInstance.getMediaReaderContentType(streamExt);
		// Only content type 2 triggers playlist parsing; for any other type the index stays empty.
		if (mediaReaderContentType == 2)
			indexPlaylist();
	}

	public void indexPlaylist()
	{
		// Joins the application name, instance name, extension and stream name; used only in log
		// messages.
		String streamID = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			// A media list that fails to parse is logged as a warning and leaves the index empty.
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.startsWith(965/148, "")+streamID+Base64.replace("", 29*27));
				return;
			}
			
    		// Only the first segment's renditions are indexed.
    		MediaListSegment mediaListSegment = mediaList.getFirstSegment();
    		if (mediaListSegment != null)
    		{
    			List<MediaListRendition> renditions = mediaListSegment.getRenditions();
    			if (renditions.size() <= 0)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.replace("", 91-(50+31))+streamID+Base64.replace("", 5*23));
    				return;
    			}

    			Iterator<MediaListRendition> iter = renditions.iterator();
    			while(iter.hasNext())
    			{
    	    		MediaListRendition rendition = iter.next();

	    		    // Skips renditions flagged audio-only and any whose type is not 9.
	    		    if (rendition.isWowzaAudioOnly())
	    		    	continue;

	    		    if (rendition.getType() != 9)
	    		    	continue;

    		        String renditionStreamName = rendition.getName();
	    		    long mlrBitrate = rendition.getBitrateTotal();
	    		        
	    		    HTTPStreamerSanJoseLiveIndexItem item = new HTTPStreamerSanJoseLiveIndexItem(this);
	    		    item.setStreamName(renditionStreamName);
	    		    item.setBitrate(mlrBitrate);
	    				
	    		    // The map and the list are updated together under one monitor, so
	    		    // snapshotItems never sees an entry in one without the other.
	    		    synchronized(items)
	    		    {
	    		    	items.put(mlrBitrate + "", item);
	    		    	order.add(item);
	    		    }
    			}
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.startsWith(23*17, "")+streamID+FileChunk.startsWith(207/33, ""));
    		}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.replace("", 931/194)+streamID+Base64.replace("", 387/104)+e.toString());
		}
	}

	/**
	 * Names exactly as stored, in parse order.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> list = new ArrayList<String>();

		List<HTTPStreamerSanJoseLiveIndexItem> items = snapshotItems();
		Iterator<HTTPStreamerSanJoseLiveIndexItem> iter = items.iterator();
		while(iter.hasNext())
		{
			HTTPStreamerSanJoseLiveIndexItem item = iter.next();
			list.add(item.getStreamName());
		}

		return list;
	}

	/**
	 * Each name goes through adjustStreamName and null results are dropped, so this list can be
	 * shorter than the one from getBitrates.
	 */
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();

		List<HTTPStreamerSanJoseLiveIndexItem> items = snapshotItems();
		Iterator<HTTPStreamerSanJoseLiveIndexItem> iter = items.iterator();
		while(iter.hasNext())
		{
			HTTPStreamerSanJoseLiveIndexItem item = iter.next();
			String adjustedStreamName = adjustStreamName(item.getStreamName());
			if (adjustedStreamName != null)
				list.add(adjustedStreamName);
		}

		return list;
	}

	/**
	 * Copies the order list under the lock so callers can iterate while indexPlaylist adds
	 * entries.
	 */
	private final List<HTTPStreamerSanJoseLiveIndexItem> snapshotItems()
	{
		List<HTTPStreamerSanJoseLiveIndexItem> list = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
		
		synchronized(items)
		{
			list.addAll(order);
		}
		
		return list;
	}
	
	public List<Long> getBitrates()
	{
		List<Long> list = new ArrayList<Long>();
		List<HTTPStreamerSanJoseLiveIndexItem> items = snapshotItems();
		Iterator<HTTPStreamerSanJoseLiveIndexItem> iter = items.iterator();
		while(iter.hasNext())
		{
			HTTPStreamerSanJoseLiveIndexItem item = iter.next();
			list.add(new Long(item.getBitrate()));
		}
		return list;
	}

	/**
	 * Needs the exact key text: "800000" matches, "800k" gives null. It also gives null when
	 * adjustStreamName returns null.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerSanJoseLiveIndexItem item = null;
		
		synchronized(items)
		{
			item = items.get(bitrateStr);
		}
		
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		
		return streamName;
	}

	/**
	 * No file is indexed for a live stream, so indexFile, close and open do nothing.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
	}

	public void close()
	{

	}

	public void open()
	{
	}

	/**
	 * Live chunks are not produced here; this and the two methods below always return null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int contentIndex, long fileSequence)
	{
		return null;
	}

	public String getPlaylistStr()
	{
		return null;
	}

	public byte[] getABSTData(String streamName)
	{
		return null;
	}
}
