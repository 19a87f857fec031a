// Stand-in for the buffered MP3 header of the decoder fork the code was built with (no served
// artifact holds javazoom.jl.decoder.buffered): the fields of one decoded MPEG audio frame header.
package javazoom.jl.decoder.buffered;

public class MP3HeaderData
{
	static final int[][] BITRATES_MPEG1 = {
		{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
		{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
		{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}};
	static final int[][] BITRATES_MPEG2 = {
		{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
		{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
		{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};

	/** version bits: 0 MPEG 2.5, 2 MPEG 2, 3 MPEG 1 */
	public int h_version = 3;
	/** 1, 2 or 3 */
	public int h_layer = 0;
	public int h_bitrate_index = 0;
	public int h_sample_frequency = 0;
	public int h_padding_bit = 0;
	public int h_protection_bit = 0;
	/** 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel */
	public int h_mode = 0;
	public int h_mode_extension = 0;

	/**
	 * Bit rate of this frame in bits per second.
	 */
	public int bitrate_instant()
	{
		if (h_layer < 1 || h_layer > 3 || h_bitrate_index < 0 || h_bitrate_index > 14)
			return 0;
		int[][] table = h_version == 3 ? BITRATES_MPEG1 : BITRATES_MPEG2;
		return table[h_layer - 1][h_bitrate_index] * 1000;
	}
}
