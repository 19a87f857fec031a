/*
 * A node of an atom tree: an id, optional data bytes and child atoms. Its total encoded length
 * sizes AtomTreeToBytes' output.
 */
package com.lanteza.wms.parsers.atom;

import java.util.List;

public interface IAtom
{
	public String getId();

	public byte[] getData();

	public int getDataLen();

	public void setData(byte[] data);

	public int getAtomLength();

	public List<IAtom> getAtoms();

	public void addAtom(IAtom atom);

	public IAtom getAtom(String atomId);

	public IAtom getAtom(String atomId, byte[] data);

	public void removeAtom(String atomId, byte[] data);
}
