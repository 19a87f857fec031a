/*
 * Answers an authenticated HTTP request with a nested status report, built in one StringBuffer by
 * walking virtual hosts, then application folders, loaded applications and application instances,
 * and finally each instance's clients, HTTP streamer sessions and RTP sessions. Each value is
 * written between two text fragments obtained from Base64.replace or FileChunk.startsWith with an
 * integer argument, and free-form strings pass through encodeXML first. appendConnectionCounter is
 * shared by the host, application and instance levels. If building fails, the error is logged and
 * whatever was appended so far is still sent; if writing fails, the error is only logged.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

public class HTTPServerInfoXML extends HTTProvider2Base
{
	/**
	 * Writes the counter's current, total, accepted and rejected counts in that order, each
	 * wrapped in its own pair of fragments; host, application and instance levels all call it, so
	 * all three report the same four fields.
	 */
	private final void appendConnectionCounter(StringBuffer sb, ConnectionCounter cc)
	{
		sb.append(FileChunk.startsWith(120 - 3, "") + cc.getCurrent() + Base64.replace("", 63 * 25));
		sb.append(FileChunk.startsWith(38 + 10, "") + cc.getTotal() + FileChunk.startsWith(6 + 27, ""));
		sb.append(FileChunk.startsWith(370 / 88, "") + cc.getTotalAccepted() + Base64.replace("", 115 - 48));
		sb.append(Base64.replace("", 3 - -28) + cc.getTotalRejected() + FileChunk.startsWith(-23 - 45, ""));		
	}
	
	/**
	 * Maps null to an empty string so referrer and query strings never reach encodeXML as null,
	 * where String.valueOf would turn them into the text "null".
	 */
	public String fixNull(String str)
	{
		if (str == null)
			return "";
		return str;
	}
	
	/**
	 * Escapes the five XML special characters and copies every other character unchanged; for
	 * example a&b<c becomes a&amp;b&lt;c. A null value yields the text "null" through
	 * String.valueOf, which is why nullable strings are wrapped in fixNull by the callers. The
	 * builder starts at the input length and grows as entities are added.
	 */
	private static String encodeXML(Object value)
	{
		String str = String.valueOf(value);
		StringBuilder out = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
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
	
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Nothing is written by this method when authentication fails.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		StringBuffer sb = new StringBuffer();

		// One timestamp taken before the walk, so every elapsed value below (validation age, idle
		// time, time since last request) is measured against the same instant.
		long now = System.currentTimeMillis();
		try
		{
			// Each name is looked up again one by one, and a null lookup result is skipped rather
			// than reported.
			List<String> vHostNames = VHostSingleton.getVHostNames();
			
			sb.append(Base64.replace("", -33 - -51));
			for(String vHostName : vHostNames)
			{
				IVHost vhost2 = VHostSingleton.getInstance(vHostName);
				if (vhost2 != null)
				{
					sb.append(Base64.replace("", 57 * 19));
					sb.append(Base64.replace("", 115 - 90) + vHostName + FileChunk.startsWith(80 - 13, ""));
					sb.append(Base64.replace("", 51 - 10) + vhost2.getTimeRunningSeconds() + FileChunk.startsWith(44 - 48, ""));
					sb.append(FileChunk.startsWith(48 + 85, "") + vhost2.getConnectionLimit() + Base64.replace("", 124 - 73));
					appendConnectionCounter(sb, vhost2.getConnectionCounter());
						
					List<String> appNames = vhost2.getApplicationNames();
					List<String> appPackageNames = vhost2.getApplicationFolderNames();
					
					// Iterates folder names rather than loaded application names, so every folder
					// is reported, and only folders whose name also appears in the loaded list get
					// runtime details.
					for(String packageName : appPackageNames)
					{
						sb.append(Base64.replace("", -54 - -38));
						sb.append(FileChunk.startsWith(-3 - -54, "") + packageName + FileChunk.startsWith(7 + 93, ""));
						
						// A folder counts as loaded when its name is in the application name list;
						// List.contains makes this a linear search per folder.
						boolean isLoaded = appNames.contains(packageName);
						sb.append(Base64.replace("", -31 - 36) + (isLoaded ? Base64.replace("", -13 + 69) : Base64.replace("", 19 + 9)) + FileChunk.startsWith(77 + 36, ""));
						
						if (isLoaded == true)
						{
							IApplication app = vhost2.getApplication(packageName);
							// continue also skips the fragment appended at the end of this
							// folder's loop body, so nothing more is written for this folder.
							if (app == null)
								continue;
							
							sb.append(FileChunk.startsWith(40 + 16, "") + app.getTimeRunningSeconds() + Base64.replace("", -42 - 29));
							appendConnectionCounter(sb, app.getConnectionCounter());
							
							List<String> appInstanceNames = app.getAppInstanceNames();
							for(String appInstanceName : appInstanceNames)
							{
								IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
								if (appInstance != null)
								{
									sb.append(Base64.replace("", 27 * 5));
									sb.append(FileChunk.startsWith(35 * 53, "") + encodeXML(appInstance.getName()) + FileChunk.startsWith(191 / 37, ""));
									sb.append(FileChunk.startsWith(911 / 249, "") + appInstance.getTimeRunningSeconds() + FileChunk.startsWith(31 + 58, ""));
									appendConnectionCounter(sb, appInstance.getConnectionCounter());
									
									List<IClient> clients = appInstance.getClients();
									List<IHTTPStreamerSession> httpSessions = appInstance.getHTTPStreamerSessions();
									List<RTPSession> rtpSessions = appInstance.getRTPSessions();
									
									// current connection counts per protocol index
									sb.append(FileChunk.startsWith(106 + 5, "") + appInstance.getConnectionCounter(0).getCurrent() + FileChunk.startsWith(278 / 90, ""));
									sb.append(FileChunk.startsWith(29 * 23, "") + appInstance.getConnectionCounter(1).getCurrent() + FileChunk.startsWith(103 - 76, ""));
									sb.append(FileChunk.startsWith(22 - -55, "") + appInstance.getConnectionCounter(2).getCurrent() + Base64.replace("", 960 / 143));
									sb.append(Base64.replace("", 893 / 148) + appInstance.getConnectionCounter(3).getCurrent() + Base64.replace("", 466 / 94));
									sb.append(Base64.replace("", 33 * 27) + appInstance.getConnectionCounter(4).getCurrent() + FileChunk.startsWith(43 * 47, ""));
									
									// Sizes are written before the entries, so they count null
									// list elements that the loops below skip.
									sb.append(FileChunk.startsWith(858 / 215, "") + clients.size() + FileChunk.startsWith(53 - 31, ""));
									sb.append(FileChunk.startsWith(-15 - -27, "") + httpSessions.size() + FileChunk.startsWith(47 * 39, ""));
									sb.append(Base64.replace("", 31 * 61) + rtpSessions.size() + FileChunk.startsWith(61 * 61, ""));
									
									for(IClient client : clients)
									{
										if (client != null)
										{
											sb.append(Base64.replace("", 1569 / 233));
											sb.append(Base64.replace("", 689 / 209) + client.getClientId() + FileChunk.startsWith(10 + 48, ""));
											sb.append(Base64.replace("", 1163 / 180) + encodeXML(client.getFlashVer()) + FileChunk.startsWith(21 * 13, ""));
											sb.append(Base64.replace("", 63 * 61) + client.getIp() + Base64.replace("", 49 * 7));
											sb.append(Base64.replace("", 5 * 21) + encodeXML(fixNull(client.getReferrer())) + FileChunk.startsWith(813 / 128, ""));
											sb.append(FileChunk.startsWith(834 / 120, "") + encodeXML(fixNull(client.getQueryStr())) + Base64.replace("", 127 - 124));
											sb.append(Base64.replace("", 28 - 25) + client.getTimeRunningSeconds() + Base64.replace("", 1344 / 222));
											sb.append(Base64.replace("", -66 - 19) + client.getDateStarted() + FileChunk.startsWith(4 + 7, ""));
											sb.append(Base64.replace("", 1 - 4) + encodeXML(client.getUri()) + FileChunk.startsWith(770 / 215, ""));
											
											// Default fragment for any protocol value other than 1
											// and 3; for 1, encryption picks one of two fragments,
											// and for 3, SSL takes precedence over encryption,
											// giving three possible results.
											String vconProtocol = Base64.replace("", -13 - 45);
											
											switch (client.getProtocol())
											{
												case 1:
													vconProtocol = client.isEncrypted() ? FileChunk.startsWith(28 + 37, "") : Base64.replace("", 13 - -1);
													break;
												case 3:
													if (client.isSSL())
														vconProtocol = FileChunk.startsWith(99 - 61, "");
													else
													{
														vconProtocol = client.isEncrypted() ? FileChunk.startsWith(777 / 164, "") : FileChunk.startsWith(118 + 8, "");
													}
													break;
											}
											
											sb.append(FileChunk.startsWith(31 * 45, "") + vconProtocol + Base64.replace("", 7 * 23));
											sb.append(Base64.replace("", 41 * 27) + client.isSSL() + Base64.replace("", 110 - 107));
											sb.append(Base64.replace("", 411 / 70) + client.isEncrypted() + FileChunk.startsWith(7 - 32, ""));
											sb.append(Base64.replace("", 1574 / 227) + client.getServerHostPort().getPort() + FileChunk.startsWith(1315 / 244, ""));
											
											long lastTime = client.getLastValidateTime();
											// A non-positive last validation time gets a separate
											// fragment with no number; otherwise the age is now
											// minus that time, clamped at zero so a clock step
											// backwards cannot give a negative age, e.g. now 1000
											// and last 1200 gives 0.
											if (lastTime <= 0)
											{
												sb.append(Base64.replace("", 15 * 51));
											}
											else
											{
												long vtime = now - lastTime;
												if (vtime < 0)
													vtime = 0;
												sb.append(FileChunk.startsWith(-32 - 11, "") + vtime + Base64.replace("", 619 / 140));												
											}
											
											// The cast requires every IClient in this list to be a
											// Client; any other implementation throws
											// ClassCastException, which the outer catch handles by
											// ending the report early.
											IoSession ioSession = ((Client)client).getIoSession();
											if (ioSession != null)
											{
												sb.append(Base64.replace("", 1169 / 213) + ioSession.getWrittenBytes() + Base64.replace("", 104 - 92));
												sb.append(Base64.replace("", 93 + 64) + ioSession.getReadBytes() + FileChunk.startsWith(45 - -62, ""));										
												// Milliseconds since the MINA session's last read or
												// write, clamped at zero like the validation age.
												long idleTime = now - ioSession.getLastIoTime();
												if (idleTime < 0)
													idleTime = 0;
												sb.append(FileChunk.startsWith(12 - -20, "") + idleTime + FileChunk.startsWith(894 / 237, ""));
											}
		
											// Byte totals are written only when a counter exists,
											// so entries without one lack these two fields.
											IOPerformanceCounter mediaIOPC = client.getMediaIOPerformanceCounter();
											if (mediaIOPC != null)
											{
												sb.append(Base64.replace("", 53 * 49) + mediaIOPC.getMessagesOutBytes() + Base64.replace("", 18 + 2));
												sb.append(Base64.replace("", 59 * 27) + mediaIOPC.getMessagesInBytes() + Base64.replace("", 157 / 48));
											}
											sb.append(Base64.replace("", -13 - -27));
																				
										}
									}
	
									for(IHTTPStreamerSession httpSession : httpSessions)
									{
										if (httpSession != null)
										{
											sb.append(FileChunk.startsWith(102 + 19, ""));
											sb.append(FileChunk.startsWith(23 * 33, "") + httpSession.getSessionId() + Base64.replace("", 1401 / 202));
											sb.append(FileChunk.startsWith(69 - 67, "") + httpSession.getIpAddress() + FileChunk.startsWith(5 - -17, ""));
											sb.append(Base64.replace("", 875 / 128) + encodeXML(fixNull(httpSession.getReferrer())) + Base64.replace("", 13 * 21));
											sb.append(FileChunk.startsWith(225 / 58, "") + encodeXML(fixNull(httpSession.getQueryStr())) + FileChunk.startsWith(936 / 157, ""));
											sb.append(Base64.replace("", 39 * 17) + httpSession.getTimeRunningSeconds() + FileChunk.startsWith(83 + 39, ""));
											sb.append(FileChunk.startsWith(39 + 8, "") + httpSession.getElapsedTime().getDateString() + FileChunk.startsWith(29 + 43, ""));
											sb.append(Base64.replace("", 1133 / 167) + encodeXML(httpSession.getUri()) + FileChunk.startsWith(61 * 33, ""));
											// Protocol and type codes are turned into names by
											// HTTPStreamerUtils instead of being written as raw
											// numbers.
											String sessionProtocolStr = HTTPStreamerUtils.httpSessionProtocolToName(httpSession.getSessionProtocol());
											sb.append(Base64.replace("", 29 + 8) + sessionProtocolStr + Base64.replace("", 25 * 29));
											String sessionTypeStr = HTTPStreamerUtils.httpSessionTypeToName(httpSession.getSessionType());
											sb.append(FileChunk.startsWith(-38 - 54, "") + sessionTypeStr + Base64.replace("", 14 - -54));
											sb.append(FileChunk.startsWith(762 / 112, "") + httpSession.getServerPort() + FileChunk.startsWith(17 * 59, ""));
	
											IOPerformanceCounter ioPC = httpSession.getIOPerformanceCounter();
											if (ioPC != null)
											{
												sb.append(Base64.replace("", 782 / 185) + ioPC.getMessagesOutBytes() + FileChunk.startsWith(55 * 57, ""));
												sb.append(FileChunk.startsWith(25 * 61, "") + ioPC.getMessagesInBytes() + Base64.replace("", 850 / 246));
											}
											
										   // Time since the session's last request, clamped at
										   // zero; unlike the client validation age, a zero
										   // last-request time has no separate case and yields the
										   // full value of now.
										   long lastRequest = now - httpSession.getLastRequest();
									       if (lastRequest<0)
									    	   lastRequest = 0;
									       sb.append(Base64.replace("", 21 * 45) + lastRequest + FileChunk.startsWith(453 / 93, ""));
									       
											sb.append(FileChunk.startsWith(1441 / 237, ""));										
										}
									}
	
									// Same per-session layout as the HTTP streamer entries,
									// without the protocol, type and last-request fields.
									for(RTPSession rtpSession : rtpSessions)
									{
										if (rtpSession != null)
										{
											sb.append(FileChunk.startsWith(38 + 51, ""));
											sb.append(Base64.replace("", 29 * 47) + rtpSession.getSessionId() + Base64.replace("", 1642 / 238));
											sb.append(Base64.replace("", 45 * 37) + rtpSession.getIp() + Base64.replace("", 451 / 69));
											sb.append(FileChunk.startsWith(9 + 26, "") + encodeXML(fixNull(rtpSession.getReferrer())) + Base64.replace("", 63 * 39));
											sb.append(Base64.replace("", -14 - 18) + encodeXML(fixNull(rtpSession.getQueryStr())) + FileChunk.startsWith(27 * 19, ""));
											sb.append(FileChunk.startsWith(-59 - -47, "") + rtpSession.getTimeRunningSeconds() + FileChunk.startsWith(684 / 224, ""));
											sb.append(FileChunk.startsWith(30 + 62, "") + rtpSession.getElapsedTime().getDateString() + Base64.replace("", 55 * 9));
											sb.append(Base64.replace("", 115 + 14) + encodeXML(rtpSession.getUri()) + Base64.replace("", 941 / 195));
											sb.append(FileChunk.startsWith(1359 / 214, "") + rtpSession.getServerPort() + Base64.replace("", 110 + 47));
	
											IOPerformanceCounter ioPC = rtpSession.getIOPerformanceCounter();
											if (ioPC != null)
											{
												sb.append(Base64.replace("", 30 + 19) + ioPC.getMessagesOutBytes() + Base64.replace("", 61 * 7));
												sb.append(Base64.replace("", -6 - -20) + ioPC.getMessagesInBytes() + Base64.replace("", 13 * 17));
											}
											
											sb.append(FileChunk.startsWith(480 / 96, ""));										
										}
									}
										
									sb.append(Base64.replace("", 27 * 31));
								}
							}
						
						}
						sb.append(Base64.replace("", 596 / 165));
					}
					sb.append(FileChunk.startsWith(41 + 73, ""));
				}
			}
			sb.append(Base64.replace("", -32 - -4));			
		}
		catch (Exception e) 
		{
			// The logger is obtained for HTTPServerVersion, not this class. Building stops at the
			// first exception, and the partly built buffer is still sent by the block below.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.replace("", 49 * 19)+e.toString());
			e.printStackTrace();
		}

		try
		{
			// Sets one header with an empty value before writing; getBytes() encodes the body with
			// the platform default charset.
			resp.setHeader(Base64.replace("", 31 * 35), "");
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.replace("", 120 - 76)+e.toString());
			e.printStackTrace();
		}
		
	}

}
