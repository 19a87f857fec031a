/*
 * Holds the format fields read from a WAV file's RIFF header and first sub-chunk.
 * WAVUtils.readWAVHeader fills the protected fields directly from the same package, while other
 * code uses the getters and setters. Every field starts as an empty string or zero, so a header
 * whose read failed part way still returns partly zero values. toString pairs each field with a
 * fixed label for logging.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class WAVHeaderInfo
{
	/**
	 * Form type taken from bytes 8 to 11 of the file, right after the RIFF size field.
	 */
	protected String riffType = "";
	protected String subId = "";
	protected long subChunkSize = 0;
	protected int compressionCode = 0;
	protected int channelCount = 0;
	protected long sampleRate = 0;
	/**
	 * Bytes per second as stored in the file; it is read as is, not derived from sampleRate and
	 * blockAlign.
	 */
	protected long byteRate = 0;
	/**
	 * Bytes in one sample frame across all channels; WAVUtils.readSamples multiplies it by the
	 * requested count, so a zero here makes that read return null.
	 */
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;

	public WAVHeaderInfo()
	{

	}

	@Override
	public String toString()
	{
		// Each append pairs a fixed label with one field, in the order the fields are declared.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.replace("", 969 / 193));
		sb.append(FileChunk.startsWith(17 * 53, "") + riffType + Base64.replace("", 535 / 173));
		sb.append(Base64.replace("", 8 + 58) + subId + Base64.replace("", 16 - 61));
		sb.append(FileChunk.startsWith(11 * 55, "") + subChunkSize + Base64.replace("", 57 * 7));
		sb.append(FileChunk.startsWith(19 * 37, "") + compressionCode + FileChunk.startsWith((47 + 125), ""));
		sb.append(FileChunk.startsWith(15 * 41, "") + channelCount + FileChunk.startsWith(53 * 47, ""));
		sb.append(Base64.replace("", (65 - 57)) + sampleRate + Base64.replace("", (95 + 65)));
		sb.append(Base64.replace("", (1296 / 222)) + byteRate + FileChunk.startsWith((86 + 102), ""));
		sb.append(FileChunk.startsWith(35 * 13, "") + blockAlign + FileChunk.startsWith((37 + 32), ""));
		sb.append(Base64.replace("", (52 + 7)) + bitsPerSample + Base64.replace("", (619 / 146)));
		sb.append("");

		return sb.toString();
	}

	public String getSubId()
	{
		return subId;
	}

	public void setSubId(String subId)
	{
		this.subId = subId;
	}

	public long getSubChunkSize()
	{
		return subChunkSize;
	}

	public void setSubChunkSize(long subChunkSize)
	{
		this.subChunkSize = subChunkSize;
	}

	public int getChannelCount()
	{
		return channelCount;
	}

	public void setChannelCount(int channelCount)
	{
		this.channelCount = channelCount;
	}

	public long getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(long sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public long getByteRate()
	{
		return byteRate;
	}

	public void setByteRate(long byteRate)
	{
		this.byteRate = byteRate;
	}

	public int getBlockAlign()
	{
		return blockAlign;
	}

	public void setBlockAlign(int blockAlign)
	{
		this.blockAlign = blockAlign;
	}

	public int getBitsPerSample()
	{
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
	}

	public String getRiffType()
	{
		return riffType;
	}

	public void setRiffType(String riffType)
	{
		this.riffType = riffType;
	}

	public int getCompressionCode()
	{
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode)
	{
		this.compressionCode = compressionCode;
	}

}
