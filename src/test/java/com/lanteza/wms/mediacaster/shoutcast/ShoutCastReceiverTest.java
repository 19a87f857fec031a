package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The frames of a shoutcast source, handed to the receiver's frame receiver as the decoder hands
 * them on; the listener records the encode information that the receiver tells it.
 */
public class ShoutCastReceiverTest
{
	@Test
	public void encodeInfoReachesListenersInParameterOrder()
	{
		final IMediaStream published = (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[] { IMediaStream.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
		ShoutCastReceiver receiver = new ShoutCastReceiver()
		{
			public IMediaStream getStream()
			{
				return published;
			}
		};
		final List<String> told = new ArrayList<String>();
		receiver.addMetaDataListener(new IShoutCastMetaDataNotify()
		{
			public void onHeaderData(ShoutCastReceiver receiver, Map<String, String> headerData) {}
			public void onMetaData(ShoutCastReceiver receiver, Map<String, String> metaData) {}
			public void onAACEncodeInfo(ShoutCastReceiver receiver, int frequency, int samplesPerFrame, int channels) { told.add("aac " + frequency + " " + samplesPerFrame + " " + channels); }
			public void onMP3EncodeInfo(ShoutCastReceiver receiver, int frequency, int samplesPerFrame, int channels) { told.add("mp3 " + frequency + " " + samplesPerFrame + " " + channels); }
		});
		ShoutCastReceiver.FrameReceiver frames = receiver.new FrameReceiver();

		// ADTS, AAC LC, 44100 Hz, two channels, one raw data block, 9 bytes with the header
		byte[] adts = new byte[] { (byte)0xFF, (byte)0xF1, 0x50, (byte)0x80, 0x01, 0x3F, (byte)0xFC, 0x21, 0x10 };
		frames.onFrameAAC(AACUtils.decodeFrame(adts, 0), adts, 0);
		frames.onFrameMP3(44100, 1152, 2, new byte[4], new byte[1], new byte[413]);

		assertEquals("[aac 44100 1024 2, mp3 44100 1152 2]", told.toString());
	}
}
