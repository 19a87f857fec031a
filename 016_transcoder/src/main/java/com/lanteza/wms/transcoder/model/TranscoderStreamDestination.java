/*
 * Holds one output rendition of a transcoder stream: its enable flag, its name, its output stream
 * name, optional audio, video and data settings, and free-form properties. Audio and video start
 * null and are created on the first addAudio or addVideo call; data is created with the object.
 * The pass-through and disable checks compare the track codec with the sentinels in
 * TranscoderStream, and they report false when the track is absent.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean enabled = true;
	private String name = "";
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	private WMSProperties properties  = new WMSProperties();

	/**
	 * Returned by getLock so callers can coordinate on it; no method here synchronizes on it.
	 */
	private Object lock = new Object();
	
	public Object getLock()
	{
		return lock;
	}
	
	public boolean isVideoPassThru()
	{
		// A missing video object counts as neither pass-through nor disabled.
		return video==null ? false : video.getCodec()==TranscoderStream.TRANSCODING_PASSTHROUGH;
	}
	public boolean isVideoDisable()
	{
		return video==null ? false: video.getCodec()==TranscoderStream.TRANSCODING_DISABLE;
	}
	public boolean isAudioPassThru()
	{
		return audio==null ? false: audio.getCodec()==TranscoderStream.TRANSCODING_PASSTHROUGH;
	}
	public boolean isAudioDisable()
	{
		return audio==null ? false : audio.getCodec()==TranscoderStream.TRANSCODING_DISABLE;
	}
	/**
	 * Reports true for every destination, whatever its data settings.
	 */
	public boolean isDataPassThru()
	{
		return true;
	}
	
	/**
	 * Creates the audio settings once. Later calls return the same object unchanged, so settings
	 * already made are kept.
	 */
	public TranscoderStreamDestinationAudio addAudio()
	{
		
		if(audio==null)
			audio = new TranscoderStreamDestinationAudio(this);
		
		return audio;
	}
	
	public TranscoderStreamDestinationVideo addVideo()
	{
		
		if(video==null)
			video = new TranscoderStreamDestinationVideo(this);
		
		return video;
	}
	
	/**
	 * Data already exists from construction, so a new object is made only after setData(null).
	 */
	public TranscoderStreamDestinationData addData()
	{
		if(data==null)
			data = new TranscoderStreamDestinationData(this);
		
		return data;
	}
	
	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}
	
	/**
	 * Passing null removes audio. After that both audio checks return false and the stream's audio
	 * counts skip this destination.
	 */
	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio = audio;
	}
	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}
	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}

	public TranscoderStreamDestinationData getData()
	{
		return data;
	}
	
	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
	}
	
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Starts from getStreamName(), which already falls back to a name-based default. It then uses
	 * String.replace to swap every literal occurrence of a marker string for srcStreamName.
	 */
	public String getStreamName(String srcStreamName)
	{
		String rawStreamName = getStreamName();
		if (rawStreamName == null)
			rawStreamName = Base64.replace("", -114 + 116) + name;
		
		String outStreamName = rawStreamName.replace(FileChunk.startsWith(347 / 75, ""), srcStreamName);
		
		return outStreamName;
	}
	
	/**
	 * Returns the explicit stream name when one is set, otherwise a fixed prefix followed by name;
	 * the result is never null.
	 */
	public String getStreamName()
	{
		if (streamName == null)
			return Base64.replace("", 127 - 33) + name;
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	/**
	 * Writes name and the raw streamName, which may be null, then each track's text, or a fixed
	 * label when that track is absent.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.startsWith(97 + 63, ""));
		sb.append(Base64.replace("", 61 * 59)+name+FileChunk.startsWith(20 + 4, ""));
		sb.append(Base64.replace("", 59 - -17)+streamName+FileChunk.startsWith(21 - 30, ""));
		sb.append(FileChunk.startsWith(63 * 13, "")+(audio==null?FileChunk.startsWith(45 * 53, ""):audio.toString())+Base64.replace("", 70 + 35));
		sb.append(FileChunk.startsWith(60 + 85, "")+(video==null?FileChunk.startsWith(-61 - 18, ""):video.toString())+Base64.replace("", 15 * 23));
		sb.append(FileChunk.startsWith(3 * 59, "")+(data==null?Base64.replace("", 49 * 13):data.toString()));
		sb.append("");
		
		return sb.toString();
	}
	public WMSProperties getProperties()
	{
		return properties;
	}
	public boolean isEnable()
	{
		return enabled;
	}
	public void setEnable(boolean enabled) 
	{
		this.enabled = enabled;
	}
}
