/*
 * Wraps one AMF media packet with its timecodes, codec flags and encryption info, or groups
 * several holders under one. The packet constructor takes its size and duration from the packet
 * unless it is codec config. addHolder turns a holder into a group: it copies the first child's
 * packet and timecodes, and it grows dataLen, packetCount and duration as more children arrive.
 * getFirstPacket and getLastPacket recurse through nested groups down to a real packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder {

	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	/**
	 * Stays null until addHolder runs, and isGroup depends on that. The list is created just
	 * before its first add, so a group always has at least one child.
	 */
	private List<DvrPacketHolder> holders = null;
	/**
	 * A value of -1 marks a timecode that has not been set.
	 */
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	/**
	 * Counts only the non-codec-config children added through addHolder. The packet constructor
	 * never increments it.
	 */
	private int packetCount = 0;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();

	public DvrPacketHolder()
	{}

	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long packetTimecode, long packetTimecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;
		// Codec config packets add no data length and leave duration at 0. For any other packet,
		// duration is the packet's own timecode cast to int.
		if(packet!=null && !codecConfig)
		{
			dataLen+=computePacketSize(packet);
			duration = (int)packet.getTimecode();
		}
	}

	// audio packets with codec id 10 get 5 extra bytes
	private final int computePacketSize(AMFPacket packet) {
		int sz=packet.getSize();
		// The codec is read only for type-8 packets, so every other type keeps its plain size. For
		// example, a 200-byte type-8 packet with codec 10 counts as 205.
		if(packet.getType()==8) {
			if(FLVUtils.getAudioCodec(packet)==10) {
				sz=sz+5;
			}
		}
		return sz;
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setPacketTimecode(long timecode)
	{
		this.packetTimecode = timecode;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public void setPacketTimecode90(long timecode)
	{
		this.packetTimecode90 = timecode;
	}

	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}

	public void setUtcTimecode(long utcTimecode)
	{
		this.utcTimecode = utcTimecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	public void addHolder(DvrPacketHolder holder)
	{
		if(holders==null)
			holders = new ArrayList<DvrPacketHolder>();

		holders.add(holder);
		// Codec config children are still stored, but they add nothing to packetCount or dataLen.
		if(!holder.isCodecConfig())
		{
			packetCount++;
			dataLen+=computePacketSize(holder.getPacket());
		}
		// The first child supplies the packet, both timecodes and the metadata packet. Any values
		// given to the group before that are overwritten, while codec, type and key are left as
		// they were.
		if(holders.size()==1)
		{
			this.packet = holder.packet;
			this.packetTimecode = holder.packetTimecode;
			this.packetTimecode90 = holder.packetTimecode90;
			this.metaDataPacket = holder.metaDataPacket;
		}
		else if(holders.size()>1)
		{
			// Duration runs from the first child's timecode to the end of the newest child. With a
			// first child at 1000 and a new child at 1040 lasting 20, the duration becomes 60. A
			// group with only one child keeps its earlier duration.
			duration = (int) (holder.packetTimecode - this.packetTimecode + holder.duration);
		}
	}

	public boolean isGroup()
	{
		return holders != null;
	}

	public List<DvrPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public int getDuration()
	{
		return duration;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}

	public static AMFPacket getLastPacket(DvrPacketHolder holder)
	{
		if(holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			// Follows the last child of each nested group until it reaches a holder that is not a
			// group.
			return getLastPacket(holders.get(holders.size()-1));
		}
		else
		{
			return holder.getPacket();
		}
	}

	public static AMFPacket getFirstPacket(DvrPacketHolder holder)
	{
		if(holder.isGroup())
		{
			return getFirstPacket(holder.getHolders().get(0));
		}
		else
		{
			return holder.getPacket();
		}
	}

	public void addEncryption(IDvrEncryptionInfo encryption)
	{
		if(encryptions==null)
			encryptions = new DvrEncryptionInfoHolder();

		encryptions.addEncryption(encryption);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encryptionList)
	{
		if(encryptions==null)
			encryptions = new DvrEncryptionInfoHolder();

		encryptions.addEncryptions(encryptionList);
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	@Override
	public String toString()
	{
		String flags = String.format(FileChunk.startsWith(53 * 27,""), key ? FileChunk.startsWith(58 - 17,"") : "", codecConfig ? Base64.replace("", 260 / 46) : "");
		String typ = type==8 ? "" : type==9 ? "" : "";

		return String.format(FileChunk.startsWith(17 * 19,""),typ,packetTimecode,utcTimecode,duration,flags, codec, packetCount, dataLen, encryptions.size(), packet);
	}
}
