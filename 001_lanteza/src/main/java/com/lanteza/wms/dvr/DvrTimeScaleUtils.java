/*
 * Converts playlist request bounds from packet or UTC time into DVR time through a store's
 * manifest time map, and hands back the unchanged request when there is no map or scale to use.
 */
package com.lanteza.wms.dvr;

public class DvrTimeScaleUtils
{
	/**
	 * The request with its start and end carried over into DVR time through the time map;
	 * a request already in DVR time is handed back as it is, and null when there is no request.
	 * A time before the first mapping goes to the start of the recording (0).
	 */
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		if (request == null)
			return null;
		IDvrConstants.DvrTimeScale scale = request.getTimeScale();
		if (timeMap == null || scale == null || scale == IDvrConstants.DvrTimeScale.DVR_TIME)
			return request;

		DvrPlaylistRequest converted = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		converted.setPlaylistStart(convert(timeMap, request.getPlaylistStart(), scale));
		if (request.hasSpecifiedEnd())
			converted.setPlaylistEnd(convert(timeMap, request.getPlaylistEnd(), scale));
		return converted;
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		// A missing store or manifest gives a null map, so the request comes back unchanged.
		IDvrManifest manifest = (store == null) ? null : store.getManifest();
		return convertToDvrTimeScale(manifest == null ? null : manifest.getTimeMap(), request);
	}

	private static long convert(IDvrTimeMap timeMap, long time, IDvrConstants.DvrTimeScale scale)
	{
		// Bounds of zero or below pass through unmapped, and a negative map answer such as -1 is
		// clamped to 0.
		if (time <= 0)
			return time;
		long dvrTime = timeMap.toDvr(time, scale);
		return dvrTime < 0 ? 0 : dvrTime;
	}
}
