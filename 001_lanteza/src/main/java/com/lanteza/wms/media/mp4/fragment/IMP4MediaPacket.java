/*
 * Declares one MP4 media sample: its time stamp, composition offset, frame type, data fragments
 * and size.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

public interface IMP4MediaPacket
{
	public long getTimecode();

	public int getCTTS();

	public int getFrameType();

	public PacketFragmentList getFragmentList();

	public int getSize();
}
