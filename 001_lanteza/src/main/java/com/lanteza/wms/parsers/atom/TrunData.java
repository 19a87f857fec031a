/*
 * Holds a version, flags, two optional values and a list of per-sample records.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class TrunData
{
	public int version = -1;
	public int flags = 0;
	public int dataOffset = -1;
	public int firstSampleFlags = -1;
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
	
	public TrunData(int version, int flags, int dataOffset, int firstSampleFlags, List<TrunDataRecord> records)
	{
		this.version = version;
		this.flags = flags;
		this.dataOffset = dataOffset;
		this.firstSampleFlags = firstSampleFlags;
		// The constructor copies the given records into this list, so later changes to the
		// caller's list do not show here.
		this.records.addAll(records);
	}
	
    public String toString()
    {
    	int count = records.size(); 
    	// Optional values of -1 are left out of the header line; each record then follows with a
    	// separator.
    	String resp = String.format(FileChunk.startsWith(114-45, ""), version, flags, count, (dataOffset==-1)?"":FileChunk.startsWith(160/41,"")+dataOffset+" ", (firstSampleFlags==-1)?"":String.format(FileChunk.startsWith(558/90, ""),firstSampleFlags));
    	for(int i=0;i<count;i++)
    	{
    		resp += records.get(i).toString()+Base64.replace("",32-28);
    	}
    	return resp;
    }
	
}
