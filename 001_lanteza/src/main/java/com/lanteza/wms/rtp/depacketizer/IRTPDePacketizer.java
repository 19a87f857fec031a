package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public interface IRTPDePacketizer
{
	public boolean canHandle(RTPTrack rtpTrack);

	public void setProperties(WMSProperties props);

	public WMSProperties getProperties();

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem);

	public void startup(RTPTrack rtpTrack);

	public void shutdown(RTPTrack rtpTrack);

	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len);

	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len);

	public RTPReceiverReportHandler getReceiverReportHandler();
}
