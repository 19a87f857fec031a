/*
 * Package-private configuration property names paired with their defaults, for DVR anchoring,
 * purging, chunk aggregation, duration recalculation, codec waits and debugging. Several
 * properties have no default declared here, and the stream timeout defaults have no property name
 * paired with them in this interface.
 */
package com.lanteza.wms.dvr;

interface IDvrPrivateConstants
{
	static final String PROPERTY_INTERCEPTOR_CHUNK_DELEGATE = "dvrChunkInterceptorDelegate"; 
	
	static final String PROPERTY_UTC_DELEGATE_CLASS = "dvrUtcTimeDelegate";
	static final String PROPERTY_UTC_ALIGN_TO_AUDIO = "dvrUtcAlignToAudio";
	/**
	 * The UTC-align-to-audio property defaults to enabled.
	 */
	static final boolean DEFAULT_PROPERTY_UTC_ALIGN_TO_AUDIO = true;
	
	// whether to use packet received as time base UTC calculation
	static final String PROPERTY_UTC_USE_WOWZA_PACKET_ARRIVAL = "dvrUtcUseWowzaPacketArrivalTime";
	/**
	 * The arrival-time UTC property defaults to off.
	 */
	static final boolean DEFAULT_PROPERTY_UTC_USE_WOWZA_PACKET_ARRIVAL = false;

	static final String PROPERTY_MINIMUM_AVAILABLE_CHUNKS = "dvrMinimumAvailableChunks";
	/**
	 * The default minimum is 3 available chunks.
	 */
	static final int DEFAULT_PROPERTY_MINIMUM_AVAILABLE_CHUNKS = 3;

	static final String PROPERTY_MANIFEST_PURGE_CACHE_SIZE = "dvrManifestPurgeCacheSize";
	/**
	 * The default purge cache size is 10, paired with `PROPERTY_MANIFEST_PURGE_CACHE_SIZE` even
	 * though the constant names differ.
	 */
	static final int DEFAULT_PROPERTY_MANIFEST_PURGE_SIZE = 10;
	
	static final String PROPERTY_VERIFY_CHUNK_EXISTENCE_ON_MANIFEST_LOAD = "dvrVerifyChunkExistenceOnManifestLoad";
	
	static final String PROPERTY_PURGE_CONTROL_CLASS = "dvrPurgeControlClass";
	/**
	 * The default purge-control class name is empty.
	 */
	static final String DEFAULT_PROPERTY_PURGE_CONTROL_CLASS = "";
	
	// for MBR manifest creation
	static final String PROPERTY_MBR_USE_SIMPLEALIGNMENT = "dvrMbrUseSimpleAligner";
	
	// for chunk aggregation
	static final String PROPERTY_MAX_ALLOWABLE_CHUNK_DURATION = "dvrMaxAllowableChunkDuration";
	static final int DEFAULT_PROPERTY_MAX_ALLOWABLE_CHUNK_DURATION = 120000; // 2 minutes
	
	
	// thresholds for recalculating chunk duration
	static final String PROPERTY_RECALC_DURATION_MAX_AV_DIFFERENCE_TRIGGER = "dvrRecalcDurationMaxAVStartDifference";
	/**
	 * When the audio and video start difference exceeds this value, recalculation is triggered.
	 */
	static final int DEFAULT_PROPERTY_RECALC_DURATION_MAX_AV_DIFFERENCE_TRIGGER = 500; // 500 ms
	
	static final String PROPERTY_RECALC_DURATION_TRIGGER_SIZE = "dvrRecalcDurationMaxChunkSize";
	/**
	 * The chunk-size trigger defaults to 60000.
	 */
	static final int DEFAULT_PROPERTY_RECALC_DURATION_TRIGGER_SIZE = 60000; //60 seconds
	
	static final String PROPERTY_MAX_SAVE_HOLDER_SIZE = "dvrMaxSaveHolderSize";
	/**
	 * The save-holder size is capped at 500 by default.
	 */
	static final int DEFAULT_PROPERTY_MAX_SAVE_HOLDER_SIZE = 500;
	
	static final String PROPERTY_WAIT_FOR_CODEC_TIME = "dvrWaitForCodecTime";
	/**
	 * The default codec wait time is 8000.
	 */
	static final int DEFAULT_PROPERTY_WAIT_FOR_CODEC_TIME = 8000;
	
	static final String PROPERTY_AUDIO_GROUP_COUNT = "dvrAudioGroupCount";
	/**
	 * The default audio group count is 3.
	 */
	static final int DEFAULT_PROPERTY_AUDIO_GROUP_COUNT = 3;
	
	static final int DEFAULT_PROPERTY_STREAM_IDLE_TIMEOUT = 300000; // 5 minutes
	static final int DEFAULT_PROPERTY_STREAM_STARTUP_TIMEOUT = 60000; // 1 minute
	
	// for debugging
	static final String PROPERTY_DEBUG_MBR_RESOLVER = "dvrDebugMbrResolver";
	static final String PROPERTY_DEBUG_MBR_RESOLVER_GAP_DETAILS = "dvrDebugMbrResolverGapDetails";
	static final String PROPERTY_DEBUG_MBR_RESOLVER_INTERSECTION_DETAILS = "dvrDebugMbrResolverIntersectionDetails";
	
	/**
	 * Filename formats used when saving chunks.
	 */
	static final String CHUNK_FILENAME_FORMAT_METADATA = "";
	static final String CHUNK_FILENAME_FORMAT_VIDEO = "";
	static final String CHUNK_FILENAME_FORMAT_AUDIO = "";
	static final String CHUNK_FILENAME_FORMAT_DATA = "";
	
	/**
	 * Format used to save a range of chunks in a folder.
	 */
	static final String CHUNK_FOLDER_FORMAT = "";
	
}
