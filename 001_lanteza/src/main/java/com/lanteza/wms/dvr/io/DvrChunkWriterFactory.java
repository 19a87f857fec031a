/*
 * Creates a chunk writer by reflection from a class name and initializes it with the application,
 * stream, file system and file name. A class that does not implement IDvrChunkWriter, or any
 * exception while loading, constructing or initializing it, is logged and yields null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> thisClass = DvrChunkWriterFactory.class;

	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fileSystem, String fileName)
	{
		IDvrChunkWriter dvrChunkWriter = null;
		try
		{
			// Needs a public no-argument constructor.
			Object obj = Class.forName(className).newInstance();

			if (!(obj instanceof IDvrChunkWriter))
			{
				WMSLoggerFactory.getLogger(thisClass).error(Base64.replace("", -58 - -37)+className+Base64.replace("", 79 + 35));
				obj = null;
			}
			
			dvrChunkWriter = (IDvrChunkWriter)obj;
			if (dvrChunkWriter != null)
				dvrChunkWriter.init(appInstance, stream, fileSystem, fileName);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(Base64.replace("", 37 - -16)+e.toString());
			e.printStackTrace();
		}
		
		return dvrChunkWriter;
	}
}
