/*
 * Holds one rendition of a stream name group: the destination name, audio and video flags, and a
 * MediaListRendition filled in as transcoding details become known. The codec getters resolve a
 * destination's configured codec and use the session's source codec when that value is -1; the
 * group relies on them to validate members. checkRediness copies bitrate, codec strings and frame
 * size into the rendition. It reports what is still missing in a shared readiness object and stops
 * once nothing is missing.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember
{
	/**
	 * addMember replaces this with the owning group's lock.
	 */
	protected Object lock = new Object();
	protected String name = "";
	protected MediaListRendition mediaListRendition = new MediaListRendition();
	/**
	 * The group clears these flags when the destination disables a track; a false flag makes the
	 * codec getter return -1 and makes checkRediness skip that track.
	 */
	protected boolean isVideo = true;
	protected boolean isAudio = true;
	/**
	 * Set once nothing is missing; after that checkRediness returns at once and leaves the
	 * rendition alone.
	 */
	protected boolean isAllReady = false;
	
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * Returns -1 when audio is off, when either destination lookup by name fails, or when there is
	 * no audio section; a configured -1 becomes the session's source audio codec, which may itself
	 * be -1.
	 */
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
    {
		int audioCodec = -1;
    	if (isAudio)
    	{
        	TranscoderStreamDestination dst = transcodingStream.getDestination(name);
        	
        	TranscoderSession session = liveStreamTranscoder.getTranscodingSession();
        	TranscoderSessionDestination sessDst = session.getSessionDestination(name);
    	
        	if (dst != null && sessDst != null)
        	{
	        	TranscoderStreamDestinationAudio dstAudio = dst.getAudio();
	        	
	        	if (dstAudio != null)
	        	{
	        		audioCodec = dstAudio.getCodec();
	        		if (audioCodec == -1)
	        			audioCodec = session.getSourceAudioCodec();
	        	}
        	}
    	}
    	return audioCodec;
    }

	/**
	 * Resolves video the same way: for example, a destination video codec of -1 yields
	 * session.getSourceVideoCodec().
	 */
	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
    {
		int videoCodec = -1;
    	if (isVideo)
    	{
        	TranscoderStreamDestination dst = transcodingStream.getDestination(name);
        	
        	TranscoderSession session = liveStreamTranscoder.getTranscodingSession();
        	TranscoderSessionDestination sessDst = session.getSessionDestination(name);

        	if (dst != null && sessDst != null)
        	{
        		TranscoderStreamDestinationVideo dstVideo = dst.getVideo();

	        	if (dstVideo != null)
	        	{
	    			videoCodec = dstVideo.getCodec();
	    			if (videoCodec == -1)
	    				videoCodec = session.getSourceVideoCodec();
	        	}
        	}
    	}
    	return videoCodec;
    }	

	/**
	 * Each track takes one of three paths. A codec of -1 takes its bitrate and codec from the
	 * source. AAC/H264 (or 9/8) takes its bitrate from the destination and its codec info from the
	 * session encoder for this name. Any other codec builds a codec string from the id alone.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		synchronized(lock)
		{
			if (isAllReady)
				return;
		}
		
    	TranscoderStreamDestination dst = transcodingStream.getDestination(name);
    	boolean isMissingBitrate = false;
    	boolean isMissingAudioCodec = false;
    	boolean isMissingVideoCodec = false;
    	boolean isMissingSize = false;
    	
    	TranscoderSession session = liveStreamTranscoder.getTranscodingSession();
    	TranscoderSessionDestination sessDst = session.getSessionDestination(name);
    	// If either lookup fails, nothing is recorded and isAllReady stays false, so the next call
    	// tries again.
    	if (dst != null && sessDst != null)
    	{
	    	// The rendition name is the destination's stream extension followed by its stream
	    	// name.
	    	String streamName = sessDst.getDstStreamExt() + "" + sessDst.getDstStreamName();
	    	mediaListRendition.setName(streamName);
	    	
	    	if (dst.isEnable() && isAudio)
	    	{
		    	TranscoderStreamDestinationAudio dstAudio = dst.getAudio();
		    	if (dstAudio != null)
		    	{
		    		int audioCodec = dstAudio.getCodec();
		    		if (audioCodec == -1)
		    		{
		        		// The source bitrate is cast to int and counts as missing until the
		        		// session has it.
		        		if (session.isSourceAudioBitrateAvailable())
		        		{
		    				mediaListRendition.setBitrateAudio((int)session.getSourceAudioBitrate());
		        		}
		        		else
		        			isMissingBitrate = true;
		        		
	        			audioCodec = session.getSourceAudioCodec();
		        		if (audioCodec != -1)
		        		{
		        			if (audioCodec == FLVUtils.CODEC_AUDIO_AAC)
		        			{
		        				MediaCodecInfoAudio info = session.getSessionAudio().getCodecInfo();
		        				if (info != null)
		        					mediaListRendition.setAudioCodecId(info.toCodecsStr());
		        				else
		        				{
		        					isMissingAudioCodec = true;
		        				}
		        			}
		        			else if (audioCodec == 2)
		        			{
		        				MediaCodecInfoAudio info = session.getSessionAudio().getCodecInfo();
		        				if (info != null)
		        					mediaListRendition.setAudioCodecId(info.toCodecsStr());
		        				else
		        				{
		        					isMissingAudioCodec = true;
		        				}
		        			}
		        			else
		        			{
		        				// Other source codecs need no session data; a codec string built
		        				// from the id alone is enough.
		        				MediaCodecInfoAudio info = new MediaCodecInfoAudio();
		        				info.setCodecId(audioCodec);
	        					mediaListRendition.setAudioCodecId(info.toCodecsStr());
		        			}
		        		}
		        		else
		        			isMissingAudioCodec = true;
		    		}
		    		else if (audioCodec == FLVUtils.CODEC_AUDIO_AAC || audioCodec == 9)
		    		{
		        		int bitRate = dstAudio.getBitrate();
		        		// A bitrate of zero or less counts as not yet known.
		        		if (bitRate > 0)
		        			mediaListRendition.setBitrateAudio(bitRate);
		        		else
		        			isMissingBitrate = true;
		
		        		MediaCodecInfoAudio m = null;
		        		
		        		// Codec info comes from this member's own encoder, looked up by name, and
		        		// counts as missing until that encoder exists.
		        		TranscoderSessionAudioEncode encode = session.getSessionAudio().getEncode(name);
		        		if (encode != null)
		        			m = encode.getCodecInfo();
		        		
		        		if (m != null)
		        			mediaListRendition.setAudioCodecId(m.toCodecsStr());
		        		else
		        			isMissingAudioCodec = true;
		    		}
		        	else
		    		{
		        		int bitRate = dstAudio.getBitrate();
		        		if (bitRate > 0)
		        			mediaListRendition.setBitrateAudio(bitRate);
		        		else
		        			isMissingBitrate = true;
		
		        		MediaCodecInfoAudio info = new MediaCodecInfoAudio();
				        info.setCodecId(audioCodec);
	        			mediaListRendition.setAudioCodecId(info.toCodecsStr());
		    		}
		    	}
	    	}
	    	
	    	if (dst.isEnable() && isVideo)
	    	{
				TranscoderStreamDestinationVideo dstVideo = dst.getVideo();
					
				// With video on but no video section, bitrate, codec and size are all marked
				// missing, so the member stays unready while this holds.
				if (dstVideo == null)
				{
					isMissingBitrate = true;
					isMissingVideoCodec = true;
					isMissingSize = true;
				}
				else
				{
					int videoCodec = dstVideo.getCodec();
					if (videoCodec == -1)
					{
		            	if (session.isSourceVideoBitrateAvailable())
		            	{
		            		mediaListRendition.setBitrateVideo((int)session.getSourceVideoBitrate());
		            	}
		            	else
		            		isMissingBitrate = true;
		        		
	        			videoCodec = session.getSourceVideoCodec();
		        		if (videoCodec != -1)
		        		{
		        			if (videoCodec == FLVUtils.CODEC_VIDEO_H264)
		        			{
		        				MediaCodecInfoVideo info = session.getSessionVideo().getCodecInfo();
		        				if (info != null)
		        				{
		        					mediaListRendition.setVideoCodecId(info.toCodecsStr());
		        			    	// Frame size is set only on H.264 paths, from the display
		        			    	// width and height.
		        			    	mediaListRendition.setSize(info.getDisplayWidth(), info.getDisplayHeight());
		        				}
		        				else
		        				{
		        					isMissingVideoCodec = true;
		        					isMissingSize = true;
		        				}
		        			}
		        			else
		        			{
		        				// No size is set here, and none is reported missing.
		        				MediaCodecInfoVideo info = new MediaCodecInfoVideo();
		        				info.setCodecId(videoCodec);
	        					mediaListRendition.setVideoCodecId(info.toCodecsStr());
		        			}
		        		}
		        		else
		        		{
		        			isMissingVideoCodec = true;
		        			isMissingSize = true;
		        		}
					}
					else if (videoCodec == FLVUtils.CODEC_VIDEO_H264 || videoCodec == 8)
					{
						int videoBitrate = dstVideo.getBitrate();
						if (videoBitrate > 0)
							mediaListRendition.setBitrateVideo(videoBitrate);
						else
							isMissingBitrate = true;
						
						MediaCodecInfoVideo m = null;
						TranscoderSessionVideoEncode encode = session.getSessionVideo().getEncode(name);
						if (encode != null)
							m = encode.getCodecInfo();
						
						if (m != null)
						{
							mediaListRendition.setVideoCodecId(m.toCodecsStr());
							mediaListRendition.setSize(m.getDisplayWidth(), m.getDisplayHeight());
						}
						else
						{
							isMissingVideoCodec = true;
							isMissingSize = true;
						}
					}
					else
					{
						int videoBitrate = dstVideo.getBitrate();
						if (videoBitrate > 0)
							mediaListRendition.setBitrateVideo(videoBitrate);
						else
							isMissingBitrate = true;
						
						MediaCodecInfoVideo info = new MediaCodecInfoVideo();
						info.setCodecId(videoCodec);
						mediaListRendition.setVideoCodecId(info.toCodecsStr());
					}
				}
	    	}
	    	
	    	// These only ever set flags to true, so the shared object keeps every gap that any
	    	// member reports.
	    	if (isMissingBitrate)
	    		rediness.bitrateMissing = true;
	    	if (isMissingAudioCodec)
	    		rediness.audioCodecIdMissing = true;
	    	if (isMissingVideoCodec)
	    		rediness.videoCodecIdMissing = true;
	    	if (isMissingSize)
	    		rediness.sizeMissing = true;
	    	
	    	synchronized(lock)
	    	{
	        	// A disabled track raises no flags, so, for example, an audio-only member becomes
	        	// ready once its audio bitrate and codec id are known.
	        	if (!isMissingBitrate && !isMissingAudioCodec && !isMissingVideoCodec && !isMissingSize)
	        	{
	        		isAllReady = true;
	        	}
	    	}
    	}
	}
	/**
	 * Swaps every literal occurrence of a fixed placeholder in the name for postfix.
	 */
	public String getName(String postfix)
	{
		String name = getName();
		
		if (name == null)
			name = FileChunk.startsWith(174 / 45, "") + this.name;
		
		return name.replace(Base64.replace("", 49 * 47), postfix);
	}
	
	public String getName()
	{
		synchronized(lock) { return name; }
	}

	public void setName(String name)
	{
		synchronized(lock) { this.name = name; }
	}
	
	/**
	 * Returns the live instance, not a copy; the group adds and removes this same object in its
	 * segment.
	 */
	public MediaListRendition getMediaListRendition()
	{
		synchronized(lock)
		{
			return mediaListRendition;
		}
	}
}
