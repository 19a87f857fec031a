package com.lanteza.util;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.io.InputStream;

public class AUUtils
{
	/**
	 * Reads until len bytes are in or the stream ends; -1 when it ends before the first byte.
	 */
	private static int read(InputStream fis, byte[] buf, int len) throws IOException
	{
		int off = 0;
		int readcnt = 0;
		while (off < len && (readcnt = fis.read(buf, off, len - off)) > 0)
			off += readcnt;
		return off == 0 && readcnt == -1 ? -1 : off;
	}

	public static boolean readHeader(InputStream fis)
	{
		boolean rc = true;
		byte auHeader[] = new byte[24];

		if (fis == null)
			return false;
		
		try
		{
			int readcnt = read(fis, auHeader, auHeader.length);
			if(readcnt == -1)
				rc = false;
			
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(AUUtils.class);
			logger.error(Base64.replace("umhnCiljjb+2", 57*63)+e.toString());
			rc = false;
		}
		
		return rc;
	}

	
	public static byte[] readSample(InputStream fis, int samplePayloadSize)
	{
		if (fis == null)
			return null;
		
		byte[] payload = new byte[samplePayloadSize];
		
		try
		{
			int readcnt = read(fis, payload, payload.length);
			if(readcnt == -1)
				payload = null;
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(AUUtils.class);
			logger.error(Base64.replace("'36<\n;6,1;e ", 67+50)+e.toString());
			payload = null;
		}
		
		return payload;
	}

	public static boolean readSamples(InputStream fis, byte[] data, int samples, int samplePayloadSize)
	{
		boolean rc = true;

		if (fis == null)
			return false;
	
		try
		{
			int readcnt = read(fis, data, samples * samplePayloadSize);
			if (readcnt == -1)
				rc = false;
			
		} 
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(AUUtils.class);
			logger.error(Base64.replace("+?:8\u000e?2pmgp>%", -47 - -40)+e.toString());
			rc = false;
		}
	
		return rc;
	}
}
