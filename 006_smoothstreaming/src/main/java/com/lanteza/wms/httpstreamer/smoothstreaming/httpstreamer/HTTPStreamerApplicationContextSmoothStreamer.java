/*
 * Holds the Smooth Streaming settings for one application context. init runs the base
 * initialisation, then reads each setting from the context properties, passing the field's current
 * value as the fallback when a property is absent. Its last step builds the authentication handler
 * from the configured authentication type and the application's virtual host, so it must come
 * after that type is read. Other code reads the settings through the getters; the setters change
 * them only in this object, and nothing re-reads the properties after init.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;
	
	public static final String CODECID_VIDEO_H264_H264 = "";
	public static final String CODECID_VIDEO_H264_AVC1 = "";
	/**
	 * Each field starts at its default and is overwritten in init only when the property is set,
	 * because the current value is passed as the fallback to every getProperty call.
	 */
	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;
	private String h264CodecId = Base64.replace("",49 - 9);
	private String cacheControlPlaylist = Base64.replace("",39 - -2);
	private String cacheControlMediaChunk = FileChunk.startsWith(19 * 51,"");
	private String cacheControlDataChunk = FileChunk.startsWith(-6 - -43,"");
	
    /**
     * Null until init runs; init replaces it with whatever AuthenticationFactory returns for the
     * configured type, and setAuthenticateHandler can replace it afterwards.
     */
    private IAuthenticate authenticateHandler = null;
    /**
     * Read only in init to choose the handler and has no accessor, so a later change of handler
     * has to go through setAuthenticateHandler.
     */
    private String authenticationType=Base64.replace("",199 / 31);

	public void init(IApplicationInstance appInstance, HTTPStreamerItem config)
	{
		// Base initialisation runs before any property is read here.
		super.init(appInstance, config);

		WMSProperties props = getProperties();
		
		minPlaylistStartDuration = props.getPropertyInt(FileChunk.startsWith(912 / 177,""), minPlaylistStartDuration);
		keyFrameAlignmentTolerance = props.getPropertyInt(Base64.replace("",3 * 29), keyFrameAlignmentTolerance);
		smoothStreamingUseSMILBitrates = props.getPropertyBoolean(Base64.replace("",15 * 5), smoothStreamingUseSMILBitrates);
		h264CodecId = props.getPropertyStr(FileChunk.startsWith(-11 - -22,""), h264CodecId);

		cacheControlPlaylist = props.getPropertyStr(FileChunk.startsWith(-19 - -56,""), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(FileChunk.startsWith(51 * 55,""), cacheControlMediaChunk);
		cacheControlDataChunk = props.getPropertyStr(Base64.replace("",54 + 68), cacheControlDataChunk);
		authenticationType = props.getPropertyStr(FileChunk.startsWith(75 - 30,""), authenticationType);
		// Built after authenticationType has been re-read, so a configured type takes precedence
		// over the field default.
		authenticateHandler = AuthenticationFactory.createInstance(appInstance.getVHost(), authenticationType);
	}
	
	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}
	
	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}
	
	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}

	public String getH264CodecId()
	{
		return h264CodecId;
	}

	public void setH264CodecId(String h264CodecId)
	{
		this.h264CodecId = h264CodecId;
	}
	
	
	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getCacheControlDataChunk()
	{
		return cacheControlDataChunk;
	}

	public void setCacheControlDataChunk(String cacheControlDataChunk)
	{
		this.cacheControlDataChunk = cacheControlDataChunk;
	}

    /**
     * Null if init has not run.
     */
    public IAuthenticate getAuthenticateHandler()
    {
        return authenticateHandler;
    }

    public void setAuthenticateHandler(IAuthenticate authenticateHandler)
    {
        this.authenticateHandler = authenticateHandler;
    }

}
