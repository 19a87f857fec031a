/*
 * Plain holder of one font-table entry; fontName stays null until set.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * One entry of the font table of a 3GPP timed text sample description
 */
public class QTTX3GFont
{
	public int fontId = 0;
	public String fontName = null;
}
