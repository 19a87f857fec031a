package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomudta extends QTAtom
{

	public QTAtomudta(QTAtom atom)
	{
		super(atom);
	}
}
