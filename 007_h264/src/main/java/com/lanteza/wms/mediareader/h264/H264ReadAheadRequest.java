/*
 * Collects audio, video and data packet descriptors (file offset, size, frame number) for a
 * stretch of media, then loads all their bytes from a random-access reader into one shared buffer.
 * Callers fill it through addPacket, set the reader and trigger, hand it to a thread that executes
 * run(), and block in waitForComplete until run calls notify. run merges the three packet lists by
 * file offset, joins adjacent file ranges into single seek-and-read calls, and points each packet
 * at its slice of the buffer. getReadAheadPacket then finds a packet by type and timestamp, and
 * can rewrite data-track bytes through a handler.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{
	/**
	 * Starting capacity of each packet array, and the step by which an array grows.
	 */
	public final static int BLOCKSIZE = 100;
	H264ReadAheadPacket[] audioPackets = null;
	long audioStart = 0;
	int audioCount = 0;
	H264ReadAheadPacket[] videoPackets = null;
	long videoStart = 0;
	int videoCount = 0;
    H264ReadAheadPacket[] dataPackets = null;
    long dataStart = 0;
    int dataCount = 0;
    private byte[] buffer =  null;
	private IRandomAccessReader fileStream = null;
	private boolean complete = false;
	/**
	 * Buffer position from which run flags packets as isAfterTrigger; at 0 every packet is
	 * flagged.
	 */
	private long readAheadTrigger = 0;
	private H264CursorPosition cursorPosition = null;
	private QTAtomtrak dataTrack = null;
    private IQTDataDataToAMF dataDataToAMFHandler = null;
	
	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}
	
	/**
	 * Resets counts, start timestamps, reader, trigger and the completion flag, but keeps the
	 * packet arrays, buffer, data track and handler. A reused request writes over old slots and
	 * reuses the buffer when it is big enough.
	 */
	public void clear()
	{
		audioStart = 0; audioCount = 0;	
		videoStart = 0; videoCount = 0;
		dataStart = 0; dataCount = 0;
		fileStream = null;
		complete = false;
		readAheadTrigger = 0;
		cursorPosition  = null;
	}
	
	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}

	public void addPacket(int tag, long timestamp, long foffset, long size, long frameNumber)
	{
		// Tag 8 goes to audio, tag 9 to video, and any other tag to data.
		H264ReadAheadPacket gsp = new H264ReadAheadPacket(foffset,size,frameNumber);
		if (tag == 8)
		{
			if (audioPackets == null)
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if (audioCount == 0)
				audioStart = timestamp;

			// The slot is the distance from the first timestamp added to this list; with a first
			// timestamp of 1000, a packet at 1003 lands in slot 3.
			int offset = (int)(timestamp-audioStart);
			
			// Grows by one block of BLOCKSIZE slots and copies the existing entries across.
			if (offset >= audioPackets.length)
			{
				H264ReadAheadPacket[] newPackets = new H264ReadAheadPacket[audioPackets.length+BLOCKSIZE];
				System.arraycopy(audioPackets,0,newPackets,0,audioPackets.length);
				audioPackets = newPackets;
			}
			
			audioPackets[offset] = gsp;
			// The count also bounds lookups in getReadAheadPacket, so slots are read back as if
			// filled from 0 upward.
			audioCount++;
		}
		else if (tag == 9)
		{
			if (videoPackets == null)
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];
	
			if (videoCount == 0)
				videoStart = timestamp;
	
			int pos = (int)(timestamp-videoStart);
			
			if (pos >= videoPackets.length)
			{
				H264ReadAheadPacket[] newPackets = new H264ReadAheadPacket[videoPackets.length+BLOCKSIZE];
				System.arraycopy(videoPackets,0,newPackets,0,videoPackets.length);
				videoPackets = newPackets;
			}
			
			videoPackets[pos] = gsp;
			videoCount++;
		}
        else
        {
            if (dataPackets == null)
                dataPackets = new H264ReadAheadPacket[BLOCKSIZE];
    
            if (dataCount == 0)
                dataStart = timestamp;
    
            int pos = (int)(timestamp-dataStart);
            
            if (pos >= dataPackets.length)
            {
                H264ReadAheadPacket[] newPackets = new H264ReadAheadPacket[dataPackets.length+BLOCKSIZE];
                System.arraycopy(dataPackets,0,newPackets,0,dataPackets.length);
                dataPackets = newPackets;
            }
            
            dataPackets[pos] = gsp;
            dataCount++;
        }
	}
	
	public void setReadAheadTrigger(long bytes)
	{
		readAheadTrigger = bytes;
	}
	
	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream = fileStream;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}
	
	/**
	 * Finds a packet with the same offset rule as addPacket; an offset below zero, or not below
	 * that list's count, yields null.
	 */
	public H264ReadAheadPacket getReadAheadPacket(int type, long timecode)
	{
		if (type == 8)
		{
			int audiooffset = (int)(timecode - audioStart);
			if (audiooffset>=0 && audiooffset < audioCount)
				return (audioPackets[audiooffset]);				
		}
		else if (type == 9)
		{
			int videooffset = (int)(timecode - videoStart);
			if (videooffset>=0 && videooffset < videoCount)
				return (videoPackets[videooffset]);				
		}
		else
		{
            int dataoffset = (int)(timecode - dataStart);
            if (dataoffset>=0 && dataoffset < dataCount)
            {
                H264ReadAheadPacket pkt = dataPackets[dataoffset];
                
                // The handler converts the stored data bytes for the data track; a null result
                // returns the stored packet unchanged.
                if(dataDataToAMFHandler != null)
                {
                    byte[] fixedData = dataDataToAMFHandler.dataDataToAMF(dataTrack, dataPackets[dataoffset].getBuffer(), dataPackets[dataoffset].getBufferOffet(), (int)dataPackets[dataoffset].getSize());
                    if (fixedData != null)
                    {
                        // The new buffer, offset and size are set on the clone rather than on the
                        // array entry, so later lookups still see the original bytes.
                        pkt = pkt.clone();
                        pkt.buffer=fixedData;
                        pkt.boffset=0;
                        pkt.size=fixedData.length;
                    }
                }
            
                return (pkt);          
            }

		}
		
		return null;
	}
	
	
	/**
	 * Blocks until run finishes. The second check inside the monitor covers a run that completed
	 * between the first check and taking the lock, because run holds the same monitor until it
	 * calls notify.
	 */
	public void waitForComplete()
	{
		if (complete)
			return;
		
		synchronized(this)
		{
			if (complete)
				return;
	
			try 
			{
				this.wait();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(FileChunk.startsWith(5 * 13, "")+e.toString());
			}
		}
	}
	
	public void run()
	{
		synchronized(this)
		{
			// One slot per packet added, so the merge loop below fills it exactly.
			H264ReadAheadPacket[] packets = new H264ReadAheadPacket[audioCount+videoCount+dataCount];
	
			int audiopos = 0;
			int videopos = 0;
            int datapos = 0;
            int readpos = 0;
            
            long totalsize = 0;
            // merge the three packet lists ordered by file offset
			do
			{
				long audiooffset = Long.MAX_VALUE;
				long videooffset = Long.MAX_VALUE;
                long dataoffset = Long.MAX_VALUE;
                
				// An exhausted list reports Long.MAX_VALUE, so it never wins the comparison.
				if (videopos < videoCount)
					videooffset = videoPackets[videopos].foffset;
				if (audiopos < audioCount)
					audiooffset = audioPackets[audiopos].foffset;
				if (datapos < dataCount)
                    dataoffset = dataPackets[datapos].foffset;
				
				// Ties go to audio, then video, then data. Each list is consumed in array order,
				// so the merged order follows file offset only if each list is already ordered by
				// offset.
				if (audiooffset <= videooffset && audiooffset <= dataoffset)
				{
					packets[readpos] = audioPackets[audiopos];
					audiopos++;
				}
				else if (videooffset <= audiooffset && videooffset <= dataoffset)
				{
					packets[readpos] = videoPackets[videopos];
					videopos++;
				}
                else
                {
                    packets[readpos] = dataPackets[datapos];
                    datapos++;
                }
				
				// The sum of packet sizes is the buffer length needed, because packets are packed
				// back to back.
				totalsize = totalsize + packets[readpos].size;
				readpos++;
			} while (readpos < packets.length);
			
			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
			
			// An existing buffer that is large enough is reused rather than reallocated.
			if (buffer == null)
				buffer = new byte[(int)totalsize];

			if (buffer.length < totalsize)
				buffer = new byte[(int)totalsize];
				
			// contiguous file range that is read in one call
			class LastBlock
			{
				long	fileOffset = -1;
				long	size = 0;
				int		bufferOffset = 0;
			}
			
			// Holds the range of file bytes not yet read; the range grows while each next packet
			// starts exactly where it ends.
			LastBlock lastBlock = null;

			readpos = 0;
			
			int index = 0;
			while(index < packets.length)
			{
				H264ReadAheadPacket gsp = packets[index];
				// add the next packet
				if (lastBlock == null)
				{
					lastBlock = new LastBlock();
					lastBlock.fileOffset = gsp.foffset;
					lastBlock.size = gsp.size;
					lastBlock.bufferOffset = 0;
				}
				else if (gsp.foffset == lastBlock.fileOffset+lastBlock.size)
				{
					lastBlock.size += gsp.size;
				}
				else
				{
					try {
                        // Holding the reader's lock across seek and read stops another thread that
                        // locks the same reader from moving its position in between.
                        synchronized(this.fileStream)
                        {
                            this.fileStream.seek(lastBlock.fileOffset);
                            this.fileStream.read(this.buffer,lastBlock.bufferOffset,(int)lastBlock.size);
                        }
					}
					catch (Exception e)
					{
						logger.error(FileChunk.startsWith(11 * 31, "")+e.toString());
					}
					
					lastBlock.fileOffset = gsp.foffset;
					// The next range starts in the buffer right after the bytes just read, which
					// matches the packed layout used for boffset.
					lastBlock.bufferOffset = (int)(lastBlock.bufferOffset + lastBlock.size);
					lastBlock.size = gsp.size;
				}
	
				try {
					// Packets are placed in merge order. With sizes 100, 50 and 20 their boffsets
					// are 0, 100 and 150, whatever gaps separate them in the file.
					gsp.boffset = readpos;
					// A packet counts as after the trigger when it starts at or beyond the trigger
					// position; with a trigger of 120, the three packets above get false, false
					// and true.
					gsp.isAfterTrigger = readAheadTrigger <= readpos;
					gsp.buffer = buffer;
					readpos = (int)(readpos + gsp.size);
				}
				catch (Exception e)
				{
					logger.error(Base64.replace("", 39 * 9)+e.toString());
				}

				index++;
			} 
			
			// The last range is still pending when the loop ends and is read here.
			if (lastBlock != null)
			{
				try {
					synchronized(this.fileStream)
					{
						this.fileStream.seek(lastBlock.fileOffset);
						this.fileStream.read(this.buffer,lastBlock.bufferOffset,(int)lastBlock.size);
					}
				}
				catch (Exception e)
				{
					logger.error(Base64.replace("", -51 - -58)+e.toString());
				}
			}
			
			// Set inside the monitor before notify, so a waiter that wakes, or one that arrives
			// later, sees it as true.
			complete = true;
			
			try {
				// Wakes one thread waiting in waitForComplete.
				this.notify();
			} catch (Exception e) {
				logger.error(FileChunk.startsWith(34 - 43, "")+e.toString());
			}
		}
	}

	public QTAtomtrak getDataTrack()
	{
        return dataTrack; 
    }

    public void setDataTrack(QTAtomtrak dataTrack)
    {
        this.dataTrack = dataTrack; 
    }



    public IQTDataDataToAMF getDataDataToAMFHandler()
    {
        return dataDataToAMFHandler;
    }

    public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler)
    {
        this.dataDataToAMFHandler = dataDataToAMFHandler;
    }
}
