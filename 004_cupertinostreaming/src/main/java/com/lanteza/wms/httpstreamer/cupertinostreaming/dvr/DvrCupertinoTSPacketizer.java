/*
 * Turns media packets into MPEG-TS or raw audio blocks and appends them to a chunk, counting
 * audio, video and key frames as it goes. Call init first to set the target chunk and write the
 * chunk header, then addToChunk for each packet; the encryptor should be set before init so the
 * header's encryption flag matches. Each converted block is held back in currentHolder until the
 * next one arrives, so the chunk encryptor can be told which block is last. Calling
 * replaceHolder(null, true) flushes that final pending block.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.List;

public class DvrCupertinoTSPacketizer
{
	private static final Class<DvrCupertinoTSPacketizer> logClass = DvrCupertinoTSPacketizer.class;
	private static final Object logLabel = Base64.replace("",29*45);

	/**
	 * Does the actual TS and audio conversion and keeps the continuity counters that createHeader
	 * may reset.
	 */
	private CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
	private ICupertinoEncryptor encryptor;
	
	/**
	 * Block waiting to be written; it is written only when a newer block or the end of the chunk
	 * arrives.
	 */
	private CupertinoTSHolder currentHolder = null;
	private LiveStreamPacketizerCupertinoChunk chunk;
	private DvrPlayerAdapterContextCupertino context;
	private int mode,chunkSequence,audioTrackId;
	private MediaCodecInfoVideo videoInfo;
	private MediaCodecInfoAudio audioInfo;
	
	public DvrCupertinoTSPacketizer() {
		
	}
	
	public void init(LiveStreamPacketizerCupertinoChunk chunk,DvrPlayerAdapterContextCupertino context,int mode,int chunkSequence,MediaCodecInfoVideo videoInfo,int audioTrackId,MediaCodecInfoAudio audioInfo,long timecode) {
		this.chunk = chunk;
		this.context = context;
		this.mode = mode;
		this.chunkSequence = chunkSequence;
		this.videoInfo = videoInfo;
		this.audioTrackId = audioTrackId;
		this.audioInfo = audioInfo;
		// The header is built before any packet, so it becomes the first block of the chunk.
		byte[] header = createHeader(this.context,this.mode,this.chunkSequence,this.videoInfo, this.audioTrackId, this.audioInfo,timecode);
		
		if (header != null)
			replaceHolder(new CupertinoTSHolder(18,-1,header,0,header.length,timecode,timecode * 90L),false);
	}
	
	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
		// A sample encryptor works inside the packetizer, while any other encryptor is applied to
		// whole blocks in replaceHolder when isChunkEncryptor is true.
		if (encryptor.isSampleEncryptor())
			packetizer.setEncryptor(encryptor);
		else
			packetizer.setEncryptor(null);
	}

	/**
	 * Static, so the limit of 8 logged encryption failures is shared by every instance.
	 */
	private static int errorCount = 0;
	
	/**
	 * The mode argument chooses the audio output: 2 gives MP3, 3 AAC, 4 AC3, and any other value
	 * TS.
	 */
	public void addToChunk(CupertinoPacketHolder packet,int mode)
	{
		if (packet == null || packetizer == null)
			return;
		
		if (packet.getType() == 8)
		{
			byte[] bytes = null;
			
			if (mode == 2)
			{
				bytes = packetizer.audioPacketsToMP3(packet.getHolders());
			}
			else if (mode == 3)
			{
				bytes = packetizer.audioPacketsToAAC(packet.getHolders());
			}
			else if (mode == 4)
			{
				bytes = packetizer.audioPacketsToAC3(packet.getHolders());
			}
			else
			{
				List packets = packet.getHolders();
				bytes = packetizer.audioPacketsToTS(packets);
			}
			
			CupertinoTSHolder tsHolder = null; 
			// If conversion yields nothing, the holder stays null and replaceHolder ignores it,
			// leaving the pending block in place.
			if (bytes != null)
			{
				tsHolder = new CupertinoTSHolder(8,packet.getCodec(),bytes,0,bytes.length,packet.getTimecode(),packet.getTimecode90());
				tsHolder.setDataLen(packet.getDataLen());
			}		
			replaceHolder(tsHolder,false);
		}
		else if (packet.getType() == 9)
		{
			if (packet.isCodecConfig())
			{
				// Codec config only primes the packetizer and adds no block to the chunk.
				packetizer.videoCodecConfigIngest(packet.getPacket());
			}
			else
			{
				byte[] bytes = packetizer.videoPacketToTS(packet);
				CupertinoTSHolder tsHolder = null; 
				if (bytes != null)
				{
					tsHolder = new CupertinoTSHolder(9,packet.getCodec(),bytes,0,bytes.length,packet.getTimecode(),packet.getTimecode90());
					tsHolder.setDataLen(packet.getDataLen());
					tsHolder.setKey(packet.isKey());
				}				
				replaceHolder(tsHolder,false);
			}
		}
		else if (packet.getType() == 18)
		{	
		}
	}

	/**
	 * Mode 1 yields a TS header, modes 2 to 4 an ID3 tag header, and any other mode null, in which
	 * case init adds no header.
	 */
	private final byte[] createHeader(DvrPlayerAdapterContextCupertino context,int mode,int chunkSequence,MediaCodecInfoVideo videoInfo,int audioID,MediaCodecInfoAudio audioInfo,long timecode)
	{
		byte[] header = null;
		boolean isEncrypted = encryptor != null && encryptor.isSampleEncryptor();
		
		if (mode == 1)
		{
			if (context != null)
			{
				if (context.onChunkStartResetCounter)
					packetizer.resetCounters();
			}
			header = packetizer.getTSHeader(chunkSequence,videoInfo, audioID, audioInfo, isEncrypted);
		}
		else if (mode == 3 || mode == 2 || mode == 4)
		{
			header = CupertinoTSPacketizer.getAudioID3TagHeader(timecode * 90L, audioID, audioInfo, isEncrypted);
		}
		return header;
	}
	
	// Keeps one holder pending so the chunk encryptor knows when it gets the final block
	final void replaceHolder(CupertinoTSHolder newHolder,boolean endOfChunk)
	{
		// A null holder with endOfChunk true still passes, so the last pending block is written
		// and currentHolder ends up null.
		if (newHolder == null && !endOfChunk)
			return;
		if (currentHolder != null)
		{
			if (encryptor != null && encryptor.isChunkEncryptor())
			{
				byte[] bytes = currentHolder.getBlock();
				int offset = currentHolder.getOffset();
				int len = currentHolder.getLen();
				
				byte[] encryptedBytes = null;
				try
				{
					// endOfChunk is passed along so the encryptor knows this is the final block of
					// the chunk.
					encryptedBytes = encryptor.encryptChunk(bytes, offset, len,endOfChunk);
				}
				catch (Exception e)
				{
					if (errorCount < 8)
					{
						WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.startsWith(100-89,""),logLabel,offset,len,e.getMessage()),e);
						errorCount++;
						e.printStackTrace();
					}
				}
				
				if (encryptedBytes != null)
				{
					// The encrypted bytes replace the block, with offset reset to 0 and length set
					// to the new size.
					currentHolder.setBlock(encryptedBytes);
					currentHolder.setOffset(0);
					currentHolder.setLen(encryptedBytes.length);
				}
			}
			addHolderToChunk(currentHolder);
			currentHolder = null;
		}
		currentHolder = newHolder;
	}

	private final void addHolderToChunk(CupertinoTSHolder holder)
	{
		if (chunk == null || holder == null)
			return;

		byte[] block = holder.getBlock();
		// Header holders and other types add their bytes without changing any count.
		switch(holder.getType())
		{
			case 8:
				chunk.incAudioCount();
				break;

			case 9:
				chunk.incVideoCount();
				if (holder.isKey())
					chunk.incVideoKeyCount();
				break;				
		}
		
		int offset = holder.getOffset();
		int len = holder.getLen();
		chunk.addBlock(block,offset,len);
		// The data size grows by the holder's data length, which is separate from the block length
		// added above.
		chunk.incDataSize(holder.getDataLen());
	}

	
}
