/*
 * Walks EBML elements with WebMRandomAccessReaderBuffer. parseTracks reads an element's id and
 * size, steps into Tracks, and hands each TrackEntry's byte range to parseTrackEntry. After each
 * element it always moves the reader to that element's end. parseTrackEntry fills a Track from the
 * entry's children, stepping into the Video and Audio masters so their fields land in the same
 * Track. notifyTrack then passes the result to the listener in the context.
 */
package com.lanteza.wms.mediareader.webm;

import com.lanteza.wms.media.webm.WebMConstants;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

/**
 * Parses the Tracks of a WebM (Matroska) header and tells the context's listener of each TrackEntry
 */
public class WebMReaderParser
{
	/**
	 * Values of one TrackEntry; fields not seen in the data keep the starting values here, e.g.
	 * one channel, 8000 Hz, language "eng", lacing on.
	 */
	private static class Track
	{
		long number, uid, duration, width, height, channels = 1, bitDepth;
		byte[] type, codecPrivate;
		String language = "eng", codecID;
		double frameRate, samplingFrequency = 8000, outputSamplingFrequency;
		boolean lacing = true, video, audio;
	}

	// the elements that start within the next length bytes, each read to its own size: Tracks, or TrackEntry elements themselves
	public static void parseTracks(WebMRandomAccessReaderBuffer reader, WebMReaderContext context, int length)
	{
		// The loop bound comes from length alone; the size of a Tracks element is never used to
		// bound its children.
		int end = reader.getPosition() + length;
		while (reader.getPosition() < end)
		{
			long id = reader.readVInt(true);
			long size = reader.readVInt(false);
			// A negative value means readVInt ran past the end or met a first byte with no length
			// marker, so parsing stops.
			if (id < 0 || size < 0)
				break;
			// Clamped to the buffer end, so a size larger than the data, such as an unknown size,
			// still gives a usable end.
			int dataEnd = (int)Math.min(reader.getEnd(), reader.getPosition() + size);
			// Only the Tracks header has been consumed, so continuing reads its first child next
			// instead of skipping the whole element.
			if (id == WebMConstants.MATROSKA_ID_TRACKS)
				continue;
			if (id == WebMConstants.MATROSKA_ID_TRACKENTRY)
				notifyTrack(parseTrackEntry(reader, dataEnd), context.getParserListener());
			// Moves to the element's end whether or not parseTrackEntry consumed all of it;
			// elements with other ids are skipped this way.
			reader.setPosition(dataEnd);
		}
	}

	private static Track parseTrackEntry(WebMRandomAccessReaderBuffer reader, int end)
	{
		Track track = new Track();
		while (reader.getPosition() < end)
		{
			long id = reader.readVInt(true);
			long size = reader.readVInt(false);
			// A child that runs past the entry's end stops the entry; the fields read so far are
			// still reported.
			if (id < 0 || size < 0 || reader.getPosition() + size > end)
				break;
			int len = (int)size;
			// Video and Audio are masters: only the flag is set, and the loop carries on into
			// their children.
			if (id == WebMConstants.MATROSKA_ID_TRACKVIDEO)
			{
				track.video = true;
				continue;
			}
			if (id == WebMConstants.MATROSKA_ID_TRACKAUDIO)
			{
				track.audio = true;
				continue;
			}
			// Both sides are cast to int, so ids compare by their low 32 bits.
			switch ((int)id)
			{
				case (int)WebMConstants.MATROSKA_ID_TRACKNUMBER: track.number = reader.readUnsigned(len); break;
				case (int)WebMConstants.MATROSKA_ID_TRACKUID: track.uid = reader.readUnsigned(len); break;
				case (int)WebMConstants.MATROSKA_ID_TRACKTYPE: track.type = reader.readBytes(len); break;
				case (int)WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION: track.duration = reader.readUnsigned(len); break;
				case (int)WebMConstants.MATROSKA_ID_TRACKLANGUAGE: track.language = new String(reader.readBytes(len)); break;
				case (int)WebMConstants.MATROSKA_ID_CODECID: track.codecID = new String(reader.readBytes(len)); break;
				case (int)WebMConstants.MATROSKA_ID_CODECPRIVATE: track.codecPrivate = reader.readBytes(len); break;
				case (int)WebMConstants.MATROSKA_ID_TRACKFLAGLACING: track.lacing = reader.readUnsigned(len) != 0; break;
				case (int)WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH: track.width = reader.readUnsigned(len); break;
				case (int)WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT: track.height = reader.readUnsigned(len); break;
				case (int)WebMConstants.MATROSKA_ID_VIDEOFRAMERATE: track.frameRate = reader.readFloat(len); break;
				case (int)WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ: track.samplingFrequency = reader.readFloat(len); break;
				case (int)WebMConstants.MATROSKA_ID_AUDIOOUTSAMPLINGFREQ: track.outputSamplingFrequency = reader.readFloat(len); break;
				case (int)WebMConstants.MATROSKA_ID_AUDIOCHANNELS: track.channels = reader.readUnsigned(len); break;
				case (int)WebMConstants.MATROSKA_ID_AUDIOBITDEPTH: track.bitDepth = reader.readUnsigned(len); break;
				// Unknown children are skipped by their size.
				default: reader.setPosition(reader.getPosition() + len); break;
			}
		}
		return track;
	}

	private static void notifyTrack(Track track, WebMReaderParserNotifyBase listener)
	{
		// With no listener the parsed track is dropped.
		if (listener == null)
			return;
		listener.onTrack(track.number, track.uid, track.type, track.duration, track.language, track.codecID, track.codecPrivate);
		// onTrackVideo is always given null for colour.
		if (track.video)
			listener.onTrackVideo(track.number, track.uid, track.width, track.height, null, track.frameRate, track.lacing);
		// With no output frequency read (left 0) the sampling frequency stands in for it, e.g.
		// 48000 and 0 are reported as 48000 and 48000.
		if (track.audio)
			listener.onTrackAudio(track.samplingFrequency, track.outputSamplingFrequency == 0 ? track.samplingFrequency : track.outputSamplingFrequency, track.channels, track.bitDepth);
	}
}
