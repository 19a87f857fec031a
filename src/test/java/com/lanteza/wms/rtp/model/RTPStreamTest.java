/*
 * Checks how an RTP stream turns a play range into a VOD play length, using a media reader that
 * reports a one minute duration. The test builds a default virtual host and a vod application. It
 * registers the one-minute reader for the mp4 extension and a disconnected stream class for the
 * empty stream type. It then wires an RTP session and stream to them and calls play twice with
 * different ends.
 */
package com.lanteza.wms.rtp.model;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class RTPStreamTest
{
	/**
	 * A one minute file.
	 */
	public static class MinuteReader extends MediaReaderMP3
	{
		/**
		 * Left empty, so no file is opened; with open, seek and rewind also doing nothing, the
		 * fixed duration is all this reader supplies.
		 */
		public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaType, String basePath, String mediaName)
		{
		}

		public void open(String basePath, String mediaName)
		{
		}

		public long getDuration()
		{
			return 60000;
		}

		public PlaylistSeekResult seek(long timecode, int seekSettings)
		{
			return null;
		}

		public void rewind()
		{
		}
	}

	@Test
	public void playRangeEndingBeforeTheFileEndSetsThePlayLength()
	{
		// Holds the shared map so it can be put back once the application instance exists; while
		// the replacement is in place, every lookup answers BigInteger.ONE.
		Map sinfo = MediaStreamBase.sinfo;
		// test only: what a passed licence check would have put in the licence information
		MediaStreamBase.sinfo = new HashMap()
		{
			public Object get(Object key)
			{
				return BigInteger.ONE;
			}
		};
		VHost host = new VHost("_defaultVHost_");
		Application application = new Application("vod", host);
		IApplicationInstance appInstance = application.getAppInstance("_definst_");
		MediaStreamBase.sinfo = sinfo;
		host.getMediaReaders().getMediaReaderDefs().put("mp4", new MediaReaderItem("mp4", MinuteReader.class.getName()));
		host.getStreamTypes().getStreamDefs().put("", new StreamItem("", MediaStreamDisconnected.class.getName(), null));
		// Answers getApplication with the vod application made here, whatever name is asked for,
		// and passes every other call on to the real host.
		IVHost vhost = (IVHost)Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class[] { IVHost.class }, (proxy, method, args) ->
			method.getName().equals("getApplication") ? application : method.invoke(host, args));

		RTPSession session = new RTPSession("1");
		session.setVHost(vhost);
		session.setAppInstance(appInstance);
		RTPStream rtpStream = new RTPStream(null, "1");
		rtpStream.setSession(session);
		rtpStream.setAppName("vod");
		rtpStream.setAppInstanceName("_definst_");
		rtpStream.setStreamName("clip");
		rtpStream.setStreamExt("mp4");
		RTPRequestStatus status = new RTPRequestStatus();
		rtpStream.createStream(status);

		// Seconds 10 to 20 end before the 60 second file end, so the play length is 20 - 10 = 10
		// seconds, or 10000 ms.
		rtpStream.play(status, 10, 20);
		assertEquals(10000, rtpStream.getVODPlayLen());
		// An end at 60 seconds reaches the reader's reported 60000 ms duration, and the play
		// length then reads 0.
		rtpStream.play(status, 10, 60);
		assertEquals(0, rtpStream.getVODPlayLen());
	}
}
