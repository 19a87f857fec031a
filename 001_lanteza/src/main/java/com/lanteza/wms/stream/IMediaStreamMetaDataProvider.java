/*
 * Called when a stream starts, with the metadata list and the start timecode.
 */
package com.lanteza.wms.stream;

import java.util.List;

public interface IMediaStreamMetaDataProvider
{
	public void onStreamStart(List metaDataList, long startTimecode);
}
