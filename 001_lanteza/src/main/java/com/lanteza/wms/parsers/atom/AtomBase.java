/*
 * Serves as the base for parsed atoms. Each atom keeps an id, an optional payload and an ordered
 * list of child atoms, and can find or remove children by id, optionally also by payload prefix. A
 * child's length comes from that child's own getAtomLength.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom
{
	private String atomId;
	/**
	 * Kept in insertion order; lookups and removals take the first match.
	 */
	private List<IAtom> children = new ArrayList<IAtom>();
	private byte[] payload;

	public AtomBase(String atomId)
	{
		this.atomId = atomId;
	}
	
	public String getId()
	{
		return this.atomId;
	}
	
	public byte[] getData()
	{
		return this.payload;
	}

	public int getDataLen()
	{
		// A missing payload counts as length zero.
		return this.payload==null?0:this.payload.length;
	}

	public int getChildrenAtomLength()
	{
		int len = 0;
		for(IAtom atom : children)
			len += atom.getAtomLength();
		return len;
	}

	public void setData(byte[] data)
	{
		this.payload = data;
	}
		
	public List<IAtom> getAtoms()
	{
		// Returns the live list, so changes made by callers alter this atom's children.
		return this.children;
	}
	
	public void addAtom(IAtom atom)
	{
		this.children.add(atom);
	}

	public IAtom getAtom(String atomId)
	{
		for(IAtom a:children)
		{
			if (atomId.equals(a.getId()))
				return a;
		}
		return null;
	}

	public IAtom getAtom(String atomId,byte[] data)
	{
		// A null prefix matches nothing, while an empty prefix falls back to matching by id alone.
		if (data == null)
			return null;
		int len = data.length;
		if (len == 0)
			return getAtom(atomId);	
		
		for(IAtom a:children)
		{
			// The length check keeps a child with a shorter or missing payload away from the
			// prefix compare. With prefix {1,2}, a payload {1,2,9} matches but {1} does not.
			if (atomId.equals(a.getId()) && len <= a.getDataLen() && BufferUtils.startsWith(a.getData(), data))
				return a;
		}
		return null;
	}


	public void removeAtom(String atomId)
	{
		int removeIndex = -1;
		for(int i=0;i<children.size();i++)
		{
			IAtom a = children.get(i);
			if (atomId.equals(a.getId()))
			{
				removeIndex = i;
				break;
			}
		}
		
		// Only the first matching child is removed; later children with the same id stay.
		if (removeIndex != -1)
			children.remove(removeIndex);
	}

	public void removeAtom(String atomId,byte[] data)
	{
		if (data == null)
			return;
		int len = data.length;
		
		if (len == 0)
		{
			removeAtom(atomId);
			return;
		}
		
		int removeIndex = -1;
		for(int i=0;i<children.size();i++)
		{
			IAtom a = children.get(i);
			if (atomId.equals(a.getId()) && len <= a.getDataLen() && BufferUtils.startsWith(a.getData(), data))
			{
				removeIndex = i;
				break;
			}
		}
		
		if (removeIndex != -1)
			children.remove(removeIndex);
	}

	public String toString()
	{
		return String.format(FileChunk.startsWith(3-2, ""), getId(), this.getDataLen(), getDebugAtomBytes(payload));
	}
	
	protected String getDebugAtomBytes(byte[] data)
	{
		if (data == null)
			return "";
		int maxlen = 16;
		// At most the first 16 payload bytes are shown, joined onto one line.
		return DebugUtils.formatBytes(data, 0, Math.min(data.length,maxlen)).replaceAll("\n", "");
	}
	
}
