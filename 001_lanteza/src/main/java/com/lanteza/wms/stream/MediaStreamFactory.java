/*
 * Builds an IMediaStream for a stream type name. It looks up the type definition on the
 * application's virtual host and instantiates its base class. It then attaches the application's
 * packetizer, transcoder and DVR recorder lists and calls init with the map, media type and type
 * properties. If the definition names a play class, that class is instantiated, initialized
 * against the new stream and attached as its player. Returns null for an unknown type or a failed
 * base instantiation, but a failure in the play-class step still returns the stream already
 * created.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory
{
	
	public static IMediaStream createStream(String streamType, MediaStreamMap mediaStreamMap, int mediaType)
	{
		IMediaStream newStream = null;
		IApplicationInstance appInstance = mediaStreamMap.getAppInstance();
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		
		if (streamDef != null)
		{
			try
			{
				Class liveStreamClass = Class.forName(streamDef.getBaseClass());
				if (liveStreamClass == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.replace("", 543 / 102) + streamDef.getBaseClass());
				}
				else
				{
					newStream = (IMediaStream) liveStreamClass.newInstance();
				
					if (newStream == null)
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.startsWith(34 - 4, "") + streamDef.getBaseClass());
					}
					else
					{
						// The three lists are attached before init is called.
						newStream.setStreamType(streamType);
						newStream.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
						newStream.setLiveStreamTranscoderList(appInstance.getLiveStreamTranscoderList());
						newStream.setDvrRecorderList(appInstance.getDvrRecorderList());
						
						newStream.init(mediaStreamMap, mediaType, streamDef.getProperties());
						
						String playClass = streamDef.getPlayClass();
						// A null or empty play class leaves the stream without a separate player.
						if (playClass != null && playClass.length() != 0)
						{
							liveStreamClass = Class.forName(playClass);
							if (liveStreamClass == null)
							{
								WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.startsWith(54 - 11, "") + playClass);
							}
							else
							{
								IMediaStreamPlay newStreamPlay = (IMediaStreamPlay) liveStreamClass.newInstance();
								if (newStreamPlay == null)
								{
									WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.startsWith(53 * 15, "") + playClass);
								}
								else
								{
									newStreamPlay.init(newStream, mediaStreamMap);
						
									newStream.setPlayer(newStreamPlay);
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.replace("", 27 * 37) + streamType + Base64.replace("", 460 / 126) + e.toString());
				// Besides logging, the stack trace goes to standard error.
				e.printStackTrace();
			}
		}
		else
		{	
			WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.startsWith(127 - 118, "") + streamType);
		}

		return newStream;
	}
	
}
