/*
 * Opens in-memory MP3 data through the media reader factory and checks the duration, the audio
 * packets written, seeking, and data that holds no frames. setUp starts the I/O scheduler and a
 * disconnected stream tied to the proxied application instance. create registers the MP3 reader,
 * swaps in MemoryReader as its file reader and initialises it, and open then opens it.
 * MemoryReader.data is static, so each create call replaces what every MemoryReader reads.
 */
package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.io.IOScheduler;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * An MP3 file read by the reader the media reader list names for it. The file is held in memory by
 * the reader below, named where the reader's setting (its name is hidden) would name the file reader
 * class; the vhost and application instance are proxies that hand out the I/O scheduler.
 */
public class MediaReaderMP3Test
{
	// MPEG-1 layer III, no CRC, 128 kbit/s, 44100 Hz, stereo: 417 bytes and 1152 samples a frame
	private static final byte[] HEADER = {(byte)0xFF, (byte)0xFB, (byte)0x90, (byte)0x00};
	/**
	 * 144 * 128000 / 44100 = 417.96, truncated to 417 because there is no padding.
	 */
	private static final int FRAMESIZE = 417;
	// an ID3v2 tag of 100 bytes of padding before the frames
	private static final int TAGSIZE = 110;

	/**
	 * Serves the static data array as a random access file. The position is kept per instance,
	 * open and close only flip a flag, and seek stores any value unchecked.
	 */
	public static class MemoryReader implements IRandomAccessReader
	{
		public static byte[] data = null;
		private long pos = 0;
		private boolean open = false;

