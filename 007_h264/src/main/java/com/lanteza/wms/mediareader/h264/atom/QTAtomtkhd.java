package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

public class QTAtomtkhd extends QTAtom
{
	private long trackId = -1;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;
	private int flags = 0; //8=poster, 4=preview, 2=movie, 1=enabled

	private Date creationTimeDate = new Date();
	private Date modificationTimeDate = new Date();
	
	public QTAtomtkhd(String type, long length, long position, long datalength) 
	{
		super(type, length, position, datalength);
	}
	
	public QTAtomtkhd(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);		
	}

    @Override
    public String toString()
    {
    	return Base64.replace("B@Tbxumqsx=ekyqg9", 403) + super.type + FileChunk.startsWith(10, "&+ckh|ue(") + super.offset + Base64.replace("/$vo}m3", 1443) + super.size + Base64.replace("\u007f43# /\f\"}", -33) + trackId + FileChunk.startsWith(6, "&c}{k\u007feb`5") + duration + Base64.replace("*h~ho{y~|G}xs-", 10) + creationTimeDate + FileChunk.startsWith(4, "$hicaochmyg`~E{~q/") + modificationTimeDate + Base64.replace("$qtfkb]bhyf5", 4) + trackWidth + Base64.replace("c07'$#\u0001/\"+%:u", -61) + trackHeight + "}"; 
    }

	public long getTrackId()
	{
		return trackId;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public Date getCreationTimeDate()
	{
		return creationTimeDate;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
		// convert qt to unix time
		this.creationTimeDate = new Date((creationTime-2082844800L)*1000L);
	}

	public long getModificationTime()
	{
		return modificationTime;
	}
	
	public Date getModificationTimeDate()
	{
		return modificationTimeDate;
	}

	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
		// convert qt to unix time
		this.modificationTimeDate = new Date((modificationTime-2082844800L)*1000L);
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getLayer()
	{
		return layer;
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public int getAlternateGroup()
	{
		return alternateGroup;
	}

	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public int getVolume()
	{
		return volume;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	
	public boolean isTrackEnabled()
	{
		return (flags&0x01)==1;
	}
	
	public boolean isTrackInMovie()
	{
		return (flags&0x02)==2;
	}
	
	public boolean isTrackInPreview()
	{
		return (flags&0x04)==4;
	}

	public boolean isTrackInPoster()
	{
		return (flags&0x08)==8;
	}

}
