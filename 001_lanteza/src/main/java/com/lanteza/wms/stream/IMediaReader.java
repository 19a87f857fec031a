/*
 * Contract for a media reader used by a stream. The stream gives it properties and its reader
 * item, inits it and opens it by base path and name, then positions it by rewind, seek or a saved
 * stream position and drains it through the write methods. Every write method takes the same
 * playlist cursor, write control, write results and writeStats array, so a caller threads one set
 * of these objects through successive calls.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	public void setProperties(WMSProperties properties);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName);
	public void open(String basePath, String mediaName);
	public void close();
	public boolean isOpen();
	public List getMetadata();
	public void rewind();
	/**
	 * Returns a PlaylistSeekResult holding both the position and timecode found and the key frame
	 * position and timecode to start playing from.
	 */
	public PlaylistSeekResult seek(long timecode, int seekSettings);
	/**
	 * A position taken here can later be passed to setStreamPosition to return the reader to the
	 * same place.
	 */
	public IMediaReaderStreamPosition getStreamPosition();
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition);
	public void startPlayback();
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioHdr, AMFObj videoHdr, AMFObj dataHdr, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, FastPlaySettings fastPlaySettings, boolean zeroTimecode);
	/**
	 * Appends to a packet list instead of writing to an output stream, and has no zeroTimecode
	 * flag.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, FastPlaySettings fastPlaySettings);
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioHdr, AMFObj videoHdr, AMFObj dataHdr, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, FastPlaySettings fastPlaySettings, boolean zeroTimecode);
	public int sendZeroLengthPacket(int type, int timecode, boolean sendFullHeader, IMediaStream stream, OutputStream out, AMFObj hdr, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, boolean zeroTimecode);
	public long getDuration();
	public long getLength();
	public String getPath();
	public String getMediaExtension();
}
