/*
 * Tests how a media caster play stream works with the caster it uses. The play is built in a real
 * ApplicationInstance, and that instance's vhost proxy lists RecordingCaster under the play's
 * default caster type. The caster records register and unregister calls in a static list. The
 * tests check three things: that startPlay and close register and unregister under the stream
 * name, that a parent marked as not a caster play touches no caster, and that play() finds the
 * source stream only under the caster id that includes the parent's packetizer.
 */
package com.lanteza.wms.stream.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;
import org.junit.Test;

/**
 * A play stream of the media caster type, in an application instance whose vhost lists a media
 * caster under the play's default type; the caster below records what the play asks of it.
 */
public class MediaStreamMediaCasterPlayTest
{
	/**
	 * The list is static because the caster is created from its class name, so the test cannot
	 * reach the instance. Each test clears it before the calls it checks.
	 */
	static final List<String> events = new ArrayList<String>();

	public static class RecordingCaster extends MediaCaster
	{
		/**
		 * Each entry uses the caster id, which the first test shows is the stream name, "camera".
		 */
		public void registerPlayer(IMediaStreamPlay player) { events.add("register " + getMediaCasterId()); }
		public void unregisterPlayer(IMediaStreamPlay player) { events.add("unregister " + getMediaCasterId()); }
		public void sessionOpened(IoSession session) {}
		public void sessionClosed(IoSession session) {}
		public void shutdown(boolean checkAppShutdown) {}
	}

	/**
	 * Unlike the other proxies, this one has no WMSProperties fallback. The vhost is handed its
	 * properties as an explicit answer instead.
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
				if (method.getReturnType() == long.class)
					return 0L;
				return null;
			}
		});
	}

	private static MediaStreamMediaCasterPlay playStream(String name) throws Exception
	{
		MediaCasterList casters = new MediaCasterList();
		// The key is read from a fresh play's default type, so the definition sits exactly where
		// the play will look it up.
		String type = new MediaStreamMediaCasterPlay().mediaCasterType;
		casters.getMediaCasterDefs().put(type, new MediaCasterItem(type, "", RecordingCaster.class.getName()));
		IVHost vhost = (IVHost)proxy(IVHost.class, casters, new WMSProperties());
		// The application returns the vhost and, for every String getter, a path under the temp
		// directory.
		IApplication application = (IApplication)proxy(IApplication.class, vhost, System.getProperty("java.io.tmpdir") + "/none");
		// The two-argument ApplicationInstance constructor is not accessible from here, so it is
		// called through reflection after setAccessible.
		Constructor<ApplicationInstance> make = ApplicationInstance.class.getDeclaredConstructor(String.class, IApplication.class);
		make.setAccessible(true);
		ApplicationInstance appInstance = make.newInstance("_definst_", application);

		IMediaStream stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 1, new WMSProperties());
		stream.setName(name);
		MediaStreamMediaCasterPlay play = new MediaStreamMediaCasterPlay();
		play.init(stream, appInstance.getStreams());
		stream.setPlayer(play);
		return play;
	}

	@Test
	public void playRegistersWithItsCasterOnStartAndLeavesOnClose() throws Exception
	{
		MediaStreamMediaCasterPlay play = playStream("camera");
		events.clear();
		play.startPlay();
		play.close();
		// One startPlay and one close make exactly one register and one unregister for the same
		// caster id.
		assertEquals("[register camera, unregister camera]", events.toString());

		MediaStreamMediaCasterPlay local = playStream("camera");
		// With the parent marked as not a media caster play, the play neither registers nor
		// unregisters, so the list stays empty.
		local.getParent().setMediaCasterPlay(false);
		events.clear();
		local.startPlay();
		local.close();
		assertEquals(0, events.size());
	}

	@Test
	public void playFindsTheStreamUnderTheCasterIdOfItsPacketizer() throws Exception
	{
		MediaStreamMediaCasterPlay play = playStream("camera");
		IMediaStream parent = play.getParent();
		// With the "cupertino" packetizer set and the stream open, a stream named just "camera" is
		// not found, so play() returns false.
		parent.setLiveStreamPacketizer("cupertino");
		parent.setOpen(true);
		parent.getStreams().setStreamName(parent, "camera");
		assertFalse(play.play());

		// Renaming the stream to the id that getIdString builds from the name and the packetizer
		// lets play() find it.
		parent.getStreams().setStreamName(parent, MediaCasterItem.getIdString("camera", "cupertino", null));
		assertTrue(play.play());
	}
}
