/*
 * Flat record of one packet: timecode, type, and the header and data, each as array, offset and
 * length.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

public class SanJoseRepeaterHolderSerialized
{
	public long timecode = 0;
	public int type = 0;
	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;
	public byte[] data = null;
	public int doffset = 0;
	public int dlen = 0;
}
