/*
 * fillChunk writes the TS header or the packed-audio ID3 tag, then the header ID3 data. It walks
 * the packets, gathering audio into groups, and flushes pending audio before each video or data
 * block so the output stays in packet order. It ends with a final flush and the footer ID3 data.
 * One packetizer lives across chunks, so its continuity counters, SPS/PPS and AAC parameters carry
 * over unless onChunkStartResetCounter is set.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.List;

// Packetizes the packets read from a file for one VOD chunk, in the chunk's stream mode
// (1 TS, 2 MP3, 3 AAC, 4 AC-3); whole-chunk encryption is left to the caller.
public class LiveStreamPacketizerCupertinoChunker
{
	private CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
	/**
	 * Number of audio packets packed into one block. A value of 1 or less flushes after every
	 * packet.
	 */
	private int audioGroupCount = 3;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		packetizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
		packetizer.setEnableDataEvents(enableDataEvents);
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	private final byte[] audioToMode(int streamMode, List<CupertinoPacketHolder> holders)
	{
		// Stream mode 1, and any value not listed, produces TS.
		switch (streamMode)
		{
		case 2:
			return packetizer.audioPacketsToMP3(holders);
		case 3:
			return packetizer.audioPacketsToAAC(holders);
		case 4:
			return packetizer.audioPacketsToAC3(holders);
		}
		return packetizer.audioPacketsToTS(holders);
	}

	private final byte[] dataToMode(int streamMode, ID3Frames id3Frames, long timecode90)
	{
		if (!enableDataEvents || id3Frames == null || id3Frames.isEmpty())
			return null;
		// Only TS mode wraps ID3 data in a PES; packed audio gets the raw tag.
		return streamMode == 1 ? packetizer.dataPacketsToTS(id3Frames, timecode90) : packetizer.dataPacketsToAAC(id3Frames);
	}

	private static void addBlock(LiveStreamPacketizerCupertinoChunk chunk, byte[] block)
	{
		if (block != null)
			chunk.addBlock(block, 0, block.length);
	}

	private final void flushAudio(LiveStreamPacketizerCupertinoChunk chunk, int streamMode, List<CupertinoPacketHolder> audioGroup)
	{
		// A block is added, and the counts increase, only when the packetizer produces bytes. The
		// group is cleared either way, so unproduced packets are dropped.
		if (audioGroup.isEmpty())
			return;
		byte[] block = audioToMode(streamMode, audioGroup);
		if (block != null)
		{
			chunk.addBlock(block, 0, block.length);
			for (CupertinoPacketHolder holder : audioGroup)
			{
				chunk.incAudioCount();
				chunk.incDataSize(holder.getDataLen());
			}
		}
		audioGroup.clear();
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamerApplicationContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, boolean audioOnly, LiveStreamPacketizerCupertinoChunk chunk,
			List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter, ICupertinoEncryptor encryptor)
	{
		// packetizeAllStreamsAsTS overrides the chunk's mode.
		int streamMode = packetizeAllStreamsAsTS ? 1 : chunk.getStreamMode();
		boolean sampleEncrypt = encryptor != null && encryptor.isSampleEncryptor();
		// The encryptor reaches the packetizer only for sample encryption; otherwise the
		// packetizer gets null and writes clear bytes.
		packetizer.setEncryptor(sampleEncrypt ? encryptor : null);
		if (onChunkStartResetCounter)
			packetizer.resetCounters();

		long start90 = chunk.getStartTimecode() * 90;
		chunk.setCodecInfoVideo(index.getCodecInfoVideo());
		chunk.setCodecInfoAudio(index.getCodecInfoAudio());
		if (streamMode == 1)
			addBlock(chunk, packetizer.getTSHeader(audioOnly ? -1 : videoCodec, null, audioCodec, null, sampleEncrypt));
		else
			addBlock(chunk, CupertinoTSPacketizer.getAudioID3TagHeader(start90, audioCodec, index.getCodecInfoAudio(), sampleEncrypt));
		addBlock(chunk, dataToMode(streamMode, id3FramesHeader, start90));

		List<CupertinoPacketHolder> audioGroup = new ArrayList<CupertinoPacketHolder>();
		for (CupertinoPacketHolder holder : packets)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null)
				continue;
			switch (packet.getType())
			{
			case AMFPacket.TYPE_AUDIO:
				audioGroup.add(holder);
				if (audioGroup.size() >= audioGroupCount)
					flushAudio(chunk, streamMode, audioGroup);
				break;
			case AMFPacket.TYPE_VIDEO:
				// Video is dropped in audio-only or non-TS modes and does not flush pending audio.
				if (audioOnly || streamMode != 1)
					break;
				flushAudio(chunk, streamMode, audioGroup);
				byte[] block = packetizer.videoPacketToTS(holder);
				if (block != null)
				{
					chunk.addBlock(block, 0, block.length);
					chunk.incVideoCount();
					chunk.incDataSize(holder.getDataLen());
					// Uses the same key-frame nibble test as the packetizer.
					if ((packet.getData()[0] & 0xF0) == 0x10)
						chunk.incVideoKeyCount();
				}
				break;
			// Packet types 15 and 18 are passed to the VOD listener, which fills the ID3 frames
			// for this point in the chunk.
			case 15:
			case 18:
				if (enableDataEvents && httpStreamerApplicationContext != null)
				{
					ID3Frames id3Frames = new ID3Frames();
					httpStreamerApplicationContext.notifyVODListenerOnFillChunkDataPacket(index, indexItem, chunk, audioOnly, packet, id3Frames);
					// Pending audio is written first so the data block follows earlier audio.
					flushAudio(chunk, streamMode, audioGroup);
					addBlock(chunk, dataToMode(streamMode, id3Frames, holder.getTimecode90()));
				}
				break;
			}
		}
		flushAudio(chunk, streamMode, audioGroup);
		// The footer timestamp is (start + duration) × 90; for example, start 10000 and duration
		// 6000 give 1440000.
		addBlock(chunk, dataToMode(streamMode, id3FramesFooter, (chunk.getStartTimecode() + chunk.getDuration()) * 90));
	}
}
