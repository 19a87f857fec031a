/*
 * Collects one output chunk as an ordered list of byte blocks, keeping a running byte total in
 * size, along with timing, encryption and per-media counters that callers set while filling it.
 * addBlock appends a block and insertBlock places one at a given index, and both add its length to
 * size. addRTMPHeader and addRTMPFooter frame a payload with an 11-byte header and a 4-byte
 * trailing length. addMDATHeader prepends an 8-byte header whose length field is size+8, so it
 * only covers the blocks that were added before it is called. dataSize is tracked separately
 * through setDataSize and incDataSize, and the block methods never change it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int							chunkIndex = 0;
	private List<LiveStreamingSanJoseBlock>	blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * Sum of the lengths passed to addBlock and insertBlock. setSize and setBlockList can change
	 * it or the list on their own, and then the two no longer match.
	 */
	private int							size = 0;
	private int							dataSize = 0;
	/**
	 * Stays at -1 until a caller sets a start timecode.
	 */
	private long						startTimecode = -1;
	private long						duration = 0;
	private boolean						cacheable = false;
	private String						encUrl = "";
	private byte[]						encRepeaterBytes = null;
	private boolean						writePAT = true;
	private int							audioCount = 0;
	private int							videoCount = 0;
	private int							videoKeyCount = 0;
	
	private int							streamMode = 1;
	private MediaCodecInfoAudio			codecInfoAudio = null;
	private MediaCodecInfoVideo			codecInfoVideo = null;
	
	private SanJoseTSHolder 					metaDataHolder = null;
	
	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}
	
	public int getChunkIndex()
	{
		return chunkIndex;
	}
	
	public void addBlock(byte b[], int offset, int length)
	{
		blockList.add(new LiveStreamingSanJoseBlock(b, offset, length));
		size+=length;
	}
	
	/**
	 * The index follows List.add(int, E): 0 puts the block first, and any index outside
	 * 0..getBlockCount() throws IndexOutOfBoundsException before size changes.
	 */
	public void insertBlock(int index, byte b[], int offset, int length)
	{
		blockList.add(index, new LiveStreamingSanJoseBlock(b, offset, length));
		size+=length;
	}
	
	public int getSize()
	{
		return size;
	}

	/**
	 * Overrides the running total. addMDATHeader writes this value plus 8 into its header.
	 */
	public void setSize(int size)
	{
		this.size = size;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	/**
	 * Replaces the list without recomputing size.
	 */
	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
	}
	
	public boolean isCacheable()
	{
		return cacheable;
	}
	
	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}
	
	public int getBlockCount()
	{
		return blockList.size();
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}
	
	public void incDataSize(int size)
	{
		dataSize += size;
	}

	public boolean isWritePAT()
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}
	
	public void incAudioCount()
	{
		audioCount++;
	}
	
	public void incVideoCount()
	{
		videoCount++;
	}
	
	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}
	
	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}
	
	/**
	 * Writes an 11-byte header: one type byte, then size as 24 bits high byte first, then the
	 * timestamp's low 24 bits high byte first followed by bits 24-31, then a 3-byte zero stream
	 * id. For example, timestamp 0x01020304 is written as 02 03 04 01. Bits of size above 24 are
	 * dropped.
	 */
	public void addRTMPHeader(int type, int size, long timestamp)
	{
		byte[] b = new byte[11];
		int index = 0;
		
		b[index++]=(byte)(type);							// message type
		
		b[index+0]=(byte)(0xFF&(size>>16));					// size
		b[index+1]=(byte)(0xFF&(size>>8));
		b[index+2]=(byte)(0xFF&(size));
		index+=3;
		
		b[index+0]=(byte)(0xFF&(timestamp>>16));			// timestamp
		b[index+1]=(byte)(0xFF&(timestamp>>8));
		b[index+2]=(byte)(0xFF&(timestamp));
		b[index+3]=(byte)(0xFF&(timestamp>>24));
		index+=4;

		b[index+0]=(byte)(0);								// streamid
		b[index+1]=(byte)(0);
		b[index+2]=(byte)(0);
		index+=3;
		
		addBlock(b, 0, b.length);
	}

	public void addRTMPFooter(int size)
	{
		byte[] b = new byte[4];
		int index = 0;

		// The trailing length counts the 11-byte header plus the payload. For example, a size of
		// 100 gives 111, written as 00 00 00 6F.
		int v = 11+size;
		
		b[index+0]=(byte)(0xFF&(v>>24));			// length
		b[index+1]=(byte)(0xFF&(v>>16));
		b[index+2]=(byte)(0xFF&(v>>8));
		b[index+3]=(byte)(0xFF&(v));
		
		addBlock(b, 0, b.length);
	}
	
	/**
	 * Must run after every other block is added. The header goes in at index 0, and insertBlock
	 * then adds its 8 bytes to size, so size again equals the sum of all blocks.
	 */
	public void addMDATHeader()
	{
		byte[] b = new byte[8];
		int index = 0;

		// The length covers the header and all existing blocks. For example, 1000 bytes of blocks
		// gives 1008.
		BufferUtils.intToByteArray(size+8, b, index, 4);
		byte[] mb = Base64.replace("", 963 / 175).getBytes();
		// Copies exactly four bytes of the string after the length. arraycopy throws if the string
		// yields fewer than four.
		System.arraycopy(mb, 0, b, 4, 4);
		insertBlock(0, b, 0, b.length);
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}
}
