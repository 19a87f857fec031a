/*
 * Runs one seek on a media reader, as a Runnable, and then writes the outcome into the playlist
 * cursor. seek records the target time and type and marks the cursor as seeking. run performs the
 * reader seek, and if seek was called again while it ran, it repeats with the newest target
 * instead of publishing the older result. Shared fields are guarded by this object's lock.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class PlaylistSeeker implements Runnable
{
	private boolean running = false;
	private boolean interrupted = false;
	private long seekTimecode;
	private boolean restartRequested = false;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	private int seekType = 0;
	private IMediaStream stream = null;

	public PlaylistSeeker(IMediaStream stream, IMediaReader reader, PlaylistCursor cursor)
	{
		this.stream = stream;
		this.reader = reader;
		this.cursor = cursor;
	}

	public void run()
	{
		long seekReqTC = 0;
		long seekResTC = 0;

		synchronized (this)
		{
			running = true;
			seekReqTC = seekTimecode;
			restartRequested = false;
		}

		while (true)
		{
			seekResTC = 0;
			// Reader mode 1 is used for seek type 2 and mode 3 for every other type; a null result
			// rewinds the reader and reports position 0.
			PlaylistSeekResult seekResult = reader.seek(seekReqTC, this.seekType == 2 ? 1 : 3);

			if (seekResult == null)
			{
				reader.rewind();
				seekResTC = 0;
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(FileChunk.startsWith(-26 - -47, "s\177yyu:hyxu?RDUJJA"));
			}
			else
			{
				seekResTC = seekResult.getResultTimecode();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(FileChunk.startsWith(167/36, "blhfd)ynif.}ubg\177`f,7") + seekResult.getResultTimecode());
			}

			// The restart check and the publish share one lock. A seek call either sets
			// restartRequested before this point and is handled by another pass of the loop, or
			// arrives after running is false and needs a new run.
			synchronized (this)
			{
				if (restartRequested)
				{
					seekReqTC = this.seekTimecode;
					restartRequested = false;
					continue;
				}

				running = false;
				interrupted = false;

				// The cursor is updated while holding this object's lock and then the stream's, so
				// other code taking both should use that order. The cursor leaves seeking mode and
				// is told to interrupt play, resend absolute timecodes, start playing and fill its
				// buffer.
				synchronized (stream)
				{
					cursor.setSeeking(false);
					cursor.setInterruptPlay();

					cursor.setSeekType(seekType);
					cursor.addSeekType(seekType);
					cursor.setSeekReqLocation(seekReqTC);
					cursor.setSeekResLocation(seekResTC);

					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
					cursor.setSendAbsAudioTC(true);

					cursor.setStartPlaying(true);
					cursor.setFillBuffer(true);
				}
			}

			break;
		}
	}

	/**
	 * The cursor is marked seeking at once, before any run starts; if a run is in progress, it is
	 * made to repeat with this timecode and type.
	 */
	public synchronized void seek(long timecode, int seekType)
	{
		cursor.setSeeking(true);
		seekTimecode = timecode;
		this.seekType = seekType;
		if (running)
			restartRequested = true;
	}
}
