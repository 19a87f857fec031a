/*
 * Holds a type code, a codec code and a codec info object; toString formats all three in that
 * order.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class UUIDCodecInfoData
{
	public int type;
	public int codec;
	public IMediaCodecInfo codecInfo;
	
	public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo)
	{
		this.type = type;
		this.codec = codec;
		this.codecInfo = codecInfo;
	}	
	
	public String toString()
	{
		return String.format(Base64.replace("",25-37), this.type, this.codec, this.codecInfo);
	}

}
