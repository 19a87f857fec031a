/*
 * Checks that the DVR packet handler passes data packets to the chunk writer again after the
 * stream restarts at lower timecodes. The writer records each packet as type@timecode, and the
 * proxy stream answers 10 for the published audio codec and null for everything else.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DvrPacketHandlerTest
{
	/**
	 * Wraps the bytes in an AMF packet of the given type with its timecode set, then in a DVR
	 * packet that carries the same timecode.
	 */
	private static DvrAMFPacket packet(int type, long timecode, byte... data)
	{
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		packet.addData(data, 0, data.length);
		packet.setTimecodes(0, timecode);
		return new DvrAMFPacket(packet, timecode);
	}

	@Test
	public void dataIsRecordedAgainAfterTheStreamStartsOverAtLowerTimecodes()
	{
		final List<String> added = new ArrayList<String>();
		DvrPacketHandler handler = new DvrPacketHandler();
		handler.setChunkWriter(new IDvrPacketWriter()
		{
			public void addToChunk(DvrPacketHolder packetHolder) { added.add(packetHolder.getType() + "@" + packetHolder.getPacketTimecode()); }
			public void endChunk(long audioTimecode, long videoTimecode) {}
			public void sendOnMetadata(long timecode, AMFPacket amfPacket) {}
			public void setCodecInfoAudio(MediaCodecInfoAudio info) {}
			public void setCodecInfoVideo(MediaCodecInfoVideo info) {}
			public void startChunk(int chunkIndex, int videoCodec, int audioCodec, long timecode, long timecodeDiff) {}
			public boolean canRecordAudio() { return true; }
			public boolean canRecordVideo() { return true; }
			public boolean canRecordData() { return true; }
		});
		handler.initCapabilities(true, false, true);
		handler.setAudioGroupCount(1);
		// a published AAC stream
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[] { IMediaStream.class },
				(proxy, method, args) -> method.getName().equals("getPublishAudioCodecId") ? Integer.valueOf(10) : null);

		handler.startStream(null);
		handler.handlePacket(stream, packet(18, 5000, (byte)0x05));
		handler.handlePacket(stream, packet(8, 5000, new byte[] { (byte)0xAF, 0x01, 0x21, 0x00 }));
		// The second start is the restart; the data packet at 100 ms lies below the 5000 ms
		// already seen and must still reach the writer.
		handler.startStream(null);
		handler.handlePacket(stream, packet(18, 100, (byte)0x05));

		// All three packets must arrive in order, the last being the data packet at 100 ms.
		assertEquals("[18@5000, 8@5000, 18@100]", added.toString());
	}
}
