/*
 * Checks Basic-style credentials for RTSP requests and HTTP providers. One of the two init
 * overloads must run first: it reads the realm, an optional provider name and an optional
 * password-file path from the authentication item's properties, and expands placeholders in that
 * path. Both authenticate methods then follow the same steps. They decode a request header into a
 * username and password, pick a credential provider, and compare the password with the stored one.
 * On failure they answer 401 with the text from buildChallenge. Only the RTSP path remembers
 * success: it sets the authenticated field, which lets every later RTSP call on the same object
 * pass.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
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
import java.util.HashMap;
import java.util.Map;

/**
 * Authentication plug-in that implements basic authentication for RTSP sessions and HTTP providers.
 * <p>
 * Credentials are checked against a custom username/password provider when one is configured,
 * otherwise against a password file whose location may contain environment variables.
 */
public class AuthenticateBasic
	implements
		IAuthenticate,
		IAuthenticateRTSP,
		IAuthenticateHTTPProvider
{
	/**
	 * Source of the configuration properties; kept after init but not read again by the shown
	 * methods.
	 */
	private AuthenticationItem authenticationItem = null;

	/**
	 * Set only by authenticateRTSP on success, and never cleared here. Once true, authenticateRTSP
	 * returns true without looking at any header.
	 */
	private boolean authenticated = false;

	private String realm = null;
	/**
	 * Stays null when no path property is configured; the provider lookup then finds nothing and
	 * the request is rejected.
	 */
	private File passwordFile = null;
	/**
	 * Read only by the application-instance init. The vhost init leaves it unchanged, which is
	 * null on a fresh instance.
	 */
	private String usernamePasswordProviderName = null;

	public AuthenticateBasic()
	{
	}

	/**
	 * Initialisation for an application instance. The placeholder map gets two vhost values (name,
	 * home path) and two application values (application name, instance name). The realm property
	 * falls back to the field's current value, which is null on first use.
	 */
	public void init(IApplicationInstance vhostInst, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		realm = this.authenticationItem.getProperties().getPropertyStr(FileChunk.startsWith(80 + 11, ""), realm);
		usernamePasswordProviderName = this.authenticationItem.getProperties().getPropertyStr(Base64.replace("", -55 - 48), usernamePasswordProviderName);
		
		String passFile = this.authenticationItem.getProperties().getPropertyStr(Base64.replace("", 63 * 37), null);
		if (passFile != null)
		{
			Map<String, String> envMapping = new HashMap<String, String>();
			IVHost vhost = vhostInst.getVHost();
			envMapping.put(FileChunk.startsWith(-60 - -27, ""), vhost.getName());
			envMapping.put(FileChunk.startsWith(804 / 194, ""), vhost.getHomePath());
			envMapping.put(Base64.replace("", 32 - -7), vhostInst.getApplication().getName());
			envMapping.put(Base64.replace("", -62 - -1), vhostInst.getName());
			
			// Placeholders in the configured path are replaced from the map before the File is
			// built. Whether the file exists is not checked here.
			String fixedPassFile = SystemUtils.expandEnvironmentVariables(passFile, envMapping);			
			
			passwordFile = new File(fixedPassFile);
		}
	}

	/**
	 * Initialisation at vhost level. Only the vhost name and home path are available for
	 * placeholders, and no provider name is read.
	 */
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		realm = this.authenticationItem.getProperties().getPropertyStr(FileChunk.startsWith(91 - 10, ""), realm);
		
		String passFile = this.authenticationItem.getProperties().getPropertyStr(FileChunk.startsWith(15 * 7, ""), null);
		if (passFile != null)
		{
			Map<String, String> envMapping = new HashMap<String, String>();
			envMapping.put(Base64.replace("", 27 - 39), vhost.getName());
			envMapping.put(FileChunk.startsWith(1267 / 188, ""), vhost.getHomePath());
			
			String fixedPassFile = SystemUtils.expandEnvironmentVariables(passFile, envMapping);			
			
			passwordFile = new File(fixedPassFile);
		}
	}

	/**
	 * Starts from a fixed scheme text and appends a realm part only when a realm was configured.
	 */
	private final String buildChallenge()
	{
		String challenge = Base64.replace("", 55 + 49);

		if (realm != null)
			challenge += Base64.replace("", 911 / 157) + realm + "";

		return challenge;
	}

	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponseList)
	{
		if (authenticated)
			return true;

		boolean authed = false;

		String auth = rtspRequest.getHeader(FileChunk.startsWith(332 / 76, ""));
		if (auth != null)
		{
			auth = auth.trim();

			// The prefix test uses a lowercased copy, so the scheme word matches in any case. The
			// first six characters are then dropped from the original value.
			if (auth.toLowerCase().startsWith(Base64.replace("", 119 - 110)))
				auth = auth.substring(6);

			auth = auth.trim();
			// The remaining token is Base64-decoded. new String(byte[]) turns the bytes into text
			// with the platform default charset.
			byte userPass[] = Base64.decode(auth);
			auth = new String(userPass);

			int colonPos = -1;

			String username = null;
			String password = null;

			// The value is split at the first separator: the text before it is the username, the
			// text after it the password. Without a separator the password stays null, which
			// selects the passwordless branch below.
			if ((colonPos = auth.indexOf("")) >= 0)
			{
				username = auth.substring(0, colonPos);
				password = auth.substring(colonPos + 1);
			}
			else
				username = auth;

			IAuthenticateUsernamePasswordProvider provider = null;
			// A configured provider name takes precedence over the password file. The named
			// provider is created anew on every call, while the password file is fetched from the
			// shared AuthenticationPasswordFiles instance.
			if (usernamePasswordProviderName != null)
				provider = AuthenticationUtils.createUsernamePasswordProvider(usernamePasswordProviderName);
			else if (passwordFile != null)
				provider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);

			if (provider != null)
			{
				provider.setRTPSession(rtpSession);

				// The comparison is exact and case-sensitive. For example, a stored "abc" accepts
				// "abc" but rejects "ABC".
				if (username != null && password != null)
				{
					String storedPassword = provider.getPassword(username);
					if (storedPassword != null && storedPassword.equals(password))
					{
						authed = true;
						authenticated = true;
					}
				}
				else if (provider.userExists(username) && provider.getPassword(username) == null)
				{
					authed = true;
					authenticated = true;
				}
			}
			else
			{
				// Reached when there is no provider. The warning includes passwordFile, which is
				// null when none was configured, and the request then falls through to the 401
				// response.
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.replace("", -3 - 37)+passwordFile);
			}
		}

		// The 401 reply echoes the request's CSeq and carries the session id and the challenge. It
		// is appended to the caller's list, not sent here.
		if (!authed)
		{
			RTPRequestStatus status = new RTPRequestStatus();
			RTSPStatics.setStatus(status, 401);

			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(status.getResponseCode());
			rtspResponse.setResponseMessage(status.getResponseMessage());
			rtspResponse.setHeader(Base64.replace("", 37 * 17), buildChallenge());
			rtspResponse.setCSeq(rtspRequest.getCSeq());
			rtspResponse.setSession(rtpSession.getSessionId());

			rtspResponseList.addMessage(rtspResponse);
		}

		return authed;
	}

	/**
	 * Uses the same parsing and provider logic as authenticateRTSP, but nothing is cached, so
	 * every HTTP request is checked again. The provider receives the vhost instead of an RTP
	 * session.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		boolean authed = false;

		String auth = req.getHeader(Base64.replace("", 902 / 226));
		if (auth != null)
		{
			auth = auth.trim();

			if (auth.toLowerCase().startsWith(Base64.replace("", 1 - -24)))
				auth = auth.substring(6);

			auth = auth.trim();
			byte userPass[] = Base64.decode(auth);
			auth = new String(userPass);

			int colonPos = -1;

			String username = null;
			String password = null;

			if ((colonPos = auth.indexOf("")) >= 0)
			{
				username = auth.substring(0, colonPos);
				password = auth.substring(colonPos + 1);
			}
			else
				username = auth;

			IAuthenticateUsernamePasswordProvider provider = null;
			if (usernamePasswordProviderName != null)
				provider = AuthenticationUtils.createUsernamePasswordProvider(usernamePasswordProviderName);
			else if (passwordFile != null)
				provider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);

			if (provider != null)
			{
				provider.setVHost(vhost);

				if (username != null && password != null)
				{
					String storedPassword = provider.getPassword(username);
					if (storedPassword != null && storedPassword.equals(password))
					{
						authed = true;
					}
				}
				else if (provider.userExists(username) && provider.getPassword(username) == null)
				{
					authed = true;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.replace("", 76 - 15)+passwordFile);
			}
		}

		// On failure the response gets status 401 and the challenge header; any further handling
		// is left to the caller.
		if (!authed)
		{
			res.setResponseCode(401);
			res.setHeader(Base64.replace("", -49 - 40), buildChallenge());
		}

		return authed;
	}
}
