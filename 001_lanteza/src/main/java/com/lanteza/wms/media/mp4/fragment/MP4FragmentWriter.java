/*
 * Computes the byte sizes of ISO base media (MP4) boxes and writes those boxes into a
 * caller-supplied byte array for fragmented output. The output covers init segments (movie and
 * track headers with empty sample tables), single- and multi-track fragments, DASH segment-type
 * and segment-index boxes, and uuid boxes for durations, read-ahead data and encryption samples.
 * The size methods mirror the writers so callers can size buffers and offsets before writing, and
 * each pair must change together. Every writer takes the buffer and an offset and returns the
 * offset after what it wrote. startAtom reserves an 8-byte header that stopAtom back-fills once
 * the payload length is known, and the writeStart/writeStop pairs keep open payload starts in the
 * shared MP4FragmentWriterContext. Track data comes from MP4FragmentWriterMedia, and a writer that
 * hits an exception logs it and returns the offset it had reached.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class MP4FragmentWriter
{
	/**
	 * Identifier bytes written straight after the header of the box from
	 * writeAtomPlayReadyTrackUUID; getPlayReadySize reserves GUIDESIZE bytes for them, so their
	 * decoded length must equal GUIDESIZE or every size computed for encrypted fragments will be
	 * off.
	 */
	public static final byte[] PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(Base64.replace("", 312 / 68));
	
    public static final String DURATION_GUID = "";
    public static final byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.startsWith(50 - 34, ""));
    /**
     * Byte distances from the end of the 8-byte header of the duration uuid box to its 8-byte
     * fields, matching the layout writeAtomUUIDDuration produces with a GUIDESIZE identifier: 16
     * identifier + 4 version/flags = 20 to the start time, then 8 more = 28 to the duration.
     */
    public static final int DURATION_BUFFER_OFFSET_TO_START = 20;
    public static final int DURATION_BUFFER_OFFSET_TO_DURATION = 28;
    
    public static final String READ_AHEAD_GUID = "";
    /**
     * Identifier copied after the header by writeAtomUUIDReadAhead; the size methods count it as
     * GUIDESIZE bytes.
     */
    public static final byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(Base64.replace("", 117 + 114));
        
	/**
	 * Every box starts with a 4-byte size and a 4-byte type; startAtom skips exactly this many
	 * bytes and stopAtom fills them in afterwards.
	 */
	public static final int ATOMHEADERSIZE = 8;
	/**
	 * Full boxes carry one version byte followed by three flag bytes, which the writers emit as a
	 * single byte plus a 3-byte integer.
	 */
	public static final int VERSIONFLAGSSIZE = 4;
    /**
     * Length of the extended type that follows the header of each uuid box written here.
     */
    public static final int GUIDESIZE = 16;
    
	/**
	 * Bits of the ISO BMFF trun flags field: the first two each add one 4-byte field per run, the
	 * last four each add one 4-byte field per sample, which is how getTRUNSize and
	 * writeAtomTRUNDASH decide what to count and write.
	 */
	public static final int MP4_TRUN_DATA_OFFSET = 0x0001;
	public static final int MP4_TRUN_FIRST_FLAGS = 0x0004;
	public static final int MP4_TRUN_SAMPLE_DURATION = 0x0100;
	public static final int MP4_TRUN_SAMPLE_SIZE = 0x0200;			
	public static final int MP4_TRUN_SAMPLE_FLAGS = 0x0400;			
	public static final int MP4_TRUN_SAMPLE_TIME_OFFSET = 0x0800;
				
	/**
	 * Sum of getSize over the packets, i.e. the mdat payload length for one track; an empty packet
	 * list gives 0.
	 */
	public static int getMediaSize(MP4FragmentWriterMedia media)
	{
		int ret = 0;
		
		for (IMP4MediaPacket packet:media.packets)
			ret += packet.getSize();
		
		return ret;
	}
	
	/**
	 * Sizes a complete single-track fragment including the sample bytes.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		return getFragmentSize(media, true);
	}
	
	/**
	 * Mirrors the box sequence of a single-track fragment written with writeAtomTRUN and
	 * writeAtomSDTP: moof, mfhd, traf, tfhd, trun, sdtp, the optional uuid pair, the optional
	 * encryption box and mdat. Example: 3 samples totalling 1000 bytes, negative
	 * tfhdDefaultSampleFlags, no uuid, no encryption data: 8+16+8+16+52+15+1008 = 1123. There is
	 * no tfdt term here, unlike the DASH size methods.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media, boolean writeMediaData)
	{
		int ret = 0;
		// sampleCount drives the trun at 12 bytes per sample (duration, size and composition
		// offset, the fixed set writeAtomTRUN emits) and the sdtp at 1 byte per sample.
		int sampleCount = media.packets.size();
		
		// Stays 0 when writeMediaData is false, so only the 8-byte mdat header is counted.
		int mediaSize = 0;
		if (writeMediaData)
		{
			for (IMP4MediaPacket packet:media.packets)
				mediaSize += packet.getSize();			
		}
		
		// moof
		ret += ATOMHEADERSIZE;
					
		// mfhd
		ret += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		
		// traf
		ret += ATOMHEADERSIZE;
							
		// tfhd
		ret += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + (media.tfhdDefaultSampleFlags >= 0 ? 4 : 0);

		// trun
		ret += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + (12 * sampleCount);		
		// sdtp
		ret += ATOMHEADERSIZE + VERSIONFLAGSSIZE + sampleCount;

		// duration uuid and read-ahead uuid
		if (media.writeUUID)
			ret += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8 + ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (media.readAheadDurations.length<<4);
		
		// The uuid term just above is 44 bytes for the duration box (8 header + 16 id + 4
		// version/flags + 8 start + 8 duration) plus 29 and 16 per read-ahead entry for the second
		// box; two entries give 44+29+32 = 105. This call adds 0 when no encryption data is
		// attached.
		ret += getPlayReadySize(media.playReadySampleData);
					
		// mdat
		ret += ATOMHEADERSIZE + mediaSize;
		
		return ret;
	}

	/**
	 * Sizes the init segment: file-type box, then a movie box holding mvhd, iods, an mvex with one
	 * trex per track, and one trak per track with empty sample tables. Movie-level boxes are sized
	 * from audioMedia when it is non-null, otherwise from videoMedia, so at least one argument
	 * must be non-null or getFTYPSize throws.
	 */
	public static int getDashInitFileSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int ret = 0;
		
		MP4FragmentWriterMedia primaryMedia = audioMedia;
		if (primaryMedia == null)
			primaryMedia = videoMedia;
		
		// Tracks are listed audio first, then video, and a null track is left out, so a one-track
		// init segment gets one trex and one trak.
		List<MP4FragmentWriterMedia> mediaList = new ArrayList<MP4FragmentWriterMedia>();
		MP4FragmentWriterMedia selectedMedia = null;
		if (audioMedia != null)
			mediaList.add(audioMedia);
		if (videoMedia != null)
			mediaList.add(videoMedia);
		
		// ftyp
		ret += getFTYPSize(primaryMedia);
										
		// moov
		ret += ATOMHEADERSIZE;
					
		// mvhd
		ret += getMVHDSize(primaryMedia);
			
		// iods
		ret += getIODSSize(primaryMedia);

		// mvex
		ret += ATOMHEADERSIZE;

		// trex
		for (MP4FragmentWriterMedia media:mediaList)
			ret += getTREXSize(media);

		// Per-track part: the containers trak, mdia, minf, dinf and stbl add only their 8-byte
		// headers, and the rest comes from per-box helpers, each of which must match what its
		// writeAtom counterpart emits.
		for (MP4FragmentWriterMedia media:mediaList)
		{
			// trak
			ret += ATOMHEADERSIZE;
				
			// tkhd
			ret += getTKHDSize(media);
							
			// mdia
			ret += ATOMHEADERSIZE;
					
			// mdhd
			ret += getMDHDSize(media);
	
			// hdlr
			ret += getHDLRSize(media);
	
			// minf
			ret += ATOMHEADERSIZE;
	
			// vmhd/smhd
			ret += getVMHDSMHDSize(media);
				
			// dinf
			ret += ATOMHEADERSIZE;
			// dref
			ret += getDREFSize(media);
				
			// stbl
			ret += ATOMHEADERSIZE;
			// stsd
			ret += getSTSDSize(media);
			// stts
			ret += getSTTSEmpty(media);
			// stsc
			ret += getSTSCEmpty(media);
			// stsz
			ret += getSTSZEmpty(media);
			// stco
			ret += getSTCOEmpty(media);
		}
		return ret;
	}
	
	/**
	 * Sizes the segment prefix: the segment-type box plus a one-reference sidx, which getSIDXSize
	 * fixes at 44 bytes.
	 */
	public static int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int ret = 0;
		
		// styp
		ret += getSTYPSize(videoMedia, audioMedia);
		
		// sidx 
		ret += getSIDXSize(videoMedia, audioMedia);
		
		return ret;
	}

	/**
	 * Sizes the moof of a multiplexed segment plus the 8-byte mdat header, excluding the sample
	 * bytes. Unlike getFragmentSize it counts a tfdt and a trun sized from media.trunFlags, and no
	 * sdtp.
	 */
	public static int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int ret = 0;
		// moof
		ret += ATOMHEADERSIZE;
		// mfhd
		ret += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		
		// Visits video before audio and skips a null track, so a single track yields a one-traf
		// moof; with both null the result is moof+mfhd+mdat header = 8+16+8 = 32.
		for (int i=0; i<2; i++)
		{
			MP4FragmentWriterMedia media = null;
			
			switch(i)
			{
				case 0:
					media = videoMedia;
					break;
				case 1:
					media = audioMedia;
					break;					
			}
			
			if (media == null)
				continue;
		
			// traf
			ret += ATOMHEADERSIZE;
								
			// tfhd
			ret += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + (media.tfhdDefaultSampleFlags >= 0 ? 4 : 0);
	
			// Base decode time box, fixed at 16 bytes.
			ret += getTFDTSize(media);
	
			// trun
			ret += getTRUNSize(media);
			
			// Same uuid sizing as getFragmentSize: 73 bytes plus 16 per read-ahead entry.
			if (media.writeUUID)
				ret += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8 + ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (media.readAheadDurations.length<<4);

			ret += getPlayReadySize(media.playReadySampleData);
		
		}
		
		// mdat
		ret += ATOMHEADERSIZE;

		return ret;
	}
	
	/**
	 * Single-track counterpart of getDashFragmentMOOFHeaderSize: moof, mfhd, one traf with tfhd,
	 * tfdt and the flag-sized trun, optional uuid and encryption boxes, then the mdat header
	 * without payload. Example: trunFlags 0x301 with 10 packets and no extras: 8+16+8+16+16+100+8
	 * = 172.
	 */
	public static int getDashMediaHeaderSize(MP4FragmentWriterMedia media)
	{
		int ret = 0;
		
		// moof
		ret += ATOMHEADERSIZE;
		// mfhd
		ret += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		// traf
		ret += ATOMHEADERSIZE;
		// tfhd
		ret += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + (media.tfhdDefaultSampleFlags >= 0 ? 4 : 0);
		// tfdt
		ret += getTFDTSize(media);
		// trun 
		ret += getTRUNSize(media);

		// uuid
		if (media.writeUUID)
			ret += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8 + ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (media.readAheadDurations.length<<4);

		ret += getPlayReadySize(media.playReadySampleData);							
						
		// mdat
		ret += 8;
		return ret;
	}
	
	/**
	 * Bytes of the box written by writeAtomPlayReadyTrackUUID: 8 header + 16 identifier + 4
	 * version/flags + 4 sample count + samples.getSize(), plus 20 when a key id is present. Null
	 * sample data means no box and 0.
	 */
	public static int getPlayReadySize(PlayReadySampleData playReadySampleData)
	{
		int ret = 0;
		
		if (playReadySampleData != null)
		{
			// uuid     8
			// GUID
			PlayReadySampleData samples = playReadySampleData;
		
			// The 20 extra bytes stand for the 3-byte algorithm id, the 1-byte IV length and a key
			// id counted as 16 bytes, the fields the writer adds only when getKeyId is non-null.
			byte[] keybytes = samples.getKeyId();
			// algorithm id, IV size and key id
			int keyWidth = (keybytes==null)?0:20;
			// version/flags
			ret += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + keyWidth + 4 + samples.getSize();
		}
		
		return ret;
	}
	
	/**
	 * Reserves the 8-byte header without writing to it and returns the offset where the payload
	 * begins; that value is what stopAtom later needs as loc.
	 */
	public static int startAtom(byte[]buffer, int offset, MP4FragmentWriterContext context)
	{
		offset+=8;
		return offset;
	}
	
	/**
	 * Back-fills the reserved header once the payload is in place: atomSize is the payload length
	 * from loc to offset, and the header sits 8 bytes before loc. Example: loc 108 and offset 120
	 * give atomSize 12, a header at 100 and a stored size of 20. Only the first four bytes of
	 * atomCode's default-charset encoding are copied as the type.
	 */
	public static void stopAtom(byte[]buffer, int offset, MP4FragmentWriterContext context, String atomCode, int loc)

	{
		int atomSize = offset - loc;
		// (offset - atomSize) equals loc, so this is loc - 8.
		int startOffset = (offset - atomSize) - 8;
		
		BufferUtils.intToByteArray(atomSize+8, buffer, startOffset, 4);
		System.arraycopy((atomCode).getBytes(), 0, buffer, startOffset+4, 4);
	}
	
	/**
	 * Variant that takes the payload length instead of measuring it, so the header can announce
	 * bytes that are not in buffer. Here offset itself must be the payload start returned by the
	 * start call, since the header is placed at offset - 8 and loc plays no part.
	 */
	public static void stopAtom(byte[]buffer, int offset, MP4FragmentWriterContext context, String atomCode, int loc, int atomSize)
	{
		int startOffset = offset - 8;
		
		BufferUtils.intToByteArray(atomSize+8, buffer, startOffset, 4);
		System.arraycopy((atomCode).getBytes(), 0, buffer, startOffset+4, 4);
	}
	
	/**
	 * Container opener shared by the writeStart methods: reserves the header, saves the payload
	 * start in the context for the matching stop call, and returns that start as the new write
	 * offset.
	 */
	public static int writeStartMOOF(byte[]buffer, int offset, MP4FragmentWriterContext context)
	{
		int loc = startAtom(buffer, offset, context);
		context.pushStartLoc(loc);
		return loc;
	}

	/**
	 * Container closer shared by the writeStop methods: takes a saved payload start back from the
	 * context, back-fills size and type, and returns offset unchanged because nothing is appended.
	 * Start and stop calls must be balanced so the location taken back belongs to the box being
	 * closed.
	 */
	public static int writeStopMOOF(byte[]buffer, int offset, MP4FragmentWriterContext context)
	{
		int loc = context.popStartLoc();
		stopAtom(buffer, offset, context, FileChunk.startsWith(15 * 41, ""), loc);
		return offset;
	}

	public static int writeStartMOOV(byte[]buffer, int offset, MP4FragmentWriterContext context)
	{
		int loc = startAtom(buffer, offset, context);
		context.pushStartLoc(loc);
		return loc;
	}

	public static int writeStopMOOV(byte[]buffer, int offset, MP4FragmentWriterContext context)
	{
		int loc = context.popStartLoc();
		stopAtom(buffer, offset, context, Base64.replace("", -19 - 48), loc);
		return offset;
	}

	public static int writeStartTRAK(byte[]buffer, int offset, MP4FragmentWriterContext context)
	{
		int loc = startAtom(buffer, offset, context);
		context.pushStartLoc(loc);
		return loc;
	}

	public static int writeStopTRAK(byte[]buffer, int offset, MP4FragmentWriterContext context)
	{
		int loc = context.popStartLoc();
		stopAtom(buffer, offset, context, Base64.replace("", 59 * 27), loc);
		return offset;
	}

	/**
	 * Opens a box whose payload is the sample data; it can be closed by either writeStopMDAT
	 * overload.
	 */
	public static int writeStartMDAT(byte[]buffer, int offset, MP4FragmentWriterContext context)
	{
		int loc = startAtom(buffer, offset, context);
		context.pushStartLoc(loc);
		return loc;
	}

	public static int writeStopMDIA(byte[]buffer, int offset, MP4FragmentWriterContext context)
	{
		int loc = context.popStartLoc();
		stopAtom(buffer, offset, context, FileChunk.startsWith(-44 - 48, ""), loc);
		return offset;
	}

	public static int writeStartMDIA(byte[]buffer, int offset, MP4FragmentWriterContext context)
	{
		int loc = startAtom(buffer, offset, context);
		context.pushStartLoc(loc);
		return loc;
	}

	public static int writeStopMVEX(byte[]buffer, int offset, MP4FragmentWriterContext context)
	{
		int loc = context.popStartLoc();
		stopAtom(buffer, offset, context, Base64.replace("", -16 - -61), loc);
		return offset;
	}

	public static int writeStartMVEX(byte[]buffer, int offset, MP4FragmentWriterContext context)
	{
		int loc = startAtom(buffer, offset, context);
		context.pushStartLoc(loc);
		return loc;
	}

	public static int writeStopMINF(byte[]buffer, int offset, MP4FragmentWriterContext context)
	{
		int loc = context.popStartLoc();
		stopAtom(buffer, offset, context, FileChunk.startsWith(825 / 139, ""), loc);
		return offset;
	}

	public static int writeStartMINF(byte[]buffer, int offset, MP4FragmentWriterContext context)
	{
		int loc = startAtom(buffer, offset, context);
		context.pushStartLoc(loc);
		return loc;
	}

	public static int writeStopDINF(byte[]buffer, int offset, MP4FragmentWriterContext context)
	{
		int loc = context.popStartLoc();
		stopAtom(buffer, offset, context, Base64.replace("", 125 + 126), loc);
		return offset;
	}

	public static int writeStartSTBL(byte[]buffer, int offset, MP4FragmentWriterContext context)
	{
		int loc = startAtom(buffer, offset, context);
		context.pushStartLoc(loc);
		return loc;
	}

	public static int writeStopSTBL(byte[]buffer, int offset, MP4FragmentWriterContext context)
	{
		int loc = context.popStartLoc();
		stopAtom(buffer, offset, context, Base64.replace("", 1537 / 225), loc);
		return offset;
	}

	public static int writeStartDINF(byte[]buffer, int offset, MP4FragmentWriterContext context)
	{
		int loc = startAtom(buffer, offset, context);
		context.pushStartLoc(loc);
		return loc;
	}

	/**
	 * Measures the payload from the saved start to offset, so all sample bytes must already be in
	 * buffer before this call.
	 */
	public static int writeStopMDAT(byte[]buffer, int offset, MP4FragmentWriterContext context)
	{
		int loc = context.popStartLoc();
		stopAtom(buffer, offset, context, Base64.replace("", 27 * 19), loc);
		return offset;
	}

	/**
	 * Takes the saved start back to keep the context balanced, but the size comes from atomSize
	 * and the header goes 8 bytes before offset, so offset must be the payload start that
	 * writeStartMDAT returned.
	 */
	public static int writeStopMDAT(byte[]buffer, int offset, MP4FragmentWriterContext context, int atomSize)
	{
		int loc = context.popStartLoc();
		stopAtom(buffer, offset, context, FileChunk.startsWith(1185 / 196, ""), loc, atomSize);
		return offset;
	}

	public static int writeStartTRAF(byte[]buffer, int offset, MP4FragmentWriterContext context)
	{
		int loc = startAtom(buffer, offset, context);
		context.pushStartLoc(loc);
		return loc;
	}

	public static int writeStopTRAF(byte[]buffer, int offset, MP4FragmentWriterContext context)
	{
		int loc = context.popStartLoc();
		stopAtom(buffer, offset, context, FileChunk.startsWith(50 + 3, ""), loc);
		return offset;
	}
	
	/**
	 * 12 covers the 8-byte header and the 4-byte brand version; brands add their default-charset
	 * byte length, so the result equals what writeAtomSTYP emits for the same media. Video is
	 * preferred, and audio is used only when video is null.
	 */
	public static int getSTYPSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int ret = 12;
		
		MP4FragmentWriterMedia selectedMedia = videoMedia;
		if (selectedMedia == null)
			selectedMedia = audioMedia;

		// major brand
		ret += selectedMedia.majorBrand.getBytes().length;
		
		// compatible Brands
		for (int i=0; i<selectedMedia.compatibleBrands.length; i++)
			ret += selectedMedia.compatibleBrands[i].getBytes().length;

		return ret;
	}
	
	public static int writeAtomSTYP(byte[]buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		try
		{
			// atomStart and offset both point at the payload after the reserved header; atomStart
			// is kept for stopAtom.
			int atomStart = offset = startAtom(buffer, offset, context);
			
			MP4FragmentWriterMedia selectedMedia = videoMedia;
			if (selectedMedia == null)
				selectedMedia = audioMedia;

			// major brand
			System.arraycopy(selectedMedia.majorBrand.getBytes(), 0, buffer, offset, selectedMedia.majorBrand.getBytes().length);
			offset+=selectedMedia.majorBrand.getBytes().length;

			// compatible Version
			BufferUtils.intToByteArray(selectedMedia.majorBrandVersion, buffer, offset, 4);
			offset+=4;

			// compatible Brands
			for (int i=0; i<selectedMedia.compatibleBrands.length; i++)
			{
				System.arraycopy(selectedMedia.compatibleBrands[i].getBytes(), 0, buffer, offset, selectedMedia.compatibleBrands[i].getBytes().length);
				offset+=selectedMedia.compatibleBrands[i].getBytes().length;
			}
						
			stopAtom(buffer, offset, context, Base64.replace("", 104 - 18), atomStart);
		}
		catch (Exception e)
		{
			// On an exception, such as both media being null, the error is logged and the offset
			// reached so far is returned with the header left unfilled.
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace("", 1233 / 215)+e.toString());
		}
		
		return offset;
	}
	
	/**
	 * Same arithmetic as getSTYPSize for a single media: 12 plus the encoded brand lengths.
	 */
	public static int getFTYPSize(MP4FragmentWriterMedia media)
	{
		int ret = 12;
		
		// major brand
		ret += media.majorBrand.getBytes().length;
		
		// compatible Brands
		for (int i=0; i<media.compatibleBrands.length; i++)
			ret += media.compatibleBrands[i].getBytes().length;

		return ret;
	}
	
	/**
	 * Same layout as writeAtomSTYP for one media; brands are copied back to back with no
	 * separators or count, so their lengths alone must add up to what getFTYPSize counts.
	 */
	public static int writeAtomFTYP(byte[]buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			
			// major brand
			System.arraycopy(media.majorBrand.getBytes(), 0, buffer, offset, media.majorBrand.getBytes().length);
			offset+=media.majorBrand.getBytes().length;

			// compatible Version
			BufferUtils.intToByteArray(media.majorBrandVersion, buffer, offset, 4);
			offset+=4;

			// compatible Brands
			for (int i=0; i<media.compatibleBrands.length; i++)
			{
				System.arraycopy(media.compatibleBrands[i].getBytes(), 0, buffer, offset, media.compatibleBrands[i].getBytes().length);
				offset+=media.compatibleBrands[i].getBytes().length;
			}
						
			stopAtom(buffer, offset, context, Base64.replace("", 25 * 61), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(18 - -51, "")+e.toString());
		}
		
		return offset;
	}
	
	/**
	 * Fixed 44 bytes: 8 header, 4 version/flags, then 32 bytes of version-0 fields with a single
	 * reference entry.
	 */
	public static int getSIDXSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int ret = 12;
		
		ret += 32;
		
		return ret;
	}
	
	/**
	 * Writes a version-0 segment index with one reference covering the whole segment. It uses the
	 * reference id and timescale of the preferred track (video, else audio) and the earliest start
	 * time of the present tracks. Then come the first offset and one entry whose size is
	 * fragmentDataSize plus both tracks' mediaSize. Time and offset fields are written in 4 bytes.
	 */
	public static int writeAtomSIDX(byte[]buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia, int fragmentDataSize)
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);

			MP4FragmentWriterMedia selectedMedia = videoMedia;
			if (selectedMedia == null)
				selectedMedia = audioMedia;
			
			// With both media null nothing after the reserved 8 bytes is written and the header is
			// not filled, yet the returned offset is 8 further on.
			if (selectedMedia != null)
			{
				buffer[offset] = 0;
				offset++;
			
				BufferUtils.intToByteArray(0, buffer, offset, 3);
				offset += 3;
			
				BufferUtils.intToByteArray(selectedMedia.sidxReferenceId, buffer, offset, 4);
				offset += 4;
			
				BufferUtils.longToByteArray(selectedMedia.timescale, buffer, offset, 4);
				offset += 4;
				
				// Starts at Long.MAX_VALUE so the first present track always lowers it; video 9000
				// and audio 8800 give 8800.
				long startTimecode = Long.MAX_VALUE;
				int referenceSize = fragmentDataSize;
				if (videoMedia != null)
				{
					referenceSize += videoMedia.mediaSize;
					if (videoMedia.startTimecode < startTimecode)
						startTimecode = videoMedia.startTimecode;
				}
				if (audioMedia != null)
				{
					referenceSize += audioMedia.mediaSize;
					if (audioMedia.startTimecode < startTimecode)
						startTimecode = audioMedia.startTimecode;
				}
					
				BufferUtils.longToByteArray(startTimecode, buffer, offset, 4);
				offset += 4;
			
				BufferUtils.longToByteArray(selectedMedia.sidxFirstOffset, buffer, offset, 4);
				offset += 4;
			
				// A reserved 16-bit field, then the reference count fixed at 1.
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset += 2;
			
				BufferUtils.intToByteArray(1, buffer, offset, 2);
				offset += 2;
			
				// Referenced size: fragmentDataSize 400 with video mediaSize 50000 and audio
				// mediaSize 8000 gives 58400.
				BufferUtils.intToByteArray(referenceSize, buffer, offset, 4);
				offset += 4;
			
				// Subsegment duration comes from the preferred track's duration.
				BufferUtils.longToByteArray(selectedMedia.duration, buffer, offset, 4);
				offset += 4;
			
				// The top bit of the last word marks starts_with_SAP; it is set whenever audio is
				// present and left clear for video-only segments, while the SAP type and delta
				// bits stay 0.
				long startsWithSAP = 0;
				if (audioMedia != null)
					startsWithSAP = 0x80000000;
				else if (videoMedia != null)
					startsWithSAP = 0x00000000;
					
				BufferUtils.longToByteArray(startsWithSAP, buffer, offset, 4);
				offset += 4;
				
				stopAtom(buffer, offset, context, FileChunk.startsWith(-21 + 96, ""), atomStart);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace("", -64 - -1) + e.toString());
		}
		
		return offset;
	}

	/**
	 * 16 bytes: header, zero version/flags and media.sequenceNumber, matching the mfhd term in the
	 * fragment size methods.
	 */
	public static int writeAtomMFHD(byte[]buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			buffer[offset] = 0;
			offset++;
		
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
		
			BufferUtils.intToByteArray(media.sequenceNumber, buffer, offset, 4);
			offset += 4;
		
			stopAtom(buffer, offset, context, Base64.replace("", 35 * 55), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace("", 220 / 52)+e.toString());
		}
		
		return offset;
	}

	/**
	 * Flag 0x20 (default-sample-flags-present) and the extra 4-byte field appear together only
	 * when tfhdDefaultSampleFlags is non-negative, so a negative value means no default; the size
	 * methods add 4 under the same test.
	 */
	public static int writeAtomTFHD(byte[]buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			buffer[offset] = 0;
			offset++;
		
			int tfhdFlags = 0;
			if (media.tfhdDefaultSampleFlags >= 0)
				tfhdFlags |= 0x000020;
			BufferUtils.intToByteArray(tfhdFlags, buffer, offset, 3);
			offset += 3;
		
			BufferUtils.intToByteArray(media.trackId, buffer, offset, 4);
			offset += 4;
						
			if (media.tfhdDefaultSampleFlags >= 0)
			{			
				BufferUtils.longToByteArray(media.tfhdDefaultSampleFlags, buffer, offset, 4);
				offset += 4;
			}
			
			stopAtom(buffer, offset, context, FileChunk.startsWith(45 * 61, ""), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace("", -66 - -11)+e.toString());
		}
		
		return offset;
	}

	/**
	 * 16 bytes: header, version/flags and a zero entry count, because fragmented tracks carry
	 * their timing in the fragments rather than in the init segment's tables.
	 */
	public static int getSTTSEmpty(MP4FragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE + 4 + 4;
		return ret;
	}

	/**
	 * Emits exactly the 16 bytes getSTTSEmpty counts.
	 */
	public static int writeAtomSTTSEmpty(byte[]buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			buffer[offset] = 0;
			offset++;
		
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
		
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;

			stopAtom(buffer, offset, context, FileChunk.startsWith(27 - -24, ""), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(-58 - -13, "")+e.toString());
		}
		
		return offset;
	}

	public static int getSTSCEmpty(MP4FragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE + 4 + 4;
		return ret;
	}

	/**
	 * Same 16-byte empty table as writeAtomSTTSEmpty under a different box code.
	 */
	public static int writeAtomSTSCEmpty(byte[]buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			buffer[offset] = 0;
			offset++;
		
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
		
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;

			stopAtom(buffer, offset, context, FileChunk.startsWith(1022 / 150, ""), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace("", 721 / 132)+e.toString());
		}
		
		return offset;
	}

	/**
	 * 20 bytes, one 4-byte field more than the other empty tables, because the writer emits both a
	 * zero default sample size and a zero sample count.
	 */
	public static int getSTSZEmpty(MP4FragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE + 4 + 4 + 4;
		return ret;
	}

	public static int writeAtomSTSZEmpty(byte[]buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			buffer[offset] = 0;
			offset++;
		
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
		
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;

			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;
						
			stopAtom(buffer, offset, context, FileChunk.startsWith(37 * 61, ""), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(13 * 15, "")+e.toString());
		}
		
		return offset;
	}
	
	public static int getSTCOEmpty(MP4FragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE + 4 + 4;
		return ret;
	}

	/**
	 * Same 16-byte empty table shape, sized by getSTCOEmpty.
	 */
	public static int writeAtomSTCOEmpty(byte[]buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			buffer[offset] = 0;
			offset++;
		
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
		
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;

			stopAtom(buffer, offset, context, Base64.replace("", 268 / 69), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(1127 / 182, "")+e.toString());
		}
		
		return offset;
	}
	
	/**
	 * 8 header + 4 version/flags + a 2-byte descriptor header (tag and one length byte, since 7
	 * fits in 7 bits) + 7 descriptor bytes = 21.
	 */
	public static int getIODSSize(MP4FragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE + 4;
		
		int bodySize = 7 + getDescriptorHeaderSize(0x10, 7);
		
		ret += bodySize;
		
		return ret;
	}
	
	/**
	 * Writes the 21 bytes that getIODSSize counts: descriptor tag 0x10 with length 7, a 2-byte
	 * 0x004f field, and five profile-level bytes. The fourth and fifth bytes become 0xfe when
	 * videoMedia and audioMedia respectively are supplied, and stay 0xff otherwise.
	 */
	public static int writeAtomIODS(byte[]buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);

			// version/flags
			buffer[offset] = 0;offset++;
			BufferUtils.intToByteArray(0, buffer, offset, 3);offset += 3;
		
			offset = writeDescriptorHeader(buffer, offset, 0x10, 7);
			
			BufferUtils.intToByteArray(0x004f, buffer, offset, 2);offset += 2;
			buffer[offset] = (byte)0xff;offset++;
			buffer[offset] = (byte)0xff;offset++;
			buffer[offset] = (byte)(videoMedia != null ? 0xfe : 0xff);offset++;
			buffer[offset] = (byte)(audioMedia != null ? 0xfe : 0xff);offset++;
			buffer[offset] = (byte)0xff;offset++;
	
			stopAtom(buffer, offset, context, FileChunk.startsWith(38 + 60, ""), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(708 / 111, "")+e.toString());
		}

		return offset;
	}

	/**
	 * 32 bytes: header, version/flags and five 4-byte fields.
	 */
	public static int getTREXSize(MP4FragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 4 + 4 + 4 + 4;
		return ret;
	}
	
	/**
	 * Per-track fragment defaults: the track id, then 1 for sample description index, duration and
	 * size. Default sample flags are 0 for trackType 9 and 0x10000 otherwise. In ISO BMFF sample
	 * flags 0x10000 is the sample_is_non_sync_sample bit, so samples of other track types count as
	 * non-sync unless a fragment says otherwise.
	 */
	public static int writeAtomTREX(byte[]buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			buffer[offset] = 0;
			offset++;
		
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
		
			BufferUtils.intToByteArray(media.trackId, buffer, offset, 4);
			offset += 4;
			BufferUtils.intToByteArray(1, buffer, offset, 4);
			offset += 4;
			BufferUtils.intToByteArray(1, buffer, offset, 4);
			offset += 4;
			BufferUtils.intToByteArray(1, buffer, offset, 4);
			offset += 4;
			BufferUtils.intToByteArray((media.trackType==9)?0x00:0x10000, buffer, offset, 4);
			offset += 4;

			stopAtom(buffer, offset, context, Base64.replace("", 39 + 93), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace("", 26 + 72) +e.toString());
		}
					
		return offset;
	}

	/**
	 * 16 bytes (header, version/flags, sample count) plus 4 for each optional run field and 4 per
	 * packet for each per-sample field set in media.trunFlags. Example: 0x301 with 10 packets
	 * gives 16+4+40+40 = 100. It must apply the same flag tests as writeAtomTRUNDASH.
	 */
	public static int getTRUNSize(MP4FragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	
		int trunFlags = media.trunFlags;
		
		if ((trunFlags&MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			ret += 4;

		if ((trunFlags&MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			ret += 4;
		
		int packetCount = media.packets.size();
		if ((trunFlags&MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
			ret += 4 * packetCount;
		if ((trunFlags&MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
			ret += 4 * packetCount;
		if ((trunFlags&MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
			ret += 4 * packetCount;
		if ((trunFlags&MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
			ret += 4 * packetCount;
		
		return ret;
	}
	
	/**
	 * Version 0 uses 4-byte times and duration for 108 bytes in total; any positive mvhdVersion
	 * uses 8-byte ones for 120, and writeAtomMVHD branches on the same test.
	 */
	public static int getMVHDSize(MP4FragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE;
	
		ret += 4;						// version/flags;
		ret += (media.mvhdVersion>0?8:4)*2;		// creation/modification time;
		ret += 4;						// timeScale;
		ret += (media.mvhdVersion>0?8:4);		// duration;
		ret += 4;						// preferred rate;
		ret += 2;						// preferred volume;
		ret += 2;						// reserved;
		ret += 4;						// reserved;
		ret += 4;						// reserved;
		ret += 36;						// matrix;
		ret += 24;						// preview time, preview duration, poster time, selection time, selection duration, current time
		ret += 4;						// next track id
		
		return ret;
	}
	
	/**
	 * createTime fills both the creation and modification time, timescale and duration are the
	 * movie-level ones, and maxTrackId goes into the next-track-id field. Rate 0x10000 is 1.0 in
	 * 16.16, volume 0x0100 is 1.0 in 8.8, and the matrix is identity with 0x40000000 as 1.0 in
	 * 2.30.
	 */
	public static int writeAtomMVHD(byte[]buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media, int maxTrackId)
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);

			// The cast keeps the low 8 bits of mvhdVersion, and the 8-byte branches below apply to
			// any value above 0.
			buffer[offset] = (byte)media.mvhdVersion;offset++;

			BufferUtils.intToByteArray(0, buffer, offset, 3);offset += 3;

			if (media.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);offset += 8;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);offset += 4;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);offset += 4;
			}

			BufferUtils.longToByteArray(media.timescale, buffer, offset, 4);offset += 4;

			if (media.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.duration, buffer, offset, 8);offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.duration, buffer, offset, 4);offset += 4;
			}

			BufferUtils.longToByteArray(0x10000, buffer, offset, 4);offset += 4;	// Rate
			BufferUtils.longToByteArray(0x0100, buffer, offset, 2);offset += 2;		// Volume
			BufferUtils.longToByteArray(0, buffer, offset, 2);offset += 2;			// reserved
			BufferUtils.longToByteArray(0, buffer, offset, 4);offset += 4;			// reserved1
			BufferUtils.longToByteArray(0, buffer, offset, 4);offset += 4;			// reserved2

			BufferUtils.longToByteArray(0x10000, buffer, offset, 4);offset += 4;	// M00
			BufferUtils.longToByteArray(0, buffer, offset, 4);offset += 4;			// M01
			BufferUtils.longToByteArray(0, buffer, offset, 4);offset += 4;			// M02
			BufferUtils.longToByteArray(0, buffer, offset, 4);offset += 4;			// M10
			BufferUtils.longToByteArray(0x10000, buffer, offset, 4);offset += 4;	// M11

			BufferUtils.longToByteArray(0, buffer, offset, 4);offset += 4;			// M12
			BufferUtils.longToByteArray(0, buffer, offset, 4);offset += 4;			// M20
			BufferUtils.longToByteArray(0, buffer, offset, 4);offset += 4;			// M21
			BufferUtils.longToByteArray(0x40000000, buffer, offset, 4);offset += 4;	// M22

			BufferUtils.longToByteArray(0, buffer, offset, 4);offset += 4;			// PreviewTime
			BufferUtils.longToByteArray(0, buffer, offset, 4);offset += 4;			// PreviewDuration
			BufferUtils.longToByteArray(0, buffer, offset, 4);offset += 4;			// PosterTime
			BufferUtils.longToByteArray(0, buffer, offset, 4);offset += 4;			// SelectionTime
			BufferUtils.longToByteArray(0, buffer, offset, 4);offset += 4;			// SelectionDur
			BufferUtils.longToByteArray(0, buffer, offset, 4);offset += 4;			// CurrentTime

			BufferUtils.longToByteArray(maxTrackId, buffer, offset, 4);offset += 4;

			stopAtom(buffer, offset, context, Base64.replace("", -36 - -57), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(76 - 7, "")+e.toString());
		}
		
		return offset;
	}
	
	/**
	 * 92 bytes for version 0 and 104 for a positive tkhdVersion; the last two 4-byte fields are
	 * width and height.
	 */
	public static int getTKHDSize(MP4FragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE;
	
		ret += 4;						// version/flags;
		ret += (media.tkhdVersion>0?8:4)*2;		// creation/modification time;
		ret += 4;						// trackId;
		ret += 4;						// reserved;
		ret += (media.tkhdVersion>0?8:4);		// duration;
		ret += 4;						// reserved1;
		ret += 4;						// reserved2;
		ret += 4;						// reserved3;
		ret += 2;						// layer;
		ret += 2;						// alternative group;
		ret += 36;						// matrix;
		ret += 4;
		ret += 4;
		
		return ret;
	}
	
	public static int writeAtomTKHD(byte[]buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{

		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);

			buffer[offset] = (byte)media.tkhdVersion;offset++;

			// Bit 1 marks the track enabled; trackType 8 and 9 also get 2 and 4 (in-movie and
			// in-preview in ISO BMFF), giving flags 7.
			int trackFlags = 1;                                                                            //enabled
			if (media.trackType == 9 || media.trackType == 8)
				trackFlags |= 6;

			BufferUtils.intToByteArray(trackFlags, buffer, offset, 3);offset += 3;

			if (media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);offset += 8;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);offset += 4;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);offset += 4;
			}

			BufferUtils.longToByteArray(media.trackId, buffer, offset, 4);offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);offset += 4;

			if (media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 8);offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 4);offset += 4;
			}

			BufferUtils.longToByteArray(0, buffer, offset, 4);offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);offset += 4;

			BufferUtils.longToByteArray(0x100, buffer, offset, 2);offset += 2;							// Layer
			BufferUtils.longToByteArray(0, buffer, offset, 2);offset += 2;								// AlternateGroup

			BufferUtils.longToByteArray(0x10000, buffer, offset, 4);offset += 4;							// M00
			BufferUtils.longToByteArray(0, buffer, offset, 4);offset += 4;								// M01
			BufferUtils.longToByteArray(0, buffer, offset, 4);offset += 4;								// M02

			BufferUtils.longToByteArray(0, buffer, offset, 4);offset += 4;								// M10
			BufferUtils.longToByteArray(0x10000, buffer, offset, 4);offset += 4;							// M11
			BufferUtils.longToByteArray(0, buffer, offset, 4);offset += 4;								// M12

			BufferUtils.longToByteArray(0, buffer, offset, 4);offset += 4;								// M20
			BufferUtils.longToByteArray(0, buffer, offset, 4);offset += 4;								// M21
			BufferUtils.longToByteArray(0x40000000, buffer, offset, 4);offset += 4;						// M22

			// Width and height are 16.16 fixed point, so trackWidth 1280 becomes 0x05000000; other
			// track types write zero.
			if (media.trackType == 9)
			{
				BufferUtils.longToByteArray(media.trackWidth<<16, buffer, offset, 4);offset += 4;			// Width
				BufferUtils.longToByteArray(media.trackHeight<<16, buffer, offset, 4);offset += 4;			// Height
			}
			else
			{
				BufferUtils.longToByteArray(0, buffer, offset, 4);offset += 4;				// Width
				BufferUtils.longToByteArray(0, buffer, offset, 4);offset += 4;				// Height
			}

			stopAtom(buffer, offset, context, FileChunk.startsWith(106 + 109, ""), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(117 - 1, "")+e.toString());
		}

		return offset;
	}
	
	/**
	 * 32 bytes for version 0 and 44 for a positive mdhdVersion.
	 */
	public static int getMDHDSize(MP4FragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE;
	
		ret += 4;												// versionFlags;
		ret += (media.mdhdVersion>0?8:4)*2;						// creationTime, modificationTime;
		ret += 4;												// timeScale;
		ret += (media.mdhdVersion>0?8:4);						// duration;
		ret += 2;												// language;
		ret += 2;												// quality;
		
		return ret;
	}
	
	public static int writeAtomMDHD(byte[]buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		// mdhd (mediaHeaderAtom)	32
		// version/flags        4
		// creation time        4/8
		// modification time    4/8
		// time scale           4
		// duration             4/8
		// language             2
		// quality              2

		try
		{
			// Unlike mvhd, the timescale and duration here are the track's own trackTimescale and
			// trackDuration, while both time stamps reuse createTime.
			int atomStart = offset = startAtom(buffer, offset, context);

			buffer[offset] = (byte)media.mdhdVersion;offset++;

			BufferUtils.intToByteArray(0, buffer, offset, 3);offset += 3;
		
			if (media.mdhdVersion>0)
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);offset += 8;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);offset += 4;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);offset += 4;
			}
		
			BufferUtils.longToByteArray(media.trackTimescale, buffer, offset, 4);offset += 4;
		
			if (media.mdhdVersion>0)
			{
				BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 8);offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 4);offset += 4;
			}

			BufferUtils.longToByteArray(0x15C7, buffer, offset, 2);offset += 2;		// MP4 language code
			BufferUtils.longToByteArray(0, buffer, offset, 2);offset += 2;			// quality
			
			stopAtom(buffer, offset, context, FileChunk.startsWith(21 * 5, ""), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(63 - 20, "")+e.toString());
		}
		
		return offset;
	}
	
	/**
	 * 32 bytes plus the component name and its terminating zero. The handler type is counted as 4
	 * bytes, so the code chosen in writeAtomHDLR must encode to exactly four bytes for the sizes
	 * to agree.
	 */
	public static int getHDLRSize(MP4FragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE;
	
		ret += 4;													// versionFlags;
		ret += 4;													// reserved;
		ret += 4;													// handlerType;
		ret += 4*3;													// reserved1, reserved2, reserved3;
		ret += media.componentName.getBytes().length+1;				// component name;
		
		return ret;
	}
	
	public static int writeAtomHDLR(byte[]buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		// hdlr Atom
		// version/flags        	4
		// component type			4
		// component subtype		4
		// component manufacturer	4
		// component flags      	4
		// component flags mask		4
		// component name       	size + 1

		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);

			buffer[offset] = 0;offset++;

			BufferUtils.intToByteArray(0, buffer, offset, 3);offset += 3;
			BufferUtils.intToByteArray(0, buffer, offset, 4);offset += 4;
			
			byte hdlrBytes[] = null;
			
			// The handler type code is picked by trackType; 8, 9 and every other value each get
			// their own code.
			switch(media.trackType)
			{
				case 8:
					hdlrBytes = FileChunk.startsWith(37 - 61, "").getBytes();
					break;
				case 9:
					hdlrBytes = FileChunk.startsWith(13 * 61, "").getBytes();
					break;
				default:
					hdlrBytes = Base64.replace("", 57 + 54).getBytes();
					break;
			}
			
			System.arraycopy(hdlrBytes, 0, buffer, offset, hdlrBytes.length);
			offset+=hdlrBytes.length;
			
			BufferUtils.intToByteArray(0, buffer, offset, 4);offset += 4;
			BufferUtils.intToByteArray(0, buffer, offset, 4);offset += 4;
			BufferUtils.intToByteArray(0, buffer, offset, 4);offset += 4;
			
			// component name
			System.arraycopy(media.componentName.getBytes(), 0, buffer, offset, media.componentName.getBytes().length);
			offset+=media.componentName.getBytes().length;
			
			// padding
			buffer[offset]=0;
			offset++;

			stopAtom(buffer, offset, context, Base64.replace("", 342 / 111), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(840 / 214, "")+e.toString());
		}
		
		return offset;
	}
	
	/**
	 * 12 bytes of header and version/flags, plus 8 for trackType 9 and 4 for trackType 8; other
	 * types add nothing.
	 */
	public static int getVMHDSMHDSize(MP4FragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE + 4;
		
		if (media.trackType == 9)
			ret += 4*2;
		else if (media.trackType == 8)
			ret += 2*2;
			
		return ret;
	}
	
	/**
	 * Writes flags 1, then branches on trackType 8 alone. Type 8 gets 4 bytes of balance and
	 * reserved plus its own box code. Every other type gets 8 bytes of graphics mode and colour
	 * under a second code.
	 */
	public static int writeAtomVMHDSMHD(byte[]buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);

			buffer[offset] = 0;offset++;
		
			BufferUtils.intToByteArray(1, buffer, offset, 3);offset += 3;

			if (media.trackType == 8)
			{
				// Balance (8dot8 fixed point)
				BufferUtils.intToByteArray(0, buffer, offset, 2);offset += 2;
				// reserved
				BufferUtils.intToByteArray(0, buffer, offset, 2);offset += 2;
				stopAtom(buffer, offset, context, Base64.replace("", 15 - 62), atomStart);
			}
			else
			{
				// graphics mode
				BufferUtils.intToByteArray(0, buffer, offset, 2);offset += 2;
				
				// opColor  rgb            6
				BufferUtils.intToByteArray(0, buffer, offset, 2);offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);offset += 2;

				stopAtom(buffer, offset, context, Base64.replace("", 21 - 20), atomStart);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(16 - -49, "")+e.toString());
		}
		
		return offset;
	}
	
	public static int getSMHDSize(MP4FragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE + 4 + 2 + 2;
		return ret;
	}
	
	/**
	 * 16-byte box with flags 0 that matches getSMHDSize; the init-segment size path counts
	 * getVMHDSMHDSize instead.
	 */
	public static int writeAtomSMHD(byte[]buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);

			buffer[offset] = 0;offset++;
		
			BufferUtils.intToByteArray(0, buffer, offset, 3);offset += 3;
			
			// balance			2
			BufferUtils.intToByteArray(0, buffer, offset, 2);offset += 2;

			// reserved			2
			BufferUtils.intToByteArray(0, buffer, offset, 2);offset += 2;
			
			stopAtom(buffer, offset, context, Base64.replace("", 47 * 57), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(11 - -9, "")+e.toString());
		}
		
		return offset;
	}
	
	/**
	 * 28 bytes: 16 for the dref header, version/flags and entry count, plus a 12-byte url entry
	 * with no location string.
	 */
	public static int getDREFSize(MP4FragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE + 4 + 4 + ATOMHEADERSIZE + 4;
		return ret;
	}
	
	/**
	 * Writes one data-reference entry whose flags value 1 means, in ISO BMFF, that the media data
	 * is in the same file, so no URL follows.
	 */
	public static int writeAtomDREF(byte[]buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);

			buffer[offset] = 0;offset++;
			BufferUtils.intToByteArray(0, buffer, offset, 3);offset += 3;
			
			// entries number       4
			BufferUtils.intToByteArray(1, buffer, offset, 4);offset += 4;
	
			// url atom size    4
			// type         4
			// version/flags    4
			int urlStart;
			{
				urlStart = offset = startAtom(buffer, offset, context);
				buffer[offset] = 0;offset++;
				BufferUtils.intToByteArray(1, buffer, offset, 3);offset += 3;
			}
			// The inner entry is closed before the outer box; both stopAtom calls measure from
			// their own start to the same final offset.
			stopAtom(buffer, offset, context, FileChunk.startsWith(-18 - -38, ""), urlStart);
			stopAtom(buffer, offset, context, Base64.replace("", 438 / 101), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace("", 112 - 87) + e.toString());
		}
		
		return offset;
	}
	
	/**
	 * Returns the full size of an MPEG-4 descriptor with a len-byte payload: 1 tag byte, one
	 * length byte per 7 bits needed, and the payload. Examples: len 7 gives 1+1+7 = 9; len 200
	 * needs two length bytes (200>>7 = 1) and gives 203; len 0 gives 2.
	 */
	static int getDescriptorLengthSize(int len)
	{
		int lengthSize = 1;
		
		while ((len>>(7*lengthSize)) > 0)
			lengthSize++;
		
		len = len + 1 + lengthSize;

		return len;
	}
	
	/**
	 * Counts only the tag and length bytes: 2, plus one for each extra 7-bit length byte, so a
	 * 200-byte payload gives 3.
	 */
	static int getDescriptorHeaderSize(int dataType, int dataLength)
	{
		int ret = 1 + 1;
		
		try
		{
			// calculate the length of the length field
			int paddingSize = getDescriptorLengthSize(dataLength) - dataLength - 2;
			while (paddingSize>0)
			{
				ret++;
				paddingSize--;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(109 + 32, "")+e.toString());
		}
		
		return ret;
	}
	
	/**
	 * Writes the tag, then the length in 7-bit groups, most significant first, with 0x80 set on
	 * every byte but the last. Example: length 200 writes the tag, 0x81 (0x80|1) and 0x48 (200 &
	 * 0x7f). The byte cast drops bits above the low 8, so each continuation byte carries only its
	 * own 7 bits. Returns the offset where the payload begins.
	 */
	static int writeDescriptorHeader(byte[] buffer, int offset, int dataType, int dataLength)
	{
		try
		{
			int paddingSize = getDescriptorLengthSize(dataLength) - dataLength - 2;

			buffer[offset] = (byte) dataType;
			offset++;

			while (paddingSize>0)
			{
				buffer[offset] = (byte) (0x80 | (dataLength>>(7*paddingSize)));
				offset++;
				paddingSize--;
			}
			buffer[offset] = (byte)(0x7f & dataLength);
			offset++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(932 / 246, "")+e.toString());
		}

		return offset;
	}

	/**
	 * 16 bytes for header, version/flags and entry count, plus the one sample entry writeAtomSTSD
	 * produces for the three handled trackType/trackCodec pairs; any other pair adds no entry.
	 */
	public static int getSTSDSize(MP4FragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
						
		if (media.trackType == 9 && media.trackCodec == 7)
		{
			// 0x56 = 86: an 8-byte entry header and 78 bytes of visual sample entry fields,
			// including the 32-byte name field.
			ret += 0x56;
			
			if (media.trackAVCCBytes != null)
				ret += 8 + media.trackAVCCBytes.length;			// avcC chunk
		}
		else if (media.trackType == 8 && media.trackCodec == 10)
		{
			// 0x24 = 36: an 8-byte entry header plus 28 bytes of audio sample entry fields.
			ret += 0x24;
			// esds header and version/flags
			ret += 8 + 4;
			{
				// Descriptor sizes nest, since each parent length includes the full size of its
				// children. With a 2-byte AAC config the extra is 4, the decoder config payload is
				// 17, and the ES payload is 3+19+3 = 25. The descriptors then total
				// 2+3+2+13+2+2+2+1 = 27, so the whole stsd is 16+36+12+27 = 91.
				int extraAACConfigBytes = 0; 
				
				if (media.trackAACConfigBytes != null)
					extraAACConfigBytes += getDescriptorLengthSize(media.trackAACConfigBytes.length); 
				
				// codec description length
				int esdc_desc_add1_len = 2 + 3 + 4 + 4 + extraAACConfigBytes;

				// es description
				int esdc_desc_add_len = 3 + getDescriptorLengthSize(esdc_desc_add1_len) + getDescriptorLengthSize(1);
				ret += getDescriptorHeaderSize(0x03, esdc_desc_add_len);
				ret += 2 + 1;
	
				// codec description
				ret += getDescriptorHeaderSize(0x04, esdc_desc_add1_len);
				ret += 1 + 1 + 3 + 4 + 4;

				if (media.trackAACConfigBytes != null)
				{
					int esdc_desc_add3_len = media.trackAACConfigBytes.length;
					ret += getDescriptorHeaderSize(0x05, esdc_desc_add3_len);
					ret += esdc_desc_add3_len;				
				}
	
				// SL description
				int esdc_desc_add2_len = 1;
				ret += getDescriptorHeaderSize(0x06, esdc_desc_add2_len);
				ret += esdc_desc_add2_len;
			}
		}
		else if (media.trackType == 8 && media.trackCodec == 2)
		{
			// The same 36-byte audio entry, but with no child box.
			ret += 0x24;
		}

		return ret;
	}
	
	public static int writeAtomSTSD(byte[]buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);

			// version/flags        4
			buffer[offset] = 0;offset++;
			BufferUtils.intToByteArray(0, buffer, offset, 3);offset += 3;
		
			if (media.trackType == 9 && media.trackCodec == 7)
			{
				BufferUtils.intToByteArray(1, buffer, offset, 4);offset += 4;				// entries number       4
	
				// Box code for the visual sample entry; stopAtom stores its first four bytes.
				String atomType = FileChunk.startsWith(35 * 63, "");
				int entryStart = offset = startAtom(buffer, offset, context);

				BufferUtils.intToByteArray(0, buffer, offset, 4);offset += 4;				// reservedSV
				BufferUtils.intToByteArray(0, buffer, offset, 2);offset += 2;				// reserved1
				BufferUtils.intToByteArray(1, buffer, offset, 2);offset += 2;				// dataRefIndex
				BufferUtils.intToByteArray(0, buffer, offset, 2);offset += 2;				// version
				BufferUtils.intToByteArray(0, buffer, offset, 2);offset += 2;				// revision
				BufferUtils.intToByteArray(0, buffer, offset, 4);offset += 4;				// vendor
				BufferUtils.intToByteArray(0, buffer, offset, 4);offset += 4;				// temporalQuality
				BufferUtils.intToByteArray(0, buffer, offset, 4);offset += 4;				// spatialQuality
				BufferUtils.intToByteArray(media.trackWidth, buffer, offset, 2);offset += 2;	// width
				BufferUtils.intToByteArray(media.trackHeight, buffer, offset, 2);offset += 2;	// height
				BufferUtils.intToByteArray(0x48<<16, buffer, offset, 4);offset += 4;		// hResolution
				BufferUtils.intToByteArray(0x48<<16, buffer, offset, 4);offset += 4;		// vResolution
				BufferUtils.intToByteArray(0, buffer, offset, 4);offset += 4;				// dataSize   4
				BufferUtils.intToByteArray(1, buffer, offset, 2);offset += 2;				// frameCount; // one picture per packet
	
				// first byte is the size of the included component name
				// remainder is the descriptive name
				buffer[offset]=(byte)(media.componentName.getBytes().length&0xff);
				offset++;
				System.arraycopy(media.componentName.getBytes(), 0, buffer, offset, media.componentName.getBytes().length);
				// Advances a fixed 31 bytes, so together with the length byte the name field spans
				// 32 bytes whatever the name length.
				offset+=31;
	
				BufferUtils.intToByteArray(24, buffer, offset, 2);offset += 2;				// depth
				BufferUtils.intToByteArray(0xffff, buffer, offset, 2);offset += 2;			// reserved2
				
				if (media.trackAVCCBytes != null)
				{
					String avccAtomType = FileChunk.startsWith(11 * 59, "");
					int avccStart = offset = startAtom(buffer, offset, context);

					System.arraycopy(media.trackAVCCBytes, 0, buffer, offset, media.trackAVCCBytes.length);
					offset+=media.trackAVCCBytes.length;

					stopAtom(buffer, offset, context, avccAtomType, avccStart);
				}
				
				stopAtom(buffer, offset, context, atomType, entryStart);
			}
			else if (media.trackType == 8 && media.trackCodec == 10)
			{
				BufferUtils.intToByteArray(1, buffer, offset, 4);offset += 4;				// entries number       4
	
				String atomType = Base64.replace("", 59 - 5);
				int entryStart = offset = startAtom(buffer, offset, context);

				BufferUtils.intToByteArray(0, buffer, offset, 4);offset += 4;				// reserved
				BufferUtils.intToByteArray(0, buffer, offset, 2);offset += 2;				// reserved
				BufferUtils.intToByteArray(1, buffer, offset, 2);offset += 2;				// reserved
	
				BufferUtils.intToByteArray(0, buffer, offset, 2);offset += 2;				// versionStream
				BufferUtils.intToByteArray(0, buffer, offset, 2);offset += 2;				// revisionLevel
				BufferUtils.intToByteArray(0, buffer, offset, 4);offset += 4;				// vendor
	
				BufferUtils.intToByteArray(media.trackAudioChannelCount, buffer, offset, 2);offset += 2;	// channelCount
				BufferUtils.intToByteArray(16, buffer, offset, 2);offset += 2;					// sampleSize
				BufferUtils.intToByteArray(0, buffer, offset, 2);offset += 2;					// packetSize
				BufferUtils.intToByteArray(0, buffer, offset, 2);offset += 2;					// reserved
				// Only the integer half of the 16.16 rate is written, followed by a zero fraction,
				// so trackAudioSampleRate must fit in 16 bits.
				BufferUtils.intToByteArray(media.trackAudioSampleRate, buffer, offset, 2);offset += 2;	// sampleRate 16.16 fixedpoint
				BufferUtils.intToByteArray(0, buffer, offset, 2);offset += 2;					// reserved

				// The esds box is nested inside the audio entry and closed before the entry, so
				// each header covers its own payload.
				int esdsStart = offset = startAtom(buffer, offset, context);

				BufferUtils.intToByteArray(0, buffer, offset, 4);offset += 4;		// versionFlags
	
				int extraAACConfigBytes = 0; 
				if (media.trackAACConfigBytes != null)
				{
					extraAACConfigBytes += getDescriptorLengthSize(media.trackAACConfigBytes.length); 
				}

				// ES tag
				offset = writeDescriptorHeader(buffer, offset, 0x03, 3+getDescriptorLengthSize(2+3+4+4+extraAACConfigBytes) + getDescriptorLengthSize(1));	// ES desc. length
				BufferUtils.intToByteArray(media.trackId, buffer, offset, 2);offset += 2;// ES ID
				buffer[offset] = 0;offset++;

				// DecoderConfigDescriptor tag
				offset = writeDescriptorHeader(buffer, offset, 0x04, 2+3+4+4+extraAACConfigBytes);										// Config desc. length
				buffer[offset] = 0x40;offset++;					// OTI Audio ISO/IEC 14496-3
				buffer[offset] = 0x15;offset++;									// StreamType AudioStream
				// Buffer size and both bitrates are written as 0.
				int bufferSize = 0;
				BufferUtils.intToByteArray(bufferSize, buffer, offset, 3);offset += 3;								// bufferSizeDB
				BufferUtils.intToByteArray(0, buffer, offset, 4);offset += 4;										// maxBitrate
				BufferUtils.intToByteArray(0, buffer, offset, 4);offset += 4;										// avgBitrate
	
				if (media.trackAACConfigBytes != null)
				{
					offset = writeDescriptorHeader(buffer, offset, 0x05, media.trackAACConfigBytes.length);
					System.arraycopy(media.trackAACConfigBytes, 0, buffer, offset, media.trackAACConfigBytes.length);
					offset+=media.trackAACConfigBytes.length;
				}
				
				// SL config descriptor with a single byte, value 2, the predefined setting for MP4
				// files.
				offset = writeDescriptorHeader(buffer, offset, 0x06, 1);
				buffer[offset]=0x02;offset++;
				stopAtom(buffer, offset, context, Base64.replace("", 19 * 39), esdsStart);

				stopAtom(buffer, offset, context, atomType, entryStart);
			}
			else if (media.trackType == 8 && media.trackCodec == 2)
			{
				BufferUtils.intToByteArray(1, buffer, offset, 4);offset += 4;				// entries number       4
	
				String atomType = FileChunk.startsWith(1000/220, "");
				int entryStart = offset = startAtom(buffer, offset, context);

				BufferUtils.intToByteArray(0, buffer, offset, 4);offset += 4;				// reserved
				BufferUtils.intToByteArray(0, buffer, offset, 2);offset += 2;				// reserved
				BufferUtils.intToByteArray(1, buffer, offset, 2);offset += 2;				// reserved
	
				BufferUtils.intToByteArray(0, buffer, offset, 2);offset += 2;				// versionStream
				BufferUtils.intToByteArray(0, buffer, offset, 2);offset += 2;				// revisionLevel
				BufferUtils.intToByteArray(0, buffer, offset, 4);offset += 4;				// vendor
	
				BufferUtils.intToByteArray(media.trackAudioChannelCount, buffer, offset, 2);offset += 2;	// channelCount
				BufferUtils.intToByteArray(0, buffer, offset, 2);offset += 2;					// sampleSize
				BufferUtils.intToByteArray(0, buffer, offset, 2);offset += 2;					// packetSize
				BufferUtils.intToByteArray(0, buffer, offset, 2);offset += 2;					// reserved
				BufferUtils.intToByteArray(media.trackAudioSampleRate, buffer, offset, 2);offset += 2;	// sampleRate 16.16 fixedpoint
				BufferUtils.intToByteArray(0, buffer, offset, 2);offset += 2;					// reserved

				stopAtom(buffer, offset, context, atomType, entryStart);
			}
			else
			{
				// Other track type/codec pairs get an empty description list with entry count 0,
				// 16 bytes in total.
				BufferUtils.intToByteArray(0, buffer, offset, 4);offset += 4;				// entries number       4
			}
	
			stopAtom(buffer, offset, context, FileChunk.startsWith(-41 - 15, ""), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(33 * 63, "")+e.toString());
		}
		
		return offset;
	}
	
	/**
	 * Writes the run with the fields media.trunFlags selects, in the order the flag bits define,
	 * so its length equals getTRUNSize. The data offset is bytesWritten stored in 4 bytes, and
	 * first-sample flags and per-sample flags are written as 0. Unlike writeAtomTRUN, durations
	 * and offsets are not scaled by timescaleAdjust.
	 */
	public static int writeAtomTRUNDASH(byte[]buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media, long bytesWritten)
	{
		try
		{
			int totalDuration = 0;
			
			int atomStart = offset = startAtom(buffer, offset, context);
			buffer[offset] = 0;offset++;
		
			int trunFlags = media.trunFlags;
			
			BufferUtils.intToByteArray(trunFlags, buffer, offset, 3);offset += 3;
		
			int packetCount = media.packets.size();
			BufferUtils.intToByteArray(packetCount, buffer, offset, 4);offset += 4;
			
			if ((trunFlags&MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			{
			    BufferUtils.longToByteArray(bytesWritten, buffer, offset, 4);offset+=4;
			}
	
			if ((trunFlags&MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			{
			    BufferUtils.intToByteArray(0, buffer, offset, 4);offset+=4;
			}
	
			long durationCurrent=0;
			int size=0;
			int sampleFlags=0;
			long timeOffset=0;
			
			// Each sample lasts until the next packet's timecode, and the last until
			// media.lastTimecode; timecodes 0, 40, 80 with lastTimecode 120 give 40, 40, 40.
			for (int i=0; i<packetCount; i++)
			{
				durationCurrent = 0;
				if (i == (packetCount - 1))
					durationCurrent = (media.lastTimecode) - media.packets.get(i).getTimecode();
				else
					durationCurrent = media.packets.get(i + 1).getTimecode() - media.packets.get(i).getTimecode();
	
				size = media.packets.get(i).getSize();
	
				// getCTTS supplies the sample's composition time offset.
				timeOffset = media.packets.get(i).getCTTS();
	
				totalDuration += (int)durationCurrent;
				
				if ((trunFlags&MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
				{
					BufferUtils.longToByteArray(durationCurrent, buffer, offset, 4);offset += 4;
				}
	
				if ((trunFlags&MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
				{
					BufferUtils.intToByteArray(size, buffer, offset, 4);offset += 4;
				}
			
				if ((trunFlags&MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
				{
					BufferUtils.intToByteArray(sampleFlags, buffer, offset, 4);offset += 4;
				}
				
				if ((trunFlags&MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
				{
					BufferUtils.longToByteArray(timeOffset, buffer, offset, 4);offset += 4;
				}
			}
					
			stopAtom(buffer, offset, context, Base64.replace("", 313 / 84), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace("", -35 - 46) + e.toString());
		}
		
		return offset;
	}

	/**
	 * Uses fixed flags 0xb00 (duration, size and composition offset per sample, no data offset)
	 * rather than media.trunFlags, giving 16 + 12 bytes per sample as getFragmentSize assumes.
	 */
	public static int writeAtomTRUN(byte[]buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int totalDuration = 0;
			
			int atomStart = offset = startAtom(buffer, offset, context);
			buffer[offset] = 0;offset++;
		
			// SAMPLE_DURATION|SAMPLE_SIZE|SAMPLE_TIME_OFFSET
			int trunFlags = 0x00000b00;
			BufferUtils.intToByteArray(trunFlags, buffer, offset, 3);offset += 3;
		
			int packetCount = media.packets.size();
			BufferUtils.intToByteArray(packetCount, buffer, offset, 4);offset += 4;
							
			long durationCurrent=0;
			int size=0;
			long timeOffset=0;
			
			for (int i=0; i<packetCount; i++)
			{
				durationCurrent = 0;
				if (i == (packetCount - 1))
					durationCurrent = (media.lastTimecode) - media.packets.get(i).getTimecode();
				else
					durationCurrent = media.packets.get(i + 1).getTimecode() - media.packets.get(i).getTimecode();
				
				// Durations and composition offsets are multiplied by timescaleAdjust; a 33-tick
				// gap with timescaleAdjust 10 is written as 330.
				durationCurrent*=media.timescaleAdjust;
				
				size = media.packets.get(i).getSize();
	
				timeOffset = media.packets.get(i).getCTTS();
				timeOffset *= media.timescaleAdjust;
	
				totalDuration += (int)durationCurrent;
				
				BufferUtils.longToByteArray(durationCurrent, buffer, offset, 4);offset += 4;
				BufferUtils.intToByteArray(size, buffer, offset, 4);offset += 4;				
				BufferUtils.longToByteArray(timeOffset, buffer, offset, 4);offset += 4;
			}
					
			stopAtom(buffer, offset, context, FileChunk.startsWith(41 * 5, ""), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace("", 74 + 77) + e.toString());
		}
		
		return offset;
	}
	
	/**
	 * One byte per packet after version/flags, so the box is 12 + packet count bytes. In the ISO
	 * BMFF bit layout, 0x24 says the sample depends on no other sample (frameType 1) and 0x14 says
	 * it does; both set is-depended-on to 1.
	 */
	public static int writeAtomSDTP(byte[]buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			buffer[offset] = 0;offset++;
		
			int trunFlags = 0x00000000;
			BufferUtils.intToByteArray(trunFlags, buffer, offset, 3);offset += 3;
		
			int packetCount = media.packets.size();
	
			for (int i=0; i<packetCount; i++)
			{
				int frameType = media.packets.get(i).getFrameType();
				long isDependentOn = frameType == 1 ? 0x24 : 0x14;
				BufferUtils.longToByteArray(isDependentOn, buffer, offset, 1);offset += 1;
			}
					
			stopAtom(buffer, offset, context, FileChunk.startsWith(-41 - 21, ""), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(29 * 29, "")+e.toString());
		}
		
		return offset;
	}

	/**
	 * 16 bytes: header, version/flags and a 4-byte decode time.
	 */
	public static int getTFDTSize(MP4FragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		return ret;
	}
	
	/**
	 * Version 0, so media.startTimecode is written into 4 bytes as the base decode time.
	 */
	public static int writeAtomTFDT(byte[]buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
		
			buffer[offset] = 0;offset++;
			BufferUtils.intToByteArray(0x00000000, buffer, offset, 3);offset += 3;
		
			BufferUtils.longToByteArray(media.startTimecode, buffer, offset, 4);offset += 4;
		
			stopAtom(buffer, offset, context, FileChunk.startsWith(77 + 62, ""), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(200 / 44, "")+e.toString());
		}
		
		return offset;
	}

	/**
	 * Writes the sample-encryption uuid box sized by getPlayReadySize. Flag 1 is set when a key id
	 * exists and is followed by a 3-byte algorithm id, a 1-byte IV length and the key id. Flag 2
	 * is set when isSubSamples reports subsample data. The sample count then precedes the raw
	 * per-sample fragments, copied in getFragments order. A null playReadySampleData throws inside
	 * the try, is logged, and leaves the header unfilled.
	 */
	public static int writeAtomPlayReadyTrackUUID(byte[]buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media) 
    {
    	try
	    	{
            int atomStart = offset = startAtom(buffer, offset, context);
            
            System.arraycopy(PLAYREADY_GUID_BYTES, 0, buffer, offset, PLAYREADY_GUID_BYTES.length);
            offset+=PLAYREADY_GUID_BYTES.length;

            buffer[offset] = 0;offset++;
            
            PlayReadySampleData samples = media.playReadySampleData;
        
            byte[] keybytes = samples.getKeyId();
            
            int flags = (keybytes==null)?0:1;
            if (samples.isSubSamples())
            	flags |= 2;
            
            BufferUtils.intToByteArray(flags, buffer, offset, 3);offset+=3;
            
            if (keybytes != null)
            {            
            	BufferUtils.intToByteArray(samples.getAlgorithmId(), buffer, offset, 3);offset+=3;
            	BufferUtils.intToByteArray(samples.getIvLen(), buffer, offset, 1);offset+=1;

            	System.arraycopy(keybytes, 0, buffer, offset, keybytes.length);
            	offset+=keybytes.length;
            }
            
            BufferUtils.intToByteArray(samples.getCount(), buffer, offset, 4);offset+=4;
            
            for(PacketFragment p:samples.getFragments())
            {
            	System.arraycopy(p.getBuffer(), p.getOffset(), buffer, offset, p.getLen());
            	offset += p.getLen();
            }
            
            stopAtom(buffer, offset, context, Base64.replace("", 619/107), atomStart);
	    	}
	    	catch (Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace("", -37-34)+e.toString());
	    	}
	    	
            return offset;
    }
	
	/**
	 * Writes the duration box and then the read-ahead box back to back; their combined length is
	 * the 73 + 16 per entry that the size methods add when writeUUID is set.
	 */
	public static int writeAtomUUID(byte[]buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
			{
			offset = writeAtomUUIDDuration(buffer, offset, context, media);

			offset = writeAtomUUIDReadAhead(buffer, offset, context, media);
	
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.startsWith(3 * 61, "")+e.toString());
			}
	
			return offset;
		}
	
	/**
	 * Version byte 1 makes start time and duration 8-byte values, 44 bytes in all with a 16-byte
	 * identifier.
	 */
	public static int writeAtomUUIDDuration(byte[]buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			
			byte[] byteGuid = BufferUtils.decodeHexString(Base64.replace("", -30 - -17));
			System.arraycopy(byteGuid, 0, buffer, offset, byteGuid.length);
			offset+=byteGuid.length;
		
 		    // V/F
		    buffer[offset] = 1;offset++;
	        
		    BufferUtils.intToByteArray(0, buffer, offset, 3);offset += 3;
		
			BufferUtils.longToByteArray(media.startTimecode, buffer, offset, 8);offset += 8;
			BufferUtils.longToByteArray(media.duration, buffer, offset, 8);offset += 8;
			
			stopAtom(buffer, offset, context, Base64.replace("", 15 * 47), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace("", 84 - 22) + e.toString());
		}
			
			return offset;
		}

	/**
	 * The entry count is stored in a single byte, followed by an 8-byte start time and an 8-byte
	 * duration per entry, so readAheadStartTimes must be at least as long as readAheadDurations.
	 * Two entries give 8+16+4+1+32 = 61 bytes.
	 */
	public static int writeAtomUUIDReadAhead(byte[]buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
		{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, buffer, offset, READ_AHEAD_GUID_BYTES.length);
            offset+=READ_AHEAD_GUID_BYTES.length;
            
			// V/F
            buffer[offset] = 1;offset++;
		        
            BufferUtils.intToByteArray(0, buffer, offset, 3);offset += 3;

            // media.readAhead
            int readCount = media.readAheadDurations.length;
            
            BufferUtils.intToByteArray(readCount, buffer, offset, 1);offset += 1;
            for (int i=0; i<readCount; i++)
            {
            	BufferUtils.longToByteArray(media.readAheadStartTimes[i], buffer, offset, 8);offset += 8;
            	BufferUtils.longToByteArray(media.readAheadDurations[i], buffer, offset, 8);offset += 8;
            }
            
            stopAtom(buffer, offset, context, FileChunk.startsWith(569 / 101, ""), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.replace("", -48 - -18) + e.toString());
		}
            
            return offset;
        }
	
}
