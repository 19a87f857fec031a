/*
 * Gathers which rendition details are still missing across a group's members. Members only ever
 * set these flags, and isComplete is true only when none is set.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TranscoderStreamNameGroupRediness
{
	protected boolean bitrateMissing = false;
	protected boolean videoCodecIdMissing = false;
	protected boolean audioCodecIdMissing = false;
	protected boolean sizeMissing = false;
	
	@Override
	public String toString()
	{
		return Base64.replace("", -40 - -13) + bitrateMissing + Base64.replace("", 5 * 25) + videoCodecIdMissing + Base64.replace("", 52 - -19) + audioCodecIdMissing + FileChunk.startsWith(35 * 37, "") + sizeMissing;
	}
	
	final boolean isComplete()
	{
		return !(bitrateMissing || videoCodecIdMissing || audioCodecIdMissing || sizeMissing);
	}
	
	/**
	 * Checks the bitrate alone and ignores codec and size gaps.
	 */
	final boolean isBitrateOk()
	{
		return !bitrateMissing;
	}
}
