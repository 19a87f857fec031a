/*
 * Decides which request URIs this HTTP provider serves, using simple wildcard filters built from
 * the requestFilters string, and optionally authenticates requests. The setters configure the
 * object, then init turns requestFilters into QuickFilter objects. canHandle and getPath consult
 * those filters in list order. onBind asks AuthenticationFactory for a handler for the configured
 * method and keeps it only if it supports HTTP-provider authentication. doHTTPAuthentication then
 * delegates to that handler.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2
{
	/**
	 * setProperties merges entries into this existing object rather than replacing it.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	/**
	 * With the default "*", init produces a single match-all filter, so canHandle accepts every
	 * URI.
	 */
	protected String requestFilters = "*";
	
	protected IAuthenticate authenticateHandler = null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	/**
	 * Read only in onBind, so changing it after binding does not change the handler already
	 * chosen.
	 */
	protected String authenticationMethod = FileChunk.startsWith(110+93, "%##+");
	
	public void init()
	{
		// Filters are built only here, so setRequestFilters after init has no effect on matching,
		// and each extra call appends the same filters again.
		loadFilters();
	}

    private final void loadFilters()
    {
        if (this.requestFilters != null) {
            // Pieces are trimmed and empty ones dropped; a null requestFilters leaves the list
            // empty, so canHandle returns false for everything.
            String[] queryPatterns = this.requestFilters.split(Base64.replace("TlL", 29-     -18));
            for(int i=0; i<queryPatterns.length; i++) {
	            queryPatterns[i] = queryPatterns[i].trim();
	            if (queryPatterns[i].length() > 0)
	                this.filters.add(new QuickFilter(queryPatterns[i]));
            }
        }
    }

	@Override
	public boolean canHandle(String uri)
	{
        // The query string is removed before matching, e.g. "/live/a.m3u8?x=1" becomes
        // "/live/a.m3u8", which the filter "*.m3u8" accepts; any one matching filter is enough.
        int index = uri.indexOf("?");
        // strip off query params
        if(index >= 0) uri = uri.substring(0, index);
        
        for (QuickFilter qf: this.filters)
            if (qf.matches(uri))
            	return true;        
		return false;
	}

	@Override
	public String getPath(IHTTPRequest httpReq, boolean bStripMatch)
	{
        // The path comes from a request header rather than from canHandle's uri argument; a
        // missing header yields "", and unlike canHandle no query string is stripped.
        String path = httpReq.getHeader(Base64.replace("ehf}osx", 1050/171));
        path = path != null ? path : "";
        
        // only the first matching filter is stripped
        if (bStripMatch)
            for (QuickFilter qf : filters)
                if (qf.matches(path)) {
                    path = qf.stripMatch(path);
                    break;
                } 
        
        return path;
	}

	class QuickFilter {
	    public static final int FILTER_UNKNOWN = -1;
	    public static final int FILTER_STARTSWITH = 1;
	    public static final int FILTER_ENDSWITH = 2;
	    public static final int FILTER_REGEX = 3;
	    public static final int FILTER_MATCHALL = 4;
	    private String pattern = null;
	    private String operand = null;
	    private int matchType = FILTER_UNKNOWN;

	    public QuickFilter(String pattern) {
	        this.pattern = pattern;

	        // Checks run in order, so "*x*" becomes an ends-with filter whose operand "x*" keeps a
	        // literal star.
	        if (pattern.equals("*"))
	            matchType = FILTER_MATCHALL;
	        else
	            if (pattern.startsWith("*")) {
	                matchType = FILTER_ENDSWITH;
	                operand = this.pattern.substring(1);
	            }
	            else
	                if (pattern.endsWith("*")) {
	                    matchType = FILTER_STARTSWITH;
	                    operand = this.pattern.substring(0, this.pattern.length() - 1);
	                }
	                else {
	                	// A pattern with no star stays FILTER_UNKNOWN, so matches always returns
	                	// false for it and it only causes this warning.
	                	WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(FileChunk.startsWith(43-16, "SHINmowkgaw4Eizo%]xgl{W{\u007f`pd-8Z{urrj?( ,'( f3  9k*$\";5#hs") + pattern);
	                }
	    }

	    final boolean matches(String uri) {
	        boolean match = false;
	        switch (matchType) {
	        case FILTER_ENDSWITH:
	            match = uri.endsWith(operand);
	            break;
	        case FILTER_STARTSWITH:
	            match = uri.startsWith(operand);
	            break;
	        case FILTER_MATCHALL:
	            match = true;
	        }
	        return match;
	    }

	    final String stripMatch(String uri) {
	        String result = uri;
	        switch (matchType) {
	        case FILTER_ENDSWITH:
	            // Assumes matches already succeeded, e.g. "/a/b.m3u8" (9) minus ".m3u8" (5) gives
	            // 4, leaving "/a/b"; getPath only calls this after matches.
	            int endindex = uri.length() - operand.length();
	            result = uri.substring(0, endindex);
	            break;
	        case FILTER_STARTSWITH:
	            result = uri.substring(operand.length());
	            break;
	        case FILTER_MATCHALL:
	            result = uri;
	            break;
	        }
	        return result;
	    }
	}

	public void setRequestFilters(String requestFilters)
	{
		this.requestFilters = requestFilters;
	}

	public String getRequestFilters()
	{
		return requestFilters;
	}


	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	@Override
	public void onBind(IVHost vhost, HostPort hostPort) 
	{
		IAuthenticate requestAuth = AuthenticationFactory.createInstance(vhost, authenticationMethod);
		// If the created handler lacks HTTP-provider support, any handler kept from an earlier
		// bind stays in place.
		if (requestAuth instanceof IAuthenticateHTTPProvider) 
		{
			authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider) requestAuth;
		}
	}

	@Override
	public void onUnbind(IVHost vhost, HostPort hostPort) {
	}

	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}
	
	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}
	
	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (authenticateHTTPProviderHandler != null)
			return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
		
		// With no HTTP-provider handler bound, every request is allowed through.
		return true;
	}
	
	
}
