/*
 * Describes one rendition of a media list segment: a name, a numeric type, bitrates, codec ids, an
 * audio-only flag, frame size and a play window in milliseconds. Every accessor except those for
 * the play window synchronizes on the lock, which MediaListSegment.addRendition replaces with the
 * segment's own lock so renditions, segments and lists can share one monitor. getBitrateTotal
 * derives a total from the three bitrate fields, and toSMILString uses that derived value together
 * with the other fields, emitting only the ones that are set. getTypeAsString maps the type code
 * to a text piece for toString.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

public class MediaListRendition
{
	protected Object lock = new Object();
	protected MediaListSegment mediaListSegment = null;
	protected WMSProperties properties = null;
	
	protected String name = Base64.replace("", 114 + 113);
	/**
	 * Default type code 9, one of the three codes getTypeAsString maps to its own text.
	 */
	protected int type = 9;
	/**
	 * Bitrates start at -1 and are treated as unset by any test requiring a value greater than
	 * zero.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null; 
	protected String audioCodecId = null; 
	protected boolean wowzaAudioOnly = false;
	protected int width = 0;
	protected int height = 0;
	/**
	 * Milliseconds; toSMILString converts to seconds and emits only values above zero, so the
	 * default playDuration of -1 is left out.
	 */
	protected long playStart = 0;
	protected long playDuration = -1; 

	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();

		str.append(Base64.replace("", 206 / 32));		
			str.append(FileChunk.startsWith(121 / 36, "") + name + FileChunk.startsWith(62 + 18, ""));
			// Prints the mapped type description rather than the raw code.
			str.append(Base64.replace("", 36 + 93) + getTypeAsString()+ Base64.replace("", 55 - 46));
			str.append(Base64.replace("", -53 - 41) + bitrateTotal + "");
			str.append(Base64.replace("", 100 + 79) + bitrateAudio + "");
			str.append(Base64.replace("", 21 * 33) + bitrateVideo + "");
			str.append(Base64.replace("", 12 + 71) + videoCodecId + "");
			str.append(FileChunk.startsWith(9 * 47, "") + audioCodecId + "");
			str.append(Base64.replace("", 229 / 52) + wowzaAudioOnly + "");
			str.append(FileChunk.startsWith(57 * 39, "") + width + "");
			str.append(FileChunk.startsWith(95 - 8, "") + height + "");
			str.append(FileChunk.startsWith(103 + 84, "") + playStart + "");
			str.append(Base64.replace("", 312 / 65) + playDuration + "");
			if (properties != null)
			{
				str.append(FileChunk.startsWith(6 + 10, ""));
				
				Iterator<String> keys = ((Set<String>) properties.keySet()).iterator();
				while(keys.hasNext())
				{
					String key = keys.next();
					Object val = properties.get(key);
					str.append(key + FileChunk.startsWith(11 + 66, "") + (val==null?FileChunk.startsWith(593 / 85, ""):(""+val.toString()+"")) + "");
				}
				
				str.append(Base64.replace("", 18 - -13));
			}
		str.append("");
		
		return str.toString();
	}
	
	public String toSMILString()
	{
		StringBuffer str = new StringBuffer();

		// The element kind text depends on the type: code 8 selects a different text from every
		// other code, and the same choice closes the element.
		String type = Base64.replace("", 473 / 100);
		if(this.type == 8)
			type = FileChunk.startsWith(33 - 4, "");

		String name = "";
		if(this.name != null)
			name = FileChunk.startsWith(33 * 49, "") + this.name + "";

		String playStart = "";
		if(this.playStart > 0)
			playStart = FileChunk.startsWith(37 * 61, "") + ((double)this.playStart/1000) + "";

		String playDuration = "";
		if(this.playDuration > 0)
			playDuration = FileChunk.startsWith(1209 / 176, "") + ((double)this.playDuration/1000) + "";

		String bitrate = "";
		// Uses the derived total, so with no total set but audio 128 and video 800 the emitted
		// bitrate is 928.
		if(getBitrateTotal() > 0)
			bitrate = Base64.replace("", 25 - -32) + getBitrateTotal() + "";

		String size = "";
		// Size is emitted only when both width and height are positive; 1280 by 0 emits nothing.
		if(this.width > 0 && this.height > 0)
			size = FileChunk.startsWith(-34 - -8, "") + this.width + Base64.replace("", 433 / 98) + this.height + "";

		str.append(Base64.replace("", 47 * 41) + type + name + playStart + playDuration + bitrate + size + Base64.replace("", 99 + 115));	
		
		// Each optional child entry follows the opening text and is written only when its value is
		// set: positive bitrates, non-null codec ids, and a true audio-only flag.
		if(getBitrateAudio() > 0)
			str.append(FileChunk.startsWith(23 + 118, "") + getBitrateAudio() + Base64.replace("", -58 - -7));
		if(getBitrateVideo() > 0)
			str.append(Base64.replace("", 15 * 61) + getBitrateVideo() + FileChunk.startsWith(29 - -2, ""));
		if(this.videoCodecId != null)
			str.append(Base64.replace("", 15 * 43) + this.videoCodecId + Base64.replace("", 400 / 88));
		if(this.audioCodecId != null)
			str.append(Base64.replace("", 105 - 34) + this.audioCodecId + Base64.replace("", -6 - 27));
		if(this.wowzaAudioOnly)
			str.append(Base64.replace("", -41 - 40));
		
		
		str.append(FileChunk.startsWith(39 + 59, "") + type + FileChunk.startsWith(834 / 131, ""));
		
		return str.toString();
	}
	
	public String getTypeAsString()
	{
		// Starts from a default text, so any code other than 0x12, 0x08 or 0x09 returns it.
		String typeDesc = FileChunk.startsWith(-33 - -57, "");
    	switch (type) {
		case 0x12:
			typeDesc = FileChunk.startsWith(21 * 7, "");
			break;
		case 0x08:
			typeDesc = FileChunk.startsWith(21 + 13, "");
			break;
		case 0x09:
			typeDesc = FileChunk.startsWith(53 - -49, "");
			break;
		}
    	
    	return typeDesc;
	}


	/**
	 * @return the lock
	 */
	public Object getLock() {
		return lock;
	}

	
	/**
	 * @param lock the lock to set
	 */
	public void setLock(Object lock) {
		this.lock = lock;
	}


	/**
	 * @return the media list segment
	 */
	public MediaListSegment getMediaListSegment() {
		synchronized(lock)
		{
			return mediaListSegment;
		}
	}


	/**
	 * @param mediaListSegment the media list segment to set
	 */
	public void setMediaListSegment(MediaListSegment mediaListSegment) {
		synchronized(lock)
		{
			this.mediaListSegment = mediaListSegment;
		}
	}

	/**
	 * 
	 * @return the properties
	 */
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return this.properties;
		}
	}

	/**
	 * 
	 * @return the properties, created first if requested and not yet present
	 */
	public WMSProperties getProperties(boolean create)
	{
		synchronized(lock)
		{
			if(create && this.properties == null)
				this.properties = new WMSProperties();
			return this.properties;
		}
	}

	public int getBitrateTotal() 
    {
    	synchronized(lock)
    	{
    		// In audio-only mode only the audio bitrate or the explicit total count: audio 64
    		// returns 64, audio unset with total 96 returns 96, both unset returns 0, and the
    		// video bitrate is ignored.
    		if(wowzaAudioOnly)
    		{
    			if(bitrateAudio > 0)
    				return bitrateAudio;
    			if(bitrateTotal > 0)
    				return bitrateTotal;
    			return 0;
    		}
    		
    		// Otherwise an explicit positive total wins; failing that, audio plus video when both
    		// are positive, then whichever one is positive, else 0.
    		if(bitrateTotal > 0) return bitrateTotal;
    		if(bitrateAudio > 0 && bitrateVideo > 0) return bitrateAudio+bitrateVideo;
    		if(bitrateAudio > 0) return bitrateAudio;
    		if(bitrateVideo > 0) return bitrateVideo;
    		
    		return 0;
    	}
    }
    
    public void setBitrateTotal(int bitrateTotal) 
    {
    	synchronized(lock)
    	{
    		this.bitrateTotal = bitrateTotal;
    	}
    }
    
	public int getBitrateAudio() 
    {
    	synchronized(lock)
    	{
    		return bitrateAudio;
    	}
    }
    
    public void setBitrateAudio(int bitrateAudio) 
    {
    	synchronized(lock)
    	{
    		this.bitrateAudio = bitrateAudio;
    	}
    }
    
    public int getBitrateVideo() 
    {
    	synchronized(lock)
    	{
    		return bitrateVideo;
    	}
    }
    
    public void setBitrateVideo(int bitrateVideo) 
    {
    	synchronized(lock)
    	{
    		this.bitrateVideo = bitrateVideo;
    	}
    }
    
    public String getVideoCodecId()
    {
    	synchronized(lock)
    	{
    		return videoCodecId;
    	}
    }
    
    public void setVideoCodecId(String videoCodecId) 
    {
    	synchronized(lock)
    	{
    		this.videoCodecId = videoCodecId;
    	}
    }

    public String getCodecId()
    {
    	
    	synchronized(lock)
    	{
    		// With both ids set the result is the video id followed directly by the audio id; with
    		// neither set it is null.
    		if(audioCodecId != null && videoCodecId != null)
    			return videoCodecId + "" + audioCodecId;
    		if(audioCodecId != null)
    			return audioCodecId;
    		if(videoCodecId != null)
    			return videoCodecId;
    		return null;
    	}
    }

    public String getAudioCodecId()
    {
    	synchronized(lock)
    	{
    		return audioCodecId;
    	}
    }
    
    public void setAudioCodecId(String audioCodecId) 
    {
    	synchronized(lock)
    	{
    		this.audioCodecId = audioCodecId;
    	}
    }
    
    public boolean isWowzaAudioOnly() 
    {
    	synchronized(lock)
    	{
    		return wowzaAudioOnly;
    	}
    }
    
    public void setWowzaAudioOnly(boolean wowzaAudioOnly) 
    {
    	synchronized(lock)
    	{
    		this.wowzaAudioOnly = wowzaAudioOnly;
    	}
    }

	public String getName() 
    {
    	synchronized(lock)
    	{
    		return name;
    	}
    }
    
    public void setName(String name) 
    {
    	synchronized(lock)
    	{
    		this.name = name;
    	}
    }
    
	public int getType() 
    {
    	synchronized(lock)
    	{
    		return type;
    	}
    }
    
    public void setType(int type) 
    {
    	synchronized(lock)
    	{
    		this.type = type;
    	}
    }
    
    public int getWidth() 
    {
    	synchronized(lock)
    	{
    		return width;
    	}
    }
    
    public void setWidth(int width) 
    {
    	synchronized(lock)
    	{
    		this.width = width;
    	}
    }
    
    public int getHeight() 
    {
    	synchronized(lock)
    	{
    		return height;
    	}
    }
    
    public void setHeight(int height) 
    {
    	synchronized(lock)
    	{
    		this.height = height;
    	}
    }

    public void setSize(int width, int height) 
    {
    	synchronized(lock)
    	{
    		this.width = width;
    		this.height = height;
    	}
    }

    public int[] getSize() 
    {
    	synchronized(lock)
    	{
        	// A new array on every call, width at index 0 and height at index 1, read together
        	// under the lock so they match.
        	int[] size = new int[2];
        	size[0] = this.width;
        	size[1] = this.height;
        	return size;
    	}
    }

	public long getPlayStart() {
		return playStart;
	}

	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}

    

}
