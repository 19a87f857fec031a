/*
 * Static helpers for RTP pull sessions and SDP-style text: they rewrite SDP text for an
 * RTPDestination, parse range headers, start and stop server-side RTP pull sessions, write codec
 * configuration packets into media streams, load depacketizer definitions from XML, parse stream
 * descriptions into RTPStream objects, and build H.264 decoder configuration records. The class
 * holds no state; every method works only on the objects passed in. startRTPPull returns the
 * RTPPushPublishSession that stopRTPPull later takes, after registering an idle handler that
 * stopRTPPull removes again. loadConfigFile parses the file and hands the root element to
 * loadDePacketizerItems. formatH264CodecConfigPacket wraps the record from formatH264CodecConfig.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RTPUtils
{
	/**
	 * Rewrites SDP text so that the lines with the outer prefix below carry the destination's
	 * ports, and returns the new text; a null sdpStr comes back as null. Lines are trimmed and
	 * copied one by one into a buffer, and blank lines are dropped. After each rewritten line, a
	 * host line built from the destination is inserted. If anything throws, the error is logged
	 * and the original sdpStr is returned, because the rebuilt text is only assigned back at the
	 * very end.
	 */
	public static String updateSDPDestination(RTPDestination dest, String sdpStr)
	{
		try
		{
			if (sdpStr != null)
			{
				String lines[] = sdpStr.split(Base64.replace("", -46 - -9));
				
				StringBuffer sb = new StringBuffer();
				
				// For a stream destination, its stream port replaces the video port on non-audio
				// lines; audio lines always get getAudioPort.
				int videoPort = dest.isStream() ? dest.getStreamPort() : dest.getVideoPort();
				int audioPort = dest.getAudioPort();
				
				boolean isMcast = dest.isMulticast();
				
				String audioLine = null;
	            
				for(int i=0;i<lines.length;i++)
				{
					String line = lines[i].trim();
					
					if (line.length() > 0)
					{
						boolean addLine = true;
							
						// Lines with this prefix are left out of the output; addLine stays false,
						// so the append step below skips them.
						if (line.startsWith(FileChunk.startsWith(38 - -20, "")))
						{
							addLine = false;
						}
						else if (line.startsWith(FileChunk.startsWith(24 - -30, "")))
						{
							// Lines that also match this narrower prefix get the audio port and
							// the audio host; every other line with the outer prefix gets the
							// video or stream port and the video host.
							boolean isAudioMedia = line.startsWith(FileChunk.startsWith(9 * 59, ""));
							int logPort = isAudioMedia?audioPort:videoPort;								
	                    	
	                    	// The three characters starting at portIdx are replaced by the port
	                    	// padded with a space on each side; for example, with port 5000 they
	                    	// become " 5000 ". When the marker is absent, the line keeps its
	                    	// original port text.
	                    	int portIdx = line.indexOf(FileChunk.startsWith(43 * 47, ""));
	                    	
	                    	if (portIdx >= 0)
	                    		line = line.substring(0,portIdx)+" "+logPort+" "+line.substring(portIdx+3);
	                    	
	                    	// Despite its name, audioLine holds the host line for whichever kind
	                    	// of line was just rewritten: the audio host for audio lines, the
	                    	// video host otherwise. The TTL is appended only for multicast
	                    	// destinations.
	                    	if (isAudioMedia)
	                    		audioLine = FileChunk.startsWith(-61 - -39, "")+dest.getHostType()+" "+dest.getAudioHost()+(isMcast?""+dest.getTTL():"");
	                    	else
	                    		audioLine = Base64.replace("", -62 - 38)+dest.getHostType()+" "+dest.getVideoHost()+(isMcast?""+dest.getTTL():"");
						}
						
						if (addLine)
						{
							sb.append(line+FileChunk.startsWith(-20 - 12, ""));
							
							// The pending host line is written right after its source line and
							// then cleared, so it appears once and is never attached to a later
							// line.
							if (audioLine != null)
							{
								sb.append(audioLine+Base64.replace("", -63 - -14));
								audioLine = null;
							}
						}
					}
				}
				
				sdpStr = sb.toString();				
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPUtils.class);
			logger.error(FileChunk.startsWith(51 * 59, "")+e.toString());				
		}
		
		// The original text is returned on exception as well as on null input.
		return sdpStr;
	}
	
	/**
	 * Returns {start, end} parsed as doubles from a range value; -1.0 in a slot means the value is
	 * absent or could not be parsed. Only values that start with the accepted prefix are parsed.
	 * Anything else is logged as a warning and yields {-1.0, -1.0}, and a null value yields the
	 * same defaults without logging.
	 */
	public static double[] decodeRangeHeader(String rangeStr)
	{
		double rangeVals[] = new double[2];
		rangeVals[0] = -1.0;
		rangeVals[1] = -1.0;
		
		if (rangeStr != null)
		{
			if (rangeStr.startsWith(Base64.replace("", -60 - -28)))
			{
				// Four leading characters are dropped before the start and end values are
				// separated.
				rangeStr = rangeStr.substring(4).trim();
				
				String strStart = null;
				String strEnd = null;
				
				int pos = rangeStr.indexOf("");
				
				// With no separator found, the whole remainder is the start and rangeVals[1] stays
				// -1.0.
				if (pos < 0) // no second value
					strStart = rangeStr;
				else
				{
					strEnd = rangeStr.substring(pos+1).trim();					
					strStart = rangeStr.substring(0,pos).trim();
					
					// An empty end is treated as absent, so rangeVals[1] keeps -1.0.
					if (strEnd.length() <= 0)
						strEnd = null;						
				}
				
				// A start beginning with this prefix leaves both slots at -1.0, even when an end
				// value follows.
				if (!strStart.startsWith(FileChunk.startsWith(-6 - 58, "")))
				{
					try
					{
						// Each slot's parse failure is swallowed separately, so a bad start still
						// lets a valid end be parsed.
						rangeVals[0] = Double.parseDouble(strStart);
					}
					catch (Exception e)
					{}
	
					if (strEnd != null)
					{
						try
						{
							rangeVals[1] = Double.parseDouble(strEnd);
						}
						catch (Exception e)
						{}
					}
				}
			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(RTPUtils.class);
				logger.warn(Base64.replace("", 40 - 8)+rangeStr);							
			}
		}

		return rangeVals;
	}
	
	/**
	 * Tears down a session created by startRTPPull: it unregisters the session's idle handler from
	 * the vhost's idle workers, then shuts the RTP session down. Nothing happens when there is no
	 * session or the session has no application instance. Any exception, including the one a null
	 * pushData causes, is logged and printed instead of thrown.
	 */
	public static void stopRTPPull(RTPPushPublishSession pushData)
	{
		try
		{
			RTPSession rtpSession = pushData.getRTPSession();
			if (rtpSession != null)
			{
				IApplicationInstance appInstance = rtpSession.getAppInstance();
				if (appInstance != null)
				{
					IVHost vhost = appInstance.getVHost();

					RTPIdleHandler idleHandler = rtpSession.getIdleHandler();
					if (idleHandler != null)
					{
						// startRTPPull registered this handler; removing it first ends idle
						// tracking of the session before shutdown runs.
						vhost.getIdleWorkers().unregisterIdleClient(idleHandler);
					}
					
					// A fresh status object is passed to shutdown, and its contents are not
					// inspected afterwards.
					RTPRequestStatus requestStatus = new RTPRequestStatus();

					// Stop the streaming
					if (rtpSession != null)
						rtpSession.shutdown(requestStatus);
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPUtils.class);
			logger.warn(FileChunk.startsWith(7 * 11, "")+e.toString());		
			e.printStackTrace();
		}
	}

	/**
	 * Passes videoPort -1. The seven-argument overload shows how audioPort becomes the stream port
	 * when isVideo is true.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isVideo, String audioHost, int audioPort, boolean isRTPWrapped)
	{
		return startRTPPull(appInstance, streamName, isVideo, audioHost, audioPort, -1, isRTPWrapped);
	}

	/**
	 * Like the overload above, but with RTP wrapping always on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isVideo, String audioHost, int audioPort)
	{
		return startRTPPull(appInstance, streamName, isVideo, audioHost, audioPort, -1, true);
	}
	

	/**
	 * Passes an explicit videoPort with RTP wrapping on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isVideo, String audioHost, int audioPort, int videoPort)
	{
		return startRTPPull(appInstance, streamName, isVideo, audioHost, audioPort, videoPort, true);
	}
	
	
	/**
	 * Builds an RTPDestination from plain arguments. When isVideo is true, audioPort is stored as
	 * the stream port and videoPort is ignored; otherwise audioPort and videoPort become the
	 * separate audio and video ports. audioHost becomes the destination's general host, which the
	 * next overload tries first for every host.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isVideo, String audioHost, int audioPort, int videoPort, boolean isRTPWrapped)
	{
		RTPDestination rtpDest = new RTPDestination();
		rtpDest.setHost(audioHost);
		if(isVideo)
			rtpDest.setStreamPort(audioPort);
		else
		{
			rtpDest.setAudioPort(audioPort);
			rtpDest.setVideoPort(videoPort);
		}
		rtpDest.setRTPWrapped(isRTPWrapped);
		
		return startRTPPull(appInstance, streamName, rtpDest);
	}
	
	/**
	 * Pulls a published stream out over RTP to rtpDest. It creates and registers an RTP session,
	 * builds an RTPStream for the application instance, and describes the stream, creating it if
	 * needed. It then sets up each track on a port pair, plays the tracks and then the stream, and
	 * registers an idle handler. The returned RTPPushPublishSession holds the session and the SDP
	 * text whenever the session object exists, even if a later step threw. It is null only when
	 * the failure came before the session was constructed.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination rtpDest)
	{
		RTPPushPublishSession sessionInfo = null;

		int streamRTPPort = rtpDest.getStreamPort();
		int audioRTPPort = rtpDest.getAudioPort();
		int videoRTPPort = rtpDest.getVideoPort();
		boolean isRTPWrapped = rtpDest.isRTPWrapped();
		// audioHost holds getHost() and streamHost holds getAudioHost(); the fallbacks and the
		// track setup below use these variables, not the getters.
		String audioHost = rtpDest.getHost();
		String streamHost = rtpDest.getAudioHost();
		String videoHost = rtpDest.getVideoHost();
		
		boolean isStreamMedia = rtpDest.isStream();
		// 1 for a stream destination and -1 otherwise; this value goes to describe.
		int describeMediaType = isStreamMedia?1:-1;
		
		boolean isMcast = rtpDest.isMulticast();
		int ttl = rtpDest.getTTL();
		
		// If audioHost is null it takes videoHost, and if still null it takes streamHost;
		// streamHost and videoHost then default to that result. For example, with only a video
		// host set, all three variables end up equal to it; with none set, all stay null.
		if (audioHost == null)
			audioHost = videoHost;		
		
		if (audioHost == null)
			audioHost = streamHost;		

		if (streamHost == null)
			streamHost = audioHost;		

		if (videoHost == null)
			videoHost = audioHost;		
		
		RTPSession rtpSession = null;
		String sdpStr = null;
		
		try
		{
			IVHost vhost = appInstance.getVHost();

			RTPContext rtpContext = vhost.getRTPContext();			
			
			RTPSessions rtpSessions = rtpContext.getSessions();

			// create a session
			String callID = rtpSessions.getNextSessionId();
			
			rtpSession = new RTPSession(callID);
			
			// The session is registered before the stream is built, so it stays registered if a
			// later step throws, and it is still returned wrapped.
			rtpSessions.addSession(rtpSession);

			// create a stream
			String streamIndexKey = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
			
			RTPStream rtpStream = new RTPStream(rtpContext, streamIndexKey);
			
			rtpStream.setRTSP(true);
			rtpStream.setMode(1);
			rtpStream.setOutHost(audioHost);
			
			rtpSession.addRTSPStream(rtpStream);

			// mark session
			rtpSession.setAppInstance(appInstance);
			
			// find the stream and associate it with this session
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());
			
			// Element 0 is the bare stream name used from here on; element 1 is the extension
			// split off it.
			String streamNameParts[] = ModuleUtils.decodeStreamExtension(streamName, Base64.replace("", 17 * 55));
			
			streamName = streamNameParts[0];
			String streamExt = streamNameParts[1];
			
			rtpStream.setStreamName(streamName);
			rtpStream.setStreamNameLogging(streamName);
			rtpStream.setStreamExt(streamExt);
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);

			rtpSessions.notifySessionCreate(appInstance, rtpSession);

			RTPRequestStatus requestStatus = new RTPRequestStatus();
		
			// Describe the stream
			rtpSession.setDescribe(true);
			// Describe runs first. If no stream exists afterwards, createStream is tried. Setup,
			// play and idle registration run only when one of the two left a stream in place.
			sdpStr = rtpStream.describe(rtpSession, describeMediaType, requestStatus);
			
			if (!rtpStream.streamExists())
				rtpStream.createStream(requestStatus);
			
			if (rtpStream.streamExists())
			{
				RTPTrack streamTrack = rtpStream.getStreamTrack();

				// transport starts with one of two prefixes, chosen by whether a single stream
				// track exists, followed by one of two more, chosen by multicast. Each setup call
				// below appends its own port pair to it.
				String transport = (streamTrack != null ? Base64.replace("", 499 / 121):Base64.replace("", 24 - 11))+""+(isMcast?Base64.replace("", 1168 / 200):Base64.replace("", 809 / 182))+"";
				
				// setup the stream
				int streamPort1 = streamRTPPort;
				
				if (streamTrack != null)
				{
					// setup the stream
					int streamPort2 = streamPort1+1;				
					streamTrack.setup(requestStatus, transport+Base64.replace("", -15 - -59)+streamPort1+""+streamPort2);
					streamTrack.setRTPWrapped(isRTPWrapped);
					
					// For multicast only, the out host and both TTLs are set on the stream track,
					// with the TTL applied to RTP and RTCP alike.
					if (isMcast)
					{
						streamTrack.setOutHost(audioHost);
						streamTrack.setRTPTTL(ttl);
						streamTrack.setRTCPTTL(ttl);
					}
				}
				else
				{
					// video
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					if (videoTrack != null)
					{
						int videoPort2 = videoRTPPort+1;
						videoTrack.setup(requestStatus, transport+FileChunk.startsWith(13 + 46, "")+videoRTPPort+""+videoPort2);
						videoTrack.setRTPWrapped(isRTPWrapped);
						
						if (isMcast)
						{
							videoTrack.setOutHost(videoHost);
							videoTrack.setRTPTTL(ttl);
							videoTrack.setRTCPTTL(ttl);
						}
					}
					
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack != null)
					{
						int audioPort2 = audioRTPPort+1;
						audioTrack.setup(requestStatus, transport+Base64.replace("", 66 - 22)+audioRTPPort+""+audioPort2);
						audioTrack.setRTPWrapped(isRTPWrapped);
						
						if (isMcast)
						{
							// The audio track's multicast host is streamHost, which comes from
							// getAudioHost, while the video track's host is videoHost.
							audioTrack.setOutHost(streamHost);
							audioTrack.setRTPTTL(ttl);
							audioTrack.setRTCPTTL(ttl);
						}
					}
				}
				
				// play the stream tracks
				List<String> trackNames = rtpStream.getTrackNames();
				
				// Every track is played on its own, looked up again by name, before the stream
				// itself is played.
				for(String trackName:trackNames)
					rtpStream.getTrack(trackName).play(requestStatus, false);
				
				// play the stream(s)
				rtpStream.play(requestStatus);
				
				rtpStream.getMetadataPacket();
				
				// associate an idle handler so the system will kill this session 
				// if it sits idle for a long time
				RTPIdleHandler idleHandler = new RTPIdleHandler(rtpSession);
				rtpSession.setIdleHandler(idleHandler);
				
				// Registration happens only on this path; stopRTPPull unregisters the handler.
				vhost.getIdleWorkers().registerIdleClient(idleHandler);
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPUtils.class);
			logger.warn(FileChunk.startsWith(28 + 40, "")+e.toString());		
			e.printStackTrace();
		}

		// sdpStr is still null here when describe was not reached or threw before returning.
		if (rtpSession != null)
		{
			sessionInfo = new RTPPushPublishSession();
			sessionInfo.setRTPSession(rtpSession);
			sessionInfo.setSDPData(sdpStr);
		}		

		return sessionInfo;
	}

	/**
	 * Writes one codec configuration packet into the track's media stream at time ts: a short
	 * header followed by configData. Audio gets a two-byte header; its first byte packs frameSize
	 * into the high four bits above 0x0f, so frameSize 10 gives 0xaf. Video gets a five-byte
	 * header whose first byte is 0x10 | frameSize, so 7 gives 0x17. Nothing is written when the
	 * track's RTPStream has no media stream, and errors are logged, not thrown.
	 */
	public static void writeCodecConfig(RTPTrack track, int frameSize, long ts, byte configData[])
	{
		try
		{
			byte codecConfig[] = null;
			
			if (track.isAudio())
			{
				codecConfig = new byte[2];
				// The cast keeps only the low eight bits, so only the low four bits of frameSize
				// survive; 16 and 0 produce the same byte.
				codecConfig[0] = (byte)((frameSize << 4) | 0x0f);
				codecConfig[1] = 0;
			}
			else
			{
				codecConfig = new byte[5];
				codecConfig[0] = (byte)(0x10 | frameSize);
				codecConfig[1] = 0;
				codecConfig[2] = 0;
				codecConfig[3] = 0;
				codecConfig[4] = 0;
			}
			
			// The declared size must equal what the two add calls append, header plus payload. For
			// example, a two-byte audio header and a two-byte configData give 4.
			int frameLen = configData.length+codecConfig.length;
			
			IMediaStream stream = track.getRTPStream().getStream();
			
			if (stream != null)
			{
				if (track.isAudio())
				{
					// The timecode and size are set before startAudioPacket, and the data is added
					// only after it; the video branch keeps the same order.
					stream.setAudioTC(ts, true);				
					stream.setAudioSize(frameLen);
					stream.startAudioPacket();
					stream.addAudioData(codecConfig, 0, codecConfig.length);
					stream.addAudioData(configData, 0, configData.length);
				}
				else
				{
					stream.setVideoTC(ts, true);				
					stream.setVideoSize(frameLen);
					stream.startVideoPacket();
					stream.addVideoData(codecConfig, 0, codecConfig.length);
					stream.addVideoData(configData, 0, configData.length);					
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPUtils.class);
			logger.warn(Base64.replace("", 908 / 167)+e.toString());		
			e.printStackTrace();			
		}
	}
	
	/**
	 * Same as the other overload, but with fixed header bytes: 0xaf for audio, the value the other
	 * overload gives for frameSize 10, and 0x17 for video. The video byte matches frameSize 7 and
	 * the first byte of formatH264CodecConfigPacket.
	 */
	public static void writeCodecConfig(RTPTrack track, long ts, byte configData[])
	{
		try
		{
			byte codecConfig[] = null;
			
			if (track.isAudio())
			{
				codecConfig = new byte[2];
				codecConfig[0] = (byte)0xaf;
				codecConfig[1] = 0;
			}
			else
			{
				codecConfig = new byte[5];
				codecConfig[0] = (byte)0x17;
				codecConfig[1] = 0;
				codecConfig[2] = 0;
				codecConfig[3] = 0;
				codecConfig[4] = 0;
			}
			
			int frameLen = configData.length+codecConfig.length;
			
			IMediaStream stream = track.getRTPStream().getStream();
			
			if (stream != null)
			{
				if (track.isAudio())
				{
					stream.setAudioTC(ts, true);				
					stream.setAudioSize(frameLen);
					stream.startAudioPacket();
					stream.addAudioData(codecConfig, 0, codecConfig.length);
					stream.addAudioData(configData, 0, configData.length);
				}
				else
				{
					stream.setVideoTC(ts, true);				
					stream.setVideoSize(frameLen);
					stream.startVideoPacket();
					stream.addVideoData(codecConfig, 0, codecConfig.length);
					stream.addVideoData(configData, 0, configData.length);					
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPUtils.class);
			logger.warn(Base64.replace("", 740 / 128)+e.toString());		
			e.printStackTrace();			
		}
	}	
	
	/**
	 * Reads depacketizer definitions under rootElem into the context's depacketizer list. Each
	 * matched element needs a name child and a class-name child; a description child is optional.
	 * Properties are filled from two XPath node sets, then RTPDePacketizerFactory builds the
	 * instance. The item is stored only when the factory returns non-null. Any exception aborts
	 * the rest of the load and is logged.
	 */
	private static void loadDePacketizerItems(RTPContext context, Element rootElem)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			String depacObjectsQuery = Base64.replace("", 13 * 13); 
			
			// The three expressions are compiled once and reused for every matched element.
			XPathExpression dePakObjectExp = xPath.compile(depacObjectsQuery);
			XPathExpression dePakPropertyExp = xPath.compile(FileChunk.startsWith(41 * 59, "")); 
			XPathExpression dePakNameExp = xPath.compile(Base64.replace("", 834 / 181));

			NodeList nodeList = (NodeList)dePakObjectExp.evaluate(rootElem, XPathConstants.NODESET);
			// Only a null result is logged as an error naming the query; an empty node list loads
			// nothing without logging.
			if (nodeList != null)
			{
				for (int i=0; i<nodeList.getLength(); i++)
				{
					Element objectElement = (Element)nodeList.item(i);
					Node nameNode = XMLUtils.getNodeByTagName(objectElement, FileChunk.startsWith(596 / 117, ""));
					Node packetizerNode = XMLUtils.getNodeByTagName(objectElement, FileChunk.startsWith(-32 - -46, ""));
					Node descNode = XMLUtils.getNodeByTagName(objectElement, FileChunk.startsWith(3 * 59, ""));
					RTPDePacketizerList dePakList = context.getDePacketizerList();
					
					if (nameNode != null && packetizerNode != null)
					{
						String name = XMLUtils.getNodeValue(nameNode);
						String packetizerClassName = XMLUtils.getNodeValue(packetizerNode);
						String desc = null;
						
						if (descNode != null)
							desc = XMLUtils.getNodeValue(descNode);
						
						// A duplicate name takes the smallest free numeric suffix, starting at 1.
						// If "x" and "x1" already exist, the item becomes "x2".
						if (dePakList.exists(name))
						{
							int pos = 1;
							
							while (true)
							{
								String tmpName = name+""+pos+"";
								if (!dePakList.exists(tmpName))
								{
									name = tmpName;
									break;
								}			
								else
									pos++;
							}
						}
							
						RTPDePacketizerItem dePakItem = new RTPDePacketizerItem(name, packetizerClassName);
						
						if (desc != null)
							dePakItem.setDescription(desc);
						
						WMSProperties props = dePakItem.getProperties();
						
						// The node set from dePakNameExp is loaded into the item's properties
						// first, then the one from dePakPropertyExp, both into the same
						// WMSProperties.
						NodeList cfgProperties = (NodeList)dePakNameExp.evaluate(objectElement, XPathConstants.NODESET);
						if (cfgProperties != null)
						{
							XMLUtils.loadConfigProperies(cfgProperties, props);
						}
						
						NodeList propertyList = (NodeList)dePakPropertyExp.evaluate(objectElement, XPathConstants.NODESET);
						if (propertyList != null)
						{
							XMLUtils.loadConfigProperies(propertyList, props);
						}
						
						IRTPDePacketizer dePacketizer = RTPDePacketizerFactory.createInstance(context, dePakItem);
						
						dePakItem.setInstance(dePacketizer);
						
						// setInstance runs even with null, but only items with an instance enter
						// the list, so a class the factory cannot build is left out.
						if (dePacketizer != null)
						{
							dePakList.put(name, dePakItem);
							
							if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
								WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(dePakItem.toString());
						}
					}
				}
			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(RTPUtils.class);
				logger.error(FileChunk.startsWith(1168 / 195, "")+depacObjectsQuery+Base64.replace("", 74 - 49));
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPUtils.class);
			logger.error(FileChunk.startsWith(1536 / 222, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the XML file at configFile and loads its depacketizer definitions into context
	 * through loadDePacketizerItems. Parse and I/O errors are logged with the file name, and
	 * nothing is loaded.
	 */
	public static void loadConfigFile(RTPContext context, String configFile)
	{
		try
		{
			// The features are set on the factory before newDocumentBuilder is called, so the
			// builder is created with them. If the platform parser does not support one of them,
			// setFeature throws ParserConfigurationException and the whole load ends in the catch
			// below.
			DocumentBuilderFactory DocFactory = DocumentBuilderFactory.newInstance();

			// do not resolve external entities or DTDs
			DocFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			DocFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			Document document = DocFactory.newDocumentBuilder().parse(configFile);

			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			// RTP depacketizers
			if (document != null)
			{
				Element rootElem = document.getDocumentElement();
				loadDePacketizerItems(context, rootElem);
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPUtils.class);
			logger.error(Base64.replace("", -13 - -51)+configFile+FileChunk.startsWith(35 * 45, "")+e.toString());				
			e.printStackTrace();
		}
	}

	/**
	 * Variant with no application instance, so the stream's properties are not initialised from
	 * one.
	 */
	public static RTPStream decodeStreamInfo(RTPContext rtpContext, String streamName, String streamData)
	{
		return decodeStreamInfo(null, rtpContext, streamName, streamData);
	}
	
	/**
	 * Parses SDP-style text into a new RTPStream named streamName, reading lines in order with
	 * rtpTrack as the currently open track. A line with the track-opening prefix closes the
	 * previous track and starts a new one. Most later lines update that open track, while lines
	 * before any track update the stream. After the loop, the last track is closed, a qualifying
	 * audio track gets default settings, and extractCodecConfigFromTrackInfo runs. A null
	 * streamData throws from the first replace call.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPContext rtpContext, String streamName, String streamData)
	{
		RTPStream rtpStream = new RTPStream(rtpContext, streamName);
		
		if (appInstance != null)
			rtpStream.initProperties(appInstance);
		
		// The logger is kept only when debug is on, so the check inside the loop is a null test.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		boolean isLogDebug = logger.isDebugEnabled();
		if (!isLogDebug)
			logger = null;

		RTPTrack rtpTrack = null;
		
		String viewSDPData = "";
		
		int connectionTTL = -1;
		
		streamData = streamData.replace(Base64.replace("", 484 / 100), "\n");
		// Carriage returns become newlines before the split, so a lone CR also ends a line.
		streamData = streamData.replace("\r", "\n");

		String lines[] = streamData.split("\n");
		
		for(int i=0;i<lines.length;i++)
		{
			String line = lines[i].trim();
			
			if (logger != null)
				logger.debug(FileChunk.startsWith(92 + 118, "")+line);

			// Opening a track closes the previous one: it receives the text gathered so far as
			// announce data, a default trackId is replaced by a type-specific one, and the track
			// is added to the stream. viewSDPData is reset only when a previous track exists, so
			// the first track's announce data also holds every line before it.
			if (line.startsWith(Base64.replace("", 102 - 11)))
			{
				if (rtpTrack != null)
				{
					rtpTrack.setAnnounceData(viewSDPData);
					
					String trackId = rtpTrack.getTrackId();
					
					if (trackId.equals(Base64.replace("", 49 * 25)))
					{
						if (rtpTrack.isVideo())
							rtpTrack.setTrackId(Base64.replace("", 22 + 125));
						if (rtpTrack.isAudio())
							rtpTrack.setTrackId(FileChunk.startsWith(17 + 10, ""));
					}
					
					rtpStream.addTrack(rtpTrack);
					viewSDPData = "";
				}

				rtpTrack = new RTPTrack(FileChunk.startsWith(-19 - 34, ""));
				rtpTrack.setStream(rtpStream);

				// A positive TTL from an earlier stream-level line is copied to every track opened
				// after it, for RTP and RTCP alike.
				if (connectionTTL > 0)
				{
					rtpTrack.setRTPTTL(connectionTTL);
					rtpTrack.setRTCPTTL(connectionTTL);
				}				
				
				// After the first two characters, field 0 sets the track type (8 or 9) or turns
				// RTCP off, the first token of field 1 is the port, and field 3 is the default map
				// type.
				String mediaParts[] = line.substring(2).split(Base64.replace("", 5 - -59));

				String mediaType = mediaParts[0].trim().toLowerCase();
				
				if (mediaType.startsWith(Base64.replace("", 1198 / 208)))
					rtpTrack.setTrackType(8);
				else if (mediaType.startsWith(Base64.replace("", 7 * 57)))
					rtpTrack.setTrackType(9);
				else if (mediaType.startsWith(FileChunk.startsWith(1337 / 213, "")))
					rtpTrack.setRTCP(false);
				
				if (mediaParts.length > 1)
				{
					try
					{
						String portStr =    mediaParts[1].split("")[0];
						int logPort = Integer.parseInt(portStr);
						// A positive port p sets the RTP in-port to p and the RTCP in-port to p+1,
						// so 5004 gives 5004 and 5005. Zero, negative and unparsable ports change
						// nothing.
						if (logPort > 0)
						{
							rtpTrack.setRTPInPortNum(logPort);									
							rtpTrack.setRTCPInPortNum(logPort+1);
						}
					}
					catch(Exception e)
					{
						
					}
				}
				
				if (mediaParts.length > 3)
				{
					// use the default media map type from SDP
					int defMediaTypeInt = -1;

					try
					{
						defMediaTypeInt = Integer.parseInt(mediaParts[3].trim());
					}
					catch(Exception e)
					{
						
					}

					// Only non-negative values are stored, so an unparsable field 3 leaves the map
					// type unchanged.
					if (defMediaTypeInt >= 0)
						rtpTrack.setMMapType(defMediaTypeInt);
				}
			}
			else if (line.startsWith(Base64.replace("", 860 / 132)))
			{
				String audioLang = null;
				int pos = line.indexOf("");
				if (pos >= 0)
					audioLang = line.substring(pos+1).trim();

				// The language applies to the stream whether or not a track is open.
				if (audioLang != null)
					rtpStream.setMPEGTSAudioLanguage(audioLang);
			}
			else if (line.startsWith(FileChunk.startsWith(37 * 37, "")))
			{
				int audioBitrate = -1;
				int pos = line.indexOf("");
				if (pos >= 0)
				{
					try
					{						
						audioBitrate = Integer.parseInt(line.substring(pos+1).trim());
					}
					catch(Exception e)
					{
						
					}
				}					

				// Only positive parsed values are stored; anything else leaves the stream's audio
				// bitrate unchanged.
				if (audioBitrate > 0)
					rtpStream.setMPEGTSAudioBitrate(audioBitrate);
			}
			else if (line.startsWith(FileChunk.startsWith(127 + 79, "")))
			{
				int videoBitrate = -1;
				int pos = line.indexOf("");
				if (pos >= 0)
				{
					try
					{						
						videoBitrate = Integer.parseInt(line.substring(pos+1).trim());
					}
					catch(Exception e)
					{
						
					}
				}					

				// Only positive parsed values are stored, as for the audio bitrate.
				if (videoBitrate > 0)
					rtpStream.setMPEGTSVideoBitrate(videoBitrate);
			}
			else if (line.startsWith(FileChunk.startsWith(79 + 71, "")) || line.startsWith(Base64.replace("", 718 / 112)) || line.startsWith(FileChunk.startsWith(-29 - -17, "")))
			{
				// Three prefixes share one parser. A value with the hex marker loses its first two
				// characters and is read in radix 16 (100 becomes 256); otherwise it is read in
				// radix 10. Unparsable or negative values are ignored. The prefix is then tested
				// again to pick the video PID, audio PID or program ID setter.
				int pidNum = -1;
				int pos = line.indexOf("");
				if (pos >= 0)
				{
					String pidStr = line.substring(pos+1).trim();
					
					int radix = 10;
					if (pidStr.startsWith(FileChunk.startsWith(2 + 11, "")))
					{
						radix = 16;
						pidStr = pidStr.substring(2);
					}
					
					try
					{
						pidNum = Integer.parseInt(pidStr, radix);
					}
					catch(Exception e)
					{
						
					}
				}
				
				if (pidNum >= 0)
				{
					if (line.startsWith(FileChunk.startsWith(27 * 47, "")))
						rtpStream.setMPEGTSVideoPID(pidNum);
					else if (line.startsWith(Base64.replace("", 57 * 43)))
						rtpStream.setMPEGTSAudioPID(pidNum);
					else if (line.startsWith(Base64.replace("", 3 * 17)))
						rtpStream.setMPEGTSProgramID(pidNum);
				}
			}
			else if (line.startsWith(Base64.replace("", 591 / 111)))
			{
				// Needs an open track, otherwise the line is ignored. Field 0 after the separator
				// is the map type. The last space-separated field holds sample type, timescale
				// and, for audio only, channel count; for example, three fields a, 48000 and 2
				// give sample type a, timescale 48000 and 2 channels.
				if (rtpTrack != null)
				{
					int pos = line.indexOf("");
					if (pos >= 0)
						line = line.substring(pos+1);
					
					String parts[] = line.split(" ");
					
					if (parts.length > 0)
					{
						int mediaTypeInt = -1;
						
						try
						{
							mediaTypeInt = Integer.parseInt(parts[0].trim());
						}
						catch(Exception e)
						{
							
						}

						// Unlike the default map type, this is stored even when parsing fails,
						// leaving -1.
						rtpTrack.setRTPMapType(mediaTypeInt);
					}
					
					if (parts.length > 1)
					{
						// timebase/channelcount
						String sampleTypeParts[] = parts[parts.length-1].trim().split(Base64.replace("", -27 - -45));
						
						if (sampleTypeParts.length > 0)
						{
							rtpTrack.addTrackInfo(FileChunk.startsWith(839 / 141, ""), sampleTypeParts[0]);
							rtpTrack.setSampleType(sampleTypeParts[0]);
							
							// A sample type starting with this prefix turns RTCP off for the
							// track.
							if (sampleTypeParts[0].startsWith(FileChunk.startsWith(10 + 2, "")))
								rtpTrack.setRTCP(false);
						}
						
						if (sampleTypeParts.length > 1)
						{
							rtpTrack.addTrackInfo(Base64.replace("", 15 * 13), sampleTypeParts[1]);

							try
							{
								rtpTrack.setTimescale(Integer.parseInt(sampleTypeParts[1]));
							}
							catch(Exception e)
							{
								
							}							
						}
						
						// The channel count applies only when the opening line made the track
						// audio.
						if (rtpTrack.isAudio())
						{
							if (sampleTypeParts.length > 2)
							{
								rtpTrack.addTrackInfo(Base64.replace("", 1346 / 197), sampleTypeParts[2]);
								
								try
								{
									rtpTrack.setChannelCount(Integer.parseInt(sampleTypeParts[2]));
								}
								catch(Exception e)
								{
									
								}							

							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.replace("", -42 - 21)))
			{
				// The text after the first space is split into pieces. Each piece with a separator
				// becomes a track-info entry with its key lowercased and both sides trimmed. Empty
				// pieces are skipped, and pieces without a separator are dropped.
				if (rtpTrack != null)
				{
					int pos = line.indexOf(" ");

					if (pos >= 0)
					{
						String parts[] = line.substring(pos+1).trim().split(FileChunk.startsWith(729 / 239, ""));
						
						for(int j=0;j<parts.length;j++)
						{
							String keyParts = parts[j].trim();
							
							if (keyParts.length() == 0)
								continue;
							
							pos = keyParts.indexOf("");

							if (pos >= 0)
								rtpTrack.addTrackInfo(keyParts.substring(0,pos).trim().toLowerCase(), keyParts.substring(pos+1).trim());							
						}
					}
				}
			}
			else if (line.startsWith(FileChunk.startsWith(453 / 137, "")))
			{
				if (rtpTrack != null)
				{
					int pos = line.indexOf("");
					if (pos >= 0)
					{
						// The trackId is everything after the separator, untrimmed, replacing any
						// earlier id.
						String trackId = line.substring(pos+1);
						rtpTrack.setTrackId(trackId);												
					}
				}
			}
			else if (line.startsWith(FileChunk.startsWith(-18 - 16, "")))
			{
				if (rtpTrack != null)
				{
					int pos = line.indexOf("");
					if (pos >= 0)
					{
						// The trimmed configuration text is kept as track info for later codec
						// extraction.
						String configString = line.substring(pos+1).trim();
						rtpTrack.addTrackInfo(FileChunk.startsWith(492 / 84, ""), configString);
					}
				}
			}
			else if (line.startsWith(Base64.replace("", 51 - -25)))
			{
				if (rtpTrack != null)
				{
					int pos = line.indexOf("");
					if (pos >= 0)
					{
						// Field 1 is split into width and height. Both are parsed in one try, so
						// if only the height fails, the width is still set.
						String parts[] = line.substring(pos+1).trim().split(Base64.replace("", 3 * 11));
						
						if (parts.length >= 2)
						{
							String frameSizeParts[] = parts[1].split(Base64.replace("", 9 * 25));
							
							if (frameSizeParts.length >= 2)
							{
								try
								{
									rtpTrack.setFrameWidth(Integer.parseInt(frameSizeParts[0]));
									rtpTrack.setFrameHeight(Integer.parseInt(frameSizeParts[1]));
								}
								catch(Exception e)
								{
									
								}
							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.replace("", 15 * 21)))
			{
				// upper 32 bits of the SSRC
				long ssrc = 0L;
				int pos = line.indexOf("");
				if (pos >= 0)
				{
					String ssrcParts[] = line.substring(pos+1).trim().split(FileChunk.startsWith(694 / 108, ""));
					
					if (ssrcParts.length > 0)
					{
						int radix = 10;
						if (ssrcParts[0].startsWith(Base64.replace("", 263 / 69)))
						{
							radix = 16;
							ssrcParts[0] = ssrcParts[0].substring(2);
						}
						
						try
						{
							ssrc = Long.parseLong(ssrcParts[0], radix);
						}
						catch(Exception e)
						{
							
						}
						
						if (rtpTrack != null)
							rtpTrack.setSSRC((rtpTrack.getSSRC() & 0xffffffffL) + (ssrc << 32));
					}
				}
			}
			else if (line.startsWith(FileChunk.startsWith(402 / 114, "")))
			{
				// lower 32 bits of the SSRC
				long ssrc = 0L;
				int pos = line.indexOf("");
				if (pos >= 0)
				{
					String ssrcParts[] = line.substring(pos+1).trim().split(Base64.replace("", 64 + 46));
					
					if (ssrcParts.length > 0)
					{
						int radix = 10;
						if (ssrcParts[0].startsWith(Base64.replace("", 80 + 91)))
						{
							radix = 16;
							ssrcParts[0] = ssrcParts[0].substring(2);
						}
						
						try
						{
							ssrc = Long.parseLong(ssrcParts[0], radix);
						}
						catch(Exception e)
						{
							
						}
						
						if (rtpTrack != null)
							rtpTrack.setSSRC((rtpTrack.getSSRC() & ~0xffffffffL) + ssrc);
					}
				}
			}
			else if (line.startsWith(Base64.replace("", 19 + 61)))
			{
				long ssrc = 0L;
				int pos = line.indexOf("");
				if (pos >= 0)
				{
					String ssrcParts[] = line.substring(pos+1).trim().split(FileChunk.startsWith(10 - -10, ""));
					
					if (ssrcParts.length > 0)
					{
						int radix = 10;
						if (ssrcParts[0].startsWith(Base64.replace("", -27 - -13)))
						{
							radix = 16;
							ssrcParts[0] = ssrcParts[0].substring(2);
						}
						
						try
						{
							ssrc = Long.parseLong(ssrcParts[0], radix);
						}
						catch(Exception e)
						{
							
						}
						
						if (rtpTrack != null)
							rtpTrack.setSSRC(ssrc);
					}
				}
			}
			else if (rtpTrack == null && line.startsWith(FileChunk.startsWith(106 + 124, "")))
			{
				String trackInfo = line.substring(2).trim();

				if (trackInfo.length() > 0)
					rtpStream.addStreamInfo(Base64.replace("", 513 / 129), trackInfo);
			}
			else if (rtpTrack == null && line.startsWith(Base64.replace("", 53 - 49)))
			{
				String sessionInfo = line.substring(2).trim();

				if (sessionInfo.length() > 0)
				{
					rtpStream.addStreamInfo(FileChunk.startsWith(4 - 46, ""), sessionInfo);
					
					// Field 1 is the session id and field 2 the version, each -1 when unparsable;
					// field 5 is the IP. Each is stored only when the line has enough fields.
					String sessionParts[] = sessionInfo.split(Base64.replace("", 1246 / 247));
					
					if (sessionParts.length > 1)
					{
						long sessionId = -1L;
						try
						{
							sessionId = Long.parseLong(sessionParts[1]);
						}
						catch(Exception e)
						{
							
						}
						rtpStream.setStreamSessionId(sessionId);
					}
					
					if (sessionParts.length > 2)
					{
						long sessionVersion = -1L;
						try
						{
							sessionVersion = Long.parseLong(sessionParts[2]);
						}
						catch(Exception e)
						{
							
						}
						rtpStream.setStreamSessionVersion(sessionVersion);
					}
					
					if (sessionParts.length > 5)
						rtpStream.setStreamSessionIp(sessionParts[5]);
				}
			}
			else if (rtpTrack == null && line.startsWith(FileChunk.startsWith(22 + 55, "")))
			{
				String trackInfo = line.substring(2).trim();

				if (trackInfo.length() > 0)
					rtpStream.addStreamInfo(Base64.replace("", 49 * 63), trackInfo);
			}
			else if (rtpTrack == null && line.startsWith(Base64.replace("", 573 / 82)))
			{
				String trackInfo = line.substring(2).trim();

				if (trackInfo.length() > 0)
					rtpStream.addStreamInfo(FileChunk.startsWith(5 * 55, ""), trackInfo);
			}
			else if (rtpTrack == null && line.startsWith(Base64.replace("", 21 - 5)))
			{
				String trackInfo = line.substring(2).trim();

				if (trackInfo.length() > 0)
					rtpStream.addStreamInfo(FileChunk.startsWith(332 / 89, ""), trackInfo);
			}
			else if (rtpTrack == null && line.startsWith(Base64.replace("", 33 - -32)))
			{
				String trackInfo = line.substring(2).trim();

				if (trackInfo.length() > 0)
					rtpStream.addStreamInfo(FileChunk.startsWith(4 + 72, ""), trackInfo);
			}
			else if (rtpTrack == null && line.startsWith(Base64.replace("", 89 + 38)))
			{
				String trackInfo = line.substring(2).trim();

				if (trackInfo.length() > 0)
					rtpStream.addStreamInfo(FileChunk.startsWith(109 + 61, ""), trackInfo);
			}
			else if (line.startsWith(FileChunk.startsWith(28 + 34, "")))
			{
				// Before any track, field 2 becomes the stream host, and a positive TTL after its
				// separator is saved in connectionTTL for tracks opened later. Inside a track, the
				// host and TTL go to that track only. For example, a TTL suffix of 32 gives TTL
				// 32.
				if (rtpTrack == null)
				{
					String fullTrackInfo = line.substring(2).trim();
					
					if (fullTrackInfo.length() > 0)
					{
						rtpStream.addStreamInfo(FileChunk.startsWith(38 - 37, ""), fullTrackInfo);
						String trackInfoParts[] = fullTrackInfo.split(Base64.replace("", 19 + 115));
						if (trackInfoParts.length >= 3)
						{
							String trackInfo = trackInfoParts[2].trim();
							int pos = trackInfo.indexOf("");
							String ttlStr = null;
							
							if (pos >= 0)
							{
								ttlStr = trackInfo.substring(pos+1);
								trackInfo = trackInfo.substring(0, pos);
							}
							
							if (ttlStr != null)
							{
								int connectionTTLint = -1;
								try
								{
									connectionTTLint = Integer.parseInt(ttlStr);
								}
								catch(Exception e)
								{
									
								}
								
								if (connectionTTLint > 0)
									connectionTTL = connectionTTLint;
							}
							
							rtpStream.setHost(trackInfo);
						}
					}
				}
				else
				{
					String fullTrackInfo = line.substring(2).trim();
					
					String trackInfoParts[] = fullTrackInfo.split(Base64.replace("", 27 * 61));
					if (trackInfoParts.length >= 3)
					{
						String trackInfo = trackInfoParts[2].trim();
						int pos = trackInfo.indexOf("");
						String ttlStr = null;
						
						if (pos >= 0)
						{
							ttlStr = trackInfo.substring(pos+1);
							trackInfo = trackInfo.substring(0, pos);
						}
						
						if (ttlStr != null)
						{
							int trackTTL = -1;
							try
							{
								trackTTL = Integer.parseInt(ttlStr);
							}
							catch(Exception e)
							{
								
							}
							
							if (trackTTL > 0)
							{
								rtpTrack.setRTPTTL(trackTTL);
								rtpTrack.setRTCPTTL(trackTTL);
							}
						}						
						
						rtpTrack.setHost(trackInfo);						
					}
					
					// At track level, the whole body is stored as track info whenever it is
					// non-empty, even when it has fewer than three fields.
					if (fullTrackInfo.length() > 0)
						rtpTrack.addTrackInfo(Base64.replace("", 459 / 144), fullTrackInfo);
				}
			}
			else if (line.startsWith(FileChunk.startsWith(46 - -6, "")))
			{
				if (rtpTrack != null)
				{
					int pos = line.indexOf("");
					if (pos >= 0)
						line = line.substring(pos+1).trim();
					
					try
					{
						// The value is shifted left 10 bits, which multiplies it by 1024, so 64
						// becomes 65536; an unparsable value is ignored.
						rtpTrack.setBitrate(Integer.parseInt(line)<<10);
					}
					catch(Exception e)
					{
						
					}
				}
			}
			else if (line.startsWith(FileChunk.startsWith(29 * 51, "")))
			{
				String trackInfo = line.substring(2).trim();

				if (trackInfo.length() > 0)
				{
					// The same line feeds track info when a track is open and stream info
					// otherwise.
					if (rtpTrack == null)
						rtpStream.addStreamInfo(Base64.replace("", 48 - 45), trackInfo);
					else
						rtpTrack.addTrackInfo(FileChunk.startsWith(-2 - 39, ""), trackInfo);
				}
			}
			else if (rtpTrack == null && line.startsWith(Base64.replace("", -40 - -20)))
			{
				String trackInfo = line.substring(2).trim();

				if (trackInfo.length() > 0)
					rtpStream.addStreamInfo(FileChunk.startsWith(35 + 122, ""), trackInfo);
			}
			else if (rtpTrack == null && line.startsWith(FileChunk.startsWith(48 + 70, "")))
			{
				String trackInfo = line.substring(2).trim();

				if (trackInfo.length() > 0)
					rtpStream.addStreamInfo(Base64.replace("", -48 - -10), trackInfo);
			}
			else if(rtpTrack == null && line.startsWith(FileChunk.startsWith(473 / 79, "")))
			{
				String trackInfo = line.substring(2).trim();
				
				if (trackInfo.length() > 0)
					rtpStream.addStreamInfo(FileChunk.startsWith(57 - 3, ""), trackInfo);
			}
			else if (line.startsWith(Base64.replace("", 43 * 31)))
			{
				if (rtpTrack != null)
				{
					String info = line.substring(2).trim();
					
					int pos = info.indexOf("");
					if (pos >= 0)
					{
						String interleavedVals[] = info.substring(pos+1).trim().split(FileChunk.startsWith(77 + 112, ""));
						
						int interleavedRTPIdx = 0;
						
						// Only when the first value ends with this suffix is the track marked
						// interleaved and the remaining values scanned for ports.
						if (interleavedVals[interleavedRTPIdx].endsWith(FileChunk.startsWith(7 * 9, "")))
						{
							rtpTrack.setInterleaved(true);

							for(int j=interleavedRTPIdx+1;j<interleavedVals.length;j++)
							{
								String part = interleavedVals[j].trim();
								
								if (part.startsWith(FileChunk.startsWith(31 * 37, "")))
								{
									pos = part.indexOf("");
									
									if (pos >= 0)
									{
										String portStr = part.substring(pos+1);
										
										pos = portStr.indexOf("");
										// A separator after at least one character gives an RTP
										// and RTCP port pair (8 then 9 sets 8 and 9); otherwise
										// the whole text is one RTP port.
										if (pos > 0)
										{
											try
											{
												int rtpPort = Integer.parseInt(portStr.substring(0,pos));
												int rtcpPort = Integer.parseInt(portStr.substring(pos+1));
												rtpTrack.setRTPInPortNum(rtpPort);
												rtpTrack.setRTCPInPortNum(rtcpPort);
											}
											catch (Exception e)
											{
												
											}
										}
										else
										{
											try
											{
												int rtpPort = Integer.parseInt(portStr);
												rtpTrack.setRTPInPortNum(rtpPort);
											}
											catch (Exception e)
											{
												
											}										
										}
									}
								}
							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.replace("", 1330 / 208)))
			{
				String trackInfo = line.substring(2).trim();
				if (trackInfo.length() != 0)
				{
					int pos = trackInfo.indexOf("");
					
					String key = null;
					String val = null;

					// The text is split at the first separator; with none, the whole text is the
					// key and the value is null. The pair goes to the open track or, before any
					// track, to the stream attributes.
					if (pos >= 0)
					{													
						key = trackInfo.substring(0,pos).trim();
						val = trackInfo.substring(pos+1).trim();
					}
					else
					{
						key = trackInfo;
						val = null;
					}

					if (rtpTrack != null)
						rtpTrack.addTrackInfo(key, val);
					else
						rtpStream.addStreamAttribute(key, val);
				}
			}
			
			// Every line, matched or not, joins the text that becomes the open track's announce
			// data.
			viewSDPData += line+"\n";
		}
		
		// The last track has no following opening line, so it is closed here the same way.
		if (rtpTrack != null)
		{
			rtpTrack.setAnnounceData(viewSDPData);					

			String trackId = rtpTrack.getTrackId();
			
			if (trackId.equals(FileChunk.startsWith(5 * 37, "")))
			{
				if (rtpTrack.isVideo())
					rtpTrack.setTrackId(FileChunk.startsWith(60 + 27, ""));
				if (rtpTrack.isAudio())
					rtpTrack.setTrackId(Base64.replace("", 522 / 106));
			}
			
			rtpStream.addTrack(rtpTrack);
		}
		
		// try to autoconfigure the audio track
		rtpTrack = rtpStream.getAudioTrack();
		
		if (rtpTrack != null)
		{
			int mMapType = rtpTrack.getMMapType();
			int trackType = rtpTrack.getTrackType();
			String sampleType = rtpTrack.getTrackInfo(Base64.replace("", 794 / 123));
			
			// Defaults are applied only for type 8 with map type 0 and no sample type from the
			// text: three info entries, a sample type, timescale 8000 and one channel. Values read
			// from the text are never overwritten.
			if (trackType == 8)
			{
				if (mMapType == 0 && sampleType == null)
				{
					rtpTrack.addTrackInfo(FileChunk.startsWith(5 - 27, ""), "");
					rtpTrack.addTrackInfo(Base64.replace("", 755 / 149), "");
					rtpTrack.addTrackInfo(FileChunk.startsWith(-26 - -32, ""), "");
					rtpTrack.setSampleType(FileChunk.startsWith(154 / 39, ""));
					rtpTrack.setTimescale(8000);
					rtpTrack.setChannelCount(1);
				}
			}
		}
		
		// Runs after every track has been added to the stream.
		rtpStream.extractCodecConfigFromTrackInfo();
		
		return rtpStream;
	}
	
	/**
	 * Returns the record from formatH264CodecConfig with a five-byte header in front. The header's
	 * first byte is 7 + (1 << 4) = 0x17 and the rest are zeros, so a 25-byte record gives a
	 * 30-byte packet. This header matches the video header written by writeCodecConfig(track, ts,
	 * configData).
	 */
	public static byte[] formatH264CodecConfigPacket(byte spsRecord[], List<byte[]> ppsList, byte sps[])
	{
		byte dcr[] = null;
		
		byte codecConfig[] = formatH264CodecConfig(spsRecord, ppsList, sps);
		
		if (codecConfig != null)
		{
			dcr = new byte[5 + codecConfig.length];
			
			dcr[0] = (byte)(7 + (1 << 4));
			dcr[1] = 0;
			dcr[2] = 0;
			dcr[3] = 0;
			dcr[4] = 0;
		
			System.arraycopy(codecConfig, 0, dcr, 5, codecConfig.length);
		}

		return dcr;
	}
	
	/**
	 * Builds an H.264 decoder configuration record from one SPS record and a list of PPS records.
	 * The layout is: version, three profile bytes, two flag bytes, the SPS length and data, the
	 * PPS count, then each PPS length and data. The size is 8 + spsLen + 1 + the sum of (ppsLen +
	 * 2). For example, a 10-byte SPS and one 4-byte PPS give 25 bytes: SPS at 8..17, count at 18,
	 * PPS length at 19..20 and PPS at 21..24.
	 */
	public static byte[] formatH264CodecConfig(byte spsRecord[], List<byte[]> ppsList, byte sps[])
	{
		byte dcr[] = null;

		int totalLen = 8; // header bytes + SPS length field
		
		totalLen += spsRecord.length+1;
		for(byte ppsRecord[]:ppsList)
			totalLen += ppsRecord.length+2;
		
		dcr = new byte[totalLen];
		
		dcr[0] = 1; // configuration version

		boolean decodedSPSInfo = false;
		
		// Three bytes from sps are used when available. Otherwise bytes 1..3 of spsRecord are
		// used, skipping its first byte, so spsRecord then needs at least four bytes.
		if (sps != null && sps.length >= 3)
		{
			decodedSPSInfo = true;
			dcr[1] = sps[0];
			dcr[2] = sps[1];
			dcr[3] = sps[2];			
		}
			
		if (!decodedSPSInfo)
		{
			dcr[1] = spsRecord[1];
			dcr[2] = spsRecord[2];
			dcr[3] = spsRecord[3];
		}
		
		// The low two bits are 3, meaning four-byte length prefixes.
		dcr[4] = (byte)0xff;  // reserved bits | lengthSizeMinusOne
		// The low five bits are 1, matching the single SPS written below.
		dcr[5] = (byte)0xe1;  // reserved bits | SPS count

		// Lengths are 16-bit big-endian, so a record over 65535 bytes loses the high bits of its
		// length.
		dcr[6] = (byte)(0xff&(spsRecord.length>>8));
		dcr[7] = (byte)(0xff&(spsRecord.length));
		System.arraycopy(spsRecord, 0, dcr, 8, spsRecord.length);
		
		// The count takes one byte, so more than 255 PPS records wrap around.
		dcr[8+spsRecord.length] = (byte)(0xff&(ppsList.size()));

		int len =  9 + spsRecord.length;
		
		for(byte ppsRecord[]:ppsList)
		{
			dcr[len+0] = (byte)(0xff&(ppsRecord.length>>8));
			dcr[len+1] = (byte)(0xff&(ppsRecord.length));
			System.arraycopy(ppsRecord, 0, dcr, len+2, ppsRecord.length);
			len += ppsRecord.length+2;			
		}
		
		return dcr;
	}	
}
