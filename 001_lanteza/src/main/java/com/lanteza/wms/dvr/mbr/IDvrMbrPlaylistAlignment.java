package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Set;

public interface IDvrMbrPlaylistAlignment
{
	public void add(DvrPlaylistAlignmentEntry entry);
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long index);
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long time);
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate);
	public int getAlignmentType();
	public Set<Long> getBitRates();
	public Set<Long> getHigherBitRates(Long bitRate);
	public String getId();
	public Set<Long> getLowerBitRates(Long bitRate);
	public int getMinimumGapSize();
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long index);
	public WMSProperties getProperties();
	public IDvrStreamStore getStore(Long bitRate);
	public IDvrConstants.DvrTimeScale getTimeScale();
	public int size();
	public DvrPlaylistAlignmentEntry get(String streamName);
}
