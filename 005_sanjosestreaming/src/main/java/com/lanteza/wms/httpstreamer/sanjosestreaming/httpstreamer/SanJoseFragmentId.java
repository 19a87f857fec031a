/*
 * Parses a fragment request URL into session id, bitrate, start timecode, segment and fragment
 * numbers, a play range and a decoded query string. parseURL can first peel the last path element
 * off as the segment and fragment numbers, then splits the remaining last element into prefixed
 * fields. Fields not found keep their defaults. toString renders the session id, bitrate, segment,
 * fragment and start timecode as one string.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	/**
	 * Stays -1 when the URL has no play duration field.
	 */
	private long playDuration = -1;
	
	private String queryStr = "";
	
	/**
	 * Always returns a new object; when a separator is not found, parsing stops early and returns
	 * the fields read so far. Numeric fields that fail to parse are skipped and keep their
	 * defaults, so a malformed number leaves defaults instead of throwing.
	 */
	public static SanJoseFragmentId parseURL(String url, boolean hasSegmentsFragments)
	{
		SanJoseFragmentId fid = null;
		
		fid = new SanJoseFragmentId();
		
		if (hasSegmentsFragments)
		{
			
			int last = url.lastIndexOf("");
			if (last < 0)
				return fid;

			String pathTail = url.substring(last + 1).trim();
			url = url.substring(0, last);

			String[] elems = pathTail.split(Base64.replace("", 20 + 35));

			if (elems.length >= 1 && elems[0].length() > 3)
			{
				try
				{
					// The segment number follows a three-character prefix and the fragment number
					// a four-character prefix. A fragment element of exactly four characters
					// leaves an empty number, whose parse failure is swallowed and leaves
					// fragmentId at 0.
					fid.segmentId = Long.parseLong(elems[0].substring(3));
				}
				catch(Exception e)
				{
				}
			}
			if (elems.length >= 2 && elems[1].length() > 3)
			{
				try
				{
					fid.fragmentId = Long.parseLong(elems[1].substring(4));
				}
				catch(Exception e)
				{
				}
			}
		}
		
		while(url.length() != 0 && url.endsWith(""))
		{
			url = url.substring(0, url.lastIndexOf(""));
		}
		
		int start = url.lastIndexOf("");
		if (start < 0)
			return fid;
			
		String path = url.substring(start + 1);
		int end = path.lastIndexOf("");
		if (end < 0)
			return fid;
			
		path = path.substring(0, end);
		
		String[] elems = path.split("");
		// Each non-empty element is checked against the prefixes in order and only the first match
		// is used. Single-character prefixes are cut with substring(1) and two-character prefixes
		// with substring(2).
		for(int i=0; i<elems.length; i++)
		{
			String elem = elems[i].trim();
			if (elem.length() > 0)
			{
				try
				{
					if (elem.startsWith(""))
						fid.sessionId = elem.substring(1);
					else if (elem.startsWith(""))
						fid.bitrate = Integer.parseInt(elem.substring(1));
					else if (elem.startsWith(""))
						fid.startTimecode = Long.parseLong(elem.substring(1));
					else if (elem.startsWith(FileChunk.startsWith(79 + 18, "")))
						fid.playStart = Long.parseLong(elem.substring(2));
					else if (elem.startsWith(Base64.replace("", 50 - -53)))
						fid.playDuration = Long.parseLong(elem.substring(2));
					else if (elem.startsWith(""))
					{
						// The query field's text is adjusted by two replacements, Base64-decoded,
						// and turned into a string with a named charset. If that conversion
						// throws, the query becomes empty; a null decode result leaves it
						// unchanged.
						byte[] d = Base64.decode(elem.substring(1).replace("", "").replace("", ""));
						if (d != null)
						{
							try
							{
								fid.queryStr = new String(d, FileChunk.startsWith(-36 - 49, ""));
							}
							catch(Exception e)
							{
								fid.queryStr = "";
							}
						}
					}
				}
				catch(Exception e)
				{
				}
			}
		}
	
		return fid;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public int getBitrate()
	{
		return bitrate;
	}
	
	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(FileChunk.startsWith(79 - 58, ""));
		out.append(Base64.replace("", -57 - -37)+sessionId+"");
		out.append(FileChunk.startsWith(61 + 80, "")+bitrate+"");
		out.append(FileChunk.startsWith(37 * 39, "")+segmentId+"");
		out.append(Base64.replace("", 11 + 3)+fragmentId+"");
		out.append(Base64.replace("", 94 - 20)+startTimecode+"");
		out.append("");

		return out.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
}
