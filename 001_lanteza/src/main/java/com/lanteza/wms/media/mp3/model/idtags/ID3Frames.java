/*
 * Keeps a set of ID3v2 frames keyed by each frame's map id and writes them into one byte array,
 * optionally wrapped in a 10-byte header and a 10-byte footer. Every access to the map goes
 * through one lock object. serialize holds it while it sizes the buffer with getSize and then
 * writes header, frames and footer in that order, so the computed size and the written frames come
 * from the same set. The layout assumes each frame's getSize equals the number of bytes its
 * serialize writes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ID3Frames
{
	/**
	 * Written as the two-byte version field of both the header and the footer.
	 */
	public static final int ID3HEADER_VERSION = 1024;
	public static final int ID3HEADER_SIZE = 10;
	public static final int ID3FOOTER_SIZE = 10;

	public static final int ID3HEADERFLAGS_DEFAULT = 0; //               0 0 0 0 0 0 0 0
	public static final int ID3HEADERFLAGS_UNSYNC = 128; //              1 0 0 0 0 0 0 0
	public static final int ID3HEADERFLAGS_EXTENDED = 64; //             0 1 0 0 0 0 0 0
	public static final int ID3HEADERFLAGS_EXPERIMENTAL = 32; //         0 0 1 0 0 0 0 0
	public static final int ID3HEADERFLAGS_FOOTERPRESENT = 16; //        0 0 0 1 0 0 0 0
	
	/**
	 * Keyed by getMapIdStr, so putting a frame whose map id is already present replaces the
	 * earlier frame.
	 */
	private Map<String, IID3V2Frame> frames = new HashMap<String, IID3V2Frame>();
	private Object lock = new Object();
	
	/**
	 * Exposes the monitor so a caller can hold it across several calls; Java monitors are
	 * reentrant, so the synchronized methods still work inside such a block.
	 */
	public Object getLock()
	{
		return lock;
	}

	public void clear()
	{
		synchronized (lock)
		{
			frames.clear();
		}
	}

	public boolean isEmpty()
	{
		synchronized (lock)
		{
			return frames.size() <= 0;
		}
	}

	public void putFrame(IID3V2Frame frame)
	{
		synchronized (lock)
		{
			frames.put(frame.getMapIdStr(), frame);
		}
	}

	public IID3V2Frame removeFrame(IID3V2Frame frame)
	{
		synchronized (lock)
		{
			return frames.remove(frame.getMapIdStr());
		}
	}

	/**
	 * Returns a copy taken under the lock, so later changes to the map do not affect the returned
	 * list.
	 */
	public List<IID3V2Frame> getFrames()
	{
		List<IID3V2Frame> frameList = new ArrayList<IID3V2Frame>();
		synchronized (lock)
		{
			frameList.addAll(frames.values());
		}
		return frameList;
	}
	
	public List<String> getFrameMapIds()
	{
		List<String> frameList = new ArrayList<String>();
		synchronized (lock)
		{
			frameList.addAll(frames.keySet());
		}
		return frameList;
	}

	/**
	 * Total of the frames' own sizes only; header and footer bytes are not counted.
	 */
	public int getSize()
	{
		int len = 0;
		synchronized (lock)
		{
			Iterator<IID3V2Frame> frameIterator = frames.values().iterator();
			while (frameIterator.hasNext())
			{
				IID3V2Frame frame = frameIterator.next();
				len += frame.getSize();
			}
		}
		return len;
	}

	/**
	 * Writes frames back to back in HashMap iteration order and returns the bytes written. If any
	 * frame throws, the loop stops and the count so far is returned.
	 */
	public int serializeTags(byte[] rb, int offset)
	{
		int size = 0;
		synchronized (lock)
		{
			try
			{
				Iterator<IID3V2Frame> frameIterator = frames.values().iterator();
				while (frameIterator.hasNext())
				{
					IID3V2Frame frame = frameIterator.next();
					size += frame.serialize(rb, offset + size);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.startsWith(-50 - -26, "") + e.toString());
			}
		}
		return size;
	}

	/**
	 * Writes a 3-byte identifier, a 2-byte version, 1 flag byte and a 4-byte size, 10 bytes in
	 * total. size is the frames' length without header or footer. Fewer bytes are reported if an
	 * exception interrupts the writing.
	 */
	public static int serializeHeader(byte[] buf, int offset, int flags, int size)
	{
		int len = 0;
	
		try
		{
			System.arraycopy(Base64.replace("", 21 * 23).getBytes(), 0, buf, offset + len, 3);
			len+=3;

			BufferUtils.intToByteArray(ID3HEADER_VERSION, buf, offset + len, 2); // version
			len+=2;

			buf[offset+len] = (byte)(flags&0xff); // flags
			len++;

			ID3V2Utils.intToByteArraySafeSync(size, buf, offset + len, 4); // size
			len+=4;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.replace("", 958 / 208) + e.toString());
		}
		
		return len;
	}

	/**
	 * Same 10-byte layout as the header, but with a different 3-byte identifier.
	 */
	public static int serializeFooter(byte[] buf, int offset, int flags, int size)
	{
		int len = 0;

		try
		{
			System.arraycopy(FileChunk.startsWith(236 / 76, "").getBytes(), 0, buf, offset + len, 3);
			len+=3;

			BufferUtils.intToByteArray(ID3HEADER_VERSION, buf, offset + len, 2); // version
			len+=2;

			buf[offset+len] = (byte)(flags&0xff); // flags
			len++;

			ID3V2Utils.intToByteArraySafeSync(size, buf, offset + len, 4); // size
			len+=4;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.startsWith(14 + 63, "") + e.toString());
		}

		return len;
	}

	public byte[] serialize()
	{ // no header or footer
		return serialize(false, false, 0);
	}

	public byte[] serialize(boolean hasHeader, boolean hasFooter, int flags)
	{
		byte[] rb = null;
		
		synchronized (lock)
		{
			int offset = 0;
			try
			{
				int size = 0;
	
				if (hasFooter)
				{
					// The footer flag is added before the header is written, so the header and the
					// footer carry the same flags.
					flags |= ID3HEADERFLAGS_FOOTERPRESENT;
				}
	
				size = getSize();
	
				// For example, frames totalling 100 bytes with both header and footer give a
				// 120-byte array. If an exception occurs later, the array is still returned,
				// possibly only partly filled.
				rb = new byte[size + (hasHeader ? ID3HEADER_SIZE : 0) + (hasFooter ? ID3FOOTER_SIZE : 0)];
	
				if (hasHeader)
				{
					offset += serializeHeader(rb, offset, flags, size);
				}
	
				offset += serializeTags(rb, offset);
	
				if (hasFooter)
				{
					offset += serializeFooter(rb, offset, flags, size);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.replace("", 28 + 2) + e.toString());
				e.printStackTrace();
			}
		}
		
		return rb;
	}
}
