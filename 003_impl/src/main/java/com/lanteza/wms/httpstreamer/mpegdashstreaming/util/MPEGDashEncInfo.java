/*
 * isValid rejects a null or empty array in either field. Both fields are protected, so they are
 * set only from within the package or by subclasses.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

/**
 * Encryption info of an MPEG-DASH chunk: the key id and the content key; complete only with both.
 */
public class MPEGDashEncInfo
{
	protected byte[] keyId = null;
	protected byte[] contentKey = null;

	public boolean isValid()
	{
		return keyId != null && keyId.length > 0 && contentKey != null && contentKey.length > 0;
	}
}
