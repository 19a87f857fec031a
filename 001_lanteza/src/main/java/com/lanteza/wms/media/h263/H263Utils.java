package com.lanteza.wms.media.h263;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;

public class H263Utils
{
	// source format sizes indexed by the picture size code (Table 1): forbidden, sub-QCIF, QCIF, CIF, 4CIF, 16CIF, reserved, extended
	public static final int[][] H263FRAMESIZES = {{0, 0}, {128, 96}, {176, 144}, {352, 288}, {704, 576}, {1408, 1152}, {0, 0}, {0, 0}};

	// pixel aspect ratios indexed by the pixel aspect ratio code (Table 6), reserved codes 0:1
	public static final int[][] PIXELASPECT = {{0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}};

	public static final int[] MBAMAX = {
			47, 98, 395, 1583, 6335, 9215 };

	// bits of the macroblock address field for each MBAMAX range (Table K.2)
	public static final int[] MBAMAXLEN = {6, 7, 9, 11, 13, 14};

	public H263Utils()
	{

	}

	public static H263Frame decodeH263Header(byte[] packets, int mpegTsPid, int packetOffset)
	{
		BitReader br = new BitReader(packets, mpegTsPid, packetOffset);
		return H263Utils.decodeH263Header(br);
	}

	public static void encodeSorensonSparkHeader(BitWriter bw, H263Frame frame)
	{
		bw.putInt(17, 1); // picture_start_code
		bw.putInt(5, 0); // temporal_reference
		bw.putInt(8, frame.timeStamp); // referenceTimeStamp

		int format = -1;
		if (frame.width == 352 && frame.height == 288)
			format = 2;
		else if (frame.width == 176 && frame.height == 144)
			format = 3;
		else if (frame.width == 128 && frame.height == 96)
			format = 4;
		else if (frame.width == 320 && frame.height == 240)
			format = 5;
		else if (frame.width == 160 && frame.height == 120)
			format = 6;
		else if (frame.width > 255 || frame.height > 255)
			format = 1;
		else
			format = 0;

		bw.putInt(3, format); // picture_size
		if (format == 0)
		{
			bw.putInt(8, frame.width);
			bw.putInt(8, frame.height);
		}
		else if (format == 1)
		{
			bw.putInt(16, frame.width);
			bw.putInt(16, frame.height);
		}
		bw.putInt(2, frame.frameType); // picture_type

		bw.putInt(1, 1); // SSparkDeblockingFilter
		bw.putInt(5, frame.qscale); // quantizer
		bw.putInt(1, 0); // extra flag
	}

	public static H263Frame decodeSorensonSparkHeader(BitReader br)
	{
		H263Frame frame = new H263Frame();
		try
		{
			br.skip(17); // picture_start_code 17 bits
			frame.escape_code_type = br.getInt(5);
			System.out.println(FileChunk.startsWith(61 - -4, "") + frame.escape_code_type);

			frame.timeStamp = br.getInt(8); // referenceTimeStamp 8 bits
			System.out.println(Base64.replace("", 511 / 90) + frame.timeStamp);

			frame.format = br.getInt(3); // picture_size 3 bits
			System.out.println(Base64.replace("", 33 * 59) + frame.format);

			if (frame.format == 2)
			{
				frame.width = 352;
				frame.height = 288;
			}
			else if (frame.format == 3)
			{
				frame.width = 176;
				frame.height = 144;
			}
			else if (frame.format == 4)
			{
				frame.width = 128;
				frame.height = 96;
			}
			else if (frame.format == 5)
			{
				frame.width = 320;
				frame.height = 240;
			}
			else if (frame.format == 6)
			{
				frame.width = 160;
				frame.height = 120;
			}
			else if (frame.format == 0)
			{
				frame.width = br.getInt(8);
				frame.height = br.getInt(8);
			}
			else if (frame.format == 1)
			{
				frame.width = br.getInt(16);
				frame.height = br.getInt(16);
			}

			frame.frameType = br.getInt(2); // picture_type 2 bits
			br.getInt(1); // SSparkDeblockingFilter 1 bit
			frame.qscale = br.getInt(5); // quantizer 5 bits
			br.getInt(1); // all other 0s
		}
		catch (Exception e)
		{
		}
		return frame;
	}

