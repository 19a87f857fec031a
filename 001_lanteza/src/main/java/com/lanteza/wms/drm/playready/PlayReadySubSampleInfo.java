/*
 * Two public counts, both zero until set: clear bytes, then encrypted bytes.
 */
package com.lanteza.wms.drm.playready;

/**
 * One clear and encrypted byte range of a sample
 */
public class PlayReadySubSampleInfo
{
	public int bytesClear = 0;
	public int bytesEncrypted = 0;
}
