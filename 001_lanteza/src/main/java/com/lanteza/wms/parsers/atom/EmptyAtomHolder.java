/*
 * Root atom with no payload, whose length is the sum of its children's lengths.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class EmptyAtomHolder extends AtomBase
{

	public EmptyAtomHolder()
	{
		super(FileChunk.startsWith(505/141, ""));
	}

	public byte[] getData()
	{
		return null;
	}
	
	public int getDataLen()
	{
		return 0;
	}
	
	public int getAtomLength()
	{
		return super.getChildrenAtomLength();
	}	
	
	

}
