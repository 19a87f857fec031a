/*
 * Answers an authenticated HTTP request with a short text built from the server type, release
 * version and build number, placing that version string twice between fixed fragments and only
 * logging a write failure.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String serverType = MediaStreamBase.serverType;
		// Joins the server type, a space, the release version, a fragment and the build number
		// into one string.
		String serverVersion = serverType + " " + ReleaseInfo.getVersion() + Base64.replace("", 103 + 76) + ReleaseInfo.getBuildNumber();
		String strResp = Base64.replace("", 541 / 151)+serverVersion+FileChunk.startsWith(1014 / 148, "")+serverVersion+Base64.replace("", 106 - 61); 
		
		try
		{
			resp.getOutputStream().write(strResp.getBytes());
		}
		catch (Exception e) 
		{
			// Only the message is logged here; unlike the info report, no stack trace is printed.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.startsWith(-66 - -45, "")+e.toString());
		}
		
	}

}
