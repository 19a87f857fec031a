/*
 * Builds a multi-bitrate playlist alignment for DVR stream stores. For each bitrate it turns the
 * store's manifest and time map into chunk spans, then finds gaps inside and around those spans on
 * the alignment's time scale. It cuts out the parts of those gaps that every bitrate shares, and
 * fills what is left with chunks borrowed from other bitrates. createAlignment runs these steps
 * from the start of each store, while updateAlignment resumes after the last store index already
 * recorded in each bitrate's alignment entry. The spans array is filled and read in the iteration
 * order of alignment.getBitRates(), and each finished entry is handed back through alignment.add.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds no span data between calls: every pass rebuilds its spans array and only the alignment
 * object keeps results.
 */
public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver
{
	/**
	 * Cached once from the alignment at construction; isWideGap and the start-of-fill check in the
	 * playlist builders compare against this value.
	 */
	private int minimumGapSize;
	private IDvrMbrPlaylistAlignment alignment;
	
	private boolean logSpans = false;
	private boolean logTimeMap = false;
	private boolean logGaps = false;
	private boolean logToSystem = false;
	
	private final static Class<DvrMbrAlignmentResolver> logClass = DvrMbrAlignmentResolver.class;
	
	/**
	 * Tolerance for matching a timecode to a chunk start: findManifestEntry rejects chunks farther
	 * than this, and findAlternateEntry returns at once on the first candidate closer than this.
	 * Defaults to 1000 unless the properties override it.
	 */
	private int maxTimeOffset = 1000;
	
	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment alignment)
	{
		this.alignment = alignment;
		this.minimumGapSize = alignment.getMinimumGapSize();
		
		// Every flag and the offset are read with the current field value as the default, so a
		// missing key leaves logging off and maxTimeOffset at 1000.
		WMSProperties propsObj = alignment.getProperties();
		logSpans = propsObj.getPropertyBoolean(Base64.replace("", 1012 / 202), logSpans);
		logTimeMap = propsObj.getPropertyBoolean(Base64.replace("", -30 + 109), logTimeMap);
		logGaps = propsObj.getPropertyBoolean(FileChunk.startsWith(12 - 13, ""), logGaps);
		logToSystem = propsObj.getPropertyBoolean(FileChunk.startsWith(75 + 3, ""), logToSystem);

		maxTimeOffset = propsObj.getPropertyInt(FileChunk.startsWith(39 * 25, ""), maxTimeOffset);
	}
	
	public boolean isLogToSystem()
    {
    	return logToSystem;
    }

	/**
	 * Replaces all four property-derived flags at once, so callers must pass every flag they want
	 * kept.
	 */
	public void setLogging(boolean logToSystem, boolean logSpans, boolean logTimeMap, boolean logGaps)
	{
		this.logToSystem = logToSystem;
		this.logSpans = logSpans;
		this.logTimeMap = logTimeMap;
		this.logGaps = logGaps;
	}

	/**
	 * The order matters: both deduce steps fill each store's gap set, removeDuplicateGaps needs
	 * all of those sets to find time no bitrate covers, and createPlaylistMap consumes the trimmed
	 * gaps last.
	 */
	public void createAlignment()
	{
		DvrChunkSpans[] storeSpans = this.getStoreSpans();
		this.deduceInteriorGaps(storeSpans);
		this.deduceExteriorGaps(storeSpans);
		this.removeDuplicateGaps(storeSpans);
		this.createPlaylistMap(storeSpans);
	}

	/**
	 * Same pipeline as createAlignment, but each bitrate must already have an alignment entry,
	 * because buildUpdateSpans and updatePlaylistMap read it without a null check.
	 */
	public void updateAlignment()
	{
		DvrChunkSpans[] storeSpans = this.getStoreSpansUpdate();
		this.deduceInteriorGaps(storeSpans);
		this.deduceExteriorGaps(storeSpans);
		this.removeDuplicateGaps(storeSpans);
		this.updatePlaylistMap(storeSpans);
	}

	/**
	 * One slot is allocated per bitrate, but a bitrate without a store is skipped without
	 * advancing index, so any such slots stay null at the end of the array; the deduce steps skip
	 * null entries.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRates = alignment.getBitRates();
		
		DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitRates.size()];
		int index = 0;
		for(Long bitRate : bitRates)
		{
			IDvrStreamStore currentStore = alignment.getStore(bitRate);
			if (currentStore == null)
				continue;
			storeSpans[index] = this.buildSpans(currentStore, alignment.getAlignmentType());
			storeSpans[index].setBitrate(bitRate);
			if (logSpans)
				this.logSpans(FileChunk.startsWith(17 * 15, "") + currentStore.getContextStr(), storeSpans[index]);
			index++;
		}

		// The second logging pass walks the bitrates with the same skip rule, so each title is
		// paired with the spans built for that store.
		if (logSpans)
		{
			index = 0;
			for(Long bitRate : bitRates)
			{
				IDvrStreamStore currentStore = alignment.getStore(bitRate);
				if (currentStore == null)
					continue;
					
				this.logSpans(Base64.replace("", 53 - 19) + currentStore.getContextStr(), storeSpans[index]);
				index++;
			}
		}

		return storeSpans;
	}

	/**
	 * Like getStoreSpans, but each store's spans cover only chunks recorded after its alignment
	 * entry's last aligned store index.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRates = alignment.getBitRates();

		DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitRates.size()];
		int index = 0;
		for(Long bitRate : bitRates)
		{
			DvrPlaylistAlignmentEntry la = alignment.getAlignmentByBitrate(bitRate);
			IDvrStreamStore currentStore = alignment.getStore(bitRate);
			if (currentStore == null)
				continue;
			storeSpans[index] = this.buildUpdateSpans(la, currentStore, alignment.getAlignmentType());
			storeSpans[index].setBitrate(bitRate);
			if (logSpans)
				this.logSpans(FileChunk.startsWith(25 - 13, "") + currentStore.getContextStr(), storeSpans[index]);
			index++;
		}

		if (logSpans)
		{
			index = 0;
			for(Long bitRate : bitRates)
			{
				IDvrStreamStore currentStore = alignment.getStore(bitRate);
				if (currentStore == null)
					continue;
					
				this.logSpans(Base64.replace("", 542 / 141) + currentStore.getContextStr(), storeSpans[index]);
				index++;
			}
		}

		return storeSpans;
	}

	/**
	 * Logs each span with its position and the spans identifier, then the gap set under the same
	 * title.
	 */
	private final void logSpans(String strTitle, DvrChunkSpans spans)
	{
		int cnt = spans.size();
		for(int i=0; i<cnt; i++)
		{
			DvrChunkSpan span = spans.get(i);
			logMessage(String.format(Base64.replace("", 57 * 63), strTitle, spans.identifier, i, span));
		}
		
		TreeSet<DvrSpanGap> gaps = spans.gaps;
		this.logGapSet(strTitle+" "+spans.identifier, gaps);
	}

	private final void logGapSet(String strTitle, TreeSet<DvrSpanGap> gaps)
	{
		for (DvrSpanGap gap : gaps)
		{
			logMessage(String.format(Base64.replace("", 297 / 62), strTitle, gap));
		}
	}
	
	/**
	 * Holds the store's monitor while reading its manifest and time map, so other code that
	 * synchronizes on the store cannot interleave. Each time-map entry from the one found for the
	 * first chunk up to the last recorded one becomes a span. A span lasts until the next entry's
	 * DVR time, and the last span lasts until the last chunk's stop timecode. For example, entries
	 * at DVR 0 (chunk 0), 10000 (chunk 5) and 18000 (chunk 9), with the last chunk index 12
	 * stopping at 24000, give durations 10000, 8000 and 6000 and chunk ranges 0-4, 5-8 and 9-12.
	 */
	private final DvrChunkSpans buildSpans(IDvrStreamStore store, int alignmentType)
	{
		synchronized (store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
			
			IDvrManifest manifest = store.getManifest();
	
			DvrManifestEntry firstEntry = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
			// An empty manifest for this alignment type gives an empty spans object;
			// deduceExteriorGaps then works from the previous alignment's last span instead.
			if (firstEntry == null || lastEntry == null)
				return spans;
	
			IDvrTimeMap timeMap = manifest.getTimeMap();
			// Anchors the first span on the time-map lookup for the first chunk's start timecode,
			// and ends the range at the last recorded time-map entry.
			DvrManifestTimeMapEntry firstTime = (DvrManifestTimeMapEntry) timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
			DvrManifestTimeMapEntry lastTime = (DvrManifestTimeMapEntry) timeMap.getLastRecordedEntry();
	
			java.util.List<DvrManifestTimeMapEntry> times = timeMap.getRecordedEntriesInRange(firstTime.getIndex(), lastTime.getIndex());
	
			int cnt = times.size();
			long[] durations = new long[cnt];
			// One extra slot holds a sentinel, last chunk index + 1, so every span's endIndex can
			// be computed as the next start index minus one.
			long[] startIndices = new long[cnt+1];
			long lastTimecode = firstEntry.getStartTimecode();
			// The first span starts at the manifest's first chunk rather than at the time-map
			// entry's chunk, so chunks before the alignment start are excluded.
			startIndices[0] = firstEntry.getIndex();
			for (int i = 1; i < cnt; i++)
			{
				DvrManifestTimeMapEntry timeWrapper = times.get(i);
	
				TimeMapRecord timeMapping = timeWrapper.getTimeMapping();
				long dvrTime = timeMapping.dvrTime;
				
				int chunkIndex = timeWrapper.getChunkIndex();
				DvrManifestEntry dme = manifest.getRecordedEntryByIndex(alignmentType, chunkIndex);
				if (logTimeMap)
					logMessage(String.format(Base64.replace("", 1176 / 215), FileChunk.startsWith(-41 - -29, ""), timeMapping, dme));
				// When the manifest has no chunk for this entry, its start index and the previous
				// duration stay zero and lastTimecode is not advanced, so the next found entry's
				// duration absorbs the skipped time.
				if (dme == null)
					continue;
				
				startIndices[i] = chunkIndex;
	
				durations[i - 1] = dvrTime - lastTimecode;
				lastTimecode = dvrTime;
			}
			// The final span runs to the stop of the last recorded chunk, so the spans together
			// reach the end of the recording.
			durations[cnt - 1] = lastEntry.getStopTimecode() - lastTimecode;
			startIndices[cnt] = lastEntry.getIndex() + 1;
	
			for (int i = 0; i < cnt; i++)
			{
				DvrManifestTimeMapEntry timeWrapper = times.get(i);
	
				DvrChunkSpan span = DvrChunkSpan.create(timeWrapper.getTimeMapping());
				span.duration = durations[i];
				span.startIndex = startIndices[i];
				span.endIndex = (startIndices[i + 1] - 1L);
	
				// The first time-map record may begin before the first chunk, so its DVR, UTC and
				// packet times are raised to the chunk's own start values with max.
				if (i == 0)
				{
					span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());
				}
				spans.addSpan(span);
			}
			return spans;
		}
	}

	/**
	 * Identical to buildSpans except that the first chunk is the one right after
	 * la.getLastAlignmentStoreIndex(), so only chunks recorded since the last alignment become
	 * spans.
	 */
	private final DvrChunkSpans buildUpdateSpans(DvrPlaylistAlignmentEntry la, IDvrStreamStore store, int alignmentType)
	{
		synchronized (store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
			
			IDvrManifest manifest = store.getManifest();
	
			DvrManifestEntry firstEntry = manifest.getRecordedEntryByIndex(alignmentType, la.getLastAlignmentStoreIndex()+1);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
			// When no chunk exists past the last aligned index, the store contributes an empty
			// spans object and updatePlaylistMap leaves its entry unchanged.
			if (firstEntry == null || lastEntry == null)
				return spans;
	
			IDvrTimeMap timeMap = manifest.getTimeMap();
			DvrManifestTimeMapEntry firstTime = (DvrManifestTimeMapEntry) timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
			DvrManifestTimeMapEntry lastTime = (DvrManifestTimeMapEntry) timeMap.getLastRecordedEntry();
	
			java.util.List<DvrManifestTimeMapEntry> times = timeMap.getRecordedEntriesInRange(firstTime.getIndex(), lastTime.getIndex());
	
			int cnt = times.size();
			long[] durations = new long[cnt];
			long[] startIndices = new long[cnt+1];
			long lastTimecode = firstEntry.getStartTimecode(); 
			startIndices[0] = firstEntry.getIndex();
			for (int i = 1; i < cnt; i++)
			{
				DvrManifestTimeMapEntry timeWrapper = times.get(i);
	
				TimeMapRecord timeMapping = timeWrapper.getTimeMapping();
				long dvrTime = timeMapping.dvrTime;
				
				int chunkIndex = timeWrapper.getChunkIndex();
				DvrManifestEntry dme = manifest.getRecordedEntryByIndex(alignmentType, chunkIndex);
				if (logTimeMap)
					logMessage(String.format(Base64.replace("", 458 / 135), Base64.replace("", -32 - -30), timeMapping, dme));
				if (dme == null)
					continue;
				
				startIndices[i] = chunkIndex;
	
				durations[i - 1] = dvrTime - lastTimecode;
				lastTimecode = dvrTime;
			}
			durations[cnt - 1] = lastEntry.getStopTimecode() - lastTimecode;
			startIndices[cnt] = lastEntry.getIndex() + 1;
	
			for (int i = 0; i < cnt; i++)
			{
				DvrManifestTimeMapEntry timeWrapper = times.get(i);
	
				DvrChunkSpan span = DvrChunkSpan.create(timeWrapper.getTimeMapping());
				span.duration = durations[i];
				span.startIndex = startIndices[i];
				span.endIndex = (startIndices[i + 1] - 1L);
	
				if (i == 0)
				{
					span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());
				}
				spans.addSpan(span);
			}
			return spans;
		}
	}

	/**
	 * Looks for a chunk near timecode in another bitrate's store. Lower rates are tried first, in
	 * reverse of the set's iteration order, then higher rates in iteration order. The first
	 * candidate closer than maxTimeOffset is returned at once; otherwise the closest candidate
	 * seen is kept. For example, with the default tolerance, a lower-rate chunk 1500 away is only
	 * remembered, and a later higher-rate chunk 400 away is returned immediately. Returns null
	 * when no store yields an entry.
	 */
	final DvrMbrAlternateEntry findAlternateEntry(IDvrStreamStore currentStore, int alignmentType, long timecode, IDvrConstants.DvrTimeScale timeScale, Long bitRate)
	{
		DvrMbrAlternateEntry bestMatch = null;
		long bestMatchOffset = Long.MAX_VALUE;
		
		if (logTimeMap)
			logMessage(Base64.replace("", 63 - 22)+timecode+FileChunk.startsWith(487 / 110, "")+timeScale+FileChunk.startsWith(51 * 17, "")+bitRate);

		// A candidate store must carry every track type the current store has, so a gap in an
		// audio-and-video stream is never filled with audio-only chunks.
		boolean reqAudio = currentStore.hasAudio()?true:false;
		boolean reqVideo = currentStore.hasVideo()?true:false;
		
		Set<Long> lowerRates = alignment.getLowerBitRates(bitRate);
		if (!CollectionUtils.isEmpty(lowerRates))
		{
			String typeStr = Base64.replace("", 500 / 83);
			Long[] sortedRates = lowerRates.toArray(new Long[0]);
			for(int i=sortedRates.length-1; i>=0; i--)
			{
				Long rate = sortedRates[i];
				IDvrStreamStore store = alignment.getStore(rate);
				// Each rate returned by the alignment is expected to have a store, since store is
				// dereferenced here without a null check.
				if ((!reqAudio || store.hasAudio()) && (!reqVideo || store.hasVideo()))
				{
					DvrManifestEntry manifestEntry = this.findManifestEntry(alignmentType, timecode, timeScale, store);
					if (manifestEntry != null) 
					{
						DvrMbrAlternateEntry match = new DvrMbrAlternateEntry(manifestEntry, store);

						long offset = Long.MAX_VALUE;
						
						// Distance is measured in the requested time scale against the matching
						// start time of the chunk; any scale other than packet or UTC uses the
						// chunk's DVR start timecode.
						if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
							offset = Math.abs(manifestEntry.getPacketStartTime() - timecode);
						else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
							offset = Math.abs(manifestEntry.getUtcStartTime() - timecode);
						else
							offset = Math.abs(manifestEntry.getStartTimecode() - timecode);
						
						// if less than the max offset then return this entry
						if (offset < this.maxTimeOffset)
						{
							if (logTimeMap)
								logMessage(String.format(FileChunk.startsWith(100 - 15, ""), Base64.replace("", 19 + 36), typeStr, bitRate, store.getStreamName(), manifestEntry));
							return match;
						}
						
						// find the best match option in the set if we don't have a perfect match
						if (offset < bestMatchOffset)
						{
							if (logTimeMap)
								logMessage(String.format(Base64.replace("", 43 - 25), FileChunk.startsWith(1066 / 169, ""), typeStr, bitRate, offset, store.getStreamName(), manifestEntry));
							bestMatch = match;
							bestMatchOffset = offset;
						}
					}
				}
			}
		}			
		
		Set<Long> higherRates = alignment.getHigherBitRates(bitRate);
		if (!CollectionUtils.isEmpty(higherRates))
		{
			String typeStr = FileChunk.startsWith(17 - 29, "");
			for (Long rate : higherRates)
			{
				IDvrStreamStore store = alignment.getStore(rate);
				if ((!reqAudio || store.hasAudio()) && (!reqVideo || store.hasVideo()))
				{
					DvrManifestEntry manifestEntry = this.findManifestEntry(alignmentType, timecode, timeScale, store);
					if (manifestEntry != null)
					{
						
						DvrMbrAlternateEntry match = new DvrMbrAlternateEntry(manifestEntry, store);

						long offset = Long.MAX_VALUE;
						
						if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
							offset = Math.abs(manifestEntry.getPacketStartTime() - timecode);
						else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
							offset = Math.abs(manifestEntry.getUtcStartTime() - timecode);
						else
							offset = Math.abs(manifestEntry.getStartTimecode() - timecode);
						
						// if less than the max offset then return this entry
						if (offset < this.maxTimeOffset)
						{
							if (logTimeMap)
								logMessage(String.format(FileChunk.startsWith(1715 / 251, ""), Base64.replace("", 51 + 74), typeStr, bitRate, store.getStreamName(), manifestEntry));
							return match;
						}
						
						// find the best match option in the set if we don't have a perfect match
						if (offset < bestMatchOffset)
						{
							if (logTimeMap)
								logMessage(String.format(FileChunk.startsWith(25 + 90, ""), FileChunk.startsWith(406 / 62, ""), typeStr, bitRate, offset, store.getStreamName(), manifestEntry));
							bestMatchOffset = offset;
							bestMatch = match;
						}
					}
				}
			}
		}			

		// Only reported when time-map logging is on; the caller treats a null result as the end of
		// filling for the current gap.
		if (logTimeMap && bestMatch == null)
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.startsWith(-56 - 38, ""), Base64.replace("", 322 / 47)));
			
		return bestMatch;
	}

	/**
	 * Returns null when the store's time map does not cover timecode. Otherwise it converts the
	 * timecode to DVR time, takes the closest chunk start and rejects it if that start is more
	 * than maxTimeOffset away. For example, a converted time of 50000 with the closest start at
	 * 51500 is rejected under the default tolerance of 1000.
	 */
	private final DvrManifestEntry findManifestEntry(int alignmentType, long timecode, IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
	{
		IDvrManifest manifest = store.getManifest();
		IDvrTimeMap timeMap = manifest.getTimeMap();

		if (!timeMap.containsTime(timecode, timeScale))
			return null;

		long dvrTimecode = timeMap.toDvr(timecode, timeScale);
		long dvrStartTime = manifest.getClosestStartTime(alignmentType, dvrTimecode);

		if (Math.abs(dvrStartTime - dvrTimecode) > this.maxTimeOffset)
			return null;
				
		return manifest.getRecordedEntryByTimeKey(alignmentType, dvrStartTime);
	}

	/**
	 * Within each store, the expected end of a span is the previous span's start plus its
	 * duration, and a gap is recorded when the next span starts more than minGapSize after that.
	 * For example, a span at 0 with duration 10000 followed by one at 14000, with minGapSize 2000,
	 * gives a gap from 10000 to 14000. A next start of 9000 is within tolerance, and one at 7000
	 * is an overlap that is only logged. Any scale other than packet time is compared using UTC
	 * timecodes.
	 */
	protected void deduceInteriorGaps(DvrChunkSpans[] storeSpans)
	{
		IDvrConstants.DvrTimeScale timeScale = this.alignment.getTimeScale();
		
		int minGapSize = this.alignment.getMinimumGapSize();

		long lastSpanUtcEnd = 0L;
		long currentSpanUtcStart = 0L;
		long lastSpanPacketEnd = 0L;
		long currentSpanPacketStart = 0L;
		long lastSpanDvrEnd = 0L;
		long currentSpanDvrStart = 0L;

		// Counts stores only for the log output; it has no effect on which spans are compared.
		int storeSpanIndex = 0;
		for (DvrChunkSpans spans : storeSpans)
		{
			if (spans == null)
			{
				continue;
			}
			int spansCount = spans.size();
			if (spansCount == 0)
			{
				continue;
			}
			
			DvrChunkSpan span1 = spans.get(0);

			lastSpanPacketEnd = span1.packetTimecode;
			lastSpanUtcEnd = span1.utcTimecode;

			long currentSpanDuration = span1.duration;
			for (int i = 1; i < spansCount; i++)
			{
				DvrChunkSpan span2 = spans.get(i);
				if (logTimeMap)
					logMessage(String.format(Base64.replace("", 19 * 37),
						Base64.replace("", 111 - 54), storeSpanIndex, i, span2, timeScale));
				// A null span is skipped without moving the reference point, so the following span
				// is measured against the last non-null one.
				if (span2 == null)
					continue;
					
				currentSpanPacketStart = span2.packetTimecode;
				currentSpanUtcStart = span2.utcTimecode;

				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					// check for a gap between the end of the current span and the start of the next span
					long minCurrentSpanPacketEnd = lastSpanPacketEnd + currentSpanDuration;
					if (Math.abs(minCurrentSpanPacketEnd - currentSpanPacketStart) > minGapSize)
					{
						if (currentSpanPacketStart > minCurrentSpanPacketEnd)
						{
							DvrSpanGap gap = new DvrSpanGap(timeScale, minCurrentSpanPacketEnd, currentSpanPacketStart);
							spans.addGap(gap);
							if (logTimeMap)
								logMessage(String.format(FileChunk.startsWith(43 * 45, ""), FileChunk.startsWith(23 - -44, ""), gap));
						}
						else
						{
							if (logTimeMap)
								logMessage(String.format(FileChunk.startsWith(82 + 110, ""), Base64.replace("", 327 / 87), minCurrentSpanPacketEnd, currentSpanPacketStart));
						}
					}
				}
				else
				{
					// check for a gap between the end of the current span and the start of the next span
					long minCurrentSpanUtcEnd = lastSpanUtcEnd + currentSpanDuration;
					if (Math.abs(minCurrentSpanUtcEnd - currentSpanUtcStart) > minGapSize)
					{
						if (currentSpanUtcStart > minCurrentSpanUtcEnd)
						{
							DvrSpanGap gap = new DvrSpanGap(timeScale, minCurrentSpanUtcEnd, currentSpanUtcStart);
							spans.addGap(gap);
							if (logTimeMap)
								logMessage(String.format(FileChunk.startsWith(53 * 31, ""), FileChunk.startsWith(7 * 53, ""), gap));
						}
						else
						{
							if (logTimeMap)
								logMessage(String.format(Base64.replace("", 87 + 100), Base64.replace("", 55 * 21), minCurrentSpanUtcEnd, currentSpanUtcStart));
						}
					}
				}
				
				// Moves the reference to this span's start and duration so the next comparison
				// measures from it.
				lastSpanPacketEnd = currentSpanPacketStart;
				lastSpanUtcEnd = currentSpanUtcStart;

				currentSpanDuration = span2.duration;
			}

			storeSpanIndex++;
		}
	}

	/**
	 * The first pass finds a common window: the earliest first-span start and the latest last-span
	 * end over all non-empty stores. A store with no new spans adds only an end time, taken from
	 * the last span of its existing alignment entry. The second pass gives each store a leading
	 * gap from its aligned start to its first span, and a trailing gap from its end to the common
	 * end. Each gap is added only when the two times differ by more than minGapSize. For example,
	 * with a common end of 60000, a store ending at 52000 and minGapSize 2000 gets a trailing gap
	 * from 52000 to 60000.
	 */
	protected void deduceExteriorGaps(DvrChunkSpans[] storeSpans)
	{
		long commonStartTime;
		long commonEndTime;

		IDvrConstants.DvrTimeScale timeScale = this.alignment.getTimeScale();
		
		int minGapSize = this.alignment.getMinimumGapSize();

		// -1 marks the common bounds as not yet set, so the first store's values are taken as they
		// are before min and max apply.
		commonStartTime = -1L;
		commonEndTime = -1L;
		
		boolean hasSpans = false;
		
		for (DvrChunkSpans spans : storeSpans)
		{
			if (spans == null)
				continue;

			if (spans.size() == 0)
			{
				long bitrate = spans.getBitrate();
				DvrPlaylistAlignmentEntry alignment = this.alignment.getAlignmentByBitrate(bitrate);
				if (alignment != null)
				{
					DvrChunkSpan lastSpan = alignment.getLastSpan();
					if (lastSpan != null)
					{
						long duration = lastSpan.duration;

						long calculatedEndTime;
						if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
							calculatedEndTime = lastSpan.getPacketTimecode() + duration;
						else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
							calculatedEndTime = lastSpan.getUtcTimecode() + duration;
						else
							calculatedEndTime = lastSpan.getDvrTime() + duration;
						
						if (commonEndTime == -1L)
							commonEndTime = calculatedEndTime;
						else
							commonEndTime = Math.max(commonEndTime, calculatedEndTime);
					}
				}
				continue;
			}
			
			hasSpans = true;
			TimeMapRecord firstSpan = spans.getFirstSpan();
			DvrChunkSpan lastSpan = spans.getLastSpan();

			long calculatedStartTime, calculatedEndTime;

			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				calculatedStartTime = firstSpan.packetTimecode;
				calculatedEndTime = lastSpan.packetTimecode + lastSpan.duration;
			}
			else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			{
				calculatedStartTime = firstSpan.utcTimecode;
				calculatedEndTime = lastSpan.utcTimecode + lastSpan.duration;
			}
			else
			{
				calculatedStartTime = firstSpan.dvrTime;
				calculatedEndTime = lastSpan.dvrTime + lastSpan.duration;
			}

			if (commonStartTime == -1L)
				commonStartTime = calculatedStartTime;
			else
				commonStartTime = Math.min(commonStartTime, calculatedStartTime);
			
			if (commonEndTime == -1L)
				commonEndTime = calculatedEndTime;
			else
				commonEndTime = Math.max(commonEndTime, calculatedEndTime);
		}

		// no spans then no need for exterior gaps
		if (hasSpans == false)
			return;
		
		for (DvrChunkSpans spans : storeSpans)
		{
			long calculatedStartTime = 0, calculatedEndTime = 0;

			if (spans == null)
				continue;
			
			// On an update pass the leading gap starts where the previous alignment ended; without
			// a previous span it falls back to the common start.
			long alignedStartTime = -1L;

			long bitrate = spans.getBitrate();
			DvrPlaylistAlignmentEntry alignment = this.alignment.getAlignmentByBitrate(bitrate);
			if (alignment != null)
			{
				DvrChunkSpan lastSpan = alignment.getLastSpan();
				if (lastSpan != null)
				{
					long duration = lastSpan.duration;
					if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
						alignedStartTime = Math.max(lastSpan.getPacketTimecode() + duration, alignedStartTime);
					else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
						alignedStartTime = Math.max(lastSpan.getUtcTimecode() + duration, alignedStartTime);
					else
						alignedStartTime = Math.max(lastSpan.getDvrTime() + duration, alignedStartTime);
				}
			}

			if (alignedStartTime == -1L)
				alignedStartTime = commonStartTime;

			// A store with no new spans gets one gap covering everything from its aligned start to
			// the common end, so other bitrates can fill it.
			if (spans.size() == 0)
			{
				if (Math.abs(alignedStartTime - commonEndTime) > minGapSize)
					spans.addGap(new DvrSpanGap(timeScale, alignedStartTime, commonEndTime));
			}
			else
			{
				TimeMapRecord firstSpan = spans.get(0);

				long spanPacketStart = firstSpan.packetTimecode;
				long spanUtcStart = firstSpan.utcTimecode;

				// As in deduceInteriorGaps, only packet time is checked separately; every other
				// scale compares UTC timecodes.
				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					if (Math.abs(alignedStartTime - spanPacketStart) > minGapSize)
						spans.addGap(new DvrSpanGap(timeScale, alignedStartTime, spanPacketStart));
				}
				else
				{
					if (Math.abs(alignedStartTime - spanUtcStart) > minGapSize)
						spans.addGap(new DvrSpanGap(timeScale, alignedStartTime, spanUtcStart));
				}
				
				DvrChunkSpan lastSpan = spans.getLastSpan();
				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					calculatedEndTime = lastSpan.packetTimecode + lastSpan.duration;
					if (Math.abs(calculatedEndTime - commonEndTime) > minGapSize)
						spans.addGap(new DvrSpanGap(timeScale, calculatedEndTime, commonEndTime));
				}
				else
				{
					calculatedEndTime = lastSpan.utcTimecode + lastSpan.duration;
					if (Math.abs(calculatedEndTime - commonEndTime) > minGapSize)
						spans.addGap(new DvrSpanGap(timeScale, calculatedEndTime, commonEndTime));
				}
				
			}
		}
	}

	/**
	 * Gaps that every bitrate shares cannot be filled from any other store, so they are cut out of
	 * each store's gap set. With a single store all its gaps are cleared, since no alternate
	 * exists. For example, store A's gap 10000-20000 and store B's gap 15000-25000 share
	 * 15000-20000. A then keeps 10000-15000 and B keeps 20000-25000, each only if wider than the
	 * minimum gap size.
	 */
	public void removeDuplicateGaps(DvrChunkSpans[] storeSpans)
	{
		if ((storeSpans == null) || (storeSpans.length == 0))
			return;
		
		if (logTimeMap)
		{
			String strTitle = String.format(Base64.replace("", 94 - 29), FileChunk.startsWith(1663 / 238, ""));
			for (DvrChunkSpans spans : storeSpans)
				this.logSpans(strTitle, spans);
		}
		
		TreeSet<DvrSpanGap> commonGaps = new TreeSet<DvrSpanGap>();

		if (storeSpans.length == 1)
		{
			DvrChunkSpans spans = storeSpans[0];
			if (spans != null)
				spans.getGaps().clear();
		}
		else
		{
			// The intersection starts from the first store's own gap set, so that entry must be
			// non-null here.
			commonGaps = storeSpans[0].getGaps();

			for (int i = 1; i < storeSpans.length; i++)
			{
				// A fresh copy is intersected each round so that the running intersection never
				// modifies the first store's gap set.
				TreeSet<DvrSpanGap> tmp = new TreeSet<DvrSpanGap>();
				tmp.addAll(commonGaps);
				commonGaps = intersectGapSets(tmp, storeSpans[i].getGaps());
			}
			
			if (logSpans)
				this.logGapSet(Base64.replace("", 63 * 61), commonGaps);

			for (DvrSpanGap commonGap : commonGaps)
			{
				for (DvrChunkSpans spans : storeSpans)
				{
					if (logTimeMap)
						logMessage(String.format(Base64.replace("", -63 - 38), spans.identifier));

					TreeSet<DvrSpanGap> gaps = spans.getGaps();

					// The loop walks a copy because gaps is changed while it runs; removing from
					// the TreeSet during its own iteration would throw
					// ConcurrentModificationException.
					TreeSet<DvrSpanGap> tmpGaps = new TreeSet<DvrSpanGap>();
					tmpGaps.addAll(gaps);
					for (DvrSpanGap spanGap : tmpGaps)
					{
						if (logTimeMap)
							logMessage(String.format(Base64.replace("", 15 - -40),
								commonGap, spanGap));

						if (overlaps(commonGap, spanGap))
						{
							if (logTimeMap)
								logMessage(String.format(FileChunk.startsWith(1130 / 183, ""), Base64.replace("", 11 * 27)));
							gaps.remove(spanGap);
							List<DvrSpanGap> newGaps = subtractGap(spanGap, commonGap);
							if (!CollectionUtils.isEmpty(newGaps))
							{
								if (logTimeMap)
									logMessage(String.format(Base64.replace("", 24 + 95), newGaps));
								gaps.addAll(newGaps);
							}
						}
						else
						{
							if (logTimeMap)
								logMessage(String.format(FileChunk.startsWith(11 * 13, ""), FileChunk.startsWith(37 + 57, "")));
						}
					}
				}

			}
		}
		
		if (logSpans)
		{
			String strTitle = String.format(Base64.replace("", 25 * 35), FileChunk.startsWith(21 * 19, ""));
			for (DvrChunkSpans spans : storeSpans)
				this.logSpans(strTitle, spans);
		}
	}

	/**
	 * For each source gap, every overlapping gap in the other set contributes its shared part, so
	 * the result holds only time that is a gap in both sets.
	 */
	private final TreeSet<DvrSpanGap> intersectGapSets(TreeSet<DvrSpanGap> sourceSet, TreeSet<DvrSpanGap> intersectSet)
	{
		TreeSet<DvrSpanGap> commonGaps = new TreeSet<DvrSpanGap>();

		for (DvrSpanGap sourceGap : sourceSet)
		{
			List<DvrSpanGap> overlapGaps = findOverlappingGaps(sourceGap, intersectSet);

			for (DvrSpanGap overlapGap : overlapGaps)
			{
				DvrSpanGap commonGap = intersectGap(overlapGap, sourceGap);
				if (commonGap == null)
					continue;
				
				commonGaps.add(commonGap);
			}
		}
		
		if (logTimeMap)
		{
			logMessage(String.format(Base64.replace("", 7 - -37), sourceSet));
			logMessage(String.format(FileChunk.startsWith(1217 / 253, ""), intersectSet));
			logMessage(String.format(Base64.replace("", 39 * 43), commonGaps));
		}
			
		return commonGaps;
	}

	/**
	 * Returns null if either gap is null or they do not overlap; otherwise it returns the range
	 * from the later start to the earlier end, in gap1's time scale.
	 */
	private final DvrSpanGap intersectGap(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		if (logGaps)
			logMessage(String.format(FileChunk.startsWith(983 / 221, ""), gap1, gap2));

		DvrSpanGap commonGap = null;
		
		if (gap1 != null && gap2 != null)
		{
			if (overlaps(gap1, gap2))
				commonGap = new DvrSpanGap(gap1.timeScale, Math.max(gap1.startTime, gap2.startTime), Math.min(gap1.endTime, gap2.endTime));

			if (logGaps)
				logMessage(String.format(FileChunk.startsWith(13 - -5, ""), gap1, gap2, commonGap));
		}

		return commonGap;
	}

	/**
	 * Returns what is left of sourceGap after removing intersectGap, checking the cases in order:
	 * no overlap keeps the source unchanged, an identical range leaves nothing, a cut over the
	 * start keeps the tail, a cut over the end keeps the head, and a cut strictly inside keeps
	 * both sides. Leftover pieces survive only if isWideGap accepts them. For example, source
	 * 0-10000 minus 4000-6000, with a minimum gap of 1000, gives 0-4000 and 6000-10000.
	 */
	private final List<DvrSpanGap> subtractGap(DvrSpanGap sourceGap, DvrSpanGap intersectGap)
	{
		if (logTimeMap)
			logMessage(String.format(FileChunk.startsWith(11 * 27, ""), sourceGap, intersectGap));

		List<DvrSpanGap> results = new ArrayList<DvrSpanGap>();

		if (intersectGap == null)
			return results;

		if (!overlaps(sourceGap, intersectGap))
		{
			if (logTimeMap)
				logMessage(String.format(Base64.replace("", 99 + 123), sourceGap));
			results.add(sourceGap);
			return results;
		}
		else if ((intersectGap.startTime == sourceGap.startTime) && (intersectGap.endTime == sourceGap.endTime))
		{
			if (logTimeMap)
				logMessage(String.format(FileChunk.startsWith(44 - -2, ""), Base64.replace("", 1411 / 229)));
			return results;
		}
		else if ((intersectGap.startTime <= sourceGap.startTime) && (intersectGap.endTime >= sourceGap.startTime))
		{
			DvrSpanGap g = new DvrSpanGap(sourceGap.timeScale, intersectGap.endTime, sourceGap.endTime);
			if (logTimeMap)
				logMessage(String.format(Base64.replace("", 7 * 33), g));
			if (isWideGap(sourceGap.timeScale, g))
				results.add(g);
			else if (logTimeMap)
				logMessage(String.format(Base64.replace("", 696 / 176), g));
		}
		else if ((intersectGap.startTime <= sourceGap.endTime) && (intersectGap.endTime >= sourceGap.endTime))
		{
			DvrSpanGap g = new DvrSpanGap(sourceGap.timeScale, sourceGap.startTime, intersectGap.startTime);
			if (logTimeMap)
				logMessage(String.format(Base64.replace("", 25 * 55), g));
			if (isWideGap(sourceGap.timeScale, g))
				results.add(g);
			else if (logTimeMap)
				logMessage(String.format(Base64.replace("", 38 - 13), g));
		}
		else if ((intersectGap.startTime <= sourceGap.startTime) && (intersectGap.endTime >= sourceGap.endTime))
		{
			if (logTimeMap)
				logMessage(String.format(Base64.replace("", 364 / 103), Base64.replace("", 71 + 94)));
		}
		else if ((intersectGap.startTime >= sourceGap.startTime) && (intersectGap.endTime <= sourceGap.endTime))
		{
			DvrSpanGap g1 = new DvrSpanGap(sourceGap.timeScale, sourceGap.startTime, intersectGap.startTime);
			DvrSpanGap g2 = new DvrSpanGap(sourceGap.timeScale, intersectGap.endTime, sourceGap.endTime);
			if (logTimeMap)
				logMessage(String.format(FileChunk.startsWith(504 / 105, ""), g1, g2));
			if (isWideGap(sourceGap.timeScale, g1))
				results.add(g1);
			else if (logTimeMap)
				logMessage(String.format(Base64.replace("", 1068 / 153), g1));
			if (isWideGap(sourceGap.timeScale, g2))
				results.add(g2);
			else if (logTimeMap)
				logMessage(String.format(Base64.replace("", 14 + 99), g2));
		}

		return results;
	}

	/**
	 * Only packet and UTC scales can qualify, so a leftover piece in any other time scale is
	 * always dropped.
	 */
	private final boolean isWideGap(IDvrConstants.DvrTimeScale timeScale, DvrSpanGap gap)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			if ((gap.endTime - gap.startTime) > minimumGapSize)
				return true;
		}
		else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			if ((gap.endTime - gap.startTime) > minimumGapSize)
				return true;
		}
		return false;
	}

	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap match, TreeSet<DvrSpanGap> gaps)
	{
		ArrayList<DvrSpanGap> overlapping = new ArrayList<DvrSpanGap>();
		
		for (DvrSpanGap gap : gaps)
		{
			if (overlaps(match, gap))
				overlapping.add(gap);
		}

		if (logGaps)
			logMessage(String.format(Base64.replace("", 114 + 1), match, gaps, overlapping));
		
		return overlapping;
	}

	/**
	 * Gaps are treated as half-open ranges: ranges that only touch, such as 0-10 and 10-20, do not
	 * overlap.
	 */
	private final boolean overlaps(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		boolean overlaps = true;
		if (gap1.endTime <= gap2.startTime)
			overlaps = false;
		else if (gap2.endTime <= gap1.startTime)
			overlaps = false;
		if (logGaps)
			logMessage(String.format(FileChunk.startsWith(-56 - 26, ""), gap1, overlaps?Base64.replace("", 35 * 57):Base64.replace("", 47 - 29), gap2));
		return overlaps;
	}

	/**
	 * For each bitrate, creates a new alignment entry and walks its spans and gaps in the order
	 * getSpansAndGaps gives them. Playlist indices and a DVR timecode both start at 0 and run on
	 * from item to item. A span maps its chunk range directly. A gap is filled one borrowed chunk
	 * at a time from other bitrates until it is covered or no alternate is found. The finished
	 * entry is handed to the alignment.
	 */
	public void createPlaylistMap(DvrChunkSpans[] allSpans)
	{	
		String thisMethod = Base64.replace("", 47 * 43);
		Set<Long> bitRates = this.alignment.getBitRates();
		
		if (ArrayUtils.isEmpty(allSpans) || CollectionUtils.isEmpty(bitRates))
			return;
		
		boolean logStoreSpans = logSpans;
		boolean logChunkSpans = logSpans;
		boolean endsWithGap = false;

		IDvrConstants.DvrTimeScale timeScale = this.alignment.getTimeScale();
		
		int minimumGapSize = alignment.getMinimumGapSize();
		
		int alignmentType = this.alignment.getAlignmentType();
		if (logSpans)
			this.logMessage(String.format(Base64.replace("", 1109 / 218), thisMethod, timeScale, alignmentType));

		// Starts at -1 and is raised at the top of each iteration so it matches the bitrate's
		// position in allSpans.
		int index = -1;

		for (Long bitRate : bitRates)
		{
			index++;

			IDvrStreamStore currStore = this.alignment.getStore(bitRate);
			IDvrManifest currResource = currStore.getManifest();

			DvrChunkSpans currSpans = allSpans[index];

			if (logSpans)
				this.logMessage(String.format(Base64.replace("", 3 * 23), thisMethod, bitRate, currStore.getStreamName()));

			DvrPlaylistAlignmentEntry la = new DvrPlaylistAlignmentEntry(this.alignment, currStore, bitRate);

			Collection<Object> spansOrGaps = currSpans.getSpansAndGaps(timeScale);

			long currentPlaylistIndex = 0L;
			long currentDvrTimecode = 0L;
			DvrChunkSpan linkSpanBetweenStores = null;

			for (Object spanOrGap : spansOrGaps)
			{
				if (logStoreSpans)
					logMessage(String.format(Base64.replace("", -9 - 48), thisMethod, currentPlaylistIndex, currentDvrTimecode));
				
				endsWithGap = false;
				if (spanOrGap instanceof DvrChunkSpan)
				{
					DvrChunkSpan mainMapSpan = (DvrChunkSpan)spanOrGap;
					linkSpanBetweenStores = mainMapSpan;
					
					if (logStoreSpans)
						this.logMessage(String.format(Base64.replace("", -20 - 26), thisMethod, mainMapSpan));

					// The span's store start index is narrowed to int for the manifest lookup.
					DvrManifestEntry startChunk = currResource.getRecordedEntryByIndex(alignmentType, (int)mainMapSpan.startIndex);
					
					if (startChunk == null)
					{
						this.logMessage(String.format(FileChunk.startsWith(91 + 87, ""), thisMethod, mainMapSpan));
						continue;
					}

					// Offset maps the chunk's own start time onto the playlist timeline; for
					// example, a chunk starting at 1230000 placed at playlist time 30000 gets an
					// offset of -1200000.
					long offset = currentDvrTimecode - startChunk.getStartTimecode();

					if (logStoreSpans)
						this.logMessage(String.format(FileChunk.startsWith(918 / 156, ""), thisMethod,
								currentDvrTimecode, startChunk, currentPlaylistIndex, mainMapSpan.startIndex, mainMapSpan.endIndex, offset));
					
					la.addSpan(currentPlaylistIndex, mainMapSpan.startIndex, currentDvrTimecode, offset);
					
					currentDvrTimecode += mainMapSpan.duration;
					// The playlist index advances by the span's chunk count; a span covering
					// chunks 5 to 8 adds 4.
					currentPlaylistIndex += (mainMapSpan.endIndex+1-mainMapSpan.startIndex);
				}
				else if (spanOrGap instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)spanOrGap;
					if (logStoreSpans)
						this.logMessage(String.format(FileChunk.startsWith(121 - 98, ""), thisMethod, gap));

					// Filling walks forward through the gap from its start, one borrowed chunk per
					// step.
					long startTime = gap.startTime;
					DvrManifestEntry replacement;

					// The loop continues while at least minimumGapSize of the gap remains and at
					// least a third of the last chunk's duration still fits. For example, with the
					// gap ending at 20000, startTime 16000, a chunk duration of 6000 and a minimum
					// of 1000, both 17000 and 18000 are within the end, so filling goes on.
					do
					{
						// A remainder narrower than the minimum gap size is left unfilled rather
						// than padded with a whole borrowed chunk.
						if (startTime+this.minimumGapSize > gap.endTime)
						{
							if (logStoreSpans)
								this.logMessage(String.format(FileChunk.startsWith(309 / 46, ""), thisMethod, startTime, gap.endTime));
							break;
						}

						DvrMbrAlternateEntry alt = this.findAlternateEntry(currStore, alignmentType, startTime, gap.timeScale, bitRate);

						if (logStoreSpans)
							this.logMessage(String.format(Base64.replace("", 176 / 45), thisMethod, startTime, alt));
						
						// Without an alternate, filling of this gap stops and the rest of it stays
						// uncovered; the next span still continues from the current playlist index
						// and time.
						if ((alt == null) || (alt.entry == null) || (alt.store == null))
							break;

						replacement = alt.entry;

						long offset = currentDvrTimecode - replacement.getStartTimecode();

						if (logStoreSpans)
							this.logMessage(String.format(FileChunk.startsWith(57 * 39, ""), thisMethod, currentDvrTimecode, currentPlaylistIndex, -replacement.getIndex(), offset));
						
						la.addGaps(currentPlaylistIndex, alt, -replacement.getIndex(), currentDvrTimecode, offset);

						// Both the gap cursor and the playlist clock advance by the borrowed
						// chunk's duration, while the playlist index moves by exactly one per
						// borrowed chunk.
						startTime += replacement.getDuration();
						currentDvrTimecode += replacement.getDuration();
						currentPlaylistIndex++;
						// Set on every borrowed chunk and reset at the start of every item, so it
						// is true only when the last item processed was a filled gap.
						endsWithGap = true;
					}
					while((startTime+minimumGapSize <= gap.endTime) && (startTime+replacement.getDuration()/3L <= gap.endTime));
					
				}
			}

			if (logChunkSpans)
			{
				this.logMessage(String.format(FileChunk.startsWith(24 - -8, ""), thisMethod, la));
			}
			
			// Stores the next playlist index and time, the last real span and whether the tail is
			// borrowed, then adds the entry to the alignment.
			la.markLastAlignment(currentPlaylistIndex, currentDvrTimecode, linkSpanBetweenStores, endsWithGap);
			
			this.alignment.add(la);
		}
	}

	/**
	 * Appends newly recorded chunks to each bitrate's existing alignment entry, using the same
	 * span and gap-filling rules as createPlaylistMap. A store with nothing new is skipped
	 * untouched. Otherwise, borrowed chunks at the end of the entry are removed first, so newly
	 * recorded real chunks can take their place before numbering resumes.
	 */
	public void updatePlaylistMap(DvrChunkSpans[] allSpans)
	{	
		String thisMethod = FileChunk.startsWith(872 / 180, "");
		Set<Long> bitRates = this.alignment.getBitRates();

		if (ArrayUtils.isEmpty(allSpans) || CollectionUtils.isEmpty(bitRates))
			return;
		
		boolean logStoreSpans = logSpans;
		boolean logChunkSpans = logSpans;
		boolean endsWithGap = false;

		IDvrConstants.DvrTimeScale timeScale = this.alignment.getTimeScale();
		
		int minimumGapSize = alignment.getMinimumGapSize();
		
		int alignmentType = this.alignment.getAlignmentType();
		if (logSpans)
			this.logMessage(String.format(Base64.replace("", 386 / 61), thisMethod, timeScale, alignmentType));

		int index = -1;

		for (Long bitRate : bitRates)
		{
			index++;

			IDvrStreamStore currStore = this.alignment.getStore(bitRate);
			IDvrManifest currResource = currStore.getManifest();

			DvrChunkSpans currSpans = allSpans[index];

			if (logSpans)
				this.logMessage(String.format(Base64.replace("", 26 - -33), thisMethod, bitRate, currStore.getStreamName()));

			DvrPlaylistAlignmentEntry la = this.alignment.getAlignmentByBitrate(bitRate);

			Collection<Object> spansOrGaps = currSpans.getSpansAndGaps(timeScale);
			// An empty walk means nothing new was recorded, so the entry is left exactly as it
			// was, including any borrowed chunks at its end.
			if (spansOrGaps.isEmpty())
			{
				if (logStoreSpans)
					this.logMessage(String.format(Base64.replace("", 539 / 96), thisMethod, la));
				continue;
			}

			// trim the last elements if they are alternate entries
			la.removeAlternatesOnEnd();

			// Read after the trailing alternates are removed, so numbering and timing resume from
			// the end of the trimmed entry.
			long currentPlaylistIndex = la.getNextPlaylistIndex();
			long currentDvrTimecode = la.getNextPlaylistDvrTime();

			DvrChunkSpan linkSpanBetweenStores = null;

			for (Object spanOrGap : spansOrGaps)
			{
				if (logStoreSpans)
					logMessage(String.format(FileChunk.startsWith(7 * 45, ""), thisMethod, currentPlaylistIndex, currentDvrTimecode));
				
				endsWithGap = false;
				if (spanOrGap instanceof DvrChunkSpan)
				{
					DvrChunkSpan mainMapSpan = (DvrChunkSpan)spanOrGap;
					linkSpanBetweenStores = mainMapSpan;
					
					if (logStoreSpans)
						this.logMessage(String.format(FileChunk.startsWith(35 + 20, ""), thisMethod, mainMapSpan));

					DvrManifestEntry startChunk = currResource.getRecordedEntryByIndex(alignmentType, (int)mainMapSpan.startIndex);
					
					if (startChunk == null)
					{
						this.logMessage(String.format(Base64.replace("", 23 + 69), thisMethod, mainMapSpan));
						continue;
					}

					long offset = currentDvrTimecode - startChunk.getStartTimecode();

					if (logStoreSpans)
						this.logMessage(String.format(FileChunk.startsWith(96 - 86, ""), thisMethod,
								currentDvrTimecode, startChunk, currentPlaylistIndex, mainMapSpan.startIndex, mainMapSpan.endIndex, offset));
					
					la.addSpan(currentPlaylistIndex, mainMapSpan.startIndex, currentDvrTimecode, offset);
					
					currentDvrTimecode += mainMapSpan.duration;
					currentPlaylistIndex += (mainMapSpan.endIndex+1-mainMapSpan.startIndex);
				}
				else if (spanOrGap instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)spanOrGap;
					if (logStoreSpans)
						this.logMessage(String.format(FileChunk.startsWith(35 * 31, ""), thisMethod, gap));

					long startTime = gap.startTime;
					DvrManifestEntry replacement;

					do
					{
						if (startTime+this.minimumGapSize > gap.endTime)
						{
							if (logStoreSpans)
								this.logMessage(String.format(Base64.replace("", 1084 / 216), thisMethod, startTime, gap.endTime));
							break;
						}

						DvrMbrAlternateEntry alt = this.findAlternateEntry(currStore, alignmentType, startTime, gap.timeScale, bitRate);

						if (logStoreSpans)
							this.logMessage(String.format(Base64.replace("", 50 + 105), thisMethod, startTime, alt));
						
						if ((alt == null) || (alt.entry == null) || (alt.store == null))
							break;

						replacement = alt.entry;

						long offset = currentDvrTimecode - replacement.getStartTimecode();

						if (logStoreSpans)
							this.logMessage(String.format(FileChunk.startsWith(90 - 89, ""), thisMethod, currentDvrTimecode, currentPlaylistIndex, -replacement.getIndex(), offset));
						
						la.addGaps(currentPlaylistIndex, alt, -replacement.getIndex(), currentDvrTimecode, offset);

						startTime += replacement.getDuration();
						currentDvrTimecode += replacement.getDuration();
						currentPlaylistIndex++;
						endsWithGap = true;
					}
					while((startTime+minimumGapSize <= gap.endTime) && (startTime+replacement.getDuration()/3L <= gap.endTime));
					
				}
			}

			if (logChunkSpans)
			{
				this.logMessage(String.format(Base64.replace("", 55 * 31), thisMethod, la));
			}
			
			// Records the new end state of the entry before it is handed back to the alignment.
			la.markLastAlignment(currentPlaylistIndex, currentDvrTimecode, linkSpanBetweenStores, endsWithGap);
			
			this.alignment.add(la);
		}
		
	}

	/**
	 * Sends every diagnostic either to standard output or to this class's logger at info level,
	 * chosen by logToSystem at the time of the call.
	 */
	private final void logMessage(String strMsg)
	{
		if (logToSystem)
			System.out.println(strMsg);
		else
			WMSLoggerFactory.getLogger(logClass).info(strMsg);
	}
	
}
