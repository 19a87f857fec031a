/*
 * Holds the parsed movie box and, keyed by track id, the sample data gathered from fragments; each
 * entry is created on first request. flush should run after the movie box is set and all fragments
 * are read: it finds each track by id and writes that track's gathered samples into its sample
 * table.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A parsed QuickTime/MP4 file: its movie (moov) and, for a fragmented file, the samples its fragments add to each track
 */
public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	private Map<Integer, QTFragmentTrakData> fragmentTraks = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	public QTFragmentTrakData getFragmentTrakData(int trakId)
	{
		QTFragmentTrakData ret = fragmentTraks.get(trakId);
		if (ret == null)
		{
			ret = new QTFragmentTrakData();
			fragmentTraks.put(trakId, ret);
		}
		return ret;
	}

	// hands the fragments' samples to the sample tables of their tracks
	public void flush()
	{
		if (moovAtom == null)
			return;
		for (Map.Entry<Integer, QTFragmentTrakData> entry : fragmentTraks.entrySet())
		{
			QTAtomtrak trak = moovAtom.getTrackById(entry.getKey());
			// Tracks missing from the movie, or lacking media or media information boxes, are
			// skipped; a null stbl is passed on, and QTFragmentTrakData.flush ignores it.
			if (trak != null && trak.getMdiaAtom() != null && trak.getMdiaAtom().getMinfAtom() != null)
				entry.getValue().flush(trak.getMdiaAtom().getMinfAtom().getStblAtom());
		}
	}
}
