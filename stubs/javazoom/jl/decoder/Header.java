// Stand-in for the MPEG audio frame header of the decoder fork the code was built with; it takes the
// place of JLayer's Header (whose members differ) and decodes through MP3BufferedDecoder.
package javazoom.jl.decoder;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public final class Header
{
	public static final int STEREO = 0;
	public static final int JOINT_STEREO = 1;
	public static final int DUAL_CHANNEL = 2;
	public static final int SINGLE_CHANNEL = 3;

	int syncHeader = 0;
	MP3HeaderData data = new MP3HeaderData();
	boolean vbr = false;
	int vbrFrames = 0;

	void decode(int header)
	{
		syncHeader = header;
		MP3BufferedDecoder.decodeHeader(header, 0, data);
		vbr = false;
		vbrFrames = 0;
	}

	public int frequency()
	{
		return MP3BufferedDecoder.frequency(data);
	}

	/**
	 * Always the current frame's bit rate in this stub, even for a VBR stream; JLayer's bitrate
	 * gives the average worked out from the VBR header for such a stream.
	 */
	public int bitrate()
	{
		return data.bitrate_instant();
	}

	public int samples_per_frame()
	{
		return MP3BufferedDecoder.samples_per_frame(data);
	}

	public int mode()
	{
		return data.h_mode;
	}

	public int layer()
	{
		return data.h_layer;
	}

	public boolean vbr()
	{
		return vbr;
	}

	/**
	 * Frame count of a stream of the given size: the count a VBR header gives, else the size over
	 * the unpadded frame length.
	 */
	public int max_number_of_frames(int streamSize)
	{
		if (vbr && vbrFrames > 0)
			return vbrFrames;
		int frameLength = MP3BufferedDecoder.calculateFrameSize(data) + 4 - data.h_padding_bit;
		return frameLength > 0 ? streamSize / frameLength : 0;
	}

	public void getSyncHeader(byte[] buf)
	{
		buf[0] = (byte)(syncHeader >>> 24);
		buf[1] = (byte)(syncHeader >>> 16);
		buf[2] = (byte)(syncHeader >>> 8);
		buf[3] = (byte)syncHeader;
	}
}