		public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension) {}
		public void open() { open = true; }
		public void close() { open = false; }
		public boolean isOpen() { return open; }
		public long getFilePointer() { return pos; }
		public void seek(long pos) { this.pos = pos; }
		public int read(byte[] buf, int offset, int size)
		{
			// Reads at most what is left after pos. At or past the end it returns -1 as the end of
			// the stream.
			int len = (int)Math.min(size, data.length - pos);
			if (len <= 0)
				return -1;
			System.arraycopy(data, (int)pos, buf, offset, len);
			pos += len;
			return len;
		}
		public int getDirecton() { return 1; }
		public void setDirecton(int direction) {}
		public String getBasePath() { return ""; }
		public String getMediaName() { return ""; }
		public String getMediaExtension() { return "mp3"; }
		public String getPath() { return ""; }
		public boolean exists() { return true; }
		public long lastModified() { return 0; }
		public long length() { return data.length; }
	}

	private IOScheduler ioScheduler = new IOScheduler();
	private IApplicationInstance appInstance = null;
	private IMediaStream stream = new MediaStreamDisconnected();

	private static Object proxy(Class<?> type, final Object answer)
	{
		// Each proxy answers a method with answer when answer fits the return type, with a fresh
		// WMSProperties when that is the return type, with false for booleans and with null
		// otherwise. Nesting the proxies lets the application instance hand out the vhost and the
		// vhost hand out the scheduler.
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) ->
		{
			if (method.getReturnType().isInstance(answer))
				return answer;
			if (method.getReturnType() == WMSProperties.class)
				return new WMSProperties();
			// Boolean methods need a real value, because a proxy that returns null for a primitive
			// return type fails when the result is unboxed.
			return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
		});
	}

	@Before
	public void setUp()
	{
		ioScheduler.init(2);
		appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, proxy(IVHost.class, ioScheduler));
		// The stream is given a map built on the proxied application instance before any reader
		// receives it.
		stream.init(new MediaStreamMap(appInstance), 1, new WMSProperties());
	}

	@After
	public void tearDown()
	{
		ioScheduler.terminate();
	}

	private MediaReaderMP3 create(byte[] data)
	{
		MemoryReader.data = data;
		MediaReaderList readers = new MediaReaderList();
		// Maps the extension mp3 to the reader class, so that the factory creates a
		// MediaReaderMP3.
		readers.getMediaReaderDefs().put("mp3", new MediaReaderItem("mp3", MediaReaderMP3.class.getName()));
		MediaReaderMP3 reader = (MediaReaderMP3)MediaReaderFactory.getInstance(appInstance, readers, "mp3");
		// test only: the file reader class its hidden-named setting would give
		reader.randomAccessReaderClass = MemoryReader.class.getName();
		// The file reader class is set before init and open, so both see MemoryReader.
		reader.init(appInstance, stream, "mp3", "", "song");
		return reader;
	}

	private MediaReaderMP3 open(byte[] data)
	{
		MediaReaderMP3 reader = create(data);
		reader.open("", "song");
		return reader;
	}

	private static byte[] mp3(int frames)
	{
		byte[] ret = new byte[TAGSIZE + frames * FRAMESIZE];
		// The ID3v2 header is 'ID3', version 3, revision 0, flags 0 and then a four-byte size of
		// 100, so the tag takes 10 + 100 = 110 bytes.
		System.arraycopy(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 100}, 0, ret, 0, 10);
		for (int i = 0; i < frames; i++)
			System.arraycopy(HEADER, 0, ret, TAGSIZE + i * FRAMESIZE, 4);
		return ret;
	}

	private static List<AMFPacket> write(MediaReaderMP3 reader, long maxTC, PlaylistReaderWriteResults results)
	{
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistWriteControl writeControl = new PlaylistWriteControl();
		writeControl.setMaxTC(maxTC);
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		reader.writePackets(packets, cursor, writeControl, results, new long[2], null);
		return packets;
	}

	@Test
	public void framesAreWrittenAsAudioPacketsAfterTheTag()
	{
		MediaReaderMP3 reader = open(mp3(100));

		// 100 frames of 1152 samples at 44100 Hz
		assertEquals(2612, reader.getDuration());
		List<AMFPacket> packets = write(reader, 100, new PlaylistReaderWriteResults());
		assertEquals(5, packets.size());
		// Frames are 1152 / 44100 s = 26.12 ms apart, so the fifth frame is at 104 ms; it is the
		// first one past maxTC 100 and is still written.
		assertEquals(104, packets.get(4).getAbsTimecode());
		AMFPacket packet = packets.get(0);
		assertEquals(8, packet.getType());
		// One FLV audio flags byte goes in front of the whole 417-byte frame.
		assertEquals(1 + FRAMESIZE, packet.getSize());
		// MP3, 44 kHz, 16 bit, stereo; then the frame header
		assertArrayEquals(new byte[]{0x2F, (byte)0xFF, (byte)0xFB, (byte)0x90, 0x00}, Arrays.copyOf(packet.getData(), 5));
	}

	@Test
	public void seekLandsOnTheFrameAtTheTime()
	{
		MediaReaderMP3 reader = open(mp3(100));

		PlaylistSeekResult result = reader.seek(1000, 0);
		MP3StreamPosition pos = (MP3StreamPosition)result.getStreamPos();
		// 1000 ms of 2612 is 38.3 % of the frames' bytes: the first frame after that
		assertEquals(TAGSIZE + 39 * FRAMESIZE, pos.getFilePos());
		// The reported timecode is the requested 1000 ms, not the frame's own time of 39 * 26.12 =
		// 1018.8 ms.
		assertEquals(1000, result.getResultTimecode());
		reader.setStreamPosition(pos);
		// After setStreamPosition, the first packet written carries the seek timecode of 1000.
		assertEquals(1000, write(reader, 1000, new PlaylistReaderWriteResults()).get(0).getAbsTimecode());

		pos = (MP3StreamPosition)reader.seek(0, 0).getStreamPos();
		// Seeking to 0 lands just after the ID3 tag, on the first frame.
		assertEquals(TAGSIZE, pos.getFilePos());
		assertEquals(0, pos.getSample());

		// past the end: the end of the frames, at the full duration
		result = reader.seek(5000, 0);
		// The position is the end of the data, 110 + 100 * 417 = 41810, and the timecode is
		// clamped to the duration.
		assertEquals(TAGSIZE + 100 * FRAMESIZE, ((MP3StreamPosition)result.getStreamPos()).getFilePos());
		assertEquals(2612, result.getResultTimecode());
	}

	@Test
	public void durationIsReadFromTheFileUntilOpenedAndAFileWithoutFramesHasNone()
	{
		// This reader was only created, never opened, and it still reports the duration.
		assertEquals(2612, create(mp3(100)).getDuration());

		// 4000 zero bytes hold neither an ID3 tag nor a frame header.
		MediaReaderMP3 reader = open(new byte[4000]);

		PlaylistReaderWriteResults results = new PlaylistReaderWriteResults();
		assertEquals(0, write(reader, 1000, results).size());
		// The write produces no packets and still reports that it reached the end.
		assertTrue(results.isHitEnd());
		assertEquals(0, reader.getDuration());
	}
}
