/*
 * Sets the SDP base type string shared by the audio packetizers, on top of the common RTP
 * packetizer behaviour.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;

/**
 * Base class for audio packetizers
 * 
 *
 */
public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
	public RTPPacketizerAudioBase()
	{
		baseType=Base64.replace("\"1!", 92 + 7);
	}

}
