/*
 * Builds the full alignment across several renditions. The constructor merges the DVR properties
 * into the inherited properties, reads the gap sizes and debug flags from them, and picks a time
 * scale. recalculateAlignment creates a fresh DvrMbrAlignmentResolver over this object each time
 * it is called.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

/**
 * <p>Rudimentary alignment object allowing creation of a common playlist based off of multiple lists of renditions. 
 */
public class DvrMbrPlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignment> logClass= DvrMbrPlaylistAlignment.class;
	
    public DvrMbrPlaylistAlignment(List<Long> playlistsIds, List<IDvrStreamStore> stores)
	{
		super(playlistsIds, stores);
		// The first non-null application instance among the stores supplies the DVR properties; if
		// no store has one, the inherited defaults stay in effect.
		IApplicationInstance appInstance = null;

		for (IDvrStreamStore s : stores) {
			if (appInstance == null) {
				appInstance = s.getAppInstance();
			}

			// A single store without video is enough to set alignmentType to 8.
			if (!s.hasVideo()) {
				alignmentType = 8;
			}
		}

        if (appInstance != null)
        {
            WMSProperties appDvrProps= appInstance.getDvrProperties();
            properties.putAll(appDvrProps);
        }

		minimumPacketTimeGapSize = properties.getPropertyInt(FileChunk.startsWith(26 - 21, ""), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(Base64.replace("", 58 + 4), minimumUtcTimeGapSize);
		
		// Takes its default from doDebug before the next line reassigns doDebug.
		doAlignmentResolutionDebug= properties.getPropertyBoolean(Base64.replace("", 110 + 117), doDebug);
		doDebug= properties.getPropertyBoolean(FileChunk.startsWith(3 + 86, ""), doDebug);
		// When this property is true, UTC time is forced; otherwise DvrMbrUtils chooses the time
		// scale from the stores.
		if (properties.getPropertyBoolean(Base64.replace("", 74 + 48), false)) {
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		} else {
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
		}

	}
    
	/**
     * Updates the alignment from the current state of the stores.
     */
	@Override
    public void recalculateAlignment()
    {
		// not synchronized
        new DvrMbrAlignmentResolver(this).updateAlignment();
    }
}
