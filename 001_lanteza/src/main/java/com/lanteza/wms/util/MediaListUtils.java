/*
 * Builds a throwaway disconnected stream to carry the name, extension and HTTP session into the
 * reader, reads from the application instance's stream storage path, and closes the reader before
 * returning.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;

public class MediaListUtils
{
	/**
	 * Reads the media list (a SMIL file, say) of the given name through the media list reader the
	 * extension names; null when there is none or it can't be read.
	 */
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		MediaList mediaList = null;
		try
		{
			IMediaListReader reader = MediaListReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (reader != null)
			{
				// This stream is never played; it only gives the reader a stream with the name and
				// session set.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(appInstance.getStreams(), 0, new WMSProperties());
				stream.setName(streamName, null, streamExt, null, 0, -1, 1);
				stream.setHTTPStreamerSession(httpSession);
				String basePath = appInstance.getStreamStoragePath();
				reader.init(appInstance, stream, streamExt, basePath, streamName, httpSession);
				reader.open(basePath, streamName);
				// A reader that failed to open leaves the result null but is still closed.
				if (reader.isOpen())
					mediaList = reader.getMediaList();
				reader.close();
			}
		}
		catch (Exception e)
		{
			// Logged as the stream name and the exception; a list already read before the failure
			// is still returned.
			WMSLoggerFactory.getLogger(MediaListUtils.class).error(streamName + ": " + e.toString());
		}
		return mediaList;
	}
}
