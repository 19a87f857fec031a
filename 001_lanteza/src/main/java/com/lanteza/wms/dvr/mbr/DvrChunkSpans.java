/*
 * Collects one identified store's chunk spans in the order added and its gaps in a sorted TreeSet,
 * with an optional bitrate. getSpansAndGaps merges both into one timeline by start time.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The spans of contiguous chunks of one stream store, in recording order, and the gaps found between them.
 */
public class DvrChunkSpans
{
	public String identifier;
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();

	/**
	 * Nothing here sorts the spans, so the first and last spans are the first and last ones added.
	 */
	private List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();
	/**
	 * A null value means unset, and getBitrate reports it as 0.
	 */
	private Long bitrate = null;

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	public List<DvrChunkSpan> getSpans()
	{
		return spans;
	}

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public int size()
	{
		return spans.size();
	}

	public DvrChunkSpan getFirstSpan()
	{
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	public long getBitrate()
	{
		return bitrate == null ? 0 : bitrate.longValue();
	}

	public void setBitrate(Long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Spans and gaps merged in order of their start in the given time scale (a span before a gap at the same start).
	 */
	public Collection<Object> getSpansAndGaps(IDvrConstants.DvrTimeScale timeScale)
	{
		TreeMap<Long, List<Object>> ordered = new TreeMap<Long, List<Object>>();
		for (DvrChunkSpan span : spans)
		{
			// DVR time is the default, used for DVR_TIME and also for a null scale.
			long start = span.dvrTime;
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				start = span.packetTimecode;
			else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
				start = span.utcTimecode;
			add(ordered, start, span);
		}
		for (DvrSpanGap gap : gaps)
			add(ordered, gap.startTime, gap);

		List<Object> result = new ArrayList<Object>();
		// TreeMap values come out in ascending start order. Items sharing a start keep insertion
		// order, so a span and a gap both at 4000 come out as the span, then the gap.
		for (List<Object> items : ordered.values())
			result.addAll(items);
		return result;
	}

	private static void add(TreeMap<Long, List<Object>> ordered, long start, Object item)
	{
		List<Object> items = ordered.get(start);
		if (items == null)
		{
			items = new ArrayList<Object>();
			ordered.put(start, items);
		}
		items.add(item);
	}
}
