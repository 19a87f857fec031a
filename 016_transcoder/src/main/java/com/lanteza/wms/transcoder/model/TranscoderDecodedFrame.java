/*
 * The slot fields default to -1 and the type and timecode to 0 until the code that fills them sets
 * them.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A decoded frame: its slot in the decoder buffers, its slot in the encoder buffers once scaled, its type and timecode.
 */
public class TranscoderDecodedFrame
{
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
	public long frameType = 0;
	public long timecode = 0;
}
