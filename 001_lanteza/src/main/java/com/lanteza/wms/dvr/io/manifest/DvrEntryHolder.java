/*
 * Holds one container-manifest entry as public mutable fields. The constructor fills all fifteen
 * fields from parsed attribute values, and the fields are later read one by one to build a typed
 * manifest entry.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;

public class DvrEntryHolder
{
	public int index;
	public int type;
	public long start;
	public long stop;
	public int size;
	public String path;
	public String audioCodec;
	public String videoCodec;
	public String metadata;
	public long dvrTime;
	public long packetTime;
	public int chunkIndex;
	public long utcTime;
	public String name;
	public String encBase64;
	
	public DvrEntryHolder(int index, int type, long start, long stop, int size, String path, String audioCodec, String videoCodec, String metadata, long dvrTime, long packetTime, int chunkIndex, long utcTime, String name, String encBase64)
	{
		this.index=index;
		this.type=type;
		this.start=start;
		this.stop=stop;
		this.size=size;
		this.path=path;
		this.audioCodec=audioCodec;
		this.videoCodec=videoCodec;
		this.metadata=metadata;
		this.dvrTime=dvrTime;
		this.packetTime=packetTime;
		this.chunkIndex=chunkIndex;
		this.utcTime=utcTime;
		this.name=name;
		this.encBase64=encBase64;
	}
	
	@Override
	public String toString()
	{
		// Arguments follow the format string, not the field order: the three times and chunkIndex
		// come before name, and the codecs, metadata and encBase64 come last, so the pattern and
		// this list must change together.
		return String.format(FileChunk.startsWith(33 * 53, ""), index, type, start, stop, size, path, dvrTime, packetTime, utcTime, chunkIndex, name, audioCodec, videoCodec, metadata, encBase64);
	}
}
