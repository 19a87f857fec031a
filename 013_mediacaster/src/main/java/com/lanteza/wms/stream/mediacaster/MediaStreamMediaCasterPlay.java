/*
 * A live-play handler that, when its parent stream is a media-caster play, registers itself with
 * the application instance's media-caster stream map on start and switch, and unregisters on
 * close. init must run first because it sets the caster type, the caster definition and the stream
 * map that the later calls use. Both play overloads look up an internal stream by an id built from
 * the stream name, packetizer and repeater, then hand that stream to the base play.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default caster type, kept unless the parent's properties hold a value under the type key
	 * read in init.
	 */
	protected String mediaCasterType = Base64.replace("", 35 * 33);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;	
	
    @Override    
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		
		WMSProperties props = getParent().getProperties();
		if (props != null)
		{
			// The current default is passed as the fallback, so a missing property leaves the type
			// unchanged.
			mediaCasterType = props.getPropertyStr(Base64.replace("", 41 * 19), mediaCasterType);			
		}
		
		IApplicationInstance appInstance = streamMap.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();		
		// The lookup can yield null when no definition matches the type; this is only logged, so
		// start, switch and close still pass the null definition to register and unregister.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);		
		if (mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.replace("", 3 - 51)+mediaCasterType);
	}

	@Override
	public void startPlay()
	{		
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.startsWith(7 + 45, ""));

		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);

		super.startPlay();
	}

	@Override
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.startsWith(75 + 107, ""));
		
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.switchPlay();
	}
	
	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.replace("", 19 * 13));

		// Unregistering happens only after the base close has run.
		super.close();
		
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}
	
	public int play(java.io.OutputStream out, AMFObj params, AMFObj inObj, AMFObj amfObjRsp, long[] chunksTransferred)
	{		
		IMediaStream stream = getParent();
		MediaCasterItem def = mediaCasterDef;
		String streamName = stream.getName();
		// The same name resolves to a different internal id when the packetizer or repeater
		// differs.
		String internalName = MediaCasterItem.getIdString(streamName, stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		IMediaStream playStream = getParent().getStreams().getStream(internalName);
		// Returns 0 without writing to out when no stream exists under the internal id.
		if (playStream == null)
			return 0;
		
		return super.play(playStream, out, params, inObj, amfObjRsp, chunksTransferred);
	}


	public boolean play()
	{		
		IMediaStream stream = getParent();
		MediaCasterItem def = mediaCasterDef;
		String streamName = stream.getName();
		String internalName = MediaCasterItem.getIdString(streamName, stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		IMediaStream playStream = getParent().getStreams().getStream(internalName);
		// Same lookup as the stream-writing overload, reporting absence as false instead of 0.
		if (playStream == null)
			return false;
		
		return super.play(playStream);
	}
}
