package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.List;

public class DvrMbrUtils
{
	/**
	 * Whether the packet times of the store's time map only grow from one time reset to the next;
	 * when they fall back (a restarted encoder), packet time can't align the stores.
	 */
	public static boolean arePacketTimesIncreasing(IDvrStreamStore store)
	{
		IDvrManifest manifest = (store == null) ? null : store.getManifest();
		IDvrTimeMap timeMap = (manifest == null) ? null : manifest.getTimeMap();
		if (timeMap == null)
			return true;

		TimeMapRecord last = null;
		for (TimeMapRecord record : timeMap.getTimeMap())
		{
			if (last != null && record.getPacketTimecode() <= last.getPacketTimecode())
				return false;
			last = record;
		}
		return true;
	}

	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(List<IDvrStreamStore> stores)
	{
		if (stores != null)
		{
			for (IDvrStreamStore store : stores)
			{
				if (store != null && !arePacketTimesIncreasing(store))
					return IDvrConstants.DvrTimeScale.UTC_TIME;
			}
		}
		return IDvrConstants.DvrTimeScale.PACKET_TIME;
	}
}
