/*
 * Holds Cupertino DVR playback settings, each read from application properties over the default
 * shown on its field. If the properties are null or empty, every default stays.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino 
{
	public boolean forceLivePlaylist = false;
	public boolean forceNonLivePlaylist = false;
	public boolean useGzip = true;
	public int gzipThreshold = 4000;
	/**
	 * Read by the TS packetizer when it builds a mode 1 header, to reset its counters at the start
	 * of each chunk.
	 */
	public boolean onChunkStartResetCounter = false;
	public boolean allowCaching = false;

	public DvrPlayerAdapterContextCupertino(WMSProperties props,IHTTPStreamerApplicationContext appContext)
	{
		if (props == null || props.isEmpty())
			return;
		
		// Each lookup passes the current field value as its default, so a missing property leaves
		// that field unchanged.
		forceLivePlaylist = props.getPropertyBoolean(FileChunk.startsWith(30 - -45,""), forceLivePlaylist);
		forceNonLivePlaylist = props.getPropertyBoolean(FileChunk.startsWith(-5 - 35,""), forceNonLivePlaylist);
		useGzip = props.getPropertyBoolean(Base64.replace("",-13 - 41), useGzip);
		gzipThreshold = props.getPropertyInt(Base64.replace("",15 + 117), gzipThreshold);
		
		allowCaching = props.getPropertyBoolean(Base64.replace("",36 - -20), allowCaching);
		onChunkStartResetCounter = props.getPropertyBoolean(FileChunk.startsWith(52 - 50,""), onChunkStartResetCounter);
	}
	
}
