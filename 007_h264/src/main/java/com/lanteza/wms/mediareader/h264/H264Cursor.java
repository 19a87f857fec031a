/*
 * Merges three per-track sample cursors into one stream. Every move updates one track's cursor and
 * its finished flag, then selectCurrent picks again which track holds the next sample. The getters
 * for the current sample read from that track and return a neutral value (0, -1 or false) once
 * every track is finished. Whole positions can be saved and restored through H264CursorPosition.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

/**
 * Interleaves the samples of a video, an audio and a data track. Cursor type 1 orders them by file location, any other
 * type by time; the current sample is the first one of the tracks not at their end.
 */
public class H264Cursor
{
	private static final int VIDEO = 0;
	private static final int AUDIO = 1;
	private static final int DATA = 2;
	/**
	 * Type codes returned by getCurrentType, indexed by VIDEO, AUDIO and DATA.
	 */
	private static final int[] TYPES = {9, 8, 18};

	private QTMediaCursor[] tracks = new QTMediaCursor[3];
	/**
	 * A track whose flag is set is skipped even if its cursor is not at its end; setDataAtEnd uses
	 * this to drop the data track, and the reset methods set the flag again from the cursor's
	 * state.
	 */
	private boolean[] atEnd = new boolean[3];
	/**
	 * 1 orders samples by file location, any other value by time; the shorter constructor uses 2.
	 */
	private int cursorType = 2;
	/**
	 * Index of the track that holds the current sample, or -1 when every track is finished or the
	 * cursor is closed.
	 */
	private int current = -1;

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak)
	{
		this(videoTrak, audioTrak, dataTrak, 2);
	}

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak, int cursorType)
	{
		this.cursorType = cursorType;
		QTAtomtrak[] traks = {videoTrak, audioTrak, dataTrak};
		for (int i = 0; i < 3; i++)
		{
			tracks[i] = new QTMediaCursor(traks[i]);
			// A track with no samples is marked finished from the start.
			atEnd[i] = tracks[i].getSampleCount() <= 0;
		}
		selectCurrent();
	}

	private long order(int track)
	{
		return cursorType == 1 ? tracks[track].getFileLoc() : tracks[track].getTimeMillis();
	}

	private void selectCurrent()
	{
		current = -1;
		for (int i = 0; i < 3; i++)
		{
			if (atEnd[i] || tracks[i].isAtEnd())
				continue;
			// Picks the smallest order value. On a tie the data track wins, and between video and
			// audio the earlier index wins because an equal value does not replace it. Example:
			// video 1000, audio 1000, data 1000 picks data; video 1000, audio 980 picks audio.
			if (current < 0 || order(i) < order(current) || (order(i) == order(current) && i == DATA))
				current = i;
		}
	}

	/**
	 * Every move goes through here so the finished flag and the current track stay in step with
	 * the track cursor.
	 */
	private void setSample(int track, long sampleNumber)
	{
		tracks[track].moveToSample(sampleNumber);
		atEnd[track] = tracks[track].isAtEnd();
		selectCurrent();
	}

	private void resetAtEnd(int track)
	{
		atEnd[track] = tracks[track].isAtEnd();
		selectCurrent();
	}

	/**
	 * Only clears the current index; the track cursors keep their places, and any later set, reset
	 * or restore call selects a current track again.
	 */
	public void close()
	{
		current = -1;
	}

	public boolean isAtEnd()
	{
		return current < 0;
	}

	public void moveNextSample()
	{
		if (current < 0)
			return;
		// Advances only the track that supplied the current sample, then picks again, which keeps
		// the three tracks interleaved.
		setSample(current, tracks[current].getSample() + 1);
	}

	// steps back to the previous sample of the track whose previous sample is the latest in time
	public void movePrevSample()
	{
		int prev = -1;
		long prevOrder = 0;
		for (int i = 0; i < 3; i++)
		{
			long sample = tracks[i].getSample() - 1;
			// Tracks whose preceding sample number is not valid cannot step back and are skipped.
			if (!tracks[i].isValidSample(sample))
				continue;
			// Always compares by time, even when cursorType orders forward moves by file location.
			long sampleOrder = tracks[i].timecodeToTimeMillis(tracks[i].sampleToTimecode(sample));
			// On equal times the earlier track index is kept.
			if (prev < 0 || sampleOrder > prevOrder)
			{
				prev = i;
				prevOrder = sampleOrder;
			}
		}
		// If no track can step back, the cursor stays where it is.
		if (prev >= 0)
			setSample(prev, tracks[prev].getSample() - 1);
	}

	public H264CursorPosition getCurrentPosition()
	{
		// H264CursorPosition clones both arrays, so later moves do not change the saved snapshot.
		long[] samples = {tracks[0].getSample(), tracks[1].getSample(), tracks[2].getSample()};
		return new H264CursorPosition(samples, atEnd);
	}

	public void setCurrentPosition(H264CursorPosition position)
	{
		if (position == null)
			return;
		for (int i = 0; i < 3; i++)
		{
			tracks[i].moveToSample(position.samples[i]);
			// A track counts as finished if it was saved that way or its cursor ends at that
			// sample, so a dropped data track stays dropped after a restore.
			atEnd[i] = position.atEnd[i] || tracks[i].isAtEnd();
		}
		selectCurrent();
	}

	public int getCurrentType()
	{
		return current < 0 ? -1 : TYPES[current];
	}

	public long getTimeMillis()
	{
		return current < 0 ? 0 : tracks[current].getTimeMillis();
	}

	public long getFileLoc()
	{
		return current < 0 ? -1 : tracks[current].getFileLoc();
	}

	public long getSize()
	{
		return current < 0 ? 0 : tracks[current].getSize();
	}

	public long getSample()
	{
		return current < 0 ? -1 : tracks[current].getSample();
	}

	public long getSampleDesc()
	{
		return current < 0 ? 0 : tracks[current].getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		return current >= 0 && tracks[current].isKeyFrame();
	}

	public int getCTTSMillis()
	{
		return current < 0 ? 0 : tracks[current].getCTTSMillis();
	}

	/**
	 * True when the track has any samples, no matter where its cursor stands or whether it is
	 * marked finished.
	 */
	public boolean containsVideo()
	{
		return tracks[VIDEO].getSampleCount() > 0;
	}

	public boolean containsAudio()
	{
		return tracks[AUDIO].getSampleCount() > 0;
	}

	public boolean containsData()
	{
		return tracks[DATA].getSampleCount() > 0;
	}

	public long getVideoSampleCount()
	{
		return tracks[VIDEO].getSampleCount();
	}

	public long getAudioSampleCount()
	{
		return tracks[AUDIO].getSampleCount();
	}

	public long getDataSampleCount()
	{
		return tracks[DATA].getSampleCount();
	}

	public long getVideoSample()
	{
		return tracks[VIDEO].getSample();
	}

	public long getAudioSample()
	{
		return tracks[AUDIO].getSample();
	}

	public long getDataSample()
	{
		return tracks[DATA].getSample();
	}

	public void setVideoSample(long sampleNumber)
	{
		setSample(VIDEO, sampleNumber);
	}

	public void setAudioSample(long sampleNumber)
	{
		setSample(AUDIO, sampleNumber);
	}

	public void setDataSample(long sampleNumber)
	{
		setSample(DATA, sampleNumber);
	}

	public void setDataAtEnd()
	{
		// Drops the data track from the interleaving without moving its cursor; resetDataAtEnd
		// brings it back if its cursor is not at its end.
		atEnd[DATA] = true;
		selectCurrent();
	}

	public boolean isAtDataEnd()
	{
		return atEnd[DATA];
	}

	public void resetVideoAtEnd()
	{
		resetAtEnd(VIDEO);
	}

	public void resetAudioAtEnd()
	{
		resetAtEnd(AUDIO);
	}

	public void resetDataAtEnd()
	{
		resetAtEnd(DATA);
	}

	public boolean getAudioSampleValid(long sampleNumber)
	{
		return tracks[AUDIO].isValidSample(sampleNumber);
	}

	public boolean getDataSampleValid(long sampleNumber)
	{
		return tracks[DATA].isValidSample(sampleNumber);
	}

	public long videoTimeMillisToTimecode(long timeMillis)
	{
		return tracks[VIDEO].timeMillisToTimecode(timeMillis);
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		return tracks[AUDIO].timeMillisToTimecode(timeMillis);
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		return tracks[DATA].timeMillisToTimecode(timeMillis);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return tracks[VIDEO].timecodeToTimeMillis(timecode);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return tracks[AUDIO].timecodeToTimeMillis(timecode);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return tracks[DATA].timecodeToTimeMillis(timecode);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return tracks[VIDEO].timecodeToSample(timecode);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return tracks[AUDIO].timecodeToSample(timecode);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return tracks[DATA].timecodeToSample(timecode);
	}

	public long videoSampleToTimecode(long sampleNumber)
	{
		return tracks[VIDEO].sampleToTimecode(sampleNumber);
	}

	public long audioSampleToTimecode(long sampleNumber)
	{
		return tracks[AUDIO].sampleToTimecode(sampleNumber);
	}

	public long dataSampleToTimecode(long sampleNumber)
	{
		return tracks[DATA].sampleToTimecode(sampleNumber);
	}

	public long videoFindKeySample(long sampleNumber, int direction)
	{
		return tracks[VIDEO].findKeySample(sampleNumber, direction);
	}

	public long videoGetTotalTrackSize()
	{
		return tracks[VIDEO].getTotalSize();
	}

	public long audioGetTotalTrackSize()
	{
		return tracks[AUDIO].getTotalSize();
	}

	public int getVideoKeyFrameCount()
	{
		return tracks[VIDEO].getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int index)
	{
		return tracks[VIDEO].getKeyFrameSample(index);
	}
}
