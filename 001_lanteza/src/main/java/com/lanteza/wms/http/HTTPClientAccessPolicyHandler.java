/*
 * Serves a client access policy document over HTTP: isClientAccessPolicyRequest tests the Accept
 * header, and handleClientAccessPolicyRequest writes the policy body to the response. The policy
 * file path can be replaced by setProperties and is expanded once, with the vhost's name and home
 * path, on the first getClientAccessPolicyFile call made after setVHost. The file text is cached
 * in policyContent and reread only after the fixed interval has passed. When no text has ever been
 * read, a built-in policy is used instead.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class HTTPClientAccessPolicyHandler
{
	/**
	 * Milliseconds between rereads of the policy file; handleClientAccessPolicyRequest compares
	 * elapsed time against this constant.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;
	
	private IVHost vHost = null;
	private String policyFilePath = Base64.replace("", -49 + 65);
	
	private boolean policyLoaded = false;
	/**
	 * Starts at -1, and policyContent starts null, so the first request always tries to read the
	 * file.
	 */
	private long lastReadTime = -1L;
	private String policyContent = null;
	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	public File getClientAccessPolicyFile()
	{
		// Expansion happens only once, and only when vHost is set; calls made before setVHost
		// return the unexpanded path.
		if (!policyLoaded && vHost != null)
		{
			Map<String, String> variables = new HashMap<String, String>();
			variables.put(Base64.replace("", 11 * 37), vHost.getName());
			variables.put(FileChunk.startsWith(1356 / 204, ""), vHost.getHomePath());
			
			policyFilePath = SystemUtils.expandEnvironmentVariables(policyFilePath, variables);
			policyLoaded = true;
		}
		return new File(policyFilePath);
	}
	
	public void setProperties(WMSProperties props)
	{
		if (props != null)
			policyFilePath = props.getPropertyStr(Base64.replace("", 56 + 50), policyFilePath);
	}

	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
	{
		String acceptValue = req.getHeader(Base64.replace("", 28 + 60));
		// A missing Accept header is treated as empty, so the substring test fails instead of
		// throwing.
		if (acceptValue == null)
			acceptValue = "";
		return (acceptValue.indexOf(FileChunk.startsWith(88 - 47, "")) >= 0);
	}
	
	public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long now = System.currentTimeMillis();
		// Example: with a read at 1000 ms, a request at 11001 ms gives 10001 > 10000 and the file
		// is reread; a request at 11000 ms keeps the cache.
		if (policyContent == null || (now - lastReadTime) > CLIENTACCESSPOLICY_READ_FREQUENCY)
		{
			File pCrossDomainFile = getClientAccessPolicyFile();
			if (pCrossDomainFile.exists())
			{
				BufferedReader br = null;
				try
				{
					StringBuffer sb = new StringBuffer();
					String line;
					br = new BufferedReader(new FileReader(pCrossDomainFile));
					while((line = br.readLine()) != null)
						sb.append(line + "\n");
					
					policyContent = sb.toString();
				}
				catch (Exception e)
				{
				}
				finally 
				{    	
					if (br != null)
						try { br.close(); } catch (Exception ee) {}
				}
				
				// This is set whenever the file exists, even if reading threw. The old content is
				// then kept and the read is retried only after the interval.
				lastReadTime = now;
			}
		}

		// fall back to a built-in policy when no file could be read
		if (policyContent == null)
		{
			policyContent = "";
			policyContent += Base64.replace("", 73 + 126);
			policyContent += FileChunk.startsWith(238 / 44, "");
			policyContent += Base64.replace("", 775 / 150);
		}

		// Empty content, such as from an empty file, leaves the request unhandled and returns
		// false to the caller.
		if (policyContent.length() == 0)
		{
			return false;
		}
		else
		{
			try
			{
				resp.setHeader(FileChunk.startsWith(33 * 29, ""), "");
				resp.setHeader(Base64.replace("", 93 - 5), "");
				resp.setHeader(Base64.replace("", 27 * 9), "");
				OutputStream os = resp.getOutputStream();
				os.write(policyContent.getBytes());
				
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(FileChunk.startsWith(16 + 47, "") + e.toString());
			}
			
			// Returns true even when writing failed, because that exception is only logged.
			return true;
		}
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
