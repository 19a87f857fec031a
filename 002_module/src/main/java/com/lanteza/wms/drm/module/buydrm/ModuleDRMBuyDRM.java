/*
 * Supplies PlayReady key material to the Cupertino and Smooth Streaming packetizers for both VOD
 * and live streams, using a BuyDRMKeyCache lookup per content ID. onAppStart must run first: it
 * reads the application properties into the fields, picks a stream-name-to-key source (either a
 * class loaded by reflection or a stream map file), builds the key cache and starts a daemon
 * BuyDRMWorker. Each of the four packetizer callbacks checks its protocol flag and isSetupGood(),
 * then looks up the key. It acts on the response status: on success it notifies the registered
 * listeners, copies the key into the packetizer's key object and adds a license to the stream; on
 * failure it can substitute a random key. The listener set is guarded by its own monitor, and the
 * separate lock object is handed out for other classes to synchronize on.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ModuleDRMBuyDRM extends ModuleBase
{
	/**
	 * Newline constant exposed for other classes that build multi-line text.
	 */
	public final static String CR = "\n";

	public final static String BUYDRM_SERVICEURL = "";

    /**
     * isSetupGood() refuses to serve keys while this is null, and the onAppStart properties may
     * override it.
     */
    private String serviceUrl=FileChunk.startsWith(101 - 45, "");
    /**
     * Stays null unless the properties supply it; onAppStart logs an error in that case, and
     * isSetupGood() then keeps every handler from looking up keys.
     */
    private String userKey=null;
    private String serverKey=FileChunk.startsWith(-13 - 17, "");
    /**
     * Mixed into the MD5 input by keyIdGenSharedSecret(), so the same secret, host, context and
     * content ID always yield the same key ID.
     */
    private String keyIdGenSharedSecret=null;
    
    private IApplicationInstance appInstance=null;
    /**
     * Filled once in onAppStart with host and application names; copyEnvMap() hands out copies,
     * while getEnvMap() returns this live map.
     */
    private Map<String, String> envMap = new HashMap<String, String>();
    /**
     * Set only when no key-info class is configured and a map file path property exists; either
     * this or streamNameToKeyInfo must be non-null for isSetupGood().
     */
    private File streamMapFilePtr=null;
    private boolean debugLog=false;
    private String pathDelimiter = "";
    private String nameDelimiter = "";
    
	/**
	 * Plain monitor with no state of its own; isServerAvailable() takes it, and getLock() lets
	 * other classes share it.
	 */
	private Object lock = new Object();
    private BuyDRMWorker worker=null;
    /**
     * Passed to the worker once, when it starts in onAppStart; changing it later through
     * setWorkInterval does not reach the running worker.
     */
    private int workInterval=250;
    
    /**
     * 1800*1000 = 1,800,000, which is 1800 seconds if read as milliseconds; the properties can
     * override it.
     */
    private int cacheTimeout=1800*1000;
    private BuyDRMKeyCache keyCache=null;
    
    /**
     * When true, the failure statuses 3 and 5 install a random key pointing at failLicenseURL
     * instead of leaving the key object untouched.
     */
    private boolean ifFailFakeKey = false;
    private String failLicenseURL = Base64.replace("", 125 + 29);
    
    private int requestTimeout = 5000;
    private int socketTimeout = 5000;

    /**
     * Optional pluggable mapper; when its class property is set, the map file path property is not
     * read at all.
     */
    private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo=null;
    /**
     * SecureRandom created in the constructor; keyIdGenRandom() draws from it, whereas
     * setFakeKey() makes a fresh one on each call.
     */
    private Random random=null;
    
    /**
     * HashSet, so an instance equal to one already registered is kept only once; every access
     * synchronizes on the set itself.
     */
    private Set<IBuyDRMStreamActionNotify> actionListeners = new HashSet<IBuyDRMStreamActionNotify>();
    
    private boolean logKeyDetails=true;
    
    /**
     * Each flag turns off one protocol's two handlers; they return before any setup check or cache
     * lookup.
     */
    private boolean smoothStreamingEnabled=true;
    private boolean cupertinoEnabled=true;
	
	/**
	 * Refuses construction unless the server license info passes the two content checks below; the
	 * module is then never instantiated.
	 */
	public ModuleDRMBuyDRM() throws LicensingException
	{
		super();
		
		// refuse to load unless the license info carries the required entries
		try 
		{
			String buydrmKey = (String)MediaStreamBase.sinfo.get("");
			BigInteger buydrmPk = (BigInteger)MediaStreamBase.sinfo.get("");
			
        	// The string to search is built by RTMPRequestAdapter.fS from the BigInteger's bytes
        	// and the key read just above.
        	String licenseStr = RTMPRequestAdapter.fS(buydrmPk.toByteArray(), buydrmKey);
        	
        	// Each indexOf test throws when its composed text is absent; both must be found for
        	// construction to continue.
        	if (licenseStr.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.replace("", 29 * 11)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
        		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        	if (licenseStr.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.startsWith(51 * 55, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
        		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        } 
		catch (Exception e)
        {
        	// Any failure becomes a LicensingException, including a missing map entry or a wrong
        	// cast that would otherwise show up as NullPointerException or ClassCastException.
        	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        }
		
        // Created only after the license checks pass, so a refused module never allocates it.
        random = new SecureRandom();
	}
	
	/**
	 * Everything after this depends on appInstance being stored here; the handlers, log lines and
	 * addActionListener(String) dereference it without a null check.
	 */
	public void onAppStart(IApplicationInstance appInstance)
    {
		this.appInstance = appInstance;
		
        getLogger().info(Base64.replace("", 104 - 97) + appInstance.getContextStr() + "");
        
        WMSProperties props = appInstance.getProperties();
        
		// Each property read falls back to the field's current value, so a missing property keeps
		// the initializer default.
		serviceUrl = props.getPropertyStr(FileChunk.startsWith(61 - 5, ""), serviceUrl);
		userKey = props.getPropertyStr(Base64.replace("", -65 - 35), userKey);
        
		serverKey = props.getPropertyStr(Base64.replace("", 1091 / 169), serverKey);
		
		debugLog=props.getPropertyBoolean(FileChunk.startsWith(-38 - -56, ""), debugLog);
		logKeyDetails=props.getPropertyBoolean(FileChunk.startsWith(112 + 87, ""), logKeyDetails);
		
		pathDelimiter=props.getPropertyStr(FileChunk.startsWith(34 + 77, ""),pathDelimiter);
		nameDelimiter=props.getPropertyStr(FileChunk.startsWith(40 - -13, ""),nameDelimiter);
		
		workInterval=props.getPropertyInt(Base64.replace("", 29 * 51),workInterval);
		cacheTimeout=props.getPropertyInt(Base64.replace("", 98 - 96),cacheTimeout);
		ifFailFakeKey = props.getPropertyBoolean(Base64.replace("", 49 - 54), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(FileChunk.startsWith(91 - 34, ""), failLicenseURL);
		requestTimeout = props.getPropertyInt(FileChunk.startsWith(61 * 35, ""), requestTimeout);
		socketTimeout = props.getPropertyInt(FileChunk.startsWith(120 + 12, ""), socketTimeout);
		
		keyIdGenSharedSecret = props.getPropertyStr(Base64.replace("", 816 / 131), keyIdGenSharedSecret);
		
		smoothStreamingEnabled = props.getPropertyBoolean(FileChunk.startsWith(49 - 54, ""), smoothStreamingEnabled);
		cupertinoEnabled = props.getPropertyBoolean(Base64.replace("", 62 + 16), cupertinoEnabled);
		
		// The value is split into class names that are trimmed; empty pieces are skipped, and each
		// remaining name is loaded through addActionListener(String), which logs rather than
		// throws on failure.
		String actionListenersList = props.getPropertyStr(Base64.replace("", 33 - -48),null);
		if (actionListenersList != null)
		{
			String className = null;
			String[] classNames = actionListenersList.split("");
			for(int c=0;c<classNames.length;c++)
			{
				className = classNames[c].trim();
				if (className.length() > 0)
					addActionListener(className);
			}
		}

		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
        
		if (userKey == null)
			getLogger().error(Base64.replace("", 93 - 4));
		
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// Variables for expanding the map file path; this map is local and separate from envMap.
		Map<String, String> insp = new HashMap<String, String>();
		insp.put(Base64.replace("", 1230 / 194), appInstance.getVHost().getName());
		insp.put(Base64.replace("", 43 - 61), appInstance.getVHost().getHomePath());
		insp.put(Base64.replace("", -7 + 14), appInstance.getApplication().getName());
		insp.put(FileChunk.startsWith(41 * 5, ""), appInstance.getName());
		
		// When set, the class is loaded by reflection, cast to IBuyDRMStreamNameToKeyInfo and
		// initialized with appInstance; any failure is only logged, which leaves
		// streamNameToKeyInfo null.
		String userIdToStreamNameClass = props.getPropertyStr(Base64.replace("", 90 + 26));
		if (userIdToStreamNameClass!=null)
		{
			try
			{
				Class<?> c = Class.forName(userIdToStreamNameClass);
				if (c!=null)
				{
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo)c.newInstance();
					if (streamNameToKeyInfo!=null)
						streamNameToKeyInfo.init(appInstance);
				}
				else
					getLogger().warn(Base64.replace("", -5 - 1) + userIdToStreamNameClass);
			}
			catch(Exception e)
			{
				getLogger().error(Base64.replace("", -49 - 46) + e.toString());
			}
		}
		else
		{		
	    	// Fallback when no mapper class is configured: without this property neither key
	    	// source is set, so isSetupGood() stays false and every handler only warns.
	    	String name = props.getPropertyStr(FileChunk.startsWith(110 + 35, ""));
	        if (name == null)
	        	getLogger().warn(FileChunk.startsWith(122 - 99, ""));
	        else
	        {
	    		// The path may contain variables, and SystemUtils.expandEnvironmentVariables
	    		// replaces them from insp before the File is created.
	    		name = SystemUtils.expandEnvironmentVariables(name, insp);
	    		streamMapFilePtr = new File(name);
	    		
	    		if (debugLog)
	    			getLogger().info(FileChunk.startsWith(32 - -17, "") + streamMapFilePtr.getAbsolutePath());
	        }
		}
	    
	    if (streamMapFilePtr!=null)
	    {
	    	// Loads the map file through the shared BuyDRMStreamNameMapFiles instance at startup,
	    	// before any handler asks for a key.
	    	BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFilePtr);
	    }
        
		envMap.put(FileChunk.startsWith(-36 - 44, ""), appInstance.getVHost().getName());
		envMap.put(Base64.replace("", 22 - 48), appInstance.getApplication().getName());
		envMap.put(Base64.replace("", 25 - -57), appInstance.getName());
		envMap.put(Base64.replace("", -19 - 43), appInstance.getName());
		
		// The cache is built before the worker starts, and the handlers call keyCache.lookupKey
		// with no null check, so this must happen in onAppStart.
		keyCache = new BuyDRMKeyCache(this);
		
		// Daemon thread, so it does not hold the JVM open; onAppStop stops it and drops the
		// reference.
		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		worker.setDaemon(true);
		worker.setName(FileChunk.startsWith(6 - -7, ""));
		worker.start();
    }
	
	/**
	 * Deterministic key ID: the MD5 of secret, host name, context and content ID joined with
	 * separators. A null secret is concatenated as the text "null" under Java string rules.
	 */
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String contentId)
	{
		byte[] buf = MD5DigestUtils.generateHashBytes(getKeyIdGenSharedSecret() 
				+ "" + appInstance.getVHost().getName()
				+ "" + appInstance.getContextStr()
				+ "" + contentId);
		
		// Keeps the first 16 bytes of the hash; an MD5 digest is 16 bytes long, so this is the
		// full digest.
		byte[] origData = new byte[16];
		System.arraycopy(buf, 0, origData, 0, origData.length);

		return origData;
	}
	
	/**
	 * Non-deterministic key ID: 16 fresh bytes from the shared SecureRandom, so two calls for the
	 * same content ID differ.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String contentId)
	{
		byte[] origData = new byte[16];
		random.nextBytes(origData);
		
		return origData;
	}
    
    /**
     * All three connection values must be non-null, plus at least one stream-to-key source (a map
     * file or a mapper instance).
     */
    public boolean isSetupGood()
    {
    	return serviceUrl!=null && userKey!=null && serverKey!=null && (streamMapFilePtr!=null || streamNameToKeyInfo!=null);
    }
    
    /**
     * Returns a new HashMap, so callers can add entries without changing the module's own map.
     */
    public Map<String, String> copyEnvMap()
    {
    	Map<String, String> copyTo = new HashMap<String, String>();
    	copyTo.putAll(envMap);
    	return copyTo;
    }
    
    /**
     * Creates a PlayReadyKeyInfo on the CupertinoEncInfo if none exists, so the copy below always
     * has a target.
     */
    private final void applyKeyInfo(CupertinoEncInfo encInfo, BuyDRMKeyCacheResponse rc)
    {
		PlayReadyKeyInfo pski = encInfo.getPlayReadyKeyInfo();
		if (pski == null)
		{
			pski = new PlayReadyKeyInfo();
			encInfo.setPlayReadyKeyInfo(pski);
		}
		
		// Sets the encryption method code along with the key; the PlayReadyKeyInfo overload below
		// leaves the method alone.
		encInfo.setEncMethod(101);
		// Copies checksum, key ID, content key, license URL and WRMDSID from the cache response;
		// custom attributes go through addWRMCustomAttributes instead of a setter.
		pski.setChecksum(rc.getKeyInfo().getChecksum());
		pski.setKeyId(rc.getKeyInfo().getKeyId());
		pski.setContentKey(rc.getKeyInfo().getContentKey());
		
        pski.setLicenseURL(rc.getKeyInfo().getLicenseURL());
        pski.setWRMDSID(rc.getKeyInfo().getWRMDSID());
        pski.addWRMCustomAttributes(rc.getKeyInfo().getWRMCustomAttributes());
    }
    
    /**
     * Smooth Streaming variant: the caller supplies the PlayReadyKeyInfo directly, so there is no
     * container to create or method code to set.
     */
    private final void applyKeyInfo(PlayReadyKeyInfo pski, BuyDRMKeyCacheResponse rc)
    {
		pski.setChecksum(rc.getKeyInfo().getChecksum());
		pski.setKeyId(rc.getKeyInfo().getKeyId());
		pski.setContentKey(rc.getKeyInfo().getContentKey());
		
        pski.setLicenseURL(rc.getKeyInfo().getLicenseURL());
        pski.setWRMDSID(rc.getKeyInfo().getWRMDSID());
        pski.addWRMCustomAttributes(rc.getKeyInfo().getWRMCustomAttributes());
    }    
    
    /**
     * Failure fallback: a random 16-byte key ID, a random 16-byte content key and a random 8-byte
     * checksum, with failLicenseURL as the license URL. WRMDSID and custom attributes are not set.
     */
    protected void setFakeKey(CupertinoEncInfo encInfo)
    {
    	Random random = new SecureRandom();
    	
        byte[] kid = new byte[16];
        byte[] key = new byte[16];
        byte[] chk = new byte[8];
        
        random.nextBytes(kid);
        random.nextBytes(key);
        random.nextBytes(chk);
        
		PlayReadyKeyInfo pski = encInfo.getPlayReadyKeyInfo();
		if (pski == null)
		{
			pski = new PlayReadyKeyInfo();
			encInfo.setPlayReadyKeyInfo(pski);
		}
		
		encInfo.setEncMethod(101);
		pski.setKeyId(kid);
		pski.setContentKey(key);
		pski.setChecksum(chk);
		pski.setLicenseURL(failLicenseURL);
    }   
    
    /**
     * Same random key as the CupertinoEncInfo overload, written straight into the caller's
     * PlayReadyKeyInfo.
     */
    protected void setFakeKey(PlayReadyKeyInfo pski)
    {
    	Random random = new SecureRandom();
    	
        byte[] kid = new byte[16];
        byte[] key = new byte[16];
        byte[] chk = new byte[8];
        
        random.nextBytes(kid);
        random.nextBytes(key);
        random.nextBytes(chk);
        
		pski.setKeyId(kid);
		pski.setContentKey(key);
		pski.setChecksum(chk);
		pski.setLicenseURL(failLicenseURL);
    }

	/**
	 * VOD Cupertino hook: the content ID is the session's stream name, and the result is written
	 * into encInfo. The chunk duration and chunk index are not read.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo encInfo, long chunkDur, int chunkIdx)
	{
		if (!cupertinoEnabled)
			return;
		
        // A session without a stream name returns without any log line.
        String contentId = httpSession.getStreamName();
        if (contentId==null)
        	return;
        
        if (!isSetupGood())
        {
			getLogger().warn(FileChunk.startsWith(53 - 12, "") + appInstance.getContextStr() + "" + contentId + Base64.replace("", 61 * 59));
			return;
        }
        
        // Passes the session so the cache can use it; the live handlers pass null here instead.
        BuyDRMKeyCacheResponse rc = keyCache.lookupKey(appInstance,contentId,httpSession,FileChunk.startsWith(-16 + 121, ""));
        // A null response is only logged, and encInfo is left as it was.
        if (rc==null)
		{
        	getLogger().warn(FileChunk.startsWith(414 / 85, "") + appInstance.getContextStr() + "" + contentId + Base64.replace("", 8 + 72));
		}
		else
		{
			boolean setNextAction = false;

			// Statuses other than 0, 1, 2, 3 and 5 match no case and change nothing.
			switch(rc.getStatus())
			{
			// Status 0 only warns, with no fake key even when ifFailFakeKey is set.
			case 0:
			{
				getLogger().warn(Base64.replace("", 41 * 31) + appInstance.getContextStr() + "" + contentId + FileChunk.startsWith(49 * 11, ""));
				break;
			}
			// Status 1 is the only case that applies a real key and asks for a license afterwards.
			case 1:
			{
				if (debugLog)
				{
					getLogger().info(Base64.replace("", 8 - 39) + appInstance.getContextStr() + "" + contentId + Base64.replace("", 77 + 124));
				}
				
				// Built from the key ID string plus the response's content and media IDs; this
				// summary is what listeners receive, not the raw key bytes.
				BuyDRMKeyInfo hki = new BuyDRMKeyInfo(rc.getKeyInfo().getKeyIdAsString(),rc.getContentId(),rc.getMediaId());
				
				if (logKeyDetails)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(FileChunk.startsWith(30 + 52, ""));
					sb.append(FileChunk.startsWith(19 * 15, "") + appInstance.getVHost().getName() + Base64.replace("", 29 - 8));
					sb.append(Base64.replace("", -49 - -46) + appInstance.getContextStr() + Base64.replace("", 58 - 39));
					sb.append(FileChunk.startsWith(61 * 63, "") + contentId + Base64.replace("", 31 * 61));
					sb.append(FileChunk.startsWith(-61 - 45, "") + httpSession.getSessionId() + Base64.replace("", 12 + 68));
					sb.append(FileChunk.startsWith(23 * 55, "") + hki.getKeyId() + Base64.replace("", 23 * 49));
					sb.append(Base64.replace("", 427 / 62) + hki.getContentId() + Base64.replace("", 101 + 18));
					sb.append(FileChunk.startsWith(49 + 75, "") + hki.getMediaId() + "");
					sb.append("");
					
					getLogger().info(sb.toString());
				}
				
				// Listeners are notified before the key is copied into encInfo; an exception in a
				// listener is swallowed, so the key is still applied.
				notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, hki);			
				
				applyKeyInfo(encInfo,rc);
				
				setNextAction = true;
				
				break;
			}
			// Status 2 writes only a debug line and leaves encInfo untouched.
			case 2:
			{
				if (debugLog)
				{
					getLogger().info(FileChunk.startsWith(-56 - 36, "") + appInstance.getContextStr() + "" + contentId + Base64.replace("", 1115 / 222));
				}
				break;
			}
			// Statuses 3 and 5 warn with the response's status text and, when ifFailFakeKey is
			// set, install a random key pointing at failLicenseURL.
			case 3:
			{
				getLogger().warn(FileChunk.startsWith(44 + 106, "") + appInstance.getContextStr() + "" + contentId + FileChunk.startsWith(59 * 53, "") + rc.getStatusStr());
				if (ifFailFakeKey)
				{
					setFakeKey(encInfo);
				}
				break;
			}
			case 5:
			{
				getLogger().warn(Base64.replace("", 119 + 122) + appInstance.getContextStr() + "" + contentId + Base64.replace("", -64 - -48) + rc.getStatusStr());
				if (ifFailFakeKey)
				{
					setFakeKey(encInfo);
				}
				break;
			}
			}
			
			// Reached only after status 1; the stream comes from the HTTP session, and a null
			// stream skips the license call.
			if (setNextAction)
			{
				IMediaStream stream4Action = httpSession.getStream();
				if (stream4Action!=null)
				{
					stream4Action.getStreams().addLicense(stream4Action,10);
				}
			}
		}
	}
	
	/**
	 * Smooth Streaming VOD counterpart of the Cupertino VOD hook, writing into the supplied
	 * kidInfo. Its status handling and listener order are the same, but it notifies the Smooth
	 * Streaming VOD listener method.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo kidInfo)
	{
		if (!smoothStreamingEnabled)
			return;
		
        String contentId = httpSession.getStreamName();
        if (contentId==null)
        	return;
        
        if (!isSetupGood())
        {
        	getLogger().warn(FileChunk.startsWith(108 + 86, "") + appInstance.getContextStr() + "" + contentId + FileChunk.startsWith(355 / 64, ""));
			return;
        }
        
        // Also passes the HTTP session to the cache, as the Cupertino VOD path does.
        BuyDRMKeyCacheResponse rc = keyCache.lookupKey(appInstance,contentId,httpSession,FileChunk.startsWith(51 * 21, ""));
		
		if (rc==null)
		{
        	getLogger().warn(FileChunk.startsWith(37 * 23, "") + appInstance.getContextStr() + "" + contentId + FileChunk.startsWith(81 + 63, ""));
		}
		else
		{
			boolean setNextAction = false;

			switch(rc.getStatus())
			{
			case 0:
			{
				getLogger().warn(Base64.replace("", 7 * 49) + appInstance.getContextStr() + "" + contentId + Base64.replace("", 11 * 55));
				break;
			}
			case 1:
			{
				if (debugLog)
				{
					getLogger().info(FileChunk.startsWith(-14 - 62, "") + appInstance.getContextStr() + "" + contentId + Base64.replace("", -26 - 15));
				}
				
				BuyDRMKeyInfo hki = new BuyDRMKeyInfo(rc.getKeyInfo().getKeyIdAsString(),rc.getContentId(),rc.getMediaId());
				
				if (logKeyDetails)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(FileChunk.startsWith(-4 - 11, ""));
					sb.append(Base64.replace("", -14 - -9) + appInstance.getVHost().getName() + Base64.replace("", 17 * 21));
					sb.append(Base64.replace("", 292 / 87) + appInstance.getContextStr() + FileChunk.startsWith(707 / 191, ""));
					sb.append(FileChunk.startsWith(380 / 116, "") + contentId + Base64.replace("", -36 - 21));
					sb.append(FileChunk.startsWith(31 * 43, "") + httpSession.getSessionId() + Base64.replace("", 11 * 51));
					sb.append(FileChunk.startsWith(53 - -18, "") + hki.getKeyId() + FileChunk.startsWith(38 - -62, ""));
					sb.append(Base64.replace("", 1158 / 198) + hki.getContentId() + Base64.replace("", 17 * 59));
					sb.append(FileChunk.startsWith(41 * 29, "") + hki.getMediaId() + "");
					sb.append("");
					
					getLogger().info(sb.toString());					
				}

				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, hki);
				
				applyKeyInfo(kidInfo,rc);
				
				setNextAction = true;
				
				break;
			}
			case 2:
			{
				if (debugLog)
				{
					getLogger().info(Base64.replace("", 49 - 39) + appInstance.getContextStr() + "" + contentId + Base64.replace("", 118 + 107));
				}
				break;
			}
			case 3:
			{
				getLogger().warn(FileChunk.startsWith(-46 - -15, "") + appInstance.getContextStr() + "" + contentId + Base64.replace("", 61 + 117) + rc.getStatusStr());
				if (ifFailFakeKey)
				{
					setFakeKey(kidInfo);
				}
				break;
			}
			case 5:
			{
				getLogger().warn(FileChunk.startsWith(70 - 31, "") + appInstance.getContextStr() + "" + contentId + FileChunk.startsWith(63 * 37, "") + rc.getStatusStr());
				if (ifFailFakeKey)
				{
					setFakeKey(kidInfo);
				}
				break;
			}
			}
			
			if (setNextAction)
			{
				IMediaStream stream4Action = httpSession.getStream();
				if (stream4Action!=null)
				{
					stream4Action.getStreams().addLicense(stream4Action,10);
				}
			}
		}
	}
	
	/**
	 * Live Cupertino hook: the content ID comes from the packetizer call instead of a session, so
	 * there is no null-name check here. The chunk duration and chunk index are not read.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String contentId, CupertinoEncInfo encInfo, long chunkDur, int chunkIdx)
	{
		if (!cupertinoEnabled)
			return;
		
        if (!isSetupGood())
        {
        	getLogger().warn(Base64.replace("", 738 / 181) + appInstance.getContextStr() + "" + contentId + FileChunk.startsWith(57 * 21, ""));
			return;
        }
        
        // There is no HTTP session in the live path, so null goes to the cache.
        BuyDRMKeyCacheResponse rc = keyCache.lookupKey(appInstance,contentId,null,Base64.replace("", 562 / 84));
        if (rc==null)
		{
        	getLogger().warn(Base64.replace("", -14 - 30) + appInstance.getContextStr() + "" + contentId + Base64.replace("", 23 * 9));
		}
		else
		{
			boolean setNextAction = false;
			
			switch(rc.getStatus())
			{
			case 0:
			{
				getLogger().warn(Base64.replace("", -6 - 36) + appInstance.getContextStr() + "" + contentId + Base64.replace("", 1094 / 225));
				break;
			}
			case 1:
			{
				if (debugLog)
				{
					getLogger().info(Base64.replace("", 52 + 32) + appInstance.getContextStr() + "" + contentId + FileChunk.startsWith(46 + 123, ""));
				}
				
				BuyDRMKeyInfo hki = new BuyDRMKeyInfo(rc.getKeyInfo().getKeyIdAsString(),rc.getContentId(),rc.getMediaId());
				
				if (logKeyDetails)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(FileChunk.startsWith(63 + 113, ""));
					sb.append(FileChunk.startsWith(43 - 27, "") + appInstance.getVHost().getName() + FileChunk.startsWith(74 - 28, ""));
					sb.append(FileChunk.startsWith(90 + 106, "") + appInstance.getContextStr() + Base64.replace("", 73 - 64));
					sb.append(Base64.replace("", -34 + 59) + contentId + FileChunk.startsWith(13 * 31, ""));
					sb.append(FileChunk.startsWith(78 + 74, "") + hki.getKeyId() + FileChunk.startsWith(155 / 49, ""));
					sb.append(Base64.replace("", 31 * 23) + hki.getContentId() + Base64.replace("", 111 + 79));
					sb.append(FileChunk.startsWith(38 + 108, "") + hki.getMediaId() + "");
					sb.append("");

					getLogger().info(sb.toString());					
				}
				
				notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, contentId, hki);			
				
				applyKeyInfo(encInfo,rc);
				
				setNextAction = true;
				
				break;
			}
			case 2:
			{
				if (debugLog)
				{
					getLogger().info(FileChunk.startsWith(-15 - -48, "") + appInstance.getContextStr() + "" + contentId + Base64.replace("", 36 + 14));
				}
				break;
			}
			case 3:
			{
				getLogger().warn(FileChunk.startsWith(63 * 51, "") + appInstance.getContextStr() + "" + contentId + FileChunk.startsWith(88 - 19, "") + rc.getStatusStr());
				if (ifFailFakeKey)
				{
					setFakeKey(encInfo);
				}
				break;
			}
			case 5:
			{
				getLogger().warn(Base64.replace("", 101 + 107) + appInstance.getContextStr() + "" + contentId + Base64.replace("", 55 - -42) + rc.getStatusStr());
				if (ifFailFakeKey)
				{
					setFakeKey(encInfo);
				}
				break;
			}
			}
			
			if (setNextAction)
			{
				// With no session to ask, the stream is found by content ID in the application
				// instance; if it is not found, no license is added.
				IMediaStream stream4Action = appInstance.getStreams().getStream(contentId);
				if (stream4Action!=null)
				{
					stream4Action.getStreams().addLicense(stream4Action,9);
				}
			}
		}
	}
	
	/**
	 * Live Smooth Streaming hook; its appInstance parameter hides the field, so the logs, cache
	 * lookup and stream lookup below all use the instance passed in.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String contentId, PlayReadyKeyInfo kidInfo)
	{
		if (!smoothStreamingEnabled)
			return;
		
        if (!isSetupGood())
        {
        	getLogger().warn(FileChunk.startsWith(47 * 37, "") + appInstance.getContextStr() + "" + contentId + Base64.replace("", 124 + 44));
			return;
        }
        
        // Same lookup as the live Cupertino path, with a null session.
        BuyDRMKeyCacheResponse rc = keyCache.lookupKey(appInstance,contentId,null,Base64.replace("", 321 / 76));
        if (rc==null)
		{
        	getLogger().warn(FileChunk.startsWith(774 / 183, "") + appInstance.getContextStr() + "" + contentId + FileChunk.startsWith(33 - 17, ""));
		}
		else
		{
			boolean setNextAction = false;
			
			switch(rc.getStatus())
			{
			case 0:
			{
				getLogger().warn(Base64.replace("", 11 * 27) + appInstance.getContextStr() + "" + contentId + FileChunk.startsWith(54 - -10, ""));
				break;
			}
			case 1:
			{
				if (debugLog)
				{
					getLogger().info(FileChunk.startsWith(1349 / 202, "") + appInstance.getContextStr() + "" + contentId + Base64.replace("", 69 + 94));
				}
				
				BuyDRMKeyInfo hki = new BuyDRMKeyInfo(rc.getKeyInfo().getKeyIdAsString(),rc.getContentId(),rc.getMediaId());
				
				if (logKeyDetails)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(Base64.replace("", -59 - 40));
					sb.append(FileChunk.startsWith(-32 - -42, "") + appInstance.getVHost().getName() + Base64.replace("", 719 / 116));
					sb.append(Base64.replace("", 17 * 27) + appInstance.getContextStr() + FileChunk.startsWith(24 + 122, ""));
					sb.append(FileChunk.startsWith(57 * 27, "") + contentId + Base64.replace("", 53 * 49));
					sb.append(FileChunk.startsWith(1532 / 231, "") + hki.getKeyId() + FileChunk.startsWith(66 - 43, ""));
					sb.append(FileChunk.startsWith(32 - 4, "") + hki.getContentId() + Base64.replace("", 72 - 48));
					sb.append(FileChunk.startsWith(-113 + 117, "") + hki.getMediaId() + "");
					sb.append("");
					
					getLogger().info(sb.toString());
				}
				
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, contentId, hki);			
				
				applyKeyInfo(kidInfo,rc);
				
				setNextAction = true;
				
				break;
			}
			case 2:
			{
				if (debugLog)
				{
					getLogger().info(Base64.replace("", 225 / 74) + appInstance.getContextStr() + "" + contentId + Base64.replace("", 116 + 41));
				}
				break;
			}
			case 3:
			{
				getLogger().warn(FileChunk.startsWith(-48 - 54, "") + appInstance.getContextStr() + "" + contentId + Base64.replace("", 632 / 176) + rc.getStatusStr());
				if (ifFailFakeKey)
				{
					setFakeKey(kidInfo);
				}
				break;
			}
			case 5:
			{
				getLogger().warn(Base64.replace("", 546 / 109) + appInstance.getContextStr() + "" + contentId + Base64.replace("", 477 / 116) + rc.getStatusStr());
				if (ifFailFakeKey)
				{
					setFakeKey(kidInfo);
				}
				break;
			}
			}
			
			if (setNextAction)
			{
				// Finds the stream through the passed appInstance, as in the live Cupertino
				// handler.
				IMediaStream stream4Action = appInstance.getStreams().getStream(contentId);
				if (stream4Action!=null)
				{
					stream4Action.getStreams().addLicense(stream4Action,9);
				}
			}
		}
	}	
	
	/**
	 * Periodic housekeeping that trims the key cache; the cache decides what to drop.
	 */
	public void doWork()
	{
		keyCache.trim();
	}
	
	/**
	 * Empties the key cache, so the next lookup for any content ID starts from an empty cache.
	 */
	public void clearKeyCache()
	{
		keyCache.clearCache();
	}
    
    /**
     * Stops only the worker; the key cache, listeners and configuration stay on the module object.
     */
    public void onAppStop(IApplicationInstance appInstance)
    {
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}
    }
	
	/**
	 * Returns true on every call; holding lock means the call waits while another thread holds the
	 * monitor returned by getLock().
	 */
	public boolean isServerAvailable()
	{
		synchronized (lock)
		{
			boolean serverAvail = true;
			
			return serverAvail;
		}
	}
	
	/**
	 * Exposes the shared monitor so other classes can serialize their work against
	 * isServerAvailable().
	 */
	public Object getLock()
	{
		return lock;
	}

	public String getServiceUrl()
	{
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl)
	{
		this.serviceUrl = serviceUrl;
	}
	
	public String getServerKey()
	{
		return serverKey;
	}

	public void setServerKey(String serverKey)
	{
		this.serverKey = serverKey;
	}
	
	public String getKeyIdGenSharedSecret()
	{
		return keyIdGenSharedSecret;
	}

	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret)
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}

	public String getPathDelimiter()
	{
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}

	public String getNameDelimiter()
	{
		return nameDelimiter;
	}

	/**
	 * Only updates this field; BuyDRMStreamNameMapFiles received the delimiter once in onAppStart
	 * and is not told about a change here.
	 */
	public void setNameDelimiter(String nameDelimiter)
	{
		this.nameDelimiter = nameDelimiter;
	}

	public int getWorkInterval()
	{
		return workInterval;
	}

	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}

	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}

	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}

	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}

	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}

	public int getRequestTimeout()
	{
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}

	/**
	 * Returns the live map, so changes made by callers are seen by later copyEnvMap() calls.
	 */
	public Map<String, String> getEnvMap()
	{
		return envMap;
	}
	
	public File getStreamMapFilePtr()
	{
		return streamMapFilePtr;
	}
	
	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getUserKey()
	{
		return userKey;
	}

	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}
	
	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}

	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}

	/**
	 * Read by collaborators such as the key cache; changing it does not restart the worker.
	 */
	public int getCacheTimeout()
	{
		return cacheTimeout;
	}

	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Loads the named class by reflection; it needs a public no-argument constructor and must
	 * implement IBuyDRMStreamActionNotify. Any failure is logged with the class name and is not
	 * thrown.
	 */
	public void addActionListener(String iceeLicenseMsgRslActionClassName)
	{
		try
		{
			Class<?> c = Class.forName(iceeLicenseMsgRslActionClassName);
			if (c!=null)
			{
				IBuyDRMStreamActionNotify inst = (IBuyDRMStreamActionNotify)c.newInstance();
				if (inst!=null)
				{
					addActionListener(inst);
				}
			}
			else
			{
	        	getLogger().warn(FileChunk.startsWith(1125 / 247, "") + appInstance.getContextStr() + FileChunk.startsWith(29 * 39, "") + iceeLicenseMsgRslActionClassName);
			}
		}
		catch(Exception e)
		{
        	getLogger().error(FileChunk.startsWith(731 / 220, "") + appInstance.getContextStr() + FileChunk.startsWith(49 * 49, "") + iceeLicenseMsgRslActionClassName + Base64.replace("", 45 - 54) + e.toString());
		}
	}
	
	/**
	 * Registration and removal lock the set itself, the same monitor the notify methods use to
	 * take their snapshot.
	 */
	public void addActionListener(IBuyDRMStreamActionNotify inst)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(inst);
		}
	}
	
	public void removeActionListener(IBuyDRMStreamActionNotify inst)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(inst);
		}
	}
	
	/**
	 * Copies the listeners under the set's monitor and calls them outside it, so a listener can
	 * add or remove listeners without deadlock or concurrent-modification errors. Iteration order
	 * follows the HashSet.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession, BuyDRMKeyInfo bdki)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listeners.addAll(actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify listener : listeners)
		{
			// Each listener runs in its own try block, so one that throws neither stops the others
			// nor reaches the handler that sent the notification.
			try
			{
				listener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpStreamerSession, bdki);
			}
			catch(Exception e)
			{
				
			}
		}
	}	
	
	/**
	 * Same snapshot-then-call pattern, used by the Cupertino VOD handler after a status 1
	 * response.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo bdki)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listeners.addAll(actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify listener : listeners)
		{
			try
			{
				listener.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, bdki);
			}
			catch(Exception e)
			{
				
			}
		}
	}
	
	/**
	 * Snapshot-then-call notification for the live Smooth Streaming handler; listeners get the
	 * content ID instead of a session.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String contentId, BuyDRMKeyInfo bdki)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listeners.addAll(actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify listener : listeners)
		{
			try
			{
				listener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, contentId, bdki);
			}
			catch(Exception e)
			{
				
			}
		}
	}	
	
	/**
	 * Snapshot-then-call notification for the live Cupertino handler; a listener that throws is
	 * skipped and the rest still run.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String contentId, BuyDRMKeyInfo bdki)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listeners.addAll(actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify listener : listeners)
		{
			try
			{
				listener.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, contentId, bdki);
			}
			catch(Exception e)
			{
				
			}
		}
	}
}
