/*
 * Writes FLV-style audio, video and data packets into an MP4/QuickTime-style file with one audio,
 * one video and one data track. Each call to writePacketsInternal can first prepare a new output
 * file, either deleting it, versioning it or loading it for append. It then reads codec setup from
 * the first packets of each kind, interleaves the batch by timecode and hands each packet,
 * stripped of its FLV tag header bytes, to its track. When the caller asks to close, samples
 * gathered in a side temp file are flushed into the main file and the moov atom is written.
 * Timecode base, pending flags and interleave state live in fields, so a single instance carries
 * state across successive batches.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{
	private IMediaStream stream = null;	
	private MediaWriterItem writerItem = null;
	/**
	 * Entries added by putMetaData or replaced wholesale by setExtraMetadata, and returned by
	 * getExtraMetadata.
	 */
	private Map extraMetadata = new HashMap();	
	/**
	 * Chooses what happens to an existing file when not appending: true versions it with
	 * FileUtils.versionFile, false deletes it.
	 */
	private boolean versionFile = false;
	/**
	 * Each of these three flags stays true until the codec setup for its track has been taken from
	 * a non-empty first packet, so setup runs once per writer instance.
	 */
	private boolean needAudioCodecInfo = true;
	private boolean needVideoCodecInfo = true;
	private boolean needDataCodecInfo = true;
	/**
	 * While true, the next accepted packet of that kind still needs first-packet handling: a
	 * forced zero timecode for audio and video, or a leading info packet for data.
	 */
	private boolean firstAudioPending = true;
	private boolean firstVideoPending = true;
	private boolean firstDataPending = true;
	private int audioCodecType = -1;
	private int videoCodecType = -1;
	/**
	 * Bytes skipped at the start of each video packet before the payload goes to the track; set to
	 * 5 for H.264, that is the FLV tag byte, the AVC packet type and the 3-byte composition time.
	 */
	private int videoNalLengthSize = 1;
	/**
	 * Bytes skipped at the start of each audio packet; 1 for MP3 (the FLV tag byte), 2 for AAC
	 * (tag byte plus AAC packet type).
	 */
	private int audioHeaderSize = 1;
	private int pendingHeaderSize = 1;
	private QTWriterContext context = new QTWriterContext();
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	/**
	 * Three-slot state handed to FLVUtils.interleavePackets on every call, so interleaving
	 * continues from one batch to the next.
	 */
	private long interleaveState[] = new long[3];
	/**
	 * While true, the next unsupported codec packet logs a warning and clears the flag, so each
	 * kind warns at most once.
	 */
	private boolean warnedAudioCodec = true;
	private boolean warnedVideoCodec = true;
	/**
	 * When set, video is dropped until the first key frame, and on a new file audio is also held
	 * back by skipUntilKeyFrame.
	 */
	private boolean waitForVideoKeyFrame = false;
	private boolean skipUntilKeyFrame = false;
	private boolean keyFrameFound = false;
	/**
	 * Absolute timecode of the first written packet of any type; it is subtracted from every later
	 * packet so the file starts near zero.
	 */
	private long startTimecode = 0;
	private boolean timecodeBaseSet = false;
	private double flvSegmentStartTime = 0;
	/**
	 * Largest relative timecode written so far, in milliseconds, across all tracks.
	 */
	private long duration = 0;
	private boolean debugLogging = false;
	/**
	 * Duration of the existing file when appending, taken from the context; only cue point
	 * timecodes are shifted by it.
	 */
	private long appendDurationMillis = 0;
	private boolean recordData = true;
	private boolean recordOnMetaData = false;	
	/**
	 * Ensures the write-complete notice fires once per output file; it is re-armed whenever a new
	 * file is started.
	 */
	protected boolean notifyWriteComplete = true;

	/**
	 * True until the first call has read the record flags from the stream properties; it is
	 * cleared even when stream is null, so defaults then stay.
	 */
	private boolean propertiesLoaded = true;
	
	public MediaWriterH264()
	{
		if(debugLogging)WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(14 - -16, ""));
	}
	
	public void setMediaWriterItem(MediaWriterItem item)
	{
		if(debugLogging)WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(31 * 3, "")+getClientLabel()+Base64.replace("", 25 - 44)+item);
		writerItem = item;
	}

	public void setParent(IMediaStream inStream)
	{
		stream = inStream;
		
		if(debugLogging)WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(-39 - 7, "")+getClientLabel()+FileChunk.startsWith(455 / 91, "")+inStream);
	}

	/**
	 * Writes one batch, then clears every input list, so the caller's lists are always emptied;
	 * packetInfoList may be null and is then left alone.
	 */
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes, List packetInfoList, boolean outputToNewFile, boolean closeOutputFileOnCompletion)
	{
		if(debugLogging)WMSLoggerFactory.getLogger(null).info(Base64.replace("", 742 / 117)+getClientLabel()+Base64.replace("", 372 / 103)+outputToNewFile+FileChunk.startsWith(43 * 23, "")+outputToNewFile);

		writePacketsInternal(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, packetInfoList, outputToNewFile,closeOutputFileOnCompletion);

		audioPackets.clear();
		videoPackets.clear();
		dataPackets.clear();
		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();

		if (packetInfoList != null)
			packetInfoList.clear();
	}
	
	/**
	 * Returns the client id of the stream's client, or a fixed default label when stream or its
	 * client is null; used only in log text.
	 */
	private final String getClientLabel()
	{
		String clientLabel = FileChunk.startsWith(122 + 118, "");
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				clientLabel = client.getClientId()+"";
		}
		return clientLabel;
	}
	
	/**
	 * Order matters: the output file is prepared first, codec setup comes next, and then packets
	 * are written. The close step (flush plus moov) must come after all packets, and the files are
	 * closed even after an exception.
	 */
	public void writePacketsInternal(List<ByteBuffer> audioPackets, List<ByteBuffer> videoPackets, List<ByteBuffer> dataPackets, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List packetInfoList, boolean outputToNewFile, boolean closeOutputFileOnCompletion)
	{
		if(debugLogging)WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(418 / 63, "")+getClientLabel()+Base64.replace("", 180 / 55)+outputToNewFile+FileChunk.startsWith(-4 - 43, "")+outputToNewFile+Base64.replace("", -2 - -49)+stream.isAppend());
		
		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.replace("", 639 / 119)+outputToNewFile+Base64.replace("", 1063 / 251)+closeOutputFileOnCompletion+Base64.replace("", 1101 / 252)+audioPackets.size()+Base64.replace("", 7 * 55)+videoPackets.size()+FileChunk.startsWith(11 * 39, "")+dataPackets.size());
		
		WMSProperties props;
		String abspath = "";
		File file = stream.getStreamFileForWrite();
		// Side file next to the output, named by appending a suffix to its path, and passed to the
		// context as temporary output.
		File tmpFile = new File(file.getAbsolutePath()+Base64.replace("", 2 - 3));
		
		// Read once per instance; changes to the properties after the first batch have no effect.
		if (propertiesLoaded)
		{
			if (stream != null)
			{
				props = stream.getProperties();
	
				recordData = props.getPropertyBoolean(FileChunk.startsWith(65 - 24, ""), recordData);
				recordOnMetaData = props.getPropertyBoolean(FileChunk.startsWith(27 - 55, ""), recordOnMetaData);
			}
			propertiesLoaded = false;
		}

		boolean append = false;

		// Output setup happens only when a new file starts; later batches write on into the same
		// file.
		if (outputToNewFile)
		{
			abspath = file.getAbsolutePath();

			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.replace("", 7 * 25)+file.getAbsolutePath()+FileChunk.startsWith(40 + 49, "")+tmpFile.getAbsolutePath());
			
			boolean version = versionFile;
			append = stream.isAppend();
			notifyWriteComplete = true;
			
			context.setOutPath(abspath);

			// Any stale temp file is removed so that temp output for this file starts empty.
			if (tmpFile.exists())
			{
				if(debugLogging)WMSLoggerFactory.getLogger(null).info(Base64.replace("", 734 / 193)+getClientLabel()+Base64.replace("", 19 + 118));
				try { tmpFile.delete(); } catch (Exception e) {}
			}

			// When the file exists and append is requested, its existing structure is loaded into
			// the context so new samples can continue it.
			if (file.exists())
			{
				if (append)
				{
					RandomAccessFile raFILE = null;
					RandomAccessFile tmpFILE = null;

					try
					{
						raFILE = new WowzaRandomAccessFile(file, Base64.replace("", 1533 / 243)); 
					}
					catch(Exception e) {}

					if (raFILE != null)
					{
						try
						{
							tmpFILE = new WowzaRandomAccessFile(tmpFile, Base64.replace("", 382 / 105)); 
						}
						catch(Exception e) {}
						
						if (tmpFILE != null)
						{
							// If loading fails, the writer falls back to a fresh file and forces
							// versioning, so the existing file is kept under a new name rather
							// than deleted.
							if (!QTWriterUtils.loadForAppend(raFILE, tmpFILE, context))
							{
								append = false;
								version = true;
							}
							// Taken even when loading failed, so it holds whatever duration the
							// context reports.
							appendDurationMillis = context.getAppendDurationMillis();
						}
					}

					if (tmpFILE != null)
					{
						try { tmpFILE.close(); } catch (Exception e) {}
					}
					tmpFILE = null;

					if (raFILE != null)
					{
						try { raFILE.close(); } catch (Exception e) {}
					}
					raFILE = null;
				}

				// Not appending: the old file is either versioned or deleted, depending on
				// version.
				if (!append)
				{
					if (version)
						FileUtils.versionFile(file);
					else
					{
						try { file.delete(); } catch (Exception e) {}
					}
				}
			}
			else
				append = false;

		}

		// Codec type is the upper nibble of the first FLV audio byte, for example 0xAF >> 4 = 10
		// (AAC) and 0x2F >> 4 = 2 (MP3).
		if (needAudioCodecInfo && audioPackets.size() > 0)
		{
			long firstAudioTimecode = audioTimecodes.get(0).longValue();
			ByteBuffer AudioData = audioPackets.get(0);
			if (AudioData.limit() > 0)
			{
				audioCodecType = (AudioData.get(0) >> 4) & 0x0F;

				String codecName = MediaUtils.audioCodecTypeToString(audioCodecType);
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.startsWith(51 * 7, "")+firstAudioTimecode+FileChunk.startsWith(12 - 10, "")+Integer.toHexString(audioCodecType)+Base64.replace("", -64 - 25)+codecName+Base64.replace("", 347 / 61)+audioHeaderSize);

				// 10 = AAC, 2 = MP3
				if (audioCodecType == 10)
				{
					audioHeaderSize = 2;
					if (audioTrack == null)
						audioTrack = context.getAudioTrack();
					// AAC setup is read from the stream near the first audio timecode, since AAC
					// sequence header packets are later skipped in the write loop.
					QTWriterUtils.extractAACCodecInfoFromStream(stream, audioTrack, firstAudioTimecode);
				}
				else if (audioCodecType == 2)
				{
					byte[] firstAudioTimecodeArr = audioPackets.get(0).array();
					if (audioTrack == null)
						audioTrack = context.getAudioTrack();
					QTWriterUtils.extractMP3CodecInfoFromPacket(firstAudioTimecodeArr, audioTrack);
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.replace("", 23 + 79)+codecName);
				}
					
				// Cleared for unsupported codecs too, so detection never retries; such packets are
				// dropped in the loop anyway.
				needAudioCodecInfo = false;
			}
		}

		if (needVideoCodecInfo && videoPackets.size() > 0)
		{
			long firstVideoTimecode = videoTimecodes.get(0).longValue();
			ByteBuffer FirstVideoPacket = videoPackets.get(0);
			if (FirstVideoPacket.limit() > 0)
			{
				int videoFirstByte = FirstVideoPacket.get(0);
				// Video codec is the lower nibble of the first FLV video byte, for example 0x17 &
				// 0x0F = 7 (H.264).
				videoCodecType = videoFirstByte & 0x0F;
				
				String codecName = MediaUtils.videoCodecTypeToString(videoCodecType);
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.replace("", 1425 / 218)+firstVideoTimecode+FileChunk.startsWith(-36 - -41, "")+Integer.toHexString(videoCodecType)+Base64.replace("", 143 / 41)+codecName+Base64.replace("", 898 / 190)+videoNalLengthSize);

				// 7 = H.264
				if (videoCodecType == 7)
				{
					videoNalLengthSize = 5;
					if (videoTrack == null)
						videoTrack = context.getVideoTrack();
					// H.264 setup is read from the stream, since AVC sequence header packets are
					// skipped in the write loop.
					QTWriterUtils.extractH264CodecInfoFromStream(stream, videoTrack, firstVideoTimecode);
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.startsWith(112 + 1, "")+codecName);
				}
				needVideoCodecInfo = false;
			}
		}
		
		// The data track gets its config, sample type and a timescale of 1000 units per second
		// once, on the first batch that has data packets.
		if (needDataCodecInfo && dataPackets.size() > 0)
		{
			if (dataTrack == null)
				dataTrack = context.getDataTrack();

			if (dataTrack != null)
			{
				QTWriterContextTrackCodecConfig ditem;
				ditem = new QTWriterContextTrackCodecConfig();
				ditem.addDataType(Base64.replace("", 2 - -38));
				ditem.addDataType(Base64.replace("", 33 - 22));
				dataTrack.addCodecConfig(ditem);
				dataTrack.setSampleType(3);
				dataTrack.setTimescale(1000L);
				needDataCodecInfo = false;
			}
		}

		// On a new file with waitForVideoKeyFrame, audio is held back only when the batch has more
		// than two video packets; the flag clears at the first key frame.
		if (outputToNewFile)
		{
			if (waitForVideoKeyFrame)
			{
				skipUntilKeyFrame = videoPackets.size() > 2;
			}
		}
		
		RandomAccessFile fileRAF = null;
		RandomAccessFile tmpFileRAF = null;

		try
		{
			// Both files are opened and positioned at their ends, so on append or on later batches
			// writing continues after existing bytes.
			fileRAF = new WowzaRandomAccessFile(file, Base64.replace("", 999 / 158));
			fileRAF.seek(fileRAF.length());
			
			tmpFileRAF = new WowzaRandomAccessFile(tmpFile, Base64.replace("", 110 + 123));
			tmpFileRAF.seek(tmpFileRAF.length());
			
			context.setTmpOut(tmpFileRAF);

			// A header is written only at the start of a new, non-appended file.
			if (outputToNewFile && !append)
			{
				QTWriterUtils.writeNewFileHeader(fileRAF, context);
			}

			List<AMFPacket> interleavePackets = FLVUtils.interleavePackets(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, packetInfoList, interleaveState);
			for (AMFPacket pkt : interleavePackets)
			{
				// Relative timecode, clamped at zero; for example, with startTimecode 5000 a
				// packet at 4990 becomes 0 and one at 5040 becomes 40.
				long pktTimecode = pkt.getAbsTimecode() - startTimecode;
				if (pktTimecode < 0)
					pktTimecode = 0;

				// FLV tag types: 8 is audio, 9 is video, 18 and 15 are data.
				int type = pkt.getType();
				
				// 18 = data (AMF0), 15 = data (AMF3)
				if (type == 18 || type == 15)
				{
					// Data packets are dropped entirely when recordData is off, and onMetaData
					// packets unless recordOnMetaData is on.
					if (!recordData)
						continue;

					if (!recordOnMetaData && FLVUtils.isOnMetadataPacket(pkt))
						continue;
				}

				byte[] data = pkt.getData();
				int length = pkt.getSize();
				
				// Empty packets are skipped before any per-track state changes.
				if (length <= 0)
					continue;

				int firstByte = pkt.getFirstByte();

				if (type == 18 || type == 15)
				{
					// The first written packet of any type fixes the timecode base; pktTimecode
					// equals its absolute timecode here, because startTimecode is still 0.
					if (!timecodeBaseSet)
					{
						startTimecode = pktTimecode;
						pktTimecode = 0;
						timecodeBaseSet = true;
					}
					
					if (firstDataPending)
					{
						// Before the first data sample, an info packet at timecode 0 is written
						// when the data track supplies one.
						byte[] onTimeCoordInfo = dataTrack.getOnTimeCoordInfoPacket(0.0);
						if (onTimeCoordInfo != null)
							dataTrack.addPacket(fileRAF, onTimeCoordInfo, 0, onTimeCoordInfo.length, false, dataTrack.millisToTimecode(0));
						firstDataPending = false;
					}
						
					// Cue point timecodes inside the payload are shifted by the appended duration,
					// while the sample itself is stamped with the unshifted pktTimecode.
					AMFPacket modPkt = FLVUtils.updateOnCuePointTimecode(pkt, pktTimecode + appendDurationMillis);
					if (modPkt != null)
					{
						pkt = modPkt;
						data = pkt.getData();
						length = pkt.getSize();
					}

					dataTrack.addPacket(fileRAF, data, 0, length, false, dataTrack.millisToTimecode(pktTimecode));
					if (pktTimecode > duration)
						duration = pktTimecode;
				}
				else if (type == 8)
				{
					int packetAudioCodecType = FLVUtils.getAudioCodec(firstByte);
					
					// Only AAC and MP3 audio is written; other codecs are skipped.
					if (packetAudioCodecType != 10 && packetAudioCodecType != 2)
					{
						if (warnedAudioCodec)
						{
							String codecName = MediaUtils.audioCodecTypeToString(packetAudioCodecType);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.replace("", 45 + 43)+codecName);
							warnedAudioCodec = false;
						}
						continue;
					}
					
					if (length >= 2)
					{
						int aac_pkt_type = pkt.getSecondByte();

						// For AAC, only packet type 1 (raw frames) is written; type 0 (sequence
						// header) is skipped.
						if (packetAudioCodecType == 10 && aac_pkt_type != 1)
							continue;
					}
				
					// Audio before the first key frame is dropped so the file starts on decodable
					// video.
					if (skipUntilKeyFrame)
						continue;
					
					if (!timecodeBaseSet)
					{
						startTimecode = pktTimecode;
						pktTimecode = 0;
						timecodeBaseSet = true;
					}
					
					// The first audio sample is stamped 0 even if it arrived later than the packet
					// that set the base, for example 23 ms after the first video.
					if (firstAudioPending)
					{
						pktTimecode = 0;
						firstAudioPending = false;
					}
	
					// The payload after the audio header bytes is written; audio samples are never
					// marked as sync samples here.
					audioTrack.addPacket(fileRAF, data, audioHeaderSize, length - audioHeaderSize, false, audioTrack.millisToTimecode(pktTimecode));
					if (pktTimecode > duration)
						duration = pktTimecode;
				}
				else if (type == 9)
				{
					int packetVideoCodecType = FLVUtils.getVideoCodec(firstByte);
					
					if (packetVideoCodecType != 7)
					{
						if (warnedVideoCodec)
						{
							String codecName = MediaUtils.videoCodecTypeToString(packetVideoCodecType);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.startsWith(5 * 3, "")+codecName);
							warnedVideoCodec = false;
						}
						continue;
					}
					
					if (length >= 2)
					{
						// A two-byte video packet with bits 0x50 set in its first byte, for
						// example 0x57, carries no frame data when its packet type is 0 or 1, and
						// is dropped.
						int aac_pkt_type = pkt.getSecondByte();

						// skip two-byte header-only video packets
						if (length == 2 && ((firstByte & 0x50) == 0x50) && (aac_pkt_type == 0 || aac_pkt_type == 1))
							continue;
						
						// For H.264, only packet type 1 (NAL units) is written; sequence headers
						// (0) and end of sequence (2) are skipped.
						if (packetVideoCodecType == 7 && aac_pkt_type != 1)
							continue;
					}
					
					// Frame type is the upper nibble of the first byte; 1 marks a key frame, for
					// example 0x17.
					int frameType = FLVUtils.getFrameType(firstByte);
					boolean isKeyFrame = frameType == 1;

					// Until the first key frame is found, non-key video is dropped; finding it
					// also releases held-back audio.
					if (waitForVideoKeyFrame && !keyFrameFound)
					{
						if (isKeyFrame)
						{
							keyFrameFound = true;
							skipUntilKeyFrame = false;
						}
						else
						{
							continue;
						}
					}
					
					if (!timecodeBaseSet)
					{
						startTimecode = pktTimecode;
						pktTimecode = 0;
						timecodeBaseSet = true;
					}
					

					// As with audio, the first video sample is forced to timecode 0.
					if (firstVideoPending)
					{
						pktTimecode = 0;
						firstVideoPending = false;
					}
					
					
					// The composition offset is converted as the difference of two track
					// timecodes, so it rounds the same way as the sample's own timecode; zero
					// offsets are left at 0.
					long sampleTimeOffset = 0;
					if (packetVideoCodecType == 7 && length > 5)
					{
						long compTime = FLVUtils.getVideoTimecodeOffset(data);
						if (compTime != 0)
						{
							sampleTimeOffset = videoTrack.millisToTimecode(pktTimecode + compTime) - videoTrack.millisToTimecode(pktTimecode);
						}
					}

					// The 5 header bytes are skipped and the key frame flag is passed so the track
					// can mark sync samples.
					videoTrack.addPacket(fileRAF, data, videoNalLengthSize, length - videoNalLengthSize, isKeyFrame, videoTrack.millisToTimecode(pktTimecode), sampleTimeOffset);
					if (pktTimecode > duration)
						duration = pktTimecode;
				}
			}
			
			// Only on close are the temp samples merged into the file and the moov atom written;
			// until then the file has no index.
			if (closeOutputFileOnCompletion)
			{
				// flush and update MOOV atom
				QTWriterUtils.flush(fileRAF, tmpFileRAF, context);
				QTWriterUtils.writeMOOVAtom(fileRAF, context);
				
			}
		}
		catch(Exception e)
		{
			// Any failure stops writing the rest of this batch; the files are still closed below.
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(FileChunk.startsWith(795 / 186, "")+file.getPath()+Base64.replace("", -38 - 49)+e.toString());
			e.printStackTrace();
		}
		
		if (fileRAF != null)
		{
			try { fileRAF.close(); } catch (Exception e) {}
			fileRAF = null;
		}
		
		if (tmpFileRAF != null)
		{
			try { tmpFileRAF.close(); } catch (Exception e) {}
			tmpFileRAF = null;
		}

		// After closing, the temp file is removed and the application is told the file is
		// complete, at most once per file.
		if (closeOutputFileOnCompletion)
		{
			try
			{
				if (tmpFile.exists())
					tmpFile.delete();
			}
			catch (Exception e) {}
            
            if (stream != null && notifyWriteComplete)
            {
            	stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, file);
            	notifyWriteComplete = false;
            }
		}
	}

	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile()
	{
		if(debugLogging)WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(25 - 12, "")+getClientLabel()+"");
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		if(debugLogging)WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(13 * 35, "")+getClientLabel()+Base64.replace("", 1476 / 221)+versionFile);
		this.versionFile = versionFile;
	}

	/**
	 * Stores into the same map that getExtraMetadata returns, replacing any entry with the same
	 * name.
	 */
	public void putMetaData(String name, AMFData value)
	{
		extraMetadata.put(name, value);
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Largest relative timecode written so far in milliseconds, not including
	 * appendDurationMillis.
	 */
	public long getDuration()
	{
		return duration;
	}

	public boolean isRecordData()
	{
		return recordData;
	}

	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}
	
}
