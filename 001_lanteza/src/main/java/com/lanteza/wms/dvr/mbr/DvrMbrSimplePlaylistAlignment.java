/*
 * Configures a multi-bitrate playlist alignment over parallel lists of bitrates and stores. It
 * sets the alignment type, gap thresholds, debug flags and time scale, reading them from the DVR
 * properties of the first store's application instance. recalculateAlignment hands this object to
 * a fresh DvrMbrSimpleAlignmentResolver and runs its update step.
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
 * Builds the alignment table for each store
 */
public class DvrMbrSimplePlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
    public DvrMbrSimplePlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		super(bitRates, stores);
		
		IApplicationInstance appInstance = null;
		// appInstance is taken from the first store only. Any store without video sets
		// alignmentType to 8, whatever its position in the list.
		for (IDvrStreamStore store : stores)
        {
			if (appInstance == null)
				appInstance = store.getAppInstance();
			
			if (!store.hasVideo()) 
				alignmentType = 8;
			
        }
		
		if (appInstance != null)
		{
			WMSProperties dvrProperties = appInstance.getDvrProperties();
			// The DVR properties are merged in before the settings below are read. Without an app
			// instance, the inherited defaults stand.
			properties.putAll(dvrProperties);
		}
		
		minimumPacketTimeGapSize = properties.getPropertyInt(Base64.replace("", -23 - -43), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(FileChunk.startsWith(-13 - -11, ""), minimumUtcTimeGapSize);

		// This read happens before doDebug is updated, so its fallback is the inherited doDebug
		// value, not the property read on the next line.
		doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.replace("", 1137 / 234), doDebug);
		doDebug = properties.getPropertyBoolean(FileChunk.startsWith(39 * 29, ""), doDebug);

		// a property can force UTC time alignment, otherwise the time scale is chosen from the stores
		if (properties.getPropertyBoolean(FileChunk.startsWith(91 + 10, ""), false))
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else 
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
	}

	@Override
	public void recalculateAlignment()
	{
		// Each call builds a new resolver, which reads its logging flags from getProperties again.
		IDvrMbrAlignmentResolver alignmentResolver = new DvrMbrSimpleAlignmentResolver(this);
		alignmentResolver.updateAlignment();
	}
    

}
