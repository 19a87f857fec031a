/*
 * Typed wrapper for an mfhd atom; adds nothing to QTAtom.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtommfhd extends QTAtom
{
	public QTAtommfhd(QTAtom atom)
	{
		super(atom);
	}
}
