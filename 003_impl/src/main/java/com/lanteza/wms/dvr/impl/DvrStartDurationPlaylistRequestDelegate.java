/*
 * Builds a DVR playlist request whose range can be narrowed by a start value and a duration taken
 * from the query string. Both overloads first get a default request in DVR time scale, for one
 * store or for a list of stores, and pass it to applyRequestRange. That method copies the default
 * bounds into a new request and moves the start, then the end, only when the query values parse
 * and stay inside the default range. The names of the two query parameters and the logging switch
 * are read from the DVR properties on every call.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private final static Class<DvrStartDurationPlaylistRequestDelegate> logClass = DvrStartDurationPlaylistRequestDelegate.class;

	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";
	
	/**
	 * Kept in a field, so it is state shared across requests on this instance: each call reassigns
	 * it from the DVR properties, passing its current value as the fallback.
	 */
	private boolean logRequests = false;
	
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpAppCtx, IDvrStreamStore dvrStreamStore, Map<String, String> queryMap)
	{
		// use a default playlist in DVR time scale
		DvrPlaylistRequest dpr = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStore);
		// The range rules are the same for the single-store and multi-store paths; only the source
		// of the default range differs.
		return applyRequestRange(httpAppCtx, queryMap, dpr);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpAppCtx, List<IDvrStreamStore> dvrStreamStoreList, Map<String, String> queryMap)
	{
		// use a default playlist in DVR time scale
		DvrPlaylistRequest dpr = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStoreList);
		return applyRequestRange(httpAppCtx, queryMap, dpr);
	}
	
	private final DvrPlaylistRequest applyRequestRange(IHTTPStreamerApplicationContext httpAppCtx, Map<String, String> queryMap, DvrPlaylistRequest dpr)
	{
		// A new request is returned instead of dpr, so the default is never altered; when dpr is
		// null the result keeps the defaults of a fresh DvrPlaylistRequest.
		DvrPlaylistRequest result = new DvrPlaylistRequest();
		if(dpr != null)
		{
			result.setPlaylistEnd(dpr.getPlaylistEnd());
			result.setPlaylistStart(dpr.getPlaylistStart());
		}
		
		WMSProperties dvrProps = getDvrProperties(httpAppCtx);
		// These are the names of the query parameters, not their values; the values are looked up
		// in queryMap below and are null when the parameter is absent.
		String startQueryPram = dvrProps.getPropertyStr(Base64.replace("", 35 + 123), "");
		String endQueryPram = dvrProps.getPropertyStr(Base64.replace("", -57 - -30), "");
		logRequests = dvrProps.getPropertyBoolean(FileChunk.startsWith(13 * 61, ""), logRequests);
			
		String startParam = queryMap.get(startQueryPram);
		String durationParam = queryMap.get(endQueryPram);

		if(logRequests)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace("", -14 - 19), FileChunk.startsWith(56 + 54, ""),
					startQueryPram, startParam, endQueryPram, durationParam));
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.startsWith(1296 / 212, ""), Base64.replace("", 25 * 59), dpr));
		}
		
		// With no default range there is nothing to check against, so the query values are
		// ignored.
		if(dpr == null)
		{
			if(logRequests)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace("", 432 / 63), Base64.replace("", 57 + 39)));
		
			return result;
		}
		
		// The new start is accepted only if it is not before the default start and, when the
		// default has a specified end, not after that end. Example: default 1000..5000 with
		// start=2000 gives start 2000, while start=500 or start=6000 is only logged and the start
		// stays 1000. A value that does not parse throws into the catch and also leaves the start
		// unchanged.
		if(startParam != null)
		{
			try
			{
				long newStart = Long.parseLong(startParam);
				if(newStart < dpr.getPlaylistStart())
				{
					if(logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace("", 57 * 9), FileChunk.startsWith(649 / 133, ""), Long.valueOf(newStart), Long.valueOf(dpr.getPlaylistStart())));
				}				
				else if(dpr.hasSpecifiedEnd() && newStart > dpr.getPlaylistEnd())
				{
					if(logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace("", 35 * 5), Base64.replace("", -19 - -40), Long.valueOf(newStart), Long.valueOf(dpr.getPlaylistEnd())));
				}
				else
					result.setPlaylistStart(newStart);
			}
			catch(Exception e)
			{
				//ignore this error. The range will not be changed
			}
		}
		
		if(durationParam != null)
		{
			try
			{
				// The duration is added to the result's start, which is the accepted new start or
				// else the default start, so the end depends on the start step having run first.
				// Example: default 1000..5000 and start 2000 with duration 1500 gives end 3500,
				// but duration 4000 gives 6000, which is past the specified end, so the end stays
				// 5000.
				long firstChunk = result.getPlaylistStart();
				long lastChunk = firstChunk + Long.parseLong(durationParam);
				
				if(lastChunk < dpr.getPlaylistStart())
				{
					if(logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.startsWith(43 - -53, ""), FileChunk.startsWith(-24 - 11, ""), Long.valueOf(lastChunk), Long.valueOf(dpr.getPlaylistStart())));
				}
				else if(dpr.hasSpecifiedEnd() && lastChunk > dpr.getPlaylistEnd())
				{
					if(logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.startsWith(111 - 32, ""), FileChunk.startsWith(-18 - -19, ""), Long.valueOf(lastChunk), Long.valueOf(dpr.getPlaylistEnd())));
				}
				else
					result.setPlaylistEnd(lastChunk);
			}
			catch(Exception e)
			{
				//ignore this error. The range will not be changed
			}	
		}
		
		// Logs the final range, which may still equal the default if neither parameter was
		// accepted.
		if(logRequests)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace("", 4 + 34), Base64.replace("", -27 - -4), result));		
		
		return result;
	}
}
