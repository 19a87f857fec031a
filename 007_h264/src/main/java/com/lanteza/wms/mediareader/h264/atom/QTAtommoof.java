package com.lanteza.wms.mediareader.h264.atom;

public class QTAtommoof extends QTAtom
{

	public QTAtommoof(QTAtom atom)
	{
		super(atom);
	}
}
