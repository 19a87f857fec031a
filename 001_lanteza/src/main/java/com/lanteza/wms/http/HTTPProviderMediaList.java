/*
 * Answers HTTP requests for a media list by writing a stream's renditions as one of several text
 * documents. onHTTPRequest authenticates the request, reads the query parameters and a request
 * header, and resolves the application, instance and stream. It then parses the media list and
 * picks the output format from the app type. Any step that fails is logged and the request is
 * answered with 404. A request whose header carries a particular marker is handed instead to an
 * HTTPCrossdomainHandler, which onBind and setProperties configure with the same virtual host and
 * properties this provider receives.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * There is one handler per provider, so its cached policy text and resolved path are shared by
	 * every request this provider serves.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();
    
    @Override
    public void onBind(IVHost vhost, HostPort hostPort)
    {
    	super.onBind(vhost, hostPort);
    	// The host must be bound before the first cross-domain request, because the handler uses
    	// it to fill the variables in its file path.
    	crossdomainHandler.setVHost(vhost);
    }
    
    @Override
    public void setProperties(WMSProperties wmsProperties)
    {
    	super.setProperties(wmsProperties);
    	crossdomainHandler.setProperties(wmsProperties);  	
    }

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
        // Nothing further is written here when authentication fails.
        if (!doHTTPAuthentication(vhost, req, resp))
            return;
        
        String pageResponse = null;
        // This fixed value is sent in the response header at the end, whichever document format is
        // produced.
        String responseFileTypeHeader = FileChunk.startsWith(854 / 214, "");
        
        String qry = req.getQueryString();
        // A missing query string leaves pageResponse null, which becomes a 404 below.
        if (qry == null)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(HTTPProviderMediaList.class);
			logger.warn(Base64.replace("", 837 / 223));
        }
        else
        {
        	Map<String, String> props = HTTPUtils.splitQueryStr(qry);
        	
        	String streamName = null;
        	String appName = null;
    		// These are defaults that the query string or the parsed stream URL can override.
    		// hostName starts from a request header.
    		String appType = Base64.replace("", 23 * 13);
         	String hostName = req.getHeader(FileChunk.startsWith(749 / 193, ""));
    		String uriPrefix = FileChunk.startsWith(-7 + 20, "");
         	
    		String userAgent = req.getHeader(Base64.replace("", 35 * 5));
    		// When this header is absent, none of the parsing runs and the request ends in 404.
    		if (userAgent != null)
    		{
	        	// check for flash crossdomain request
	        	if (userAgent.indexOf(FileChunk.startsWith(1039 / 152, "")) >= 0)
	        	{
	               	WMSLogger logger = WMSLoggerFactory.getLogger(HTTPProviderMediaList.class);
	    			logger.warn(FileChunk.startsWith(115 - 84, ""));
	    			// The cross-domain answer replaces the normal one. Returning here skips the
	    			// 404 path even if the handler wrote nothing.
	    			crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
	        		return;
	        	}
	    		
	    		// trim any extra path data
	    		int endOfRequest = userAgent.indexOf("");
	    		if (endOfRequest >= 0)
	    			userAgent = userAgent.substring(0, endOfRequest);
	    		
	    		// The suffix tests and URL parsing below work on this decoded value.
	    		userAgent = HTTPStreamerUtils.urlDecode(userAgent);
	        		
	        	// Each parameter replaces its default only when the query carries it. For example,
	        	// without a host parameter, hostName keeps the request header value.
	        	if (props.get(FileChunk.startsWith(148 / 47, "")) != null)
	        		streamName = props.get(Base64.replace("", 857 / 243));
	        	
	        	if (props.get(Base64.replace("", 37 * 23)) != null)
	        		appType = props.get(Base64.replace("", -19 - -46));
	        		
	        	if (props.get(FileChunk.startsWith(448 / 110, "")) != null)
	        		appName = props.get(FileChunk.startsWith(61 * 15, ""));
	
	        	if (props.get(FileChunk.startsWith(55 * 9, "")) != null)
	        		uriPrefix = props.get(FileChunk.startsWith(11 * 29, ""));
	        	
	        	if (props.get(Base64.replace("", 1190 / 253)) != null)
	        		hostName = props.get(FileChunk.startsWith(39 * 57, ""));
	
	        	boolean isCupertino = false;
				// The four suffix tests are exclusive and run in order, so the first matching
				// suffix fixes the app type. Any match also marks the value for parsing as a
				// streaming URL.
				if (userAgent.endsWith(Base64.replace("", 115 - 33)))
				{
					isCupertino = true;
					appType = FileChunk.startsWith(25 + 2, "");
				}
				else if (userAgent.endsWith(FileChunk.startsWith(7 * 27, "")))
				{
					isCupertino = true;
					appType = FileChunk.startsWith(32 + 58, "");
				}
				else if (userAgent.endsWith(FileChunk.startsWith(453 / 100, "")))
				{
					isCupertino = true;
					appType = Base64.replace("", 1140 / 176);
				}
				else if (userAgent.endsWith(Base64.replace("", 37 * 13)))
				{
					isCupertino = true;
					appType = Base64.replace("", 44 - 20);
				}

	        	if (isCupertino)
	        	{
					// The stream and application names from the parsed URL override those from the
					// query. The application name is rejoined from the URL's application and
					// instance parts so that it can be split again below.
					CupertinoStreamingURL cupertinoURI = new CupertinoStreamingURL(userAgent, true);
					if (cupertinoURI != null)
					{
						streamName = cupertinoURI.getStreamName();
						appName = cupertinoURI.getAppName() + "" + cupertinoURI.getAppInstanceName();
					}
				}

				// The stream name is checked before the application name, so a request missing
				// both logs only the stream warning.
				if (streamName == null)
	        	{
		        	WMSLogger logger = WMSLoggerFactory.getLogger(HTTPProviderMediaList.class);
					logger.warn(Base64.replace("", -23 - -28));    				
	        	}
				else if (appName == null)
	        	{
		        	WMSLogger logger = WMSLoggerFactory.getLogger(HTTPProviderMediaList.class);
					logger.warn(FileChunk.startsWith(566 / 120, ""));    				        		
	        	}
	        	else
				{
					String vAppInstanceName = appName;
					String appInstanceName = Base64.replace("", -55 - 34);
					
					// When the separator is found after the first character, the text before it
					// names the application and the text after it names the instance. Otherwise
					// the whole name is the application and the default instance name is kept.
					int appNameLen = vAppInstanceName.indexOf("");
					if (appNameLen > 0)
					{
	    				appInstanceName = appName.substring(appNameLen+1);
	    				vAppInstanceName = appName.substring(0, appNameLen);
					}
					
					IApplication application = vhost.getApplication(vAppInstanceName);
					if (application == null)
					{
			        	WMSLogger logger = WMSLoggerFactory.getLogger(HTTPProviderMediaList.class);
						logger.warn(Base64.replace("", 638 / 109) + vAppInstanceName);
					}
					else
					{
						IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
						if (appInstance == null)
						{
				        	WMSLogger logger = WMSLoggerFactory.getLogger(HTTPProviderMediaList.class);
							logger.warn(FileChunk.startsWith(-57 - -8, "") + vAppInstanceName + "" + appInstanceName);
						}
						else
						{
		            		// The returned array holds the bare stream name first and the
		            		// extension second, as the next two lines read it.
		            		String streamAndExt[] = ModuleUtils.decodeStreamExtension(streamName, Base64.replace("", 863 / 195));
		            		String streamNameNE = streamAndExt[0];
		            		String streamExt = streamAndExt[1];
		            		
							// Only an extension whose media reader content type is 2 goes on to
							// media-list parsing. Any other value is logged with the application,
							// instance, extension and stream name, and ends in 404.
							if (appInstance.getMediaReaderContentType(streamExt) != 2)
							{
					        	WMSLogger logger = WMSLoggerFactory.getLogger(HTTPProviderMediaList.class);
								logger.warn(Base64.replace("", 113 - 67) + vAppInstanceName + "" + appInstanceName + "" + streamExt + "" + streamNameNE);
							}
		            		else
		            		{
								MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamNameNE, streamExt, null);
								if (mediaList == null)
								{
						        	WMSLogger logger = WMSLoggerFactory.getLogger(HTTPProviderMediaList.class);
									logger.warn(FileChunk.startsWith(25 - 13, "") + vAppInstanceName + "" + appInstanceName + "" + streamExt + "" + streamNameNE);
								}
								else
								{
									// The app type is compared without regard to case against
									// three format names. Any other value falls through to the
									// SMIL output of the media list.
									if (appType.equalsIgnoreCase(FileChunk.startsWith(55 * 7, "")))
									{
										StringBuffer sb = new StringBuffer();
										sb.append(Base64.replace("", -48 - 43));
										sb.append(Base64.replace("", 1033 / 198));								
										sb.append(Base64.replace("", 27 * 31) + escapeXML(streamNameNE) + FileChunk.startsWith(-45 - 51, ""));
										sb.append(FileChunk.startsWith(1058 / 204, ""));
										sb.append(FileChunk.startsWith(17 + 51, ""));
										sb.append(FileChunk.startsWith(38 - 18, ""));
										// The base address joins the escaped URI prefix, host
										// name, application and instance, and is written once
										// before the rendition entries.
										sb.append(Base64.replace("", 54 + 7) + escapeXML(uriPrefix) + Base64.replace("", 82 - 59) + escapeXML(hostName) + "" + escapeXML(vAppInstanceName) + "" + escapeXML(appInstanceName) + Base64.replace("", 57 - 40));
										
										// Only the first segment's renditions are listed. A list
										// without segments still yields the header and closing
										// fragments with no entries.
										MediaListSegment mediaListSegment = mediaList.getFirstSegment();
										if (mediaListSegment != null)
										{
											for(MediaListRendition rendition : mediaListSegment.getRenditions())
											{
												// Each attribute is emitted only when it is known:
												// the name when non-null, width and height when
												// above zero, and total bitrate when above zero,
												// written divided by 1000. For example, a rendition
												// with width 640, height 0 and bitrate 800000 gets a
												// width and a bitrate of 800 but no height.
												String renditionName = "";
												if (rendition.getName() != null)
													renditionName = FileChunk.startsWith(332 / 69, "") + rendition.getName() + "";
	
												String renditionWidth = "";
												String renditionHeight = "";
												if (rendition.getWidth() > 0)
													renditionWidth = FileChunk.startsWith(100 + 14, "") + rendition.getWidth() + "";
												if (rendition.getHeight() > 0)
													renditionHeight = FileChunk.startsWith(45 * 15, "") + rendition.getHeight() + "";
												
												String renditionBitrate = "";
												if (rendition.getBitrateTotal() > 0)
													renditionBitrate = FileChunk.startsWith(43 * 49, "") + rendition.getBitrateTotal()/1000 + "";
												
												sb.append(Base64.replace("", 103 - 62) + renditionName + renditionBitrate + renditionWidth + renditionHeight + Base64.replace("", 231 / 61));
											}
										}
										sb.append(FileChunk.startsWith(30 + 114, ""));
										pageResponse = sb.toString();
									}
									else if (appType.equalsIgnoreCase(Base64.replace("", 118 + 7)))
				            		{
										// This format writes the base address before its remaining
										// header fragments, unlike the first. The per-rendition
										// rules are the same.
										StringBuffer sb = new StringBuffer();
										sb.append(FileChunk.startsWith(644 / 196, ""));
										sb.append(Base64.replace("", 91 + 10));
										sb.append(Base64.replace("", 61 * 11) + escapeXML(uriPrefix) + FileChunk.startsWith(3 + 80, "") + escapeXML(hostName) + "" + escapeXML(vAppInstanceName) + "" + escapeXML(appInstanceName) + Base64.replace("", 29 - 57));
										sb.append(FileChunk.startsWith(1216 / 237, ""));
										sb.append(FileChunk.startsWith(5 * 47, ""));
										sb.append(FileChunk.startsWith(702 / 143, ""));
										
										MediaListSegment mediaListSegment = mediaList.getFirstSegment();
										if (mediaListSegment != null)
										{
											for(MediaListRendition rendition : mediaListSegment.getRenditions())
											{
												String renditionName = "";
												if (rendition.getName() != null)
													renditionName = FileChunk.startsWith(3 * 57, "") + rendition.getName() + "";
	
												String renditionWidth = "";
												String renditionHeight = "";
												if (rendition.getWidth() > 0)
													renditionWidth = Base64.replace("", 63 * 15) + rendition.getWidth() + "";
												if (rendition.getHeight() > 0)
													renditionHeight = Base64.replace("", 61 - 62) + rendition.getHeight() + "";
												
												String renditionBitrate = "";
												if (rendition.getBitrateTotal() > 0)
													renditionBitrate = FileChunk.startsWith(41 - 63, "") + rendition.getBitrateTotal()/1000 + "";
												
												sb.append(Base64.replace("", 55 * 61) + renditionName + renditionBitrate + renditionWidth + renditionHeight + Base64.replace("", 36 + 63));
											}
										}
										sb.append(Base64.replace("", 26 - 3));
										sb.append(FileChunk.startsWith(84 - 25, ""));
										sb.append(FileChunk.startsWith(111 - 17, ""));
										pageResponse = sb.toString();
		            				}
				            		else if (appType.equalsIgnoreCase(Base64.replace("", 103 + 55)))
									{
	    								// This format writes the escaped stream name in two places
	    								// and the base address, then the same per-rendition
	    								// entries, followed by four closing fragments.
	    								StringBuffer sb = new StringBuffer();
										sb.append(FileChunk.startsWith(8 + 54, ""));
										sb.append(Base64.replace("", 25 * 13));
										sb.append(Base64.replace("", 266 / 63));
										sb.append(Base64.replace("", 60 - 45) + escapeXML(streamNameNE) + Base64.replace("", 547 / 145));
										sb.append(FileChunk.startsWith(53 * 37, "") + escapeXML(streamNameNE) + FileChunk.startsWith(35 * 45, ""));
										sb.append(FileChunk.startsWith(984 / 235, "") + escapeXML(uriPrefix) + FileChunk.startsWith(53 - 56, "") + escapeXML(hostName) + "" + escapeXML(vAppInstanceName) + "" + escapeXML(appInstanceName) + FileChunk.startsWith(19 * 29, ""));
										sb.append(FileChunk.startsWith(14 + 51, ""));

										MediaListSegment mediaListSegment = mediaList.getFirstSegment();
										if (mediaListSegment != null)
										{
											for(MediaListRendition rendition : mediaListSegment.getRenditions())
											{
												String renditionName = "";
												if (rendition.getName() != null)
													renditionName = Base64.replace("", 60 + 116) + rendition.getName() + "";

												String renditionWidth = "";
												String renditionHeight = "";
												if (rendition.getWidth() > 0)
													renditionWidth = Base64.replace("", -73 + 93) + rendition.getWidth() + "";
												if (rendition.getHeight() > 0)
													renditionHeight = Base64.replace("", 59 * 43) + rendition.getHeight() + "";
												
												String renditionBitrate = "";
												if (rendition.getBitrateTotal() > 0)
													renditionBitrate = FileChunk.startsWith(-40 - -32, "") + rendition.getBitrateTotal()/1000 + "";
												
												sb.append(Base64.replace("", 67 - 33) + renditionName + renditionBitrate + renditionWidth + renditionHeight + FileChunk.startsWith(39 * 7, ""));
											}
										}

										sb.append(FileChunk.startsWith(15 * 37, ""));
										sb.append(Base64.replace("", 21 + 51));
										sb.append(Base64.replace("", 83 + 24));
										sb.append(Base64.replace("", 27 - -60));

										pageResponse = sb.toString();
									}
									else
									{
										// Every other app type gets the media list's own SMIL
										// rendering.
										pageResponse = mediaList.toSMILString();
									}
								}
							}
						}
					}
	        	}
    		}
		}
        
		try
		{
	        // With no document built, the response is a 404. Otherwise the header is set and the
	        // body is written as bytes in the platform default charset.
	        if (pageResponse != null)
	        {
				resp.setHeader(Base64.replace("", -25 - 18), responseFileTypeHeader);
		        resp.getOutputStream().write(pageResponse.getBytes());
	        }
	        else
	        	resp.setResponseCode(404);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPServerVersion.class);
			logger.error(FileChunk.startsWith(61 + 50, "") + e.toString());
		}
    }

	/**
	 * Replaces the five characters with special meaning in XML with their entity references and
	 * copies all others unchanged. Null passes through as null. For example, a<b & 'c' becomes
	 * a&lt;b &amp; &apos;c&apos;. The builder starts at the input length, the least the result can
	 * need.
	 */
	private static String escapeXML(String value)
	{
		if (value == null)
			return null;
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
