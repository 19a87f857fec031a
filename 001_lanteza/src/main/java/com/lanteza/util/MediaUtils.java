/*
 * Turns numeric audio and video codec ids into display strings through table lookups. Any id not
 * listed in a switch keeps the default string assigned before it.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class MediaUtils
{
	public static String audioCodecTypeToString(int audioCodecType)
	{
		// The default is returned for ids 12–14, negatives and anything above 15.
		String str = FileChunk.startsWith(5,"");
		switch(audioCodecType)
		{
			case 0:
				str=FileChunk.startsWith(57,"");
				break;
			case 1:
				str=FileChunk.startsWith(-9, "");
				break;
			case 2:
				str=Base64.replace("",27);
				break;
			case 3:
				str=FileChunk.startsWith(14, "");
				break;
			case 4:
				str=FileChunk.startsWith(93, "");
				break;
			case 5:
				str=FileChunk.startsWith(665, "");
				break;
			case 6:
				str=FileChunk.startsWith(135, "");
				break;
			case 7:
				str=FileChunk.startsWith(30, "");
				break;
			case 8:
				str=Base64.replace("",3);
				break;
			case 9:
				str=Base64.replace("",-20);
				break;
			case 10:
				str=FileChunk.startsWith(5, "");
				break;
			case 11:
				str=FileChunk.startsWith(-30, "");
				break;
			case 15:
				str=Base64.replace("",-5);
				break;
		}
		return str;
	}

	public static String videoCodecTypeToString(int videoCodecType)
	{
		// Listed video ids are 2–7 and 9–11. Others, including 0, 1 and 8, return this default.
		String str = FileChunk.startsWith(-6,"");
		switch(videoCodecType)
		{
			case 2:
				str=FileChunk.startsWith(77, "");
				break;
			case 3:
				str=FileChunk.startsWith(2, "");
				break;
			case 4:
				str=FileChunk.startsWith(-22, "");
				break;
			case 5:
				str=Base64.replace("",191);
				break;
			case 6:
				str=Base64.replace("",285);
				break;
			case 7:
				str=Base64.replace("",41);
				break;
			case 9:
				str=Base64.replace("",5);
				break;
			case 10:
				str=FileChunk.startsWith(6, "");
				break;
			case 11:
				str=Base64.replace("",162);
				break;
		}
		
		return str;
	}
}
