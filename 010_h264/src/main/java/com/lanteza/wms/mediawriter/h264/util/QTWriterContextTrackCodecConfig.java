/*
 * Holds one track's codec configuration and the media parameters derived from it.
 * setH264CodecConfig decodes the H.264 config with H264Utils.decodeAVCC and copies the width and
 * height. setAACCodecConfig decodes the AAC config and copies the channel count and sample rate.
 * extractAudioDataFromMP3Frame takes the same two values from an MP3 frame header instead. The
 * plain setters write the same fields, so whichever call runs last decides the stored value.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig 
{
	private byte[] h264CodecConfig = null;

	private byte[] aacCodecConfig = null;
	private H264CodecConfigInfo h264CodecConfigInfo = null;
	private AACFrame aacFrame = null;
	private byte[] bytes = null;
	private List<String> dataTypes = new ArrayList<String>();
	private int videoHeight = -1;
	private int videoWidth = -1;
	private int audioSampleRate = 0;
	private int audioChannelCount = 2;
	/**
	 * Starts at 1; addDataType replaces it with the list size and setBytes with the number of
	 * records in the bytes.
	 */
	private int itemCount = 1;
	
	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
		itemCount = dataTypes.size();
	}
	
	public List<String> getDataTypes()
	{
		// Returns a copy, so changes made by the caller never reach the internal list.
		List<String> dt = new ArrayList<String>();
		dt.addAll(dataTypes);
		return dt;
	}
	
	public boolean isPreFormatted()
	{
		return (bytes != null);
	}
	
	public byte[] getBytes()
	{
		return bytes;
	}

	/**
	 * Walks records that each begin with a 4-byte size. For a 20-byte array holding sizes 8 and
	 * 12, offset goes 0→8 (count 1), then 8→20 (count 2), and the loop stops at the end. Fewer
	 * than 4 bytes left at the end also stop the loop.
	 */
	private final int countRecords(byte[] data)
	{
		int count=0;
		int offset = 0;
		while((offset+4) <= data.length)
		{	
			int size = (int)BufferUtils.byteArrayToLong(data, offset, 4);
			offset += size;
			count++;
			if (offset >= data.length)
				break;
		}
		return count;
	}
	
	public void setBytes(byte[] s)
	{
		this.bytes = s;
		// Passing null leaves itemCount at its previous value.
		if (bytes != null)
			itemCount = countRecords(bytes);
	}
	
	public H264CodecConfigInfo getH264CodecConfigInfo() {
		return h264CodecConfigInfo;
	}
	
	
	public void setH264CodecConfig(byte[] h264CodecConfig) {
		this.h264CodecConfig = h264CodecConfig;
		
		// A null config clears the decoded info, but videoWidth and videoHeight keep their old
		// values. They also stay unchanged when decoding returns null.
		if (h264CodecConfig != null)
			h264CodecConfigInfo = H264Utils.decodeAVCC(h264CodecConfig);
		else
			h264CodecConfigInfo = null;
		
		if (h264CodecConfigInfo != null)
		{
			this.videoWidth = h264CodecConfigInfo.width;
			this.videoHeight = h264CodecConfigInfo.height;
			
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.replace("", 27 + 41)+h264CodecConfigInfo.toString());
		}
	}

	public void setAACCodecConfig(byte[] aacCodecConfig) 
	{
		this.aacCodecConfig = aacCodecConfig;
		
		if (aacCodecConfig != null)
			aacFrame = AACUtils.decodeAACCodecConfig(aacCodecConfig, 0);
		else
			aacFrame = null;
		
		// Overwrites the defaults of 2 channels and sample rate 0 only when decoding succeeded.
		if (aacFrame != null)
		{
			this.audioChannelCount = aacFrame.getChannels();
			this.audioSampleRate = aacFrame.getSampleRate();

			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.replace("", 957 / 144)+aacFrame.toString());
		}
	}
	
	public void extractAudioDataFromMP3Frame(byte[] data)
	{
		try
		{
			byte channel = 0;
			int leadAt = 0;
			MP3HeaderData header = new MP3HeaderData();
			// A zero result means no header was found, and nothing is updated.
			int h = MP3BufferedDecoder.syncHeader(channel, data, header);
		
			if (h != 0)
			{
				MP3BufferedDecoder.decodeHeader(h, leadAt, header);
				
				// Header mode 3 counts as one channel; every other mode counts as two.
				this.audioChannelCount = header.h_mode == 3 ? 1:2;
				this.audioSampleRate = MP3BufferedDecoder.frequency(header);

				WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.startsWith(52 + 111, "")+this.audioChannelCount+FileChunk.startsWith(62 + 113, "")+this.audioSampleRate);
			}
		}
		catch(Exception e)
		{
			// Exceptions are logged and printed but not rethrown, so the earlier channel and rate
			// values remain.
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(Base64.replace("", -40 - -60)+e.toString());
			e.printStackTrace();
		}
	}

	public byte[] getH264CodecConfig() {
		return h264CodecConfig;
	}

	public byte[] getAACCodecConfig() {
		return aacCodecConfig;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	public int getAudioSampleRate() {
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate) {
		this.audioSampleRate = audioSampleRate;
	}

	public int getAudioChannelCount() {
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount) {
		this.audioChannelCount = audioChannelCount;
	}

	public int getItemCount() {
		return itemCount;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}
}
