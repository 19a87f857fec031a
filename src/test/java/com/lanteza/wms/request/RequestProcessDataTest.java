/*
 * Checks that RequestProcessData reads RTMP messages for a client. A status message larger than
 * one chunk is written with ResponseFunction and fed back in two reads, which must yield one
 * request function carrying the original type, source, timecode and body. A ping request must
 * queue a pong on the client's responses. The client is built on a vhost proxy that answers zero,
 * false or null.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.RtmpResponseOutputStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RequestProcessDataTest
{
	private static Client createClient()
	{
		IVHost vhost = (IVHost)Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class[] { IVHost.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				Class<?> type = method.getReturnType();
				return type == int.class ? Integer.valueOf(0) : type == long.class ? Long.valueOf(0) : type == boolean.class ? Boolean.FALSE : null;
			}
		});
		return new Client(vhost, 7);
	}

	@Test
	public void messageWrittenInChunksIsReadBackAcrossReads()
	{
		// "chunk0" to "chunk9" are 6 characters each and "chunk10" to "chunk39" are 7 each, so 60
		// + 210 = 270 characters, more than the 128-byte chunk size the message is written with.
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 40; i++)
			text.append("chunk").append(i);
		ResponseFunction response = new ResponseFunction((com.lanteza.wms.client.IClient)null);
		response.createDefaultMessage("onStatus", 3.0);
		AMFDataObj info = new AMFDataObj();
		info.put("description", text.toString());
		response.addBody(info);
		response.setSrc(1);
		response.setTimecode(0x1234);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int written = response.write(out, 128);
		byte[] bytes = out.toByteArray();
		// write returns the number of bytes it wrote, chunk headers included.
		assertEquals(bytes.length, written);

		Client client = createClient();
		List functions = new ArrayList();
		// The first read stops at byte 200, partway through the message, so nothing may be
		// returned yet. The client has to carry the partial message over to the second read, which
		// only sees the remaining bytes.
		int split = 200;
		RequestProcessData.processNextRequest(null, client, ByteBuffer.wrap(bytes, 0, split), 0, split, functions);
		assertEquals(0, functions.size());
		byte[] rest = new byte[bytes.length - split];
		System.arraycopy(bytes, split, rest, 0, rest.length);
		RequestProcessData.processNextRequest(null, client, ByteBuffer.wrap(rest), 0, rest.length, functions);

		assertEquals(1, functions.size());
		RequestFunction function = (RequestFunction)functions.get(0);
		assertEquals(20, function.getType());
		assertEquals(1, function.getSrc());
		assertEquals(0x1234, function.getTimecode());
		assertEquals("onStatus", function.getMessage().getString(0));
		assertEquals(3, function.getMessage().getInt(1));
		assertEquals(text.toString(), function.getMessage().getObject(3).getString("description"));
	}

	@Test
	public void pingRequestIsAnsweredWithAPongEchoingItsTimestamp()
	{
		// user control message (type 4) on chunk stream 2: event 6, ping request, with its timestamp
		byte[] ping = { 2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 6, 0x12, 0x34, 0x56, 0x78 };
		Client client = createClient();
		RequestProcessData.processNextRequest(null, client, ByteBuffer.wrap(ping), 0, ping.length, new ArrayList());

		RtmpResponseOutputStream out = new RtmpResponseOutputStream();
		client.getRespFunctions().output(out, 128);
		// The same bytes as the ping except the event type, which goes from 6 to 7, so the
		// timestamp is echoed unchanged.
		byte[] pong = { 2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 7, 0x12, 0x34, 0x56, 0x78 };
		assertArrayEquals(pong, out.toByteArray());
	}
}
