package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomsinf extends QTAtom
{

	public QTAtomsinf(QTAtom atom)
	{
		super(atom);
	}
}
