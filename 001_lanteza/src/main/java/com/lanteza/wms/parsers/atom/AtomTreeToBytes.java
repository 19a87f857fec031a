/*
 * Serializes an atom and all its descendants into one array sized by the root's getAtomLength.
 * Each atom becomes a 4-byte length, a 4-byte id, its data, then its children, depth first.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

/**
 * Writes an atom tree (as read by AtomBytesToTree) back to its bytes
 */
public class AtomTreeToBytes
{
	public byte[] toBytes(IAtom atom)
	{
		byte[] ret = new byte[atom.getAtomLength()];
		// An EmptyAtomHolder root gets no header of its own, so only its children are written,
		// starting at offset 0.
		if (atom instanceof EmptyAtomHolder)
			writeChildren(atom, ret, 0);
		else
			writeAtom(atom, ret, 0);
		return ret;
	}

	private int writeAtom(IAtom atom, byte[] buffer, int pos)
	{
		// getAtomLength must cover the header, data and whole subtree, or the copies overrun the
		// buffer.
		BufferUtils.intToByteArray(atom.getAtomLength(), buffer, pos, 4);
		byte[] idBytes = atom.getId().getBytes();
		// At most 4 id bytes are copied; a shorter id leaves the rest of the field zero, as in a
		// new array.
		System.arraycopy(idBytes, 0, buffer, pos+4, Math.min(4, idBytes.length));
		pos += 8;
		int dataLen = atom.getDataLen();
		if (dataLen > 0)
		{
			System.arraycopy(atom.getData(), 0, buffer, pos, dataLen);
			pos += dataLen;
		}
		// Returns the position just past this atom's subtree, so the caller continues writing
		// there.
		return writeChildren(atom, buffer, pos);
	}

	private int writeChildren(IAtom atom, byte[] buffer, int pos)
	{
		for(IAtom child : atom.getAtoms())
			pos = writeAtom(child, buffer, pos);
		return pos;
	}
}
