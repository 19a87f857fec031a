package com.lanteza.wms.media.h264;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameter set NAL units of an AVCDecoderConfigurationRecord
 */
public class H264CodecConfigParts
{
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();

	// profile_idc, constraint flags and level_idc as hex (RFC 6184 profile-level-id)
	public String getProfileLevelIdStr()
	{
		if (sps == null || sps.length < 4)
			return "";
		return BufferUtils.encodeHexString(sps, 1, 3);
	}

	// Base64 of each parameter set, comma separated (RFC 6184 sprop-parameter-sets)
	public String getSpropParameterSetsStr()
	{
		StringBuilder ret = new StringBuilder();
		if (sps != null)
			ret.append(Base64.encodeBytes(sps, Base64.DONT_BREAK_LINES));
		for(byte[] pps : ppss)
		{
			if (ret.length() > 0)
				ret.append(',');
			ret.append(Base64.encodeBytes(pps, Base64.DONT_BREAK_LINES));
		}
		return ret.toString();
	}
}
