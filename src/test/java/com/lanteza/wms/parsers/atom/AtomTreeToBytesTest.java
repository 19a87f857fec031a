/*
 * Writes atom trees to bytes with AtomTreeToBytes and reads them back with AtomBytesToTree. Each
 * atom is a 4 byte size and a 4 byte id, followed by its data and then its children.
 */
package com.lanteza.wms.parsers.atom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AtomTreeToBytesTest
{
	private static Atom atom(String id, byte[] data)
	{
		Atom ret = new Atom(id);
		ret.setData(data);
		return ret;
	}

	@Test
	public void atomTreeWrittenAsBytesReadsBack()
	{
		EmptyAtomHolder root = new EmptyAtomHolder();
		root.addAtom(atom("abcd", new byte[]{1, 2, 3}));
		root.addAtom(atom("wxyz", null));

		byte[] bytes = new AtomTreeToBytes().toBytes(root);
		IAtom read = new AtomBytesToTree().bytesToAtoms(bytes);

		// The holder writes no header of its own: (8 + 3) + (8 + 0) = 19.
		assertEquals(19, bytes.length);
		assertEquals(2, read.getAtoms().size());
		assertArrayEquals(new byte[]{1, 2, 3}, read.getAtom("abcd").getData());
		assertEquals(0, read.getAtom("wxyz").getDataLen());
		// The two argument getAtom matches on a data prefix: {1, 2} starts the data of abcd, and
		// {2} does not.
		assertEquals(read.getAtom("abcd"), read.getAtom("abcd", new byte[]{1, 2}));
		assertNull(read.getAtom("abcd", new byte[]{2}));
	}

	@Test
	public void childAtomsAreWrittenInsideTheirParent()
	{
		Atom parent = atom("prnt", new byte[]{9});
		parent.addAtom(atom("chld", new byte[]{7, 7}));

		byte[] bytes = new AtomTreeToBytes().toBytes(parent);
		IAtom read = new AtomBytesToTree().bytesToAtom(bytes);

		// the reader knows the container ids only by name, so the parent comes back holding its children's bytes
		assertEquals(8 + 1 + 10, bytes.length);
		// This is the low byte of the parent's size, which counts its own header: 8 + 1 byte of
		// data + 10 bytes of child.
		assertEquals(19, bytes[3]);
		assertEquals("prnt", read.getId());
		assertArrayEquals(new byte[]{9, 0, 0, 0, 10, 'c', 'h', 'l', 'd', 7, 7}, read.getData());
		// Writing the read atom gives the same bytes again, since the child's bytes are kept whole
		// inside the parent's data.
		assertArrayEquals(bytes, new AtomTreeToBytes().toBytes(read));
	}
}
