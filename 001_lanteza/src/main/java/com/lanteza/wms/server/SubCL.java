/*
 * Runs a licence and usage check against a list of remote hosts and keeps local state for checks
 * that cannot reach any host. cs is the entry point: it verifies the caller's check bytes, gathers
 * host identity (sorted hardware addresses, serial number, server and session GUIDs) into fields,
 * then calls checkHosts. checkHosts runs a four-step HTTP exchange (handshake, key exchange,
 * validation, report upload) against each host in turn, with a fresh SubSes per attempt. Reports
 * that cannot be sent are RC4-encrypted into a state file under the server home and resent on a
 * later successful contact. After cs succeeds, pg starts a daemon MR thread to rerun checkHosts
 * once checkInterval has passed, using lastRunTime, checkRunning and checkThread, which are
 * guarded by this object's monitor.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * One instance carries the identity fields that collectHostInfo fills and that checkHosts and
 * checkHost copy into every SubSes they create, so cs must run before pg can do useful work: until
 * cs succeeds, lastRunTime keeps its -1 marker and pg schedules nothing.
 */
public class SubCL 
{
	/**
	 * Milliseconds passed to HttpURLConnection.setConnectTimeout for every request, so 8000 allows
	 * eight seconds to connect; it does not bound how long reading the response may take.
	 */
	private int connectTimeout = 8000;
	/**
	 * These four identity values stay null until collectHostInfo assigns them, and checkHost
	 * copies them into each new SubSes before the handshake starts.
	 */
	private String wowzaProVersion = null;
	private String macAddress = null;
	private String serialNumber = null;
	private String serverGUID = null;
	private String sessionGUID = null;
	/**
	 * -1 marks "no successful check yet"; pg ignores calls while it holds that value, and cs
	 * replaces it with the current time after a check passes.
	 */
	private long lastRunTime = -1;
	/**
	 * True while an MR thread is running checkHosts; pg sets it and MR.run clears it, both while
	 * holding this object's lock, so no second thread starts while one is still working.
	 */
	private boolean checkRunning = false;
	/**
	 * Written into every system report and incremented once per completed buildSystemReport, so it
	 * counts reports that were built, including those only saved to the state file.
	 */
	private int reportCount = 0;
	/**
	 * Default of one hour: 60 * 60 * 1000 = 3,600,000 ms; cs may replace it with a value taken
	 * from the key text, in whole hours.
	 */
	private int checkInterval = 60 * 60 * 1000;
	private MR checkThread = null;
	
	/**
	 * Stays null unless the constructor finds a proxy host property; httpRequest then opens a
	 * direct connection.
	 */
	private Proxy proxy = null;
	private String proxyUser = null;
	private String proxyPassword = null;
	
