/*
 * add collects the encryption results of samples. flush turns the pending batch into one byte
 * block, appends it to the fragment list, and adds to the running entry count and byte size.
 * Results are cleared after each flush, so each block covers only the samples added since the last
 * flush.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The sample encryption entries of a fragment: for each sample its IV and, when any sample has them, its sub sample
 * ranges; flush writes them as the entries of the sample encryption box
 */
public class PlayReadySampleData
{
	public static final int ALGORITHM_AES_CTR = 1;

	private List<PlayReadyEncryptionResult> results = new ArrayList<PlayReadyEncryptionResult>();
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private int ivLen = 8;
	private int size = 0;
	private int count = 0;

	public void add(PlayReadyEncryptionResult result)
	{
		results.add(result);
	}

	public boolean isSubSamples()
	{
		for (PlayReadyEncryptionResult result : results)
		{
			if (result.segments.size() > 0)
				return true;
		}
		return false;
	}

	public void flush()
	{
		// This is decided once per batch. If any sample has ranges, every sample in the batch gets
		// a range count, which is zero for samples without ranges.
		boolean subSamples = isSubSamples();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (PlayReadyEncryptionResult result : results)
		{
			if (result.iv != null)
			{
				out.write(result.iv, 0, result.iv.length);
				// The IV length reported is that of the last sample with an IV; it stays 8 if no
				// sample had one.
				ivLen = result.iv.length;
			}
			if (subSamples)
			{
				// Each entry is the IV, then a two-byte range count, then for each range a
				// two-byte clear count and a four-byte encrypted count. For example, an 8-byte IV
				// with one range takes 8 + 2 + 6 = 16 bytes.
				out.write(BufferUtils.intToByteArray(result.segments.size(), 2), 0, 2);
				for (int[] segment : result.segments)
				{
					out.write(BufferUtils.intToByteArray(segment[0], 2), 0, 2);
					out.write(BufferUtils.intToByteArray(segment[1], 4), 0, 4);
				}
			}
		}
		byte[] entries = out.toByteArray();
		count += results.size();
		size += entries.length;
		fragments.add(new PacketFragment(entries, 0, entries.length));
		results.clear();
	}

	// no key of its own: the samples use the key the track announces
	public byte[] getKeyId()
	{
		return null;
	}

	public int getAlgorithmId()
	{
		return ALGORITHM_AES_CTR;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public int getCount()
	{
		return count;
	}

	public int getSize()
	{
		return size;
	}

	public List<PacketFragment> getFragments()
	{
		return fragments;
	}
}
