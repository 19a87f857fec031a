// Stand-in for the buffered MPEG audio header decoder of the decoder fork the code was built with
// (no served artifact holds javazoom.jl.decoder.buffered): header sync and decode, frame size,
// sample rate and samples per frame, from ISO/IEC 11172-3 and 13818-3.
package javazoom.jl.decoder.buffered;

public class MP3BufferedDecoder
{
	private static final int[][] FREQUENCIES = {{11025, 12000, 8000}, null, {22050, 24000, 16000}, {44100, 48000, 32000}};

	/**
	 * Returns the first four bytes as a header word when they hold a valid frame header, else 0.
	 */
	public static int syncHeader(byte syncMode, byte[] bytes, MP3HeaderData h)
	{
		if (bytes == null || bytes.length < 4)
			return 0;
		int header = ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
		if ((header & 0xffe00000) != 0xffe00000)
			return 0;
		int version = (header >>> 19) & 3;
		int layer = (header >>> 17) & 3;
		int bitrateIndex = (header >>> 12) & 15;
		int frequency = (header >>> 10) & 3;
		if (version == 1 || layer == 0 || bitrateIndex == 15 || frequency == 3)
			return 0;
		return header;
	}

	public static void decodeHeader(int header, int offset, MP3HeaderData h)
	{
		h.h_version = (header >>> 19) & 3;
		h.h_layer = 4 - ((header >>> 17) & 3);
		h.h_protection_bit = (header >>> 16) & 1;
		h.h_bitrate_index = (header >>> 12) & 15;
		h.h_sample_frequency = (header >>> 10) & 3;
		h.h_padding_bit = (header >>> 9) & 1;
		h.h_mode = (header >>> 6) & 3;
		h.h_mode_extension = (header >>> 4) & 3;
	}

	public static int frequency(MP3HeaderData h)
	{
		int[] table = FREQUENCIES[h.h_version];
		return table == null || h.h_sample_frequency > 2 ? 0 : table[h.h_sample_frequency];
	}

	public static int samples_per_frame(MP3HeaderData h)
	{
		if (h.h_layer == 1)
			return 384;
		if (h.h_layer == 3 && h.h_version != 3)
			return 576;
		return 1152;
	}

	/**
	 * Bytes of the frame after its four header bytes.
	 */
	public static int calculateFrameSize(MP3HeaderData h)
	{
		int bitrate = h.bitrate_instant();
		int frequency = frequency(h);
		if (bitrate <= 0 || frequency <= 0)
			return 0;
		int length;
		if (h.h_layer == 1)
			length = (12 * bitrate / frequency + h.h_padding_bit) * 4;
		else
			length = (samples_per_frame(h) / 8) * bitrate / frequency + h.h_padding_bit;
		return length - 4;
	}
}
