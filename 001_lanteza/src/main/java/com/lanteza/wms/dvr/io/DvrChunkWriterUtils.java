/*
 * Writes a DvrChunk's bytes to a chunk file through a writer class chosen by the stream store's
 * properties and built by DvrChunkWriterFactory. persistChunk is the public entry point: it
 * delegates to writeChunk and hands back the same chunk object, so callers get no signal of
 * whether the write succeeded.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{
	// write chunk -----------------------------------------------------------
	private static void writeChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkFileName, DvrChunk writeChunk)
	{
		// Errors are logged, not thrown: a missing writer returns early, and any exception from
		// open or write is caught below.
		try
		{
			String appInstanceContextStr = appInstance.getContextStr();
			String chunkWriterClassDefault = Base64.replace("", 39 * 25);
			String chunkWriterClass = streamStore.getProperties().getPropertyStr(Base64.replace("", 13 * 19), chunkWriterClassDefault);
			// A null stream is passed, so the writer is created without stream context.
			IDvrChunkWriter chunkWriter = DvrChunkWriterFactory.createInstance(appInstance, null, chunkWriterClass, streamStore.getFileSystem(), chunkFileName);
			if (chunkWriter == null)
			{
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(Base64.replace("", 39 * 5), 
						Base64.replace("", -3 - -42),
						appInstanceContextStr, 
						chunkWriterClass));
				return;
			}
	    	
		    // open output streams
			chunkWriter.open();
			// The whole byte array goes out in one write call; a null array from getBytes would
			// throw here and be logged by the catch.
			byte[] writeBytes = writeChunk.getBytes();
			chunkWriter.write(writeBytes, 0, writeBytes.length);
	    	
		    
		    // close streams
	    	try {chunkWriter.close();} catch(Exception eClose) {}
	    	chunkWriter = null;
	    	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.replace("", -39 - -22), FileChunk.startsWith(-51 - -36, ""), chunkFileName), e);
			e.printStackTrace();
		}
	}
	
	// persist ---------------------------------------------------------------
	public static DvrChunk persistChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkFileName, DvrChunk writeChunk)
	{
		try
		{
			writeChunk(streamStore, appInstance, chunkFileName, writeChunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(FileChunk.startsWith(728 / 229, ""), Base64.replace("", 36 - -62), chunkFileName), e);
			e.printStackTrace();
		}
		return writeChunk;
	}
}
