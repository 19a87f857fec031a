/*
 * Creates a manifest persister by reflection from a class name and initializes it with the
 * application, file system and stream store. A class that is not an IDvrManifestPersister, or any
 * exception while loading, constructing or initializing it, is logged and yields null, so the
 * result has to be null-checked.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	private final static Class<DvrManifestWriterFactory> thisClass = DvrManifestWriterFactory.class;

	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fileManger, IDvrStreamStore streamStore)
	{
		IDvrManifestPersister manifestWriter = null;

	    try
	    {
			// Requires a public no-argument constructor.
			Object obj = Class.forName(className).newInstance();
			if (!(obj instanceof IDvrManifestPersister))
			{
				WMSLoggerFactory.getLogger(thisClass).error(FileChunk.startsWith(55 * 23, "")+className+FileChunk.startsWith(-22 - -32, ""));
				obj = null;
			}
			
			manifestWriter = (IDvrManifestPersister)obj;
			
			if (manifestWriter != null)
				manifestWriter.init(appInstance, fileManger, streamStore);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(Base64.replace("", -11 - 20)+e.toString());
			e.printStackTrace();
		}
		
		return manifestWriter;
		
	}
	
}
