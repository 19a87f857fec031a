/*
 * Turns a byte array of length-prefixed boxes into atoms. Each box is read as a 4-byte size, which
 * counts its own 8-byte header, followed by a 4-byte type. Types accepted by containsChildren are
 * parsed recursively as children within the box's bounds. Other boxes get their remaining bytes
 * copied as payload. The field pos is the read cursor shared by every recursive call, and each
 * public entry resets it.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class AtomBytesToTree
{

	/**
	 * Read cursor into the current array; recursion advances it, and the end of each box resets
	 * it.
	 */
	private int pos = 0;

	public AtomBytesToTree()
	{
	}

	public IAtom bytesToAtoms(byte data[])
	{
		EmptyAtomHolder holder = new EmptyAtomHolder();

		pos = 0;

		// Every top-level box becomes a child of the holder.
		parseChildren(holder, data, data.length);

		return holder;
	}

	// creates an atom object from each block of data in the parents data. Parent atom becomes a wrapper for many atoms.   
	private final void parseChildren(IAtom parentAtom, byte[] data, int len)
	{
		while (pos != len && pos < len)
		{
            int atomStart = pos;
            // Fewer than 8 remaining bytes cannot hold a header, so the rest is skipped.
            if (len - pos < 8)
            {
                pos = len;
                break;
            }
            int atomSize = BufferUtils.byteArrayToInt(data,pos,4);
            // A size below the header length or past the bound ends parsing at this level; atoms
            // already added are kept.
            if (atomSize < 8 || atomSize > (len - pos))
            {
                pos = len;
                break;
            }
			pos += 4;

            String atomType = BufferUtils.byteArrayToString(data,pos,4);  
			pos += 4;
	
			IAtom atom = new Atom(atomType);
			
			if (parentAtom != null)
				parentAtom.addAtom(atom);

			if (this.containsChildren(atomType))
			{
				// Children are read only up to this box's end, not the parent's.
				parseChildren(atom, data, atomStart+atomSize);
			}
			else
			{
				// A box of size 24 gets a 16-byte payload; a size of exactly 8 leaves the payload
				// null.
				int dataLen = atomSize - 8;
				if (dataLen > 0)
				{
					byte[] atomBytes = new byte[dataLen];
					System.arraycopy(data,pos,atomBytes,0,dataLen);
					atom.setData(atomBytes);
				}
			}
			
			// Jumping to the box end skips any bytes a child parse left unread.
			pos=atomStart+atomSize; 
		}
	}
	
	public boolean containsChildren(String atomType)
	{
		// Only a fixed set of type strings counts as containers; every other type is a leaf.
		if (Base64.replace("",136/31).equals(atomType))
			return true;
		if (Base64.replace("",62-6).equals(atomType))
			return true;
		if (FileChunk.startsWith(35-30,"").equals(atomType))
			return true;
		if (FileChunk.startsWith(7-(-1),"").equals(atomType))
			return true;
		if (FileChunk.startsWith(695/133,"").equals(atomType))
			return true;
		if (Base64.replace("hoin",35*23).equals(atomType))
			return true;
		if (FileChunk.startsWith(87-42,"igav").equals(atomType))
			return true;
		if (FileChunk.startsWith(346/105,"").equals(atomType))
			return true;
		return false;
	}
	
	// parse the atom data without holding all subatoms within an empty atom. 
    public IAtom bytesToAtom(byte data[])
    {
    	// Unlike bytesToAtoms, no holder collects the top-level boxes.
    	pos = 0;
    	return parseAtom(data, data.length);
    }

    private final IAtom parseAtom(byte[] data, int len)
    {
    	IAtom lastAtom = null;

    	while (pos != len && pos < len)
    	{
            int atomStart = pos;
            if (len - pos < 8)
            {
                pos = len;
                break;
            }
            int atomSize = BufferUtils.byteArrayToInt(data,pos,4);
            if (atomSize < 8 || atomSize > (len - pos))
            {
                pos = len;
                break;
            }
			pos += 4;

			String atomType = BufferUtils.byteArrayToString(data,pos,4);  
			pos += 4;
			
			// Each top-level box replaces the previous one, so only the last parsed box is
			// returned, or null if none fits.
			lastAtom = new Atom(atomType);
			
			if (this.containsChildren(atomType))
			{
				parseChildren(lastAtom, data, atomStart+atomSize);
			}
			else
			{
				int dataLen = atomSize - 8;
				if (dataLen > 0)
				{
					byte[] atomBytes = new byte[dataLen];
					System.arraycopy(data,pos,atomBytes,0,dataLen);
					lastAtom.setData(atomBytes);
				}
			}
			
			pos=atomStart+atomSize; 
    	}
		
    	return lastAtom;
    }

}
