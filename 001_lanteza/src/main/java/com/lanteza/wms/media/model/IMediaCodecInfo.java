/*
 * Exposes a codec's configuration bytes and writes them into a caller's buffer at an offset.
 */
package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public byte[] getCodecConfig();

	public int getSerializeSize();

	public int serialize(byte[] data, int offset);
}
