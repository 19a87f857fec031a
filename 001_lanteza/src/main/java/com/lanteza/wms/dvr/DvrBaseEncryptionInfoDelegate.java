/*
 * Looks up the encryption info recorded with a manifest entry. Entries that are not chunk entries,
 * and chunk entries with no holder, give null; otherwise the holder is asked for the requested
 * type.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Hands out the encryption info of the given type (1 Cupertino, 2 PlayReady, ...) that a chunk entry was recorded with.
 */
public class DvrBaseEncryptionInfoDelegate
{
	public IDvrEncryptionInfo getEncryptionInfo(int type, int channelId, DvrManifestEntry manifestEntry, IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore)
	{
		if (!(manifestEntry instanceof DvrManifestChunkEntry))
			return null;
		DvrEncryptionInfoHolder holder = ((DvrManifestChunkEntry)manifestEntry).getEncryptions();
		return (holder == null) ? null : holder.getEncryption(type);
	}
}
