/*
 * Callbacks for a SHOUTcast stream: header and meta data as name-value maps, AAC codec
 * configuration and frames with a start offset, MP3 frames with their frequency, samples per frame
 * and channels, and onTrim.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	public void onMetaData(Map<String, String> metaData);

	public void onHeaderData(Map<String, String> headerData);

	public void onCodecConfigAAC(AACFrame frame, byte[] frameData, long startOffset);

	public void onFrameAAC(AACFrame frame, byte[] frameData, long startOffset);

	public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] headerData, byte[] headerBits, byte[] frameData);

	public void onTrim();
}
