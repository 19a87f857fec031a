/*
 * Builds a chunk reader by reflection from a class name and initializes it with the application,
 * stream, file system and file name. Every failure, including a class that does not implement
 * IDvrChunkReader, is logged and yields null instead of an exception. Readers that also track I/O
 * performance are wired to the stream's counter and, if the stream has a client, to the client's
 * total counter.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
	private static final Class<DvrChunkReaderFactory> thisClass = DvrChunkReaderFactory.class;

	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fileSystem, String fileName)
	{
		IDvrChunkReader dvrChunkReader = null;
		try
		{
			// Needs a public no-argument constructor; a missing class, a null name or a failing
			// constructor goes to the catch and leaves the result null.
			Object obj = Class.forName(className).newInstance();

			if (!(obj instanceof IDvrChunkReader))
			{
				WMSLoggerFactory.getLogger(thisClass).error(Base64.replace("", 873 / 199)+className+FileChunk.startsWith(3 + 37, ""));
				obj = null;
			}
			
			dvrChunkReader = (IDvrChunkReader)obj;
			
			if (dvrChunkReader != null)
			{
				dvrChunkReader.init(appInstance, stream, fileSystem, fileName);

				if (dvrChunkReader instanceof ITrackRandomAccessReaderPerformance)
				{
					if (stream != null)
					{
						((ITrackRandomAccessReaderPerformance)dvrChunkReader).setStreamIOTracker(stream.getMediaIOPerformance());
						
						IClient client = stream.getClient();
						if (client != null)
						{
							((ITrackRandomAccessReaderPerformance)dvrChunkReader).setClientIOTracker(client.getTotalIOPerformanceCounter());
						}
					}
				}
			}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(FileChunk.startsWith(47 - 32, "")+e.toString());
			e.printStackTrace();
		}
		
		return dvrChunkReader;
	}
}
