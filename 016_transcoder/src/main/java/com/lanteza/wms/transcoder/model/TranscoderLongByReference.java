/*
 * A mutable holder, so a callee can hand a long back through an argument.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A long the transcoder engine writes back.
 */
public class TranscoderLongByReference
{
	public long value = 0;
}
