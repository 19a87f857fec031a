/*
 * Checks that an interleaved RTP packet arriving on a SIP session while a request is still pending
 * goes to the channel 0 handler once and leaves no leftover bytes on the session.
 */
package com.lanteza.wms.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class SIPRequestAdapterTest
{
	private static final byte[] REQUEST = "OPTIONS sip:myStream@localhost SIP/2.0\r\nCSeq: 2 OPTIONS\r\n\r\n".getBytes();

	@Test
	public void testDataAfterAPendingRequestIsDecodedOnce()
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "SIP");
		final int[] packets = new int[1];
		sessionInfo.addRTPInterleaveHandler(0, new IRTPMessageHandler()
		{
			public void handleMessage(SocketAddress address, byte[] buffer, int offset, int len)
			{
				packets[0]++;
			}
		});
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, "_defaultVHost_", 40, false);
		request.setVHost(new VHost("_defaultVHost_"));
		// The clone holds the full SIP OPTIONS text and waits on the session as the pending
		// request.
		sessionInfo.setPendingRequest(request.clone(REQUEST, 0, REQUEST.length));

		// an interleaved RTP packet on channel 0 arrives while the request waits
		request.setType(2);
		// One complete interleaved frame: '$', channel 0, a two-byte length of 4, then four RTP
		// bytes.
		request.setBody(ByteBuffer.wrap(new byte[] { '$', 0, 0, 4, (byte)0x80, 96, 0, 1 }));
		SIPRequestAdapter.service(null, request, new RtmpResponseMessage("_defaultVHost_"));

		// One handler call shows a single decode; isLeftover false shows nothing stayed buffered.
		assertEquals(1, packets[0]);
		assertFalse(sessionInfo.isLeftover());
	}
}
