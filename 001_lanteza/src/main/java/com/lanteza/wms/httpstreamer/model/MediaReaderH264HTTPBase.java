package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.stream.PlaylistSeekResult;

// MP4 reader for the HTTP streamers: reads the packets of one chunk, codec configs first.
public abstract class MediaReaderH264HTTPBase extends MediaReaderH264
{
	protected boolean optimizeFileReads = false;
	protected int optimizeFileReadsBufferSize = 1024 * 256;
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;
	protected boolean isPlayReadyEncryptedAudio = false;
	protected boolean isPlayReadyEncryptedVideo = false;

	private final AMFPacket codecConfigPacket(int type, byte[] codecConfig, long timecode)
	{
		if (codecConfig == null)
			return null;
		int headerSize = type == AMFPacket.TYPE_VIDEO ? 5 : 2;
		AMFPacket pkt = new AMFPacket(type, 0, codecConfig.length + headerSize);
		byte[] outBuf = pkt.getData();
		outBuf[0] = (byte)(type == AMFPacket.TYPE_VIDEO ? 0x17 : 0xAF);
		for (int i = 1; i < headerSize; i++)
			outBuf[i] = 0;
		pkt.addDataEx(codecConfig, 0, headerSize, codecConfig.length);
		pkt.setAbsTimecode(timecode);
		return pkt;
	}

	private final void addPacket(MediaReaderH264Chunk chunk, int type, AMFPacket pkt, long timecode)
	{
		if (pkt != null)
			chunk.packets.add(new MediaReaderH264Packet(type, pkt, timecode * 90));
	}

	// Reads from the keyframe at or before the chunk start up to its end (or the stop video sample).
	public void fillChunk(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		synchronized(lock)
		{
			if (cursor == null || container == null)
				return;
			if (optimizeFileReads)
			{
				readAheadSize = optimizeFileReadsBufferSize;
				readAheadTrigger = readAheadSize / 2;
			}

			PlaylistSeekResult seekResult = internalSeek(chunk.timecodeStart, 1);
			if (!chunk.audioOnly && seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid())
				setStreamPosition(seekResult.getVideoStreamPos());
			else
				setStreamPosition(seekResult.getStreamPos());
			long endTimecode = chunk.timecodeStart + chunk.timecodeDuration;
			boolean videoConfigSent = false;
			boolean audioConfigSent = false;
			while (!cursor.isAtEnd())
			{
				int type = cursor.getCurrentType();
				long sample = cursor.getSample();
				long timecode = cursor.getTimeMillis();
				if (timecode >= endTimecode && chunk.timecodeDuration > 0)
					break;
				if (type == AMFPacket.TYPE_VIDEO && chunk.sampleVideoStop >= 0 && sample >= chunk.sampleVideoStop)
					break;

				if (type == AMFPacket.TYPE_AUDIO || (type == AMFPacket.TYPE_VIDEO && !chunk.audioOnly) || type == 15 || type == 18)
				{
					if (type == AMFPacket.TYPE_VIDEO && !videoConfigSent)
					{
						addPacket(chunk, AMFPacket.TYPE_VIDEO, codecConfigPacket(AMFPacket.TYPE_VIDEO, getVideoCodecConfig(getSampleDesc(cursor, sample, AMFPacket.TYPE_VIDEO)), timecode), timecode);
						videoConfigSent = true;
					}
					else if (type == AMFPacket.TYPE_AUDIO && audioCodec == FLVUtils.CODEC_AUDIO_AAC && !audioConfigSent)
					{
						addPacket(chunk, AMFPacket.TYPE_AUDIO, codecConfigPacket(AMFPacket.TYPE_AUDIO, getAudioCodecConfig(getSampleDesc(cursor, sample, AMFPacket.TYPE_AUDIO)), timecode), timecode);
						audioConfigSent = true;
					}
					chunkHeaderValues[0] = type;
					chunkHeaderValues[2] = (int)timecode;
					chunkHeaderValues[3] = getFirstByte(cursor);
					AMFPacket pkt = getFramePacket(chunkHeaderValues, sample);
					if (pkt != null)
						pkt.setAbsTimecode(timecode);
					addPacket(chunk, type, pkt, timecode);
				}
				cursor.moveNextSample();
			}
		}
	}
}
