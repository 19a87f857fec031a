/*
 * An atom whose length is an 8 byte header plus its data and children.
 */
package com.lanteza.wms.parsers.atom;

public class Atom extends AtomBase
{
	public Atom(String atomId)
	{
		super(atomId);
	}

	public int getAtomLength()
	{
		return 8 + getDataLen() + getChildrenAtomLength();
	}
}
