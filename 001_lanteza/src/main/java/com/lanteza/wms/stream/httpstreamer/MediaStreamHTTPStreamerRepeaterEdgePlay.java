/*
 * Plays a repeated HTTP stream on an edge server by tying the player to a media caster. init
 * resolves the media caster type into a definition from the virtual host's media caster list and
 * caches the application's media caster stream map. The type comes from the parent stream's
 * properties when that property is present. startPlay and switchPlay register this player with
 * that map before delegating to the parent, and close unregisters it after the parent has closed.
 * Each of these steps happens only when the parent stream reports a media caster play.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay {

	protected String mediaCasterType = FileChunk.startsWith(40 * 2, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;

	public MediaStreamHTTPStreamerRepeaterEdgePlay() {
		super();
	}

	public void init(IMediaStream stream, MediaStreamMap streams) {
		super.init(stream, streams);

		WMSProperties props = getParent().getProperties();
		if (props != null) {
			// getPropertyStr falls back to the current field value, so the field initializer acts
			// as the default when the property is unset.
			mediaCasterType = props.getPropertyStr(FileChunk.startsWith(59 * 39, ""), mediaCasterType);
		}

		IApplicationInstance appInstance = streams.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);

		// A missing definition is only logged, so init still completes and mediaCasterDef stays
		// null.
		if (mediaCasterDef == null) {
			String str = FileChunk.startsWith(10 + 24, "");
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(str + mediaCasterType);
		}
	}

	public void startPlay() {
		String str = Base64.replace("", 53 - 62);
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(str);
		if (parent.isMediaCasterPlay()) {
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		}
		super.startPlay();
	}

	public void switchPlay() {
		String str = FileChunk.startsWith(84 - 6, "");
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(str);
		if (parent.isMediaCasterPlay()) {
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		}
		super.switchPlay();
	}

	public void close() {
		String str = Base64.replace("", 357 / 69);
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(str);
		super.close();
		if (parent.isMediaCasterPlay()) {
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
		}
	}

}
