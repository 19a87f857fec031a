/*
 * Creates a media caster by loading the class named in the definition, building it with its
 * no-argument constructor and calling init. It returns null, after logging and printing the stack
 * trace, when loading or construction throws. If init throws, the instance already created is
 * still returned.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory
{
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String extension)
	{
		IMediaCaster mediaCaster = null;
		
		try
		{
			// The class must be loadable, have an accessible no-argument constructor and implement
			// IMediaCaster; otherwise an exception reaches the catch below.
			Class<?> cls = Class.forName(mediaCasterDef.getBaseClass());
			if(cls != null)
			{
				mediaCaster = (IMediaCaster)cls.newInstance();
				if(mediaCaster != null)
					mediaCaster.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, extension);
				else
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.replace("",-32)+mediaCasterDef.getBaseClass());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(FileChunk.startsWith(5,"")+mediaCasterDef.getBaseClass());
			}
		}
		catch (Exception e)
		{
			// The log names the definition and the exception; mediaCaster keeps whatever value it
			// had when the exception was thrown.
			WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.startsWith(43,"")+mediaCasterDef.getName()+Base64.replace("",1365)+e.toString());
			e.printStackTrace();
		}

		return mediaCaster;
	}
}