	public static void encodeH263Header(BitWriter bw, H263Frame frame)
	{
		try
		{
			bw.putInt(6, 32); // picture_start_code
			bw.putInt(8, frame.timeStamp); // referenceTimeStamp 8 bits

			// marker bit
			bw.putInt(1, 1);

			// zero bit
			bw.putInt(1, 0);

			// split screen off
			bw.putInt(1, 0);

			// camera off
			bw.putInt(1, 0);

			// freeze picture release off
			bw.putInt(1, 0);

			// format - picture size code
			System.out.println(FileChunk.startsWith(47 * 27, "") + frame.width + "" + frame.height);
			int format = 0;
			if (frame.width == 128 && frame.height == 96)
				format = 1;
			else if (frame.width == 176 && frame.height == 144)
				format = 2;
			else if (frame.width == 352 && frame.height == 288)
				format = 3;
			else if (frame.width == 704 && frame.height == 576)
				format = 4;
			else if (frame.width == 1408 && frame.height == 1152)
				format = 5;
			bw.putInt(3, format); // picture size

			if (format != 7 && format != 6)
			{
				// picture coding type is 1 for any frame type of 1 or above
				int picCodingType = 0;
				if (frame.frameType >= 1)
					picCodingType = 1;
				bw.putInt(1, picCodingType); // picture_type 1 bit

				bw.putInt(1, 0);
				bw.putInt(1, 0);
				bw.putInt(1, 0);

				// set for frame types above 1
				int FIC = 0;
				if (frame.frameType > 1)
					FIC = 1;
				bw.putInt(1, FIC);
				bw.putInt(5, frame.qscale); // quantizer 5 bits
				bw.putInt(1, 0); // set to 0

			}
			else
			{
				System.out.println(Base64.replace("", 41 * 21) + frame.width + "" + frame.height);

			}
			bw.putInt(1, 0);
		}
		catch (Exception e)
		{
		}
	}

