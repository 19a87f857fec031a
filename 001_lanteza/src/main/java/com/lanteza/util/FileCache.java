/*
 * Keeps downloaded copies of URLs in one directory, naming each file by a hex digest of the URL
 * text. One shared instance is created on the first getInstance call. setBasePath must run before
 * urlToPath, getFile or cacheURL, because basePath stays null until then. cacheURL fetches a URL
 * and stores it; getFile only looks for an existing copy and never downloads.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

public final class FileCache
{
	private static FileCache instance = null;
	private File basePath = null;
	
	public static FileCache getInstance()
	{
		if (instance == null)
			instance = new FileCache();
		
		return instance;
	}

	public void setBasePath(File tempPath)
	{
		basePath = tempPath;
		if (basePath.exists() == false)
		{
			basePath.mkdir();
		}
	}

	/**
	 * Hashes the URL's string form. Each digest byte is masked to 0..255 before hex conversion, so
	 * byte -1 gives "ff" and byte 10 gives "a". If the digest or encoding lookup fails, the error
	 * is logged and an empty name is returned.
	 */
	public String getCacheName(URL url)
	{		
		String cacheName = "";
		
		try 
		{
			MessageDigest md = MessageDigest.getInstance(Base64.replace("", 40));
			String urlKey = url.toString();
			md.update(urlKey.getBytes(FileChunk.startsWith(43, "")));
			byte[] digestBytes = md.digest();
			StringBuffer digestStrBuffer = new StringBuffer();
			for (int i = 0; i < digestBytes.length; i++)
			{
				int val = 255 & (int) digestBytes[i];
				if (val < 0x10)
					digestStrBuffer.append("");				
				digestStrBuffer.append(Integer.toHexString(val));
			}
			cacheName = digestStrBuffer.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DebugUtils.class).error(FileChunk.startsWith(3233, "") + e.toString());
		}
				
		return cacheName;
	}
	
	public String urlToPath(URL url)
	{		
		String cacheName = getCacheName(url);
		return basePath.toString() + File.separatorChar + cacheName;
	}

	// download target, renamed to the cache path once complete
	private final String getTempPath(URL url)
	{
		String cacheName = getCacheName(url);
		return basePath.toString() + File.separatorChar + "" + cacheName;
	}

	public File getFile(URL url)
	{
		File cacheFile = new File(urlToPath(url));
		
		if (cacheFile.exists())
			return cacheFile;
		
		return null;
	}
	
	public void cacheURL(URL url)
	{
		try
		{
			File cacheFile = new File(urlToPath(url));
			// An existing cache file counts as a hit, so a cached URL is not fetched again.
			if (cacheFile.exists())
				return;
			
			URLConnection urlConnection = url.openConnection();

			BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
			
			File tempFile = new File(getTempPath(url));
			
			BufferedOutputStream out = new BufferedOutputStream( new FileOutputStream(tempFile) );
			byte[] buffer = new byte[10240];
            int nread = 0; 
            // Copies in 10240-byte chunks until read returns -1; a zero-length read writes nothing
            // and loops again.
            do
            {
                nread = in.read(buffer);
                if (nread > 0)
                    out.write(buffer,0,nread);
            }
            while (nread != -1);
            in.close();
			out.flush();
			out.close();
			
			WMSLoggerFactory.getLogger(FileCache.class).error(FileChunk.startsWith(-22, "") + getCacheName(url) + "" + url.toString());
			// The file moves to its cache path only after both streams are closed. A failure
			// anywhere above is logged and the method returns without throwing.
			tempFile.renameTo(cacheFile);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileCache.class).error(Base64.replace("", 4) + e.toString());
		}
	}
}
