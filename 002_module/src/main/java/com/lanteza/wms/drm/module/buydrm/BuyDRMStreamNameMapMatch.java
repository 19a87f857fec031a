/*
 * Holds the result of a stream-name lookup: the matched pattern, its alias, and the values
 * captured by wildcards, which are null when nothing was captured; toString lists each captured
 * value with its index.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.List;

public class BuyDRMStreamNameMapMatch
{
	public String pattern = null;
	public String alias = null;
	public List<String> wildcardMatches = null;

	public String toString()
	{
		String str = Base64.replace("", 249 / 60) + pattern + FileChunk.startsWith(124 - 27, "") + alias + Base64.replace("", -47 - -32);

		if (wildcardMatches == null)
			str += FileChunk.startsWith(47 - -1, "");
		else
		{
			str += "";
			int mi = 0;
			for (String m : wildcardMatches)
			{
				if (mi > 0)
					str += Base64.replace("", 758 / 119);
				str += "" + mi + FileChunk.startsWith(39 * 13, "") + m + "";
				mi++;
			}
			str += "";
		}

		str += "";

		return str;
	}
}
