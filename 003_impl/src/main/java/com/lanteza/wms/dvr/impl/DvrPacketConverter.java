/*
 * The video, audio and data methods all funnel into createChunk with a track type. createChunk
 * collects the holder or its group members, wraps each frame's payload past its tag header, sizes
 * one buffer, then writes the boxes into it in order. The resulting chunk carries those bytes plus
 * the holder's start times, duration, encryptions and codec info. Metadata chunks take a separate,
 * shorter path.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns the packets of one chunk into a DVR chunk: an MP4 fragment (moof with codec info and DVR header,
 * traf with trun/sdtp/duration; mdat with the frames less their FLV tag headers), the form that
 * DvrChunkToAMFPacketParser reads back.
 */
public class DvrPacketConverter implements IDvrPacketConverter
{
	/**
	 * Minimal media packet for the fragment writer; each instance gets exactly one fragment, which
	 * the mdat loop later reads back.
	 */
	private static class FramePacket implements IMP4MediaPacket
	{
		long timecode;
		int ctts;
		int frameType;
		PacketFragmentList fragments = new PacketFragmentList();
		int size;

		public long getTimecode()
		{
			return timecode;
		}

		public int getCTTS()
		{
			return ctts;
		}

		public int getFrameType()
		{
			return frameType;
		}

		public PacketFragmentList getFragmentList()
		{
			return fragments;
		}

		public int getSize()
		{
			return size;
		}
	}

	public DvrChunk createDvrVideoChunk(long dvrTimecode, int chunkIndex, int duration, DvrPacketHolder holder)
	{
		return createChunk(AMFPacket.TYPE_VIDEO, dvrTimecode, chunkIndex, duration, holder);
	}

	public DvrChunk createDvrAudioChunk(long dvrTimecode, int chunkIndex, int duration, DvrPacketHolder holder)
	{
		return createChunk(AMFPacket.TYPE_AUDIO, dvrTimecode, chunkIndex, duration, holder);
	}

	public DvrChunk createDvrDataChunk(long dvrTimecode, int chunkIndex, int duration, DvrPacketHolder holder)
	{
		// Data chunks use track type 18, which headerLength maps to 0, so no leading bytes are
		// skipped.
		return createChunk(18, dvrTimecode, chunkIndex, duration, holder);
	}

	public DvrChunk createDvrOnMetadataChunk(long dvrTimecode, long absTimecode, AMFPacket amfPacket)
	{
		MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
		// Sized exactly by the metadata writer. Only the DVR and packet start times are set on
		// this chunk: no duration, UTC or codec info.
		byte[] bytes = new byte[DvrOnMetadataChunkWriter.getFragmentSize(amfPacket)];
		DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(bytes, 0, ctx, amfPacket);

		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(dvrTimecode);
		chunk.setPacketStart(absTimecode);
		chunk.setBytes(bytes);
		return chunk;
	}

	/**
	 * Bytes of the FLV tag header in front of the frame data: 5 for AVC video, 2 for AAC, 1 for other audio.
	 */
	private static int headerLength(int type, int codec)
	{
		if (type == AMFPacket.TYPE_VIDEO)
			return codec == 7 ? 5 : 1;
		if (type == AMFPacket.TYPE_AUDIO)
			return codec == 10 ? 2 : 1;
		// Any other track type keeps its whole payload.
		return 0;
	}

