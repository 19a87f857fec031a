/*
 * Builds a media list reader by looking up the definition for the lowercased type in a
 * MediaReaderList and instantiating its configured class reflectively. The new reader gets the
 * definition and a fresh property set built from the definition's properties and the application's
 * media reader properties. Returns null after logging when the type is unknown or any step throws.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaListReaderFactory
{
	
	public static IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String mediaReaderType)
	{
		IMediaListReader mediaReader = null;
		
		try
		{
			MediaReaderItem mediaReaderDef = mediaReaderList.getMediaReaderDef(mediaReaderType.toLowerCase());
			if (mediaReaderDef != null)
			{
				mediaReader = (IMediaListReader) Class.forName(mediaReaderDef.getBaseClass()).newInstance();
				if (mediaReader != null)
				{
					WMSProperties mediaReaderProperties = new WMSProperties();
					// Definition properties are copied into the fresh set first and application
					// properties second, so the definition's own set is not passed to the reader.
					WMSProperties.cloneProperties(mediaReaderDef.getProperties(), mediaReaderProperties);

					// add application media reader properties
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), mediaReaderProperties);

					mediaReader.setMediaReaderItem(mediaReaderDef);
					mediaReader.setProperties(mediaReaderProperties);
				}
			}
			else
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.replace("", 42 - -57) + mediaReaderType);
		}
		catch(Exception e)
		{
			// Any failure, such as a missing class, no public no-argument constructor, a failed
			// cast or a null type, is logged and yields null.
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(FileChunk.startsWith(47 + 41, "") + e.toString());
		}
		
		return mediaReader;
	}

}