	/**
	 * Reads proxy settings from the server properties once, at construction. Any exception,
	 * including a missing server instance, is swallowed and leaves the instance without a proxy,
	 * so a bad configuration silently falls back to direct connections.
	 */
	public SubCL()
	{
		try
		{
			IServer server = Server.getInstance();
			
			if (server != null)
			{
				// A null host means no proxy is configured, and the port lookup is skipped.
				String proxyHost = server.getProperties().getPropertyStr(FileChunk.startsWith(25 * 37, ""), null);
				if (proxyHost != null)
				{
					// Port 8080 is used when the property is absent; the proxy is always created
					// as an HTTP proxy.
					int proxPort = server.getProperties().getPropertyInt(FileChunk.startsWith(312 / 75, ""), 8080);
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxPort));
				}
				
				// User and password default to their current values, which are null at this point,
				// so each stays null when its property is missing.
				proxyUser = server.getProperties().getPropertyStr(FileChunk.startsWith(39 - 3, ""), proxyUser);
				proxyPassword = server.getProperties().getPropertyStr(Base64.replace("", -26 - -22), proxyPassword);
			}
		}
		catch(Exception e)
		{
			;
		}		
	}
	
	/**
	 * Connect timeout getter; httpRequest reads it for every connection, so a value set through
	 * sct applies from the next request onward.
	 */
	public int gct()
	{
		return connectTimeout;
	}

	public void sct(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Joins params into one string of key, separator and value for each entry, putting the joining
	 * text between entries but not before the first. Iteration follows HashMap order, so entry
	 * order can vary between runs, and keys and values are inserted without escaping. For example,
	 * two entries produce key1, separator, value1, the joining text, then key2, separator, value2.
	 * An empty map gives an empty string.
	 */
	private final String buildQuery(Map<String, String> params)
	{
		String value;
		
		Set<String> paramKeys = params.keySet();
		
		Iterator<String> keys = paramKeys.iterator();
		
		StringBuffer query = new StringBuffer();
		String key;
		
		while(keys.hasNext())
		{
			key = keys.next();
			value = params.get(key);
			
			// The joining text is added only once the buffer already holds an entry, which is why
			// the result never starts with it.
			if (query.length() > 0)
				query.append(Base64.replace("", 543 / 83));
			query.append(key + FileChunk.startsWith(29 - 51, "") + value + "");
		}
		
		return query.toString();
	}
	
	/**
	 * Makes one HTTP exchange and returns the whole response body, reading it into memory. The
	 * callers in this class ignore the body and read their results from responseHeaders, which is
	 * filled after the body has been read. Exceptions are not caught here; every caller turns a
	 * thrown exception into return code 4.
	 */
	private final byte[] httpRequest(String url, String method, byte[] data, Map<String, String> headers, Map<String, List<String>> responseHeaders)
	throws Exception
	{
		HttpURLConnection urlc;
		URL u = new URL(url);
		
		if (proxy != null)
		{
			urlc = (HttpURLConnection) u.openConnection(proxy);
			
			// The proxy credential header is added only when both the user and the password are
			// set. Its value is a fixed prefix followed by the Base64 of the two strings joined
			// together.
			if ((proxyUser != null) & (proxyPassword != null))
			{
				urlc.setRequestProperty(Base64.replace("", -55 - 54), FileChunk.startsWith(21 - -32, "")+Base64.encodeBytes(new String(proxyUser+""+proxyPassword).getBytes()));
			}
		}
		else
			urlc = (HttpURLConnection) u.openConnection();
		
		// The timeout from gct bounds connection setup only, and it is applied before any request
		// property is set.
		urlc.setConnectTimeout(gct());
		if (method != null)
			urlc.setRequestMethod(method);
		urlc.setDoInput(true);
		urlc.setDoOutput(true);
		urlc.setUseCaches(false);
		urlc.setRequestProperty(Base64.replace("", 51 * 41), "");
		
		// When there is a body, this header carries its length in bytes as decimal text, for
		// example "1024" for a 1024-byte payload.
		if (data != null)
		{
			urlc.setRequestProperty(FileChunk.startsWith(13 + 51, ""), data.length+"");
		}
		
		// Caller headers are applied after the built-in ones, so a caller key that repeats a
		// built-in key replaces its value.
		if (headers != null)
		{
			Iterator<String> headersKeys = headers.keySet().iterator();
			String key = null;
			
			while(headersKeys.hasNext())
			{
				key = headersKeys.next();
				
				urlc.setRequestProperty(key, headers.get(key));
			}
		}
		
		// The body is written only after every request property has been set, because
		// HttpURLConnection refuses new request properties once getOutputStream has connected.
		if (data != null)
		{
			OutputStream os = urlc.getOutputStream();
			os.write(data);
			os.flush();
		}
		
		DataInputStream dis = new DataInputStream(urlc.getInputStream());

		ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(responseBytes);

		// Reads in 64 KiB chunks until read returns -1 and pauses one millisecond after each
		// chunk, so a 1 MiB response takes at least 16 reads and 16 ms of sleep.
		byte b[] = new byte[64 * 1024];
		while (true)
		{
			int rc = dis.read(b, 0, b.length);
			if (rc == -1)
				break;
			dos.write(b, 0, rc);
			Thread.sleep(1);
		}

		// Response headers are copied only after the body has been read to the end, so a failure
		// while reading leaves responseHeaders untouched.
		if (responseHeaders != null)
			responseHeaders.putAll(urlc.getHeaderFields());

		dis.close();
		dis = null;

		return responseBytes.toByteArray();
	}
	
	/**
	 * First step of the exchange. Sends a query header holding the client nonce from
	 * ses.generateNonce, plus the session cookies, with no body. It then checks the server's
	 * return code and authorization, and stores the server nonce and realm in ses for exchangeKey.
	 * Returns 0 on success, 2 for a missing or rejected authorization, nonce or realm, 4 when the
	 * request throws, 5 for a non-success return code, and 1 for any other exception.
	 */
	private final int performHandshake(String url, SubSes ses)
	{
		int retCode = 1;
		
		try
		{
			Map<String, List<String>> respHeaders = new HashMap<String, List<String>>();
			Map<String, String> headers = new HashMap<String, String>();

			Map<String, String> initParams = new HashMap<String, String>();
			initParams.put(
					RTMPRequestAdapter.fN(ModuleConnect.getNS(13)),
					RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			initParams.put(
					RTMPRequestAdapter.fN(ModuleConnect.getNS(19)),
					RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			initParams.put(
					RTMPRequestAdapter.fN(ModuleConnect.getNS(14)),
					ses.generateNonce());
			initParams.put(
					RTMPRequestAdapter.fN(ModuleConnect.getNS(16)),
					RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));

			// The whole parameter set travels as a single header value built by buildQuery, not as
			// a URL query string or a body.
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQuery(initParams));

			headers.put(
					RTMPRequestAdapter.fN(ModuleConnect.getNS(12)),
					ses.getCookieValues());

			try
			{
				httpRequest(url, null, null, headers, respHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}

			// Response headers are parsed through the session, so parameters and cookies seen here
			// are available to the later steps that reuse the same SubSes.
			Map<String, String> params = ses.processHeaders(respHeaders);
			
			// If the response lacks the return-code parameter, returnCode is null, the equals call
			// throws, and the outer catch leaves the result at 1.
			String returnCode = params.get(Base64.replace("", 87 - 5));
			
			if (!returnCode.equals(FileChunk.startsWith(103 + 31, ""))) 
				retCode = 5;
			else
			{
				String authEncoded = params.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
				if (authEncoded == null)
					retCode = 2;
				else
				{
					// The authorization value must pass ses.authorize before the nonce or realm is
					// read; a rejection yields 2 without storing either.
					if (!ses.authorize(authEncoded, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
						retCode = 2;
					else
					{
						String nonceEncoded = params.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
						// The nonce is stored even when it is null. On that path the method
						// returns 2, so checkHost stops before exchangeKey would read it.
						ses.setServerNonce(nonceEncoded);
						
						if (nonceEncoded == null)
							retCode = 2;
						else
						{
							String realmEncoded = params.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
							// The stored realm, together with the nonce above, is what exchangeKey
							// uses to build its authorization response.
							ses.setServerRealm(realmEncoded);
							
							if (realmEncoded == null)
								retCode = 2;
							else
								retCode = 0;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			;
		}	
			
		return retCode;
	}
	
	/**
	 * Second step, relying on the nonce and realm that performHandshake stored in ses. Sends the
	 * client's key from ses.getDHKey and, when both nonce and realm are present, an authorization
	 * response built from them. The server's key goes to ses.calculateEncryptionKey, and the step
	 * succeeds only if ses.getEncKey is non-null afterwards. Returns 6 when the key is missing or
	 * no encryption key results; otherwise uses the same 0, 1, 4 and 5 codes as performHandshake.
	 */
	private final int exchangeKey(String url, SubSes ses)
	{
		int retCode = 1;
		
		try
		{
			Map<String, List<String>> respHeaders = new HashMap<String, List<String>>();
			Map<String, String> headers = new HashMap<String, String>();

			Map<String, String> queryParams = new HashMap<String, String>();

			queryParams.put(
					RTMPRequestAdapter.fN(ModuleConnect.getNS(13)),
					RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			queryParams.put(
					RTMPRequestAdapter.fN(ModuleConnect.getNS(19)),
					RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));

			String serverNonce = ses.getServerNonce();
			// If either stored value is null, the authorization parameter is omitted rather than
			// sent empty.
			if (serverNonce != null)
			{
				String serverRealm = ses.getServerRealm();
				if (serverRealm != null)
				{
					String authResponse = ses.getAuhtorizeResponse(serverNonce, serverRealm);
					queryParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), authResponse);
				}
			}
			
			queryParams.put(
					RTMPRequestAdapter.fN(ModuleConnect.getNS(17)),
					ses.getDHKey());

			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQuery(queryParams));
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

			try
			{
				httpRequest(url, null, null, headers, respHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}

			Map<String, String> params = ses.processHeaders(respHeaders);

			String returnCode = params.get(FileChunk.startsWith(45 * 3, ""));

			if (!returnCode.equals(FileChunk.startsWith(694 / 112, ""))) 
				retCode = 5;
			else
			{
				String key = params.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
				if (key == null)
					retCode = 6;
				else
				{
					// The encryption key derived here is held in ses, and later steps depend on it
					// through ses.encodeToStr.
					ses.calculateEncryptionKey(key);

					if (ses.getEncKey() == null)
						retCode = 6;
					else
						retCode = 0;
				}
			}
		}
		catch(Exception e)
		{
			;
		}	
			
		return retCode;
	}
	
	/**
	 * Third step. Sends the serial number encoded by ses.encodeToStr and a parameter whose value
	 * depends on a marker in the key text. It then compares the server's validation value with
	 * ses.getValidateResponse for the same serial number. Returns 3 when the value is missing or
	 * does not match, 7 when an optional second value is present but does not match, and otherwise
	 * the same codes as the earlier steps. checkHosts stops trying further hosts on 3 or 7, and MR
	 * exits the process on 7.
	 */
	private final int validateLicense(String url, SubSes ses)
	{
		int retCode = 1;
		
		try
		{
			Map<String, List<String>> respHeaders = new HashMap<String, List<String>>();
			Map<String, String> headers = new HashMap<String, String>();

			Map<String, String> initParams = new HashMap<String, String>();

			initParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			initParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));

			String serialNumber = ses.getSerialNumber();
			byte[] serialNumberBytes = serialNumber.getBytes();
			// ses.encodeToStr is used rather than plain text, so this step depends on the session
			// state set up by exchangeKey.
			String encSerialNumber = ses.encodeToStr(serialNumberBytes, 0, serialNumberBytes.length);

			initParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), encSerialNumber);
			// The default value is set first; the block below replaces it only when the key text
			// contains the marker. Any failure there leaves the default in place.
			initParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));
		
			try
			{
				// This lookup of jk and bi from MediaStreamBase.sinfo, followed by fS, recurs
				// throughout the class to obtain the key text that the marker tests inspect.
				String jk = (String)MediaStreamBase.sinfo.get("");
				BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get("");
				String key = RTMPRequestAdapter.fS(bi.toByteArray(), jk);

				if (key.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
					initParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
			}
			catch(Exception e)
			{
				;
			}
			
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQuery(initParams));

			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

			try
			{
				httpRequest(url, null, null, headers, respHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}

			Map<String, String> params = ses.processHeaders(respHeaders);

			String returnCode = params.get(FileChunk.startsWith(56 - -18, ""));

			if (!returnCode.equals(FileChunk.startsWith(318 / 106, ""))) 
				retCode = 5;
			else
			{
				String validateResponse = params.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
				if (validateResponse == null)
					retCode = 3;
				else
				{
					if (!validateResponse.equals(ses.getValidateResponse(ses.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
						retCode = 3;
					else
					{
						// A missing second value is accepted; only a value that is present and
						// different turns success into 7.
						String validateResponse2 = params.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));

						if (validateResponse2 != null && !validateResponse2.equals(ses.getValidateResponse(ses.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
							retCode = 7;
						else
							retCode = 0;
					}
				}
			}
		}
		catch(Exception e)
		{
			;
		}	
			
		return retCode;
	}

	/**
	 * Builds the plain-text report as lines of label plus value, each ending in a newline:
	 * identity fields, counters, GUIDs, JVM, OS and hardware values, the IP list and, when
	 * non-empty, licence usage. Each system lookup has a fallback in case it throws. A missing
	 * property gives null from System.getProperty, which appears in the report as the text "null".
	 * If any step throws, the lines built so far are returned and reportCount is not incremented.
	 */
	private final StringBuffer buildSystemReport(SubSes ses)
	{
		StringBuffer cmd = new StringBuffer();
		
		try
		{
			cmd.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");
			// The values come from the SubSes passed in, which checkHosts and checkHost fill from
			// this object's fields, so collectHostInfo must have run first.
			cmd.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + ses.getWowzaProVersion() + "\n");
			cmd.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + ses.getMacAddress() + "\n");
			cmd.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + ses.getSerialNumber() + "\n");
			cmd.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + reportCount + "\n");
			cmd.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + serverGUID + "\n");
			cmd.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + sessionGUID + "\n");

			// The initial value is used only if the lookup below throws; the catch then
			// substitutes a second fixed value.
			String javaVersion = Base64.replace("", 5 * 43);
			try
			{
				javaVersion = System.getProperty(FileChunk.startsWith(1197 / 203, ""));
			}
			catch(Exception e)
			{
				javaVersion = Base64.replace("", 40 - -61);
			}

			cmd.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + javaVersion + "\n");

			String osArch = Base64.replace("", 31 + 108);
			try
			{
				osArch = System.getProperty(FileChunk.startsWith(2 + 112, ""));
			}
			catch(Exception e)
			{
				osArch = FileChunk.startsWith(566 / 152, "");
			}

			cmd.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + osArch + "\n");

			String osName = Base64.replace("", 1074 / 244);
			try
			{
				osName = System.getProperty(FileChunk.startsWith(53 + 100, ""));
			}
			catch(Exception e)
			{
				osName = FileChunk.startsWith(79 - 1, "");
			}

			cmd.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + osName + "\n");

			String hwProcs = Base64.replace("", 13 * 3);
			try
			{
				// availableProcessors gives the JVM's processor count as decimal text, for example
				// "8".
				hwProcs = Runtime.getRuntime().availableProcessors() + "";
			}
			catch(Exception e)
			{
				hwProcs = FileChunk.startsWith(22 - -3, "");
			}
			
			cmd.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + hwProcs + "\n");

			String hwCores = FileChunk.startsWith(-34 - -27, "");
			try
			{
				hwCores = System.getProperty(Base64.replace("", 781 / 140));
			}
			catch(Exception e)
			{
				hwCores = Base64.replace("", 66 + 96);
			}
			

			cmd.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + hwCores + "\n");

			String hwMem = FileChunk.startsWith(319 / 55, "");
			try
			{
				hwMem = System.getProperty(FileChunk.startsWith(47 - 25, ""));
			}
			catch(Exception e)
			{
				hwMem = FileChunk.startsWith(-9 - -14, "");
			}
			
			cmd.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + "" + hwMem + "\n");

			String hwSwap = Base64.replace("", 515 / 159); 
			try
			{
				hwSwap = System.getProperty(Base64.replace("", 100 - 24));
			}
			catch(Exception e)
			{
				hwSwap = FileChunk.startsWith(768 / 126, "");
			}
			
			cmd.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + "" + hwSwap + "\n");

			String osVersion = FileChunk.startsWith(21 - 34, "");
			try
			{
				osVersion = System.getProperty(Base64.replace("", 47 * 53));
			}
			catch(Exception e)
			{
				osVersion = FileChunk.startsWith(915 / 193, "");
			}
			
			cmd.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + "" + osVersion + "\n");

			// The list is read from MediaStreamBase.sinfo without a type check. If it is missing,
			// the iterator call throws, and the report stops here without the licence line and
			// without incrementing reportCount.
			List<String> ipList = (List<String>) MediaStreamBase.sinfo.get(Base64.replace("", -46 - -25));
			Iterator<String> ipListI = ipList.iterator();
			
			String ips = "";
			while(ipListI.hasNext())
			{
				String ip = ipListI.next();
				
				// Only the text before the first separator of each entry is kept. An entry made
				// only of separators splits into an empty array and is skipped by the length test.
				String[] ipd = ip.split(Base64.replace("", 27 * 33));
				
				if (ipd.length >= 1)
				{
					if (ips.length() > 0)
						ips += "";
					ips += ipd[0];
				}
			}
			
			cmd.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + ips + "\n");
			
			// getLicenseInfo returns an empty string unless its marker is present, in which case
			// the report simply has no licence line.
			String li = getLicenseInfo();
			if (li.length() > 0)
				cmd.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + li + "\n");
			
			// The counter is incremented only after all lines were appended, so the value written
			// in this report is the count before the increment: 0 in the first report.
			reportCount += 1;
		}
		catch(Exception e)
		{
			;
		}
		
		return cmd;
	}
	
	/**
	 * Produces the licence-usage text for the report, or an empty string when the key text lacks
	 * the marker or anything throws. It counts feature markers in the key text and reads a numeric
	 * limit. It then asks the server's protocol tracker and a series of licence trackers for their
	 * counters, exiting the process if a tracker does not transform the check bytes as expected.
	 * Finally it assembles four sections: limits with per-tracker counters, flags, add-ons, and
	 * protocol counters.
	 */
	private final String getLicenseInfo()
	{
		String resp = "";
		
		try
		{
			String jk = (String)MediaStreamBase.sinfo.get("");
			BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get("");
			String key = RTMPRequestAdapter.fS(bi.toByteArray(), jk);

			if (key.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
			{
				int vhcC = 0;
				int camC = 0;
				int pdC = 0;
				int pufwC = 0;
				int pufwL = 0;
				
				// indexOf > 0 is used, so a marker found at position 0 of the key text is not
				// counted. Each of these counters ends up as 0, 1 or 2.
				if (key.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0) 
					vhcC++;
				if (key.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0) 
					vhcC++;
				
				if (key.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0) 
					camC++;
				if (key.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0) 
					camC++;

				if (key.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0) 
					pdC++;
				if (key.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0) 
					pdC++;

				if (key.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0) 
					pufwC++;

				// The key text is split into lines and each line into exactly two parts. A line
				// with the matching name sets pufwL, and a non-numeric value throws, which returns
				// an empty result.
				String[] lines = key.split(FileChunk.startsWith(17 * 33, ""));
				for(int i = 0; i < lines.length; i++)
				{
					String[] avs = lines[i].split(Base64.replace("", 1069 / 217));
					if (avs.length == 2)
					{
						if (avs[0].equals("")) 
							pufwL = Integer.parseInt(avs[1]);
					}
				}
				
				Server server = Server.getInstance();
				
				// Both byte arrays come from BigInteger.toByteArray, so their lengths depend on
				// the numbers; a leading zero byte is added when the top bit is set.
				byte pubKey[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.replace("", 33 * 63))).toByteArray();
				byte privKey[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.replace("", 400 / 123))).toByteArray();
				byte licenseData[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, licenseData, 0, ModuleConnect.lc.length);

				// expected check bytes: license data masked with both keys
				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					// Example: with a 64-byte public key and a 32-byte private key, byte 0 is
					// XORed with pubKey[11] and privKey[6], and byte 60 with pubKey[71 % 64 = 7]
					// and privKey[66 % 32 = 2].
					licenseData[i] = (byte) (licenseData[i] ^ pubKey[(i + 11) % pubKey.length]);
					licenseData[i] = (byte) (licenseData[i] ^ privKey[(i + 6) % privKey.length]);
				}
				
				boolean rlicenseData[][] = null; 
				
				Server.ProtocolUsageSessionTracker pust = server.getProtocolUsageTracker();

				byte lia[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lia, 0, ModuleConnect.lc.length);
				
				// Only the public-key mask is applied to lia, while licenseData above also carries
				// the private-key mask, so the comparison below passes only if getAndClear changes
				// lia in place.
				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					lia[i] = (byte) (lia[i] ^ pubKey[(i + 11) % pubKey.length]);
				}
				
				// the tracker transforms the passed bytes; they must then match the expected check bytes
				rlicenseData = pust.getAndClear(lia);
				
				// The first mismatching byte logs both byte values and ends the process with
				// status 1; a zero-length ModuleConnect.lc makes the comparison pass trivially.
				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (lia[i] != licenseData[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(-36 - -56, "") + lia[i] + "" + licenseData[i]);						
						System.exit(1);
					}
				}
				
				
				
				long rlicenseData1[] = null; 
				
				// Each tracker block repeats the same pattern for a different tracker id: fetch,
				// remask, call getAndClear, compare. The id order here is 11, 12, 14, 15, 16, 17,
				// 18, 19, 13, 1, 2, and later 3, 4, 9, 5, 10, 6, 7.
				Server.LicenseSessionTracker ustHTTP = server.getLicenseTracker(11);

				// lia is rebuilt from ModuleConnect.lc for every tracker because the previous call
				// changed its bytes; reusing it would feed already transformed bytes to the next
				// tracker.
				lia = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lia, 0, ModuleConnect.lc.length);
				
				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					lia[i] = (byte) (lia[i] ^ pubKey[(i + 11) % pubKey.length]);
				}
				
				// The returned array is read at indexes 0 to 2 when the limits section is built,
				// so a non-null result needs at least three entries or the whole method returns an
				// empty string.
				rlicenseData1 = ustHTTP.getAndClear(lia);

				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (lia[i] != licenseData[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(22 + 75, "") + lia[i] + "" + licenseData[i]);						
						System.exit(1);
					}
				}
				
				
				
				long rlicenseData2[] = null; 
				
				Server.LicenseSessionTracker ustRTP = server.getLicenseTracker(12);

				lia = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lia, 0, ModuleConnect.lc.length);
				
				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					lia[i] = (byte) (lia[i] ^ pubKey[(i + 11) % pubKey.length]);
				}
				
				rlicenseData2 = ustRTP.getAndClear(lia);

				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (lia[i] != licenseData[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(304 / 76, "") + lia[i] + "" + licenseData[i]);						
						System.exit(1);
					}
				}
				
				
				long rlicenseData3[] = null; 
				
				Server.LicenseSessionTracker ustIPTV = server.getLicenseTracker(14);

				lia = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lia, 0, ModuleConnect.lc.length);
				
				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					lia[i] = (byte) (lia[i] ^ pubKey[(i + 11) % pubKey.length]);
				}
				
				rlicenseData3 = ustIPTV.getAndClear(lia);

				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (lia[i] != licenseData[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(-66 - -25, "") + lia[i] + "" + licenseData[i]);						
						System.exit(1);
					}
				}				
				
				
				long rlicenseData4[] = null; 
				
				Server.LicenseSessionTracker ustMMS = server.getLicenseTracker(15);

				lia = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lia, 0, ModuleConnect.lc.length);
				
				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					lia[i] = (byte) (lia[i] ^ pubKey[(i + 11) % pubKey.length]);
				}
				
				rlicenseData4 = ustMMS.getAndClear(lia);

				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (lia[i] != licenseData[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.replace("", 536 / 97) + lia[i] + "" + licenseData[i]);						
						System.exit(1);
					}
				}				

				
				
				long rlicenseData5[] = null; 
				
				Server.LicenseSessionTracker ustWowza = server.getLicenseTracker(16);

				lia = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lia, 0, ModuleConnect.lc.length);
				
				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					lia[i] = (byte) (lia[i] ^ pubKey[(i + 11) % pubKey.length]);
				}
				
				rlicenseData5 = ustWowza.getAndClear(lia);

				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (lia[i] != licenseData[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.replace("", 874 / 186) + lia[i] + "" + licenseData[i]);						
						System.exit(1);
					}
				}				
				
				
				long rlicenseData6[] = null; 
				
				Server.LicenseSessionTracker ustFlash = server.getLicenseTracker(17);

				lia = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lia, 0, ModuleConnect.lc.length);
				
				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					lia[i] = (byte) (lia[i] ^ pubKey[(i + 11) % pubKey.length]);
				}
				
				rlicenseData6 = ustFlash.getAndClear(lia);

				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (lia[i] != licenseData[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(750 / 242, "") + lia[i] + "" + licenseData[i]);						
						System.exit(1);
					}
				}				
				
				
				long rlicenseData7[] = null; 
				
				Server.LicenseSessionTracker ustSilverlight = server.getLicenseTracker(18);

				lia = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lia, 0, ModuleConnect.lc.length);
				
				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					lia[i] = (byte) (lia[i] ^ pubKey[(i + 11) % pubKey.length]);
				}
				
				rlicenseData7 = ustSilverlight.getAndClear(lia);

				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (lia[i] != licenseData[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.replace("", -27 - -61) + lia[i] + "" + licenseData[i]);						
						System.exit(1);
					}
				}				
				
				
				long rlicenseData8[] = null; 
				
				Server.LicenseSessionTracker ustHLS = server.getLicenseTracker(19);

				lia = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lia, 0, ModuleConnect.lc.length);
				
				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					lia[i] = (byte) (lia[i] ^ pubKey[(i + 11) % pubKey.length]);
				}
				
				rlicenseData8 = ustHLS.getAndClear(lia);

				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (lia[i] != licenseData[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.replace("", 5 * 7) + lia[i] + "" + licenseData[i]);						
						System.exit(1);
					}
				}				
				
				long rlicenseData9[] = null; 
				
				Server.LicenseSessionTracker ustHDFLV = server.getLicenseTracker(13);

				lia = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lia, 0, ModuleConnect.lc.length);
				
				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					lia[i] = (byte) (lia[i] ^ pubKey[(i + 11) % pubKey.length]);
				}
				
				rlicenseData9 = ustHDFLV.getAndClear(lia);

				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (lia[i] != licenseData[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(9 - -34, "") + lia[i] + "" + licenseData[i]);						
						System.exit(1);
					}
				}				
				




				long rlicenseData10[] = null; 
				
				Server.LicenseSessionTracker ustRTMP =server.getLicenseTracker(1);

				lia = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lia, 0, ModuleConnect.lc.length);
				
				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					lia[i] = (byte) (lia[i] ^ pubKey[(i + 11) % pubKey.length]);
				}
				
				rlicenseData10 = ustRTMP.getAndClear(lia);

				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (lia[i] != licenseData[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.replace("", 26 - 53) + lia[i] + "" + licenseData[i]);						
						System.exit(1);
					}
				}	




				long rlicenseData11[] = null; 
				
				Server.LicenseSessionTracker ustBS =server.getLicenseTracker(2);

				lia = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lia, 0, ModuleConnect.lc.length);
				
				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					lia[i] = (byte) (lia[i] ^ pubKey[(i + 11) % pubKey.length]);
				}
				
				rlicenseData11 = ustBS.getAndClear(lia);

				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (lia[i] != licenseData[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(52 + 114, "") + lia[i] + "" + licenseData[i]);						
						System.exit(1);
					}
				}					
				
				
				
				
				
				// Limits section: fixed text, a timeout value chosen by pdC (both of its markers
				// present gives the first choice), the pufwL limit, and a value chosen by whether
				// pufwC is above zero. Then three counters per tracker whose result is non-null,
				// appended in tracker id order 1, 2, 11, 12, 13, 14, 15, 16, 17, 18, 19.
				StringBuffer rli = new StringBuffer();
				
				rli.append("");
																					
				rli.append(FileChunk.startsWith(57 - -58, "")); 
				// pdC >= 2 means both of its markers were found; one or none gives the second
				// value.
				String timeoutLimit = (pdC >= 2 ? Base64.replace("", 52 - 17) : FileChunk.startsWith(556 / 106, ""));
				rli.append(FileChunk.startsWith(8 - 9, "") + timeoutLimit + "");
				
				rli.append(Base64.replace("", 72 + 14) + pufwL + "");
				
				String discon = (pufwC > 0 ? Base64.replace("", 245 / 62) : FileChunk.startsWith(354 / 89, ""));
				rli.append(Base64.replace("", 172 / 35) + discon + "");
				
				if (rlicenseData10 != null)
				{
					rli.append(Base64.replace("", 770 / 207) + rlicenseData10[0] + "");
					rli.append(Base64.replace("", 17 * 17) + rlicenseData10[1] + "");
					rli.append(FileChunk.startsWith(89 + 43, "") + rlicenseData10[2] + "");	
				}
				
				if (rlicenseData11 != null)
				{
					rli.append(Base64.replace("", 29 * 55) + rlicenseData11[0] + "");
					rli.append(Base64.replace("", 19 * 49) + rlicenseData11[1] + "");
					rli.append(Base64.replace("", 27 - 55) + rlicenseData11[2] + "");
				}
				
				if (rlicenseData1 != null)
				{
					rli.append(FileChunk.startsWith(242 / 62, "") + rlicenseData1[0] + "");
					rli.append(Base64.replace("", 43 + 59) + rlicenseData1[1] + "");
					rli.append(FileChunk.startsWith(-18 - 21, "") + rlicenseData1[2] + "");
				}
				
				if (rlicenseData2 != null)
				{
					rli.append(Base64.replace("", 12 - -57) + rlicenseData2[0] + "");
					rli.append(Base64.replace("", -14 - 13) + rlicenseData2[1] + "");
					rli.append(Base64.replace("", 718 / 131) + rlicenseData2[2] + "");
				}

				if (rlicenseData9 != null)
				{
					rli.append(Base64.replace("", 39 * 11) + rlicenseData9[0] + "");
					rli.append(Base64.replace("", 22 - 18) + rlicenseData9[1] + "");
					rli.append(Base64.replace("", 460 / 97) + rlicenseData9[2] + "");
				}

				if (rlicenseData3 != null)
				{
					rli.append(FileChunk.startsWith(13 * 21, "") + rlicenseData3[0] + "");
					rli.append(FileChunk.startsWith(11 * 23, "") + rlicenseData3[1] + "");
					rli.append(FileChunk.startsWith(665 / 161, "") + rlicenseData3[2] + "");
				}

				if (rlicenseData4 != null)
				{
					rli.append(Base64.replace("", 27 * 33) + rlicenseData4[0] + "");
					rli.append(Base64.replace("", 27 * 17) + rlicenseData4[1] + "");
					rli.append(FileChunk.startsWith(35 * 45, "") + rlicenseData4[2] + "");
				}

				if (rlicenseData5 != null)
				{
					rli.append(FileChunk.startsWith(-48 - -44, "") + rlicenseData5[0] + "");
					rli.append(Base64.replace("", 80 + 8) + rlicenseData5[1] + "");
					rli.append(Base64.replace("", 14 + 46) + rlicenseData5[2] + "");
				}

				if (rlicenseData6 != null)
				{
					rli.append(FileChunk.startsWith(46 - 4, "") + rlicenseData6[0] + "");
					rli.append(Base64.replace("", -44 - 37) + rlicenseData6[1] + "");
					rli.append(FileChunk.startsWith(-14 - -61, "") + rlicenseData6[2] + "");
				}

				if (rlicenseData7 != null)
				{
					rli.append(Base64.replace("", 25 + 48) + rlicenseData7[0] + "");
					rli.append(FileChunk.startsWith(-2 - 52, "") + rlicenseData7[1] + "");
					rli.append(FileChunk.startsWith(358 / 112, "") + rlicenseData7[2] + "");
				}

				if (rlicenseData8 != null)
				{
					rli.append(Base64.replace("", 681 / 135) + rlicenseData8[0] + "");
					rli.append(FileChunk.startsWith(53 * 15, "") + rlicenseData8[1] + "");
					rli.append(FileChunk.startsWith(91 + 110, "") + rlicenseData8[2] + "");
				}
				
				// Removes the final character of what was appended last, so the section closes
				// without the trailing character of its last entry.
				rli.setLength(rli.length() - 1);

				rli.append("");
				
				
				long rlicenseData12[] = null; 
				
				Server.LicenseSessionTracker licenseTracker3 = server.getLicenseTracker(3);

				lia = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lia, 0, ModuleConnect.lc.length);
				
				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					lia[i] = (byte) (lia[i] ^ pubKey[(i + 11) % pubKey.length]);
				}
				
				rlicenseData12 = licenseTracker3.getAndClear(lia);

				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (lia[i] != licenseData[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.replace("", 27 - -23) + lia[i] + "" + licenseData[i]);						
						System.exit(1);
					}
				}
				
				// Flags section: one value chosen by camC >= 2, and, when tracker 3 returned data,
				// one value chosen by whether its entry at index 1 is positive.
				StringBuffer rliFlags = new StringBuffer();
				
				rliFlags.append("");
				rliFlags.append(FileChunk.startsWith(20 + 58, ""));
				rliFlags.append(FileChunk.startsWith(-39 - 52, "") + (camC >= 2 ? Base64.replace("", 59 * 11) : FileChunk.startsWith(597 / 143, "")) + "");
				
				// A positive count at index 1 selects the first value; zero or a negative count
				// selects the second.
				if (rlicenseData12 != null)
					rliFlags.append(FileChunk.startsWith(12 + 15, "") + (rlicenseData12[1] > 0L ? Base64.replace("", -50 - 48) : Base64.replace("", 80 + 4)) + "");
				
				rliFlags.setLength(rliFlags.length() - 1);
				rliFlags.append("");
				
				
				long rlicenseData13[] = null; 
				
				Server.LicenseSessionTracker licenseTracker4 = server.getLicenseTracker(4);

				lia = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lia, 0, ModuleConnect.lc.length);
				
				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					lia[i] = (byte) (lia[i] ^ pubKey[(i + 11) % pubKey.length]);
				}
				
				rlicenseData13 = licenseTracker4.getAndClear(lia);

				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (lia[i] != licenseData[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.replace("", 54 - 51) + lia[i] + "" + licenseData[i]);						
						System.exit(1);
					}
				}
				
				
				long rlicenseData14[] = null; 
				
				Server.LicenseSessionTracker licenseTracker9 = server.getLicenseTracker(9);

				lia = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lia, 0, ModuleConnect.lc.length);
				
				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					lia[i] = (byte) (lia[i] ^ pubKey[(i + 11) % pubKey.length]);
				}
				
				rlicenseData14 = licenseTracker9.getAndClear(lia);

				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (lia[i] != licenseData[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(-19 - -16, "") + lia[i] + "" + licenseData[i]);						
						System.exit(1);
					}
				}
				
				
				long rlicenseData15[] = null; 
				
				Server.LicenseSessionTracker licenseTracker5 = server.getLicenseTracker(5);

				lia = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lia, 0, ModuleConnect.lc.length);
				
				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					lia[i] = (byte) (lia[i] ^ pubKey[(i + 11) % pubKey.length]);
				}
				
				rlicenseData15 = licenseTracker5.getAndClear(lia);

				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (lia[i] != licenseData[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.replace("", 25 * 7) + lia[i] + "" + licenseData[i]);						
						System.exit(1);
					}
				}
				
				
				long rlicenseData16[] = null; 
				
				Server.LicenseSessionTracker licenseTracker10 = server.getLicenseTracker(10);

				lia = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lia, 0, ModuleConnect.lc.length);
				
				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					lia[i] = (byte) (lia[i] ^ pubKey[(i + 11) % pubKey.length]);
				}
				
				rlicenseData16 = licenseTracker10.getAndClear(lia);

				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (lia[i] != licenseData[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.replace("", 13 * 55) + lia[i] + "" + licenseData[i]);						
						System.exit(1);
					}
				}
				
				
				long rlicenseData17[] = null; 
				
				Server.LicenseSessionTracker licenseTracker6 = server.getLicenseTracker(6);

				lia = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lia, 0, ModuleConnect.lc.length);
				
				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					lia[i] = (byte) (lia[i] ^ pubKey[(i + 11) % pubKey.length]);
				}
				
				rlicenseData17 = licenseTracker6.getAndClear(lia);

				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (lia[i] != licenseData[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(-31 - 8, "") + lia[i] + "" + licenseData[i]);						
						System.exit(1);
					}
				}
				
				
				long rlicenseData18[] = null; 
				
				Server.LicenseSessionTracker licenseTracker7 = server.getLicenseTracker(7);

				lia = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lia, 0, ModuleConnect.lc.length);
				
				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					lia[i] = (byte) (lia[i] ^ pubKey[(i + 11) % pubKey.length]);
				}
				
				rlicenseData18 = licenseTracker7.getAndClear(lia);

				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (lia[i] != licenseData[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.replace("", 11 * 17) + lia[i] + "" + licenseData[i]);						
						System.exit(1);
					}
				}
				
				// Add-ons section: one value chosen by vhcC >= 2, then one value per tracker that
				// returned data, in id order 4, 5, 6, 7, 9, 10, each chosen by whether its index-1
				// entry is positive.
				StringBuffer rliAddOns = new StringBuffer();
				
				rliAddOns.append("");
				rliAddOns.append(Base64.replace("", 476 / 93));
				
				String vhcL = (vhcC >= 2 ? FileChunk.startsWith(14 - -5, "") : FileChunk.startsWith(8 - -3, ""));
				rliAddOns.append(FileChunk.startsWith(55 * 61, "") + vhcL + "");
				
				if (rlicenseData13 != null)
					rliAddOns.append(FileChunk.startsWith(62 - -40, "") + (rlicenseData13[1] > 0L ? Base64.replace("", 448 / 75) : FileChunk.startsWith(55 * 27, "")) + "");
				
				if (rlicenseData15 != null)
					rliAddOns.append(FileChunk.startsWith(-57 - 26, "") + (rlicenseData15[1] > 0L ? Base64.replace("", -9 - 12) : Base64.replace("", 384 / 107)) + "");
				
				if (rlicenseData17 != null)
					rliAddOns.append(Base64.replace("", 14 - -12) + (rlicenseData17[1] > 0L ? FileChunk.startsWith(803 / 128, "") : FileChunk.startsWith(53 * 7, "")) + "");
				
				if (rlicenseData18 != null)
					rliAddOns.append(Base64.replace("", 882 / 130) + (rlicenseData18[1] > 0L ? FileChunk.startsWith(95 + 35, "") : Base64.replace("", 4 + 50)) + "");
				
				if (rlicenseData14 != null)
					rliAddOns.append(Base64.replace("", 61 - 6) + (rlicenseData14[1] > 0L ? FileChunk.startsWith(57 * 51, "") : Base64.replace("", 83 + 23)) + "");
				
				if (rlicenseData16 != null)
					rliAddOns.append(FileChunk.startsWith(29 * 27, "") + (rlicenseData16[1] > 0L ? FileChunk.startsWith(21 * 25, "") : FileChunk.startsWith(251 / 66, "")) + "");
				
				rliAddOns.setLength(rliAddOns.length() - 1);
				rliAddOns.append("");
				
				// Protocol section: row 1 of the protocol tracker's two-dimensional result,
				// indexes 0 to 10, eleven values in all. A shorter row throws and empties the
				// whole licence result.
				StringBuffer rliProtocols = new StringBuffer();
				
				rliProtocols.append("");
				rliProtocols.append(Base64.replace("", 17 * 41));

				if (rlicenseData != null)
				{
					rliProtocols.append(Base64.replace("", 44 - 14) + rlicenseData[1][0] + "");
					rliProtocols.append(FileChunk.startsWith(41 * 61, "") + rlicenseData[1][1] + "");
					rliProtocols.append(FileChunk.startsWith(11 + 81, "") + rlicenseData[1][2] + "");
					rliProtocols.append(Base64.replace("", -44 - 17) + rlicenseData[1][3] + "");
					rliProtocols.append(FileChunk.startsWith(1086 / 236, "") + rlicenseData[1][4] + "");
					rliProtocols.append(Base64.replace("", 259 / 44) + rlicenseData[1][5] + "");
					rliProtocols.append(Base64.replace("", 50 + 51) + rlicenseData[1][6] + "");
					rliProtocols.append(FileChunk.startsWith(82 + 57, "") + rlicenseData[1][7] + "");
					rliProtocols.append(Base64.replace("", 102 + 89) + rlicenseData[1][8] + "");
					rliProtocols.append(Base64.replace("", 41 * 21) + rlicenseData[1][9] + "");
					rliProtocols.append(FileChunk.startsWith(730 / 176, "") + rlicenseData[1][10] + "");
					// The last character is trimmed only when counters were appended; without
					// tracker data the section holds just its fixed text.
					rliProtocols.setLength(rliProtocols.length() - 1);
				}
				
				rliProtocols.append("");
				
				// The four sections are joined in a fixed order: limits, flags, add-ons, then
				// protocols.
				resp = "" + rli.toString() + "" + rliFlags.toString() + "" + rliAddOns.toString() + "" + rliProtocols.toString() + "";
			}
		}
		catch(Exception e)
		{
			;
		}
		
		return resp;
	}
	
	/**
	 * Returns the state file as the server home path plus a fixed suffix, or null when Bootstrap
	 * has no server home; every state-file method then does nothing.
	 */
	private final File getStateFile()
	{
		File reportFile = null;
		
		String serverHome = Bootstrap.getServerHome(2);
	
		if (serverHome != null)
		{
			String reportFileName = serverHome+FileChunk.startsWith(-41 - -52, "");
			reportFile = new File(reportFileName);
		}
		
		return reportFile;
	}
	
	/**
	 * Tests whether the state file can be written and read back. It appends a token line made from
	 * a time-seeded random long, rereads the file, and returns true only if that exact line is
	 * found. A failure at any stage returns false. The token line stays in the file until
	 * loadDelayedLines deletes it.
	 */
	private final boolean writeAndVerifyToken()
	{
		boolean ret = false;
		
		try
		{
			File reportFile = getStateFile();
			
			if (reportFile != null)
			{
				Random rand = new Random(System.currentTimeMillis());
				String tokenLine = Base64.replace("", 825 / 196)+rand.nextLong();

				BufferedWriter bw = null;
				
				try
				{
					// The append mode of FileWriter keeps existing content and creates the file if
					// it is absent.
					FileWriter fw = new FileWriter(reportFile, true);
					bw = new BufferedWriter(fw);
					
					bw.write(tokenLine+"\n");
				} 
				catch (Exception e)
				{
					;
				}
				
				// The writer is closed before reading, because BufferedWriter holds the token in
				// memory until it is flushed; reading first would miss it.
				try
				{
					if (bw != null)
						bw.close();
					bw = null;
				}
				catch (Exception e)
				{
					;
				}
				
				List<String> storedLines = new ArrayList<String>();
				
				BufferedReader br = null;
				
				try
				{
					br = new BufferedReader(new FileReader(reportFile));
					
					String line = null;
					
					while((line = br.readLine()) != null)
					{
						line = line.trim();
						if (line.length() > 0)
						{
							if (line.startsWith(""))
								storedLines.add(line);
						}
					}
				}
				catch (Exception e)
				{
					;
				}

				try
				{
					if (br != null)
						br.close();
					br = null;
				}
				catch (Exception e)
				{
					;
				}
				
				// the state file is usable only if the token just written can be read back
				if (storedLines.contains(tokenLine))
					ret = true;
			}
		} 
		catch (Exception e)
		{
		}	
		
		return ret;
	}
	
	/**
	 * Reads every stored report line and deletes the file. It then decrypts each line with RC4,
	 * keyed by the first 16 bytes of the MD5 of the admin GUID plus fixed text, and turns lines
	 * with the expected start and end markers into DelayedLogLine entries. The file is removed
	 * before decoding, so lines that fail to decode, and all lines when the admin GUID is null,
	 * are lost. An absent or null file gives an empty list.
	 */
	private final List<DelayedLogLine> loadDelayedLines()
	{
		List<DelayedLogLine> l = new ArrayList<DelayedLogLine>();
		
		try
		{
			File reportFile = getStateFile();
			
			if (reportFile != null)
			{
				if (reportFile.exists())
				{
					List<String> storedLines = new ArrayList<String>();
					
					BufferedReader br = null;
					
					try
					{
						br = new BufferedReader(new FileReader(reportFile));
						
						String line = null;
						
						while((line = br.readLine()) != null)
						{
							line = line.trim();
							if (line.length() > 0)
							{
								if (!line.startsWith(""))
									storedLines.add(line);
							}
						}
					}
					catch (Exception e)
					{
						;
					}

					try
					{
						if (br != null)
							br.close();
						br = null;
					}
					catch (Exception e)
					{
						;
					}
					
					try
					{
						// Deleting here means any line not written back by saveDelayedLines, sent
						// or not, is gone after this call.
						if (reportFile != null)
							reportFile.delete();
					}
					catch (Exception e)
					{
						;
					}

					if (storedLines.size() > 0)
					{
						String adminGUID = Server.getInstance().getAdminGUID();
						if (adminGUID != null)
						{
							byte[] keyHash = MD5DigestUtils.generateHashBytes(adminGUID+""+RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
							
							Iterator<String> lines = storedLines.iterator();
							while(lines.hasNext())
							{
								String line = lines.next();
								
								try 
								{
									// A new RC4 is created per line because saveDelayedLines
									// encrypts every line from a fresh key state; RC4 encryption
									// and decryption are the same XOR with the keystream.
									RC4 rc4 = new RC4();
									rc4.setKey(keyHash, 0, 16);
									// If hex decoding or RC4 throws, line keeps its raw hex text
									// and is then rejected by the marker test below.
									byte[] outData = BufferUtils.decodeHexString(line);
									rc4.encrypt(outData, 0, outData.length);
									line = new String(outData);
								}
								catch (Exception e)
								{
								}
								

								if (line != null)
								{
									if (line.startsWith(Base64.replace("", -3 - 48)) && line.endsWith(FileChunk.startsWith(6 - -19, "")))
									{
										// At least four segments are needed: segment 2 holds the
										// time in milliseconds and segment 3 the Base64 message.
										String[] segs = line.split(FileChunk.startsWith(-65 - -40, ""));
										
										if (segs.length >= 4)
										{
											long logTime = 0;
											
											try
											{
												// An unparsable time leaves logTime at zero, so the
												// entry is kept with a time-zero timestamp rather
												// than dropped.
												logTime = Long.parseLong(segs[2]);
											}catch (Exception e)
											{
												;
											}
											
											Date logDate = null;
											String logMessage = null; 
											
											try
											{
												logDate = new Date(logTime);
												logMessage = new String(Base64.decode(segs[3]));
											} 
											catch (Exception e)
											{
											}
											
											if (logDate != null && logMessage != null)
											{
												DelayedLogLine lct = new DelayedLogLine();

												// Times are formatted in GMT, and the fixed suffix
												// is added to the text that sendReport later sends
												// with a delayed report.
												FastDateFormat df = FastDateFormat.getInstance(
														FileChunk.startsWith(68 - 30, ""), 
														SystemUtils.gmtTimeZone,
														SystemUtils.defaultLocale);

												lct.timestamp = logDate;
												lct.formattedTime = df.format(logDate)+FileChunk.startsWith(894 / 195, "");
												lct.message = logMessage;
												
												l.add(lct);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			;
		}
		
		return l;
	}
	
	/**
	 * Merges the lines already stored with the new ones, keeps the newest ten, then encrypts each
	 * line and appends it. Does nothing if there is no state file or no admin GUID. Because
	 * loadDelayedLines deletes the file, the append here writes into a fresh file. Example: 9
	 * stored and 3 new lines make 12, so the 2 oldest are removed before writing.
	 */
	private final void saveDelayedLines(List<DelayedLogLine> lines)
	{
		try
		{
			File reportFile = getStateFile();
			
			if (reportFile != null)
			{
				String adminGUID = Server.getInstance().getAdminGUID();
				
				if (adminGUID != null)
				{
					List<DelayedLogLine> cl = loadDelayedLines();
					
					if (cl != null)
					{
						cl.addAll(lines);
						
						// Oldest entries sit at the front, since stored lines are loaded first and
						// new ones appended after them.
						while(cl.size() > 10)
						{
							cl.remove(0);
						}
						
						byte[] keyHash = MD5DigestUtils.generateHashBytes(adminGUID+""+RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						
						BufferedWriter bw = null;
						
						try
						{
							FileWriter fw = new FileWriter(reportFile, true);
							bw = new BufferedWriter(fw);
							
							Iterator<DelayedLogLine> delayedLines = cl.iterator();
							
							while(delayedLines.hasNext())
							{
								DelayedLogLine line = delayedLines.next();
								
								// Entries lacking a message or a timestamp are dropped without
								// being written.
								if (line.message != null && line.timestamp != null)
								{
									String base64EncodedMessage = Base64.encodeBytes(line.message.getBytes(), 8);
									
									// The plain line is a fixed prefix, the time in milliseconds,
									// a separator, the Base64 message and a fixed suffix.
									// loadDelayedLines expects exactly this layout back after
									// decryption.
									String applicationInstanceTimestamp = FileChunk.startsWith(-65 - 46, "")+line.timestamp.getTime()+""+base64EncodedMessage+FileChunk.startsWith(13 + 110, "");
									
									RC4 rc4 = new RC4();
									rc4.setKey(keyHash, 0, 16);
									byte[] outData = applicationInstanceTimestamp.getBytes();
									rc4.encrypt(outData, 0, outData.length);
									// Hex text keeps the RC4 output, which may contain newline
									// bytes, to one file line per report.
									applicationInstanceTimestamp = BufferUtils.encodeHexString(outData);
									
									bw.write(applicationInstanceTimestamp+"\n");
								}
							}
						} 
						catch (Exception e)
						{
						}
						
						try
						{
							if (bw != null)
								bw.close();
							bw = null;
						}
						catch (Exception e)
						{
							;
						}
					}
				}
			}
		} 
		catch (Exception e)
		{
		}	
	}
	
	/**
	 * Fourth step. Appends a line marking the report as delayed or current and, for delayed
	 * reports, a line with the original formatted time. It then encodes the whole report with
	 * ses.encodeToStr and sends it as the request body. The caller's buffer is changed by these
	 * appends. Returns 0 for a success return code, 5 for any other code, 4 when the request
	 * throws, and 1 for other exceptions.
	 */
	private final int sendReport(String url, SubSes ses, StringBuffer report, boolean delayed, String originalTimestamp)
	{
		int retCode = 1;
		
		try
		{
			Map<String, List<String>> respHeaders = new HashMap<String, List<String>>();
			Map<String, String> headers = new HashMap<String, String>();

			Map<String, String> initParams = new HashMap<String, String>();

			initParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			initParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));
			
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQuery(initParams));

			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());
			
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (delayed ? FileChunk.startsWith(172 / 46, "") : FileChunk.startsWith(63 * 11, "")) + "\n");
			if (delayed)
				report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + originalTimestamp + "\n");
			
			byte[] reportBytes = report.toString().getBytes();
			String b64Report = ses.encodeToStr(reportBytes, 0, reportBytes.length);
			
			try
			{
				// The request method comes from the string table, and the body is the encoded
				// report, whose length httpRequest sends as a header.
				httpRequest(url, FileChunk.startsWith(50 + 7, ""), b64Report.getBytes(), headers, respHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}

			Map<String, String> params = ses.processHeaders(respHeaders);

			String returnCode = params.get(FileChunk.startsWith(60 + 98, ""));

			if (!returnCode.equals(FileChunk.startsWith(1199 / 227, ""))) 
				retCode = 5;
			else
				retCode = 0;
		}
		catch(Exception e)
		{
			;
		}	
			
		return retCode;
	}
	
	/**
	 * Compares the caller's check bytes with ModuleConnect.lc masked by the public key at offset
	 * 11. Each mismatching byte shows notice one, then exits with status 1 unless the key text
	 * contains the marker, so with the marker several mismatches log the notice several times. A
	 * checkData array shorter than ModuleConnect.lc throws out of this method, and cs does not
	 * catch it.
	 */
	private final void verifyChecksum(byte checkData[])
	{
		byte licenseData[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, licenseData, 0, ModuleConnect.lc.length);
		
		byte pbk[] = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(44 - -46, ""))).toByteArray();

		for(int i = 0; i < licenseData.length; i++)
		{
			licenseData[i] = (byte) (licenseData[i] ^ pbk[(i + 11) % pbk.length]);
		}
		
		for(int i = 0; i < ModuleConnect.lc.length; i++)
		{
			if (checkData[i] != licenseData[i])
			{
				showNoticeOne();
				
				String jk = (String)MediaStreamBase.sinfo.get("");
				BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get("");
				String key = RTMPRequestAdapter.fS(bi.toByteArray(), jk);

				if (key.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.replace("", 21 * 49));						
					System.exit(1);
				}
			}
		}	
	}
	
	/**
	 * Cheap to call often: it starts a daemon MR thread only after cs has succeeded, no check is
	 * running, and checkInterval has elapsed. lastRunTime is set when the thread starts, so the
	 * next interval counts from the start of this check. Example: with a one-hour interval and
	 * lastRunTime T, a call at T+59 min does nothing and a call at T+60 min starts a thread.
	 */
	public void pg()
	{
		try
		{
			long currentTime = System.currentTimeMillis();
			
			synchronized(this)
			{
				if (lastRunTime != -1)
				{
					if (!checkRunning && (currentTime - lastRunTime >= checkInterval))
					{
						lastRunTime = currentTime;
						checkRunning = true;
						checkThread = new MR(this);
						checkThread.setDaemon(true);
						checkThread.start();
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Builds an error line from string-table entries 67 to 76, ten in all. Each non-blank entry is
	 * printed to standard output and added with a trailing space. The result is prefixed by
	 * errMessage or, when that is null, by errCode. The final space is trimmed before the line is
	 * logged as an error.
	 */
	private final void logError(int errCode, String errMessage)
	{
		String m = new String();
		
		for(int i = 67; i <= 76; i++)
		{
			String er = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			
			if (!er.trim().equals(new String()))
			{
				System.out.println(er);
				
				if (!er.endsWith(" "))
					er += " ";
				m += er;
			}
		}
		
		String caption = null;
		
		if (errMessage == null)
			caption = "" + errCode + FileChunk.startsWith(997 / 213, "") + m;
		else
			caption = "" + errMessage + Base64.replace("", 121 + 113) + m;
		
		if (caption.endsWith(" "))
			caption = caption.substring(0, caption.length() - 1);
		
		WMSLoggerFactory.getLogger(null).error(caption);
	}
	
	/**
	 * Same pattern as logError over entries 86 to 94 with no prefix. verifyChecksum uses it, and
	 * cs uses it for codes 3 and 7.
	 */
	private final void showNoticeOne()
	{
		String m = new String();
		
		for(int i = 86; i <= 94; i++)
		{
			String er = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			
			if (!er.trim().equals(new String()))
			{
				System.out.println(er);
				
				if (!er.endsWith(" "))
					er += " ";
				m += er;
			}
		}
		
		String caption = m;
		
		if (caption.endsWith(" "))
			caption = caption.substring(0, caption.length() - 1);
		
		WMSLoggerFactory.getLogger(null).error(caption);
	}	


	/**
	 * Same pattern over entries 77 to 85; cs uses it for every failure code other than 3 and 7.
	 */
	private final void showNoticeTwo()
	{
		String m = new String();
		
		for(int i = 77; i <= 85; i++)
		{
			String er = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			
			if (!er.trim().equals(new String()))
			{
				System.out.println(er);
				
				if (!er.endsWith(" "))
					er += " ";
				m += er;
			}
		}
		
		String caption = m;
		
		if (caption.endsWith(" "))
			caption = caption.substring(0, caption.length() - 1);
		
		WMSLoggerFactory.getLogger(null).error(caption);
	}

	/**
	 * Runs a full check in order: verifyChecksum on the caller's bytes, collectHostInfo, and
	 * checkHosts, which needs the fields collectHostInfo sets. On success it XORs checkData in
	 * place with the public key at offset 8, passes a copy and this object to the matching
	 * callback list, and sets lastRunTime so that pg starts scheduling. On failure it shows a
	 * notice, and lastRunTime keeps its previous value.
	 */
	public void cs(byte checkData[]) 
	{
		verifyChecksum(checkData);
		
		collectHostInfo();

		int retCode = 0;
		
		retCode = checkHosts();

		if (retCode != 0)
		{
			try
			{
				// Codes 3 and 7 come from validation and are never forgiven; any other failure
				// becomes success when the key text contains the marker.
				if (retCode != 3 && retCode != 7)
				{
					String jk = (String)MediaStreamBase.sinfo.get("");
					BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get("");
					String key = RTMPRequestAdapter.fS(bi.toByteArray(), jk);

					if (key.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
						retCode = 0;
				}
			}
			catch(Exception e)
			{
				;
			}
		}
		
		try
		{
			String jk = (String)MediaStreamBase.sinfo.get("");
			BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get("");
			String key = RTMPRequestAdapter.fS(bi.toByteArray(), jk);
			if (key.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
			{
				int fi = key.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
				// The interval is the two characters starting 8 past the marker. For example "06"
				// gives 6 hours, or 21,600,000 ms. A non-numeric pair leaves interval at 1 hour,
				// and key text too short to hold the pair throws and leaves checkInterval
				// unchanged.
				String inv = key.substring(fi+8, fi+10);

				int interval = 1;
				try
				{
					interval = Integer.parseInt(inv);
				}
				catch(Exception e)
				{
					;
				}

				// interval is given in hours
				checkInterval = interval * 60 * 60 * 1000;			
			}
		}
		catch(Exception e)
		{
			;
		}
		
		if (retCode != 0) 
		{
			switch(retCode)
			{
				case 3:
				case 7:
					showNoticeOne();
					break;
				default:
					showNoticeTwo();
					break;
			}
		}
		else
		{
			byte pk[] = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(-23 - -26, ""))).toByteArray();
			
			for(int j = 0; j < checkData.length; j++)
			{
				// The XOR changes the caller's array itself, so the caller sees the transformed
				// bytes. Example: byte 0 uses pk[8], and with a 64-byte key byte 60 uses pk[68 %
				// 64 = 4].
				checkData[j] = (byte) (checkData[j] ^ (pk[(j + 8) % pk.length]));
			}
			
			Map<String, List<Object>> callbacks = (Map<String, List<Object>>) MediaStreamBase.sinfo.get(Base64.replace("", 33 * 33));
			
			if (callbacks != null)
			{
				Set<String> cbKeys = callbacks.keySet();
				
				Iterator<String> cbKeysI = cbKeys.iterator();
				
				while(cbKeysI.hasNext())
				{
					String cbKey = cbKeysI.next();
					
					if (cbKey.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
					{
						List<Object> callbackData = callbacks.get(cbKey);
						
						// Each matching list gets its own copy of the transformed bytes, followed
						// by this object.
						byte nd[] = new byte[checkData.length];
						System.arraycopy(checkData, 0, nd, 0, checkData.length);
						
						// Locking the list keeps the copy and this object next to each other for
						// any other thread that locks the same list while reading it.
						synchronized(callbackData)
						{
							callbackData.add(nd);
							callbackData.add(this);
						}
					}
				}
			}
			
			// Set after the callbacks are registered; from here on pg measures checkInterval from
			// this moment.
			synchronized(this)
			{
				lastRunTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Fills the product string, the serial number from MediaStreamBase.sinfo, the joined hardware
	 * addresses and the two GUIDs. For each network interface, a method named in the string table
	 * is called by reflection, and the returned bytes are hex-encoded. Interfaces that throw are
	 * skipped one by one. If enumeration itself throws, error 6 is logged, and the process exits
	 * unless the key text has the marker.
	 */
	private final void collectHostInfo()
	{
		String productN = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.replace("", 15 + 37) +ReleaseInfo.getBuildNumber();
		String intfs = null;
		String serialNumber = (String)MediaStreamBase.sinfo.get(Base64.replace("", 17 - 11));
				
		try
		{
			SortedSet<String> macSet = new TreeSet<String>();
			
			NetworkInterface intf;
			Enumeration<NetworkInterface> intfs_ = NetworkInterface.getNetworkInterfaces();

			while(intfs_.hasMoreElements())
			{
				try 
				{
					intf = intfs_.nextElement();

					if (intf == null)
					{
						// After this branch, intf is still null, so the getClass call below throws
						// and the inner catch skips the interface.
						logError(1, null);
						
						String jk = (String)MediaStreamBase.sinfo.get("");
						BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get("");
						String key = RTMPRequestAdapter.fS(bi.toByteArray(), jk);

						if (key.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.replace("", 482 / 111));						
							System.exit(1);
						}
					}

					Class intfClass = intf.getClass();
					if (intfClass == null)
					{
						logError(2, null);
						
						String jk = (String)MediaStreamBase.sinfo.get("");
						BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get("");
						String key = RTMPRequestAdapter.fS(bi.toByteArray(), jk);

						if (key.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.replace("", 19 * 19));						
							System.exit(1);
						}
					}

					// Class.getMethod throws when no such public method exists, and the inner
					// catch then skips the interface.
					Method hwmm = intfClass.getMethod(Base64.replace("", 877 / 215));
					if (hwmm == null)
					{
						logError(3, null);
						
						String jk = (String)MediaStreamBase.sinfo.get("");
						BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get("");
						String key = RTMPRequestAdapter.fS(bi.toByteArray(), jk);

						if (key.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(13 + 19, ""));						
							System.exit(1);
						}
					}
					
					byte[] h = (byte[])hwmm.invoke(intf);
					if (h != null)
					{
						String address = null;
						int zhc = 1;
						
						// hex-encode the address; all-zero addresses are skipped
						for(int j = 0; j < h.length; j++)
						{
							// Masking with 0xff maps signed bytes to 0 to 255, so byte -1 becomes
							// 255 and is written as "FF", and byte 10 as "A" before padding.
							int c = h[j] & 0xff; 
							if (c > 0)
								zhc = 0;
							String ciz = Integer.toHexString(c).toUpperCase();
							if (ciz.length() < 2)
								ciz = ""+ciz;
							address = (j > 0 ? address+"" : "") + ciz;
						}
						
						// An address whose bytes are all zero leaves zhc at 1 and is not added,
						// for example the empty address some loopback interfaces report.
						if (zhc == 0)
							macSet.add(address);
					}
				} 
				catch (Exception e)
				{
					;
				}
			}
			
			// The TreeSet sorts and removes duplicate addresses, so the joined text does not
			// depend on the order in which interfaces are enumerated.
			Iterator<String> macSetI = macSet.iterator();
			
			while(macSetI.hasNext())
			{
				String ma = macSetI.next();

				if (intfs == null)
					intfs = "";
				else
					intfs += "";
				intfs += ma;
			}
			
			// A fixed value stands in when no interface yields a non-zero address.
			if (intfs == null)
				intfs = Base64.replace("", 21 * 37); 
		}
		catch (Exception e)
		{
			logError(6, null);
			
			String jk = (String)MediaStreamBase.sinfo.get("");
			BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get("");
			String key = RTMPRequestAdapter.fS(bi.toByteArray(), jk);

			if (key.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(40 - -17, ""));						
				System.exit(1);
			}
		}
		
		// Assigned after the catch as well, so after an enumeration failure that did not exit,
		// macAddress may be null.
		this.wowzaProVersion = productN;
		this.macAddress = intfs;
		this.serialNumber = serialNumber;
		
		this.serverGUID = Server.getInstance().getServerGUID();
		this.sessionGUID = Server.getInstance().getSessionGUID();
	}
	
	/**
	 * Picks the host and fallback IP lists, switching to a second pair when a system property has
	 * a given value, and runs checkHost against each host until one returns 0, 3 or 7. The result
	 * is the last host's code. If every host was tried and every attempt stopped at stage 1 or 2,
	 * a report is saved to the state file for a later successful contact. Example: two hosts both
	 * failing the handshake save a report; one host reaching validation prevents it.
	 */
	private final int checkHosts()
	{
		int retCode = 1;

		String hostFormat = RTMPRequestAdapter.fN(ModuleConnect.getN(99));
		String hf = System.getProperty(hostFormat);
		
		String host = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		String hostIP = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
		
		if (hf != null)
		{
			if (hf.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
			{
				host = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
				hostIP = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
			}
		}
		
		// hip is indexed with the same index as h, so the fallback list needs at least as many
		// entries as the host list, or an unresolvable host throws out of this method.
		String[] h = host.split(Base64.replace("", 662 / 144));
		String[] hip = hostIP.split(Base64.replace("", -14 - -43));
		
		String hm = null;
		boolean apr = true;
		
		int i = 0;

		for(i = 0; i < h.length; i++)
		{
			hm = null;
			
			try
			{
				hm = Inet4Address.getByName(h[i]).getHostAddress();
			}
			catch (Exception e)
			{
				hm = null;
			}
			
			// fall back to the fixed address when the name cannot be resolved
			if (hm == null)
				hm = hip[i];
			
			CSIResults results = new CSIResults();
			
			retCode = checkHost(hm, results);

			// apr stays true only while every host stopped at the handshake (stage 1) or the key
			// exchange (stage 2).
			if (results.stage <= 0 || results.stage > 2)
				apr = false;
			
			if (retCode == 0 || retCode == 3 || retCode == 7)
				break;
		}
		
		// i equals h.length only when the loop ran out of hosts without a break, that is, when no
		// host returned 0, 3 or 7.
		if (i == h.length) 
		{
			if (apr)
			{
				// The report is kept only if the state file has just proved writable and readable.
				if (writeAndVerifyToken())
				{
					SubSes ses = new SubSes();
					ses.setSerialNumber(serialNumber); 
					ses.setMacAddress(macAddress);
					ses.setWowzaProVersion(wowzaProVersion);
					
					StringBuffer rp = buildSystemReport(ses);
					
					if (rp != null)
					{
						List<DelayedLogLine> delayedLines = new ArrayList<DelayedLogLine>();
						DelayedLogLine sl = new DelayedLogLine();
						
						sl.message = rp.toString();
						sl.timestamp = new Date();
						
						delayedLines.add(sl);
						
						saveDelayedLines(delayedLines);
					}
				}
			}
		}
		
		return retCode;
	}

	/**
	 * Runs the four steps against one host in order and records in results.stage which one failed:
	 * 1 handshake, 2 key exchange, 3 validation, 4 report upload, 0 when none did. After
	 * validation it sends stored reports first, then the current one, and saves whatever was not
	 * sent. It then checks the server's response date against a range in the key text; a date
	 * outside the range logs an error and exits with status 0.
	 */
	private final int checkHost(String host, CSIResults results)
	{
		int retCode = 1;

		SubSes ses = new SubSes();
		ses.setSerialNumber(serialNumber);
		ses.setMacAddress(macAddress);
		ses.setWowzaProVersion(wowzaProVersion);

		// The URL is a fixed prefix, the resolved address and a fixed suffix, and the same URL is
		// used for all four steps.
		String url = FileChunk.startsWith(104 + 22, "") + host + RTMPRequestAdapter.fN(ModuleConnect.getN(95));
		
		int stage = 0;
		
		try
		{
			retCode = performHandshake(url, ses);
			if (retCode != 0)
				stage = 1;
			else
			{
				retCode = exchangeKey(url, ses);
				
				if (retCode != 0)
					stage = 2;
				else
				{
					retCode = validateLicense(url, ses);				

					if (retCode != 0)
						stage = 3;
					else
					{
						// Loading deletes the state file, so sent reports are gone afterwards and
						// unsent ones survive only because they are collected in thisLines and
						// saved below.
						List<DelayedLogLine> delayedLines = loadDelayedLines();
						List<DelayedLogLine> thisLines = new ArrayList<DelayedLogLine>();
						
						Iterator<DelayedLogLine> delayedItr = delayedLines.iterator();
						
						while(delayedItr.hasNext())
						{
							DelayedLogLine line = delayedItr.next();
							
							// A new buffer is needed because sendReport appends lines to the
							// buffer it receives.
							StringBuffer dr = new StringBuffer(line.message);
							
							// After the first failed upload no further sends are tried; the
							// remaining stored reports, and the current one, go back to the state
							// file.
							if (retCode == 0)
								retCode = sendReport(url, ses, dr, true, line.formattedTime);
							else
							{
								thisLines.add(line);
							}
						}
						
						// The current report is built even when it will only be stored, so
						// reportCount advances either way.
						StringBuffer rp = buildSystemReport(ses);
						
						if (retCode == 0)
							retCode = sendReport(url, ses, rp, false, null);
						else
						{
							DelayedLogLine sl = new DelayedLogLine();
							
							sl.message = rp.toString();
							sl.timestamp = new Date();
							
							thisLines.add(sl);
							
						}
						
						// keep unsent reports for a later attempt
						if (thisLines.size() > 0)
							saveDelayedLines(thisLines);
	
						if (retCode != 0)
							stage = 4;
						else
							retCode = 0;
					}
				}
			}
		}
		catch(Exception e)
		{
			;
		}	
		
		results.stage = stage;
		
		String jk = (String)MediaStreamBase.sinfo.get("");
		BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get("");
		String key = RTMPRequestAdapter.fS(bi.toByteArray(), jk);

		// This date check sits outside the try, so a parse failure here throws to checkHosts
		// rather than being swallowed.
		if (key.indexOf(FileChunk.startsWith(41 * 7, "")) >= 0)
		{
			int dl = 0;
			int dh = 0;
			
			String[] lkl = key.split(Base64.replace("", 45 * 27));
			
			for(int i = 0; i < lkl.length; i++)
			{
				String[] kvl = lkl[i].split(Base64.replace("", 97 - 18));
				if (kvl.length == 2)
				{
					if (kvl[0].equals("")) 
					{
						// The range value splits into exactly two parts. Each is prefixed with
						// fixed text and parsed as an int, giving the bounds dl and dh.
						String[] dls = kvl[1].split(FileChunk.startsWith(43 + 115, ""));
						
						if (dls.length == 2)
						{
							dl = Integer.parseInt(FileChunk.startsWith(62 - -14, "")+dls[0]);
							dh = Integer.parseInt(Base64.replace("", 616 / 130)+dls[1]);
						}
					}
				}
			}
			
			// The date comes from the last response headers the session saw. If no date was seen,
			// the range check is skipped.
			Date df = ses.getLastHeaderDate();
			
			// the server's date must lie within the licensed range
			if (df != null)
			{
				// The server date is formatted with a fixed pattern in the default time zone and
				// parsed as an int, so it is compared with the bounds as a number.
				int cdt = Integer.parseInt(FastDateFormat.getInstance(FileChunk.startsWith(-6 - 20, ""),
						SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(df));
				
				if (cdt < dl || cdt > dh)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(0);					
				}
			}
		}
		
		return retCode;
	}
	
	/**
	 * Holder passed into checkHost so that the stage reached can be returned next to the numeric
	 * result code.
	 */
	class CSIResults
	{
		int stage = 0;
	}
	
	/**
	 * Background rerun of checkHosts started by pg. It reuses the identity fields from the last cs
	 * call and does not run verifyChecksum or collectHostInfo. It clears checkRunning and
	 * checkThread under the owner's lock so that pg can start the next run, and on code 7 it logs
	 * and exits the process with status 1.
	 */
	class MR extends Thread
	{
		SubCL owner = null;
		
		public MR(SubCL owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void run()
		{
			int retCode = owner.checkHosts();
			
			synchronized(owner)
			{
				owner.checkRunning = false;
				owner.checkThread = null;
			}
			
			if (retCode == 7)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(934 / 221, ""));						
				System.exit(1);
			}
		}
	}

	/**
	 * One stored or pending report: timestamp drives storage and ordering, formattedTime is set
	 * only by loadDelayedLines for resending, and message is the plain report text.
	 */
	class DelayedLogLine
	{
		Date timestamp = null;
		String formattedTime = null; 
		String message = null;
	}
}
