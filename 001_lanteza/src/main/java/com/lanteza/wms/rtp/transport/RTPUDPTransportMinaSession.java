/*
 * Wraps one MINA IoSession and its RTPUDPHandler so callers can send byte ranges, and counts every
 * send on the handler. Until init has set a session, write does nothing.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;
	
	public void init(IoSession session, RTPUDPHandler udpHandler)
	{
		this.session = session;
		this.udpHandler  = udpHandler;
	}

	public void write(byte[] bytes, int offset, int length, SocketAddress destAddress)
	{
		try
		{
			if (session != null)
			{
				// With a destination and a BaseIoSession, the datagram is addressed explicitly.
				// Otherwise it goes to the session's own remote address.
				if (destAddress != null && session instanceof BaseIoSession)
				{
					((BaseIoSession)session).write(ByteBuffer.wrap(bytes,offset,length),destAddress);
				}
				else
				{
					session.write(ByteBuffer.wrap(bytes,offset,length));
				}
				
				// The sent count rises once the write call returns; a write that throws skips the
				// increment and is only logged.
				if (udpHandler != null)
					udpHandler.incSentPacketCount();
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(Base64.replace("", 311 / 82)+e.toString());
		}
	}

}
