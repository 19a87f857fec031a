/*
 * Sets up a live stream buffer whose receiver is chosen at run time from the live stream
 * packetizer definition named for repeating. init installs a NullLiveReceiver first, so the field
 * is set before any repeating setup. initLiveStreamRepeating walks from the application instance
 * through the virtual host and the packetizer list to the definition, and reads its repeater
 * receiver class name. It then loads and instantiates that class by reflection and swaps it in. A
 * missing link or a failed load leaves the current receiver unchanged.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract {

	public MediaStreamHTTPStreamerRepeaterBuffer() {
		super();
	}

	public void init(MediaStreamMap streams, int streamid, WMSProperties properties) {
		// initialize the live receiver
		liveReceiver = new NullLiveReceiver();
		// The field is assigned before super.init runs, so it is already non-null during and after
		// the parent's initialization.
		super.init(streams, streamid, properties);
	}

	public void initLiveStreamRepeating(String streamName, String packetizerName) {
		// The parent's repeating setup runs outside the try, so an exception from it propagates
		// and no receiver swap is attempted.
		super.initLiveStreamRepeating(streamName, packetizerName);

		try {
			// get the packetizer info for this type
			IApplicationInstance appInstance = getStreams().getAppInstance();
			// A missing application instance, virtual host or packetizer list ends the method
			// quietly with no log entry, unlike the checks further down.
			if (appInstance == null)
				return;
			IVHost vhost = appInstance.getVHost();
			if (vhost == null)
				return;
			LiveStreamPacketizerList livePacketizerList = vhost.getLiveStreamPacketizerList();
			if (livePacketizerList == null)
				return;
			LiveStreamPacketizerItem liveStreamPacketizerDef = livePacketizerList.getLiveStreamPacketizerDef(packetizerName);
			if(liveStreamPacketizerDef == null)
			{
				String str = Base64.replace("", 38 - 62);
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(str + packetizerName);
				return;				
			}

			// A definition without a repeater receiver class name keeps the current receiver and
			// stops here with a warning.
			String livePacketizerReceiverClass = liveStreamPacketizerDef.getLiveRepeaterReceiverClass();
			if (livePacketizerReceiverClass == null) {
				String str = FileChunk.startsWith(-45 - -54, "");
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(str + livePacketizerReceiverClass);
				return;
			}
			String str = FileChunk.startsWith(36 - 3, "");
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(str + livePacketizerReceiverClass);

			// try to get the class from the class name and instantiate it
			ILiveReceiver liveReceiverConfigClassInstance = null;
			try {
				Class<?> liveReceiverConfigClass = Class.forName(livePacketizerReceiverClass);
				if (liveReceiverConfigClass == null) {
					str = Base64.replace("", 646 / 171);
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(str + livePacketizerReceiverClass);
					return;
				}
				// newInstance needs an accessible no-argument constructor, and a class that is not
				// an ILiveReceiver fails on the cast. Each such exception is caught just below and
				// leaves the local instance null.
				liveReceiverConfigClassInstance = (ILiveReceiver) liveReceiverConfigClass.newInstance();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.replace("", 49 * 43) + e.toString());
			}

			// if the config class could not be instantiated then stop here
			if (liveReceiverConfigClassInstance == null) {
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.startsWith(54 + 126, "") + livePacketizerReceiverClass);
				return;
			}

			// initialize the live receiver
			liveReceiver = liveReceiverConfigClassInstance;
			// init(this) runs only after the field is set, binding the new receiver to this
			// stream. If it throws, liveReceiver already points at the new object and the outer
			// catch only logs.
			liveReceiver.init(this);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.replace("", 368 / 69) + e.toString());
		}

	}

}
