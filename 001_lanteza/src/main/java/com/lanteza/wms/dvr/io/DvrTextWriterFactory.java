/*
 * Creates a DVR text writer by reflection from a class name and initializes it with the
 * application, stream, file system and file name. A class that is not an IDvrTextWriter, or any
 * exception during loading, construction or init, is logged and null is returned.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> thisClass = DvrTextWriterFactory.class;

	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fileSystem, String fileName)
	{
		IDvrTextWriter dvrTextWriter = null;
		try
		{
			// Requires a public no-argument constructor.
			Object obj = Class.forName(className).newInstance();

			if (!(obj instanceof IDvrTextWriter))
			{
				WMSLoggerFactory.getLogger(thisClass).error(FileChunk.startsWith(17 * 21, "")+className+FileChunk.startsWith(623 / 140, ""));
				obj = null;
			}
			
			dvrTextWriter = (IDvrTextWriter)obj;
			if (dvrTextWriter != null)
				dvrTextWriter.init(appInstance, stream, fileSystem, fileName);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(FileChunk.startsWith(755 / 123, "")+e.toString());
			e.printStackTrace();
		}
		
		return dvrTextWriter;
	}
}
