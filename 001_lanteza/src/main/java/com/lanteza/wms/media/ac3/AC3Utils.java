package com.lanteza.wms.media.ac3;

import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;

/**
 * AC-3 and E-AC-3 (ETSI TS 102 366) sync frame headers and the dac3/dec3 codec config
 */
public class AC3Utils
{
	public static final int[] SAMPLE_RATES = {48000, 44100, 32000};
	public static final int[] BIT_RATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640};
	public static final int[] ACMOD_CHANNELS = {2, 1, 2, 3, 3, 4, 4, 5};
	private static final int[] EAC3_BLOCKS = {1, 2, 3, 6};

	// the header of the first sync frame (0x0B77) at or after offset, null if none
	public static AC3Frame decodeAC3Frame(byte[] data, int offset, int len)
	{
		int end = offset + len;
		for (int pos = offset; pos + 7 <= end; pos++)
		{
			if ((data[pos] & 0xff) != 0x0B || (data[pos + 1] & 0xff) != 0x77)
				continue;
			int bsid = ((data[pos + 5] & 0xff) >> 3);
			AC3Frame frame = bsid > 10 ? decodeEAC3Header(new BitReader(data, pos + 2, end - pos - 2)) : decodeAC3Header(new BitReader(data, pos + 2, end - pos - 2));
			if (frame != null)
				return frame;
		}
		return null;
	}

	private static AC3Frame decodeAC3Header(BitReader br)
	{
		br.skip(16); // crc1
		int fscod = br.getInt(2);
		int frmsizecod = br.getInt(6);
		if (fscod >= SAMPLE_RATES.length || (frmsizecod >> 1) >= BIT_RATES.length)
			return null;
		AC3Frame frame = new AC3Frame();
		frame.sampleRate = SAMPLE_RATES[fscod];
		int words = BIT_RATES[frmsizecod >> 1] * 96000 / frame.sampleRate;
		if (fscod == 1)
			words += frmsizecod & 1;
		frame.frameSize = words * 2;
		frame.bsid = br.getInt(5);
		frame.bsmod = br.getInt(3);
		frame.acmod = br.getInt(3);
		if ((frame.acmod & 1) != 0 && frame.acmod != 1)
			frame.cmixlev = br.getInt(2);
		if ((frame.acmod & 4) != 0)
			frame.surmixlev = br.getInt(2);
		if (frame.acmod == 2)
			frame.dsurmod = br.getInt(2);
		frame.lfeon = br.getInt(1);
		frame.channels = ACMOD_CHANNELS[frame.acmod] + frame.lfeon;
		frame.samplesPerFrame = 256 * 6;
		return frame;
	}

	private static AC3Frame decodeEAC3Header(BitReader br)
	{
		br.skip(5); // strmtyp, substreamid
		AC3Frame frame = new AC3Frame();
		frame.frameSize = (br.getInt(11) + 1) * 2;
		int fscod = br.getInt(2);
		int blocks = 6;
		if (fscod == 3)
		{
			int fscod2 = br.getInt(2);
			if (fscod2 == 3)
				return null;
			frame.sampleRate = SAMPLE_RATES[fscod2] / 2;
		}
		else
		{
			frame.sampleRate = SAMPLE_RATES[fscod];
			blocks = EAC3_BLOCKS[br.getInt(2)];
		}
		frame.acmod = br.getInt(3);
		frame.lfeon = br.getInt(1);
		frame.bsid = br.getInt(5);
		frame.channels = ACMOD_CHANNELS[frame.acmod] + frame.lfeon;
		frame.samplesPerFrame = 256 * blocks;
		return frame;
	}

	private static int sampleRateCode(int sampleRate)
	{
		for (int i = 0; i < SAMPLE_RATES.length; i++)
		{
			if (SAMPLE_RATES[i] == sampleRate)
				return i;
		}
		return 3;
	}

	// the dac3 box payload for AC-3, the dec3 box payload (one independent substream) for E-AC-3
	public static byte[] getCodecConfig(AC3Frame frame)
	{
		int fscod = sampleRateCode(frame.sampleRate);
		int samples = Math.max(1, frame.samplesPerFrame);
		int bitRate = frame.sampleRate > 0 ? (int)((long)frame.frameSize * 8 * frame.sampleRate / samples / 1000) : 0;
		if (frame.bsid <= 10)
		{
			int bitRateCode = 0;
			while (bitRateCode < BIT_RATES.length - 1 && BIT_RATES[bitRateCode] < bitRate)
				bitRateCode++;
			byte[] ret = new byte[3];
			BitWriter bw = new BitWriter(ret);
			bw.putInt(2, fscod);
			bw.putInt(5, frame.bsid);
			bw.putInt(3, frame.bsmod);
			bw.putInt(3, frame.acmod);
			bw.putInt(1, frame.lfeon);
			bw.putInt(5, bitRateCode);
			bw.putInt(5, 0);
			return ret;
		}
		byte[] ret = new byte[5];
		BitWriter bw = new BitWriter(ret);
		bw.putInt(13, bitRate);
		bw.putInt(3, 0); // num_ind_sub - 1
		bw.putInt(2, fscod);
		bw.putInt(5, frame.bsid);
		bw.putInt(2, 0); // reserved, asvc
		bw.putInt(3, frame.bsmod);
		bw.putInt(3, frame.acmod);
		bw.putInt(1, frame.lfeon);
		bw.putInt(3, 0);
		bw.putInt(4, 0); // num_dep_sub
		bw.putInt(1, 0);
		return ret;
	}
}
