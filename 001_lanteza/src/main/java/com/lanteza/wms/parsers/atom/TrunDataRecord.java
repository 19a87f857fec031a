/*
 * One per-sample entry of four ints: duration, size, flags and ctts. toString formats them in that
 * order.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class TrunDataRecord
{
	public int duration;
	public int size;
	public int sampleFlags;
	public int ctts;

	public TrunDataRecord(int duration,int size,int sampleFlags, int ctts)
	{
		this.duration = duration;
		this.size = size;
		this.sampleFlags = sampleFlags;
		this.ctts = ctts;
	}
	
	public String toString()
	{
		return String.format(Base64.replace("",37-(-9)),duration,size,sampleFlags,ctts);
	}

}
