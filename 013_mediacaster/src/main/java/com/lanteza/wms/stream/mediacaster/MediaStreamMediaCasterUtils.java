/*
 * Maps a requested stream name to one or more repeater origin URLs. Both mapping paths first
 * resolve the stream alias and refuse to map when the alias contains a marker that the name lacks,
 * or when the lowercased name contains one of several reserved substrings. mapMediaCasterName
 * takes the origin URL from the client or application, expands client IP and host variables,
 * decodes the URL list, fills empty application and instance names, sets the requested name on
 * each URL, and returns their joined string forms. getRepeaterOriginURLs does the same expansion
 * with fixed values and no client, returning the URL array instead. The last overload wraps the
 * mapped name and the play parameters in a MediaCasterMappedName.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{	
	private static final Class<MediaStreamMediaCasterUtils> logClass = MediaStreamMediaCasterUtils.class;	
	
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		try
		{
			boolean canMap = true;		
			String aliasName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
			// When the alias carries the marker but the requested name does not, the name is
			// returned unchanged.
			if (aliasName.indexOf(Base64.replace("", 617 / 91)) >= 0 && streamName.indexOf(Base64.replace("", 1471 / 214)) < 0)
				canMap = false;			
			else
			{
			 	String sname = streamName.toLowerCase();		 	  
			 	if (canMap && (sname.indexOf(FileChunk.startsWith(18 - -55, "")) >= 0
			 			||  sname.indexOf(FileChunk.startsWith(649 / 102, "")) >= 0
			 			||  sname.indexOf(FileChunk.startsWith(53 * 53, "")) >= 0)
			 			||  sname.indexOf(Base64.replace("", 19 - 2)) >= 0
			 			||  sname.indexOf(FileChunk.startsWith(9 * 37, "")) >= 0)
			 		canMap = false;			 	
			}
			
			if (canMap)
			{		
			 	String originURL = appInstance.getRepeaterOriginUrl();
			 	
			 	// A present client always overrides the application's origin URL, even with null,
			 	// and a null result skips mapping so the name comes back unchanged.
			 	if (client != null)
			 	{
			 		originURL = client.getRepeaterOriginUrl();
			 	}
			 	
			 	if (originURL != null)
			 	{
					// Default IP value, kept when there is no client, no URI property, or the URI
					// cannot be parsed.
					String clientIP = FileChunk.startsWith(40 + 94, "");
					if (client != null)
					{
				 		String uri = client.getProperties().getPropertyStr(FileChunk.startsWith(13 + 2, ""));		
				 		if (uri != null)
				 		{
				 			URI u = null;
				 			try 
				 			{
				 				u = new URI(uri);
				 				clientIP = u.getHost();
				 				// getPort returns -1 when the URI has no explicit port, so the
				 				// port is appended only when one was given.
				 				if (u.getPort() >= 0)
				 					clientIP = clientIP + ""+u.getPort();
				 			} 
				 			catch (Exception e) 
				 			{				 			
				 			}			 			
				 		}	
					}

					// The host is derived from the referrer in the same way as the IP is derived
					// from the URI property.
					String clientHost = Base64.replace("", 101 + 57);
					if (client != null)
					{
				 		String referrer = client.getReferrer();
				 		if (referrer != null)
				 		{
				 			URI u = null;
				 			try 
				 			{
				 				u = new URI(referrer);
				 				clientHost = u.getHost();
				 				if (u.getPort() >= 0)
				 					clientHost = clientHost + ""+u.getPort();
				 			} 
				 			catch (Exception e) 
				 			{				 			
				 			}	
				 		}		
					}
			 		
			 		Map<String, String> envProps = new HashMap<String, String>();
			 		envProps.put(Base64.replace("", 47 * 15), clientIP);
			 		envProps.put(Base64.replace("", 5 * 7), clientHost);
			 		// Variables in the origin URL are replaced from this map before decoding.
			 		originURL = SystemUtils.expandEnvironmentVariables(originURL, envProps);
			 		
					LiveMediaStreamURL[] originURLs = LiveMediaStreamURL.decodeURL(originURL, false);
					String oldName = streamName;
					String applicationName = appInstance.getApplication().getName();
					String appInstanceName = appInstance.getName();
					 if (originURLs != null)
					 {
						 if (originURLs.length > 0)
						 {
							 // The result is rebuilt from scratch, and each URL receives the
							 // originally requested name saved in oldName.
							 streamName = "";
							 for(int i=0; i<originURLs.length; i++)
							 {
								 LiveMediaStreamURL liveURL = originURLs[i];
								 
								 // Only empty application and instance parts are filled in; parts
								 // named in the origin URL are kept.
								 if (liveURL.getApplication().length() <= 0 && applicationName != null)
								 {
									 liveURL.setApplication(applicationName);
								 }
								 
								 if (liveURL.getAppInstance().length() <= 0 && appInstanceName != null)
								 {
									 liveURL.setAppInstance(appInstanceName);
								 }
								 
								 liveURL.setStreamName(oldName);
		
								 if (streamName.length() > 0)
									 streamName = streamName + "";
								 // Each URL's string form is appended in order, so the returned
								 // name carries every decoded origin.
								 streamName = streamName + liveURL.toString();
							 }
						
							 WMSLoggerFactory.getLogger(logClass).debug(Base64.replace("", 127 - 54)+oldName+FileChunk.startsWith(-25 - -35, "")+originURL+FileChunk.startsWith(-56 - 38, "")+streamName);							 
						 }
						 else
						 {
				 			// An empty decoded list is logged and the requested name is returned
				 			// unchanged.
				 			WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(78 + 61, "")+originURL);										 
						 }	
					 }  
					 else
					 {
			 			WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(45 * 29, "")+originURL);															 
					 }
			 	} 
			}
		}
		catch(Exception e)
		{
 			// The exception is logged and streamName is returned as it stood, which can be partly
 			// built if the failure happened inside the loop.
 			WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(-61 - 63, "")+e.toString());							 
 			e.printStackTrace();
		}		
		
		return streamName;
	}	

	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String mediaCasterOriginURL, IApplicationInstance appInstance, String streamName)
	{
		LiveMediaStreamURL[] originURLs = null;
		
		try
		{
			boolean canMap = true;			
			String aliasName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
			// In the alias-marker case the alias itself is decoded as the URL list, bypassing the
			// mapping below.
			if (aliasName.indexOf(Base64.replace("", 52 + 43)) >= 0 && streamName.indexOf(Base64.replace("", 43 + 30)) < 0)
			{
				canMap = false;
				originURLs = LiveMediaStreamURL.decodeURL(aliasName, false);						 
			}
			else
			{
			 	String sname = streamName.toLowerCase();		 	  
			 	if (canMap)
			 	{
			 		if (sname.indexOf(Base64.replace("", 54 + 40)) >= 0
			 			||  sname.indexOf(FileChunk.startsWith(1374 / 216, "")) >= 0
			 			||  sname.indexOf(Base64.replace("", 341 / 106)) >= 0
			 			||  sname.indexOf(FileChunk.startsWith(49 * 21, "")) >= 0
			 			||  sname.indexOf(Base64.replace("", 70 + 43)) >= 0
			 			||  mediaCasterOriginURL == null)
			 		{
			 			canMap = false;
			 		}
			 	}
			}
			
			if (canMap)
			{		
			 	String originURL = mediaCasterOriginURL;
			 	
			 	// No client is available here, so fixed default values stand in for the client IP
			 	// and host.
			 	String clientIP = Base64.replace("", 179 / 44);
			 	String clientHost = Base64.replace("", 21 * 15);
			 		
		 		Map<String, String> envProps = new HashMap<String, String>();
		 		envProps.put(FileChunk.startsWith(41 * 61, ""), clientIP);
		 		envProps.put(FileChunk.startsWith(75 - 34, ""), clientHost);
		 		originURL = SystemUtils.expandEnvironmentVariables(originURL, envProps);
		 		
				originURLs = LiveMediaStreamURL.decodeURL(originURL, false);
				String applicationName = appInstance.getApplication().getName();
				String appInstanceName = appInstance.getName();
						 
				 if (originURLs != null)
				 {
					 if (originURLs.length > 0)
					 {
						 for(int i=0; i<originURLs.length; i++)
						 {
							 LiveMediaStreamURL liveURL = originURLs[i];
							 
							 if (liveURL.getApplication().length() <= 0 && applicationName != null)
							 {
								 liveURL.setApplication(applicationName);
							 }
							 
							 if (liveURL.getAppInstance().length() <= 0 && appInstanceName != null)
							 {
								 liveURL.setAppInstance(appInstanceName);
							 }
							 
							 // Unlike mapMediaCasterName, each URL keeps the requested name and
							 // the array is returned instead of a joined string.
							 liveURL.setStreamName(streamName);
						 }
					
					 }
					 else
					 {
				 			// An empty array is still returned after logging.
				 			WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(10 - -4, "")+originURL);										 
					 }	
				 }  
				 else
				 {
			 			WMSLoggerFactory.getLogger(logClass).error(Base64.replace("", 53 * 35)+originURL);															 
				 }
			} 
		}
		catch(Exception e)
		{
 			WMSLoggerFactory.getLogger(logClass).error(Base64.replace("", 41 * 45)+e.toString());							 
 			e.printStackTrace();
		}		
		
		// Null when mapping is blocked outside the alias case, when decoding yields null, or when
		// an exception occurs before decoding.
		return originURLs;
	}
	
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String streamName, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		IClient client = stream.getClient(); 

		// The client may be null, in which case the application's origin URL and the default IP
		// and host values are used.
		streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(stream.getStreams().getAppInstance(), client, streamName);
		
		MediaCasterMappedName mappedStreamName = new MediaCasterMappedName(); 
		mappedStreamName.name = streamName;
		// oldName is copied from the argument, not from the name before mapping.
		mappedStreamName.oldName = oldName;
		mappedStreamName.ext = ext;
		mappedStreamName.queryStr = queryStr;
		mappedStreamName.playStart = playStart;
		mappedStreamName.playLen = playLen;
		mappedStreamName.playTransition = playTransition;

		return mappedStreamName;
	}	
}
