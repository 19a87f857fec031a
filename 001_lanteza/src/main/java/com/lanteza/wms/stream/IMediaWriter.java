/*
 * Writer a stream hands packets to as lists of audio, video and data packets, with their timecodes
 * and packet info. Flags tell it whether to start a new file and whether to close the file when
 * done.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream stream);
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes, List packetInfoList, boolean outputToNewFile, boolean closeOutputFileOnCompletion);
	public long getDuration();
	public void setVersionFile(boolean versionFile);
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	public void putMetaData(String name, AMFData value);
}