	private DvrChunk createChunk(int type, long dvrTimecode, int chunkIndex, int duration, DvrPacketHolder holder)
	{
		if (holder == null)
			return null;

		// A group holder supplies its member list, and a single holder is wrapped in a one-element
		// list so both take the same loop. Track-level fields below still come from the outer
		// holder.
		List<DvrPacketHolder> holders = holder.isGroup() ? holder.getHolders() : new ArrayList<DvrPacketHolder>();
		if (!holder.isGroup())
			holders.add(holder);

		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.packets = new ArrayList<IMP4MediaPacket>();
		media.trackType = type;
		media.trackCodec = holder.getCodec();
		media.startTimecode = holder.getPacketTimecode();
		media.duration = duration;
		// For example, start 10000 and duration 2000 give 12000.
		media.lastTimecode = holder.getPacketTimecode() + duration;
		media.sequenceNumber = chunkIndex;
		for (DvrPacketHolder h : holders)
		{
			AMFPacket packet = h.getPacket();
			byte[] data = (packet == null) ? null : packet.getData();
			int skip = headerLength(type, h.getCodec());
			// Codec config packets, missing data and packets no longer than their header are
			// dropped. For example, a 5-byte AVC packet leaves no frame bytes.
			if (h.isCodecConfig() || data == null || data.length <= skip)
				continue;
			FramePacket frame = new FramePacket();
			frame.timecode = h.getPacketTimecode();
			frame.frameType = h.isKey() ? 1 : 2;
			if (type == AMFPacket.TYPE_VIDEO && skip == 5)
				frame.ctts = ((data[2] & 0xff) << 16 | (data[3] & 0xff) << 8 | (data[4] & 0xff)) << 8 >> 8;
			frame.size = data.length - skip;
			frame.fragments.addPacketFragment(new PacketFragment(data, skip, frame.size));
			media.packets.add(frame);
		}

		MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
		// Each writer returns the next write position. The calls must keep this order so that traf
		// nests inside moof and mdat follows it.
		byte[] b = new byte[DvrChunkCreator.getFragmentSize(media, holder, true)];
		int pos = MP4FragmentWriter.writeStartMOOF(b, 0, ctx);
		pos = MP4FragmentWriter.writeAtomMFHD(b, pos, ctx, media);
		pos = DvrChunkCreator.writeAtomUUIDCodecInfo(b, pos, ctx, holder.getCodecInfo(), type, holder.getCodec());
		pos = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(b, pos, ctx, holder, chunkIndex, duration, chunkIndex);
		pos = MP4FragmentWriter.writeStartTRAF(b, pos, ctx);
		pos = MP4FragmentWriter.writeAtomTFHD(b, pos, ctx, media);
		pos = MP4FragmentWriter.writeAtomTRUN(b, pos, ctx, media);
		pos = MP4FragmentWriter.writeAtomSDTP(b, pos, ctx, media);
		pos = MP4FragmentWriter.writeAtomUUID(b, pos, ctx, media);
		pos = MP4FragmentWriter.writeStopTRAF(b, pos, ctx);
		pos = MP4FragmentWriter.writeStopMOOF(b, pos, ctx);
		pos = MP4FragmentWriter.writeStartMDAT(b, pos, ctx);
		// The mdat payload holds the frames back to back, in media.packets order.
		for (IMP4MediaPacket frame : media.packets)
		{
			// Reads only the first fragment, matching the single fragment each FramePacket was
			// given above.
			IPacketFragment fragment = frame.getFragmentList().getFragments().get(0);
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), b, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		MP4FragmentWriter.writeStopMDAT(b, pos, ctx);

		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(dvrTimecode);
		chunk.setPacketStart(holder.getPacketTimecode());
		chunk.setPacketStart90(holder.getPacketTimecode90());
		chunk.setUtcStart(holder.getUtcTimecode());
		chunk.setDuration(duration);
		chunk.setEncrypts(holder.getEncryptions());
		IMediaCodecInfo codecInfo = holder.getCodecInfo();
		// Codec info of any other type sets neither media info field.
		if (codecInfo instanceof MediaCodecInfoVideo)
			chunk.setMediaInfoVideo((MediaCodecInfoVideo)codecInfo);
		else if (codecInfo instanceof MediaCodecInfoAudio)
			chunk.setMediaInfoAudio((MediaCodecInfoAudio)codecInfo);
		// If fewer bytes were written than reserved, the array is trimmed to pos; an exact fit is
		// kept as it is.
		chunk.setBytes(b.length == pos ? b : Arrays.copyOf(b, pos));
		return chunk;
	}
}
