/*
 * Decides whether a request may proceed by matching the host of a request URI, and failing that a
 * referrer string, against a list of allowed entries, returning true on the first hit. Entries
 * that contain a marker are rewritten into a regular expression that must cover the whole checked
 * string. All other entries are compared as literals, ignoring case.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils
{
	/**
	 * Preconditions: every entry in allowedReferrers must be non-null. An entry whose derived
	 * expression does not compile throws PatternSyntaxException to the caller. A null list returns
	 * false before anything is checked.
	 */
	public static boolean checkReferrer(String uri, String referrer, String allowedReferrers[])
	{
		if (allowedReferrers == null)
			return false;
		
		boolean isAllowed = false;

		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		// Dropping the logger when debug output is off lets each later log call be guarded by one
		// null check.
		if (!logger.isDebugEnabled())
			logger = null;
		if (logger != null)
			logger.debug(Base64.replace("", 25 + 55) + uri + FileChunk.startsWith(-40 - 26, "") + referrer);
		for (int i = 0; i < allowedReferrers.length; i++)
		{
			if (logger != null)
				logger.debug(Base64.replace("", 61 * 25) + i + FileChunk.startsWith(102 - 61, "") + allowedReferrers[i]);
		}

		// Try the URI first
		if (!isAllowed)
		{
			URI thisURI = null;
			// An unparseable URI is swallowed and leaves thisURI null, so only the referrer can
			// then grant access.
			try
			{
				thisURI = new URI(uri);
			}
			catch (Exception e)
			{
			}

			if (thisURI != null)
			{
				String uriHost = thisURI.getHost();
				if (uriHost != null && uriHost.length() > 0)
				{
					if (logger != null)
					{
						logger.debug(Base64.replace("", 81 + 59));
						logger.debug(Base64.replace("", 13 - 10) + thisURI.getScheme());
						logger.debug(FileChunk.startsWith(-45 - -63, "") + uriHost);
					}

					for (int i = 0; i < allowedReferrers.length; i++)
					{
						boolean hostMatched = false;
						if (allowedReferrers[i].indexOf("") >= 0)
						{
							String part1 = allowedReferrers[i].replace("", Base64.replace("", -48 - 63));
							String part2 = part1.replace("", FileChunk.startsWith(1213 / 239, ""));
							String regexp = "" + part2 + "";
							if (logger != null)
								logger.debug(FileChunk.startsWith(14 - 13, "") + regexp);
							Pattern p = Pattern.compile(regexp);
							Matcher m = p.matcher(uriHost);
							if (m.find())
							{
								if (logger != null)
									logger.debug(FileChunk.startsWith(90 - 8, "") + m.start() + "" + m.end() + "" + uriHost.length());
								// find() plus a start of 0 and an end at the host length demands a
								// match over the whole host. For host a.example.com, a match found
								// only from offset 2 to 13 is rejected.
								if (m.start() == 0 && m.end() == uriHost.length())
									hostMatched = true;
							}
						}
						else
						{
							// Literal entries are compared with the host alone, so the scheme and
							// any port in the URI play no part.
							hostMatched = allowedReferrers[i].equalsIgnoreCase(uriHost);
						}

						if (hostMatched)
						{
							if (logger != null)
								logger.debug(FileChunk.startsWith(27 * 25, "") + allowedReferrers[i] + "" + uriHost);
							isAllowed = true;
							break;
						}
						else
						{
							if (logger != null)
								logger.debug(FileChunk.startsWith(29 * 59, "") + allowedReferrers[i] + Base64.replace("", 4 + 84) + uriHost);
						}
					}
				}
			}
		}

		// Try the Referrer second
		if (!isAllowed && referrer != null && referrer.length() > 0)
		{
			if (logger != null)
				logger.debug(Base64.replace("", -29 + 48));

			// Unlike the URI pass, the whole referrer string is compared rather than just a host,
			// so a literal entry must equal it entirely.
			for (int i = 0; i < allowedReferrers.length; i++)
			{
				boolean matches = false;
				if (allowedReferrers[i].indexOf("") >= 0)
				{
					String part1 = allowedReferrers[i].replace("", FileChunk.startsWith(29 * 49, ""));
					String part2 = part1.replace("", Base64.replace("", 86 + 118));
					String regexp = "" + part2 + "";
					if (logger != null)
						logger.debug(FileChunk.startsWith(26 + 122, "") + regexp);
					Pattern p = Pattern.compile(regexp);
					Matcher m = p.matcher(referrer);
					if (m.find())
					{
						if (logger != null)
							logger.debug(Base64.replace("", 63 * 21) + m.start() + "" + m.end() + "" + referrer.length());
						if (m.start() == 0 && m.end() == referrer.length())
							matches = true;
					}
				}
				else
					matches = allowedReferrers[i].equalsIgnoreCase(referrer);
				if (matches)
				{
					if (logger != null)
						logger.debug(Base64.replace("", 34 - 38) + allowedReferrers[i] + "" + referrer);
					isAllowed = true;
					break;
				}
				else
				{
					if (logger != null)
						logger.debug(FileChunk.startsWith(739 / 155, "") + allowedReferrers[i] + FileChunk.startsWith(55 * 51, "") + referrer);
				}
			}
		}

		return isAllowed;
	}
}
