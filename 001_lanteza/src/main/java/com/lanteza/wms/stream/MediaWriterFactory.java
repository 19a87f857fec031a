/*
 * Creates a media writer from the MediaWriterList definition for the lowercased type, instantiates
 * its class reflectively, and sets the definition and parent stream on it. Returns null after
 * logging when the type is unknown or instantiation fails.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{
	
	public static IMediaWriter getInstance(MediaWriterList mediaWriterList, String mediaWriterType, IMediaStream stream)
	{
		IMediaWriter mediaWriter = null;
		
		try
		{
			// A null type throws here and is caught below, so the method returns null.
			MediaWriterItem mediaWriterDef = mediaWriterList.getMediaWriterDef(mediaWriterType.toLowerCase());
			if (mediaWriterDef != null)
			{
				mediaWriter = (IMediaWriter) Class.forName(mediaWriterDef.getBaseClass()).newInstance();
				if (mediaWriter != null)
				{
					mediaWriter.setMediaWriterItem(mediaWriterDef);
					// The parent stream is set only after the definition, on a writer that has
					// otherwise just been constructed.
					mediaWriter.setParent(stream);
				}
			}
			else
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(FileChunk.startsWith(644 / 95, "") + mediaWriterType);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(FileChunk.startsWith(56 - -4, "") + e.toString());
		}
		
		return mediaWriter;
	}

}