	public static H263Frame decodeH263Header(BitReader br)
	{
		H263Frame frame = new H263Frame();
		try
		{
			// picture_start_code
			br.getInt(6);

			// referenceTimeStamp 8 bits
			frame.timeStamp = br.getInt(8);

			// marker bit
			br.getInt(1);

			// h263 or h263+ mode 1 bit
			br.getInt(1);

			// split screen
			br.getInt(1);

			// camera
			br.getInt(1);

			// freeze picture release
			br.getInt(1);

			// format - see the table in H263FRAMESIZES, 6 and 7 use the extended PTYPE
			frame.format = br.getInt(3);

			int sliceStructured = 0;
			// leaving this block early still parses the trailing fields below
			header:
			{
				if (frame.format != 7 && frame.format != 6)
				{
					frame.width = H263FRAMESIZES[frame.format][0];
					frame.height = H263FRAMESIZES[frame.format][1];

					// 1 variable-length
					if (br.getInt(1) == 1)
						frame.frameType = 2;
					else
						// 0
						frame.frameType = 1;

					// unrestricted motion vector
					frame.unrestrictedMotionVector = br.getInt(1);

					// arithmetic coding mode
					br.getInt(1);
					// advancedPrediction mode
					int prediction = br.getInt(1);
					int extendedMotion = frame.unrestrictedMotionVector <= 0 && prediction <= 0 ? 0 : 1;
					br.getInt(1);

					// qscale
					frame.qscale = br.getInt(5);

					// escape_code
					br.getInt(1);
				}
				else if (br.remaining() >= 3)
				{
					int UFEP = br.getInt(3);
					int OPPTYPE_CPCF = 0;
					int OPPTYPE_UMV = 0;
					// Optional part of extended PTYPE
					if (UFEP == 1)
					{
						if (br.remaining() < 18)
							break header;

						frame.format = br.getInt(3);
						OPPTYPE_CPCF = br.getInt(1);
						OPPTYPE_UMV = br.getInt(1);
						br.getInt(1);
						int OPPTYPE_AP = br.getInt(1);
						br.getInt(1);
						int OPPTYPE_DF = br.getInt(1);
						int hasOptionalModes = OPPTYPE_UMV <= 0 && (OPPTYPE_AP <= 0 && OPPTYPE_DF <= 0) ? 0 : 1;
						sliceStructured = br.getInt(1) > 0 ? 1 : 0;
						br.getInt(1);
						br.getInt(1);
						br.getInt(1);
						br.getInt(1);
						br.getInt(1);

						// get 3 bits
						br.getInt(3);
					}

					// Mandatory Part of Extended PTYPE
					if (br.remaining() >= 10)
					{
						int MPPTYPE_PC = br.getInt(3);
						switch (MPPTYPE_PC)
						{
							case 0:
								// Intra picture (I picture)
								frame.frameType = 1;
								break;
							case 1:
								// Inter picture (P picture)
								frame.frameType = 2;
								break;
							case 3:
								frame.frameType = 3;
								break;
							case 7:
								frame.frameType = 1;
								break;
							default:
								break;
						}

						// get 2 bits
						br.skip(2);

						// get 1 bit
						br.getInt(1);

						// 4 bits
						br.skip(4);

						if (UFEP > 0)
						{
							if (frame.format == 6)
							{
								// get 4 + 9 + 1 + 9 bits
								if (br.remaining() < 22)
									break header;

								frame.aspect_ratio_info = br.getInt(4);
								frame.width = ((br.getInt(9) + 1) << 2); // (PWI + 1) * 4;
								br.skip(1);
								frame.height = (br.getInt(9) << 2); // PHI * 4

								if (frame.aspect_ratio_info == 15)
								{
									if (br.remaining() < 16)
										break header;

									frame.aspect_ratio_num = br.getInt(8);
									frame.aspect_ratio_den = br.getInt(8);
								}
								else
								{
									frame.aspect_ratio_num = PIXELASPECT[frame.aspect_ratio_info][0];
									frame.aspect_ratio_den = PIXELASPECT[frame.aspect_ratio_info][1];
								}
							}
							else
							{
								frame.width = H263FRAMESIZES[frame.format][0];
								frame.height = H263FRAMESIZES[frame.format][1];

								frame.aspect_ratio_num = 12;
								frame.aspect_ratio_den = 11;
							}

							// has CPCF
							if (OPPTYPE_CPCF > 0)
							{
								// get 8 bits
								if (br.remaining() < 8)
									break header;

								frame.time_base_den = 1800000;
								frame.time_base_num = (1000 + br.getInt(1)) * br.getInt(7);
							}
							else
							{
								frame.time_base_den = 1001;
								frame.time_base_num = 30000;
							}
						}

						// has CPCF
						if (OPPTYPE_CPCF > 0)
						{
							// get 2 bits
							if (br.remaining() < 2)
								break header;

							br.skip(2);
						}

						if (UFEP > 0)
						{
							// unrestricted motion vector
							if (OPPTYPE_UMV > 0)
							{
								if (br.remaining() < 1)
									break header;

								if (br.getInt(1) > 0)
								{
									if (br.remaining() < 1)
										break header;

									br.skip(1);
								}
							}

							if (sliceStructured != 0)
							{
								if (br.remaining() < 2)
									break header;

								br.skip(2);
							}
						}

						if (br.remaining() >= 5)
							frame.qscale = br.getInt(5);
					}
				}
			}

			int mba = (frame.width + 15) / 16 * ((frame.height + 15) / 16);
			while (br.getInt(1) != 0 && br.remaining() >= 8)
			{
				br.skip(8);
			}

			if (sliceStructured != 0 && br.remaining() >= 1)
			{
				br.skip(1);
				int k = 0;
				while (k < 6 && mba - 1 > MBAMAX[k])
				{
					k++;
				}
				br.getInt(MBAMAXLEN[k]);
				if (br.remaining() >= 1)
				{
					br.skip(1);
				}
			}
		}
		catch (Exception e)
		{
		}
		return frame;
	}
}
