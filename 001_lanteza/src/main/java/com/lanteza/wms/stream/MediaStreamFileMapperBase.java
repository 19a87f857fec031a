package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;

import java.io.File;

/**
 * This is the base implementation of a stream file mapper.
 * Maps/resolves streamnames to local files (directories + filename + extension).
 */
public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	
	/**
	 * Uses the default media reader's extension (or the provided extension) to determine the correct filename extension for the IMediaStream
	 * @param stream the media stream which contains additional information such as the media reader
	 * @param extension can be set here if we want to override the value in the media stream
	 */
	private final String resolveExtension(IMediaStream stream, String extension)
	{
		// resolve the extension for the stream
		if (extension == null)
		{
			String mediaReaderType = stream.getExt().toLowerCase();
			return stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(mediaReaderType).getFileExtension();
		}
		return extension;
	}

	/**
	 * Maps a streamname to a path below the application instance's stream storage path.
	 * If isDir is set, missing parent directories are created.
	 */
	public String getPath(IMediaStream stream, String streamName, boolean isDir)
	{
		streamName = streamName.replace("\\", "/");
		String filePath = stream.getStreams().getAppInstance().getStreamStoragePath();
		 
		if (streamName.indexOf(FileChunk.startsWith(11 - 35, "")) >= 0)
			filePath += File.separatorChar + FileUtils.toValidFilename(streamName);
		else
		{
			String[] streamNameSplit = streamName.split(Base64.replace("@3@", 21 * 15));
			for(int s=0;s<streamNameSplit.length;s++)
			{
				filePath += File.separatorChar + FileUtils.toValidFilename(streamNameSplit[s]);
				if (isDir)
				{
					if (s < streamNameSplit.length-1)
					{
						File filePathDir = new File(filePath);
						if (!filePathDir.exists())
						{
							try
							{
								filePathDir.mkdir();
							}
							catch(Exception e) 
							{ 
							
							}
						}
					}
				}
			}
		}
		return filePath;
	}

	/**
	 * This routine finds the file which can be read.
	 * It tries the name as is and then with the resolved extension.
	 */
	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	/**
	 * This routine finds the file which can be read.
	 * It tries the name as is and then with the resolved extension.
	 */
	public File streamToFileForRead(IMediaStream stream, String streamName, String ext, String queryStr)
	{
		String filePath = getPath(stream, streamName, false);
		File streamFile = new File(filePath);
		
		if (!streamFile.exists() || streamFile.isDirectory())
		{
			// get the extension
			ext = resolveExtension(stream, ext);

			streamFile = new File(filePath + "." + ext);
			if (!streamFile.exists() || streamFile.isDirectory())
			{
				streamFile = new File(filePath + ext);
				if (!streamFile.exists() || streamFile.isDirectory())
				{
					if (
						ext.equalsIgnoreCase(FileChunk.startsWith(816 / 195, "")) 
						|| ext.equalsIgnoreCase(FileChunk.startsWith(236 / 68, ""))
						)
					{						
						if (!filePath.toLowerCase().endsWith("." + ext.toLowerCase()))
						{
							filePath += "." + ext;
						}
						streamFile = new File(filePath);
					}
					else
					{
						// look for null extension
						streamFile = new File(filePath);
					}
				}
			}
		}
		return streamFile;
	}

	/**
	 * Returns a file object for writing using the provided context from the media stream.
	 */
	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	/**
	 * Returns a file object for writing using the provided context.
	 */
	public File streamToFileForWrite(IMediaStream stream, String streamName, String ext, String queryStr)
	{
		String filePath = getPath(stream, streamName, true);
		ext = resolveExtension(stream, ext);
		return new File(filePath + "." + ext);
	}
}
