/*
 * The contract for turning AMF media packets into RTP output. init binds the packetizer to an
 * application and a session. handleAMFPacket and flushPackets write to an OutputStream and return
 * an int. getDescribeInfo supplies the SDP attributes. RTPPacketizerRTCPSender reads
 * getPacketCount and getRTCPOctetCount for its sender reports.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);

	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode);

	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack rtpTrack);

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket firstPacket, AMFPacket configPacket, int param1, int param2);

	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket videoPacket, AMFPacket audioPacket);

	public void setRTPWrapped(boolean isRTPWrapped);

	public void setSDPTypeId(int sdpTypeId);

	public long getPacketCount();

	public long getRTCPOctetCount();

	public int getNextSequence();
}
