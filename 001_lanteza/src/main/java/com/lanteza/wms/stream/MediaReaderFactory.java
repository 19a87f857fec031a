/*
 * Builds a media reader by looking up the definition for the lowercased type in a MediaReaderList
 * and instantiating its configured class reflectively. The new reader gets the definition and a
 * fresh property set built from the definition's and the application's media reader properties,
 * and the application is then told about it. Returns null after logging when the type is unknown
 * or any step throws.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory
{
	
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String mediaReaderType)
	{
		IMediaReader mediaReader = null;
		
		try
		{
			MediaReaderItem mediaReaderDef = mediaReaderList.getMediaReaderDef(mediaReaderType.toLowerCase());
			if (mediaReaderDef != null)
			{
				mediaReader = (IMediaReader) Class.forName(mediaReaderDef.getBaseClass()).newInstance();
				if (mediaReader != null)
				{
					WMSProperties mediaReaderProperties = new WMSProperties();
					// The definition's properties go in first and the application's second, into a
					// new set per reader.
					WMSProperties.cloneProperties(mediaReaderDef.getProperties(), mediaReaderProperties);

					// add application media reader properties
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), mediaReaderProperties);

					mediaReader.setMediaReaderItem(mediaReaderDef);
					mediaReader.setProperties(mediaReaderProperties);
					// The application is notified only after item and properties are set, so it
					// sees a configured reader.
					appInstance.notifyMediaReaderCreate(mediaReader);
				}
			}
			else
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(FileChunk.startsWith(1209 / 233, "") + mediaReaderType);
		}
		catch(Exception e)
		{
			// Reflection failures, a failed cast or a null type are logged and yield null.
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(FileChunk.startsWith(48 + 24, "") + e.toString());
		}
		
		return mediaReader;
	}

}
