/*
 * Checks that a NetConnection answers an RTMP ping request from the far server with a pong.
 * processNextRequest reads the ping from the buffer, and the queued response is written with a
 * chunk size of 128 and compared byte for byte.
 */
package com.lanteza.wms.netconnection;

import static org.junit.Assert.assertArrayEquals;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.RtmpResponseOutputStream;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class NetConnectionProcessDataTest
{
	@Test
	public void pingRequestFromTheFarServerIsAnsweredWithAPongEchoingItsTimestamp()
	{
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class[] { IApplicationInstance.class }, (proxy, method, args) -> null);
		NetConnection nc = new NetConnection(appInstance, 1);
		// user control message (type 4) on chunk stream 2: event 6, ping request, with its timestamp
		byte[] ping = { 2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 6, 0x12, 0x34, 0x56, 0x78 };
		NetConnectionProcessData.processNextRequest(nc, ByteBuffer.wrap(ping), 0, ping.length, new ArrayList());

		RtmpResponseOutputStream out = new RtmpResponseOutputStream();
		nc.getRespFunctions().output(out, 128);
		// The same bytes as the ping except the event type, which goes from 6 to 7, so the four
		// timestamp bytes are echoed unchanged.
		byte[] pong = { 2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 7, 0x12, 0x34, 0x56, 0x78 };
		assertArrayEquals(pong, out.toByteArray());
	}
}
