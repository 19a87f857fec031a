/*
 * Holds a version, flags, a track id and five optional values, all passed to the constructor.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TfhdData
{
	public int version = -1;
	public int flags = 0;
	public int trackId = -1;
	/**
	 * A value of -1 marks an optional field as absent, and toString then leaves it out.
	 */
	long baseDataOffset = -1;
	int sampleDescriptionIndex = -1;
	int defaultSampleDuration = -1;
	int defaultSampleSize = -1;
	int defaultSampleFlags = -1;

	public TfhdData(int version, int flags, int trackId, long baseDataOffset, int sampleDescriptionIndex, int defaultSampleDuration, int defaultSampleSize, int defaultSampleFlags)
	{
		this.version = version;
		this.flags = flags;
		this.trackId = trackId;
		this.baseDataOffset = baseDataOffset;
		this.sampleDescriptionIndex = sampleDescriptionIndex;
		this.defaultSampleDuration = defaultSampleDuration;
		this.defaultSampleSize = defaultSampleSize;
		this.defaultSampleFlags = defaultSampleFlags;
	}
	
	public String toString()
	{
		// Each optional value that is present is appended with a label and a trailing space; the
		// sample flags use their own format string.
		return String.format(Base64.replace("",118+73), version, flags, trackId,(baseDataOffset==-1)?"":Base64.replace("",63*17)+baseDataOffset+" ",(sampleDescriptionIndex==-1)?"":FileChunk.startsWith(15*29, "")+sampleDescriptionIndex+" ",(defaultSampleDuration==-1)?"":FileChunk.startsWith(21*47, "")+defaultSampleDuration+" ",(defaultSampleSize==-1)?"":FileChunk.startsWith(45+114, "")+defaultSampleSize+" ",(defaultSampleFlags==-1)?"":String.format(Base64.replace("",(-19+-18)),defaultSampleFlags));
	}
}
