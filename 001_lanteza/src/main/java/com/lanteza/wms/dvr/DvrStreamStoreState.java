/*
 * Holds five boolean flags for a DVR stream store (recording, paused, live, record allowed, play
 * allowed) and converts them to and from a two-byte form. serialize writes a version byte of 1
 * followed by one flag byte with one bit per field. deserialize reads those same two bytes back
 * into a new instance.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * Represents the public state of the stream store.
 * 
 *
 */
public class DvrStreamStoreState
{
	private static final Class<DvrStreamStoreState> logClass = DvrStreamStoreState.class;
	
	private boolean recording;	
	private boolean recordingPaused;
	private boolean live;
	private boolean allowRecord;
	private boolean allowPlay;
	
	public DvrStreamStoreState(boolean recording, boolean recordingPaused, boolean live, boolean allowRecord, boolean allowPlay)
	{
		this.recording       = recording;
		this.recordingPaused = recordingPaused;
		this.live            = live;
		this.allowRecord     = allowRecord;
		this.allowPlay       = allowPlay;
	}

	/**
	 * isCanRecord and canRecord both return allowRecord, and isCanPlay and canPlay both return
	 * allowPlay.
	 */
	public boolean isCanRecord() {
		return allowRecord;
	}

	public void setCanRecord(boolean allowRecord) {
		this.allowRecord = allowRecord;
	}

	public boolean isCanPlay() {
		return allowPlay;
	}

	public void setCanPlay(boolean allowPlay) {
		this.allowPlay = allowPlay;
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	public void setRecordingPaused(boolean recordingPaused) {
		this.recordingPaused = recordingPaused;
	}

	public void setLive(boolean live) {
		this.live = live;
	}

	public boolean isRecording()
	{
		return recording;
	}

	public boolean isRecordingPaused()
	{
		return recordingPaused;
	}

	public boolean isLive()
	{
		return live;
	}

	public boolean canRecord() {
		return allowRecord;
	}
	
	public boolean canPlay() {
		return allowPlay;
	}
	
	/**
	 * Creates a byte array containing the serialized object.
	 * 
	 * @return A byte[] containing the serialized object.
	 */
	public byte[] serialize() 
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Write errors are logged inside the stream overload and not thrown, so the returned array
		// may hold fewer than two bytes.
		serialize(new DataOutputStream(baos));
		return baos.toByteArray();
	}
	
	public void serialize(DataOutputStream os)
	{
		try
		{
			// Write version
			os.writeByte(1);
			
			// Write flags
			byte flags = 0;
			// The bits are distinct powers of two, so += acts as OR and the sum never goes above
			// 0x1F, which fits in a byte; recording plus allowPlay gives 0x01 + 0x10 = 0x11.
			flags += (recording ? 0x01 : 0);
			flags += (recordingPaused ? 0x02 : 0);
			flags += (live ? 0x04 : 0);
			flags += (allowRecord ? 0x08 : 0);
			flags += (allowPlay ? 0x10 : 0);
			os.writeByte(flags);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(25 + 25, "") + ex.toString());
			ex.printStackTrace();
		}
	}
	
	public static DvrStreamStoreState deserialize(byte[] data)
	{
		return deserialize(ByteBuffer.wrap(data));
	}
	
	public static DvrStreamStoreState deserialize(ByteBuffer data)
	{
		DvrStreamStoreState state = null;
		
		try
		{
			// Read version
			data.get();

			// Read flags
			byte flags = data.get();
			// The version byte is read only to skip it and is never checked. Each flag is one bit
			// of the second byte, so 0x11 decodes to recording and allowPlay true and the rest
			// false.
			boolean recording    = (flags & 0x01) != 0;
			boolean recordPause  = (flags & 0x02) != 0;
			boolean live         = (flags & 0x04) != 0;
			boolean allowRecord  = (flags & 0x08) != 0;
			boolean allowPlay    = (flags & 0x10) != 0;

			// populate the object
			state = new DvrStreamStoreState(recording, recordPause, live, allowRecord, allowPlay);
		}
		catch (Exception ex)
		{
			// If fewer than two bytes can be read, get throws; the error is logged and null is
			// returned in place of a state.
			WMSLoggerFactory.getLogger(logClass).error(Base64.replace("", 125 / 36) + ex.toString());
			ex.printStackTrace();
		}
		
		return state;
	}

	@Override
	public String toString() {
		String msg = String.format(Base64.replace("", 21 + 64), recording, recordingPaused, live, allowRecord, allowPlay);
		return msg;
	}	
	
	

}
