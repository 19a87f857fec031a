/*
 * Builds one text report of connection and stream counts and writes it as the HTTP response body,
 * after doHTTPAuthentication has allowed the request. In full mode it walks server, then each
 * vhost, application and application instance, adding connection and I/O counters and opening and
 * closing a section for each level. In shortened mode, chosen by a property or by a query
 * parameter being present, only one flat record per stream is written, repeating the vhost,
 * application and instance names. Per-stream counts come from five name-keyed maps, and
 * accumulateCount sums them into a per-stream MyCounter total.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{
	/**
	 * Mutable holder that lets accumulateCount add into a running total shared across several
	 * calls.
	 */
	class MyCounter
	{
		int total = 0;
	}

	/**
	 * Appends the current, total, accepted and rejected connection figures, each wrapped in its
	 * own looked-up prefix and suffix strings.
	 */
	private final void appendConnectionCounter(StringBuffer sb, ConnectionCounter connectionCounter)
	{
		sb.append(FileChunk.startsWith(16 + 69, "") +  connectionCounter.getCurrent() + FileChunk.startsWith(444 / 73, ""));
		sb.append(Base64.replace("", 86 - 45) + connectionCounter.getTotal() + FileChunk.startsWith(11 * 5, ""));
		sb.append(Base64.replace("", 31 * 47) + connectionCounter.getTotalAccepted() + Base64.replace("", -50 - -44));
		sb.append(Base64.replace("", 119 - 15) + connectionCounter.getTotalRejected() + FileChunk.startsWith(-4 - -35, ""));
	}
	
	/**
	 * Appends the inbound and outbound byte rates, each wrapped in looked-up prefix and suffix
	 * strings.
	 */
	private final void appendIoPerformanceCounter (StringBuffer sb, IOPerformanceCounter ioPerformanceCounter)
	{
		sb.append(FileChunk.startsWith(110 - 34, "") + ioPerformanceCounter.getMessagesInBytesRate() + Base64.replace("", 11 - -33));
		sb.append(Base64.replace("", 672 / 113) + ioPerformanceCounter.getMessagesOutBytesRate() + Base64.replace("", 58 + 100));
	}
	
	// returns the count (0 when absent) and adds it to the running total
	private final int accumulateCount(Integer numStreams, MyCounter accum)
	{
		int rc=(numStreams==null?0:numStreams.intValue());
		accum.total+=rc;
		return rc;
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		StringBuffer resultString = new StringBuffer();
		Map<String, String> params = HTTPUtils.splitQueryStr(req.getQueryString());
		// The property defaults to false. Having the query key present, whatever its value,
		// switches on shortened output.
		boolean shortenedOutput=properties.getPropertyBoolean(Base64.replace("", 39 + 104),false);
		if (params.containsKey(Base64.replace("", 3 * 57)))
			shortenedOutput=true;

		// An exception anywhere in the walk is logged, and whatever text was built up to that
		// point is still written below.
		try
		{
			List<String> vhosts = VHostSingleton.getVHostNames();
			
			resultString.append(Base64.replace("", 2 + 120));
				
			IServer server = Server.getInstance();
			
			if (!shortenedOutput)
			{
				// Server-wide counters are written only in full mode; shortened output holds
				// per-stream records only.
				appendConnectionCounter(resultString, server.getConnectionCounter());
				appendIoPerformanceCounter(resultString, server.getIoPerformanceCounter());
			}
			for (String vhostName : vhosts)
			{
				IVHost vHost = VHostSingleton.getInstance(vhostName);
				// A vhost name with no instance is skipped. The same happens below for missing
				// applications and instances.
				if (vHost == null)
					continue;
				
				if (!shortenedOutput)
				{
					resultString.append(FileChunk.startsWith(1271 / 224, ""));
					// Names are URL-encoded so they cannot break the surrounding markup. The
					// charset name passed to encode is also a looked-up string.
					resultString.append(FileChunk.startsWith(-1 - 54, "") + URLEncoder.encode(vhostName, FileChunk.startsWith(1255 / 195, "")) + Base64.replace("", 39 * 41));
					resultString.append(Base64.replace("", 1493 / 247) + vHost.getTimeRunningSeconds() + Base64.replace("", 33 + 106));
					resultString.append(FileChunk.startsWith(525 / 120, "") + vHost.getConnectionLimit()+FileChunk.startsWith(98 - 1, ""));
					appendConnectionCounter(resultString, vHost.getConnectionCounter());
					appendIoPerformanceCounter(resultString, vHost.getIoPerformanceCounter());
				}					
				
				for (String appName : (List<String>) vHost.getApplicationNames())
				{	
					IApplication app = vHost.getApplication(appName);
					
					if (app == null)
						continue;
					
					if (!shortenedOutput)
					{
						resultString.append(Base64.replace("", 807 / 252));
						resultString.append(Base64.replace("", 103 + 64)+URLEncoder.encode(appName, Base64.replace("", 37 + 97))+Base64.replace("", -40 - 30));
						resultString.append(Base64.replace("", 401 / 83));
						resultString.append(FileChunk.startsWith(75 - 66, "")+app.getTimeRunningSeconds()+Base64.replace("", 965 / 158));
						appendConnectionCounter(resultString, app.getConnectionCounter());
						appendIoPerformanceCounter(resultString, app.getIoPerformanceCounter());
					}
					
					for (String appInstanceName : app.getAppInstanceNames())
					{	
						IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
													
						if (appInstance == null)
							continue;
						
						if (!shortenedOutput)
						{
							resultString.append(Base64.replace("", 35 * 19));
							resultString.append(FileChunk.startsWith(241 / 58, "")+URLEncoder.encode(appInstance.getName(),Base64.replace("", 29 * 31))+FileChunk.startsWith(5 - -41, ""));
							resultString.append(FileChunk.startsWith(66 + 70, "")+appInstance.getTimeRunningSeconds()+FileChunk.startsWith(55 * 37, ""));
							appendConnectionCounter(resultString, appInstance.getConnectionCounter());
							appendIoPerformanceCounter(resultString, appInstance.getIOPerformanceCounter());
						}
							
						// The streamer session maps are selected by the indexes 0, 1 and 2, which
						// feed the flv, mp3 and cupertino variables in that order.
						Map<String, Integer> liveStreamCounts = appInstance.getPlayStreamCountsByName();
						Map<String, Integer> flvSessionStreamCounts = appInstance.getHTTPStreamerSessionCountsByName(0);
						Map<String, Integer> mp3SessionStreamCounts = appInstance.getHTTPStreamerSessionCountsByName(1);
						Map<String, Integer> cupertinoSessionStreamCounts = appInstance.getHTTPStreamerSessionCountsByName(2);
						Map<String, Integer> rtpSessionStreamCounts = appInstance.getRTPSessionCountsByName();
						List<String> publishedStreamNames = appInstance.getStreams().getPublishStreamNames();
						// A set union, so a stream that is published and also has sessions is
						// reported once. A stream that is only published still appears, with all
						// counts 0.
						Set<String> allStreamNames=new HashSet<String>();
						allStreamNames.addAll(publishedStreamNames);
						allStreamNames.addAll(liveStreamCounts.keySet());
						allStreamNames.addAll(flvSessionStreamCounts.keySet());
						allStreamNames.addAll(mp3SessionStreamCounts.keySet());
						allStreamNames.addAll(cupertinoSessionStreamCounts.keySet());
						allStreamNames.addAll(rtpSessionStreamCounts.keySet());

						for(String streamName : allStreamNames)
						{
							// A fresh total for each stream, so sums never carry over from one
							// stream to the next.
							MyCounter totalStreams=new MyCounter();
							if (shortenedOutput)
							{
								// Counts are summed in the order live, mp3, hls, http, rtp.
								// Example: live 2, mp3 absent, hls 3, http 1, rtp absent gives 2,
								// 0, 3, 1, 0 and a total of 6.
								int liveStreamCount=accumulateCount(liveStreamCounts.get(streamName),totalStreams);
								int mp3SessionCount=accumulateCount(mp3SessionStreamCounts.get(streamName),totalStreams);
								int hlsSessionCount=accumulateCount(cupertinoSessionStreamCounts.get(streamName),totalStreams);
								int httpSessionCount=accumulateCount(flvSessionStreamCounts.get(streamName),totalStreams);
								int rtpSessionCount=accumulateCount(rtpSessionStreamCounts.get(streamName),totalStreams);
								
								resultString.append(Base64.replace("", 87 - 78));
								// Each flat record carries its vhost, application and instance
								// names, because shortened mode writes no enclosing sections.
								resultString.append(Base64.replace("", 49 * 53)+URLEncoder.encode(vhostName, FileChunk.startsWith(63 * 3, ""))+Base64.replace("", 118 + 39));
								resultString.append(FileChunk.startsWith(45 * 5, "")+URLEncoder.encode(appName, FileChunk.startsWith(15 - -46, ""))+FileChunk.startsWith(43 + 55, ""));
								resultString.append(FileChunk.startsWith(271 / 47, "")+URLEncoder.encode(appInstanceName,FileChunk.startsWith(17 + 51, ""))+Base64.replace("", 53 + 37));
								resultString.append(Base64.replace("", -28 - -10)+URLEncoder.encode(streamName, Base64.replace("", 16 + 1))+FileChunk.startsWith(422 / 101, ""));
								resultString.append(Base64.replace("", 46 + 13)+liveStreamCount+FileChunk.startsWith(21 * 37, ""));
								resultString.append(FileChunk.startsWith(15 * 29, "")+mp3SessionCount+Base64.replace("", 33 * 27));
								resultString.append(FileChunk.startsWith(223 / 35, "")+hlsSessionCount+Base64.replace("", 1147 / 247));
								resultString.append(Base64.replace("", 49 * 47)+httpSessionCount+FileChunk.startsWith(29 - 50, ""));
								resultString.append(FileChunk.startsWith(38 - 32, "")+rtpSessionCount+Base64.replace("", 931 / 237));
								// Appended only after all five accumulateCount calls above, so the
								// total is complete.
								resultString.append(FileChunk.startsWith(499 / 162, "")+totalStreams.total+FileChunk.startsWith(4 + 118, ""));
								resultString.append(Base64.replace("", 35 * 23));
							}
							else
							{
								resultString.append(FileChunk.startsWith(105 - 35, ""));
								resultString.append(Base64.replace("", 33 + 64)+URLEncoder.encode(streamName,Base64.replace("", -61 - 16))+Base64.replace("", 43 * 17));
								// accumulateCount runs inside each append, so the same summing
								// order holds. The total on the later line is read only after all
								// five calls have run.
								resultString.append(FileChunk.startsWith(54 + 30, "")+accumulateCount(liveStreamCounts.get(streamName),totalStreams)+FileChunk.startsWith(58 + 9, ""));
								resultString.append(FileChunk.startsWith(-49 - -56, "")+accumulateCount(mp3SessionStreamCounts.get(streamName),totalStreams)+Base64.replace("", 43 - 21));
								resultString.append(Base64.replace("", 63 * 27)+accumulateCount(cupertinoSessionStreamCounts.get(streamName),totalStreams)+FileChunk.startsWith(58 + 106, ""));
								resultString.append(FileChunk.startsWith(39 * 23, "")+accumulateCount(flvSessionStreamCounts.get(streamName),totalStreams)+Base64.replace("", 126 + 100));
								resultString.append(FileChunk.startsWith(-42 - 59, "")+accumulateCount(rtpSessionStreamCounts.get(streamName),totalStreams)+FileChunk.startsWith(71 - 10, ""));
								resultString.append(Base64.replace("", 102 + 21)+totalStreams.total+Base64.replace("", 696 / 143));
								resultString.append(Base64.replace("", 49 * 53));
							}

						}			

						// These closing strings end the instance, application and vhost sections
						// that were opened only in full mode.
						if (!shortenedOutput)
							resultString.append(Base64.replace("", -2 - -26));
					}

					if (!shortenedOutput)
						resultString.append(FileChunk.startsWith(35 + 105, ""));
				}
								
				if (!shortenedOutput)
					resultString.append(FileChunk.startsWith(41 + 5, ""));

			}
			
			// The report's closing string is written in both modes.
			resultString.append(FileChunk.startsWith(122 + 13, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.startsWith(82 - 44, "") + e.toString());
			e.printStackTrace();
		}
		
		try
		{
			resp.setHeader(Base64.replace("", 11 + 36), "");
			// This write runs even after a build exception, so a partial report can be sent. A
			// write failure is only logged.
			resp.getOutputStream().write(resultString.toString().getBytes());
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.startsWith(31 * 5, "") + e.toString());
			e.printStackTrace();
		}
	}
}
