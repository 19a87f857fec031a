package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Factory for creating {@link IRandomAccessReader} objects
 *
 */
public class RandomAccessReaderFactory
{
	/**
	 * Creates an instance of {@link IRandomAccessReader}
	 * 
	 * @param appInstance Application instance
	 * @param readerClassName Name of the class to be initialized
	 * @param inPath Source path
	 * @param extension Media file extension
	 * 
	 * @return The initialized object or null if the creation failed
	 */
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String readerClassName, String inPath, String targetPath, String extension, IMediaStream stream) 
	{
		IRandomAccessReader reader = null;
		
		try 
		{
			Class<?> streamClass = Class.forName(readerClassName);
			reader = (IRandomAccessReader)streamClass.newInstance();
			if (reader != null)
			{
				reader.init(appInstance, stream, inPath, targetPath, extension);
				
				if (reader instanceof ITrackRandomAccessReaderPerformance && stream != null)
				{
					((ITrackRandomAccessReaderPerformance)reader).setStreamIOTracker(stream.getMediaIOPerformance());
					
					IClient client = stream.getClient();
					if (client != null)
						((ITrackRandomAccessReaderPerformance)reader).setClientIOTracker(client.getTotalIOPerformanceCounter());
				}

			}
		} 
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(FileChunk.startsWith(6 + 91, "")+e.toString());
			e.printStackTrace();
			reader = null;
		}
		
		return reader;
	}

	public static IRandomAccessReadOptimizer createInstanceOptimizer(IApplicationInstance appInstance, String optimizerClassName, IRandomAccessReader reader) 
	{
		IRandomAccessReadOptimizer optimizer = null;
		
		try 
		{
			Class<?> streamClass = Class.forName(optimizerClassName);
			optimizer = (IRandomAccessReadOptimizer)streamClass.newInstance();
			if (optimizer != null)
			{
				optimizer.setReader(reader);
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(FileChunk.startsWith(19 * 33, "")+e.toString());
			e.printStackTrace();
		}
		
		return optimizer;
	}
}
