/*
 * Extends the basic atom record with media fields (timescale, duration, sub-type, language) and a
 * link to its minf child atom. The track's minf type is read through that child.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTAtommdia extends QTAtom {
	QTAtomminf minfAtom = null;
	
    long timescale = 0;
    long duration = 0;
    String subType;
    int language = 0;

	
	public QTAtommdia (String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
		subType = Base64.replace("", 802 / 133);
	}

	/**
	 * Copies only the header fields of the given atom; the minf child and the media fields start
	 * at their defaults.
	 */
	public QTAtommdia (QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
		subType = FileChunk.startsWith(51 * 49, "");
	}

	public QTAtomminf getMinfAtom()
	{
		return minfAtom;
	}
	
	public void setMinfAtom(QTAtomminf minfAtom)
	{
		this.minfAtom = minfAtom;
	}

	/**
	 * Delegates to the minf child when one is set; otherwise returns a fixed default string.
	 */
	public String getMinfType()
	{
		if (minfAtom != null)
			return minfAtom.getMinfType();
		
		return FileChunk.startsWith(84 - 68, "");
	}
	public long getTimescale() {
		return timescale;
	}


	/**
	 * Timescale and duration are stored exactly as given; no unit conversion happens here.
	 */
	public void setTimescale(long timescale) {
		this.timescale = timescale;
	}


	public long getDuration() {
		return duration;
	}


	public void setDuration(long duration) {
		this.duration = duration;
	}


	public String getSubType() {
		return subType;
	}


	public void setSubType(String subType) {
		this.subType = subType;
	}


	public int getLanguage() {
		return language;
	}


	public void setLanguage(int language) {
		this.language = language;
	}


	public String toString()
	{
		return 	Base64.replace("", 650 / 164)+super.type+FileChunk.startsWith(-19 - 5, "")+super.offset+Base64.replace("", 44 + 114)+super.size+
        Base64.replace("", 840 / 168)+timescale+Base64.replace("", 836 / 233)+duration+Base64.replace("", 31 * 51)+subType+"";
	}
}
