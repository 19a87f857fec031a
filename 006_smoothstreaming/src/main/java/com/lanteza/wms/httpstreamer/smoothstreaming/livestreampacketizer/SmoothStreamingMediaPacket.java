/*
 * One media sample for MP4 fragment building. It carries its type, timecode, CTTS value, frame
 * type, and a payload held as a list of byte slices.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

public class SmoothStreamingMediaPacket implements IMP4MediaPacket
{
	private int type = 0;
	private long timecode = 0;
	private int ctts = 0;
	private int frameType = 0;
	private PacketFragmentList fragmentList = new PacketFragmentList();

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getCTTS()
	{
		return ctts;
	}

	public void setCTTS(int ctts)
	{
		this.ctts = ctts;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	public void setFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}

	public int getSize()
	{
		// Summed from the slice lengths on every call, not cached, so it follows later changes to
		// the list; an empty list gives 0.
		int size = 0;
		for (IPacketFragment fragment : fragmentList.getFragments())
			size += fragment.getLen();
		return size;
	}
}
