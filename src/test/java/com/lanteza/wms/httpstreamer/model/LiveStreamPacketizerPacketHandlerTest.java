/*
 * Checks that the live packetizer's packet handler passes a data packet on again after
 * resetStream, even when its timecode is lower than one it has already handled. The anonymous
 * subclass records the timecode of each holder that reaches handleHolder. The stream is a proxy
 * that answers -1 to int methods and null to all others.
 */
package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LiveStreamPacketizerPacketHandlerTest
{
	/**
	 * Builds a one-byte packet whose timecode, the second argument to setTimecodes, comes back
	 * from the holder's getTimecode.
	 */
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
		LiveStreamPacketizerPacketHandler handler = new LiveStreamPacketizerPacketHandler()
		{
			public void handleHolder(LiveStreamPacketizerPacketHolder holder)
			{
				handled.add(holder.getTimecode());
			}
		};
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[] { IMediaStream.class },
				(proxy, method, args) -> method.getReturnType() == int.class ? Integer.valueOf(-1) : null);

		handler.handlePacket(stream, data(5000));
		// Between two packets whose timecodes go from 5000 down to 100; the assertion expects both
		// in arrival order, so after the reset the lower timecode still reaches handleHolder.
		handler.resetStream(stream);
		handler.handlePacket(stream, data(100));

		assertEquals("[5000, 100]", handled.toString());
	}
}
