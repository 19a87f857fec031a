/*
 * Maps one bitrate's playlist numbering and timeline onto its store's own chunk indexes and
 * timecodes. Items are keyed by playlist index and hold a store index, a playlist DVR start time
 * and a delta. Two side maps find the same items by DVR start and by store index. Lookups use
 * floor searches, so an index or time between items resolves through the nearest item at or below
 * it. Gap items, which carry an alternate entry, are not entered in the store-index map.
 * markLastAlignment records where the next append begins and the store's latest recorded entry.
 * The mutators and getStoreItems are synchronized, but the lookup methods are not.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class DvrPlaylistAlignmentEntry
{
    private String streamName;
    private IDvrStreamStore store;
    private long bitRate;

    // Mappings
    private final TreeMap<Long, AlignerItem> itemsByPlaylistIndex = new TreeMap<Long, AlignerItem>();
    /**
     * Maps playlist DVR start time to playlist index. Both span items and gap items are added
     * here.
     */
    private final TreeMap<Long, Long> playlistIndexByDvrStart = new TreeMap<Long, Long>();
    /**
     * Maps the absolute store index to the playlist index. Only addSpan fills this map.
     */
    private final TreeMap<Long, Long> playlistIndexByStoreIndex = new TreeMap<Long, Long>();

    private IDvrMbrPlaylistAlignment playlistAlignment;

    /**
     * Stop timecode of the store's last recorded entry as of the last markLastAlignment call, or 0
     * before any call.
     */
    private long lastAlignmentTime = 0;
    private int lastStoreIndex = 0;
    /**
     * nextPlaylistIndex and nextPlaylistDvrTime mark where the next appended item starts.
     * markLastAlignment sets them, and removeAlternatesOnEnd rewinds them.
     */
    private long nextPlaylistIndex = 0;
    private long nextPlaylistDvrTime = 0;

    private DvrChunkSpan lastSpan;
    private boolean endedOnGap = false;


    public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment playlistAlignment, IDvrStreamStore store, long bitRate)
    {
        this.playlistAlignment = playlistAlignment;
        this.store = store;
        this.streamName = store.getStreamName();
        this.bitRate = bitRate;
    }

    public String getStreamName()
    {
        return this.streamName;
    }

	/**
	 * Builds a new list in playlist-index order under the lock, so callers can iterate it without
	 * holding the lock.
	 */
	public synchronized List<AlignerItem> getStoreItems()
	{
		List<AlignerItem> list = new ArrayList<AlignerItem>();
		list.addAll(itemsByPlaylistIndex.values());
		return list;
	}
    
    public Long getBitRate()
    {
        return bitRate;
    }
    public IDvrStreamStore getStore()
    {
        return store;
    }
    public void setLastAlignmentTime(long lastAlignmentTime)
    {
        this.lastAlignmentTime = lastAlignmentTime;
    }

    /**
     * Registers the item in all three maps. A later item with the same playlist index, start time
     * or store index replaces the earlier mapping.
     */
    public synchronized void addSpan(long playlistIndex, long storeIndex, long playlistDvrTime, long delta)
    {
        itemsByPlaylistIndex.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, playlistDvrTime, delta, null));
        playlistIndexByDvrStart.put(playlistDvrTime, playlistIndex);
        playlistIndexByStoreIndex.put(Math.abs(storeIndex), playlistIndex);
    }

    /**
     * Gap items skip the store-index map, so getPlaylistIndex never resolves directly to a gap.
     */
    public synchronized void addGaps(long playlistIndex, DvrMbrAlternateEntry gapAltEntry, long storeIndex, long playlistDvrTime, long delta)
    {
        itemsByPlaylistIndex.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, playlistDvrTime, delta, gapAltEntry));
        playlistIndexByDvrStart.put(playlistDvrTime, playlistIndex);
    }

    /**
     * The store-index mapping is removed only for a non-negative store index.
     */
    public synchronized void removeItem(AlignerItem item)
    {
        long playlistIndex = item.playlistIndex;
        long playlistDvrTime = item.dvrStart;
        long storeIndex = item.storeIndex;

        this.itemsByPlaylistIndex.remove(playlistIndex);
        this.playlistIndexByDvrStart.remove(playlistDvrTime);
        if (storeIndex >= 0)
        	this.playlistIndexByStoreIndex.remove(storeIndex);
    }


    /**
     * Pops trailing gap items and rewinds the next position to the earliest one popped, so the
     * next append continues after the last real span. For example, with a span at 0 and gaps at 10
     * and 12, it removes 12 and then 10, leaving nextPlaylistIndex at 10. It stops at the first
     * span item or when the map is empty.
     */
    public synchronized void removeAlternatesOnEnd()
    {
        while (!this.itemsByPlaylistIndex.isEmpty())
        {
            Long lastPlaylistIndex = this.itemsByPlaylistIndex.lastKey();
            AlignerItem item = this.itemsByPlaylistIndex.get(lastPlaylistIndex);
            if (item == null || item.altEntry == null)
                break;
            
            this.nextPlaylistDvrTime = item.dvrStart;
            this.nextPlaylistIndex = item.playlistIndex;
            
            removeItem(item);
        }
    }

    /**
     * Uses a floor lookup, so any index after a span item and before the next item counts as
     * covered. hasAlternative below matches only an exact key.
     */
    public boolean hasEntry(long playlistIndex)
    {
        boolean result = false;
        AlignerItem item = CollectionUtils.floorValue(this.itemsByPlaylistIndex, playlistIndex);

        if (item != null)
        	result = (item.altEntry == null);

        return result;
    }

    public boolean hasAlternative(long playlistIndex)
    {
        boolean result = false;
        AlignerItem item = this.itemsByPlaylistIndex.get(playlistIndex);
        if (item != null)
        	result = (item.altEntry != null);

        return result;
    }

    /**
     * Resolves the time to the item with the greatest DVR start at or below it, then reports
     * whether that item is a span.
     */
    public boolean hasEntryByTime(long playlistDvrTime)
    {
        boolean result = false;

        Long floorStartTime = CollectionUtils.floorKey(this.playlistIndexByDvrStart, playlistDvrTime);
        if (floorStartTime == null)
            return result;

        Long closestPlaylistIndex = this.playlistIndexByDvrStart.get(floorStartTime);
        if (closestPlaylistIndex == null)
        	return result;
        
        AlignerItem item = this.itemsByPlaylistIndex.get(closestPlaylistIndex);
        if (item != null)
        	result = (item.altEntry == null);
        
        return result;
    }

    public boolean hasAlternativeByTime(long playlistDvrTime)
    {
        boolean result = false;

        Long floorStartTime = CollectionUtils.floorKey(this.playlistIndexByDvrStart, playlistDvrTime);
        if (floorStartTime == null)
            return result;

        Long closestPlaylistIndex = this.playlistIndexByDvrStart.get(floorStartTime);
        if (closestPlaylistIndex == null)
    		return result;
    
        AlignerItem item = this.itemsByPlaylistIndex.get(closestPlaylistIndex);
        if (item != null)
        	result = (item.altEntry != null);
        
        return result;
    }

    /**
     * Keeps the offset of the item at or below the index. For example, an item at playlist 10 with
     * store index 50 maps playlist 13 to 13 - (10 - 50) = 53. Below the first item, the index is
     * returned unchanged.
     */
    public long getStoreIndex(long playlistIndex)
    {
        Long floorPlaylistIndex = CollectionUtils.floorKey(this.itemsByPlaylistIndex, playlistIndex);
        if (floorPlaylistIndex == null)
            return playlistIndex;

        AlignerItem item = this.itemsByPlaylistIndex.get(floorPlaylistIndex);
        return playlistIndex - (floorPlaylistIndex - item.storeIndex);
    }

    
    /**
     * Inverse of getStoreIndex: with key 50 mapping to 10, store index 53 gives 13. Below the
     * first key, the result is -1.
     */
    public long getPlaylistIndex(long storeIndex)
    {
        long playlistIndex = -1;

        Long floorStoreIndex = CollectionUtils.floorKey(this.playlistIndexByStoreIndex, storeIndex);
        if (floorStoreIndex == null)
            return playlistIndex;

        Long playlistIndexTemp = this.playlistIndexByStoreIndex.get(floorStoreIndex);
        if (playlistIndexTemp == null)
            return playlistIndex;

        long indexShift = storeIndex - floorStoreIndex;

        playlistIndex = playlistIndexTemp + indexShift;

        return playlistIndex;
    }

    /**
     * Subtracts the delta of the item at or below the time, so a delta of -5000 turns 2000 into
     * 7000. Before the first item, the time is returned unchanged.
     */
    public long getStoreAdjustedTime(long playlistDvrTime)
    {

        Long floorStartTime = CollectionUtils.floorKey(this.playlistIndexByDvrStart, playlistDvrTime);
        if (floorStartTime == null)
        {
            return playlistDvrTime;
        }

        Long closestPlaylistIndex = this.playlistIndexByDvrStart.get(floorStartTime);
        if (closestPlaylistIndex == null)
        {
            return playlistDvrTime;
        }
        AlignerItem item = this.itemsByPlaylistIndex.get(closestPlaylistIndex);

        playlistDvrTime = playlistDvrTime - item.delta;
        return playlistDvrTime;
    }

    /**
     * Returns 0 when no item lies at or below the index.
     */
    public long getStoreDelta(long playlistIndex)
    {
        AlignerItem storeItem = CollectionUtils.floorValue(this.itemsByPlaylistIndex, playlistIndex);
        if (storeItem == null)
            return 0;

        return storeItem.delta;
    }

    public long getDeltaSinceLastAlignment(int alignmentType)
    {
        // latest manifest DVR time minus the time of the last alignment
        IDvrManifest manifest = this.store.getManifest();
        long latestDvrTime = manifest.getDvrTime(alignmentType);
        return latestDvrTime - lastAlignmentTime;
    }

    /**
     * Also reads the manifest's last recorded entry, whose stop timecode and index back
     * getDeltaSinceLastAlignment and getLastAlignmentStoreIndex. A null lastSpan keeps the
     * previously stored span.
     */
    public void markLastAlignment(long lastItemIndex, long lastItemTime, DvrChunkSpan lastSpan, boolean endedOnGap)
    {
        this.endedOnGap = endedOnGap;
        this.nextPlaylistIndex = lastItemIndex;
        this.nextPlaylistDvrTime = lastItemTime;

        DvrManifestEntry manifestEntry = this.store.getManifest().getLastRecordedEntry(this.playlistAlignment.getAlignmentType());
        if (manifestEntry != null)
        {
            this.lastAlignmentTime = manifestEntry.getStopTimecode();
            this.lastStoreIndex = manifestEntry.getIndex();
        }

        if (lastSpan != null)
        {
            this.lastSpan = lastSpan;
        }

    }

    public boolean endedOnGap()
    {
        return this.endedOnGap;
    }

    public DvrChunkSpan getLastSpan()
    {
        return lastSpan;
    }

    /**
     * Returns -1 when there are no items. Otherwise this is the key of the last item, which can be
     * lower than nextPlaylistIndex because that points just past the last span.
     */
    public long getLastPlaylistIndex()
    {
        if (this.itemsByPlaylistIndex.isEmpty())
            return -1;

        return this.itemsByPlaylistIndex.lastKey();
    }

    public int getLastAlignmentStoreIndex()
    {
        return this.lastStoreIndex;
    }

    public long getNextPlaylistIndex()
    {
        return nextPlaylistIndex;
    }

    public long getNextPlaylistDvrTime()
    {
        return nextPlaylistDvrTime;
    }

    public IDvrConstants.DvrTimeScale getTimeScale()
    {
        return this.playlistAlignment.getTimeScale();
    }

    @Override
    public String toString()
    {
        // A header built from the bitrate and stream name, followed by one formatted line per item
        // in playlist-index order.
        String result = Base64.replace("", 43 - -64) + this.bitRate + FileChunk.startsWith(13 * 49, "") + this.streamName + Base64.replace("", 29 - 20);
        if (this.itemsByPlaylistIndex != null && !this.itemsByPlaylistIndex.isEmpty())
        {
            for (Long playlistIndex : this.itemsByPlaylistIndex.keySet())
            {
                result += String.format(Base64.replace("", -63 - -4), playlistIndex, this.itemsByPlaylistIndex.get(playlistIndex));
            }
        }

        return result;
    }

    /**
     * One mapping row: altEntry is null for a span item and non-null for a gap item.
     */
    public class AlignerItem
    {
        public long playlistIndex;
        public long storeIndex;
        public long dvrStart;
        public long delta;

        public DvrMbrAlternateEntry altEntry;

        public AlignerItem(long playlistIndex, long storeIndex, long dvrStart, long delta, DvrMbrAlternateEntry altEntry)
        {
            this.playlistIndex = playlistIndex;
            this.storeIndex = storeIndex;
            this.dvrStart = dvrStart;
            this.delta = delta;
            this.altEntry = altEntry;
        }

        @Override
        public String toString()
        {
            String result = "";
            // The format depends on whether the item is a gap, and the gap format leaves out the
            // store index.
            if (this.altEntry == null)
                result = String.format(Base64.replace("", -4 - 7), this.playlistIndex, this.storeIndex, this.dvrStart, this.delta);
            else
                result = String.format(Base64.replace("", 48 - -25), this.playlistIndex, this.dvrStart, this.delta, this.altEntry);

            return result;
        }

    }
}
