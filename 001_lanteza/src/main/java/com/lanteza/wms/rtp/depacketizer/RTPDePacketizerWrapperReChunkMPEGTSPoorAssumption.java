/*
 * Reorders and re-chunks incoming RTP payloads that carry MPEG-TS, so that the wrapped
 * depacketizer is handed 188-byte transport packets. handleRTPPacket queues each payload and does
 * nothing more until the queue is longer than queueThreshold. After that it releases one payload
 * per call. It either finds a payload that continues the expected sync offset and continuity
 * counter (isNext, getNextContinuity), or it tests the oldest payload with isStart. A TS packet
 * that is split across payloads is assembled in partialChunk from the tail of one payload and the
 * head of the next. Every other interface method delegates to the wrapped depacketizer, so
 * setDePacketizer must be called before any of them.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer depacketizer = null;
	private List<PacketHolder> pendingPackets = new ArrayList<PacketHolder>();
	/**
	 * Offset of the next expected sync byte in the next payload, plus its expected 4-bit
	 * continuity counter; null means no sequence is being followed, so the oldest queued payload
	 * is tried as a fresh start.
	 */
	private NextContinuity nextContinuity = null;
	/**
	 * Once the queue passes this size, each new payload releases at most one, so the queue settles
	 * at 41 entries and delivery lags arrival by that many payloads.
	 */
	private int queueThreshold = 40;
	/**
	 * A 188-byte buffer for a TS packet whose first bytes ended the previous forwarded payload;
	 * partialChunkRemaining counts the bytes still missing from its end.
	 */
	private byte[] partialChunk = null;
	private int partialChunkRemaining = 0; 
	
	public RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption()
	{
	}
	
	@Override
	public WMSProperties getProperties() {
		return depacketizer.getProperties();
	}

	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer) {
		this.depacketizer = dePacketizer;
	}

	@Override
	public boolean canHandle(RTPTrack track) {
		return depacketizer.canHandle(track);
	}

	@Override
	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int len)
	{
		depacketizer.handleRTCPPacket(addr, track, data, offset, len);
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item) {
		depacketizer.init(rtpContext, item);
	}
	
	public void setProperties(WMSProperties properties) {
		depacketizer.setProperties(properties);
	}
	
	@Override
	public void shutdown(RTPTrack track) {
		depacketizer.shutdown(track);
	}
	
	@Override
	public void startup(RTPTrack track) {
		depacketizer.startup(track);
	}
	
	
    /**
     * soffset is where the next payload's first sync byte should sit, and continuity is the
     * counter value its header should carry (0 to 15).
     */
    class NextContinuity {
    	public int soffset = 0;
    	public int continuity = 0;
    	
    	public NextContinuity(int soffset, int continuity)
    	{
    		this.soffset = soffset;
    		this.continuity = continuity;
    	}
    	
    	public boolean isSame(NextContinuity nextContinuity2)
    	{
    		return this.soffset == nextContinuity2.soffset && this.continuity == nextContinuity2.continuity;
    	}
    }
    
	/**
	 * Holds a reference to the caller's array and a window into it; offset and len are shrunk in
	 * place as bytes are forwarded or stashed.
	 */
	class PacketHolder {
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public PacketHolder(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}

	
	/**
	 * Any payload of at least 188 bytes whose length is an exact multiple of 188 is accepted
	 * without looking at its bytes. Otherwise each whole 188-byte packet must start with 0x47: for
	 * len 400, bytes 0 and 188 are checked and the trailing 24 bytes are ignored.
	 */
	public boolean isStart(byte[] bytes, int offset, int len)
	{		
		if (len < 188)
			return false;
		
		if (len % 188 == 0)
			return true;
		
		if (bytes[offset] != 0x47)
			return false;
			
		int packetCount = len / 188;
		if (packetCount == 0)
			return false;
		
		for(int i = 0; i < packetCount; i++)
		{
			// every whole 188-byte packet must begin with the sync byte
			if (bytes[offset+(i*188)] != 0x47)
				return false;
		}
		
		return true;
	}

	/**
	 * A payload continues the sequence when it ends exactly at soffset, or when it holds a whole
	 * TS packet at soffset whose sync byte is 0x47 and whose header byte 3 has a low nibble equal
	 * to the expected counter.
	 */
	public boolean isNext(byte[] bytes, int offset, int len, int soffset, int continuity)
	{		
		if (len == soffset)
			return true;

		int minPacketLen = soffset + 188;
		if (len < minPacketLen)
			return false;
		
		if (bytes[offset+soffset] != 0x47)
			return false;

		// remaining bytes size is right to next sync char so only need to check 1 continuity
		int remainingBytes = 188 - soffset;
		if (remainingBytes > 3) {
			if ((bytes[offset+soffset+3] & 0x0F) != continuity)
				return false;
		}
		else {
			if ((bytes[offset-remainingBytes+3] & 0x0F) != continuity)
				return false;				
		}
			
		return true;
	}
    
	/**
	 * Returns null when the payload extends past soffset by fewer than 188 bytes. Example: soffset
	 * 0, len 1000 gives 5 whole packets and 60 left over. The counter is read from the partial
	 * sixth header at byte 943, because more than 3 bytes of it are present. It is incremented mod
	 * 16, and nextSOffset is 128, the bytes that finish that packet at the head of the next
	 * payload.
	 */
	public NextContinuity getNextContinuity(byte[] bytes, int offset, int len, int soffset, int continuity)
	{
		NextContinuity nextContinuity = null;
		
		if (len == soffset)
		{
			// wholely processed by previous lookup
			// add next distance to soffset and next continuity
			int nextSOffset = 0;
			int nextContinuity2 = (continuity + 1) % 16;
			nextContinuity = new NextContinuity(nextSOffset, nextContinuity2);
		}
		else if (len >= soffset+188)
		{
			int packetCount = (len - soffset) / 188;
			int remaining = (len - soffset) % 188;
			int nextId = 0;
			if (remaining > 3)
				nextId = bytes[offset + soffset + (packetCount - 0) * 188 + 3] & 0x0F;
			else
				nextId = bytes[offset + soffset + (packetCount - 1) * 188 + 3] & 0x0F;
			
			int nextContinuity2 = (nextId + 1) % 16;
	
			// next offset is when the remaining packet is complete
			int nextSOffset = 188 - remaining;
			nextContinuity = new NextContinuity(nextSOffset, nextContinuity2);
		}

		return nextContinuity;
	}
	
	/**
	 * Reads the TS header that starts remainingBytes before the end of the payload, or one packet
	 * earlier when fewer than 4 of its bytes are present, and reports whether its counter equals
	 * lookingForContinuity; in handleRTPPacket a true result stops the search with no match.
	 */
	public boolean isLookingForSame(byte[] bytes, int offset, int len, int soffset, int lookingForContinuity)
	{
		int remainingBytes = 188 - soffset;
		if (len < remainingBytes)
			return false;
		
		int previousContinuity = lookingForContinuity - 1;
		int nextContinuity = lookingForContinuity;
		if (nextContinuity < 0)
			nextContinuity = 15;
		
		// remaining bytes size is right to next sync char so only need to check 1 continuity			
		if (remainingBytes > 3)
		{
			if (bytes[offset+len-remainingBytes] != 0x47)
				return false;
						
			if ((bytes[offset+len-remainingBytes+3] & 0x0F) == nextContinuity)
				return true;
		}
		else
		{
			if (len < remainingBytes + 188)
				return false;

			if (bytes[offset+len-188-remainingBytes] != 0x47)
				return false;
									
			if ((bytes[offset+len-188-remainingBytes+3] & 0x0F) == nextContinuity)
				return true;
		}

		return false;
	}
	

	@Override
	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int len)
	{
		pendingPackets.add(new PacketHolder(data, offset, len));
		
		if (pendingPackets.size() > queueThreshold)
		{
			PacketHolder packet = null;
			
			boolean isStart = true;
			// Scans the queue in arrival order, so a later payload that continues the sequence can
			// be forwarded ahead of older ones that do not.
			if (nextContinuity != null)
			{
				int foundIndex = -1;
				int index = 0;
				System.out.println(FileChunk.startsWith(-57 - 13, ""));
				for(PacketHolder curPacket : pendingPackets)
				{
					boolean isNext = isNext(curPacket.bytes, curPacket.offset, curPacket.len, nextContinuity.soffset, nextContinuity.continuity);
					System.out.println(FileChunk.startsWith(15 - 34, "")+index+""+isNext);
					if (isNext)
					{
						foundIndex = index;
						break;
					}
					if (isLookingForSame(curPacket.bytes, curPacket.offset, curPacket.len, nextContinuity.soffset, nextContinuity.continuity))
						break;						
					index++;
				}
				
				if (foundIndex >= 0)
				{
					// A match is removed from wherever it sits and advances the expected offset
					// and counter; no match drops the sequence, and the oldest payload is then
					// tried as a fresh start.
					packet = pendingPackets.remove(foundIndex);
					nextContinuity = getNextContinuity(packet.bytes, packet.offset, packet.len, nextContinuity.soffset, nextContinuity.continuity);
					isStart = false;
				}
				else
				{
					nextContinuity = null;
				}
			}
			
			if (isStart)
			{
				packet = pendingPackets.remove(0);
				
				if (isStart(packet.bytes, packet.offset, packet.len))
				{
					nextContinuity = getNextContinuity(packet.bytes, packet.offset, packet.len, 0, 0);
				}
				else
				{
					// An oldest payload that fails isStart is discarded, and any half-built TS
					// packet is dropped with it because its continuation can no longer be trusted.
					System.out.println(FileChunk.startsWith(32 + 16, ""));
					packet = null;
					partialChunk = null;
					partialChunkRemaining = 0;
				}
			}
			
			if (packet != null)
			{
				// The head of this payload completes the pending packet: with 128 bytes missing,
				// bytes 0..127 fill positions 60..187, the 188-byte chunk is forwarded alone, and
				// the window then moves 128 bytes forward.
				if (partialChunk != null)
				{
					System.arraycopy(packet.bytes, packet.offset, partialChunk, partialChunk.length-partialChunkRemaining, partialChunkRemaining);
					depacketizer.handleRTPPacket(addr, track, partialChunk, 0, partialChunk.length);
					packet.offset += partialChunkRemaining;
					packet.len -= partialChunkRemaining;
					partialChunk = null;
					partialChunkRemaining = 0;
				}
				
				if (packet.len > 0)
				{
					// Trailing bytes after the last whole TS packet are stashed rather than
					// forwarded: len 1000 forwards 940 bytes and keeps 60, awaiting 128 more.
					int remaining = packet.len % 188;
					
					if (remaining > 0)
					{
						partialChunk = new byte[188];
						partialChunkRemaining = 188 - remaining;
						System.arraycopy(packet.bytes, (packet.offset+packet.len)-remaining, partialChunk, 0, remaining);
						packet.len -= remaining;
					}
					
					if (packet.len > 0)
						depacketizer.handleRTPPacket(addr, track, packet.bytes, packet.offset, packet.len);
				}
			}
		}
    }
    
	@Override
    public RTPReceiverReportHandler getReceiverReportHandler()
    {
    	return depacketizer.getReceiverReportHandler();
    }

}
