/*
 * Transcodes batches of FLV-enveloped H.264 video packets through a native transcoder session and
 * writes the re-encoded data back into the same AMF packets. transcode is the batch path: it
 * builds settings from defaults plus the stored transcoder JSON, gathers the video frames and an
 * SPS/PPS header, and hands every frame to one vodTranscodeFrames call on a fresh native instance.
 * It then maps the results back to the input packets by index. transcode2 is a frame-by-frame
 * path: on the first codec config packet it sets up a native decoder and encoder, feeds each frame
 * through decode, transfer and encode, and also writes an Annex B copy of the input to a file.
 * Both paths share nativeSession and instanceHandle, and most native calls are followed by
 * doNativeLogging to drain that instance's log queue.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderH264SanJose;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderWorkerVideoDecoder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.VHostUtils;

import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TranscoderVODDestination 
{
	private String name = Base64.replace("", 997 / 143);
	
	/**
	 * Owning session; getContextStr reads its context string, so it must be set before any logging
	 * that includes context.
	 */
	private TranscoderVODSession session = null;	
	/**
	 * Raw settings JSON. When it is null, transcode keeps the default videoCodec of -1, so no
	 * transcoding happens.
	 */
	private String transcoderData = null;			// JSON
	private MediaListRendition rendition = null;
	/**
	 * Guards the one-time init in transcode2; transcode ignores it and calls init on every batch.
	 */
	private boolean needsInit = true;				// lazy init
	/**
	 * Cleared after the first codec config packet in transcode2 sets up the decoder and never set
	 * again, so later config packets reuse the existing decoder.
	 */
	private boolean decoderNeedsSetup = true;		// lazy init
	
	/**
	 * Cleared after the first codec config packet allocates encoder buffers and sets up the
	 * encoder; it is never reset.
	 */
	private boolean encoderNeedsSetup = true;		// lazy init
	
	private TranscoderSessionNative nativeSession = null;
	/**
	 * Native instance handle, 0 meaning none; init sets it and shutdown destroys the instance and
	 * resets it to 0.
	 */
	private long instanceHandle = 0;
	
	/**
	 * Receives the buffer set id filled in by videoEncoderBufferAdd in allocateEncoderBuffers.
	 */
	private TranscoderLongByReference bufferSetRef = new TranscoderLongByReference();
	private TranscoderLongByReference spareRef = new TranscoderLongByReference();	// Spare Long ref
	
	/**
	 * Filled from the decoded AVCC of a codec config packet in transcode2; setupEncoder reads its
	 * frame rate, so it must be set before setupEncoder runs.
	 */
	private MediaCodecInfoVideo videoCodecInfo = null;
	
	/**
	 * Counts transcode2 calls; the count goes into the dump file name, so each call writes its own
	 * file.
	 */
	int transcodeCount = 0;
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public TranscoderVODSession getSession()
	{
		return this.session;
	}
	
	public void setSession(TranscoderVODSession session)
	{
		this.session = session;
	}
	
	public String getTranscoderData()
	{
		return this.transcoderData;
	}
	
	public void setTranscoderData(String transcoderData)
	{
		this.transcoderData = transcoderData;
	}
	
	public MediaListRendition getRendition()
	{
		return this.rendition;
	}
	
	public void setRendition(MediaListRendition rendition)
	{
		this.rendition = rendition;
	}
	
	/**
	 * Concatenates the session context and this destination's name; throws NullPointerException if
	 * session has not been set.
	 */
	public String getContextStr()
	{
		return (session.getContextStr()+""+name);
	}
	
	/**
	 * Drains the log statements the native side queued for instanceHandle and forwards each to the
	 * logger. Levels 1 to 5 map to debug, info, warn, error and fatal; any other level is dropped
	 * without output. Calling it right after each native call keeps messages next to the step that
	 * produced them.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> logStmtList = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(instanceHandle, logStmtList);
		if (logStmtList.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for(TranscoderLogStatement logStmt:logStmtList)
			{
				String replace = FileChunk.startsWith(55 - 49, "");
				// Statements with a non-negative context type get this destination's context
				// string substituted into the text; the others get a fixed replacement.
				if (logStmt.contextType >= 0)
					replace = getContextStr();			

				// The statement is rewritten in place, with a prefix added and the substring
				// replaced, before it is logged.
				logStmt.statement = FileChunk.startsWith(99 - 1, "")+logStmt.statement.replace(FileChunk.startsWith(21 * 59, ""), replace);
				switch(logStmt.level)
				{
					case 1:
						logger.debug(logStmt.statement);
						break;
					case 2:
						logger.info(logStmt.statement);
						break;
					case 3:
						logger.warn(logStmt.statement);
						break;
					case 4:
						logger.error(logStmt.statement);
						break;
					case 5:
						logger.fatal(logStmt.statement);
						break;
				}
			}
		}
	}

	
	/**
	 * Destroys the native instance if one exists, then resets the handle so a second shutdown does
	 * nothing. If destroyInstance throws, the handle keeps its value and the error is logged.
	 */
	public void shutdown()
	{
		try
		{
			// destroy the instance
			if (this.instanceHandle != 0)
				nativeSession.destroyInstance(instanceHandle);
			this.instanceHandle = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.replace("", 586 / 125)+getContextStr()+FileChunk.startsWith(-22 - -38, "") + e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Creates a fresh native session and instance and stores the handle in instanceHandle. The
	 * creation log is drained right away, so messages from instance creation appear even when the
	 * handle comes back 0.
	 */
	public void init()
	{
		try
		{
			nativeSession = new TranscoderSessionNative();
			if (nativeSession == null)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(45 + 109, "")+getContextStr()+Base64.replace("", 20 - -64));
			}
			else
			{
				// create an instance
				instanceHandle = nativeSession.createInstance();
				doNativeLogging();			// dump the log from the creation of the instance
				if (this.instanceHandle == 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", -46 + 69)+getContextStr()+Base64.replace("", 9 - 29));
				}
				else
				{
					String RE = (String)MediaStreamBase.sinfo.get("");
					String rserverID = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), RE);

				   	// The challenge-response step below runs only when this indexOf finds the
				   	// built value inside rserverID.
				   	if (rserverID.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.startsWith(37 - -60, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
				   	{
						// Setup authentication...
					   	TranscoderLongByReference challengeResponse = new TranscoderLongByReference();
						// The native side supplies a 64-bit challenge. The response is derived
						// from its 8 bytes and a key, then handed back through setLicenseResponse.
						nativeSession.getLicenseChallenge(instanceHandle, challengeResponse);
						byte responseKey[] = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
						byte challengeBytes[] = BufferUtils.longToByteArray(challengeResponse.value);
						// Bytes 3 and 5 of the challenge pick the start positions in the challenge
						// and the key. For example, a challengeShift of 10 starts at challenge
						// byte 2. Over 16 rounds each of the 8 challenge bytes is XORed twice and
						// each of 16 key bytes is used once; a shorter key throws, and the catch
						// logs it.
						int challengeShift = (int)(challengeBytes[3] & 0xFF);
						int keyShift = (int)(challengeBytes[5] & 0xFF);
						for(int i=0;i<16;i++)
							challengeBytes[(challengeShift+i)%8] ^= responseKey[(keyShift+i)%16];
						nativeSession.setLicenseResponse(instanceHandle,  BufferUtils.byteArrayToLong(challengeBytes));
					}
					
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.startsWith(20 - 35, "")+this.getContextStr()+FileChunk.startsWith(19 * 9, "") + e.toString());
			e.printStackTrace();			
		}
	}
	
	/**
	 * Creates, configures and initializes the native video decoder with a single buffer. A
	 * non-zero return from any step is only logged, so later steps still run after a failure;
	 * exceptions are logged and swallowed.
	 */
	private final void setupDecoder(int videoCodecId)		
	{
		try
		{
			int decodeFlags = 0;
			long retVal;

			// 842094169 is the YV12 four-cc
			retVal = nativeSession.videoDecoderCreate(instanceHandle, videoCodecId, (long)decodeFlags, 842094169L);
			doNativeLogging();
			if (retVal!= 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(687 / 137, "") + retVal);
			
			// A GPU id of -1 is passed here, the same value setupEncoder passes to the encoder.
			retVal = nativeSession.videoDecoderSetGPUID(instanceHandle, -1L);
			doNativeLogging();			
			if (retVal != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(882 / 182, "") + retVal);			
			
			retVal = nativeSession.videoDecoderInitialize(instanceHandle);
			doNativeLogging();
			if (retVal != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(55 + 27, "") + retVal);			

			// Requests one decoder buffer, matching the single encoder buffer set.
			retVal = nativeSession.videoDecoderBuffersCreate(instanceHandle, 1);
			doNativeLogging();
			
			if (retVal != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 24 - -23) + retVal);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.startsWith(44 + 120, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Creates one encoder buffer set, then adds five 800x600 frame buffers in the same four-cc the
	 * decoder outputs. A non-zero return from creating the set logs a warning and skips the add.
	 * An exception there leaves retVal at 0, so the add is still attempted.
	 */
	public void allocateEncoderBuffers()
	{
		long retVal = 0;		
		
		try
		{
			// Always allocate just enough buffers for single frame encode/ decode threads...
			retVal = nativeSession.videoEncoderBufferSetsCreate(instanceHandle, 1);
			doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(-60 - 9, "") + e.toString());
		}			
		if (retVal != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 208 / 49));
			return;
		}
		
		try
		{
			// Reset to -1 before the add so the native call can fill in the new buffer set id.
			bufferSetRef.value = -1;
			
			int bwidth = 800;
			int bheight = 600;
			int bnum = 5;
			int bcolorType = 842094169;		// YV12 four-cc
			
			try
			{
				retVal = nativeSession.videoEncoderBufferAdd(instanceHandle, bwidth, bheight, bnum, bcolorType, bufferSetRef);
				doNativeLogging();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(27 - -28, "") + e.toString());		
			}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace("", 36 + 72) +e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds an encoder output for the codec and configures it in a fixed chain: defaults, frame
	 * rate, bitrate, frame size, key frame follow, GPU id, then initialize. Each step runs only if
	 * the previous one returned 0, so the first failure is logged with its code and ends setup.
	 * The handle returned in outputFormatRef addresses every later call. If videoCodecInfo is
	 * still null, reading its frame rate throws and the catch logs the last retVal.
	 */
	public void setupEncoder(int videoCodecId)
	{
		long retVal = 0;
			
		try
		{
			TranscoderLongByReference outputFormatRef = new TranscoderLongByReference();
			retVal = nativeSession.videoEncoderAdd(instanceHandle, videoCodecId, 0, outputFormatRef);
			if (retVal != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 48 + 18)+name+FileChunk.startsWith(15 * 37, "")+ FLVUtils.videoCodecToString(videoCodecId));
			}				
			else
			{
				long handle = outputFormatRef.value;
				doNativeLogging();
				
				// Set the parameters:
				retVal = nativeSession.videoEncoderSetDefaults(instanceHandle, handle, 0, 0);
				doNativeLogging();
				if (retVal != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(-45 - 34, "")+name+FileChunk.startsWith(47 - -10, "")+ FLVUtils.videoCodecToString(videoCodecId)+FileChunk.startsWith(-66 - 42, "") + retVal);
				}				
				else
				{
					retVal = nativeSession.videoEncoderSetFrameRate(instanceHandle, handle, videoCodecInfo.getFrameRate());
					doNativeLogging();						
					
					if (retVal != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(55 * 55, "")+name+Base64.replace("", 1309 / 237)+FLVUtils.videoCodecToString(videoCodecId)+Base64.replace("", 1623 / 236) + retVal);
					}
					else
					{
						// A fixed bitrate of 800000 is passed to the encoder, independent of any
						// parsed settings.
						int bitrate = 800000;
						retVal = nativeSession.videoEncoderSetBitrate(instanceHandle, handle, bitrate);						
						doNativeLogging();
						if (retVal != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(49 * 25, "")+name+FileChunk.startsWith(908 / 215, "")+ FLVUtils.videoCodecToString(videoCodecId)+FileChunk.startsWith(62 - -26, "") + retVal);
						}
						else
						{
							// Fixed 800x600 output, matching the buffers added in
							// allocateEncoderBuffers.
							int width = 800;
							int height = 600;
							int codecProfile = 1;
							long gpuId = -1;
							
							retVal = nativeSession.videoEncoderSetFrameSize(instanceHandle, handle, width, height);																
							doNativeLogging();
							if (retVal != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(-19 - -13, "")+name+Base64.replace("", 109 / 36)+FLVUtils.videoCodecToString(videoCodecId)+FileChunk.startsWith(55 * 35, "") + retVal);
							}
							else
							{
								// codecProfile is 1, so key frame follow is always sent as 1L.
								retVal = nativeSession.videoEncoderSetKeyFrameFollow(instanceHandle, handle, codecProfile != 0 ? 1L : 0L);
								doNativeLogging();
								if (retVal != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 791 / 251)+name+Base64.replace("", 602 / 128)+ FLVUtils.videoCodecToString(videoCodecId)+FileChunk.startsWith(12 - 15, "") + retVal);
								}
								else
								{
									retVal = nativeSession.videoEncoderSetGPUID(instanceHandle, handle, gpuId);
									doNativeLogging();
									if (retVal != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(5 * 55, "")+name+Base64.replace("", -47 - -16)+ FLVUtils.videoCodecToString(videoCodecId)+FileChunk.startsWith(121 + 119, "") + retVal);
									}
									else
									{
										// Lastly, call Initialize
										retVal = nativeSession.videoEncoderInitialize(instanceHandle, handle);
										doNativeLogging();
										if (retVal != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 1095 / 233)+name+Base64.replace("", 27 * 35)+ FLVUtils.videoCodecToString(videoCodecId)+Base64.replace("", 904 / 164) + retVal);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 37 * 15)+name+FileChunk.startsWith(1175 / 174, "") + retVal);
			e.printStackTrace();
		}
	}
	
	/**
	 * Processes one batch frame by frame and uses only video packets. A codec config packet
	 * records the stream parameters, sets up the decoder and encoder once and feeds the config to
	 * the decoder. Every other video frame is decoded and re-encoded, and its output is written
	 * back into the oldest still-pending input. An exception stops the batch at the failing packet
	 * and leaves later packets unchanged.
	 */
	public void transcode2(List<AMFPacket> workList)
	{
		AMFPacket packet = null;
		// Codec id 7 goes to the native decoder and encoder and also into the low nibble of the
		// rebuilt FLV video header byte.
		int videoCodecId = 7;
		// Inputs handed to the decoder that have not yet received encoded output, in arrival
		// order; each encoded frame is written into the head of this queue.
		List<AMFPacket> pendingPackets = new ArrayList<AMFPacket>();
		String filePrefix = FileChunk.startsWith(33 - 51, "");
		transcodeCount++;
		long startProc = System.currentTimeMillis();
		byte[] frameHeader = null;
		RandomAccessFile file = null;
		try
		{
			// The dump path joins a prefix, the call count and a suffix. If opening the file
			// throws, the outer catch skips the whole batch.
			file = new RandomAccessFile(filePrefix+Base64.replace("", 734 / 187)+transcodeCount+FileChunk.startsWith(245 / 57, ""), FileChunk.startsWith(-26 - 52, ""));
			if (needsInit)
			{
				init();
				needsInit = false;
			}
			for(AMFPacket workPacket:workList)
			{
				int packetType = workPacket.getType();
				long timecode = workPacket.getAbsTimecode();
				int packetLen = workPacket.getSize();
				byte packetData[] = workPacket.getData();
				
				// only video packets are transcoded
				if (packetType != 9)
					continue;
				
				if (FLVUtils.isVideoCodecConfig(workPacket))
				{
					// Remembered so the first encoded frame can later replace this packet's
					// payload with a config that matches the encoder output.
					packet = workPacket;
					if (file != null)
					{
						// convert from input AVCC to an Annex B header that looks like this:
						// 00000001
						// 09 xx (access unit delimiter, xx is set per frame)
						// 00000001
						// sps
						// 00000001
						// pps
						H264CodecConfigParts parts = H264Utils.breakApartAVCC(packetData, 5, packetLen-5);
						// Only the first PPS is used. A config that breakApartAVCC cannot split
						// leaves frameHeader null, and then no frames are written to the file.
						if (parts != null)
						{
							byte[] ppsbuf = parts.ppss.get(0);
							// With a 20-byte SPS and a 4-byte PPS the array is 10 + 20 + 4 + 4 =
							// 38 bytes. The layout is a start code at 0, AUD type 0x09 at 4, the
							// AUD payload at 5, a start code at 6, SPS at 10 to 29, a start code
							// at 30 and PPS at 34 to 37. The zero bytes of each start code come
							// from array initialization, so only the 0x01 is written.
							frameHeader = new byte[10+parts.sps.length+4+ppsbuf.length];
							int start = 0;
							
							frameHeader[start+3] = 0x01;
							start+=4;
							frameHeader[start] = (byte)0x09;
							start+=2;
							frameHeader[start+3] = 0x01;
							start+=4;
							System.arraycopy(parts.sps, 0, frameHeader, start, parts.sps.length);
							
							start += parts.sps.length;
							frameHeader[start+3] = 0x01;
							start+=4;
							System.arraycopy(ppsbuf, 0, frameHeader, start, ppsbuf.length);
						}
					}
					
					// The AVCC begins after the 5-byte FLV video header; if decoding fails,
					// videoCodecInfo keeps its previous value.
					H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(packetData, 5);
					if (codecConfigInfo != null)
					{
						videoCodecInfo = new MediaCodecInfoVideo();
						byte[] avcc = new byte[packetData.length-5];
						System.arraycopy(packetData, 5, avcc, 0, avcc.length);
						videoCodecInfo.setCodecId(videoCodecId);
						videoCodecInfo.setVideoLevel(codecConfigInfo.levelIDC);
						videoCodecInfo.setVideoProfile(codecConfigInfo.profileIDC);
						videoCodecInfo.setVideoWidth(codecConfigInfo.width);
						videoCodecInfo.setVideoHeight(codecConfigInfo.height);
						videoCodecInfo.setDisplayWidth(codecConfigInfo.displayWidth);
						videoCodecInfo.setDisplayHeight(codecConfigInfo.displayHeight);
						videoCodecInfo.setFrameRate(codecConfigInfo.frameRate);
						videoCodecInfo.setCodecConfig(avcc);
					}
					
					if (decoderNeedsSetup)
					{
						setupDecoder(videoCodecId);
						decoderNeedsSetup = false;
					}
					if (encoderNeedsSetup)
					{
						allocateEncoderBuffers();
						setupEncoder(videoCodecId);
						encoderNeedsSetup = false;
					}
					
					// Every config packet is fed to the decoder, not only the first. Config
					// packets are never queued as pending, so they keep their payload unless the
					// rebuild below replaces it.
					long retVal = nativeSession.videoDecoderDecodeCodecConfig(instanceHandle, packetData, 5L, packetLen-5);
					doNativeLogging();
					if (retVal != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(831 / 247, "")+getContextStr()+Base64.replace("", 56 + 103) + retVal);
					}
					continue;
				}
				
				boolean videoKeyFrame = FLVUtils.isVideoKeyFrame(workPacket);
				int videoFrameType = FLVUtils.getVideoFrameType(workPacket);
				
				// write the frame as Annex B: header followed by each NAL unit with a start code
				if (frameHeader != null && file != null)
				{
					// Sets the AUD payload for the frame type: the top three bits carry
					// primary_pic_type 0, 1 or 2 and bit 4 is the stop bit, so 48 is 0x30, type 1.
					// Any other frame type keeps the last value written, which starts at 0.
					switch(videoFrameType)
					{
					case 1:
						frameHeader[5] = 16;
						break;
					case 2:
						frameHeader[5] = 48;
						break;
					case 3:
						frameHeader[5] = 80;
						break;
					}
					// The full header, SPS and PPS included, is written before every frame.
					file.write(frameHeader);
					// Walks the length-prefixed NAL units after the 5-byte FLV header, replacing
					// each 4-byte length with the start code in frameHeader bytes 0 to 3. For
					// packetLen 19 with one 10-byte NAL: pos 5 reads length 10 and moves to 9; 9 +
					// 10 = 19 fits, so the NAL is written and pos becomes 19, ending the loop. A
					// length running past the packet end stops the walk without writing that unit.
					int pos = 5;
					do
					{
						if (pos + 4 > packetLen)
							break;
						int nalLen = BufferUtils.byteArrayToInt(packetData, pos, 4);
						pos += 4;
						if (pos + nalLen > packetLen)
							break;
						file.write(frameHeader, 0, 4);
						file.write(packetData, pos, nalLen);
						pos += nalLen;
					}
					while (pos < packetLen);
				}
				
				long outFormatID = 0;
				long frameHandle = 0;
				long encoderBufferSetId = 0;
				// Created for each input frame, so encoded output is collected and written back
				// before the next input packet is read.
				List<TranscoderPacket> encodedFrames = new ArrayList<TranscoderPacket>();
				// The frame is fed from offset 5 with its absolute timecode and FLV frame type. It
				// is queued as pending so encoded output can be matched to it.
				nativeSession.videoDecoderAddFrame(instanceHandle, packetData, 5L, packetLen-5, timecode, videoFrameType);
				doNativeLogging();
				pendingPackets.add(workPacket);
				
				TranscoderLongByReference decodeResult = new TranscoderLongByReference();
				boolean frameDone = false;
				boolean decoderDone = false;
				// Polls the decoder until it reports bit value 1. Only that bit ends the loop,
				// because decoderDone is set nowhere else. A result with both 2 and 4 set
				// transfers the decoded frame to the encoder and collects any encoded output, on
				// the final poll or before it.
				do
				{
					decodeResult.value = 0;
					nativeSession.videoDecoderDecode(instanceHandle, frameHandle, decodeResult);
					doNativeLogging();
					if ((decodeResult.value & 1L) == 1L)
					{
						frameDone = true;
						decoderDone = true;
					}
					// bits 2 and 4 both set: transfer the decoded frame and encode it
					if (((decodeResult.value & 2L) == 2L) && ((decodeResult.value & 4L) == 4L))
					{
						FLVUtils.isVideoKeyFrame(pendingPackets.get(0));
						// The frame type passed to the encoder comes from the current input
						// packet: 1 for a key frame, 2 otherwise.
						int frameType = videoKeyFrame ? 1 : 2;
						try
						{
							nativeSession.videoDecoderTransferFrame(instanceHandle, frameHandle, frameHandle);
							doNativeLogging();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.replace("", 61 * 55) + e.toString());
						}
						
						long retVal = nativeSession.videoEncoderAddFrame(instanceHandle, outFormatID, frameHandle, encoderBufferSetId, frameType);
						doNativeLogging();
						if (retVal != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.replace("", 33 * 51)+name+FileChunk.startsWith(21 - -49, "") + retVal);
						}
						
						retVal = nativeSession.videoEncoderGetEncodedFrames(instanceHandle, outFormatID, encodedFrames);
						doNativeLogging();
						if (retVal != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.startsWith(387 / 79, "")+name+Base64.replace("", 120 + 71) + retVal);
						}
						frameDone = true;
					}
				}
				while (!frameDone || !decoderDone);
				
				// Encoded frames are paired with pending inputs in order. An input that gets no
				// output stays pending, and the next encoded frame goes to it.
				for(TranscoderPacket tPacket:encodedFrames)
				{
					// rebuild the codec config packet from the first encoded frame
					if (packet != null)
					{
						if ((tPacket.buffer != null) && (tPacket.len > 0))
						{
							RTPPacketCodecConfigInfo h264Info = H264Utils.extractCodecConfigFromFrame(tPacket.buffer, 0, (int)tPacket.len);
							if (h264Info != null)
							{
								byte av[] = H264Utils.codecConfigInfoToAVCC(h264Info);
								if (av != null)
								{
									H264CodecConfigInfo h264Config = H264Utils.decodeAVCC(av, 0);
									if (h264Config != null)
									{
										MediaCodecInfoVideo vci = new MediaCodecInfoVideo();
										vci.setCodecId(7);
										vci.setVideoLevel(h264Config.levelIDC);
										vci.setVideoProfile(h264Config.profileIDC);
										vci.setVideoWidth(h264Config.width);
										vci.setVideoHeight(h264Config.height);
										vci.setDisplayWidth(h264Config.displayWidth);
										vci.setDisplayHeight(h264Config.displayHeight);
										vci.setFrameRate(h264Config.frameRate);
										vci.setCodecConfig(av);
										
										int avcmOffset = 0;
										byte[] buf = new byte[5 + av.length];
										// 0x10 + 7 gives 0x17, a key frame of codec 7. Byte 1 = 0
										// marks an AVC sequence header, and bytes 2 to 4 hold a
										// zero composition time offset.
										buf[0] = (byte)(videoCodecId + 0x10);
										buf[1] = 0x00;
										buf[2] = (byte) ((avcmOffset >> 16) & 0xFF);
										buf[3] = (byte) ((avcmOffset >> 8) & 0xFF);
										buf[4] = (byte) (avcmOffset & 0xFF);
										System.arraycopy(av, 0, buf, 5, av.length);
										packet.setDataBuffer(buf);
									}
								}
							}
						}
						packet = null;
					}
					
					if ((tPacket.buffer != null) && (tPacket.len > 0) && (pendingPackets.size() > 0))
					{
						int avcmOffset = 0;
						byte[] outBuf = new byte[5 + tPacket.buffer.length];
						// frameType goes in the high nibble, so type 1 gives 0x17 and type 2 gives
						// 0x27. Byte 1 = 1 marks NAL unit data, and the full encoded buffer array
						// is copied after the header.
						outBuf[0] = (byte)(videoCodecId + (tPacket.frameType << 4));
						outBuf[1] = 0x01;
						outBuf[2] = (byte) ((avcmOffset >> 16) & 0xFF);
						outBuf[3] = (byte) ((avcmOffset >> 8) & 0xFF);
						outBuf[4] = (byte) (avcmOffset & 0xFF);
						System.arraycopy(tPacket.buffer, 0, outBuf, 5, tPacket.buffer.length);
						pendingPackets.remove(0).setDataBuffer(outBuf);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.startsWith(45 * 31, "")+getContextStr()+Base64.replace("", 53 * 49)+e.toString());
		}
		
		// Errors from closing the file are ignored.
		if (file != null)
		{
			try
			{
				file.close();
			}
			catch(Exception e)
			{
				
			}
		}
		
		long finished = System.currentTimeMillis();
		// Prints the context, the count of inputs still pending (frames that got no encoded
		// output) and the elapsed milliseconds to standard output.
		System.out.println(FileChunk.startsWith(927 / 169, "")+getContextStr()+Base64.replace("", -4 - -47)+pendingPackets.size()+Base64.replace("", -3 + 49)+(finished-startProc));
	}

	/**
	 * Returns the named child object, or null when the lookup throws, for example on a missing
	 * field, so callers test for null instead of catching.
	 */
	public JSONObject safeGetJSONObject(JSONObject jobj, String field)
	{
		JSONObject ret = null;
		try
		{
			ret = jobj.getJSONObject(field);
		}
		catch(Exception e)
		{
			
		}
		return ret;
	}
	
	/**
	 * Returns the named string, or null when the lookup throws, so an absent field and a failed
	 * read look the same to callers.
	 */
	public String safeGetJSONString(JSONObject jobj, String field)
	{
		String ret = null;
		try
		{
			ret = jobj.getString(field);
		}
		catch(Exception e)
		{
			
		}
		return ret;
	}

	
	/**
	 * Fills settings from the stored transcoder JSON by walking a stream object, its video object
	 * and that object's frame size object. Each value is applied only when present and valid. An
	 * absent value leaves the setting as it was, and an invalid one also logs a warning. If the
	 * whole document fails to parse, the error is logged and no setting changes.
	 */
	public void parseTranscoderData(TranscoderNativeVODTranscoderSettings settings, String transcoderData)
	{
		try
		{
			String json = this.transcoderData;
			if (!json.startsWith(""))
				json = "" + json + "";
			json = json.replace("", "");
			
			JSONObject jobj = new JSONObject(json);
			// The parsed JSON is echoed to standard output.
			System.out.println(Base64.replace("", 815 / 146)+jobj.toString());
			
			// NOTE: For now, we just leave the values and settings alone if we have a parsing error.
			
			JSONObject jstream = null;
			JSONObject jvideo = null;
			JSONObject jframeSize = null;
			jstream = safeGetJSONObject(jobj, Base64.replace("", 49 - -2));
			if (jstream != null)
			{
				JSONObject jaudio = safeGetJSONObject(jstream, Base64.replace("", 274 / 53));

				jvideo = safeGetJSONObject(jstream, Base64.replace("", 63 * 33));
				if (jvideo != null)
				{
					JSONObject jcabac = safeGetJSONObject(jvideo, Base64.replace("", 17 - 43));
					
					jframeSize = safeGetJSONObject(jvideo, FileChunk.startsWith(55 - -55, ""));
				}
			}
			
			if (jvideo != null)
			{
				String videoCodecStr = safeGetJSONString(jvideo, FileChunk.startsWith(878 / 196, ""));
				if (videoCodecStr != null)				// if null, error reading value
				{
					// Matching ignores case because the value is lowercased. Two special prefixes
					// map to -1 and -2, and -1 is the value transcode treats as no transcoding.
					if (videoCodecStr.toLowerCase().startsWith(Base64.replace("", 17 - 13)))   
					{
						settings.videoCodec = -1;
					}
					else if (videoCodecStr.toLowerCase().startsWith(Base64.replace("", 117 + 84)))
					{
						settings.videoCodec = -2;
					}
					else
					{
						
						// Otherwise the name is looked up as a codec; -1 from the lookup means no
						// match, and only a warning is logged.
						int videoCodecVal = FLVUtils.videoCodecStringToId(videoCodecStr);
						if (videoCodecVal == -1)
						{
							// ERROR field value
							WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.startsWith(115 + 8, "")+getContextStr()+FileChunk.startsWith(17 * 19, "")+videoCodecStr);
						}
						else
						{
							settings.videoCodec = videoCodecVal;
						}
					}
				}
				
				String videoProfileStr = safeGetJSONString(jvideo, FileChunk.startsWith(-64 - 20, ""));
				if (videoProfileStr != null)
				{
					videoProfileStr = videoProfileStr.toLowerCase();				
					// Two prefixes select profile 2 or 0; anything else warns and keeps the
					// current profile, which transcode defaults to 0.
					if (videoProfileStr.startsWith(FileChunk.startsWith(95 + 113, "")))
					{
						settings.videoProfile = 2;
					}
					else if (videoProfileStr.startsWith(Base64.replace("", 24 + 66)))
					{
						settings.videoProfile = 0;
					}
					else
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(82 + 82, "")+getContextStr()+FileChunk.startsWith(29 * 59, "")+videoProfileStr);
					}
				}
				
				String videoBitrateStr = safeGetJSONString(jvideo, FileChunk.startsWith(7 * 11, ""));
				if (videoBitrateStr != null)
				{
					int videoBitrate = 0;
					// A value starting with the excluded prefix is skipped silently. A non-numeric
					// value logs the parse warning and then, since videoBitrate stays 0, the
					// non-positive warning too; only values above 0 are applied.
					if (!(videoBitrateStr.trim().startsWith(FileChunk.startsWith(-19 - -36, ""))))
					{
						try
						{
							videoBitrate = Integer.parseInt(videoBitrateStr);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(9 * 9, "")+getContextStr()+FileChunk.startsWith(907 / 219, "")+videoBitrateStr);							
						}
						if (videoBitrate > 0)
							settings.videoBitrate = videoBitrate;
						else
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(9 + 24, "")+getContextStr()+Base64.replace("", 111 + 37)+videoBitrateStr);							
					}
				}

				// Width and height are applied only together and only when both parse above 0. A
				// fit mode id above 0 is applied whether or not the size is.
				if (jframeSize != null)
				{
					String sizeWidth = safeGetJSONString(jframeSize, FileChunk.startsWith(-65 - -4, ""));
					String sizeHeight = safeGetJSONString(jframeSize, FileChunk.startsWith(34 - 3, ""));
					String fitMode = safeGetJSONString(jframeSize, Base64.replace("", 29 + 104));
					
					int sizeW = 0;
					if (sizeWidth != null)
					{
						try
						{
							sizeW = Integer.parseInt(sizeWidth);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 957 / 238)+getContextStr()+Base64.replace("", 290 / 93)+sizeWidth);														
						}
					}
					int sizeH = 0;
					if (sizeHeight != null)
					{
						try
						{
							sizeH = Integer.parseInt(sizeHeight);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 54 - -24)+getContextStr()+FileChunk.startsWith(15 * 59, "")+sizeHeight);							
						}
					}					
					if (fitMode != null)
					{
						int fitModeId = TranscoderStreamUtils.frameSizeFitModeToId(fitMode);
						if (fitModeId <= 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 49 * 39)+getContextStr()+FileChunk.startsWith(-61 - 46, "")+fitMode);																					
						}
						if (fitModeId > 0)
							settings.videoFitMode = fitModeId;					
					}
					
					if ((sizeW>0) && (sizeH>0))
					{
						settings.videoWidth = sizeW;
						settings.videoHeight = sizeH;
					}
				}				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(103 - 71, "")+getContextStr()+FileChunk.startsWith(93 + 79, "")+e.toString());
		}
	}
	
	/**
	 * Batch path that transcodes the whole work list in one native call. It runs only when the
	 * settings ask for codec 7 with a positive width, height and bitrate; otherwise the packets
	 * are left unchanged. Each call creates a fresh native instance through init and calls
	 * shutdown once the transcode returns.
	 */
	public void transcode(List<AMFPacket> workList)
	{
		long startProc = System.currentTimeMillis();
	
		AMFPacket packet = null;
		List<TranscoderPacket> workLoad = new ArrayList<TranscoderPacket>();
		List<TranscoderPacket> outputPacketList = new ArrayList<TranscoderPacket>();
		List<AMFPacket> inputPacketList = new ArrayList<AMFPacket>();
	
		TranscoderNativeVODTranscoderSettings settings = new TranscoderNativeVODTranscoderSettings();		
		// Load up default values in the event that we don't have any profiles
		settings.videoCodec = -1;
		settings.videoImplementation = 0;
		settings.videoGPUID = -1;
		settings.videoProfile = 0;		
		// Fit mode 5 stays unless the JSON supplies a fit mode that maps to an id above 0.
		settings.videoFitMode = 5;
		settings.videoWidth = 0;				// 0 is a copy
		settings.videoHeight = 0;
		settings.videoBitrate = 0;
		settings.videoHeader = null;
		
		if (transcoderData != null)
		{
			parseTranscoderData(settings, transcoderData);
		}
		
		if (settings.videoCodec != -1)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.replace("", 63 * 41)+getContextStr()+Base64.replace("", 59 * 9)+FLVUtils.videoCodecToString(settings.videoCodec)+FileChunk.startsWith(259 / 84, "")+settings.videoWidth+""+settings.videoHeight+Base64.replace("", 5 - -55)+settings.videoBitrate);
		}
		else
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.replace("", 1709 / 247)+getContextStr()+FileChunk.startsWith(168 / 47, "")+FileChunk.startsWith(11 * 23, ""));
		}
		
		// only h.264 (codec id 7) with a full frame size and bitrate is transcoded
		if ((settings.videoCodec == 7) && ((settings.videoWidth > 0) && (settings.videoHeight > 0) && (settings.videoBitrate > 0)))
		{
			try
			{
				for(AMFPacket workPacket:workList)
				{				
					// pass through non-video types
					if (workPacket.getType() != 9)
						continue;
					
					// The timecode sent to the native side is the absolute timecode plus the video
					// timecode offset that FLVUtils reads from the packet.
					long timecode = workPacket.getAbsTimecode() + FLVUtils.getVideoTimecodeOffset(workPacket);

					int packetLen = workPacket.getSize();
					byte packetData[] = workPacket.getData();
				
					if (FLVUtils.isVideoCodecConfig(workPacket))
					{				
						packet = workPacket;
						
						// convert from input AVCC to an Annex B header: 00000001 sps 00000001 pps
						H264CodecConfigParts timestamps =  H264Utils.breakApartAVCC(packetData, 5, packetLen-5);
						
						if ((timestamps != null) && (timestamps.ppss.size() > 0))
						{
							byte[] spsbuff  = timestamps.sps;							
							byte[] ppsbuf = timestamps.ppss.get(0);

							byte av[] = new byte[4+spsbuff.length+4+ppsbuf.length];
							settings.videoHeader = av;
							int start = 0;
							int sstart = 0;
							
							av[start+3] = 0x01;
							start+=4;
							System.arraycopy(spsbuff, sstart, av, start, spsbuff.length);
							
							start += spsbuff.length;
							av[start+3] = 0x01;
							start+=4;
							System.arraycopy(ppsbuf, sstart, av, start, ppsbuf.length);
						}
						continue;
					}

					// workLoad and inputPacketList grow together, so index i of each names the
					// same packet; the write-back depends on this.
					TranscoderPacket tPacket = new TranscoderPacket();
					tPacket.buffer = packetData;
					tPacket.offset = 5;			// This is because AMF packets are enveloped in 5 bytes of header
					tPacket.len = packetLen - 5;
					tPacket.timecode = timecode;
					tPacket.frameType = FLVUtils.getVideoFrameType(workPacket);

					workLoad.add(tPacket);
					inputPacketList.add(workPacket);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace("", 375 / 86)+getContextStr()+FileChunk.startsWith(261 / 71, "")+e.toString());
			}
			
			// Here we call transcode with the list of packets to do
			try
			{
				init();
				nativeSession.vodTranscodeFrames(instanceHandle, settings, workLoad.toArray(new TranscoderPacket[workLoad.size()]), outputPacketList);
				doNativeLogging();
				shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace("", 4 - -1)+getContextStr()+Base64.replace("", -45 - 59)+e.toString());
			}				

			try
			{
				if (outputPacketList.size()>0)
				{
					// Results are mapped back by position, so a count mismatch only warns and
					// leaves every input unchanged.
					if (outputPacketList.size()==inputPacketList.size()) // check for consistency
					{
						int videoCodecId = 7;
						// Write-back happens only inside this branch, so a work list without a
						// codec config packet gets no output applied.
						if (packet != null)
						{
							TranscoderPacket transcoderPacket = outputPacketList.get(0);
							if (transcoderPacket != null)
							{
								// Extract SPS and PPS data from the first encoded frame and rebuild the codec config
								RTPPacketCodecConfigInfo h264Info = H264Utils.extractCodecConfigFromFrame(transcoderPacket.buffer, 5, transcoderPacket.buffer.length - 5);
								if (h264Info != null)
								{
									byte av[] = H264Utils.codecConfigInfoToAVCC(h264Info);
									if (av != null)
									{
										int avcmOffset = 0;
					
										byte[] buf = new byte[5 + av.length];
										buf[0] = (byte)(videoCodecId + 0x10);
										buf[1] = 0x00;
										buf[2] = (byte) ((avcmOffset >> 16) & 0xFF);
										buf[3] = (byte) ((avcmOffset >> 8) & 0xFF);
										buf[4] = (byte) (avcmOffset & 0xFF);

										System.arraycopy(av, 0, buf, 5, av.length);
										packet.setDataBuffer(buf);
									}
								}
							}
							
							// Transform the output into native AMF frames
							int size = outputPacketList.size();
							// Overwrites the first five bytes of each output buffer with the FLV
							// video header, for example 0x17 for frame type 1, then installs that
							// buffer as the input packet's data.
							for(int i=0;i<size;i++)
							{
								AMFPacket amfPacket = inputPacketList.get(i);
								TranscoderPacket tPacket = outputPacketList.get(i);
								int avcmOffset2 = 0;
								
								tPacket.buffer[0] = (byte)(videoCodecId + (tPacket.frameType << 4));
								tPacket.buffer[1] = 0x01;
								tPacket.buffer[2] = (byte) ((avcmOffset2 >> 16) & 0xFF);
								tPacket.buffer[3] = (byte) ((avcmOffset2 >> 8) & 0xFF);
								tPacket.buffer[4] = (byte) (avcmOffset2 & 0xFF);
								
								amfPacket.setDataBuffer(tPacket.buffer);
							}
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(-14 + 16, "")+getContextStr()+FileChunk.startsWith(12 + 23, "")+inputPacketList.size()+FileChunk.startsWith(501 / 109, "")+outputPacketList.size());
					}
				}
			}				
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(72 + 63, "")+getContextStr()+Base64.replace("", 1235 / 193)+e.toString());
			}
		}
		
		long finished = System.currentTimeMillis();
		
		// Logs the workload size, the output count and the elapsed milliseconds; both counts are 0
		// when the settings did not call for transcoding.
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.startsWith(49 * 19, "")+getContextStr()+Base64.replace("", 1204 / 209)+ workLoad.size() +Base64.replace("", 116 + 90)+outputPacketList.size()+FileChunk.startsWith(-66 - 40, "")+(finished-startProc));
	}



}
