/*
 * Holds the DVR state of one streaming session. This is the application instance and DVR manager
 * id used to find stream stores, a map from base stream names to stream version names, an optional
 * playlist request with its alignment id, and a first chunk index. getStreamVersionName reads the
 * map first. When the caller allows it, it fills a missing entry from the default streaming store
 * of the stream manager for that base name. Nothing is synchronized, and the map is a plain
 * HashMap.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo {
	
	protected IApplicationInstance appInstance;
	   
	private String dvrManagerId;
	
	/**
	 * Base stream name to stream version name. The constructor copies the caller's entries into
	 * this map and keeps no reference to the caller's map.
	 */
	protected Map<String, String> baseToVersionMapping = new HashMap<String, String>();
	
	
	protected DvrPlaylistRequest playlistRequest;
	protected String playlistAlignmentId;
	/**
	 * Stays 0 until setFirstChunkIndex is called.
	 */
	private long firstChunkIndex = 0;
	
	
	public void setPlaylistAlignmentId(String playlistAlignmentId) {
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public DvrPlaylistRequest getPlaylistRequest() {
		return playlistRequest;
	}
	
	public String getPlaylistAlignmentId() {
		return playlistAlignmentId;
	}

	/**
	 * Delegates to the full constructor with no mapping, no playlist request and no alignment id.
	 */
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId) {
		this(appInstance, dvrManagerId, null);
	}
	
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> baseToVersionMapping) {
		this(appInstance, dvrManagerId, baseToVersionMapping, null, null);
	}
	
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> baseToVersionMapping, DvrPlaylistRequest playlistRequest, String playlistAlignmentId) {

		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
		// A null mapping leaves this map empty.
		if(baseToVersionMapping != null)
			this.baseToVersionMapping.putAll(baseToVersionMapping);
		
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}
	
	/**
	 * Searches the values, not the keys, so it answers whether any base name maps to this version.
	 */
	public boolean hasStreamVersion(String version) {
		return baseToVersionMapping.containsValue(version);
	}
	
	public String getDvrManagerId() {
		return dvrManagerId;
	}

	/**
	 * Replaces any version already stored for the same base name.
	 */
	public void putStreamVersionMapping(String baseName, String streamVersion) {
		baseToVersionMapping.put(baseName, streamVersion);
		
	}
	

	/**
	 * With canAdd false, this returns only what is already mapped, or null. With canAdd true and
	 * no entry, it caches the stream name of the default store and returns it.
	 */
	public String getStreamVersionName(String baseStreamName, boolean canAdd) {
		
		String streamVersionName = baseToVersionMapping.get(baseStreamName);
		if(canAdd && streamVersionName == null) {
			
			IDvrStreamStore defaultStore = findStreamStore(baseStreamName);
			// When no manager or store is found, nothing is cached, so the next call with canAdd
			// repeats the lookup.
			if(defaultStore != null) {
				streamVersionName = defaultStore.getStreamName();
				putStreamVersionMapping(baseStreamName, streamVersionName);
			}
		}
		return streamVersionName;
	}
	
	private final IDvrStreamStore findStreamStore(String baseStreamName) {

		// Returns null when no stream manager is found for this application, manager id and base
		// name.
		IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(this.appInstance, this.dvrManagerId, baseStreamName, false);
		if(dvrStreamManager == null) {
			return null;
		}
		
		return dvrStreamManager.getDefaultStreamingStore();

	}
	
	public void setFirstChunkIndex(long firstChunkIndex) {
		this.firstChunkIndex = firstChunkIndex;
	}
	
	public long getFirstChunkIndex() {
		return firstChunkIndex;
	}
	
	@Override
	public String toString() {
		// Passes the manager id, playlist request, alignment id, mapping and first chunk index to
		// the format, in that order.
		return String.format(FileChunk.startsWith(1502 / 240, ""), dvrManagerId, playlistRequest, playlistAlignmentId,baseToVersionMapping, firstChunkIndex);
	}

}
