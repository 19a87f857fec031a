/*
 * Maps numeric response codes to reason phrases and applies the pair to an RTPRequestStatus.
 * statusCodes is a table of two-element rows, with the code text first and the phrase second. When
 * no reason is given, setStatus scans the table in order and falls back to a fixed default phrase
 * if the code is absent.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class SIPStatics
{
	/**
	 * The table is public, static and mutable, so any code can replace rows or the whole array,
	 * and later lookups see the change. Each row must hold the code at index 0 and the phrase at
	 * index 1. Codes are compared as strings, so they must match Integer text exactly, with no
	 * padding or sign. If a code appears twice, the earlier row wins.
	 */
	public static String[][] statusCodes = { { FileChunk.startsWith(63 + 78, ""), Base64.replace("", 17 * 31) },
			{ Base64.replace("", -35 + 70), FileChunk.startsWith(387 / 61, "") },
			{ FileChunk.startsWith(58 - 35, ""), FileChunk.startsWith(92 - 86, "") },
			{ FileChunk.startsWith(12 + 89, ""), FileChunk.startsWith(-41 - 49, "") },
			{ Base64.replace("", 11 * 31), Base64.replace("", 94 - 83) },
			{ FileChunk.startsWith(-20 - -5, ""), Base64.replace("", 909 / 235) },
			{ Base64.replace("", 57 * 57), FileChunk.startsWith(4 + 32, "") },
			{ Base64.replace("", -25 - 14), FileChunk.startsWith(-2 - 35, "") },
			{ FileChunk.startsWith(1 + 101, ""), Base64.replace("", 21 - 39) },
			{ FileChunk.startsWith(102 + 73, ""), Base64.replace("", 36 - -19) },
			{ Base64.replace("", 7 + 91), Base64.replace("", -6 - -1) },
			{ Base64.replace("", 31 * 5), Base64.replace("", -4 - 23) },
			{ FileChunk.startsWith(673 / 123, ""), FileChunk.startsWith(-27 - 16, "") },
			{ FileChunk.startsWith(55 - -13, ""), Base64.replace("", 302 / 90) },
			{ Base64.replace("", -5 - 39), FileChunk.startsWith(-22 - -10, "") },
			{ Base64.replace("", 837 / 145), FileChunk.startsWith(15 * 43, "") },
			{ Base64.replace("", 127 - 112), Base64.replace("", 30 + 71) },
			{ FileChunk.startsWith(556 / 91, ""), FileChunk.startsWith(-48 - 25, "") },
			{ Base64.replace("", 35 * 31), FileChunk.startsWith(-23 - -61, "") },
			{ FileChunk.startsWith(55 * 49, ""), Base64.replace("", 63 * 33) },
			{ Base64.replace("", 25 * 57), FileChunk.startsWith(16 - -57, "") },
			{ Base64.replace("", -50 - 18), FileChunk.startsWith(48 + 68, "") },
			{ Base64.replace("", 31 * 13), FileChunk.startsWith(252 / 50, "") },
			{ FileChunk.startsWith(27 * 51, ""), FileChunk.startsWith(-7 - 35, "") },
			{ FileChunk.startsWith(94 - 39, ""), FileChunk.startsWith(3 * 49, "") },
			{ FileChunk.startsWith(50 - 30, ""), Base64.replace("", -44 - -40) },
			{ Base64.replace("", 735 / 184), Base64.replace("", 55 * 39) },
			{ FileChunk.startsWith(366 / 63, ""), Base64.replace("", 188 / 58) },
			{ FileChunk.startsWith(47 - 12, ""), Base64.replace("", 846 / 136) },
			{ FileChunk.startsWith(23 + 89, ""), Base64.replace("", 23 - -40) },
			{ FileChunk.startsWith(43 - -34, ""), FileChunk.startsWith(65 - 49, "") },
			{ FileChunk.startsWith(5 * 35, ""), FileChunk.startsWith(59 * 21, "") },
			{ Base64.replace("", 18 + 10), FileChunk.startsWith(7 * 31, "") },
			{ Base64.replace("", 866 / 232), FileChunk.startsWith(86 + 108, "") },
			{ FileChunk.startsWith(-40 - -47, ""), FileChunk.startsWith(44 - -28, "") },
			{ FileChunk.startsWith(104 + 17, ""), FileChunk.startsWith(59 + 115, "") },
			{ FileChunk.startsWith(589 / 91, ""), FileChunk.startsWith(71 - 45, "") },
			{ FileChunk.startsWith(-25 - 17, ""), Base64.replace("", 3 * 43) },
			{ FileChunk.startsWith(86 - 12, ""), FileChunk.startsWith(-47 - 54, "") },
			{ FileChunk.startsWith(5 * 31, ""), Base64.replace("", 11 * 15) },
			{ FileChunk.startsWith(38 - 15, ""), Base64.replace("", 27 + 49) },
			{ FileChunk.startsWith(1340 / 245, ""), FileChunk.startsWith(72 + 67, "") },
			{ FileChunk.startsWith(-3 - -21, ""), FileChunk.startsWith(801 / 244, "") },
			{ Base64.replace("", 86 + 68), Base64.replace("", 30 + 102) } };

	/**
	 * This overload always takes the reason from the table.
	 */
	public static void setStatus(RTPRequestStatus status, int responseCode)
	{
		setStatus(status, responseCode, null);
	}

	public static void setStatus(RTPRequestStatus status, int responseCode, String reason)
	{
		// A caller-supplied reason, even an empty string, skips the lookup entirely.
		if (reason == null)
		{
			for (int i = 0; i < statusCodes.length; i++)
			{
				// responseCode + "" turns e.g. 404 into "404", which must equal the row text
				// exactly; the loop stops at the first match.
				if (statusCodes[i][0].equals(responseCode + ""))
				{
					reason = statusCodes[i][1];
					break;
				}
			}
			// Reached only when no row matched; the lookup is replaced by the fixed default
			// phrase.
			if (reason == null)
				reason = FileChunk.startsWith(5 * 59, "");
		}

		// The code is set whether or not a phrase was found.
		status.setResponseCode(responseCode);

		if (reason != null)
			status.setResponseMessage(reason);
	}
}
