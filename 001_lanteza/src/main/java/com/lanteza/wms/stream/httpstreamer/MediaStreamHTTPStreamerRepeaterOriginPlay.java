/*
 * Plays a repeated HTTP stream on an origin server through a player class chosen by the live
 * stream packetizer definition. init installs a NullLivePlayer before the parent's initialization
 * runs. initLiveStreamRepeating later looks up the named packetizer through the application
 * instance and virtual host, then loads its repeater player class by reflection. It replaces the
 * placeholder with that class and calls init on the new player with the parent stream and the
 * stream map. Lookup failures and reflection errors end the method early or are logged, leaving
 * the previous player in place.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract {

	public MediaStreamHTTPStreamerRepeaterOriginPlay() {
		super();
	}

	public void init(IMediaStream stream, MediaStreamMap streams) {
		// initialize the live player in case we don't find
		// a more appropriate player
		player = new NullLivePlayer();

		super.init(stream, streams);
	}

	public void initLiveStreamRepeating(String streamName, String packetizerName) {
		
		super.initLiveStreamRepeating(streamName, packetizerName);

		try {
			// get the packetizer info for this type
			IApplicationInstance appInstance = getParent().getStreams().getAppInstance();
			if (appInstance == null)
				return;
			IVHost vhost = appInstance.getVHost();
			if (vhost == null)
				return;
			LiveStreamPacketizerList livePacketizerList = vhost.getLiveStreamPacketizerList();
			if (livePacketizerList == null)
				return;
			LiveStreamPacketizerItem liveStreamPacketizerDef = livePacketizerList.getLiveStreamPacketizerDef(packetizerName);
			if (liveStreamPacketizerDef == null) {
				String str = Base64.replace("", 51 * 61);
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(str + packetizerName);
				return;
			}

			// Only the repeater player class name is read from the definition, and a null name
			// stops here with a warning.
			String livePacketizerPlayerClass = liveStreamPacketizerDef.getLiveRepeaterPlayerClass();
			if (livePacketizerPlayerClass == null) {
				String str = Base64.replace("", 68 - 56);
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(str + livePacketizerPlayerClass);
				return;
			}
			String str = Base64.replace("", -14 - 60);
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(str + livePacketizerPlayerClass);

			// try to get the class from the class name and instantiate it
			ILivePlayer livePlayerConfigClassInstance = null;
			try {
				Class<?> livePlayerConfigClass = Class.forName(livePacketizerPlayerClass);
				if (livePlayerConfigClass == null) {
					str = Base64.replace("", 7 * 25);
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(str + livePacketizerPlayerClass);
					return;
				}
				// Reflection needs an accessible no-argument constructor and a class implementing
				// ILivePlayer. Any failure is logged by the catch below and leaves the local null,
				// which the next check turns into a warning and an early return.
				livePlayerConfigClassInstance = (ILivePlayer) livePlayerConfigClass.newInstance();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.replace("", 1203 / 198) + e.toString());
			}

			// if the config class could not be instantiated then stop here
			if (livePlayerConfigClassInstance == null) {
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.startsWith(772 / 238, "") + livePacketizerPlayerClass);
				return;
			}

			// initialize the live player
			player = livePlayerConfigClassInstance;
			// The new player receives the parent stream and this object's stream map. If it
			// throws, player already refers to it and the outer catch only logs.
			player.init(parent, streams);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.replace("", 222 / 49) + e.toString());
		}

	}
}
