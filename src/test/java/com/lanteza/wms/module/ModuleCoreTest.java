/*
 * Checks that getStreamLength looks up the length of each stream named in an AMF mixed array and
 * answers with the lengths in the same order. A VHost and application instance are built for real,
 * with "mp4" streams opened by NameLengthReader, whose duration follows the stream's name. The
 * client is a proxy that hands out the instance, the vhost and a response queue. The queued
 * response is written out, parsed back from AMF, and its array of lengths is checked.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.RtmpResponseOutputStream;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.VHost;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ModuleCoreTest
{
	/**
	 * A reader whose duration in seconds is the length of the name of the stream it is opened for.
	 */
	public static class NameLengthReader extends MediaReaderMP3
	{
		/**
		 * Set by init; without a stream, getDuration reports 0.
		 */
		private IMediaStream stream = null;

		public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaType, String basePath, String mediaName)
		{
			this.stream = stream;
		}

		public long getDuration()
		{
			// Milliseconds: for the name "ab" this gives 2 * 1000 = 2000, which the response
			// reports as 2.0.
			return stream == null ? 0 : stream.getName().length() * 1000L;
		}

		public void close()
		{
		}
	}

	@Test
	public void streamLengthsOfAListAreLookedUpEntryByEntry()
	{
		// Saved so the shared static map can be put back once the application is built, leaving
		// later tests with the original.
		Map sinfo = MediaStreamBase.sinfo;
		// test only: what a passed licence check would have put in the licence information
		MediaStreamBase.sinfo = new HashMap()
		{
			public Object get(Object key)
			{
				return BigInteger.ONE;
			}
		};
		VHost vhost = new VHost("_defaultVHost_");
		IApplicationInstance appInstance = new Application("vod", vhost).getAppInstance("_definst_");
		MediaStreamBase.sinfo = sinfo;
		// Registers the test reader under the "mp4" prefix, so "mp4:ab" and "mp4:abcd" are opened
		// with it.
		vhost.getMediaReaders().getMediaReaderDefs().put("mp4", new MediaReaderItem("mp4", NameLengthReader.class.getName()));
		ResponseFunctions responses = new ResponseFunctions();
		IClient client = (IClient)Proxy.newProxyInstance(IClient.class.getClassLoader(), new Class[] { IClient.class }, (proxy, method, args) ->
		{
			switch (method.getName())
			{
				case "getAppInstance": return appInstance;
				case "getVHost": return vhost;
				case "getRespFunctions": return responses;
				default: return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
			}
		});

		AMFDataMixedArray names = new AMFDataMixedArray();
		names.put("0", "mp4:ab");
		names.put("1", "mp4:abcd");
		AMFDataList params = new AMFDataList();
		params.add(new AMFDataItem("getStreamLength"));
		params.add(new AMFDataItem(2.0));
		params.add(new AMFDataItem());
		// The names are the fourth value in the call, at index 3, after the method name, the
		// number 2.0 and an empty item.
		params.add(names);
		ModuleCore.getStreamLength(client, null, params);

		RtmpResponseOutputStream out = new RtmpResponseOutputStream();
		responses.output(out, 65536);
		byte[] bytes = out.toByteArray();
		// The first 12 bytes of the output are skipped before the AMF values are parsed; the
		// fourth value holds the lengths, so "ab" gives 2.0 and "abcd" gives 4.0.
		AMFDataArray lengths = (AMFDataArray)new AMFDataList(bytes, 12, bytes.length - 12).get(3);
		assertEquals(2, lengths.size());
		assertEquals(2.0, ((AMFDataItem)lengths.get(0)).doubleValue(), 0);
		assertEquals(4.0, ((AMFDataItem)lengths.get(1)).doubleValue(), 0);
	}
}
