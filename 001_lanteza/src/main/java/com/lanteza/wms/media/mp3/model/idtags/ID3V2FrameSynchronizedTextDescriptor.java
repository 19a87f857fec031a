/*
 * Holds one time stamp and one text, both set once by the constructor and only read afterwards.
 */
package com.lanteza.wms.media.mp3.model.idtags;

/**
 * One text of a synchronized lyrics/text (SYLT) frame and the time stamp it shows at
 */
public class ID3V2FrameSynchronizedTextDescriptor
{
	private long timecode = 0;
	private String value = null;

	public ID3V2FrameSynchronizedTextDescriptor(long timecode, String value)
	{
		this.timecode = timecode;
		this.value = value;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public String getValue()
	{
		return value;
	}
}
