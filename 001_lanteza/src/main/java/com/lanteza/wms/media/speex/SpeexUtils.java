package com.lanteza.wms.media.speex;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReaderFast;
import com.lanteza.util.IBitReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class SpeexUtils
{
	public static final int SPEEX_MODES_NARROWBAND = 0;
	public static final int SPEEX_MODES_WIDEBAND = 1;
	public static final int SPEEX_MODES_ULTRAWIDEBAND = 2;
	
	public static final int SPEEX_SAMPLESPERFRAME_WIDEBAND = 320;
	public static final int SPEEX_SAMPLEFREQUENCY_WIDEBAND = 16000;
	public static final int SPEEX_CHANNELS_MONO = 1;	
	
	public static final int NB_SUBMODES = 16;
	public static final int NB_SUBMODE_BITS = 4;
	public static final int SB_SUBMODES = 8;
	public static final int SB_SUBMODE_BITS = 3;

	// bits of in-band signal data by signal code; bits of a wideband layer (its 4 header bits included) by mode, -1 reserved;
	// bits of a narrowband frame (its 5 header bits included) by mode
	public static final int INBAND_SKIP_TABLE[] = { 1, 1, 4, 4, 4, 4, 4, 4, 8, 8, 16, 16, 32, 32, 64, 64 };
	public static final int WB_SKIP_TABLE[] = { 4, 36, 112, 192, 352, -1, -1, -1 };
	public static final int NB_SKIP_TABLE[] = { 5, 43, 119, 160, 220, 300, 364, 492, 79 };

	public static final int VALIDFRAMERESULT_ERROR = -1;
	public static final int VALIDFRAMERESULT_OK = 0;
	public static final int VALIDFRAMERESULT_GOODFRAME = 1;
	public static final int VALIDFRAMERESULT_ENDSEQUENCE = 2;

	public static int validateFrame(IBitReader bits)
	{
		if (bits.remaining()<5)
			return VALIDFRAMERESULT_ERROR;

		int lastbit = 0;
		int submode = 0;
		int skip = 0;
		int nb_submodes = 0;
		int nb_frames = 0;

		while (bits.remaining()>=5)
		{
			/* Search for a NB or WB frame */
			nb_submodes = 0;
			while (bits.remaining()>=4 && ((lastbit = bits.getInt(1)) != 0))
			{
				int id = bits.getInt(3);
				skip = WB_SKIP_TABLE[id];

				if (skip < 0)
				{
					return VALIDFRAMERESULT_ERROR;
				}
				skip -= 4;

				if (bits.remaining()<skip)
				{
					return VALIDFRAMERESULT_ERROR;
				}

				bits.skip(skip);
				nb_submodes++;

				/* If we get a SB frame that's not a NB frame */
				if (nb_submodes > 2)
				{
					return VALIDFRAMERESULT_ERROR;
				}

				if (bits.remaining()<1 || bits.peekInt(1) == 0)
					break;
			}

			/* A NB frame was already read in an earlier pass */
			if (nb_frames>0)
			{
				return VALIDFRAMERESULT_GOODFRAME;
			}

			if (bits.remaining() < 4)
			{
				return VALIDFRAMERESULT_ERROR;
			}

			/* Search for a NB frame */
			int nb_mode = bits.getInt(4);
			if (nb_mode == 15)
			{
				/* We found a terminator */
				return VALIDFRAMERESULT_ENDSEQUENCE;
			}
			else if (nb_mode == 14)
			{
				/* We found an in-band signal */

				if (bits.remaining() < 4)
				{
					return VALIDFRAMERESULT_ERROR;
				}
				nb_mode = bits.getInt(4);
				skip = INBAND_SKIP_TABLE[nb_mode];
				if (bits.remaining()<skip)
				{
					return VALIDFRAMERESULT_ERROR;
				}

				bits.skip(skip);
				continue;
			}
			else if (nb_mode == 13)
			{
				/* We found a user defined packet */
				
				if(bits.remaining() < 5)
				{
					return VALIDFRAMERESULT_ERROR;
				}
				
				int framesize = bits.getInt(5) << 3; /* Read frame size in bytes */
				
				if(bits.remaining()<framesize)
				{
					return VALIDFRAMERESULT_ERROR;
				}
				
				bits.skip(framesize); /* Skip data for user defined space */
				
				continue;
			}
			else if (nb_mode > 8)
			{
				return VALIDFRAMERESULT_ERROR;
			}
			else
			{
				submode = nb_mode;
			}

			/* Search the rest of the bits we need to skip for a non-wideband frame */
			skip = NB_SKIP_TABLE[submode];
			skip -= 5;	// equals (bits eaten by the submode and the id of 4 bits)

			if (bits.remaining()<skip)
			{
				return VALIDFRAMERESULT_ERROR;
			}

			bits.skip(skip);
			nb_frames++;

			if (bits.remaining()<1)
			{
				return VALIDFRAMERESULT_GOODFRAME;
			}

			/* see if the next subframe is another NB frame */
			if (bits.peekInt(1) == 0)
			{
				return VALIDFRAMERESULT_GOODFRAME;
			}
		}
		
		return VALIDFRAMERESULT_OK;
	}
	
	public static boolean validatePacket(byte[] data, int offset, int length)
	{
		try
		{
			IBitReader bits = new BitReaderFast(data, offset, length);
			boolean sawterminator=false; 
			int goodFramesCount = 0;
			
			while (bits.remaining()>=43)
			{
				int result = validateFrame(bits);
				if (result == VALIDFRAMERESULT_ERROR)
					return false;
				else
				if (result == VALIDFRAMERESULT_ENDSEQUENCE)
					sawterminator = true;
				else
				if (result == VALIDFRAMERESULT_GOODFRAME)
					goodFramesCount++;
			}
			
			if (bits.remaining()>8)
			{
				return false;
			}
			
			return true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SpeexUtils.class).error(Base64.replace("", 454 / 133)+e.toString());
			e.printStackTrace();
		}
		
		return true;
	}

}
