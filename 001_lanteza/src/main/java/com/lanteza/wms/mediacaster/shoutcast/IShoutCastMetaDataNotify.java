/*
 * Notifications that carry the ShoutCastReceiver they come from, which lets one listener tell
 * several receivers apart: header and meta data maps, and the frequency, samples per frame and
 * channel count found for AAC or MP3.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

public interface IShoutCastMetaDataNotify
{
	public void onHeaderData(ShoutCastReceiver receiver, Map<String, String> headerData);

	public void onMetaData(ShoutCastReceiver receiver, Map<String, String> metaData);

	public void onAACEncodeInfo(ShoutCastReceiver receiver, int frequency, int samplesPerFrame, int channels);

	public void onMP3EncodeInfo(ShoutCastReceiver receiver, int frequency, int samplesPerFrame, int channels);
}
