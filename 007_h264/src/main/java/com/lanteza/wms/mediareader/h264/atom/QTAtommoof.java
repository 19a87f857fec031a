/*
 * Keeps fragment header data for each track, keyed by track id; an entry is created on first
 * request and kept in insertion order. Once the position of the media data is known,
 * setMdatFileOffset records it as a chunk offset in the container for every track that is still
 * waiting for one.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A movie fragment (moof): where it lies in the file and the track fragments it holds
 */
public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	private Map<Integer, QTFragmentMfhdData> fragments = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom atom)
	{
		super(atom);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	public QTFragmentMfhdData getFragmentTrakData(int trakId)
	{
		QTFragmentMfhdData ret = fragments.get(trakId);
		if (ret == null)
		{
			ret = new QTFragmentMfhdData(trakId);
			fragments.put(trakId, ret);
		}
		return ret;
	}

	// track fragments that gave no data offset read their samples from the start of the media data (mdat)
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer container)
	{
		for (QTFragmentMfhdData fragment : fragments.values())
		{
			if (!fragment.doFileoffset)
				continue;
			container.getFragmentTrakData(fragment.trakId).addChunkFileOffset(mdatFileOffset);
			// Clearing the flag means a second call adds no duplicate chunk offset for the same
			// track.
			fragment.doFileoffset = false;
		}
	}
}
