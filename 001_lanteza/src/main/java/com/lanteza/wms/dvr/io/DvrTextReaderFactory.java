/*
 * Creates a DVR text reader by reflection from a class name and initializes it with the
 * application, stream, file system and file name. The stream comes last in this method's
 * parameters but is passed second to init. Any failure, including a class that is not an
 * IDvrTextReader, is logged and yields null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> thisClass = DvrTextReaderFactory.class;

	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fileSystem, String fileName, IMediaStream stream)
	{
		IDvrTextReader dvrTextReader = null;
		try
		{
			Object obj = Class.forName(className).newInstance();

			if (!(obj instanceof IDvrTextReader))
			{
				WMSLoggerFactory.getLogger(thisClass).error(Base64.replace("", 762 / 216)+className+FileChunk.startsWith(15 * 43, ""));
				obj = null;
			}
			
			dvrTextReader = (IDvrTextReader)obj;
			
			if (dvrTextReader != null)
				dvrTextReader.init(appInstance, stream, fileSystem, fileName);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(FileChunk.startsWith(59 * 39, "")+e.toString());
			e.printStackTrace();
		}
		
		return dvrTextReader;
	}
}
