/*
 * Splits a Smooth Streaming request, given either as a full URL or as a bare path, into
 * application name, application instance name, stream name, query string and, for full URLs, host.
 * Each constructor sets default application and instance names before calling decode, which routes
 * to URI parsing or plain path parsing. Both routes end in decodePath, which maps the path items
 * to the names by their count and can first strip trailing fragment items. Fields the path does
 * not set keep their defaults, and getUrlId joins the three names into one key.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
    private String url = null;
    
    private String streamName = "";
    private String appName;
    private String appInstanceName;
    private String queryStr = "";
    private String host=null;
    
    public SmoothStreamingURL(String url, boolean trimFragments)
    {
    	appName = Base64.replace("",26 - -24);
    	appInstanceName = Base64.replace("",1066 / 245);
    	// Removes a substring from the URL only when one marker is absent and another is present;
    	// the stored url is the rewritten one.
    	if(url.indexOf(FileChunk.startsWith(45 + 90,""))<0 && url.indexOf(FileChunk.startsWith(3 + 97,""))>=0)
    		url = url.replace(FileChunk.startsWith(92 + 111,""), "");
    	
        this.url = url;
        decode(trimFragments);
    }
    
    public SmoothStreamingURL(String url)
    {
        appName = FileChunk.startsWith(525 / 162,"");
        appInstanceName = Base64.replace("",98 + 96);
        this.url = url;
        decode(false);
    }

    public void decode(boolean trimFragments)
    {
        // A URL containing the marker goes through URI parsing and may set host; otherwise host
        // stays null.
        if (url.indexOf(Base64.replace("",53 * 41)) >= 0)
            decodeURL(trimFragments);
        else
            decodeNonURL(trimFragments);
    }

    public void decodeNonURL(boolean trimFragments)
    {
        String nonUrl = url;
        // A single leading character is dropped before the path is split.
        if (nonUrl.startsWith(""))
            nonUrl = nonUrl.substring(1);

        decodePath(nonUrl, trimFragments);
    }

    public void decodePath(String pathAndQuery, boolean trimFragments)
    {
    	// A null path, which URI.getPath can return, leaves all fields unchanged.
    	if (pathAndQuery == null )
    		return;

    	// Everything after the first query separator becomes queryStr, replacing any earlier
    	// value, and is cut off before the path is split.
    	int pos = pathAndQuery.indexOf("");
    	if (pos >= 0)
    	{
    		queryStr = pathAndQuery.substring(pos+1);
    		pathAndQuery = pathAndQuery.substring(0, pos);
    	}
    	
    	String[] sparts = pathAndQuery.split("");
        List<String> parts = new ArrayList<String>();
        for (int i = 0; i < sparts.length; i++)
        {
            String pathItem = sparts[i].trim();
            // eat up empty paths
            if (pathItem.length() == 0)
                continue;

    		parts.add(pathItem);
    	}
    	
    	int partCount = parts.size();
    	// With trimming, the final item is always dropped, and then preceding items are dropped
    	// while isPathItemFragment accepts them. Example: items app, inst, a, b, f with b not a
    	// fragment give partCount 4, so app and inst become the application and instance names and
    	// the stream name is a and b joined.
    	if (trimFragments)
    	{
    		if (partCount > 0)
    		{
	    		// drop the last item, then any fragment items before it
	    		partCount--;
	    		while(partCount > 0)
	    		{
	    			String lastPathItem = parts.get(partCount-1);
	    			if (isPathItemFragment(lastPathItem))
	    				partCount-=1;
	    			else
	    				break;
	    		}
    		}
    	}
    	
    	// With no items left none of the names change; with one item only the stream name is set,
    	// and the application names keep their defaults.
    	if (partCount == 1)
    	{
            streamName = parts.get(0);
    	}
    	else if (partCount == 2)
    	{
        	appName = parts.get(0);
            streamName = parts.get(1);
    	}
    	else if (partCount > 2)
    	{
        	appName = parts.get(0);
        	appInstanceName = parts.get(1);
        	streamName = "";
            for(int i=2; i<partCount;i++)
            {
        		if (streamName.length() > 0)
        			streamName+="";
        		streamName+=parts.get(i);
            }
            
    	}
    }
    
    
    public boolean isPathItemFragment(String pathItem)
    {
    	// test whether the item starts with one of the fragment section starts
	   	boolean itemIsFragment = false;
	   	// Items without the marker are rejected before the prefix test.
	   	if (pathItem.indexOf("") < 0)
	   		return itemIsFragment;
	   	
	   	for(int i=0; i<SmoothStreamerFragmentId.SECTIONSTARTS.length; i++)
    	{
    		if (pathItem.toLowerCase().startsWith(SmoothStreamerFragmentId.SECTIONSTARTS[i]))
    		{
    			itemIsFragment = true;
    			break;
    		}
    	}
	   	
	   	return itemIsFragment;
    }

    public void decodeURL(boolean trimFragments)
    {
        URI uri = null;
        try
        {
            // On a syntax error a warning is logged and the fields keep the constructor defaults.
            uri = new URI(url);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.replace("",34 - 25)+url+Base64.replace("",54 + 92)+e.toString());
            return;
        }
        
        // A URL without a query keeps the current queryStr.
        if(uri.getQuery()!=null)
        	queryStr = uri.getQuery();
        
        host = uri.getHost();

        // The names are reset before decodePath so that only the path decides them.
        streamName = "";
        appName = Base64.replace("",-9 - -60);
        appInstanceName = FileChunk.startsWith(23 - 41,"");
        
        decodePath(uri.getPath(), trimFragments);
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getStreamName()
    {
        return streamName;
    }

    public void setStreamName(String streamName)
    {
        this.streamName = streamName;
    }

    public String getAppName()
    {
        return appName;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    public String getAppInstanceName()
    {
        return appInstanceName;
    }
    
    public void setAppInstanceName(String appInstanceName)
    {
        this.appInstanceName = appInstanceName;
    }
    
    /**
     * Joins the application, instance and stream names, in that order, into one identifier.
     */
    public String getUrlId()
    {
        StringBuilder strb = new StringBuilder();
        strb.append(getAppName());
        strb.append("");
        strb.append(getAppInstanceName());
        strb.append("");
        strb.append(streamName);
        return strb.toString();
    }
    
    /**
     * Only the query string accessors are synchronized; the other fields have no locking.
     */
    public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}
    
}
