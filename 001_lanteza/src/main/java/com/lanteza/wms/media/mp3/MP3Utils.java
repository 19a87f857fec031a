/*
 * Finds where MPEG audio frames start in a raw chunk, builds an 18-byte WAVEFORMATEX-style format
 * block from one frame header, and maps layer numbers to object-type codes. decodeFirstChunkMP3
 * does not trust a single sync match. It tries a header at every byte, groups the valid ones by
 * the masked header bits, and then keeps the group whose frames most often chain to another frame
 * of the same group. All methods are static and share no state; each call makes its own
 * MP3HeaderData.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	/**
	 * Upper bound on a plausible frame size; in decodeFirstChunkMP3 a sync match whose computed
	 * size is larger is dropped as a false header.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	
	public static final int OBJECTTYPE_MPEG1_LAYER1 = 0x20;
	public static final int OBJECTTYPE_MPEG1_LAYER2 = 0x21;
	public static final int OBJECTTYPE_MPEG1_LAYER3 = 0x22;

	public static final String CODECSTR_MPEG1_LAYER1 = "";
	public static final String CODECSTR_MPEG1_LAYER2 = "";
	public static final String CODECSTR_MPEG1_LAYER3 = "";
	
	/**
	 * Any layer other than 1, 2 or 3 (for example 0 or 4) keeps the initial Layer 3 code, because
	 * no case matches.
	 */
	public static int layerToObjectType(int layer) {
		int audioObjectType = OBJECTTYPE_MPEG1_LAYER3;

		switch (layer)
		{
			case 3: // layer3
				audioObjectType = OBJECTTYPE_MPEG1_LAYER3;
				break;
			case 2: // layer2
				audioObjectType = OBJECTTYPE_MPEG1_LAYER2;
				break;
			case 1: // layer1
				audioObjectType = OBJECTTYPE_MPEG1_LAYER1;
				break;
		}

		return audioObjectType;
	}
	
	/**
	 * Returns the start offset of the first chained frame, relative to chunkOffset, or -1 if no
	 * header group has even one confirmed link. It reads only bytes inside bytes[chunkOffset,
	 * chunkOffset + chunkLen).
	 */
	public static int decodeFirstChunkMP3(byte[] bytes, int chunkOffset, long chunkLen, int mediaCasterSourceId)
	{
		
		int offsetRet = -1;
		int frameheader;
		byte[] frameheaderBytes = new byte[4];
		
		MP3HeaderData h = new MP3HeaderData();

		Map frameInfos = new HashMap();

		// One instance per header group. count is the number of confirmed links to a following
		// frame, offset is the first position seen for the group, and offsetGood is the first
		// position whose successor was found.
		class FrameInfo
		{
			public int count = 0;
			public int offset = 0;
			public int offsetGood = -1;
			public List offsets = new ArrayList();
			public Map offsetMap = new HashMap();
			public List framesizes = new ArrayList();
			public String info;

			public FrameInfo(int offset)
			{
				this.offset = offset;
			}

			public void addFrame(int offset, int framesize)
			{
				Integer offsetInt = new Integer(offset);
				this.offsets.add(offsetInt);
				this.offsetMap.put(offsetInt, offsetInt);
				this.framesizes.add(new Integer(framesize));
			}
		}
		FrameInfo frameInfoBest = null;
		int offsetTest;
		// Every byte position is tried as a header start, because a chunk can begin in the middle
		// of a frame.
		for (offsetTest = 0; offsetTest < (chunkLen - 4); offsetTest++)
		{
			System.arraycopy(bytes, offsetTest + chunkOffset, frameheaderBytes, 0, 4);
			frameheader = MP3BufferedDecoder.syncHeader((byte)0, frameheaderBytes, h);
			if (frameheader != 0)
			{
				MP3BufferedDecoder.decodeHeader(frameheader, 0, h);
				int framesize = MP3BufferedDecoder.calculateFrameSize(h);

				int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(h);
				int bitRate = h.bitrate_instant();
				// Sync matches with a zero or oversized frame size, a zero bitrate or no samples
				// are ignored, so random byte patterns that look like a sync word do not form
				// groups.
				if (framesize > 0 && framesize <= MP3Utils.LARGEST_FRAMESIZE && bitRate > 0 && samplesPerFrame > 0)
				{
					// The mask clears bits 0–9 and 12–18, so only bits 10–11 and 19 and up form
					// the key. Headers that differ only in the cleared bits, such as bitrate,
					// share one group.
					String key = Integer.toHexString(frameheader & ~0x7F3FF);
					FrameInfo frameInfo = null;
					if (frameInfos.containsKey(key))
						frameInfo = (FrameInfo) frameInfos.get(key);
					else
					{
						frameInfo = new FrameInfo(offsetTest);
						frameInfo.info = FileChunk.startsWith(47 - -5, "") + framesize + Base64.replace("", -8 - -21)
								+ samplesPerFrame + FileChunk.startsWith(425 / 68, "") + bitRate;
							frameInfos.put(key, frameInfo);
					}
					if (frameInfo != null)
					{
						frameInfo.addFrame(offsetTest, framesize);
					}
				}
			}
		}
		Iterator keys = frameInfos.keySet().iterator();
		while(keys.hasNext())
		{
			String key = (String)keys.next();
			FrameInfo frameInfo = (FrameInfo) frameInfos.get(key);
			for (int i = 0; i < (frameInfo.offsets.size() - 1); i++)
			{
				int offset = ((Integer) frameInfo.offsets.get(i)).intValue();
				int framesize = ((Integer) frameInfo.framesizes.get(i)).intValue();
				// Expected start of the next frame. For example, a candidate at 10 with framesize
				// 413 confirms a link only if some candidate of the same group was recorded at
				// 427. The loop stops before the group's last frame, so that frame is never tested
				// as a source.
				Integer test = new Integer(offset + framesize + 4);
				if (frameInfo.offsetMap.containsValue(test))
				{
					frameInfo.count++;
					if (frameInfo.offsetGood == -1)
					{
						frameInfo.offsetGood = offset;
					}
				}
			}
		}
		
		FrameInfo frameInfo = frameInfoBest;
		// Takes the group with the largest link count. The comparison is strict, so groups with
		// zero links are never chosen and ties go to whichever group the HashMap yields first.
		if (frameInfo == null)
		{
			int count = 0;
			keys = frameInfos.keySet().iterator();
			while(keys.hasNext())
			{
				String key = (String)keys.next();
				FrameInfo fi = (FrameInfo) frameInfos.get(key);
				if (fi.count > count)
				{
					frameInfo = fi;
					count = fi.count;
				}
			}	
		}

		if (frameInfo != null)
		{
			offsetRet = frameInfo.offsetGood;
			if (offsetRet == -1)
			{
				offsetRet = frameInfo.offset;
			}
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.replace("", 683 / 173)
						+ frameInfo.info
						+ Base64.replace("", -59 - 21) + mediaCasterSourceId
						+ Base64.replace("", 37 - -56) + offsetRet
						+ Base64.replace("", 123 - 115) + frameInfo.count 
						+ Base64.replace("", 545 / 164) + frameInfoBest);
			
		}
		return offsetRet;
	}
	
	/**
	 * Returns null when the first bytes do not sync as a frame header; otherwise fills 18 bytes:
	 * format tag, channels, sample rate, bytes per second, block align, bits per sample and
	 * cbSize, in that order.
	 */
	public static byte[] mp3FrameToWaveFormatEX(byte[] frameBytes)
	{
		byte[] waveFormatEx = null;
		
		MP3HeaderData h = new MP3HeaderData();
		int frameheader = MP3BufferedDecoder.syncHeader((byte)0, frameBytes, h);
		if (frameheader != 0)
		{
			waveFormatEx = new byte[18];
			MP3BufferedDecoder.decodeHeader(frameheader, 0, h);

			int offset = 0;
			// Layers 1 and 2 get the generic MPEG tag 0x50 and Layer 3 gets 0x55; only the low
			// byte is non-zero, so the second byte is 0.
			waveFormatEx[offset + 0] = (byte) ((h.h_layer<3)?0x50:0x55);
			waveFormatEx[offset + 1] = 0;
			offset += 2; // format tag (WAVE_FORMAT_MPEG (0x0050)) (WAVE_FORMAT_MPEGLAYER3 (0x0055))
			
			int frequency = MP3BufferedDecoder.frequency(h);
			int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(h);

			int channels = 2;
			// Only mode 3 gives one channel; the other modes give two.
			switch (h.h_mode)
			{
				case 0:
					channels = 2;
					break;
				case 1:
					channels = 2;
					break;
				case 2:
					channels = 2;
					break;
				case 3:
					channels = 1;
					break;
			}
			BufferUtils.intToByteArray(channels, waveFormatEx, offset, 2, true);
			offset += 2; // number of channels
			
			BufferUtils.intToByteArray(frequency, waveFormatEx, offset, 4, true);
			offset += 4; // frequency

			BufferUtils.intToByteArray(0, waveFormatEx, offset, 4, true);
			offset += 4; // Bytes ber second

			// wBlockAlign
			waveFormatEx[offset + 0] = (byte) (1);
			waveFormatEx[offset + 1] = (byte) (0);
			offset += 2; // (block align)
			
			waveFormatEx[offset + 0] = (byte) (0);
			waveFormatEx[offset + 1] = (byte) (0);
			offset += 2; // wBitsPerSample

			// cbSize of 0 means no extra bytes follow, which keeps the block at 2+2+4+4+2+2+2 = 18
			// bytes.
			BufferUtils.intToByteArray(0, waveFormatEx, offset, 2, true); // cbsize
			offset += 2;
		}

		return waveFormatEx;
	}

	/**
	 * Reads bits 1–2 of the second header byte and turns them into a layer number. For example,
	 * 0xFB gives (0xFB >> 1) & 3 = 1, so the layer is 4 - 1 = 3. Bits of 0 give 4. Fewer than two
	 * bytes gives -1.
	 */
	public static int getLayer(byte[] bytes, int offset, int len)
	{
		int layer = -1;
		if (len >= 2)
			layer = 4 - ((bytes[offset + 1] >> 1) & 3);
		return layer;
	}

}
