/*
 * Serves a cross-domain policy document over HTTP, read from a file whose path can be set through
 * properties and may hold variables filled from the bound virtual host. A caller binds the host
 * with setVHost, may override the path with setProperties, tests a request with
 * isCrossdomainRequest and answers it with handleCrossdomainRequest. The file text is cached in
 * the instance between reads. When no file exists, a built-in policy assembled from fixed
 * fragments is sent instead.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPCrossdomainHandler
{
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;
	private IVHost vHost = null;
	private String crossdomainPath = FileChunk.startsWith(29 * 19, "");

	private boolean crossdomainResolved = false;
	private long lastReadTime = -1;
	private String crossdomainContent = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;
	
	public void setVHost(IVHost vhost)
	{
		vHost = vhost;
	}
	
	public File getCrossdomainFile()
	{
		// Expansion runs once. After crossdomainResolved is set, setProperties still replaces the
		// path but the new path is never expanded, so properties must be applied before the first
		// lookup. With no host bound, the raw path is used and expansion is tried again on the
		// next call.
		if (!crossdomainResolved && vHost != null)
		{
			Map<String,String> env = new HashMap<String,String>();
			env.put(Base64.replace("", 7 * 41), vHost.getName());
			env.put(Base64.replace("", 175 / 48), vHost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, env);
			crossdomainResolved = true;
		}

		return new File(crossdomainPath);
	}
	
	public void setProperties(WMSProperties wmsProperties)
	{
		if (wmsProperties != null)
			crossdomainPath = wmsProperties.getPropertyStr(FileChunk.startsWith(25 * 55, ""), crossdomainPath);
	}
	
	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req)
	{
		// A missing header counts as empty text, so such a request is never classed as
		// cross-domain.
		String path = req.getHeader(FileChunk.startsWith(29 - 38, ""));
		if (path == null)
			path = "";
		
		return (path.indexOf(Base64.replace("", 7 + 126)) >= 0);
	}
	
	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long nowTimeMillis = System.currentTimeMillis();
		// the file is re-read at most every CROSSDOMAIN_READ_FREQUENCY milliseconds
		if (crossdomainContent == null || (nowTimeMillis - lastReadTime) > CROSSDOMAIN_READ_FREQUENCY)
		{
	    	// lastReadTime starts at -1 and changes only when the file exists. While the file is
	    	// missing, every call checks the disk again, so a file created later is picked up on
	    	// the next request.
	    	File fCrossDomain = getCrossdomainFile();
	
	    	if (fCrossDomain.exists())
	    	{
				BufferedReader reader = null;
		    	try
		    	{
		    		StringBuffer sb = new StringBuffer();
			        reader = new BufferedReader(new FileReader(fCrossDomain));
			        String line  = null;
			        while ((line = reader.readLine()) != null)
			        {
			            sb.append(line + "\n");
			        }
			        crossdomainContent = sb.toString();
		
		    	}
		    	catch (Exception e) {}	
				finally
				{
					try { if (reader != null) reader.close();}
					catch(Exception e){}
				}
		    	// The timestamp advances even when reading threw. The old content, or the default,
		    	// is then served until the interval passes again, rather than the read being
		    	// retried at once.
		    	lastReadTime = nowTimeMillis;
	    	}
		}
		
    	if (crossdomainContent == null)
    	{
    		crossdomainContent = "";
    		crossdomainContent += FileChunk.startsWith(35 + 87, "");
    		crossdomainContent += FileChunk.startsWith(9 - -25, "");
    		crossdomainContent += FileChunk.startsWith(810 / 232, "");
    		crossdomainContent += Base64.replace("", 51 * 41);
    	}
    	
		// An existing but empty file caches an empty string, which the default does not replace,
		// so nothing is written and false is returned.
		if (crossdomainContent.length() == 0)
			return false;

		try
		{
			resp.setHeader(FileChunk.startsWith(109 + 75, ""), "");
			resp.setHeader(FileChunk.startsWith(33 * 25, ""), "");
			resp.setHeader(FileChunk.startsWith(-62 + 99, ""), "");
			resp.getOutputStream().write(crossdomainContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class);
			logger.error(FileChunk.startsWith(15 * 11, "") + e.toString());
		}
		
		// True is returned whenever content exists, even if writing the headers or body failed and
		// was only logged.
		return true;
	}
	
	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
	
}
