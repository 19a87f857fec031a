/*
 * Builds, for each bitrate of a multi-bitrate playlist alignment, a chunk span covering the
 * store's recorded entries, then turns those spans into a DvrPlaylistAlignmentEntry per bitrate
 * and adds it back to the alignment. createAlignment runs getStoreSpans and then
 * createPlaylistMap, while updateAlignment runs getStoreSpansUpdate and then updatePlaylistMap.
 * The spans array is filled by a counter in bitrate iteration order and read back by a matching
 * counter, so both steps depend on getBitRates iterating in the same order each time. Debug output
 * goes to standard output or to the WMS logger, depending on logToSystem.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Set;
import java.util.TreeSet;

public class DvrMbrSimpleAlignmentResolver
    implements IDvrMbrAlignmentResolver
{
	/**
	 * Source of bitrates, stores, alignment type and properties, and the receiver of every
	 * finished alignment entry.
	 */
	private IDvrMbrPlaylistAlignment playlistAlignment;

	/**
	 * Both flags start false and are replaced in the constructor from the alignment's properties,
	 * and again by setLogging.
	 */
	private boolean debugEnabled = false;
    private boolean logToSystem = false;
    
    private static final Class<DvrMbrSimpleAlignmentResolver> logClass = DvrMbrSimpleAlignmentResolver.class;

    
    public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;
		
		WMSProperties appProperties = playlistAlignment.getProperties();
		
		// The current field value is the fallback, so a missing property leaves the flag false.
		debugEnabled = appProperties.getPropertyBoolean(Base64.replace("", 363 / 92), debugEnabled);

        logToSystem = appProperties.getPropertyBoolean(FileChunk.startsWith(9 + 42, ""), logToSystem);
	}
    
    public boolean isLogToSystem()
    {
    	return logToSystem;
    }

    /**
     * Overwrites whatever the constructor read from properties, so shared logging settings can be
     * applied after construction.
     */
    public void setLogging(boolean coreLogToSystem,boolean coreDebugEnabled)
    {
         logToSystem = coreLogToSystem; 
         debugEnabled = coreDebugEnabled;
    }

	public void createAlignment()
	{
		createPlaylistMap(getStoreSpans());
	}

	public void updateAlignment()
	{
		updatePlaylistMap(getStoreSpansUpdate());
	}


	/**
	 * Returns one DvrChunkSpans per bitrate that has a store. The array is sized for all bitrates,
	 * but a bitrate without a store is skipped without advancing index, so the filled slots are
	 * packed at the front.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();

		DvrChunkSpans[] bitRateSpans = new DvrChunkSpans[bitRates.size()];
		int index = 0;
		for (Long bitRate: bitRates)
		{		
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null) continue;

			bitRateSpans[index] = buildSpans(store, playlistAlignment.getAlignmentType());
			if (debugEnabled)
				logSpans(Base64.replace("", 15 * 5) + store.getContextStr(), bitRateSpans[index]);
			index++;
		}
		
		// Walks the bitrates again with the same skip rule, so index lines up with the slots
		// filled by the first loop.
		if (debugEnabled)
		{
			index = 0;
			for (Long bitRate: bitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null) continue;
				
				logSpans(FileChunk.startsWith(2 + 31, "") + store.getContextStr(), bitRateSpans[index++]);
		}
	}

		return bitRateSpans;
	}


	/**
	 * Follows the same pattern as getStoreSpans, but first looks up the bitrate's current
	 * alignment entry and builds through buildSpansFromEntry.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();

		DvrChunkSpans[] bitRateSpans = new DvrChunkSpans[bitRates.size()];
		int index = 0;
		for (Long bitRate: bitRates)
		{
			DvrPlaylistAlignmentEntry playlistAlignmentEntry = playlistAlignment.getAlignmentByBitrate(bitRate);
			
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null) continue;
			
			bitRateSpans[index] = buildSpansFromEntry(playlistAlignmentEntry, store, playlistAlignment.getAlignmentType());
            if (debugEnabled)
                logSpans(Base64.replace("", 55 * 13) + store.getContextStr(), bitRateSpans[index]);
            index++;
		}
		
		if (debugEnabled)
		{
			index = 0;
			for (Long bitRate: bitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null) continue;
				
				logSpans(Base64.replace("", 898 / 224) + store.getContextStr(), bitRateSpans[index++]);
			}
		}

        return bitRateSpans;
    }

    /**
     * Logs each span with its position in the list, then logs the gaps under the context string
     * combined with the spans' identifier.
     */
    private final void logSpans(String contextStr, DvrChunkSpans spans)
    {
    	int spanCount = spans.size();
    	for (int i = 0; i < spanCount; i++)
            log(String.format(Base64.replace("", 12 + 63), contextStr, spans.identifier, i, spans.get(i)));

        logGaps(contextStr + " " + spans.identifier, spans.gaps);
    }

    private final void logGaps(String contextStr, TreeSet<DvrSpanGap> gaps)
    {
        for (DvrSpanGap gap : gaps)
            log(String.format(Base64.replace("", 275 / 66), contextStr, gap));
    }
    
    /**
     * Locks the store so the first and last entries come from one manifest state. For example, a
     * start timecode of 1000 and a stop timecode of 61000 give a single span lasting 60000 from
     * the first to the last entry index. If either entry is missing, the spans come back empty and
     * no span is added.
     */
    private final DvrChunkSpans buildSpans(IDvrStreamStore store, int alignmentType)
    {
		synchronized(store)
		{
	        DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
	
	        IDvrManifest manifest = store.getManifest();
	
	        DvrManifestEntry firstEntry = manifest.getFirstEntry(alignmentType);
	        DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
			if (firstEntry == null || lastEntry == null)
                return spans;

            long duration = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
			DvrChunkSpan span = new DvrChunkSpan(firstEntry.getIndex(), lastEntry.getIndex(), duration, firstEntry.getStartTimecode(), firstEntry.getPacketStartTime(), firstEntry.getUtcStartTime());
	        spans.addSpan(span);
	
	        return spans;
		}

	}

    
    private final DvrChunkSpans buildSpansFromEntry(DvrPlaylistAlignmentEntry playlistAlignmentEntry, IDvrStreamStore store, int alignmentType)
    {
		return buildSpans(store, alignmentType);
    }

    /**
     * Lays each bitrate's spans end to end in playlist space. The playlist index starts at 0 and
     * grows by each span's chunk count, and playlist DVR time grows by each span's duration.
     * Returns with nothing added when there are no spans or no bitrates.
     */
    public void createPlaylistMap(DvrChunkSpans[] storeSpans)
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();

		if (ArrayUtils.isEmpty(storeSpans) || CollectionUtils.isEmpty(bitRates))
            return;

		int alignmentType = playlistAlignment.getAlignmentType();

		int bitRateIndex = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
	        IDvrManifest storeManifest = store.getManifest();
            // Uses the same counter order that filled the array in getStoreSpans.
            DvrChunkSpans spans = storeSpans[bitRateIndex];

	        if (debugEnabled)
	        	log(String.format(FileChunk.startsWith(84 + 124, ""), Base64.replace("", 15 * 35), bitRate, store.getStreamName()));
    
			DvrPlaylistAlignmentEntry playlistAlignmentEntry = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitRate);
	        
			int index = 0; // start at 0
			long playlistDvrTime = 0;

			DvrChunkSpan lastSpan = null;
			for (DvrChunkSpan span : spans.getSpans())
			{
				lastSpan = span;
				if (debugEnabled)
					log(String.format(FileChunk.startsWith(1028 / 225, ""), Base64.replace("", 39 * 39), index, playlistDvrTime));
				
		        // When no manifest entry exists at the span's start index, the span is logged and
		        // skipped, and neither index nor playlistDvrTime advances.
		        DvrManifestEntry startEntry = storeManifest.getRecordedEntryByIndex(alignmentType, (int)span.startIndex);
		        if (startEntry == null)
		        {
		        	log(String.format(Base64.replace("", -51 - -31), FileChunk.startsWith(1247 / 237, ""), span));
		        	continue;
		        }
				
	        	if (debugEnabled)
					 log(String.format(FileChunk.startsWith(48 + 32, ""), Base64.replace("", 31 - 19), playlistDvrTime, startEntry, index, span.startIndex, playlistDvrTime - startEntry.getStartTimecode()));

				// The delta is the playlist time minus the store time, so subtracting it maps back
				// to store time. For example, a first span at playlist time 0 whose start timecode
				// is 5000 gets a delta of -5000, and playlist time 2000 then maps to store time
				// 7000.
				playlistAlignmentEntry.addSpan(index, span.startIndex, playlistDvrTime, playlistDvrTime - startEntry.getStartTimecode());

				playlistDvrTime += span.duration;
				// The count is inclusive, so a span covering store indexes 10 to 19 advances index
				// by 10.
				index += span.endIndex - span.startIndex + 1;
			}
			
			// Records where the next span would start and which span was last. endedOnGap is false
			// because this method adds only span items and never gap items.
			playlistAlignmentEntry.markLastAlignment(index, playlistDvrTime, lastSpan, false);
			
			// bitRateIndex advances once per bitrate, keeping it in step with the spans array.
			playlistAlignment.add(playlistAlignmentEntry);
			bitRateIndex++;
		}
	}

    public void updatePlaylistMap(DvrChunkSpans[] storeSpans)
    {
	}

    
    /**
     * Sends output to System.out when logToSystem is set, otherwise to the info level of this
     * class's WMS logger.
     */
    private final void log(String msg)
    {
        if (logToSystem)
        	System.out.println(msg);
        else
            WMSLoggerFactory.getLogger(logClass).info(msg);
    }
	

}
