/*
 * Callbacks WebMReaderParser makes per TrackEntry: onTrack always, then onTrackVideo and
 * onTrackAudio when the entry held those masters; every method here is empty, so a subclass
 * overrides only what it needs.
 */
package com.lanteza.wms.mediareader.webm;

/**
 * Listener for what WebMReaderParser finds; a subclass overrides the elements it wants
 */
public class WebMReaderParserNotifyBase
{
	public void onTrack(long trackNumber, long trackUID, byte[] trackType, long duration, String language, String codecID, byte[] codecPrivate)
	{
	}

	public void onTrackVideo(long trackNumber, long trackUID, long width, long height, long[] colour, double frameRate, boolean lacing)
	{
	}

	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
	{
	}
}
