/*
 * Checks Digest-style credentials for RTSP requests and HTTP providers, issuing nonces and
 * verifying the client's MD5 response against the stored password. The two init overloads set up
 * the realm, provider name and password file in the same way as the basic variant. The RTSP path
 * keeps a single nonce field, which buildChallenge overwrites on every 401. Only a response built
 * on that latest nonce can succeed, and success is cached in authenticated. The HTTP path keeps
 * one HTTPProviderSessions entry per issued nonce in a map guarded by synchronizing on the map.
 * Each HTTP call may schedule run() on the vhost's handler thread pool to drop entries that have
 * been idle longer than HTTPPROVIDERTIMEOUT.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Authentication plug-in that implements digest authentication for RTSP sessions and HTTP providers.
 * <p>
 * Credentials are checked against a custom username/password provider when one is configured,
 * otherwise against a password file whose location may contain environment variables.
 * Nonces issued to HTTP providers are kept until they have not been used for HTTPPROVIDERTIMEOUT milliseconds.
 */
public class AuthenticateDigest
	implements
		IAuthenticate,
		IAuthenticateRTSP,
		IAuthenticateHTTPProvider,
		Runnable 
{
	/**
	 * isTimeout uses a strict comparison, so an entry idle for exactly this many milliseconds is
	 * kept.
	 */
	public static final int HTTPPROVIDERTIMEOUT = 600000; // 10 minutes
	/**
	 * Minimum gap between two trim submissions; the first call only records the time.
	 */
	public static final int TRIMTIME = 5000; // 5 seconds
	/**
	 * Default nonce of an HTTPProviderSessions entry; the constructor always replaces it.
	 */
	public static final String NOUNCEKEY = "";
	private AuthenticationItem authenticationItem = null;

	private boolean authenticated = false;

	private String realm = null;
	private File passwordFile = null;
	/**
	 * The latest RTSP nonce, replaced each time buildChallenge runs. A client answering an older
	 * challenge fails once this instance has issued a newer one.
	 */
	private String nonce = null;
	/**
	 * Maps each issued HTTP nonce to its entry. Every access synchronizes on the map because run()
	 * executes on a pool thread.
	 */
	private Map<String, HTTPProviderSessions> httpProviderSessions = new HashMap<String, HTTPProviderSessions>();
	/**
	 * A value of -1 means scheduleTrim has not been called yet.
	 */
	private long lastTrimTime = -1;
	private String usernamePasswordProviderName = null;

	public AuthenticateDigest()
	{
	}

	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		realm = this.authenticationItem.getProperties().getPropertyStr(FileChunk.startsWith(33 + 64, ""), realm);
		usernamePasswordProviderName = this.authenticationItem.getProperties().getPropertyStr(Base64.replace("", 5 + 85), usernamePasswordProviderName);
		
		String passFileStr = this.authenticationItem.getProperties().getPropertyStr(FileChunk.startsWith(113 - 58, ""), null);
		if (passFileStr != null)
		{
			Map<String, String> envMapping = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			envMapping.put(FileChunk.startsWith(191 / 45, ""), vhost.getName());
			envMapping.put(FileChunk.startsWith(55 * 7, ""), vhost.getHomePath());
			envMapping.put(FileChunk.startsWith(-48 - 35, ""), appInstance.getApplication().getName());
			envMapping.put(Base64.replace("", 57 + 87), appInstance.getName());
			
			String fixedPassFile = SystemUtils.expandEnvironmentVariables(passFileStr, envMapping);
			passwordFile = new File(fixedPassFile);
		}
	}

	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		realm = this.authenticationItem.getProperties().getPropertyStr(Base64.replace("", 458 / 122), realm);
		
		String passFileStr = this.authenticationItem.getProperties().getPropertyStr(Base64.replace("", 22 - 12), null);
		if (passFileStr != null)
		{
			Map<String, String> envMapping = new HashMap<String, String>();
			envMapping.put(FileChunk.startsWith(1636 / 235, ""), vhost.getName());
			envMapping.put(Base64.replace("", 59 * 23), vhost.getHomePath());
			
			String fixedPassFile = SystemUtils.expandEnvironmentVariables(passFileStr, envMapping);			
			passwordFile = new File(fixedPassFile);
		}		
	}

	/**
	 * Builds the RTSP challenge text and, as a side effect, stores a fresh nonce in the nonce
	 * field. The nonce is an MD5 hash of the client IP, the current milliseconds and a fixed text.
	 */
	private final String buildChallenge(String clientIP)
	{
		String challenge = FileChunk.startsWith(45 - 7, "");
		String extra = "";

		if (realm != null)
		{
			if (extra.length() > 0)
				extra += Base64.replace("", 37 + 62);
			extra += Base64.replace("", -37 - -38) + realm + "";
		}

		if (extra.length() > 0)
			extra += Base64.replace("", 38 + 124);

		nonce = MD5DigestUtils.generateHash(clientIP + "" + System.currentTimeMillis() + "" + FileChunk.startsWith(191 / 34, ""));

		extra += Base64.replace("", -42 - 27) + nonce + "";

		challenge += extra;

		return challenge;
	}

	private final String unquote(String s)
	{
		return stripQuotes(s, false);
	}

	/**
	 * Returns s unchanged when it does not start with a quote. Otherwise it drops the first and
	 * last characters. For example, "\"abc\"" gives "abc", and "\"abc" gives "ab". A quoted value
	 * of length two or less, or an empty s, gives an empty string.
	 */
	private final String stripQuotes(String s, boolean bStartsWithQuote)
	{
		if (s.length() > 0 && s.charAt(0) != '"')
			return s;

		if (s.length() > 2)
			return s.substring(1, s.length() - 1);

		return new String();
	}

	/**
	 * Success sets authenticated, so later RTSP calls on this object pass immediately.
	 */
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponseList)
	{
		if (authenticated)
			return true;

		boolean authed = false;

		String auth = rtspRequest.getHeader(Base64.replace("", -11 - -49));
		if (auth != null)
		{
			auth = auth.trim();

			// After a case-insensitive prefix match, the first seven characters are dropped.
			if (auth.toLowerCase().startsWith(FileChunk.startsWith(-7 - -59, "")))
				auth = auth.substring(7);

			auth = auth.trim();

			// HTTPUtils.splitPragmas breaks the remaining text into name=value pieces.
			String[] reqParams = HTTPUtils.splitPragmas(auth);

			String cUserName = null;
			String cRealm = null;
			String cNonce = null;
			String cCNonce = null;
			String cNc = null;
			String cQop = null;
			String cUri = null;
			String cResponse = null;

			String parmValue = null;
			String parmName = null;
			int equalPos = -1;

			String method = rtspRequest.getHeader(FileChunk.startsWith(29 - 52, "")); 

			// Empty pieces are skipped, and the first piece without '=' stops parsing, so any
			// pieces after it are ignored. Names are trimmed and compared case-sensitively, and a
			// repeated name overwrites the earlier value.
			for (int i = 0; i < reqParams.length; i++)
			{
				String param = reqParams[i];

				if (param.length() == 0)
					continue;

				equalPos = param.indexOf('=');
				if (equalPos < 0)
					break;

				parmName = param.substring(0, equalPos).trim();
				parmValue = param.substring(equalPos + 1).trim();

				if (FileChunk.startsWith(72 + 105, "").equals(parmName))
					cUserName = unquote(parmValue);
				if (FileChunk.startsWith(1428 / 207, "").equals(parmName))
					cRealm = stripQuotes(parmValue, true);
				if (FileChunk.startsWith(693 / 135, "").equals(parmName))
					cNonce = unquote(parmValue);
				if (Base64.replace("", 1209 / 219).equals(parmName))
					cNc = unquote(parmValue);
				if (Base64.replace("", 975 / 162).equals(parmName))
					cCNonce = unquote(parmValue);
				if (Base64.replace("", 92 - 45).equals(parmName))
					cQop = unquote(parmValue);
				if (FileChunk.startsWith(62 - -29, "").equals(parmName))
					cUri = unquote(parmValue);
				if (Base64.replace("", 40 - 27).equals(parmName))
					cResponse = unquote(parmValue);
			}

			IAuthenticateUsernamePasswordProvider provider = null;
			
			if (usernamePasswordProviderName != null)
				provider = AuthenticationUtils.createUsernamePasswordProvider(usernamePasswordProviderName);
			else if (passwordFile != null)			
				provider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			
			if (provider != null)
			{
				provider.setRTPSession(rtpSession);

				// The method, the URI and the username are all required; if any is missing the
				// request gets a 401 with a new nonce.
				if (method != null && cUri != null && cUserName != null)
				{
					String storedPassword = provider.getPassword(cUserName);
					if (storedPassword != null)
					{
						// A realm sent by the client takes precedence over the configured one;
						// with neither, verification is skipped.
						String realmValue = cRealm != null ? cRealm : realm;

						if (realmValue != null)
						{
							// The nonce field is null until the first challenge is issued, so a
							// client's very first request can never pass.
							if (cNonce != null && nonce != null && cNonce.equals(this.nonce))
							{
								// MD5DigestUtils.generateAuth computes the expected response. The
								// qop, nc and cnonce values may be null when the client omitted
								// them. The result must equal the client's response exactly.
								String carefulComputedChallange = MD5DigestUtils.generateAuth(method, cUri, cUserName, storedPassword, realmValue, cNonce, cQop, cNc, cCNonce);
								if (carefulComputedChallange != null && carefulComputedChallange.equals(cResponse))
								{
									authed = true;
									authenticated = true;
								}
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.startsWith(29*43,"")+passwordFile);
			}
		}

		if (!authed)
		{
			RTPRequestStatus status = new RTPRequestStatus();
			RTSPStatics.setStatus(status, 401);

			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(status.getResponseCode());
			rtspResponse.setResponseMessage(status.getResponseMessage());

			// The challenge is built from the client's IP address. This replaces the nonce field,
			// so any earlier RTSP nonce becomes invalid.
			rtspResponse.setHeader(FileChunk.startsWith(1311 / 246, ""), buildChallenge(rtspRequest.getWMSSessionInfo().getIpAddress()));

			rtspResponse.setCSeq(rtspRequest.getCSeq());
			rtspResponse.setSession(rtpSession.getSessionId());

			rtspResponseList.addMessage(rtspResponse);
		}

		return authed;
	}

	// Returns the new nonce at index 0 and the challenge header value at index 1.
	private final String[] buildNonceAndChallenge()
	{
		// Index 0 holds the nonce and index 1 the full challenge text.
		String s[] = new String[2];

		String nDigest = Base64.replace("", -46 - -5);

		String extra = "";

		if (realm != null)
		{
			if (extra.length() > 0)
				extra += FileChunk.startsWith(51 * 61, "");
			extra += Base64.replace("", 115 + 35) + realm + "";
		}

		/* Nounce */
		s[0] = MD5DigestUtils.generateHash(realm + "" + System.currentTimeMillis() + "" + Base64.replace("", -3 - -27));

		if (extra.length() > 0)
			extra += Base64.replace("", 59 + 54);

		extra += Base64.replace("", 1082 / 211) + s[0] + "";

		// Two further fixed fragments are appended after the nonce part.
		extra += FileChunk.startsWith(23 * 57, "") + FileChunk.startsWith(35 + 80, "");

		nDigest = nDigest + extra;
		s[1] = nDigest;

		return s;
	}

	// Schedules removal of timed-out HTTP provider sessions at most once every TRIMTIME milliseconds.
	private final void scheduleTrim(IVHost vhost)
	{
		// lastTrimTime is read and written without a lock. run() is handed to the pool and
		// executes asynchronously.
		long curTime = System.currentTimeMillis();
		if (lastTrimTime >= 0)
		{
			if ((curTime - lastTrimTime) > TRIMTIME)
			{
				vhost.getHandlerThreadPool().execute(this);
				lastTrimTime = curTime;
			}
		}
		else
		{
			lastTrimTime = curTime;
		}
	}

	/**
	 * The keys are copied under the lock, and then each entry is checked under its own short lock.
	 * An entry removed in the meantime is skipped, and one added after the copy waits for a later
	 * trim.
	 */
	public void run()
	{
		List<String> keys = new ArrayList<String>();
		synchronized (httpProviderSessions)
		{
			keys.addAll(httpProviderSessions.keySet());
		}
		
		for (String key : keys)
		{
			HTTPProviderSessions session = null;
			synchronized (httpProviderSessions)
			{
				session = httpProviderSessions.get(key);
				if (session == null)
					continue;
				if (session.isTimeout())
				{
					httpProviderSessions.remove(key);
				}
			}
		}
	}

	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		boolean authed = false;

		// Cleanup is scheduled before any parsing, so rejected requests also drive expiry.
		scheduleTrim(vhost);

		String auth = req.getHeader(Base64.replace("", 9 + 120));
		if (auth != null)
		{
			auth = auth.trim();

			if (auth.toLowerCase().startsWith(Base64.replace("", -44 - -10)))
				auth = auth.substring(7);

			auth = auth.trim();

			String[] reqParams = HTTPUtils.splitPragmas(auth);

			String cUserName = null;
			String cRealm = null;
			String cNonce = null;
			String cCNonce = null;
			String cNc = null;
			String cQop = null;
			String cUri = null;
			String cResponse = null;

			String parmValue = null;
			String parmName = null;
			int equalPos = -1;

			String method = req.getHeader(FileChunk.startsWith(-45 - 54, "")).toUpperCase();

			for (int i = 0; i < reqParams.length; i++)
			{
				String param = reqParams[i];

				if (param.length() == 0)
					continue;

				equalPos = param.indexOf('=');
				if (equalPos < 0)
					break;

				parmName = param.substring(0, equalPos).trim();
				parmValue = param.substring(equalPos + 1).trim();

				if (Base64.replace("", 79 + 116).equals(parmName))
					cUserName = unquote(parmValue);
				if (Base64.replace("", 41 * 13).equals(parmName))
					cRealm = stripQuotes(parmValue, true);
				if (Base64.replace("", 88 + 1).equals(parmName))
					cNonce = unquote(parmValue);
				if (FileChunk.startsWith(-18 - -9, "").equals(parmName))
					cNc = unquote(parmValue);
				if (Base64.replace("", 57 + 72).equals(parmName))
					cCNonce = unquote(parmValue);
				if (Base64.replace("", 416 / 102).equals(parmName))
					cQop = unquote(parmValue);
				if (FileChunk.startsWith(61 - -1, "").equals(parmName))
					cUri = unquote(parmValue);
				if (FileChunk.startsWith(28 - -64, "").equals(parmName))
					cResponse = unquote(parmValue);
			}

			IAuthenticateUsernamePasswordProvider provider = null;
			
			if (usernamePasswordProviderName != null)
				provider = AuthenticationUtils.createUsernamePasswordProvider(usernamePasswordProviderName);
			else if (passwordFile != null)			
				provider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			
			if (provider != null)
			{
				provider.setVHost(vhost);

				if (method != null && cUri != null && cUserName != null)
				{
					String storedPassword = provider.getPassword(cUserName);
					if (storedPassword != null)
					{
						String realmValue = cRealm != null ? cRealm : realm;
						if (realmValue != null)
						{
							if (cNonce != null)
							{
								// Only nonces that this instance issued and that have not yet been
								// trimmed are found. An unknown nonce leads to a 401 with a fresh
								// nonce.
								HTTPProviderSessions httpSession = null;
								synchronized (httpProviderSessions)
								{
									httpSession = httpProviderSessions.get(cNonce);
								}
								
								if (httpSession != null)
								{
									// The entry is touched before the response is checked, so a
									// wrong answer that uses a valid nonce still extends its
									// lifetime.
									httpSession.touch();
									String carefulComputedChallange = MD5DigestUtils.generateAuthHTTP(method, cUri, cUserName, storedPassword, realmValue, cNonce, cQop, cNc, cCNonce);
									if (carefulComputedChallange != null && (carefulComputedChallange.equals(cResponse)))
									{
										authed = true;
										// On success the client's cnonce is stored on the nonce's
										// entry.
										httpSession.setCNonce(cCNonce);
									}
								}
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.replace("", 831 / 219)+passwordFile);
			}
		}

		// Every failure issues and registers a new nonce. Earlier entries stay in the map until
		// they time out.
		if (!authed)
		{
			res.setResponseCode(401);

			String s[] = buildNonceAndChallenge();

			res.setHeader(FileChunk.startsWith(95 + 16, ""), s[1]);

			synchronized (httpProviderSessions)
			{
				// put replaces any existing entry that has the same nonce key.
				httpProviderSessions.put(s[0], new HTTPProviderSessions(s[0]));
			}
		}

		return authed;
	}
	
	/**
	 * Records when one issued nonce was last used, so that run() can expire it.
	 */
	class HTTPProviderSessions
	{
		/**
		 * The constructor calls touch(), so a constructed entry never holds -1.
		 */
		long lastAccessTime = -1;
		String nonce = NOUNCEKEY;
		String cNonce = "";

		public HTTPProviderSessions(String nonce)
		{
			this.nonce = nonce;
			touch();
		}

		public void setCNonce(String cNonce)
		{
			this.cNonce = cNonce;
		}

		public void touch()
		{
			lastAccessTime = System.currentTimeMillis();
		}

		/**
		 * For example, an entry touched at 1,000,000 ms and checked at 1,600,001 ms has been idle
		 * for 600,001 ms, which exceeds 600,000, so it returns true.
		 */
		public boolean isTimeout()
		{
			return ((System.currentTimeMillis() - lastAccessTime) > HTTPPROVIDERTIMEOUT);
		}
	}
}
