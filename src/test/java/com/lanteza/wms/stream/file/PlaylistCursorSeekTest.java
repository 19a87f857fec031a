/*
 * Drives a file-play stream over a playlist whose items all come from a reader that reports a ten
 * second duration and records what it is asked to do. The reader appends each seek as name@time to
 * one static list and each packet write's maximum timecode to another. The tests read these lists
 * after calling seek or play. Both tests build the same chain: a reader list under the "test"
 * extension, a host proxy, an application proxy, a stream map, a disconnected stream, and a
 * MediaStreamFilePlay set as its player.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A file stream's playlist of three items of ten seconds each; a seek on the stream's player must
 * open the item that holds the time and seek it to the offset within that item, and a play that
 * starts late in an item must fill the buffer from there. The application
 * instance and the vhost are proxies that hand out the storage folder, empty properties and a
 * media reader list that names the reader below.
 */
public class PlaylistCursorSeekTest
{
	/**
	 * The reader is named by class in a MediaReaderItem and made elsewhere, so its instances
	 * report through these shared lists; each test clears its list before the call it checks.
	 */
	static final List<String> seeks = new ArrayList<String>();
	static final List<Long> maxTCs = new ArrayList<Long>();

	public static class TenSecondReader implements IMediaReader
	{
		/**
		 * The media name from init or open; isOpen and getPath depend on it, and seek tags its
		 * record with it.
		 */
		private String name = null;

		public void setProperties(WMSProperties properties) {}
		public void setMediaReaderItem(MediaReaderItem mediaReaderItem) {}
		public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName) { name = mediaName; }
		public void open(String basePath, String mediaName) { name = mediaName; }
		public void close() {}
		public boolean isOpen() { return name != null; }
		public List getMetadata() { return null; }
		public void rewind() {}
		/**
		 * Records name@timecode and reports the seek as landing exactly on the requested time.
		 */
		public PlaylistSeekResult seek(long timecode, int seekSettings)
		{
			seeks.add(name + "@" + timecode);
			PlaylistSeekResult result = new PlaylistSeekResult(timecode);
			result.setResults(getStreamPosition(), timecode, 8, 0);
			return result;
		}
		/**
		 * A position whose single method returns true.
		 */
		public IMediaReaderStreamPosition getStreamPosition() { return () -> true; }
		public void setStreamPosition(IMediaReaderStreamPosition streamPosition) {}
		public void startPlayback() {}
		/**
		 * Records the write control's maximum timecode and writes nothing.
		 */
		public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioHdr, AMFObj videoHdr, AMFObj dataHdr, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, FastPlaySettings fastPlaySettings, boolean zeroTimecode) { maxTCs.add(writeControl.getMaxTC()); return 0; }
		public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, FastPlaySettings fastPlaySettings) { return 0; }
		public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioHdr, AMFObj videoHdr, AMFObj dataHdr, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, FastPlaySettings fastPlaySettings, boolean zeroTimecode) { return 0; }
		public int sendZeroLengthPacket(int type, int timecode, boolean sendFullHeader, IMediaStream stream, OutputStream out, AMFObj hdr, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, boolean zeroTimecode) { return 0; }
		/**
		 * Every item is ten seconds long, so playlist time 25000 falls 5000 ms into the third
		 * item.
		 */
		public long getDuration() { return 10000; }
		public long getLength() { return 0; }
		public String getPath() { return name; }
		public String getMediaExtension() { return "test"; }
	}

	/**
	 * Returns the first answer that fits the method's return type. Otherwise it returns fresh
	 * properties, false, 0 or 0L for those return types, so unboxed primitives get a value;
	 * anything else gets null.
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
				if (method.getReturnType() == WMSProperties.class)
					return new WMSProperties();
				if (method.getReturnType() == boolean.class)
					return Boolean.FALSE;
				if (method.getReturnType() == int.class)
					return 0;
				if (method.getReturnType() == long.class)
					return 0L;
				return null;
			}
		});
	}

	@Test
	public void seekOpensTheItemHoldingTheTimeAtItsOffset() throws Exception
	{
		MediaReaderList readers = new MediaReaderList();
		readers.getMediaReaderDefs().put("test", new MediaReaderItem("test", TenSecondReader.class.getName()));
		IVHost vhost = (IVHost)proxy(IVHost.class, readers);
		// The temp folder string answers any String-returning call on the application instance.
		IApplicationInstance appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, vhost, System.getProperty("java.io.tmpdir"));

		MediaStreamMap streams = new MediaStreamMap(appInstance);
		IMediaStream stream = new MediaStreamDisconnected();
		stream.init(streams, 1, new WMSProperties());
		MediaStreamFilePlay play = new MediaStreamFilePlay();
		// The player and stream are tied both ways: init gives the player the stream, and
		// setPlayer gives the stream the player.
		play.init(stream, streams);
		stream.setPlayer(play);
		// Items a, b and c of ten seconds each cover playlist time 0 to 30000.
		for (String name : new String[] { "a", "b", "c" })
		{
			PlaylistNode node = new PlaylistNode();
			node.setName(name);
			node.setStreamExt("test");
			play.getPlaylist().add(node);
		}

		seeks.clear();
		// 25000 lies in c, which starts at 20000, so c is sought to 25000 - 20000 = 5000.
		play.seek(25000);
		assertEquals("c@5000", seeks.get(seeks.size() - 1));

		// Seeking back to 4000 lands in the first item, at its own offset 4000.
		play.seek(4000);
		assertEquals("a@4000", seeks.get(seeks.size() - 1));
	}

	@Test
	public void playFromLaterThanTheMaxTimecodeStillFillsTheBuffer() throws Exception
	{
		MediaReaderList readers = new MediaReaderList();
		readers.getMediaReaderDefs().put("test", new MediaReaderItem("test", TenSecondReader.class.getName()));
		IVHost vhost = (IVHost)proxy(IVHost.class, readers);
		IApplicationInstance appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, vhost, System.getProperty("java.io.tmpdir"));

		MediaStreamMap streams = new MediaStreamMap(appInstance);
		IMediaStream stream = new MediaStreamDisconnected();
		stream.init(streams, 1, new WMSProperties());
		// The stream gets a connected client and is marked open before play runs.
		Client client = new Client(vhost, 1);
		client.setIsConnected(true);
		stream.setClient(client);
		stream.setOpen(true);
		MediaStreamFilePlay play = new MediaStreamFilePlay();
		play.init(stream, streams);
		stream.setPlayer(play);
		PlaylistNode node = new PlaylistNode();
		node.setName("a");
		node.setStreamExt("test");
		// Starts at 9000, one second before the item's 10000 end.
		node.setPlayStart(9000);
		play.getPlaylist().add(node);
		play.startPlay();

		// no buffer time is set, so the first fill runs one second on from the start
		maxTCs.clear();
		play.play(new ByteArrayOutputStream(), null, null, null, new long[8]);
		// A single write, with maximum timecode 9000 + 1000 = 10000, exactly the item's end.
		assertEquals("[10000]", maxTCs.toString());
	}
}
