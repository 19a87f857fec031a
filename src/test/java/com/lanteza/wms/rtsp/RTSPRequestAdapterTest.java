/*
 * Tests two RTSP request paths. Each RTSPCore method, given a session marked invalid, must queue
 * exactly one response, with status 403. An interleaved RTP packet that arrives while a request is
 * still pending must reach the channel handler once and leave no leftover data on the session.
 */
package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RTSPRequestAdapterTest
{
	/**
	 * A complete OPTIONS request ending in a blank line, used both as the parsed request and as
	 * the pending request's bytes.
	 */
	private static final byte[] REQUEST = "OPTIONS rtsp://localhost/live/myStream RTSP/1.0\r\nCSeq: 2\r\n\r\n".getBytes();

	// the one response that the client gets back
	private static String answer(RTSPResponseMessages responses)
	{
		// Fails unless exactly one response was queued, then returns its text so the status code
		// can be searched for.
		assertEquals(1, responses.getMessageCount());
		return responses.toString();
	}

	@Test
	public void testRequestOnAnInvalidSessionIsRefused()
	{
		RTPSession rtpSession = new RTPSession("1");
		// Marks the session invalid, which each of the four calls below must refuse with 403.
		rtpSession.setSessionValid(false);
		RTSPRequestMessage request = new RTSPRequestMessage(new RtmpRequestMessage(), REQUEST, 0, REQUEST.length);

		// A fresh response list before each call keeps the one-response check separate for each
		// method.
		RTSPResponseMessages responses = new RTSPResponseMessages(null);
		RTSPCore.getParameter(rtpSession, request, responses);
		assertTrue(answer(responses).contains(" 403 "));

		responses = new RTSPResponseMessages(null);
		RTSPCore.options(rtpSession, request, responses);
		assertTrue(answer(responses).contains(" 403 "));

		responses = new RTSPResponseMessages(null);
		RTSPCore.setParameter(rtpSession, request, responses);
		assertTrue(answer(responses).contains(" 403 "));

		responses = new RTSPResponseMessages(null);
		RTSPCore.redirect(rtpSession, request, responses);
		assertTrue(answer(responses).contains(" 403 "));
	}

	@Test
	public void testDataAfterAPendingRequestIsDecodedOnce()
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "RTSP");
		// A one-element array lets the anonymous handler count its calls, which a local int could
		// not do.
		final int[] packets = new int[1];
		sessionInfo.addRTPInterleaveHandler(0, new IRTPMessageHandler()
		{
			public void handleMessage(SocketAddress address, byte[] buffer, int offset, int len)
			{
				packets[0]++;
			}
		});
		RtmpRequestMessage rtmpRequest = new RtmpRequestMessage(sessionInfo, "_defaultVHost_", 34, false);
		// Stores a copy holding the full OPTIONS text as the request that waits on the session.
		sessionInfo.setPendingRequest(rtmpRequest.clone(REQUEST, 0, REQUEST.length));

		// an interleaved RTP packet on channel 0 arrives while the request waits
		rtmpRequest.setType(2);
		// One interleaved frame: '$', channel 0, a two-byte length of 4, then the four RTP bytes.
		rtmpRequest.setBody(ByteBuffer.wrap(new byte[] { '$', 0, 0, 4, (byte)0x80, 96, 0, 1 }));
		RTSPRequestAdapter.service(null, rtmpRequest, new RtmpResponseMessage("_defaultVHost_"));

		// One call, not two, shows the packet was decoded once; isLeftover false shows no bytes
		// were held back.
		assertEquals(1, packets[0]);
		assertFalse(sessionInfo.isLeftover());
	}
}
