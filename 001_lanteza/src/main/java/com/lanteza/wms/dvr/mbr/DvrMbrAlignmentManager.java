/*
 * Keeps one shared registry of multi-rendition playlist alignments, keyed by an id built from the
 * stores' context strings. The get-or-create method builds a new alignment on the first request,
 * runs its resolver once, and registers a listener on each store's DVR manager so that destroying
 * any of those stores removes the alignment from the map. Later requests for the same set of
 * stores, given in any order, return the cached object.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.IDvrStoreListener;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class DvrMbrAlignmentManager
{		
	private final Map<String, IDvrMbrPlaylistAlignment> alignmentsById;
	
	/**
	 * Marked volatile so the double-checked lock in getInstance publishes a fully built instance.
	 */
	private volatile static DvrMbrAlignmentManager instance = null;
	
	public static DvrMbrAlignmentManager getInstance()
	{
		if (instance == null)
		{
			synchronized(DvrMbrAlignmentManager.class)
			{
				if (instance == null)
					instance = new DvrMbrAlignmentManager();
			}
		}
		
		return instance;
	}
	
	private DvrMbrAlignmentManager()
	{
        // A synchronized map is needed because the single-id lookup and the listener's removal run
        // outside the synchronized get-or-create method.
        alignmentsById= Collections.synchronizedMap(new HashMap<String, IDvrMbrPlaylistAlignment>());
	}
	
    public IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String alignmentId)
    {
        return alignmentsById.get(alignmentId);
    }
        
    /**
     * Retrieves the alignment if it already exists, or creates a new one if there isn't one created for this selection of renditions.
     */
	public synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext appCtx, List<Long> indexes, List<IDvrStreamStore> stores)
	{
		if (CollectionUtils.isEmpty(stores))
		{
			return null;
		}

        String alignmentId= determineId(stores);
        if (!alignmentsById.containsKey(alignmentId))
        {
        	IDvrMbrPlaylistAlignment newAlignment = createAlignment(appCtx, alignmentId, indexes, stores);
            alignmentsById.put(alignmentId, newAlignment);
            // registers the alignment to remove itself when one of the renditions is removed
            for(IDvrStreamStore store : stores) {
            	// Registers one listener per store, all holding the same id; after the first
            	// destroy removes the entry, later ones find nothing to remove.
            	store.getDvrManager().addDvrStoreListener(new AlignmentStoreListener(alignmentId));
            }
            return newAlignment;
        }
        else
        {
            return alignmentsById.get(alignmentId);
        }
	}
    
    /**
     * A boolean application property, false by default, selects the simple alignment and resolver
     * pair; otherwise the full pair is used. The resolver's createAlignment runs before the
     * alignment is returned, so it has run once before any caller sees the object.
     */
    private final IDvrMbrPlaylistAlignment createAlignment(IHTTPStreamerApplicationContext appCtx, String alignmentId, List<Long> indexes, List<IDvrStreamStore> stores)
    {
    	IDvrMbrAlignmentResolver ar = null;
    	DvrMbrPlaylistAlignmentBase newAlignment = null;
    	boolean doLimitedAlignment = false;
    	if (appCtx != null) {
    		doLimitedAlignment = appCtx.getProperties().getPropertyBoolean(FileChunk.startsWith(4 + 59, ""), doLimitedAlignment);
    	}

    	if (doLimitedAlignment) {
    		newAlignment = new DvrMbrSimplePlaylistAlignment(indexes, stores);
    		ar = new DvrMbrSimpleAlignmentResolver(newAlignment);
    	} else {
    		newAlignment = new DvrMbrPlaylistAlignment(indexes, stores);
    		ar = new DvrMbrAlignmentResolver(newAlignment);
    	}
    	ar.createAlignment();
    	return newAlignment;
    }

	/**
	 * The TreeSet sorts the context strings and drops duplicates, so stores with contexts [y, x,
	 * x] give the same id as [x, y]: the sorted strings joined with no separator, here "xy".
	 */
	public String determineId(Collection<IDvrStreamStore> stores)
	{
		TreeSet<String> set= new TreeSet<String>();
		for (IDvrStreamStore store : stores)
		{
			set.add(store.getContextStr());
		}
		String id= "";
        for(String s : set)
        {
			id= id + s + "";
        }
        return id;
	}
	
	/**
	 * Reacts only to store destruction; the other callbacks do nothing.
	 */
	public class AlignmentStoreListener implements IDvrStoreListener {

		private String playlistId;

		public AlignmentStoreListener(String playlistId) {
			this.playlistId = playlistId;
		}

		public void dvrStreamStoreCreate(IDvrStreamStore store)
		{	
		}

		public void dvrStreamStoreInit(IDvrStreamStore store) {
		}

		public void dvrStreamStoreDestroy(IDvrStreamStore store) {
			IDvrMbrPlaylistAlignment pa = alignmentsById.remove(playlistId);
		}

		public void dvrStreamStorageLoaded(IDvrStreamManager dvrManager, IDvrStreamStore store) {
		}
		
		public void dvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fileSystem, boolean deleteFiles) {
		}
		
	}
}
