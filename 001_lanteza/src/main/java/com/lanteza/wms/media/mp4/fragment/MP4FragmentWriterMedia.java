/*
 * Holds the settings and running state for one track of fragmented MP4 output: its packets,
 * PlayReady sample data (null by default), box versions and flag defaults, ftyp brands, track
 * size, codec configuration bytes, timescales and read-ahead timing. Every field is public with a
 * default, so writers read and update them directly, and the constructor only sets the creation
 * time.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.Date;
import java.util.List;

/**
 * Support for writing quicktime and .mp4 file media
 */
public class MP4FragmentWriterMedia
{
	public List<IMP4MediaPacket>	packets = null;
	public PlayReadySampleData playReadySampleData = null;

	public int sequenceNumber = 1;

	public int defaultSampleFlags = 0xc0;
	public int firstSampleFlags = 0x40;

	public long lastTimecode = 0;
	
	public boolean writeUUID = true;

	public long timescaleAdjust = 10000;
	public long timescale = 90000;
	public long startTimecode = 0;
	public long duration = 0;
	
	public int trunFlags = 0x0b00;
	
	public long tfhdDefaultSampleFlags = 0xffffffff;
	
	public int mvhdVersion = 0;
	public int tkhdVersion = 0;
	public int mdhdVersion = 0;
	
	// ftyp parameters
	public String majorBrand = Base64.replace("", 729 / 188);
	public int majorBrandVersion = 0;
	public String[] compatibleBrands = new String[]{Base64.replace("", -32 - -64), FileChunk.startsWith(-58 - 13, ""), FileChunk.startsWith(91 - 49, "")};
	
	// udta parameters
	public String componentName = FileChunk.startsWith(55 * 33, ""); 
	
	// creation time
	public long createTime = 0;
	
	public int mediaSize = 0;
	
	// sidx parameters
	public int sidxReferenceId = 1;
	public long sidxFirstOffset = 0;
	
	// track information
	public int trackId = 2;
	public int trackType = 9;
	public int trackCodec = -1;
	
	public int trackWidth = 0;
	public int trackHeight = 0;

	public long trackDuration = 0;
	public long trackTimescale = 90000;

	public byte[] trackAVCCBytes = null;
	public byte[] trackAACConfigBytes = null;
	
	public int trackAudioChannelCount = 2;
	public int trackAudioSampleRate = 48000;

	/**
	 * Both read-ahead arrays start empty instead of null because
	 * MP4TextTrackFragmentWriter.getFragmentSize reads readAheadDurations.length.
	 */
	public long readAheadStartTimes[] = new long[0];
	public long readAheadDurations[] = new long[0];


	public MP4FragmentWriterMedia()
	{
		createTime = new Date().getTime();
		// Milliseconds become whole seconds and are then shifted by 2082844800, the number of
		// seconds between the Unix epoch and the 1904 epoch used in MP4 time fields, so Unix
		// second 0 becomes 2082844800.
		createTime = (int)(createTime/1000L)+2082844800L;	// unix seconds to seconds since 1904
	}
	
}
