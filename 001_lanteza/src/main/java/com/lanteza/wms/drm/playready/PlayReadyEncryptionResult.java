/*
 * iv and segments are package-visible, and PlayReadySampleData reads them directly when it
 * flushes. Each segment is a pair of ints, clear bytes first. An empty segment list means the
 * sample has no sub-sample ranges.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;

/**
 * One encrypted sample: its IV, its bytes and, for video, the clear and encrypted length of each NAL unit
 */
public class PlayReadyEncryptionResult
{
	byte[] iv = null;
	List<int[]> segments = new ArrayList<int[]>();
	private PacketFragmentList fragments = new PacketFragmentList();

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	public void addSegment(int bytesClear, int bytesEncrypted)
	{
		segments.add(new int[]{bytesClear, bytesEncrypted});
	}
}
