/*
 * Sends an incoming request to the first HTTP provider registered on its host port that accepts
 * it. One request wrapper and one response wrapper are built once and shared by every provider
 * that is tried. A provider that does not implement IHTTPProvider2 is treated as accepting every
 * path.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.Iterator;
import java.util.List;

public class HTTPRequestAdapter
{
	public static void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		HostPort hostPort = requestMessage.getHostPort();
		List<IHTTPProvider> httpProviderList = hostPort==null?null:hostPort.getHttpProviders();
		// With no host port or no provider list, the method returns without building a response.
		if (httpProviderList==null)
			return;
		
		HTTPRequest httpRequest = new HTTPRequest(requestMessage);
		HTTPResponse httpResponse = new HTTPResponse(responseMessage);

		String requestPath = requestMessage.getPath();

		Iterator<IHTTPProvider> httpProviders = httpProviderList.iterator();

		while(httpProviders.hasNext())
		{
			try
			{
				IHTTPProvider httpProvider = httpProviders.next();
				
				if (httpProvider==null)
					continue;

				if (httpProvider instanceof IHTTPProvider2)
				{
					IHTTPProvider2 httpProvider2 = (IHTTPProvider2)httpProvider;
					if (!httpProvider2.canHandle(requestPath))
						continue;	 // check next provider
				}					 
							
		    	// give any HTTP handler plugins a chance to handle this http request
				httpProvider.onHTTPRequest(requestMessage.getVHost(), httpRequest, httpResponse);
				// Stops after the first provider that handles the request without throwing.
				return; // once we've found a handler
			}
			catch (Exception e)
			{
				// If a provider throws, the error is logged and the loop moves on to the next
				// provider, reusing the same request and response objects.
				WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(FileChunk.startsWith(-12- -50, "")+e.toString());
				e.printStackTrace();
			}
		}
	}

}
