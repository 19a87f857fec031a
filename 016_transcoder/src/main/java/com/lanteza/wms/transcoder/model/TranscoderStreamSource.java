/*
 * Bundles the audio, video and data parts of a transcoder stream source with a property set and a
 * stop-logging flag. Each part is built with the object and never replaced, so the getters return
 * the same instances every time; init passes the stream to audio, video and data in that order.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamSource
{
	private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
	private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
	private TranscoderStreamSourceData data = new TranscoderStreamSourceData();
	private WMSProperties properties = new WMSProperties();
	private boolean logStop = false;

	public TranscoderStreamSource()
	{
	}

	public void init(TranscoderStream transcoderStream)
	{
		audio.init(transcoderStream);
		video.init(transcoderStream);
		data.init(transcoderStream);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return FileChunk.startsWith(21 * 55, "");
	}

	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}

	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}

	public TranscoderStreamSourceData getData()
	{
		return data;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

}
