/*
 * Collects values read from a user data box through setters; paytType starts at -1 until set.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

/**
 * The user data (udta) of a movie or track: its name, hint track payload type and hint information blocks
 */
public class QTAtomudta extends QTAtom
{
	private String name = null;
	private int paytType = -1;
	private String paytStr = null;
	private Map<String, byte[]> hinfData = new HashMap<String, byte[]>();

	public QTAtomudta(QTAtom atom)
	{
		super(atom);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public void addHinfData(String blockType, byte[] blockData)
	{
		// A later block of the same type replaces the earlier one, since the map keeps one entry
		// per key.
		hinfData.put(blockType, blockData);
	}
}
