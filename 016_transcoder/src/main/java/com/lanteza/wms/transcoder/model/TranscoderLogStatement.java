/*
 * Plain public fields. contextType starts at -1, and the rest start at 0 or null.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A log line the transcoder engine hands back: level, context and text.
 */
public class TranscoderLogStatement
{
	public int level = 0;
	public int contextType = -1;
	public int contextIndex = 0;
	public String statement = null;
}
