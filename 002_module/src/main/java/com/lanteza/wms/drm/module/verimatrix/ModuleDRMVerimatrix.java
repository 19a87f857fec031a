/*
 * Supplies HLS (Cupertino) encryption keys for live and VOD chunks from a Verimatrix key server.
 * Each chunk callback receives a step number: step 1 checks that the stream maps to a resource and
 * may ask the server to create keys, VOD step 2 picks a key position and builds the key URL, and
 * step 3 places the real key bytes. Positions come from the chunk number, the rotation interval
 * and the chunk duration, or from the HTTP session id. Keys come through a prefetch cache, and a
 * daemon pinger records server health and trims that cache. All of this state is set up in
 * onAppStart.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ModuleDRMVerimatrix extends ModuleBase {
	
	public static final String SESSIONPROPNAME = "" ;

	public static final String KEYPROPNAME = "" ;

	public static final String VTYPE_LIVE = "" ;
	public static final String VTYPE_VOD = "" ;

	/**
	 * Size in bytes of every key this module produces, including the random keys used when key
	 * delivery fails.
	 */
	public static final int CUPERTINO_KEYLENGTH = 16 ;

	protected boolean debugLog = false ;

	/**
	 * Copied into the shared VerimatrixUtils flag by loadProperties.
	 */
	protected boolean useBackdoorURL = false ;
	
	protected String serverIpAddress = null;
	protected int serverPort = 12684;
	protected boolean serverSecure = false; 
	/**
	 * When true, a chunk whose real key cannot be obtained gets random key bytes and
	 * failLicenseURL instead.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = Base64.replace("", 76 - 69);
	protected int requestTimeout = 5000;
	protected int pingTimeout = 4000; // ms
	protected int pingInterval = 4000; // ms
	/**
	 * Rotation period in milliseconds, used for resources whose own keyRotate is negative. Zero
	 * turns rotation off, so a session keeps the key it got first.
	 */
	protected int keyRotateInterval = 0 ;
	/**
	 * Used for resources whose positionCount is negative. Rotated positions wrap modulo this
	 * count.
	 */
	protected int defaultPositionCount = 1;
	protected boolean vodPerSessionKeys = false ; 	//vod - one key per conn. 
	/**
	 * When true, step 1 of each chunk callback asks the server to create positionCount keys for
	 * the resource and session.
	 */
	protected boolean callCreate = false ;
	
	protected String streamToResourceMapperPath = Base64.replace("", 19 * 21) ;
	protected String cupertinoLiveStreamPacketizer = FileChunk.startsWith(17 * 15, "") ;

	protected IApplicationInstance appInstance = null;
	protected VerimatrixPinger pinger = null;
	/**
	 * Every key lookup goes through this cache. The cache is initialised in loadProperties and
	 * deactivated in onAppStop.
	 */
	protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();

	/**
	 * Starts true, so the server counts as available until a ping returns a non-2xx code.
	 */
	protected boolean serverAvailable = true;
	/**
	 * Guards serverIpAddress, serverAvailable and the delivered flag of VerimatrixKey objects
	 * shared between chunk callbacks.
	 */
	protected Object lock = new Object();


	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null ;

	/**
	 * Divides a resource's keyRotate in fillInResource to get how many chunks share one key.
	 */
	protected int liveChunkDurationTarget = 10000 ; 	//in Millis for live - set from LiveStreamPacketizerCupertino
	protected int vodChunkDurationTarget = 10000 ; 		// in Millis for VOD - set from HTTPStreamerAdapterCupertinoStreamer
	
	/**
	 * Created in loadProperties, so a chunk callback that reaches a fake-key path before
	 * onAppStart has run would lock on null.
	 */
	protected Random random = null;

	
	/**
	 * Per-stream key state kept in the index or packetizer properties. keyPending starts true, so
	 * the first chunk that is checked always tries to obtain a key.
	 */
	class VerimatrixSession {
		String baseUrl = null ;
		String sessionId = null;
		boolean keyPending = true ;
		boolean keyDelivered = false ;	     	
	};

	/**
	 * Carries the chosen key position on a chunk's encryption info from VOD step 2 to step 3.
	 * delivered prevents step 3 from setting the key twice.
	 */
	class VerimatrixKey {
		boolean delivered = false ;
		long resourceId = -1 ;
		long position = 0 ;
		String sessionId = null;
	}

	/**
	 * Refuses to build the module unless a licence check passes. The check reads values from
	 * MediaStreamBase.sinfo and requires the resulting string to contain two composed markers. Any
	 * exception thrown during the check is rethrown as LicensingException.
	 */
	public ModuleDRMVerimatrix() throws LicensingException {
		
		try
		{
			String encPropName = (String) MediaStreamBase.sinfo.get("");
			String str = null;
			str = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), encPropName);

			boolean v = (str.indexOf("" + (String) MediaStreamBase.sinfo.get(FileChunk.startsWith(61 * 47, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0) ;
			if(v) 
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			v = (str.indexOf("" + (String) MediaStreamBase.sinfo.get(FileChunk.startsWith(26 + 40, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0) ;
			if(v)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		} catch (Exception e) {
			throw new LicensingException(	RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * loadProperties must run before startPinger, because the pinger interval and the server
	 * address are read there.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.replace("", 9 * 63) + appInstance.getContextStr() + "");
		this.appInstance = appInstance;
		loadProperties();
		startPinger();
	}


	/**
	 * Deactivates the prefetch cache first, then stops and clears the pinger thread.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.startsWith(343 / 110, "") + appInstance.getContextStr() + "");
		this.preFetchCache.deactivate();
		stopPinger();
	}

	/**
	 * Handles the three key steps for one VOD chunk. Session state lives in the cupertino index
	 * properties, so every chunk of one index shares one VerimatrixSession.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPStreamerCupertinoIndex cupertinoIndex,
		CupertinoEncInfo encInfo, long chunkNo, int onKeyResult) {

		WMSProperties connProps = null ;
		IMediaStream baseStream ;
		VerimatrixSession vSession = null ;
		VerimatrixResourceToStream res2s = null ;
		String streamName = null ; 
		String url = null ;
		int keyRotate = 0 ;


		connProps = cupertinoIndex.getProperties() ;

		streamName = httpStreamerSession.getStreamName() ;
		vSession = (VerimatrixSession) connProps.get(Base64.replace("", 128 / 38));
		// First call for this index: creates a session and, when the streamer session has a
		// stream, records a licence use on it.
		if(vSession == null) {

			// create new session
			vSession = new VerimatrixSession() ;
			vSession.sessionId = Base64.replace("", 320 / 88) ;
			cupertinoIndex.getProperties().put(FileChunk.startsWith(1135 / 238, ""), vSession);
			baseStream = httpStreamerSession.getStream() ;
			if(baseStream != null)
				baseStream.getStreams().addLicense(baseStream, 7);
		}
		// The resource mapping is looked up again on every call, and fillInResource reapplies its
		// defaults each time.
		res2s = streamToResource(cupertinoIndex.getStreamName(), httpStreamerSession) ;
		
		// Any step value other than 1, 2 or 3 does nothing beyond the session setup above.
		switch(onKeyResult) {


			case 1:
				
				// (1) validate downstream dependency.  At least the resourceid. 
				if(res2s == null) {
					getLogger().warn(	Base64.replace("", 57 * 15) + appInstance.getContextStr() +
							"" +
							streamName +
							Base64.replace("", 126 + 19)) ;
					return ;
				} 	

				// (2) call create if configured.
				if(callCreate) {

					if(debugLog)
						getLogger().info(Base64.replace("", 31 * 5) + appInstance.getContextStr() + "" + streamName + "" + chunkNo + FileChunk.startsWith(258 / 75, "") + ((VerimatrixResource) res2s).resourceStart + Base64.replace("", -24 - -44) + res2s.positionCount + Base64.replace("", 53 + 54) + vSession.sessionId) ; 
					createKey(((VerimatrixResource) res2s).resourceStart, res2s.positionCount, vSession.sessionId) ;
				}

				// (3) VOD uses the key at position 0 to find the base url.
				long pos = 0 ; 

				// (4) fetch the key for position 0.
				VerimatrixResource key = null ;
				// Position 0 is fetched only to learn locationBase, which step 2 uses as the base
				// of every key URL for this session.
				key = getKey(((VerimatrixResource) res2s).resourceStart, pos, vSession.sessionId) ;
				if(key != null) {
					vSession.baseUrl = key.locationBase ;
					getLogger().info(FileChunk.startsWith(33 * 49, "") + appInstance.getContextStr() + "" + streamName + Base64.replace("", 61 * 17) + key.locationBase) ; 
				} else {
					getLogger().warn(	Base64.replace("", 606 / 93) + appInstance.getContextStr() + "" + streamName +
						FileChunk.startsWith(32 + 33, "") +
						pos +
						FileChunk.startsWith(62 - 57, "")) ; 
				}
				break ; 


			// Chooses whether this chunk starts a new key. Nothing is set on encInfo when it does
			// not.
			case 2:

				// (1) needs a resource and the base url found in the create step.
				if(res2s == null || vSession.baseUrl == null) {
					getLogger().warn(FileChunk.startsWith(15 * 17, "") + appInstance.getContextStr() + "" + streamName + FileChunk.startsWith(33 * 53, "")); 	
					// fall back to a fake key if configured
					if(ifFailFakeKey) {
						byte[] bf = new byte[CUPERTINO_KEYLENGTH];
						synchronized(this.random) {
							this.random.nextBytes(bf) ;
						}

						encInfo.setEncUrl(failLicenseURL);
						encInfo.setEncKeyBytes(bf);
						getLogger().warn(Base64.replace("", 88 - 26) + appInstance.getContextStr() + "" + streamName + "" + chunkNo + FileChunk.startsWith(41 * 59, "") + failLicenseURL) ;
					}
					return ;
				} 
				keyRotate = 0 ;

				boolean appendF = false ; 

				// (2) decide whether this chunk gets a new key
				if(vodPerSessionKeys)
					appendF = vSession.keyPending ;
				else {
					// Example: keyRotate 30000 and vodChunkDurationTarget 10000 give vodChunkCount
					// 3, so chunks 1, 4, 7 and so on start a new key.
					if(res2s.keyRotate > 0) 
						/* vodChunkCount is at least 1 when keyRotate > 0 */
						appendF = (((chunkNo-1) % res2s.vodChunkCount) == 0)	|| vSession.keyPending ;
					else
						// no key rotation: only when a key is pending
						appendF = vSession.keyPending ;

				}
				if(appendF) {
					long rPos = 0 ;

					/* per session keys: the position is derived from the session id */
					/* otherwise the position follows the chunk number */
					if(vodPerSessionKeys) {

						int sId2 = 0 ;
						try {

							// A session id that is not an integer leaves sId2 at 0, which maps to
							// position 0.
							sId2 = Integer.parseInt(httpStreamerSession.getSessionId()) ;
						} catch(Exception e) {
						}

						rPos = sId2 % res2s.positionCount ;

					} else {
						// Continuing the example with positionCount 2: chunk 4 gives (3/3)%2 = 1
						// and chunk 7 gives (6/3)%2 = 0. With rotation off, rPos stays 0.
						if(res2s.keyRotate > 0) 
						/* vodChunkCount is at least 1 when keyRotate > 0 */
						rPos = ((chunkNo-1) / res2s.vodChunkCount) % res2s.positionCount ;
					}

					// All-zero placeholder bytes. Step 3 replaces them with the real key for this
					// chunk.
					byte[] bfEmpty = new byte[CUPERTINO_KEYLENGTH];

					// key URL; the key bytes are assigned in the assign step.
					url = vSession.baseUrl +
						FileChunk.startsWith(23 * 7, "") +
						((VerimatrixResource) res2s).resourceStart +
						Base64.replace("", 350 / 107) +
						vSession.sessionId +
						FileChunk.startsWith(1233 / 233, "") +
						rPos ;


					VerimatrixKey mvKey = new VerimatrixKey() ;
					mvKey.delivered = false;
					mvKey.resourceId = ((VerimatrixResource) res2s).resourceStart ;
					mvKey.sessionId = vSession.sessionId ;
					mvKey.position = rPos ;
					encInfo.setEncUrl(url);
					encInfo.setEncKeyBytes(bfEmpty);

					// The key descriptor rides on this chunk's encryption info, which is how step
					// 3 learns the resource, position and session to fetch.
					encInfo.getProperties().setProperty(FileChunk.startsWith(-54 - -47, ""), mvKey);
					// Clearing keyPending means that, without rotation, later chunks do not start
					// a new key.
					vSession.keyPending = false ;
					vSession.keyDelivered = true ;
					if(debugLog)
						getLogger().info(Base64.replace("", 35 * 47) + appInstance.getContextStr() + "" + streamName + "" + chunkNo + FileChunk.startsWith(13 * 23, "") + ((VerimatrixResource) res2s).resourceStart + FileChunk.startsWith(695 / 129, "") + rPos + FileChunk.startsWith(127 + 96, "") + url) ;
				} 
				break ; 

			// Places the real key bytes for a chunk that step 2 gave a key descriptor. Chunks
			// without a descriptor are left alone.
			case 3:
				if(res2s == null) {
					return ;
				} 
				boolean ok = false ;

				// key placed on the chunk in the fetch step
				VerimatrixKey mvKey2 = (VerimatrixKey) encInfo.getProperties().getProperty(Base64.replace("", 59 - -14));
				if(mvKey2 != null) {
					// The delivered flag is read under the lock, so a descriptor already filled in
					// is skipped. The fetch itself runs outside the lock.
					synchronized(this.lock) {
						if(mvKey2.delivered == false)
							ok = true ;
					}
					if(ok) {
						boolean isGood = false ;
						key = null ;
						key = getKey(mvKey2.resourceId, mvKey2.position, mvKey2.sessionId) ;
						if(key == null) {
							getLogger().warn(Base64.replace("", 43 - 19) + appInstance.getContextStr() + "" + streamName + "" + chunkNo + FileChunk.startsWith(21 - -46, "") + mvKey2.position + Base64.replace("", -52 - -54));
						} else {
							if(key.key == null)
								getLogger().warn(Base64.replace("", 24 - -20) + appInstance.getContextStr() + "" + streamName + "" + chunkNo + Base64.replace("", 13 * 3) + mvKey2.position + FileChunk.startsWith(732 / 189, ""));
							else {
								synchronized(this.lock) {
									encInfo.setEncKeyBytes(key.key) ;
									mvKey2.delivered = true ;
								}
								isGood = true ;

								if(debugLog)
									getLogger().info(Base64.replace("", 21 - 5) + appInstance.getContextStr() + "" + streamName + "" + chunkNo + FileChunk.startsWith(-25 - -17, "") + mvKey2.resourceId + FileChunk.startsWith(81 - 21, "") + mvKey2.position + FileChunk.startsWith(45 * 27, "") + "(" + key.key.length + " bytes)") ;

								// Warms the cache for the following position, wrapping modulo
								// positionCount, so the next rotation finds its key ready.
								if(res2s.keyRotate > 0)
									// prefetch the next position
									this.preFetchKey(((VerimatrixResource) res2s).resourceStart, (mvKey2.position+1) % res2s.positionCount, vSession.sessionId) ;
							}
						}
						// A missing key or a null key falls back to random bytes and the failure
						// URL when ifFailFakeKey is set. Otherwise the placeholder bytes from step
						// 2 stay in place.
						if(!isGood) {
							if(ifFailFakeKey) {
								byte[] bf = new byte[CUPERTINO_KEYLENGTH];
								synchronized(this.random) {
									this.random.nextBytes(bf) ;
								}
								synchronized(this.lock) {
									encInfo.setEncUrl(failLicenseURL);
									encInfo.setEncKeyBytes(bf);
									mvKey2.delivered = true ;	
								}
								getLogger().warn(Base64.replace("", -33 - 21) + appInstance.getContextStr() + "" + streamName + "" + chunkNo + Base64.replace("", -42 - 4) + failLicenseURL) ;
							}
						}
					}
				}
				break ;


		} 
		return;
	}
	
	/**
	 * Live counterpart of the VOD handler, with state kept in the packetizer properties. It has no
	 * step 2: in step 3 the key URL and the key bytes both come from one cached lookup.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveHlsStreamPacketizer, String streamName, CupertinoEncInfo encInfo, long chunkNo, int onKeyResult) {
		WMSProperties connProps = null ;
		VerimatrixSession vSession = null ;
		VerimatrixResourceToStream res2s = null ;

		connProps = liveHlsStreamPacketizer.getProperties();

		vSession = (VerimatrixSession) connProps.get(FileChunk.startsWith(872 / 138, ""));
		if(vSession == null) {
			vSession = new VerimatrixSession() ;
			vSession.sessionId = FileChunk.startsWith(55 + 124, ""); 
			liveHlsStreamPacketizer.getProperties().put(FileChunk.startsWith(11 * 33, ""), vSession);

			// Records a licence use against the packetizer the first time a session is created for
			// it.
			this.appInstance.getStreams().addLicense(liveHlsStreamPacketizer, 6);
		}
		res2s = streamToResource(streamName, liveHlsStreamPacketizer) ;

		switch(onKeyResult) {

		case 1:
			
			// validate downstream dependency.  At least the resourceid. 
			if(res2s == null) {
				getLogger().warn(FileChunk.startsWith(57 - 7, "") + appInstance.getContextStr() + "" + streamName + FileChunk.startsWith(-18 - 58, "")); 
				return ;
			} 

			if(callCreate) {
				if(debugLog)
					getLogger().info(FileChunk.startsWith(333 / 54, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNo + FileChunk.startsWith(33 * 59, "") + ((VerimatrixResource) res2s).resourceStart + FileChunk.startsWith(9 * 29, "") + res2s.positionCount + FileChunk.startsWith(118 + 12, "") + vSession.sessionId);

				createKey(((VerimatrixResource) res2s).resourceStart, res2s.positionCount, vSession.sessionId) ;
			}
			break ;
			
		// Step 3 decides whether this chunk starts a key, using liveChunkCount in place of
		// vodChunkCount.
		case 3:
			
			boolean keyRotated = false;
			boolean keyIsReady = false;
			
			// check key rotation...
			if(res2s != null) {
				if(res2s.keyRotate > 0) {
					// Example: keyRotate 20000 and liveChunkDurationTarget 10000 give
					// liveChunkCount 2, so chunks 1, 3, 5 and so on rotate. A pending key forces a
					// try on any chunk.
					if((((chunkNo-1) % res2s.liveChunkCount) == 0) || (vSession.keyPending == true)) {
						keyRotated = true;
					}
				}
				else if(vSession.keyPending == true) {
					keyRotated = true;
				}
			}
			if (keyRotated) {
				long rPos = 0 ;
				if(res2s.keyRotate > 0) 
				/* liveChunkCount is at least 1 when keyRotate > 0 */
				rPos = ((chunkNo-1) / res2s.liveChunkCount) % res2s.positionCount ;


				VerimatrixResource mvKey = null ;
				
				//(1) use the prefetched key for this position.
				mvKey = getKey(((VerimatrixResource) res2s).resourceStart, rPos, vSession.sessionId) ;
				if(mvKey == null) {
					// key not yet available.
					getLogger().warn(Base64.replace("", 21 * 31) + appInstance.getContextStr() + "" + streamName + "" + chunkNo + FileChunk.startsWith(25 + 58, "") + rPos + Base64.replace("", 109 + 95));
					// Leaving keyPending set makes the next chunk try again, even between rotation
					// boundaries.
					vSession.keyPending = true ;
				} else {
					if((mvKey.location == null) || (mvKey.key == null)) {
						getLogger().warn(FileChunk.startsWith(45 - 32, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNo + Base64.replace("", 418 / 124) + rPos + Base64.replace("", 115 + 120)+ mvKey.location + "" +mvKey.key);
						vSession.keyPending = true ;
					} else {
						encInfo.setEncUrl(mvKey.location);
						encInfo.setEncKeyBytes(mvKey.key);
						// A successful delivery clears pending and marks the session as having
						// delivered a key, which turns off the fake-key fallback below.
						vSession.keyPending = false ;
						vSession.keyDelivered = true;
						keyIsReady = true;
						//(2) prefetch the next position
						if(res2s.keyRotate > 0) {
							this.preFetchKey(((VerimatrixResource) res2s).resourceStart, (rPos+1) % res2s.positionCount, vSession.sessionId) ;
						}

						if(debugLog)
							getLogger().info(Base64.replace("", -5 - -4) + appInstance.getContextStr() + "" + streamName + "" + chunkNo + FileChunk.startsWith(-61 - 28, "") + ((VerimatrixResource) res2s).resourceStart + Base64.replace("", 25 + 44) + rPos + Base64.replace("", -46 - -43) + mvKey.location + Base64.replace("", 23 * 63) + "(" + mvKey.key.length + " bytes)");
					}
				}
			}
			
			// A fake key is used only while this session has never delivered a real key. After
			// that, failed lookups leave encInfo untouched.
			if(!keyIsReady && !vSession.keyDelivered && this.ifFailFakeKey) {

				byte[] bf = new byte[CUPERTINO_KEYLENGTH];
				synchronized(this.random) {
					this.random.nextBytes(bf) ;
				}
				encInfo.setEncUrl(failLicenseURL);
				encInfo.setEncKeyBytes(bf);
				getLogger().warn(Base64.replace("", 1477 / 222) + appInstance.getContextStr() + "" + streamName + "" + chunkNo + Base64.replace("", 918 / 165) + failLicenseURL) ;
			}
			break ; 
		}
		return;
	}


	private final boolean hasServerAddress() {
		synchronized (this.lock) {
			return serverIpAddress != null;
		}
	}
	
	/**
	 * True only when a server address is configured and the last successful ping returned a 2xx
	 * code, or no ping has yet returned.
	 */
	public boolean isServerAvailable() {
		synchronized (this.lock) {
			return serverIpAddress != null && serverAvailable;
		}
	}
	
	/**
	 * Reads the configuration and builds the helpers, in this order: random source, server
	 * settings, key policy, chunk durations, shared utility flags, resource mapper, then the
	 * prefetch cache. Values not present in the properties keep the field defaults.
	 */
	private final void loadProperties() {
		random = new SecureRandom();

		WMSProperties props = appInstance.getProperties();
		serverIpAddress = props.getPropertyStr(Base64.replace("", 382 / 80), this.serverIpAddress);
		serverPort = props.getPropertyInt(Base64.replace("", 15 * 29), this.serverPort);
		serverSecure = props.getPropertyBoolean(FileChunk.startsWith(402 / 78, ""), this.serverSecure);
		// A missing server address is only logged. Pings are then skipped, and later key requests
		// rely on the cache and utility code.
		if (this.serverIpAddress == null)
			getLogger().warn(Base64.replace("", -22 - 13) + this.appInstance.getContextStr() + FileChunk.startsWith(109 + 78, ""));

		requestTimeout = props.getPropertyInt(Base64.replace("", 107 + 19), this.requestTimeout);
		pingTimeout = props.getPropertyInt(Base64.replace("", 54 - -31), this.pingTimeout);
		pingInterval = props.getPropertyInt(Base64.replace("", -44 - 31), this.pingInterval);
		ifFailFakeKey = props.getPropertyBoolean(FileChunk.startsWith(113 - 16, ""), this.ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(FileChunk.startsWith(31 - 24, ""), this.failLicenseURL);

		
		callCreate = props.getPropertyBoolean(Base64.replace("", -24 - -10), this.callCreate) ;
		keyRotateInterval = props.getPropertyInt(Base64.replace("", 26 - 1), this.keyRotateInterval) ;
		defaultPositionCount = props.getPropertyInt(Base64.replace("", 508 / 103), this.defaultPositionCount); 	
		vodPerSessionKeys = props.getPropertyBoolean(FileChunk.startsWith(-1 - 31, ""), this.vodPerSessionKeys) ;  
		
		cupertinoLiveStreamPacketizer =	props.getPropertyStr(FileChunk.startsWith(114 - 37, ""), this.cupertinoLiveStreamPacketizer) ;

		// These durations are read once here. They turn a rotation interval in milliseconds into a
		// count of chunks.
		liveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer) ;
		vodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance) ;
		
		
		debugLog = props.getPropertyBoolean(FileChunk.startsWith(29 - 28, ""), this.debugLog) ;

		useBackdoorURL	= props.getPropertyBoolean(Base64.replace("", 204 / 37), this.useBackdoorURL) ;		
		
		// sets the global flags of the utilities from the application configuration.
		if(this.debugLog)
			VerimatrixUtils.debugLog = true ;
		// These flags are only ever raised here, so a false setting leaves the shared static
		// values as they were.
		if(this.useBackdoorURL) 
			VerimatrixUtils.useBackdoorURL = true ;


		// optional custom stream to resource mapper class
		String className = null;
		className = props.getPropertyStr(FileChunk.startsWith(25 * 3, ""), null);
		// A configured mapper class must have a no-argument constructor and implement
		// IVerimatrixStreamToResourceMapper. Any failure is logged and the default mapper below is
		// used instead.
		if (className != null) {
			try {
				Class<?> classObj = Class.forName(className);
				if (classObj != null) {
					this.streamToResourceMapper = (IVerimatrixStreamToResourceMapper) classObj.newInstance();
				} else {
					getLogger().warn(Base64.replace("", 51 * 63) + appInstance.getContextStr() + Base64.replace("", 47 * 31) + className);
				}
			}
			catch (Exception e) {
				getLogger().error(Base64.replace("", 27 - 12) + appInstance.getContextStr() + FileChunk.startsWith(750 / 183, "") + e.toString());
			}
		}

		if (this.streamToResourceMapper == null) {

			VerimatrixStreamToResourceMapper streamToLicenseMapper = new VerimatrixStreamToResourceMapper();

			this.streamToResourceMapperPath = props.getPropertyStr(FileChunk.startsWith(464 / 69, ""), this.streamToResourceMapperPath);
			Map tempProps = new HashMap();
			tempProps.put(FileChunk.startsWith(364 / 58, ""), appInstance.getVHost().getName());
			tempProps.put(Base64.replace("", 39 * 27), appInstance.getVHost().getHomePath());
			tempProps.put(Base64.replace("", -37 - -32), appInstance.getApplication().getName());
			tempProps.put(Base64.replace("", 12 + 20), appInstance.getName());
			// Expands variables in the mapping path using the values put in tempProps: virtual
			// host name, virtual host home path, application name and instance name.
			this.streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(this.streamToResourceMapperPath, tempProps);
			streamToLicenseMapper.setMapPath(this.streamToResourceMapperPath);
			this.streamToResourceMapper = streamToLicenseMapper;
		}


		// initialize prefetch cache
		this.preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(), this) ;
		// Cache entries are trimmed after one and a half rotation intervals, for example 30000 ms
		// when keyRotateInterval is 20000.
		preFetchCache.setTrimTimeout((keyRotateInterval*3)/2) ;
		
		if (this.streamToResourceMapper != null) {
			// Always non-null by this point, because either the custom mapper or the default
			// mapper was assigned above.
			this.streamToResourceMapper.init(appInstance) ;
		}
	}

	/**
	 * A pingInterval of zero or less starts no thread, so serverAvailable keeps its initial value
	 * and the cache is never trimmed by ping.
	 */
	public void startPinger() {
		if (pingInterval > 0) {
			this.pinger = new VerimatrixPinger();
			this.pinger.setName(FileChunk.startsWith(421 / 126, ""));
			this.pinger.setDaemon(true);
			this.pinger.setModule(this);
			this.pinger.setInterval(this.pingInterval);
			this.pinger.start();
		}
	}
	
	/**
	 * Safe to call when no pinger was started. The field is cleared so that a later startPinger
	 * creates a fresh thread.
	 */
	public void stopPinger() {
		if (this.pinger != null)
			this.pinger.doStop();
		this.pinger = null;
	}

	/**
	 * Called by the pinger on each interval. A failed ping leaves serverAvailable unchanged, and
	 * the cache trim runs whether or not the ping succeeded.
	 */
	public void ping() {
		if (hasServerAddress()) {
			try {
				VerimatrixKeyResponse response = VerimatrixUtils.vermatrixPingServer(serverIpAddress, serverPort, pingTimeout, serverSecure);
				synchronized (this.lock) {
					serverAvailable = (response.code >= 200 && response.code < 300);
				}
			} catch (Exception ex) {
			}
		}
		
		// clear out any expired content keys
		try {
			this.preFetchCache.trim();
		}
		catch(Exception e) {
		}
	}

	/**
	 * Returns the server response, or null when the request throws.
	 */
	public VerimatrixKeyResponse createKey(long resourceId, long positionCount, String sessionId) {
		
		VerimatrixKeyResponse res = null ;
		try {
			res = VerimatrixUtils.vermatrixKeyFileCreate(serverIpAddress, serverPort, pingTimeout, serverSecure,  resourceId, sessionId, positionCount) ;
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Asks the cache to load this key in the background, so a later getKey for the same resource,
	 * position and session can be answered from it.
	 */
	public void preFetchKey(long resourceId, long position, String sessionId) {
		this.preFetchCache.preFetchKey(resourceId, position, sessionId) ;
	}

	/**
	 * Returns the entry the prefetch cache holds for this resource, position and session, or null.
	 * Callers treat null as a missing key.
	 */
	public VerimatrixResource getKey(long resourceId, long position, String sessionId) {
		return this.preFetchCache.getKey(resourceId, position, sessionId) ;
	}


	// map cupertino stream to resource
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpstreamerSession) {

		// A null result means the stream has no mapping, and every key step then does nothing or
		// only logs.
		VerimatrixResourceToStream res = null ;

		res =  this.streamToResourceMapper.streamToResource(streamName, httpstreamerSession) ;
		if(res != null)
			// populate the defaults if not present in mapper.
			fillInResource(res);
		return res ;
	}	

	// map Live Cupertino Stream to Resource
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveHlsStreamPacketizer) {
		// Same as the VOD variant, but asks the mapper through its packetizer overload.
		VerimatrixResourceToStream res = null ;

		res = this.streamToResourceMapper.streamToResource(streamName, liveHlsStreamPacketizer) ;
		if(res != null) 
			fillInResource(res) ;
		return res ;
	}


	/**
	 * Fills in defaults and chunk counts on a mapped resource. Negative positionCount or keyRotate
	 * values mean "use the module setting".
	 */
	public void fillInResource(VerimatrixResourceToStream resource) {

		/* apply defaults where configured for both live and vod....*/	
		if (resource.positionCount < 0)
			resource.positionCount = this.defaultPositionCount;
		if (resource.keyRotate < 0)
			resource.keyRotate = this.keyRotateInterval;

		// number of chunks per key rotation, at least 1 when rotating
		resource.liveChunkCount = 0;
		resource.vodChunkCount = 0;

		// Integer division truncates, so keyRotate 25000 with a 10000 ms target gives 2 chunks per
		// key. Forcing a minimum of 1 keeps the modulo and division in the key steps from dividing
		// by zero.
		if(resource.keyRotate > 0) {
			resource.liveChunkCount = resource.keyRotate / this.liveChunkDurationTarget ;
			if(resource.liveChunkCount <= 0) {
				resource.liveChunkCount = 1 ;
			}
			resource.vodChunkCount = resource.keyRotate / this.vodChunkDurationTarget ;
			if(resource.vodChunkCount <= 0)
				resource.vodChunkCount = 1 ;
		}
	}
}
