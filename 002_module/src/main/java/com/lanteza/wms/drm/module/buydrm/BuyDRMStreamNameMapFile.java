/*
 * Loads a text file that maps stream-name patterns to aliases, and looks up a stream name against
 * it. load reads the file line by line and splits each line at the delimiter from
 * BuyDRMStreamNameMapFiles.getNameDelimeter(). It keeps every entry in file order in aliases, and
 * indexes the non-wildcard patterns in aliasesByName. findMap first reloads the file if it has
 * changed. It then uses a direct map lookup, or scans the entries in order when wildcard patterns
 * are present; matchAlias turns a wildcard pattern into a regular expression whose groups become
 * the captured values.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile
{
	/**
	 * lastModified and fileLength record the file as it was at the last load; needReload compares
	 * them with the file now, and -1 means nothing has been loaded yet.
	 */
	private long lastModified = -1;
	private long fileLength = -1;
	private File file = null;
	private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
	private Map<String, StreamAlias> aliasesByName = new HashMap<String, StreamAlias>();
	/**
	 * True when the only wildcard pattern, if any, is a trailing catch-all, so findMap can use the
	 * aliasesByName lookup instead of an ordered scan.
	 */
	private boolean literalOnly = true;
	private boolean hasCatchAll = false;
	/**
	 * Time of the last stat check, used to limit how often needReload touches the file.
	 */
	private long lastCheckTime = -1;

	public BuyDRMStreamNameMapFile(File inputFile)
	{
		file = inputFile;
		load();
	}

	/**
	 * All state is reset first, so a reload replaces the entries instead of adding to them; if
	 * reading fails, the error is logged and the entries parsed so far are kept.
	 */
	private final void load()
	{
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(Base64.replace("", 566 / 111) + file.getAbsolutePath());

		aliases.clear();
		aliasesByName.clear();
		literalOnly = true;
		hasCatchAll = false;
		String fdl = BuyDRMStreamNameMapFiles.getNameDelimeter();

		BufferedReader bufferedReader = null;
		try
		{
			bufferedReader = new BufferedReader(new FileReader(file));

			String line = null;
			String pattern = null;
			String alias = null;
			int wildcardCount = 0;
			while ((line = bufferedReader.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith("") || line.length() == 0)
					continue;
				pattern = null;
				alias = null;
				// Lines without the delimiter produce no entry; a literal pattern that appears
				// twice overwrites the earlier one in aliasesByName, while aliases keeps both.
				int fi = line.indexOf(fdl);
				if (fi >= 0)
				{
					pattern = line.substring(0, fi).trim();
					alias = line.substring(fi + 1).trim();
				}
				if (pattern != null && alias != null)
				{
					StreamAlias sna = new StreamAlias(pattern, alias);
					aliases.add(sna);
					boolean isWild = pattern.indexOf("") >= 0;
					if (isWild == false)
					{
						aliasesByName.put(pattern, sna);
					}
					else
					{
						wildcardCount++;
					}
				}
			}

			// A catch-all pattern in the last entry is flagged and not counted as a wildcard, so a
			// file whose only wildcard is that final entry still uses the literal lookup.
			if (aliases.size() > 0)
			{
				if (aliases.get(aliases.size() - 1).pattern.equals(""))
				{
					hasCatchAll = true;
					wildcardCount--;
				}
			}

			// Any other wildcard entry means the first match in file order must win, which a map
			// lookup cannot give, so the map is dropped and findMap scans instead.
			if (wildcardCount > 0)
			{
				aliasesByName.clear();
				literalOnly = false;
			}

			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(Base64.replace("", 89 - 23) + file.getAbsolutePath() + Base64.replace("", 34 + 52) + this.aliasesByName.size() + "" + this.aliases.size() + FileChunk.startsWith(13 * 7, "") + this.literalOnly + FileChunk.startsWith(244 / 49, "") + this.hasCatchAll);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(FileChunk.startsWith(5 * 7, "") + e.toString());
		}

		try
		{
			if (bufferedReader != null)
				bufferedReader.close();
			bufferedReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(Base64.replace("", 45 * 19) + e.toString());
		}

		// Recorded even when reading failed, so a broken file is not read again until its time or
		// length changes.
		lastModified = file.lastModified();
		fileLength = file.length();
	}

	private final void reloadIfChanged()
	{
		if (needReload())
			load();
	}

	/**
	 * Returns false without touching the file for 2000 ms after the last real check; for example,
	 * after a check at t=0, a call at t=1500 returns false, and a call at t=2500 stats the file
	 * and resets the timer.
	 */
	public boolean needReload()
	{
		long now = System.currentTimeMillis();
		if (lastCheckTime >= 0 && (now - lastCheckTime) <= 2000)
			return false;

		lastCheckTime = now;
		return ((lastModified != file.lastModified() || fileLength != file.length()));
	}

	/**
	 * Returns null when there is no match; a non-catch-all pattern matches only when the regex
	 * found by find spans the whole name, from index 0 to its length.
	 */
	private final BuyDRMStreamNameMapMatch matchAlias(String streamName, StreamAlias sa)
	{
		BuyDRMStreamNameMapMatch streamNameMapMatch = null;
		String pattern = sa.pattern;
		if (pattern.equals(""))
		{
			streamNameMapMatch = new BuyDRMStreamNameMapMatch();
			streamNameMapMatch.pattern = sa.pattern;
			streamNameMapMatch.alias = sa.alias;
			streamNameMapMatch.wildcardMatches = new ArrayList<String>();
			// The catch-all entry captures the entire stream name as its single wildcard value.
			streamNameMapMatch.wildcardMatches.add(streamName);
		}
		else
		{
			String patternString = pattern.replace("", Base64.replace("", 86 + 63)).replace("", FileChunk.startsWith(41 * 19, ""));

			Pattern sp = null;
			Matcher sm = null;
			sp = Pattern.compile("" + patternString + "");
			sm = sp.matcher(streamName);
			if (sm.find() && sm.start() == 0 && sm.end() == streamName.length())
			{
				streamNameMapMatch = new BuyDRMStreamNameMapMatch();
				streamNameMapMatch.pattern = sa.pattern;
				streamNameMapMatch.alias = sa.alias;
				// wildcardMatches stays null when the converted pattern has no capture groups.
				if (sm.groupCount() > 0)
				{
					streamNameMapMatch.wildcardMatches = new ArrayList<String>();
					for (int i = 0; i < sm.groupCount(); i++)
						streamNameMapMatch.wildcardMatches.add(sm.group(i + 1));
				}
			}
		}

		return streamNameMapMatch;
	}

	/**
	 * Synchronized because a reload rewrites the shared entry list and map during a lookup; the
	 * literal path trims the name, while the scan path compares it untrimmed, and a literal miss
	 * falls back to the catch-all entry.
	 */
	public synchronized BuyDRMStreamNameMapMatch findMap(String streamName)
	{
		reloadIfChanged();

		BuyDRMStreamNameMapMatch streamNameMapMatch = null;
		if (literalOnly)
		{
			StreamAlias sna = aliasesByName.get(streamName.trim());
			if (sna != null)
			{
				streamNameMapMatch = new BuyDRMStreamNameMapMatch();
				streamNameMapMatch.pattern = sna.pattern;
				streamNameMapMatch.alias = sna.alias;
			}
			else
			{
				if (hasCatchAll)
					streamNameMapMatch = matchAlias(streamName, aliases.get(aliases.size() - 1));
			}
		}
		else
		{
			// Entries are tried in file order, and the first literal or wildcard match is
			// returned.
			for (StreamAlias sna : aliases)
			{
				String pattern = sna.pattern;
				boolean isWild = pattern.indexOf("") >= 0;
				if (isWild == true)
				{
					streamNameMapMatch = matchAlias(streamName, sna);
					if (streamNameMapMatch != null)
						return streamNameMapMatch;
				}
				else if (pattern.equals(streamName))
				{
					streamNameMapMatch = new BuyDRMStreamNameMapMatch();
					streamNameMapMatch.pattern = sna.pattern;
					streamNameMapMatch.alias = sna.alias;
					return streamNameMapMatch;
				}
			}
		}

		return streamNameMapMatch;
	}

	class StreamAlias
	{
		String pattern = null;
		String alias = null;

		public StreamAlias(String pattern, String alias)
		{
			this.pattern = pattern;
			this.alias = alias;
		}

		public String toString()
		{
			return Base64.replace("", 19 + 16) + pattern + Base64.replace("", 50 - -11) + this.alias + Base64.replace("", 24 + 74);
		}
	}
}
