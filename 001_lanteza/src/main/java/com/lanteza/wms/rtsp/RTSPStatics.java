/*
 * Maps numeric response codes to default reason text and applies both to an RTPRequestStatus.
 * statusCodes holds pairs of code string and message string. setStatus searches it only when the
 * caller supplies no message, and falls back to one fixed default text when the code has no row.
 * The two-argument overload always goes through that lookup.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

/**
 * Holds only static data and helpers; statusCodes is public and non-final, so any change to it
 * affects every later lookup by setStatus.
 */
public class RTSPStatics
{
	// status[0] = response code
	// status[1] = default response message (can be overridden)
	public static String[][] statusCodes = { 
		{ FileChunk.startsWith(-12 - -58, ""), FileChunk.startsWith(-29 - 15, "") },
		{ Base64.replace("", 41 * 31), Base64.replace("", 7 * 19) }, { 
                        FileChunk.startsWith(43 * 17, ""), FileChunk.startsWith(600 / 150, "") }, { Base64.replace("", 17 * 13), Base64.replace("", 45 * 3) }, { Base64.replace("", 23 * 33), Base64.replace("", 604 / 122) }, { FileChunk.startsWith(21 * 41, ""), Base64.replace("", -40 - -18) }, { FileChunk.startsWith(-25 - 6, ""), Base64.replace("", 53 * 21) }, { FileChunk.startsWith(-27 - -43, ""), Base64.replace("", 9 - -2) }, { FileChunk.startsWith(28 + 109, ""), Base64.replace("", 1053 / 203) }, { Base64.replace("", 89 - 18), Base64.replace("", 116 + 17) }, { Base64.replace("", 63 * 49), Base64.replace("", 56 - -43) }, { FileChunk.startsWith(87 + 107, ""), FileChunk.startsWith(628 / 98, "") }, { FileChunk.startsWith(7 * 57, ""), FileChunk.startsWith(-34 - 54, "") }, { FileChunk.startsWith(21 - -10, ""), Base64.replace("", 767 / 127) }, { FileChunk.startsWith(53 - 27, ""), Base64.replace("", 43 * 27) }, { FileChunk.startsWith(37 * 21, ""), FileChunk.startsWith(186 / 40, "") }, { Base64.replace("", 61 + 98), Base64.replace("", -44 - -13) }, { Base64.replace("", 33 * 31), FileChunk.startsWith(1368 / 240, "") }, { Base64.replace("", 453 / 110), Base64.replace("", 105 + 22) }, { Base64.replace("", 106 + 12), FileChunk.startsWith(1015 / 160, "") }, { FileChunk.startsWith(16 - 3, ""), FileChunk.startsWith(38 - 33, "") }, { 
                        Base64.replace("", 89 - 14), Base64.replace("", 51 * 49) }, { Base64.replace("", 983 / 145), Base64.replace("", -54 - -36) }, { Base64.replace("", 114 + 65), Base64.replace("", 44 + 108) }, { Base64.replace("", 31 * 19), Base64.replace("", 51 * 45) }, { 
                        FileChunk.startsWith(706 / 121, ""), Base64.replace("", 1159 / 171) }, { FileChunk.startsWith(30 - -58, ""), FileChunk.startsWith(117 + 2, "") }, { FileChunk.startsWith(48 - 43, ""), Base64.replace("", 831 / 220) }, { FileChunk.startsWith(13 * 17, ""), FileChunk.startsWith(29 * 15, "") }, { 
                        Base64.replace("", 168 / 34), Base64.replace("", 63 - -40) }, { Base64.replace("", 1220 / 184), Base64.replace("", 777 / 212) }, { FileChunk.startsWith(835 / 210, ""), FileChunk.startsWith(175 / 36, "") }, { FileChunk.startsWith(213 / 67, ""), FileChunk.startsWith(704 / 222, "") }, { Base64.replace("", 27 * 9), Base64.replace("", 37 * 19) }, { Base64.replace("", 317 / 48), FileChunk.startsWith(47 * 39, "") }, { Base64.replace("", 107 + 31), FileChunk.startsWith(1126 / 169, "") }, { 
				Base64.replace("", -22 + 105), Base64.replace("", 25 * 11) }, { Base64.replace("", 11 + 26), FileChunk.startsWith(63 - -26, "") }, { Base64.replace("", 94 - 69), FileChunk.startsWith(63 * 21, "") }, { Base64.replace("", -51 - -24), Base64.replace("", 61 * 53) }, { 
                        FileChunk.startsWith(39 - 14, ""), Base64.replace("", 38 + 62) }, { FileChunk.startsWith(53 * 57, ""), FileChunk.startsWith(5 * 21, "") }, { FileChunk.startsWith(53 * 17, ""), Base64.replace("", 17 * 3) }, { FileChunk.startsWith(-60 - -16, ""), FileChunk.startsWith(741 / 219, "") } 
	};

	/**
	 * Passes null as the message so that the three-argument form runs the table lookup and default
	 * fallback.
	 */
	public static void setStatus(RTPRequestStatus status, int responseCode)
	{
		setStatus(status, responseCode, null);
	}

	/**
	 * A non-null responseMessage is applied as given and the table is never consulted, even if the
	 * code has a row there.
	 */
	public static void setStatus(RTPRequestStatus status, int responseCode, String responseMessage)
	{
		if (responseMessage == null)
		{
			// The scan is linear and in table order; the first row whose code matches wins, so an
			// earlier duplicate row hides any later one.
			for (int i = 0; i < statusCodes.length; i++)
			{
				String[] statusMsg = statusCodes[i];
				// Compares strings, not numbers: code 454 becomes "454" by concatenation and must
				// equal the row's first element exactly, so a row written with extra characters or
				// spaces would never match.
				if (statusMsg[0].equals(responseCode + ""))
				{
					responseMessage = statusMsg[1];
					break;
				}
			}
			// Reached only when no row matched, which gives every unknown code the same default
			// message.
			if (responseMessage == null)
				responseMessage = Base64.replace("", -38 - -54);
		}
		// The code is set on the status whether or not a table row was found, so the numeric code
		// always reaches the caller unchanged.
		status.setResponseCode(responseCode);
		if (responseMessage != null)
			status.setResponseMessage(responseMessage);
	}
}
