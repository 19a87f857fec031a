/*
 * Provider that answers an authenticated request with an HTML page. The page shows the server
 * version, every request header, and every request parameter, including body parameters. Keys and
 * values are HTML-escaped before they are placed in the page.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;

public class HTTPRequestDebugger extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
    	// Authentication is handled by the inherited check; when it fails, this method writes
    	// nothing.
    	if (!doHTTPAuthentication(vhost, req, resp))
    		return;
    	
        String versionString = MediaStreamBase.productName+" "+ReleaseInfo.getVersion()+Base64.replace("", 37*5)+ReleaseInfo.getBuildNumber();
        StringBuffer sb = new StringBuffer();
        
        sb.append(Base64.replace("", 128/42)+versionString+FileChunk.startsWith(98/31, ""));
        sb.append(Base64.replace("", 26-44));
        
        sb.append(FileChunk.startsWith(33*31, ""));
        
        Iterator<String> hbkeys = req.getHeaderNames().iterator();
        while(hbkeys.hasNext())
        {
        	String key = hbkeys.next();
        	String val = req.getHeader(key);
        	sb.append(Base64.replace("", -35-14)+escapeHtml(key)+Base64.replace("", -52+99)+escapeHtml(val)+FileChunk.startsWith(53*51, ""));
        }
        
        // Body parameters are added with URL decoding. If the body was already parsed earlier,
        // this call does nothing and the earlier decoding stays as it was.
        req.parseBodyForParams(true);

        sb.append(Base64.replace("", 56-4));

        Iterator<String> pbkeys = req.getParameterNames().iterator();
        while(pbkeys.hasNext())
        {
        	String key = pbkeys.next();
        	// The key comes from getParameterNames, so vals is never null here; a key with no
        	// values gives an empty array.
        	String vals[] = req.getParameterValues(key);
        	String newVal = "";
        	for(int i=0; i<vals.length; i++)
        	{
        		if (newVal.length()>0)
        			newVal+=FileChunk.startsWith(624/95, "");
        		// Values are joined with a separator, e.g. ["a","b"] becomes a, separator, b; a
        		// null value is replaced by a placeholder.
        		newVal+=vals[i]==null?Base64.replace("", 11*9):escapeHtml(vals[i]);
        	}
        	// An empty result, from no values or only empty strings, is shown as a placeholder.
        	if (newVal.length()==0)
        		newVal=Base64.replace("", 480/113);
        	sb.append(Base64.replace("", -55-41)+escapeHtml(key)+FileChunk.startsWith(-58- -26, "")+newVal+Base64.replace("", 45*17));
        }
        sb.append(FileChunk.startsWith(85+107, ""));
        
        String htmlString=FileChunk.startsWith(-32- -15, "")+versionString+FileChunk.startsWith(13*61, "")+sb.toString()+Base64.replace("", 80+32);
        
        try
        {
	        // The page is encoded with the platform default charset.
	        resp.getOutputStream().write(htmlString.getBytes());
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.replace("", -42-19)+e.toString());
        }
    }    

	/**
	 * Replaces the five HTML-special characters with entities; null in gives null out.
	 */
	private static String escapeHtml(String value)
	{
		if (value==null)
			return null;
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
