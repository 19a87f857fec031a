/*
 * Copies a media file to a configurable destination once the media writer has finished writing it.
 * onAppStart registers the module as a media-writer listener and reads four settings from the
 * application properties into fields, keeping each field's default when a setting is absent.
 * onWriteComplete then uses those fields for each finished file. It expands variables in the
 * output path, versions or deletes any existing destination, copies the file, and deletes the
 * source only if the copy succeeded.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	/**
	 * Stays null unless configured, and while it is null onWriteComplete does nothing at all.
	 */
	String outputPath = null;
	/**
	 * When null, resolveExtension derives the extension from the stream's media reader definition
	 * instead.
	 */
	String fileExtension = null;
	/**
	 * When true an existing destination file is versioned; when false it is deleted before the
	 * copy.
	 */
	boolean versionExisting = true;
	boolean deleteSource = false;

	public void onAppStart(IApplicationInstance appInstance)
	{
		// Without this registration onWriteComplete is never called for this application instance.
		appInstance.addMediaWriterListener(this);

    	getLogger().info(Base64.replace("", 7 * 15) + appInstance.getContextStr());
        WMSProperties props = appInstance.getProperties();
        
        outputPath = props.getPropertyStr(Base64.replace("", 5 * 25), outputPath);
        fileExtension = props.getPropertyStr(Base64.replace("", 33 - -39), fileExtension);

        versionExisting = props.getPropertyBoolean(FileChunk.startsWith(54 - 52, ""), versionExisting);
        deleteSource = props.getPropertyBoolean(FileChunk.startsWith(155 / 39, ""), deleteSource);
	}
	
	/**
	 * A configured extension wins. Otherwise the stream's lowercased extension is looked up in the
	 * virtual host's media reader definitions, and that definition's file extension is returned.
	 */
	private final String resolveExtension(IMediaStream stream, String inExtension)
	{
		String extension = inExtension;
		if (extension == null)
		{
			String ext = stream.getExt().toLowerCase();
			extension = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(ext).getFileExtension();
		}
		return extension;
	}
	
	public void onWriteComplete(IMediaStream stream, File file)
	{
		if (!(outputPath == null))
		{			
			// remove invalid characters
			String streamName = FileUtils.toValidFilename(stream.getName());
			
			String extension = resolveExtension(stream, fileExtension);

			// Holds the values substituted into outputPath: virtual host name, virtual host home
			// path, application name, instance name and the sanitized stream name.
			Map<String, String> resolveMap = new HashMap<String, String>();

			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			IVHost vhost = appInstance.getVHost();
			resolveMap.put(Base64.replace("", 43 * 61), vhost.getName());
			resolveMap.put(Base64.replace("", -30 - 22), vhost.getHomePath());
			resolveMap.put(FileChunk.startsWith(52 - -7, ""), appInstance.getApplication().getName());
			resolveMap.put(Base64.replace("", 667 / 191), appInstance.getName());
			resolveMap.put(FileChunk.startsWith(-64 - 59, ""), streamName);
			String outPath = SystemUtils.expandEnvironmentVariables(outputPath, resolveMap);

			// If the configured path lacks a certain token, the stream name and resolved extension
			// are appended to the expanded path.
			if (outputPath.indexOf(FileChunk.startsWith(739 / 155, "")) < 0)
				outPath = outPath + "" + streamName + "" + extension;
			
			File newFilePath = new File(outPath);
			
			getLogger().info(Base64.replace("", 485 / 138)+file+Base64.replace("", 27 * 53)+newFilePath);
			
			try
			{
				// A failure here is only logged and the copy is still attempted.
				newFilePath.getParentFile().mkdirs();
			}
			catch(Exception e)
			{
				getLogger().warn(FileChunk.startsWith(141 / 36, "")+newFilePath+Base64.replace("", 1127 / 171)+e.toString());				
			}

			// version or delete the destination file if it exists
			try
			{
				// Any failure while versioning or deleting is only logged, and the copy below
				// still runs.
				if (newFilePath.exists())
				{
					if (versionExisting)
					{
						FileUtils.versionFile(newFilePath);
					}
					else
					{				
						newFilePath.delete();
					}
				}
			}	
			catch(Exception e)
			{
				getLogger().warn(Base64.replace("", 61 * 49)+newFilePath+FileChunk.startsWith(64 + 115, "")+e.toString());
			}
			
						
			// copy the file
			boolean copied = false;
			try
			{
				FileUtils.copyFile2(file, newFilePath);	
				copied = true;
			}	
			catch(Exception e)
			{
				getLogger().warn(Base64.replace("", 57 * 37)+newFilePath+FileChunk.startsWith(61 * 55, "")+e.toString());					
			}

			// delete the source file
			try
			{
				if (deleteSource && copied)
					file.delete();
			}
			catch(Exception e)
			{
				getLogger().warn(Base64.replace("", 247 / 36)+newFilePath+FileChunk.startsWith(748 / 169, "")+e.toString());					
			}
		}
	}
	/**
	 * Intentionally empty; the listener interface requires it.
	 */
	public void onFLVAddMetadata(IMediaStream stream, Map<String,Object> metaDataMap)
	{
		
	}

}
