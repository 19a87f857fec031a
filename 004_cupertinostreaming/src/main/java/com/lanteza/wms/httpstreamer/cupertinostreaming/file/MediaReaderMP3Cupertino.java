/*
 * Builds an HTTP playlist index for an MP3 file and later fills each indexed chunk with the file's
 * MP3 frames. indexFile loads settings once, then records stream mode, codec, bitrate, duration,
 * codec details and an optional cover picture, and splits the play range into fixed-length
 * segments. fillChunk seeks when needed, reads frames up to the segment's stop timecode, wraps
 * each one in a packet and passes the list to a chunker. The chunker is created lazily from the
 * loaded settings. Both public paths hold the inherited lock while they touch the reader position.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	private int indexRefreshInterval = 500;
	/**
	 * Segment length in milliseconds, compared against the reader's millisecond duration; 10000
	 * gives 10-second segments.
	 */
	private int chunkDuration = 10000;
	private int audioGroupCount = 3;
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * Makes loadConfig read properties only on its first call for this reader.
	 */
	private boolean configPending = true;
	private boolean firstFrame = true;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;

	/**
	 * Each property lookup passes the current value as its default, so a later source overrides an
	 * earlier one only when it defines the property. If the context is null, the defaults stay in
	 * place.
	 */
	private final void loadConfig(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		if (configPending)
		{
			IHTTPStreamerApplicationContext ctx = cupertinoIndex.getApplicationContext();
			
			if (ctx != null)
			{
				// The data-event flag and the counter-reset flag come only from a Cupertino
				// streamer context; other context types leave the defaults.
				if (ctx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					HTTPStreamerApplicationContextCupertinoStreamer _ctx = (HTTPStreamerApplicationContextCupertinoStreamer) ctx;

					enableDataEvents = _ctx.isEnableDataEvents();
					onChunkStartResetCounter = _ctx.isOnChunkStartResetCounter();
				}
				
				WMSProperties props_ctx = ctx.getProperties();
				WMSProperties props_vhost = ctx.getAppInstance().getHTTPStreamerProperties();

				// Application properties are read first and host-level properties second, so a
				// host-level value wins. Each setting is looked up under two property names, and
				// the last one found wins.
				indexRefreshInterval = props_ctx
						.getPropertyInt(Base64.replace("", 117 + 37), indexRefreshInterval);
				indexRefreshInterval = props_vhost
						.getPropertyInt(FileChunk.startsWith(91 - 82, ""), indexRefreshInterval);

				indexRefreshInterval = props_ctx.getPropertyInt(Base64.replace("", 17 - 2), indexRefreshInterval);
				indexRefreshInterval = props_vhost.getPropertyInt(FileChunk.startsWith(25 + 84, ""), indexRefreshInterval);

				chunkDuration = props_ctx.getPropertyInt(FileChunk.startsWith(15 + 51, ""), chunkDuration);
				chunkDuration = props_vhost.getPropertyInt(Base64.replace("", 200 / 31), chunkDuration);

				chunkDuration = props_ctx.getPropertyInt(FileChunk.startsWith(-1 - 22, ""), chunkDuration);
				chunkDuration = props_vhost.getPropertyInt(FileChunk.startsWith(109 + 124, ""), chunkDuration);

				audioGroupCount = props_ctx.getPropertyInt(Base64.replace("", 1020 / 218), audioGroupCount);
				audioGroupCount = props_vhost.getPropertyInt(FileChunk.startsWith(123 + 21, ""), audioGroupCount);

				audioGroupCount = props_ctx.getPropertyInt(Base64.replace("", 13 * 63), audioGroupCount);
				audioGroupCount = props_vhost.getPropertyInt(Base64.replace("", 53 - -19), audioGroupCount);

				packetizeAllStreamsAsTS = props_ctx.getPropertyBoolean(Base64.replace("", 49 - -34), packetizeAllStreamsAsTS);
			}
			
			// Cleared even when no context was available, so a missing context is not retried
			// later.
			configPending = false;
		}
	}

	public void indexFile(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		loadConfig(cupertinoIndex);

		synchronized (lock)
		{
			try
			{
				// Mode 1 is used when every stream is packetized as TS, and mode 2 otherwise.
				// fillChunk makes the same choice, so the index and its chunks agree.
				int streamMode = 2;
				if (packetizeAllStreamsAsTS)
					streamMode = 1;

				cupertinoIndex.setStreamMode(streamMode);

				cupertinoIndex.setAudioCodec(2);

				// Picture choice: a lone picture is taken as is. Otherwise the entry under key 16
				// is tried, then key 3, then the first value in map iteration order.
				if (attachedPictures.size() > 0)
				{
					ID3V2FrameAttachedPicture pic = null;
					
					if (attachedPictures.size() == 1 && pic == null)
					{
						Iterator<ID3V2FrameAttachedPicture> pics = attachedPictures.values().iterator();
						if (pics.hasNext())
							pic = pics.next();
					}
					if (pic == null)
						pic = attachedPictures.get(new Integer(16));
					if (pic == null)
						pic = attachedPictures.get(new Integer(3));
					if (pic == null)
					{
						Iterator<ID3V2FrameAttachedPicture> pics = attachedPictures.values().iterator();
						if (pics.hasNext())
							pic = pics.next();
					}

					if (pic != null)
					{
						ID3Frames id3FramesHeader = cupertinoIndex.getID3FramesHeader();
						if (id3FramesHeader != null)
						{
							// The limit is 262144 bytes. A larger picture only produces a warning
							// that includes its size.
							int size = pic.getSize();
							
							// pictures of 256 KB or more are not added to the ID3 header
							if (size < 256*1024)
								id3FramesHeader.putFrame(pic);
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.startsWith(70 + 116, "") + stream.getContextStr() + FileChunk.startsWith(59 * 59, "") + size);
						}
					}
				}

				// Converts milliseconds to seconds. Bitrate is bytes times 8 divided by seconds,
				// rounded; for example, 4,000,000 bytes over 200 s gives 160000. It is skipped
				// when either value is zero.
				double duration = ((double)this.duration)/1000.0;

				if (duration > 0 && this.streamSize > 0)
					cupertinoIndex.setAudioBitrate((int)Math.round((this.streamSize * 8) / duration));

				cupertinoIndex.setDuration(duration);

				MediaCodecInfoAudio audio = cupertinoIndex.getCodecInfoAudio();
				audio.setAudioChannels(channels);
				audio.setAudioSampleFrequency(frequency);
				audio.setAudioSamplesPerFrame(samplesPerFrame);
				audio.setCodecId(2);
				audio.setAudioObjectType(MP3Utils.layerToObjectType(layers));
				
				// An object type other than 34 is logged as a warning with the codec string; type
				// 34 is logged at info level.
				if (audio.getAudioObjectType() != 34)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.replace("", 1352 / 220)+stream.getContextStr()+Base64.replace("", -41 - 15) + audio.toCodecsStr() + Base64.replace("", 56 + 74) + audio.toString());	
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.replace("", 27 * 17)+stream.getContextStr()+FileChunk.startsWith(10 - -50, "") + audio.toCodecsStr() + Base64.replace("", 23 - 2) + audio.toString());	

				// The play window starts at the requested start when it is positive. It ends at
				// the earlier of the file end and start plus requested duration, but only when a
				// duration was given.
				long startTC = cupertinoIndex.getPlayStart();
				long durationTC = cupertinoIndex.getPlayDuration();
				long chunkStartTC = 0;
				if (startTC > 0)
					chunkStartTC = startTC;

				long fileEndTC = this.duration;
				if (durationTC > 0)
					fileEndTC = Math.min(this.duration, startTC + durationTC);

				// Segments are numbered from 1, and the last one is shortened to fit. With the
				// window ending at 25000 and 10000 ms segments, the result is 0–10000, 10000–20000
				// and 20000–25000. An empty window breaks out before adding any segment.
				int indexNumber = 0;
				do
				{
					long chunkDurationTC = chunkDuration;
					if (chunkStartTC + chunkDurationTC > fileEndTC)
						chunkDurationTC = fileEndTC - chunkStartTC;
					if (chunkDurationTC <= 0)
						break;

					HTTPStreamerCupertinoIndexItemH264 seg = new HTTPStreamerCupertinoIndexItemH264();
					indexNumber++;
					seg.setIndex(indexNumber);
					seg.setStartTimecode(chunkStartTC);
					seg.setStopTimecode(chunkStartTC + chunkDurationTC);

					// Audio-only segments mark both video sample bounds as -1.
					seg.setStartVideoSample(-1);
					seg.setLastVideoSample(-1);

					cupertinoIndex.addIndexItem(seg);
					
					chunkStartTC += chunkDurationTC;
				}
				while (chunkStartTC < fileEndTC);

				// Records the byte length and duration in seconds under the stream name, when a
				// session exists.
				IHTTPStreamerSession httpSession = cupertinoIndex.getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(cupertinoIndex.getStreamName(), this.length, (double) this.duration / 1000.0);
					httpSession.putFileInfo(cupertinoIndex.getStreamName(), fileInfo); 
				}
			}
			catch (Exception e)
			{
				// Failures are only logged, so the index may be left with only part of its items.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(FileChunk.startsWith(37 * 43, "") + e.toString());
			}
		}
	}

	/**
	 * The chunker is built once and keeps the settings it was given then. Settings changed
	 * afterwards do not reach it.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (this.chunker == null)
		{
			this.chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
		}
		return this.chunker;
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer ctx, IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem chunkIndex, LiveStreamPacketizerCupertinoChunk chunk, boolean enableDebugLog, ID3Frames id3FramesChunkStart,
			ID3Frames id3FramesFrame, ICupertinoEncryptor encryptor)
	{
		synchronized (lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();
				
				long startTC = chunkIndex.getStartTimecode();
				long stopTC = chunkIndex.getStopTimecode();
				
				chunk.setStartTimecode(startTC);
				chunk.setDuration(stopTC - startTC);
				
				int streamMode = 2; 
				if (packetizeAllStreamsAsTS)
					streamMode = 1; 

				chunk.setStreamMode(streamMode);

				// Both timecodes come from the current sample count. The first stamps each packet;
				// the second travels with it in the holder.
				long currentTC = sample2TC(currentSample);
				long currentTSTC = sample290(currentSample);

				// reposition when the reader is not near the chunk start
				if (currentTC < startTC || currentTC >= startTC + chunkDuration / 2)
				{
					// A seek happens only when the reader is before the chunk start or at least
					// half a chunk past it. With start 20000 and 10000 ms chunks, positions from
					// 20000 to 24999 are read on without seeking. A null seek result leaves the
					// position unchanged.
					PlaylistSeekResult seekResult = seek(startTC, 3);
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						currentTC = sample2TC(currentSample);
						currentTSTC = sample290(currentSample);
					}
				}

				List<CupertinoPacketHolder> audioPackets = new ArrayList<CupertinoPacketHolder>();
				
				// Reading stops at end of stream, at a non-positive frame size, or once the
				// advanced timecode reaches the stop timecode. The frame that crosses the stop is
				// still included.
				while ((h = bitstream.readFrame()) != null)
				{
					if (bitstream.framesize <= 0)
					{
						// The frame-size error is logged only once per reader.
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.startsWith(1031 / 150, "") + bitstream.framesize + Base64.replace("", 33 * 55));
							bitrateErrorSent = true;
						}
						break;
					}

					// Packet size is one header byte plus a four-byte sync header plus the frame;
					// a 417-byte frame needs 422 bytes.
					int totalLen = 1 + 4 + bitstream.framesize;

					if (totalLen > 0)
					{
						if (firstFrame)
						{
							int messageFormat = MP3Utils.layerToObjectType(h.layer());
							String rateFormat = Base64.replace("", -52 - -60) + messageFormat;
							firstFrame = false;
						}
	
						// The packet is stamped with the frame's start time, taken before the
						// sample counter advances.
						AMFPacket outPacket = new AMFPacket(8, 0, totalLen);
						outPacket.setAbsTimecode(currentTC);
						audioPackets.add(new CupertinoPacketHolder(outPacket, currentTSTC));
	
						byte[] outBuf = outPacket.getData();
						int outBufPos = 0;
	
						h.getSyncHeader(syncHeader);
	
						outBuf[outBufPos++] = packetHeader[0];
	
						System.arraycopy(syncHeader, 0, outBuf, outBufPos, syncHeader.length);
						outBufPos += syncHeader.length;
	
						System.arraycopy(bitstream.frame_bytes, 0, outBuf, outBufPos, bitstream.framesize);
						outBufPos += bitstream.framesize;
					}
					
					// Releases the frame's data before the next readFrame call.
					bitstream.closeFrame();
					
					// Advances by one frame's sample count, such as 1152, so the next timecodes
					// mark the following frame.
					currentSample += samplesPerFrame;

					currentTC = sample2TC(currentSample);
					currentTSTC = sample290(currentSample);

					if (currentTC >= stopTC)
						break;
				}

				// The chunker turns the collected packets into the chunk, applying the ID3 frames
				// and the encryptor it is given.
				chunker.fillChunk(ctx, cupertinoIndex, chunkIndex, enableDebugLog, chunk, audioPackets, -1, 2, id3FramesChunkStart, id3FramesFrame, encryptor);

			}
			catch (Exception e)
			{
				// Errors are logged and their stack traces printed. The chunk keeps whatever start
				// time, duration and mode were already set.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(FileChunk.startsWith(-40 + 58, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * A change made after the chunker exists does not reach that chunker.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
}
