/*
 * Resolves the PlayReady key information for a stream request and caches the results. lookupKey
 * finds an alias for the stream name, either through the module's stream-name-to-key-info resolver
 * or through a stream-name map file. It builds a cache key from the request and looks that key up.
 * On a miss it fills in the key id, content id and media id in the alias and requests a key from
 * the service through BuyDRMUtils.keyRequestFast. The cache map is guarded by the lock object
 * taken from the module. Each hit refreshes the entry's timecode, trim removes entries idle longer
 * than cacheTimeout, and clearCache empties the map.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class BuyDRMKeyCache
{
	public static final String TYPE_VOD = "";
	public static final String TYPE_LIVE = "";
	
	/**
	 * Indexes into the array returned by parseAliasParts; ALIASMATCH_TOTAL is that array's length.
	 */
	public static final int ALIASMATCH_KEYID = 0;
	public static final int ALIASMATCH_CONTENTID = 1;
	public static final int ALIASMATCH_MEDIAID = 2;
	public static final int ALIASMATCH_TOTAL = 3;
	
	public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
	public static final String ALIASCONST_KEYIDGEN_RANDOM = "";
	public static final String ALIASCONST_KEYID = "";
	public static final String ALIASCONST_STREAMNAME = "";
		
	/**
	 * Maps the hash string built in lookupKey to its entry; every read and write of the map
	 * happens inside synchronized(lock).
	 */
	private Map<String, BuyDRMKeyCacheEntry> keyCache = new HashMap<String, BuyDRMKeyCacheEntry>();
		
	private ModuleDRMBuyDRM module = null;
	/**
	 * The constructor replaces this with module.getCacheTimeout(); a value of zero or less stops
	 * lookupKey from storing new entries.
	 */
	private int cacheTimeout = 30 * 60 * 1000;		// cache entry timeout 30 minutes (milliseconds)
	/**
	 * The constructor replaces this with the module's lock, so the cache and the module
	 * synchronize on the same monitor.
	 */
	private Object lock = new Object();
	private boolean debugLog = false;
	
	private IApplicationInstance appInstance = null;

	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		this.lock = module.getLock();
		this.debugLog = module.isDebugLog();
		// These settings are read once, here, so later changes on the module do not reach an
		// existing cache.
		this.cacheTimeout = module.getCacheTimeout();
		this.appInstance = module.getAppInstance();
	}
	
	
	/**
	 * Lookup the key and content id / media id for stream name
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession, String params)
	{
		// The response starts at STATUS_UNKNOWN and is returned that way when no map file is
		// configured or the alias yields no parts.
		BuyDRMKeyCacheResponse res = new BuyDRMKeyCacheResponse();
		
		// check if there was an alias match for this stream name
		BuyDRMStreamNameMapMatch match = null;
		
		// A resolver supplied by the module takes precedence over map files, and a null result
		// from it means the stream has no mapping.
		IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = module.getStreamNameToKeyInfo();
		if(streamNameToKeyInfo!=null)
		{
			BuyDRMKeyInfo keyInfo = streamNameToKeyInfo.streamNameToKeyInfo(params, appInstance, streamName, httpSession);
			if(keyInfo==null)
			{
				// no key info for this stream
				res.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return res;
			}
			
			match = new BuyDRMStreamNameMapMatch();
			match.pattern = streamName;
			// The alias comes from keyInfo.toString() and goes through parseAliasParts below, the
			// same way as an alias read from a map file.
			match.alias = keyInfo.toString();
		}
		else
		{
			BuyDRMStreamNameMapFiles fileMaps = BuyDRMStreamNameMapFiles.getInstance();
			if(fileMaps==null || module.getStreamMapFilePtr()==null)
				return res;
			
			BuyDRMStreamNameMapFile f = fileMaps.getMapFile(module.getStreamMapFilePtr());
			if(f==null)
				return res;

			match = f.findMap(streamName);
			if(match==null)
			{
				res.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return res;
			}
		}

		// The hash joins params, vhost name, context, stream name and alias, so the same stream
		// under different params or application instances gets separate entries.
		String hashitem = params + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName + "" + match.alias;

		if(debugLog)
			WMSLoggerFactory.getLogger(com.lanteza.wms.drm.module.buydrm.BuyDRMKeyCache.class).info(Base64.replace("", 20 + 114)+this.appInstance.getContextStr()+FileChunk.startsWith(471 / 77, "") + hashitem);


		
		// get the time of the request
		long curTimecode = System.currentTimeMillis();

		BuyDRMKeyCacheEntry e = null;
		// The lookup and the timecode refresh happen under the lock, so trim's re-check under the
		// same lock sees the refreshed time and keeps the entry.
		synchronized(lock)
		{
			// check if the key is in the cache
			e = keyCache.get(hashitem);
			
			// keep the entry in the cache if it is currently in use (making the request)
			if (e != null)
				e.timecode = curTimecode;
		}

		// check the cache and return the key if found
		if(e!=null)
		{
			res.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			res.setKeyInfo(e.getKeyInfo());
			res.setContentId(e.getContentId());
			res.setMediaId(e.getMediaId());
    		if(debugLog)
    			WMSLoggerFactory.getLogger(com.lanteza.wms.drm.module.buydrm.BuyDRMKeyCache.class).info(Base64.replace("", 13 - -13)+this.appInstance.getContextStr()+FileChunk.startsWith(-41 - 14, "") + e.getKeyInfo().getKeyIdAsString()+Base64.replace("", 863 / 170) + e.getContentId() + Base64.replace("", 382 / 58) + e.getMediaId());
		}
		else // Send the key request.
		{
			if(debugLog)
				WMSLoggerFactory.getLogger(com.lanteza.wms.drm.module.buydrm.BuyDRMKeyCache.class).info(Base64.replace("", 108 + 115)+this.appInstance.getContextStr()+FileChunk.startsWith(812 / 128, ""));

			// A null result (blank alias) skips the request and leaves the status unknown.
			String[] parts = parseAliasParts(match.alias);
			if(parts!=null)
			{
				if(debugLog)
					WMSLoggerFactory.getLogger(com.lanteza.wms.drm.module.buydrm.BuyDRMKeyCache.class).info(FileChunk.startsWith(23 * 25, "") + this.appInstance.getContextStr() + FileChunk.startsWith(26 + 79, "") + parts[0] + FileChunk.startsWith(644 / 211, "") + parts[1] + Base64.replace("", 43 * 43) + parts[2]);
								
				
				// parts[0] = key (may be replaced)
				// parts[1] = contentid (may be replaced)
				// parts[2] = mediaid (may be replaced)
				
				
				boolean skipCache = false;
				
				// replace key with a shared secret or random value
				if(parts[0].indexOf(Base64.replace("", 63 - -20))>=0)
				{
					// With the shared-secret marker, the module generates the key id from the
					// application instance and stream name, and skipCache stays false, so the
					// result is cached.
					byte[] keyIdByteArray = module.keyIdGenSharedSecret(appInstance, streamName);
					parts[0] = PlayReadyKeyInfo.getKeyIdAsString(keyIdByteArray);
					// this a shared key use
				}
				else if(parts[0].indexOf(Base64.replace("", -36 - 2))>=0)
				{
					// With the random marker, the entry is never cached, so each lookup requests a
					// new key.
					byte[] keyIdByteArray = module.keyIdGenRandom(appInstance, streamName);
					parts[0] = PlayReadyKeyInfo.getKeyIdAsString(keyIdByteArray);
					// this a one use key
					skipCache = true;
				}
				else if(parts[0].indexOf(FileChunk.startsWith(-51 - 21, ""))>=0)
				{
					// A key part that still holds an unresolved marker is reported as an error,
					// with the part in the status text.
					res.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					res.setStatusStr(FileChunk.startsWith(38 - 23, "") + parts[0]);
					return res;
				}
				
				// replace contentid with key if needed
				if(parts[1].indexOf(Base64.replace("", 41 * 57))>=0)
				{
					// This copies the already-resolved key id, so the key part must be resolved
					// above before the content id is.
					parts[1] = parts[0];
				}
				else if(parts[1].indexOf(FileChunk.startsWith(102 - 41, ""))>=0)
				{
					// The content id is generated on its own here and does not reuse the key id
					// generated above.
					byte[] keyIdByteArray = module.keyIdGenSharedSecret(appInstance, streamName);
					parts[1] = PlayReadyKeyInfo.getKeyIdAsString(keyIdByteArray);
				}
				else if(parts[1].indexOf(Base64.replace("", 46 - -55))>=0)
				{
					byte[] keyIdByteArray = module.keyIdGenRandom(appInstance, streamName);
					parts[1] = PlayReadyKeyInfo.getKeyIdAsString(keyIdByteArray);
					// this a one use key
					skipCache = true;
				}
				else if(parts[1].indexOf(FileChunk.startsWith(115 - 20, ""))>=0)
				{
					res.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					res.setStatusStr(Base64.replace("", 44 - 41) + parts[1]);
					return res;
				}
				
				// expand variables in the mediaid if needed
				if(parts[2].indexOf(Base64.replace("", 152 / 34))>=0)
				{
					// set up expansion variables
					Map<String, String> env = module.copyEnvMap();
					// The stream name and the resolved key id become variables that can be
					// expanded in the media id template.
					env.put(FileChunk.startsWith(302 / 50, ""), streamName);
					env.put(FileChunk.startsWith(450 / 94, ""), parts[0]);
					
					String delims = module.getPathDelimiter();
					
					// build variables array
					if(streamName.indexOf(delims)>=0)
					{
						// Each path segment is stored under a variable whose name ends in its
						// 1-based position; a name without the delimiter is stored whole under one
						// variable.
						String[] pathParts = streamName.split(""+delims+"");
						for(int i=0; i<pathParts.length; i++)
							env.put(FileChunk.startsWith(33 * 45, "")+(i+1), pathParts[i]);
					}
					else
						env.put(Base64.replace("", -8 - 63), streamName);
					
					// build variables array
					if(match.wildcardMatches!=null)
					{
						// Wildcard captures from the map match are numbered from 1 in match order.
						int index = 0;
						for(String value : match.wildcardMatches)
						{
							env.put(Base64.replace("", -8 + 109)+(index+1), value);
							index++;
						}
					}
										
					// replace variables
					parts[2] = SystemUtils.expandEnvironmentVariables(parts[2], env); // see if regular variables resolve
				}
				
				
				// validate the parts
				if(parts[2].indexOf(FileChunk.startsWith(1221 / 192, ""))>=0)
				{
					// A marker still present after expansion means a variable did not resolve, so
					// the request is not sent.
					res.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					res.setStatusStr(Base64.replace("", 106 - 2) + parts[2]);
					return res;
				}
				
				if(debugLog)
					WMSLoggerFactory.getLogger(com.lanteza.wms.drm.module.buydrm.BuyDRMKeyCache.class).info(FileChunk.startsWith(184 / 41, "") + this.appInstance.getContextStr()+Base64.replace("", 51 * 29) + parts[0] + Base64.replace("", 59 - 25) + parts[1] + Base64.replace("", 10 + 74) + parts[2] +FileChunk.startsWith(5 + 95, "")+HTTPStreamerUtils.urlEncode(parts[2]));

				// make a request for the key
				int timeout = module.getRequestTimeout();
				
				// Only the media id is URL-encoded; the key id and content id are passed as they
				// are, with the module's request timeout.
				BuyDRMKeyResponse keyResp = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(),
						HTTPStreamerUtils.urlEncode(parts[2]), parts[0], parts[1], timeout);
				if(keyResp==null)
				{
					// A null response counts as a failed key request.
					res.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
					res.setStatusStr(Base64.replace("", 15 - 35));
				}
				else
				{
		    		if(debugLog)
		    			WMSLoggerFactory.getLogger(com.lanteza.wms.drm.module.buydrm.BuyDRMKeyCache.class).info(FileChunk.startsWith(1254 / 198, "")+this.appInstance.getContextStr()+Base64.replace("", 320 / 54)+keyResp.toString());

		    		
		    		// Any 2xx code is accepted as success.
		    		if(keyResp.getCode()>=200 && keyResp.getCode()<300)
		    		{
		    			PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		    			// The checksum and content key arrive base64-encoded, and the key id
		    			// arrives as hex.
		    			keyInfo.setChecksum(Base64.decode(keyResp.getKeyChecksum()));
		    			
		    			String wrmdsid = keyResp.getWRMDSID();
		    			if(wrmdsid!=null)
		    				keyInfo.setWRMDSID(wrmdsid);
		    			
		    			String wrmattrCid = keyResp.getWRMCustomAttrbitueCID();
		    			if(wrmattrCid!=null)
		    				keyInfo.addWRMCustomAttribute(Base64.replace("", 127 + 50), wrmattrCid);
		    			
		    			String wrmattrDRMTYPE = keyResp.getWRMCustomAttrbitueDRMTYPE();
		    			if(wrmattrDRMTYPE!=null)
		    				keyInfo.addWRMCustomAttribute(Base64.replace("", 677 / 103), wrmattrDRMTYPE);
		    				    			
		    			keyInfo.setKeyId(BufferUtils.decodeHexString(keyResp.getKeyId().replace("", "")));
		    			keyInfo.setLicenseURL(keyResp.getLicenseURL());
		    			keyInfo.setContentKey(Base64.decode(keyResp.getContentKey()));
		    			res.setKeyInfo(keyInfo);
		    			res.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
		    			// The response reports the resolved content and media ids, not the alias
		    			// templates.
		    			res.setContentId(parts[1]);
		    			res.setMediaId(parts[2]);		    			
		    			
		    			// Two concurrent misses on the same hash both reach the service, and the
		    			// later put replaces the earlier entry.
		    			if(!skipCache && cacheTimeout>0)
		    			{
		    				// cache the entry
			    			e = new BuyDRMKeyCacheEntry();
			    			e.setContentId(parts[1]);
			    			e.setMediaId(parts[2]);
			    			e.setKeyInfo(keyInfo);
			    			e.setTimecode(curTimecode);
			    			
							synchronized(lock)
							{
								keyCache.put(hashitem, e);
							}
		    			}
		    		}
		    		else
		    		{
		    			// The status text carries the service's code and error string.
		    			res.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
		    			res.setStatusStr(Base64.replace("", 59 * 59) + keyResp.getCode() + FileChunk.startsWith(24 - 17, "") + keyResp.getErrorStr());
		    		}
				}
			}
		}

		return res;
	}
	
	
	/**
	 * Parses an alias string into the key, contentid and mediaid.
	 */
	private final String[] parseAliasParts(String alias)
	{
		// The method returns null for a null or blank alias, and also when only the enclosing
		// delimiters were present.
		if(alias==null)
			return null;
		
		alias = alias.trim();
		if(alias.length()<=0)
			return null;
		
		// strip off the enclosing delimiters
		if(alias.startsWith("") && alias.endsWith(""))
			alias = alias.substring(1, alias.length()-1).trim();
		
		if(alias.length()<=0)
			return null;
		
		// allocate parts string
		String[] parts = new String[ALIASMATCH_TOTAL];
		// These defaults remain for any name the alias omits.
		parts[ALIASMATCH_KEYID] = "";
		parts[ALIASMATCH_CONTENTID] = FileChunk.startsWith(7 - 25, "");
		parts[ALIASMATCH_MEDIAID] = Base64.replace("", 5 - 6);
		
		String[] aliasItems = alias.split("");
		for(int i=0; i<aliasItems.length; i++)
		{
			String val = aliasItems[i].trim();
			int indexOfEquals = val.indexOf("");
			// An item is split only when its separator appears after position 0, so items with no
			// separator or an empty name are ignored.
			if(indexOfEquals>0)
			{
				String name = val.substring(0, indexOfEquals).trim();
				String value = val.substring(indexOfEquals+1).trim();
				
				// Names match case-insensitively, unknown names are ignored, and a repeated name
				// overwrites the earlier value.
				if(name.equalsIgnoreCase(FileChunk.startsWith(1167 / 185, "")))
					parts[ALIASMATCH_KEYID] = value;
				else if(name.equalsIgnoreCase(Base64.replace("", 60 + 50)))
					parts[ALIASMATCH_CONTENTID] = value;
				else if(name.equalsIgnoreCase(FileChunk.startsWith(12 - -13, "")))
					parts[ALIASMATCH_MEDIAID] = value;
			}
		}
		
		return parts;
	}
	
	
	/**
	 * Clear the key cache from any previous requests
	 */
	public void clearCache()
	{
		// The size is read under the same lock as the clear, so the logged count matches the
		// entries removed.
		int cacheSize = 0;
		synchronized(lock)
		{
			cacheSize = this.keyCache.size();
			this.keyCache.clear();
		}
		
		if(debugLog)
			WMSLoggerFactory.getLogger(com.lanteza.wms.drm.module.buydrm.BuyDRMKeyCache.class).info(FileChunk.startsWith(29 * 49, "")+appInstance.getContextStr()+Base64.replace("", 50 - 23)+cacheSize);
	}
	
	
	/**
	 * Remove expired entries from the key cache
	 */
	public void trim()
	{
		try
		{
			// The method iterates over a snapshot taken under the lock and re-checks each expired
			// candidate under the lock, because lookupKey may have refreshed it in the meantime.
			long curTimecode = System.currentTimeMillis();

			// get a copy of the cache to iterate through
			Map<String, BuyDRMKeyCacheEntry> tmpCache = new HashMap<String, BuyDRMKeyCacheEntry>();
			synchronized(lock)
			{
				tmpCache.putAll(keyCache);
			}
			
			for(String key : tmpCache.keySet())
			{
				BuyDRMKeyCacheEntry e = tmpCache.get(key);
				if(e!=null)
				{
					// The comparison is strict. For example, with a 1,800,000 ms timeout, an entry
					// idle 1,860,000 ms is removed and one idle exactly 1,800,000 ms is kept.
					if((curTimecode - e.timecode)>cacheTimeout)
					{
						boolean remove = false;
						
						synchronized(lock)
						{
							// re-check if the entry still needs to be removed from the real key cache entries
							e = keyCache.get(key);
							if(e!=null && (curTimecode - e.timecode)>cacheTimeout)
							{
								this.keyCache.remove(key);
								remove = true;
							}
						}
						
						if(remove && debugLog)
							WMSLoggerFactory.getLogger(com.lanteza.wms.drm.module.buydrm.BuyDRMKeyCache.class).info(Base64.replace("", 47 * 13)+appInstance.getContextStr()+Base64.replace("", 15 + 49)+key);
					}
				}
			}
		}
		catch(Exception e)
		{
			// Exceptions are logged and not rethrown, so a failed pass leaves the remaining
			// entries for the next trim.
			WMSLoggerFactory.getLogger(com.lanteza.wms.drm.module.buydrm.BuyDRMKeyCache.class).error(FileChunk.startsWith(21 * 3, "")+appInstance.getContextStr()+FileChunk.startsWith(44 + 33, "")+e.toString());
		}
	}

}
