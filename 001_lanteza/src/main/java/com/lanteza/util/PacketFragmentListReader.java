/*
 * Reads bytes in order across a list of packet fragments as if they were one contiguous stream,
 * counting consumed bytes against a total length given by the caller. getByte is the core cursor:
 * it lazily moves to the next non-empty fragment and returns one unsigned byte. skip and get build
 * on it, and skip(int) jumps over the rest of a fragment in one step. The static trim cuts a
 * fragment list to a given byte length by shortening the fragment that crosses the limit and
 * removing every fragment after it.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PacketFragmentListReader 
{
    private List<IPacketFragment> fragments = null;
    /**
     * -1 means no fragment is loaded yet, so the first getByte call advances to index 0.
     */
    private int fragmentIndex = -1;
    private int fragmentPos = 0;
    private int bytesRead = 0;
    private byte[] buffer = null;
    private int bufferOffset = 0;
    private int bufferLen = 0;
    private int totalLength = 0;
    
    public PacketFragmentListReader(List<IPacketFragment> fragmentList, int totalLength)
    {
        this.fragments = fragmentList;
        this.totalLength = totalLength;
    }

    /**
     * Fragments are shortened in place through setLen. Example: lengths 4,4,4 with len 6 leave
     * lengths 4 and 2, and the third fragment is dropped.
     */
    public static void trim(List<IPacketFragment> fragmentList, int len)
    {
        List<IPacketFragment> dropList = null;
    	int pos = 0;
        Iterator<IPacketFragment> iter = fragmentList.iterator();
    	while(iter.hasNext())
    	{
            IPacketFragment fragment = iter.next();
    		if (pos >= len)
    		{
    			if (dropList == null)
    			{
    				dropList = new ArrayList<IPacketFragment>();
    			}
    			dropList.add(fragment);
    		}
    		else
    		{
    			int fragLen = fragment.getLen();
    			if (pos+fragLen > len)
    			{
    				fragment.setLen(len-pos);
    				pos+=(len-pos);
    			}
    			else
    			{
    				pos+=fragLen;
    			}
    		}
    	}
    	
    	if (dropList != null)
    	{
    		// Dropped fragments are collected and removed after the loop, so the list is not
    		// changed while the iterator walks it.
    		fragmentList.removeAll(dropList);
    	}
    }

    public int remaining()
    {
        return totalLength-bytesRead;
    }

    public int count()
    {
        return bytesRead;
    }
    
    public int getByte()
    {
        int ret = 0;

        // A fragment must be loaded before the first read, or when the current one is used up.
        if (fragmentIndex == -1 || fragmentPos >= bufferLen)
        {
            // advance to the next fragment, skipping empty ones
            for(;;)
            {
                fragmentIndex++;
                buffer = null;
                if (fragmentIndex < fragments.size())
                {
                    IPacketFragment fragment = fragments.get(fragmentIndex);
                    buffer = fragment.getBuffer();
                    bufferOffset = fragment.getOffset();
                    bufferLen = fragment.getLen();
                    // Fragments with a buffer but zero length are skipped. Past the last fragment,
                    // buffer stays null, so getByte returns 0 without counting a byte.
                    if (buffer == null || bufferLen > 0)
                        break;
                }
                else
                {
                    break;
                }
            }
            fragmentPos = 0;            
        }

        if (buffer != null)
        {
            // The 0xFF mask gives 0..255 instead of a sign-extended negative value.
            ret = buffer[bufferOffset+fragmentPos] & 0xFF;
            fragmentPos++;
            bytesRead++;
        }
        
        return ret;
    }
    
    public void skip()
    {
        getByte();
    }
    
    public void skip(int len)
    {
        // A length of zero does nothing. A negative length is logged as a warning and ignored.
        if (len <= 0)
        {
            if (len < 0)
            	WMSLoggerFactory.getLogger(PacketFragmentListReader.class).warn(FileChunk.startsWith(31*7, "")+len);
            return;
        }
        
        int skip = 0;
        
        skip++;
        // The first byte goes through getByte so that a fragment is loaded before bufferLen and
        // fragmentPos are read below.
        getByte(); 
                    
        do
        {
            int de = len-skip;
            if (de == 0)
                break;
            
            // Example: len 10 over fragments of 4 and 8 bytes. getByte takes 1 byte, this branch
            // skips the other 3, and getByte takes the first byte of the next fragment (skip 5).
            // The else branch then takes the last 5 from that fragment.
            if (de > bufferLen-fragmentPos)
            {
                int buflen = bufferLen-fragmentPos;
                skip+=buflen;
                fragmentPos+=buflen;
                bytesRead+=buflen;
                skip++;
                getByte();
            }
            else
            {
                skip+=de;
                fragmentPos+=de;
                bytesRead+=de;
            }
        } while(skip != len);
    }

    public void get(byte[] dst)
    {
        get(dst,0,dst.length);
    }

    public void get(byte[] dst, int offset, int len)
    {
        for (int i=0;i<len;i++)
        {
            // Bytes read past the last fragment come back as 0.
            dst[offset+i] = (byte)getByte();
        }
    }

}
