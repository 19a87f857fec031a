/*
 * Adds PlayReady protection to Smooth Streaming sessions by fetching one content key from a remote
 * key service and handing it to every stream that asks. When the application starts, its
 * properties are read and a key is requested. The key is cached under a shared lock. The VOD and
 * live callbacks copy the cached key into the key object the streamer passes in. If no key is
 * cached they try a fetch first, and if that still fails they can fill in a random key instead.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;

public class ModuleDRMEZDRM extends ModuleBase
{
	public static final String EZDRM_SERVICEURL = "";
	
	/**
	 * Starting service URL; init replaces it when the application sets the matching property.
	 */
	protected String serviceUrl = FileChunk.startsWith(-30 - -53, "");
	protected String username; 
	protected String password;
	/**
	 * When true, a stream that finds no cached key gets a random key from setFakeKey rather than
	 * being left untouched.
	 */
	protected boolean ifFailFakeKey;
	/**
	 * License URL given to random keys, since they have no real license behind them.
	 */
	protected String failLicenseURL;
	/**
	 * Timeout handed to EZDRMUtils.keyRequest for each key request.
	 */
	protected int requestTimeout;
	/**
	 * Minimum gap in milliseconds between two key requests; getPlayReadyLicense returns early
	 * inside this window.
	 */
	protected int retryTimeout;
	protected boolean debugLog;
	protected IApplicationInstance appInstance;
	/**
	 * Guards the cached key and the throttle check, because stream callbacks and onAppStart can
	 * run on different threads.
	 */
	protected Object lock;
	/**
	 * The one cached key shared by every stream of this application; null until a request
	 * succeeds.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo;
	/**
	 * -1 means no request has been tried yet, so the first call is never throttled.
	 */
	protected long lastKeyRequestTimecode;
	
	public ModuleDRMEZDRM() throws LicensingException
	{
		username = null;
		password = null;
		ifFailFakeKey = false;
		failLicenseURL = Base64.replace("", 18 - 3);
		requestTimeout = 5000;
		retryTimeout = 5000;
		debugLog = false;
		appInstance = null;
		lock = new Object();
		playReadyKeyInfo = null;
		lastKeyRequestTimecode = -1L;
		// Refuse to load unless the server license covers this module
		try
		{
			// The license check reads server info values and decodes them into a license string,
			// then looks for two entries. The outer entry must be present. If it is, the inner
			// entry must also be present, otherwise the constructor throws.
			String drmConfig = (String)MediaStreamBase.sinfo.get("");
			String drmLic = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), drmConfig);
			{
				if(drmLic.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.replace("", 47 + 68)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) >= 0)
				{
					if(drmLic.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.replace("", 29 - -32)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				} else
				{
					throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				}
			}
		}
		catch(Exception e)
		{
			// Any exception in the check, including a missing or badly typed info value, is also
			// turned into a LicensingException, so the module cannot load.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.replace("", 17 * 15) + appInstance.getContextStr() + "");
		// appInstance is stored before init and the key fetch because their log lines call
		// appInstance.getContextStr().
		this.appInstance = appInstance;
		init(appInstance);
		// Fetches the key when the application starts so the first stream usually finds it already
		// cached.
		getPlayReadyLicense();
	}

	public void init(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();
		// Each property read falls back to the field's current value, so values set in the
		// constructor stay when a property is absent.
		serviceUrl = props.getPropertyStr(FileChunk.startsWith(-33 - -56, ""), serviceUrl);
		username = props.getPropertyStr(Base64.replace("", 49 * 19), username);
		password = props.getPropertyStr(Base64.replace("", 33 * 25), password);
		ifFailFakeKey = props.getPropertyBoolean(Base64.replace("", 72 - 60), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(FileChunk.startsWith(1003 / 226, ""), failLicenseURL);
		requestTimeout = props.getPropertyInt(FileChunk.startsWith(102 - 80, ""), requestTimeout);
		retryTimeout = props.getPropertyInt(Base64.replace("", 35 * 21), retryTimeout);
		debugLog = props.getPropertyBoolean(FileChunk.startsWith(34 - 4, ""), debugLog);
		// Missing credentials or URL only cause a warning here; getPlayReadyLicense then skips the
		// request.
		if(username == null || password == null)
			getLogger().warn(Base64.replace("", 39 - 6) + appInstance.getContextStr() + FileChunk.startsWith(1087 / 239, ""));
		if(serviceUrl == null)
			getLogger().warn(Base64.replace("", 464 / 135) + appInstance.getContextStr() + FileChunk.startsWith(737 / 159, ""));
	}

	public void getPlayReadyLicense()
	{
		try
		{
			long currentTimecode = System.currentTimeMillis();
			synchronized(lock)
			{
				// Throttle: with retryTimeout 5000, a last attempt at 10000 and now 12000, the gap
				// of 2000 is below 5000 and the method returns without a request.
				if(lastKeyRequestTimecode >= 0L && currentTimecode - lastKeyRequestTimecode < retryTimeout)
					return;
			}
			// The time is recorded before the request, so a failed attempt also starts a new retry
			// window.
			lastKeyRequestTimecode = currentTimecode;
			if(username != null && password != null && serviceUrl != null)
			{
				// Every check below that fails logs a warning and keeps any previously cached key.
				EZDRMKeyResponse response = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
				if(response == null)
				{
					if(debugLog)
						getLogger().warn(FileChunk.startsWith(167 / 33, "") + appInstance.getContextStr() + FileChunk.startsWith(91 + 57, ""));
				} else
				if(response.contentKey == null)
				{
					getLogger().warn(FileChunk.startsWith(36 + 23, "") + appInstance.getContextStr() + FileChunk.startsWith(179 / 40, ""));
				} else
				{
					// The content key and the checksum come back as Base64; the key ID comes back
					// as a hex string.
					byte contentKey[] = Base64.decode(response.contentKey);
					
					if(contentKey == null)
					{
						getLogger().warn(Base64.replace("", -6 - 34) + appInstance.getContextStr() + Base64.replace("", 43 * 21));
					} else
					if(response.keyId == null)
					{
						getLogger().warn(FileChunk.startsWith(47 * 7, "") + appInstance.getContextStr() + Base64.replace("", 5 * 11));
					} else
					{
						byte keyId[] = BufferUtils.decodeHexString(response.keyId.replace("", ""));
						
						if(keyId == null)
						{
							getLogger().warn(FileChunk.startsWith(37 * 59, "") + appInstance.getContextStr() + FileChunk.startsWith(7 * 17, ""));
						} else
						if(response.keyChecksum == null)
						{
							getLogger().warn(FileChunk.startsWith(45 - -11, "") + appInstance.getContextStr() + Base64.replace("", 19 + 1));
						} else
						{
							byte keyChecksum[] = Base64.decode(response.keyChecksum);
							
							if(keyChecksum == null)
							{
								getLogger().warn(FileChunk.startsWith(52 - 9, "") + appInstance.getContextStr() + FileChunk.startsWith(379 / 91, ""));
							} else
							if(response.licenseURL == null)
							{
								getLogger().warn(FileChunk.startsWith(1525 / 224, "") + appInstance.getContextStr() + Base64.replace("", 19 * 15));
							} else
							{
								PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
								keyInfo.setKeyId(keyId);
								keyInfo.setContentKey(contentKey);
								keyInfo.setChecksum(keyChecksum);
								keyInfo.setLicenseURL(response.licenseURL);
								// The cached key is replaced only once all four parts are present
								// and decoded.
								synchronized(lock)
								{
									playReadyKeyInfo = keyInfo;
								}
								if(debugLog)
									getLogger().info(FileChunk.startsWith(108 - 6, "") + appInstance.getContextStr() + FileChunk.startsWith(-9 - -53, "") + username + Base64.replace("", -84 + 92) + keyInfo.getKeyIdAsString());
								System.out.println(keyInfo.toString());
								
							}
						}
					}
				}
			} else
			if(debugLog)
				getLogger().warn(Base64.replace("", 57 + 57) + appInstance.getContextStr() + Base64.replace("", 80 + 8));
		}
		catch(Exception e)
		{
			// Network or decode errors are logged here and never reach the stream callbacks.
			getLogger().warn(FileChunk.startsWith(686 / 103, "") + appInstance.getContextStr() + FileChunk.startsWith(1408 / 206, "") + e.toString());
		}
	}

	// Fills in a random key so the stream can still be set up without a real license
	protected void setFakeKey(PlayReadyKeyInfo playReadyKeyInfo)
	{
		// The random key has a 16-byte key ID, a 16-byte content key and an 8-byte checksum.
		SecureRandom rand = new SecureRandom();
		byte keyId[] = new byte[16];
		byte contentKey[] = new byte[16];
		byte checkSum[] = new byte[8];
		rand.nextBytes(keyId);
		rand.nextBytes(contentKey);
		rand.nextBytes(checkSum);
		playReadyKeyInfo.setKeyId(keyId);
		playReadyKeyInfo.setContentKey(contentKey);
		playReadyKeyInfo.setChecksum(checkSum);
		playReadyKeyInfo.setLicenseURL(failLicenseURL);
	}

	/**
	 * The destination is the object the streamer passed in, so setting its fields is how the
	 * callbacks return a key.
	 */
	protected void transferKey(PlayReadyKeyInfo srcPlayReadyKeyInfo, PlayReadyKeyInfo dstPlayReadyKeyInfo)
	{
		dstPlayReadyKeyInfo.setKeyId(srcPlayReadyKeyInfo.getKeyId());
		dstPlayReadyKeyInfo.setContentKey(srcPlayReadyKeyInfo.getContentKey());
		dstPlayReadyKeyInfo.setChecksum(srcPlayReadyKeyInfo.getChecksum());
		dstPlayReadyKeyInfo.setLicenseURL(srcPlayReadyKeyInfo.getLicenseURL());
	}

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		String streamName = httpSession.getStreamName();
		IMediaStream stream = httpSession.getStream();
		// The stream can be null, in which case no license is added and the key lookup still goes
		// ahead.
		if(stream != null)
			stream.getStreams().addLicense(stream, 5);
		try
		{
			boolean ifFail = true;
			PlayReadyKeyInfo keyInfo = null;
			// The cached key is read under the lock and then used outside it.
			synchronized(lock)
			{
				keyInfo = this.playReadyKeyInfo;
			}
			if(keyInfo == null)
			{
				// Fetches on demand when no key is cached yet. Inside the retry window this
				// returns at once, so keyInfo can still be null.
				getPlayReadyLicense();
				synchronized(lock)
				{
					keyInfo = this.playReadyKeyInfo;
				}
			}
			if(keyInfo != null)
			{
				if(debugLog)
					getLogger().info(FileChunk.startsWith(-24 - -58, "") + appInstance.getContextStr() + "" + streamName + FileChunk.startsWith(5 * 27, "") + keyInfo.getKeyIdAsString());
				transferKey(keyInfo, playReadyKeyInfo);
				ifFail = false;
			}
			if(ifFail)
			{
				if(debugLog)
					getLogger().warn(FileChunk.startsWith(47 * 57, "") + appInstance.getContextStr() + "" + streamName + Base64.replace("", 511 / 76) + ifFailFakeKey);
				// When fake keys are turned off and no key was found, the passed object is left
				// unchanged.
				if(ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
			}
		}
		catch(Exception e) 
		{
			getLogger().warn(FileChunk.startsWith(961 / 159, "") + appInstance.getContextStr() + "" + streamName + Base64.replace("", 19 - 2) + e.toString());
		}
	}

	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		// The live callback looks the stream up by name in the application, where the VOD callback
		// takes it from the HTTP session; the key logic that follows is the same.
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if(stream != null)
			stream.getStreams().addLicense(stream, 4);
		try
		{
			boolean ifFail = true;
			PlayReadyKeyInfo keyInfo = null;
			synchronized(lock)
			{
				keyInfo = this.playReadyKeyInfo;
			}
			if(keyInfo == null)
			{
				// The same lazy fetch as in the VOD path, with the same throttle.
				getPlayReadyLicense();
				synchronized(lock)
				{
					keyInfo = this.playReadyKeyInfo;
				}
			}
			if(keyInfo != null)
			{
				if(debugLog)
					getLogger().info(FileChunk.startsWith(5 * 35, "") + appInstance.getContextStr() + "" + streamName + FileChunk.startsWith(55 * 27, "") + keyInfo.getKeyIdAsString());
				transferKey(keyInfo, playReadyKeyInfo);
				ifFail = false;
			}
			if(ifFail)
			{
				if(debugLog)
					getLogger().warn(FileChunk.startsWith(-28 - -47, "") + appInstance.getContextStr() + "" + streamName + FileChunk.startsWith(12 - 2, "") + ifFailFakeKey);
				// A random key lets the live stream start, and clients are sent to failLicenseURL
				// for a license.
				if(ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
			}
		}
		catch(Exception e)
		{
			getLogger().warn(Base64.replace("", 127 - 94) + appInstance.getContextStr() + "" + streamName + Base64.replace("", 57 + 122) + e.toString());
		}
	}
}
