/*
 * Carries the mapped play request in public fields. playLen starts at -1 and the other numbers at
 * 0 until set.
 */
package com.lanteza.wms.stream.mediacaster;

/**
 * A play request whose stream name has been mapped to the name of a media caster stream.
 */
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0;
	public double playLen = -1;
	public int playTransition = 0;
}
