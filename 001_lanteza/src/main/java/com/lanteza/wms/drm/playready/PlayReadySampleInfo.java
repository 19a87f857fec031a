/*
 * Public fields with no logic; keyID, iv and subSample stay null and the numbers stay zero until
 * the caller sets them.
 */
package com.lanteza.wms.drm.playready;

/**
 * The encryption of one sample of a protected track: key, IV and sub sample ranges
 */
public class PlayReadySampleInfo
{
	public int algorithmID = 0;
	public boolean isLocalKeyId = false;
	public int ivSize = 0;
	public byte[] keyID = null;
	public byte[] iv = null;
	public PlayReadySubSampleInfo[] subSample = null;
}
