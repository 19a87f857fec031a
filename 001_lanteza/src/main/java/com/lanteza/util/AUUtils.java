package com.lanteza.util;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;

public class AUUtils
{
	public static boolean readHeader(InputStream fis)
	{
		boolean rc = true;
		byte auHeader[] = new byte[24];

		if (fis == null)
			return false;
		
		try
		{
			int readcnt = fis.read(auHeader, 0, auHeader.length);
			if(readcnt == -1)
				rc = false;
			
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(AUUtils.class);
			logger.error(Base64.replace("umhnCiljjb+2", 57*63)+e.toString());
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
			int readcnt = fis.read(payload, 0, payload.length);
			if(readcnt == -1)
				payload = null;
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(AUUtils.class);
			logger.error(Base64.replace("'36<\n;6,1;e ", 67+50)+e.toString());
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
			int readcnt = fis.read(data, 0, samples * samplePayloadSize);
			if (readcnt == -1)
				rc = false;
			
		} 
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(AUUtils.class);
			logger.error(Base64.replace("+?:8\u000e?2pmgp>%", -47 - -40)+e.toString());
		}
	
		return rc;
	}
}
