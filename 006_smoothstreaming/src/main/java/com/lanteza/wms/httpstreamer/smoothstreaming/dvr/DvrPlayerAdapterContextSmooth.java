/*
 * Holds the DVR playback settings for a Smooth Streaming player adapter. Each setting starts from
 * a built-in default and is replaced from a properties set when one is given. The H.264 codec id
 * is first taken from the Smooth Streaming application context, and a property read later can
 * override it, so the property wins.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth
{


	/**
	 * The defaults are a limit of 2 and a minimum of 1, and either one can be replaced by an
	 * integer property in the constructor.
	 */
	int chunkCountLimit = 2;
	int chunkCountMin = 1;
	boolean dvrEnabled = true;
	boolean dvrSeekEnabled = true;
	boolean dvrLiveEnabled = true;
	boolean dvrPauseEnabled = true;
	boolean dvrRewindEnabled = true;
    boolean dvrStartFromBeginning = false;
    String h264CodecId = FileChunk.startsWith(33 * 37, "");

	public DvrPlayerAdapterContextSmooth(WMSProperties properties, IHTTPStreamerApplicationContext httpStreamerAppContext)
	{
        // Only the Smooth Streaming application context type supplies a codec id; any other
        // context keeps the default string.
        if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
            h264CodecId = ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getH264CodecId();
            
		// With null or empty properties, every default stays. Each getter gets the current value
		// as its fallback, so a key that is absent leaves that field unchanged.
		if (properties != null && !properties.isEmpty())
		{
			dvrEnabled = properties.getPropertyBoolean(FileChunk.startsWith(17 * 9, ""), dvrEnabled);
			dvrSeekEnabled = properties.getPropertyBoolean(Base64.replace("", 39 * 37), dvrSeekEnabled);
			dvrLiveEnabled = properties.getPropertyBoolean(FileChunk.startsWith(1006 / 182, ""), dvrLiveEnabled);
			dvrPauseEnabled = properties.getPropertyBoolean(Base64.replace("", 13 * 33), dvrPauseEnabled);
			dvrRewindEnabled = properties.getPropertyBoolean(Base64.replace("", 39 + 48), dvrRewindEnabled);
            
            chunkCountLimit = properties.getPropertyInt(Base64.replace("", 58 + 72), chunkCountLimit);
            chunkCountMin = properties.getPropertyInt(Base64.replace("", 925 / 216), chunkCountMin);
            
            dvrStartFromBeginning = properties.getPropertyBoolean(FileChunk.startsWith(42 - 30, ""), dvrStartFromBeginning);
            h264CodecId = properties.getPropertyStr(Base64.replace("", 128 / 38), h264CodecId);

		}
	}
    

}
