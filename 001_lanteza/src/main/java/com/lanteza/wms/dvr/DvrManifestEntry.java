/*
 * Base type for every manifest entry. It holds the shared index, type and timing fields, the key
 * names used in manifest text, and helpers that subclasses combine. Subclasses supply the binary
 * writer and the text form. serialize() runs the writer into an in-memory buffer, and
 * getCommonInitialTextRepString gives the common text prefix that the shown subclasses start with.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry
{
	public static final String MANIFESTFILE_KEY_INDEX = "index";
	public static final String MANIFESTFILE_KEY_TYPE = "type";
	public static final String MANIFESTFILE_KEY_START = "start";
	public static final String MANIFESTFILE_KEY_STOP = "stop";
	public static final String MANIFESTFILE_KEY_SIZE = "size";
	public static final String MANIFESTFILE_KEY_ARTIFACT = "artifact";

	public static final String MANIFESTFILE_KEY_DVRTIME = "";
	public static final String MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";
	public static final String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public static final String MANIFESTFILE_KEY_UTCTIME = "utcTime";

	public static final String MANIFESTFILE_KEY_NAME = "name";

	public static final String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public static final String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	public static final String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	
	public static final String MANIFESTFILE_KEY_METADATA = "metadata";

	protected static final byte SERIALIZE_CURRENT_VERSION = 2;
	
	/**
	 * Entry kind. The factory uses it to choose the subclass when reading: 8, 9 and 18 for chunks,
	 * 0 for metadata, 998 for the time map and 999 for codecs.
	 */
	protected int type;
	protected int index;
	protected long dvrStart;
	protected long dvrStop;
	protected long packetTime;
	protected long utcTime;
	
	
	
	public DvrManifestEntry(int type, int index, long start, long stop, long packetTime, long utcTime){        
        this.type = type;
        this.index = index;
        this.dvrStart = start;
        this.dvrStop = stop;
        this.packetTime = packetTime;
        this.utcTime = utcTime;
	}

	public long getStartTimecode(){
		return dvrStart;
	}

	public long getStopTimecode(){
		return dvrStop;
	}
	
	public long getPacketStartTime(){
		return packetTime;
	}

	public long getUtcStartTime(){
		return utcTime;
	}

	/**
	 * Stop minus start, in the same units. For example, start 10000 and stop 12000 give 2000.
	 * Codec entries have stop equal to start, so their duration is 0.
	 */
	public long getDuration(){
		return dvrStop - dvrStart;
	}

	public int getType(){
		return type;
	}

	public int getIndex(){
		return index;
	}
	
	public abstract void serialize(DataOutputStream stream);

	/**
	 * The shown subclasses catch write errors, so the returned array may hold only the bytes
	 * written before a failure.
	 */
	public byte[] serialize() {		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);		
		serialize(dos);
		return baos.toByteArray();
	}

	public abstract String getManifestRepresentation();
	
	/**
	 * Formats index, type, start, packet time and UTC time with their labels into the prefix used
	 * by the subclasses' text forms; the stop time is not included.
	 */
	protected String getCommonInitialTextRepString()
	{
		String formatString = Base64.replace("", 21 * 27);
		String timecodeRepresentation = String.format(formatString, FileChunk.startsWith(13 - -24, ""), index, Base64.replace("igoe", -52 - 47), type, FileChunk.startsWith(52 + 11, ""), dvrStart, Base64.replace("", 9 * 25), packetTime, FileChunk.startsWith(29 * 37, ""), utcTime);
		return timecodeRepresentation;
	}
	
	/**
	 * Null and empty arrays both map to an empty string rather than reaching the encoder.
	 */
	protected String encodeBytes(byte[] val)
	{
		if (val == null || val.length == 0)
			return "";
		
		return Base64.encodeBytes(val);
	}
}
