/*
 * Holds the frame as a slice of buffer, starting at offset for len bytes, with its timecodes and
 * frame type.
 */
package com.lanteza.wms.transcoder.model;

/**
 * An encoded frame going to or coming from the transcoder engine.
 */
public class TranscoderPacket
{
	public byte[] buffer = null;
	public long offset = 0;
	public long len = 0;
	public long timecode = 0;
	public long timecodeOffset = 0;
	public int frameType = 0;
}
