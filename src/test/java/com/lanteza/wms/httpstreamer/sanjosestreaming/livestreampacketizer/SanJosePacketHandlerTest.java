/*
 * Checks that the packet handler passes a data packet on again after resetStream, even when its
 * timecode is lower than one it has already handled. The subclass records each holder's timecode,
 * and the stream is a proxy that answers -1 to int methods and null to all others.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SanJosePacketHandlerTest
{
	private static AMFPacket data(long timecode)
	{
		AMFPacket packet = new AMFPacket(18, 0, 1);
		packet.addData(new byte[] { 0x05 }, 0, 1);
		packet.setTimecodes(0, timecode);
		return packet;
	}

	@Test
	public void dataIsHandledAgainAfterAResetToLowerTimecodes()
	{
		final List<Long> handled = new ArrayList<Long>();
		SanJosePacketHandler handler = new SanJosePacketHandler()
		{
			public void handleHolder(SanJosePacketHolder holder)
			{
				handled.add(holder.getTimecode());
			}
		};
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[] { IMediaStream.class },
				(proxy, method, args) -> method.getReturnType() == int.class ? Integer.valueOf(-1) : null);

		// The third argument is false in both calls, so the reset is the only thing that differs
		// between the two packets.
		handler.handlePacket(stream, data(5000), false);
		handler.resetStream(stream);
		handler.handlePacket(stream, data(100), false);

		assertEquals("[5000, 100]", handled.toString());
	}
}
