/*
 * Tests what a publishing record stream passes to its media writer. Packets come in as sizes plus
 * chunks, and a packet counts only once all its bytes are in. The first packet makes the stream
 * create the writer named for its extension, setting itself as the writer's parent, and reading
 * the codec ids from the packet's first byte. Data packets reach putMetaData only for one pair of
 * names; an onCuePoint packet does not.
 */
package com.lanteza.wms.stream.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A record stream publishing to a vhost whose media writer list names the writer below for the
 * stream's extension. The receiver hands finished chunks to its writer thread through a map whose
 * keys are hidden strings, so here only what reaches the media writer before that is seen.
 */
public class MediaStreamRecordTest
{
	/**
	 * Both lists are static because the writer is built from its class name. publishingStream
	 * clears them after the stream starts, so only what later packets cause is counted.
	 */
	static final List<Object> writers = new ArrayList<Object>();
	static final List<String> metadata = new ArrayList<String>();

	public static class RecordingWriter implements IMediaWriter
	{
		IMediaStream parent = null;

		/**
		 * Every construction is recorded, so the size of writers counts how many writers the
		 * stream created.
		 */
		public RecordingWriter() { writers.add(this); }
		public void setMediaWriterItem(MediaWriterItem mediaWriterItem) {}
		public void setParent(IMediaStream stream) { parent = stream; }
		public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes, List packetInfoList, boolean outputToNewFile, boolean closeOutputFileOnCompletion) {}
		public long getDuration() { return 0; }
		public void setVersionFile(boolean versionFile) {}
		public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {}
		public void putMetaData(String name, AMFData value) { metadata.add(name + "=" + value); }
	}

	/**
	 * This proxy has no long fallback, since the calls this test makes need only boolean and int
	 * defaults.
	 */
	private static Object proxy(Class<?> type, final Object... answers)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				for (Object answer : answers)
				{
					if (method.getReturnType().isInstance(answer))
						return answer;
				}
				if (method.getReturnType() == boolean.class)
					return Boolean.FALSE;
				if (method.getReturnType() == int.class)
					return 0;
				return null;
			}
		});
	}

	private static MediaStreamRecord publishingStream()
	{
		MediaWriterList mediaWriters = new MediaWriterList();
		mediaWriters.getMediaWriterDefs().put("test", new MediaWriterItem("test", RecordingWriter.class.getName()));
		IVHost vhost = (IVHost)proxy(IVHost.class, mediaWriters);
		IApplicationInstance appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, vhost, new WMSProperties());

		MediaStreamRecord stream = new MediaStreamRecord();
		stream.init(new MediaStreamMap(appInstance), 128, new WMSProperties());
		// The extension is set in upper case, yet the writer filed under "test" is the one used,
		// as the later assertions show.
		stream.setExt("TEST");
		stream.startPublishing();
		writers.clear();
		metadata.clear();
		return stream;
	}

	/**
	 * Serializes [dataName, funName, {width: "640"}] and sends it as one data packet whose
	 * declared size equals the serialized length, so it completes in one chunk.
	 */
	private static void addData(MediaStreamRecord stream, String dataName, String funName)
	{
		AMFDataObj values = new AMFDataObj();
		values.put("width", "640");
		AMFDataList list = new AMFDataList();
		list.add(dataName);
		list.add(funName);
		list.add(values);
		byte[] bytes = list.serialize();
		stream.setDataSize(bytes.length);
		stream.startDataPacket();
		stream.addDataData(bytes, 0, bytes.length);
	}

	@Test
	public void receiverJoinsChunkedPacketsForTheStreamsMediaWriter()
	{
		MediaStreamRecord stream = publishingStream();

		byte[] video = { 0x17, 1, 0, 0 };
		stream.setVideoSize(video.length);
		stream.startVideoPacket();
		// After 3 of the 4 declared bytes, one byte is missing and the codec id stays -1, because
		// the id is read only once the packet is complete.
		stream.addVideoData(video, 0, 3);
		assertEquals(1, stream.getVideoMissing());
		assertEquals(-1, stream.getPublishVideoCodecId());
		stream.addVideoData(video, 3, 1);
		// With the last byte in, the video codec id is the low 4 bits of 0x17, which is 7.
		assertEquals(7, stream.getPublishVideoCodecId());

		byte[] audio = { (byte)0xaf, 1 };
		stream.setAudioSize(audio.length);
		stream.startAudioPacket();
		stream.addAudioData(audio, 0, audio.length);
		// The audio codec id is the high 4 bits of 0xaf, which is 10.
		assertEquals(10, stream.getPublishAudioCodecId());

		// One packet of each kind still shares a single writer, and that writer's parent is the
		// publishing stream.
		assertEquals(1, writers.size());
		assertSame(stream, ((RecordingWriter)writers.get(0)).parent);
	}

	@Test
	public void metadataGoesToTheMediaWriterAndOtherDataDoesNot()
	{
		MediaStreamRecord stream = publishingStream();
		addData(stream, "onCuePoint", "cue");
		// The onCuePoint data packet adds nothing to the writer's metadata.
		assertEquals(0, metadata.size());

		// Only the packet built from these two Base64.replace strings reaches putMetaData, which
		// receives the object's one entry as "width=640".
		addData(stream, Base64.replace("", 61 * 33), Base64.replace("", -29 - 32));
		assertEquals("[width=640]", metadata.toString());
	}
}
