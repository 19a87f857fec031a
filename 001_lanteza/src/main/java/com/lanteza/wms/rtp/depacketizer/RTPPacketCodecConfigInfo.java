/*
 * Holds at most one SPS, in a public field that stays null until assigned, and any number of PPS
 * byte arrays in a list that starts empty.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.List;

// H.264 sequence and picture parameter sets taken from a frame
public class RTPPacketCodecConfigInfo
{
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();
}
