/*
 * Decodes a live stream's incoming audio packets through a native decoder and hands each decoded
 * frame to the session's audio encoder workers. Packets are queued into the shared session audio
 * state by handlePacket under the session lock, and run pops them one at a time while the session
 * reports a non-negative next decoder frame count. run then calls decodePacket outside the lock.
 * decodePacket first learns codec details from a codec config packet or from the first media
 * packet, then creates the native decoder and sets up the encoders. It decodes a first frame to
 * learn channels and sample rate, allocates buffers and initializes the encoders. After that it
 * decodes each frame into a slot chosen by stream count modulo the session's total decoder frames.
 * Encoders report back through markEncoderFrameDone and incDecoderCurrentFrame, and both re-check
 * under the lock whether the worker must run again.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
	/**
	 * Source whose log stop flag is set once the native decoder has been created and initialized.
	 */
	private TranscoderStreamSourceAudio audioSource = null;
	private TranscoderWorkerAudioEncoder audioEncoder = null;

	/**
	 * Shared per-session audio state; init adopts its lock as this worker's lock, so the packet
	 * queue, frame counters and encoder bookkeeping all sit behind one monitor.
	 */
	private TranscoderSessionAudio sessionAudio = null;
	/**
	 * Cleared after the first packet that yields codec info while encoding is required, even when
	 * no encoders existed and no decoder was created then.
	 */
	private boolean needsDecoderSetup = true;
	/**
	 * Cleared once setupEncoder has been called on every audio encoder worker of the session.
	 */
	private boolean needsEncoderSetup = true;
	/**
	 * Set false only when createDecoder rejects an MP3 layer 3 sample rate; frames are then never
	 * decoded.
	 */
	private boolean decoderUsable = true;
	
	/**
	 * Layer from the last parsed MP3 header; for codec 2 it replaces the configured implementation
	 * value passed to the native create call.
	 */
	private int mp3Layer = 3;
	/**
	 * Stays -1 until an MP3 header is parsed, and -1 fails isSupportedSampleRate.
	 */
	private int mp3SampleRate = -1;
	/**
	 * Counts packets rejected by isValidPacket; a warning is logged on the 1st, 251st, 501st and
	 * so on.
	 */
	private long unsupportedFrameCount = 0;
	
	/**
	 * Must run before any packet is handled, because the session audio state and the lock come
	 * from the session that super.init sets up.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio audioSource)
	{
		super.init(liveStreamTranscoder);
		this.sessionAudio = this.transcodingSession.getSessionAudio();
		this.lock = this.sessionAudio.getLock();
		this.audioSource = audioSource;
	}
	
	/**
	 * Creates native buffers for the session's total decoder frames, then allocates them with a
	 * per-codec write frame count and the decoder's channels and rate. A failed create skips
	 * allocation, and every failure is logged rather than thrown.
	 */
	private final void allocateDecoderBuffers(int codecId, int channels, int sampleRate)
	{
		try
		{
			long result = 0;
			result = this.nativeSession.audioDecoderBuffersCreate(this.nativeObj, this.sessionAudio.getDecoderTotalFrames());
			doNativeLogging();
			if (result != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 33 * 51) + result);
			else
			{
				// 1024 stays for codec 10 and for any codec not listed; codecs 1, 2, 7, 8 and 11
				// get 2048.
				long numWriteFrames = 1024;
				
				switch(codecId)
				{
					case 1:
						numWriteFrames = 2048;
						break;
					case 2:
						numWriteFrames = 2048;
						break;
					case 7:
					case 8:
						numWriteFrames = 2048;
						break;
					case 10:
						numWriteFrames = 1024;
						break;
					case 11:
						numWriteFrames = 2048;
						break;
				}
				result = this.nativeSession.audioDecoderBuffersAllocate(nativeObj, numWriteFrames, channels, sampleRate);
				doNativeLogging();
				if (result != 0)
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(1157 / 189, "") + result);

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.replace("", 466 / 100) + e.toString());
		}		
	}			

	/**
	 * For example 44100 passes, while 22050 and the unset value -1 fail.
	 */
	final boolean isSupportedSampleRate(int samplerate)
	{
		// only 32, 44.1 and 48kHz mp3 sample rates are accepted
		return samplerate == 32000 || samplerate == 44100 || samplerate == 48000;
	}
	
	/**
	 * Picks the decoder implementation from the transcoder configuration, except for MP3, where
	 * the parsed layer is passed instead. A layer 3 stream with an unaccepted rate marks the
	 * decoder unusable and returns before any native call.
	 */
	private final void createDecoder(int codecId)
	{
		try
		{
			long result = 0;
			int useSoftwareDecode = this.liveStreamTranscoder.getDecoderAudioImplementation(codecId);
			
			if (codecId == 2)
			{
				useSoftwareDecode = this.mp3Layer;
				
				// if mp3 then check supported sample rates
				if (this.mp3Layer == 3 && !this.isSupportedSampleRate(this.mp3SampleRate))
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 144 / 36) + this.liveStreamTranscoder.getContextStr() + Base64.replace("", -69 + 81) + this.mp3SampleRate + FileChunk.startsWith(25 * 29, ""));
					this.decoderUsable = false;
					return;
				}
			}
			
			// A non-zero result means failure; initialize is called only after create returned 0,
			// and the info log and log stop only follow a successful initialize.
			result = this.nativeSession.audioDecoderCreate(this.nativeObj, codecId, useSoftwareDecode);
			doNativeLogging();
			if (result != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(122 - 117, "") + result);
			else
			{
				result = this.nativeSession.audioDecoderInitialize(this.nativeObj);
				doNativeLogging();
				if (result != 0)
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(102 + 70, "") + result);
				else
				{
					MediaCodecInfoAudio mediaCodecInfo = this.sessionAudio.getCodecInfo();					
					StringBuffer sb = new StringBuffer();
					// Without codec info the logged message is empty.
					if (mediaCodecInfo != null)
					{
						sb.append(FileChunk.startsWith(32 - 7, "") + FLVUtils.audioCodecToString(mediaCodecInfo.getCodecId()) + Base64.replace("", -52 - 40));
						// Object types for codecs 10 and 2 are printed as profile names, others as
						// plain numbers.
						sb.append(Base64.replace("", -50 - -25) + (mediaCodecInfo.getCodecId()==10 || mediaCodecInfo.getCodecId()==2 ? AACUtils.profileObjectTypeToString(mediaCodecInfo.getAudioObjectType()) : (mediaCodecInfo.getAudioObjectType()+"")) + FileChunk.startsWith(764 / 145, ""));
						sb.append(FileChunk.startsWith(57 * 39, "") + mediaCodecInfo.getAudioSampleFrequency() + Base64.replace("", 3 * 7));
						sb.append(FileChunk.startsWith(309 / 101, "") + mediaCodecInfo.getAudioChannels());
					}
					
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" +  sb.toString() + "", null, Base64.replace("", 59 * 9), "",
							200, liveStreamTranscoder.getStreamName());
					
					// turn off error logging if all goes well.
					this.audioSource.setLogStop(true);
				}					
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.startsWith(-63 - -34, "") + e.toString());
		}		
	}
	

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (this.lock)
		{
			// An inactive worker reports no work whatever is queued.
			return this.active ? this.sessionAudio.isDecoderWorkWaiting() : false;
		}
	}

	/**
	 * Queues the packet and calls runIfNeeded while still holding the lock, so the queue and the
	 * running check are seen together.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized (this.lock)
		{
			this.sessionAudio.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}

	
	/**
	 * Encoder completion for a frame count is recorded under the lock, and runIfNeeded is called
	 * again so decoding can resume.
	 */
	public void markEncoderFrameDone(long currentEncoderCount)
	{
		synchronized (this.lock)
		{
			this.sessionAudio.markEncoderFrameDone(currentEncoderCount);
			runIfNeeded();
		}
		
	}
	/**
	 * Advances the session's current decoder frame under the lock and re-checks whether the worker
	 * must run.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized (this.lock)
		{
			this.sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();
		}
		
	}
	

	/**
	 * The outer loop catches exceptions from one packet and keeps going; the only exit is the
	 * return under the lock.
	 */
	public void run()
	{
		int runCount = 0;
		long prevPacketTimecode = -1;
		TranscoderAMFPacketHolder inputPacketHolder = null;
		
		while(true)
		{
			try
			{
				while(true)
				{
					AMFPacket inputPacket = null;
					long mystreamcount = -1;
					boolean processPacket = true;
		
					synchronized (this.lock)
					{				
						boolean stopThread = false;
		
						// runCount counts only processed packets, so one run handles at most
						// maxCycleCount plus one of them; with a max of 10, the 12th check stops
						// after 11 packets.
						if (!this.active || runCount > this.maxCycleCount)
							stopThread = true;
						else
						{
							mystreamcount = this.sessionAudio.getDecoderNextFrame();
							// A negative next frame count means the session has no frame ready for
							// the decoder, so the worker stops.
							if (mystreamcount < 0)
								stopThread = true;
							else
							{
								inputPacketHolder = this.sessionAudio.popPacket();
								if (inputPacketHolder != null)
								{
									inputPacket = inputPacketHolder.packet;
									if (inputPacket != null)
										processPacket = (FLVUtils.isAudioCodecConfig(inputPacket) || this.sessionAudio.getDecoderFilter() != 255);
									if (processPacket)
										runCount++;
								}
								else
									stopThread = true;
							}
						}
						
						if (stopThread)
						{
							// isRunning is cleared before runIfNeeded while the lock is still
							// held, so runIfNeeded sees the worker as stopped.
							this.isRunning = false;
							runIfNeeded();
							return;
						}
		
					}
		
					// Decoding happens outside the lock so handlePacket and encoder callbacks are
					// not blocked meanwhile.
					if (processPacket)
						decodePacket(inputPacket, mystreamcount);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.startsWith(12 - -23, "") + e.toString());
			}
		}
	}

    /**
     * Only Speex packets (codec 11) are checked; every other codec counts as valid.
     */
    private final boolean isValidPacket(int codecId, byte[] data, int offset, int length, long absTimecode) 
    {
    	boolean isValid = true;
    	
    	switch (codecId) {
	    	case 11:
	    	{
	        	isValid = SpeexUtils.validatePacket(data, offset, length);
	        	break;
	    	}
    	}
    	
    	return isValid;
    }
	
	/**
	 * Only packets of type 8 are handled; a null packet or any other type returns without effect.
	 */
	private final void decodePacket(AMFPacket inputPacket, long mystreamcount)
	{
		try
		{
			long result = 0;
			long totalFrames = this.sessionAudio.getDecoderTotalFrames();
			List<TranscoderWorkerAudioEncoder> audioEncoders = this.transcodingSession.getAudioEncoderWorkers();
			
			boolean encodeRequired = true;
			
			if (inputPacket != null && inputPacket.getType() == 8)
			{
				// Pass-through encoders get the raw packet. If every encoder is pass-through,
				// including an empty list, the frame is counted as sent and all frames are marked
				// done, and no decoding follows. Codec info is still parsed.
				if (this.sessionAudio.getPassThroughCount()>0)
				{
					int encoderCount = 0;
					for(TranscoderWorkerAudioEncoder audioEncoder:audioEncoders)
					{
						if (!audioEncoder.isPassThrough())
							encoderCount++;
						else
							audioEncoder.addPassThroughPacket(inputPacket);
					}					
					
					if (encoderCount==0)
					{
						synchronized (lock)
						{
							this.sessionAudio.incDecoderSentFrames();
							this.sessionAudio.markEncoderAllFramesDone();
							encodeRequired = false;
						}
					}
				}
				
				boolean isConfig = FLVUtils.isAudioCodecConfig(inputPacket);
				boolean foundTranscodeInfo = false;
				
				byte[] packetData = inputPacket.getData();
				int packetSize = inputPacket.getSize();			
				
				// skip audio header flag and aac codec config flag
				if (packetSize > 2)
				{
			        long absTimecode = inputPacket.getAbsTimecode();
			        int audioCodec = FLVUtils.getAudioCodec(packetData[0]);
			        int inoffset = 1;
			        
			        // AAC payload carries one more header byte, so its data starts at offset 2;
			        // other codecs start at 1.
			        if (audioCodec==10)
			        	inoffset++;
					
					if (isConfig)
					{
						if (audioCodec==10)
						{
					        AACFrame aacFrame = AACUtils.decodeAACCodecConfig(packetData, inoffset);
							if (aacFrame != null)
					        {
								// The config copy holds everything after the offset; a 7-byte
								// packet with offset 2 gives 5 bytes.
								byte[] codecConfig = new byte[inputPacket.getSize()-inoffset];
								System.arraycopy(packetData, inoffset, codecConfig, 0, codecConfig.length);
	
								MediaCodecInfoAudio mediaCodecInfo = new MediaCodecInfoAudio();
								mediaCodecInfo.setCodecId(10);
								mediaCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
								mediaCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								mediaCodecInfo.setAudioChannels(aacFrame.getChannels());
								mediaCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
								mediaCodecInfo.setCodecConfig(codecConfig);
								
								foundTranscodeInfo = true;
								this.sessionAudio.setCodecInfo(mediaCodecInfo);
								this.liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaCodecInfo);		        
					        
					        }
						}
						// Any config packet counts as carrying codec info, even when the codec is
						// not AAC or the AAC config did not parse.
						foundTranscodeInfo = true;
					}
					else if (this.needsDecoderSetup || this.needsEncoderSetup)
					{
				        switch(audioCodec)
				        {
				        	case 1:
				        	{
				        		// AC-3 probing needs at least 9 bytes; shorter packets leave
				        		// foundTranscodeInfo false.
				        		if (inputPacket.getSize() < 9)
				        			break;
				        		
				        		byte[] ac3TestData = inputPacket.getData();
				        		int offset = 0;
				        		
				        		// audioCodec is always 1 in this case, so the offset is always
				        		// inoffset, which is 1.
				        		if (audioCodec == 1)
				        			offset += inoffset;

				                AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(ac3TestData, offset, inputPacket.getSize()-offset);
								if (ac3Frame == null)
					        		break;
								
								MediaCodecInfoAudio mediaCodecInfo = new MediaCodecInfoAudio();
								mediaCodecInfo.setCodecId(1);
								mediaCodecInfo.setAudioObjectType(0);
								mediaCodecInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
								mediaCodecInfo.setAudioChannels(ac3Frame.getChannels());
								mediaCodecInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
								mediaCodecInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
								this.sessionAudio.setCodecInfo(mediaCodecInfo);
								this.liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaCodecInfo);		        
								
								foundTranscodeInfo = true;
								break;
				        	}
				        	case 2:
				        	{
				        		if (inputPacket.getSize() < 5)
				        			break;
				        		
				        		// The 4 header bytes are taken right after the one-byte audio
				        		// header, hence the minimum size of 5.
				        		byte[] mp3TestData = new byte[4];
				        		MP3HeaderData mp3Header = new MP3HeaderData();
								System.arraycopy(inputPacket.getData(), 1, mp3TestData, 0, 4);
				               
								byte lastHeader = 0;

								int syncHeader = MP3BufferedDecoder.syncHeader(lastHeader, mp3TestData, mp3Header);
								// Zero means no frame sync was found, so this packet gives no
								// codec info.
								if (syncHeader == 0)
				        			break;
								MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3Header);
			        
				                int channels = 2;
				                // Mode 3 is mono; modes 0 to 2 and any other value stay stereo.
				                switch(mp3Header.h_mode)
				                {
				                	case 0:
				                	case 1:
				                	case 2:				        
				                		channels = 2; break;
				                	case 3:        			        	
				                		channels = 1; break;
				                }			               
				        
				        		MediaCodecInfoAudio mediaCodecInfo = new MediaCodecInfoAudio();
				        		mediaCodecInfo.setCodecId(2);
				        		mediaCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
				        		mediaCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
				        		mediaCodecInfo.setAudioChannels(channels);
				        		mediaCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));
				        		this.mp3Layer = mp3Header.h_layer;
				        		this.mp3SampleRate = MP3BufferedDecoder.frequency(mp3Header);
				        		this.sessionAudio.setCodecInfo(mediaCodecInfo);
				        		this.liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaCodecInfo);
				        		
				        		foundTranscodeInfo = true;				        		
				        		break;
				        	}
				        	case 7:
				        	case 8:
				        	{
				        		// Codecs 7 and 8 get fixed info: mono, 16000 Hz, 1024 samples per
				        		// frame, whatever the stream holds.
				        		MediaCodecInfoAudio mediaCodecInfo = new MediaCodecInfoAudio();
				        		mediaCodecInfo.setCodecId(audioCodec);
				        		mediaCodecInfo.setAudioObjectType(0);
				        		mediaCodecInfo.setAudioSamplesPerFrame(1024);
				        		mediaCodecInfo.setAudioChannels(1);
				        		mediaCodecInfo.setAudioSampleFrequency(16000);
				        		this.sessionAudio.setCodecInfo(mediaCodecInfo);
				        		this.liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaCodecInfo);
				        		
				        		foundTranscodeInfo = true;				        		
				        		break;
				        	}

				        	case 11:
				        	{
				        		// Speex gets fixed info: object type 1, mono, 16000 Hz, 320
				        		// samples per frame.
				        		MediaCodecInfoAudio mediaCodecInfo = new MediaCodecInfoAudio();
				        		mediaCodecInfo.setCodecId(11);
				        		mediaCodecInfo.setAudioObjectType(1);
				        		mediaCodecInfo.setAudioSamplesPerFrame(320);
				        		mediaCodecInfo.setAudioChannels(1);
				        		mediaCodecInfo.setAudioSampleFrequency(16000);
				        		this.sessionAudio.setCodecInfo(mediaCodecInfo);
				        		this.liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaCodecInfo);
				        		
				        		foundTranscodeInfo = true;				        		
				        		break;
				        	}

				        }
					}
					
					
					if (encodeRequired)
					{
						// only decode raw data after packet flagged as having audio info
						if (foundTranscodeInfo)
						{
							// if decoder setup is not done then setup and initialize 
							if (this.needsDecoderSetup)
							{
								// With no encoders no decoder is created, yet setup is still
								// marked finished below, so later packets do not try again.
								if (this.sessionAudio.getEncoderCount()>0)
								{
									createDecoder(audioCodec);
									// a codec config packet is passed to the decoder right after creation
									if (isConfig)
									{
										result = this.nativeSession.audioDecoderDecodeCodecConfig(this.nativeObj, packetData, inoffset, packetSize-inoffset);
										doNativeLogging();
										if (result != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(39 - 63, "") + result);
											// Returning here keeps needsDecoderSetup true, so the
											// next packet with codec info calls createDecoder
											// again.
											return;
										}								
									}
								}
								
								// setup is finished
								this.needsDecoderSetup = false;
							}
							if (this.needsEncoderSetup)
							{
								// setupEncoder is called on every worker, pass-through ones
								// included.
								for(TranscoderWorkerAudioEncoder audioEncoder:audioEncoders)
									audioEncoder.setupEncoder();	
								this.needsEncoderSetup = false;
							}
						}
						
						// Config packets are never decoded as frames, and an unusable MP3 decoder
						// never decodes at all.
						if (!isConfig && !this.needsDecoderSetup && !this.needsEncoderSetup && this.decoderUsable && this.sessionAudio.getEncoderCount()>0)
						{									
							// Asked for every packet; while the native decoder reports zero, this
							// packet is used to decode a first frame.
							long firstFrameDecoded = this.nativeSession.audioDecoderIsFirstFrameDecoded(this.nativeObj);
							doNativeLogging();
							if (firstFrameDecoded == 0)
							{
								// G.711 streams get a small init block (timescale and channel id) instead of packet data
								byte[] initdata = null;
								if (audioCodec==7 || audioCodec==8)
								{
									// Nine bytes: a flag byte of 1, a 4-byte timescale, then a
									// 4-byte channel id of 1. The timescale stays 8000 unless the
									// stream's RTP audio track supplies one.
									initdata = new byte[9];
									int timeScale = 8000;
									int pos = 0;
									int channelId = 1;
									String streamName = this.liveStreamTranscoder.getStreamName();
									if (streamName!=null)
									{
										IMediaStream stream = this.liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
										if (stream != null)
										{
											RTPStream rtpStream = stream.getRTPStream();
											if (rtpStream != null)
											{
												RTPTrack audioTrack = rtpStream.getAudioTrack();
										        if (audioTrack != null)
													timeScale = audioTrack.getTimescale();
									        }
										}
										
									}
									initdata[pos] = 1;
									pos+=1;
									BufferUtils.intToByteArray(timeScale, initdata, pos, 4);
									pos+=4;
									BufferUtils.intToByteArray(channelId, initdata, pos, 4);
									pos+=4;								
								}
	
								if (audioCodec==7 || audioCodec==8)
									result = this.nativeSession.audioDecoderDecodeFirstFrame(this.nativeObj, initdata, 0, initdata.length);
								else
									result = this.nativeSession.audioDecoderDecodeFirstFrame(this.nativeObj, packetData, inoffset, packetSize-inoffset);
								doNativeLogging();
								if (result != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 50 - -39) + result);
									return;
								}
								firstFrameDecoded = this.nativeSession.audioDecoderIsFirstFrameDecoded(this.nativeObj);
								// If the first frame is still not decoded, the packet is dropped
								// and the next packet tries again.
								if (firstFrameDecoded==0)
									return;
								
								TranscoderLongByReference sampleRateP = new TranscoderLongByReference();
								this.nativeSession.audioDecoderGetSampleRate(this.nativeObj, sampleRateP);
								doNativeLogging();
								int sampleRate = (int)sampleRateP.value;

								TranscoderLongByReference channelsP = new TranscoderLongByReference();
								this.nativeSession.audioDecoderGetChannels(this.nativeObj, channelsP);
								doNativeLogging();
								int channels = (int)channelsP.value;
								
								// Encoders get the decoder's output channels and rate before the
								// decoder buffers are allocated and the session records the
								// format.
								for(TranscoderWorkerAudioEncoder audioEncoder:audioEncoders)
									audioEncoder.initializeEncoder(channels, sampleRate);
								allocateDecoderBuffers(audioCodec, channels, sampleRate);
								
								this.sessionAudio.setDecoderAudioInfo(channels, sampleRate);
							}
								
							// The packet that just produced the first frame also goes through
							// regular frame decoding.
							if (firstFrameDecoded!=0)
							{
								if (isValidPacket(audioCodec, packetData, inoffset, packetSize-inoffset, absTimecode)) {
									// The frame slot is the stream count modulo the total frames;
									// count 13 with 8 frames gives slot 5.
									result = this.nativeSession.audioDecoderDecodeFrame(this.nativeObj, packetData, inoffset, packetSize-inoffset, absTimecode, mystreamcount % totalFrames);
								} else {
									if ((unsupportedFrameCount % 250) == 0) {
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 47 + 21)
												+ liveStreamTranscoder.getContextStr() + ""
												+ FLVUtils.audioCodecToString(audioCodec) + FileChunk.startsWith(933 / 135, "") + (unsupportedFrameCount+1));
									}
									unsupportedFrameCount++;
								}
								doNativeLogging();
								if (result != 0)
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 250 / 71) + result);
								else
								{
									synchronized (lock)
									{
										// Under the lock each non-pass-through encoder is queued a
										// frame marker for this count, and the session records how
										// many encoders must report the frame done.
										this.sessionAudio.incDecoderSentFrames();	
										int encoderCount = 0;
										for(TranscoderWorkerAudioEncoder audioEncoder:audioEncoders)
										{
											if (!audioEncoder.isPassThrough())
											{
												encoderCount++;
												TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
												decodedFrame.decoderNextFrame = mystreamcount;
												audioEncoder.addEncoderFrame(decodedFrame);
											}
										}
										if (encoderCount>0)
											this.sessionAudio.addEncoderFrameCounter(mystreamcount, encoderCount);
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
			// Any failure is logged with its stack trace and this packet is lost; run then carries
			// on with the next packet.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace("", -41 - -5) + e.toString());
			e.printStackTrace();
		}		
	}
}
