package com.lanteza.wms.mediareader.webm;

import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

/**
 * Parses the Tracks of a WebM (Matroska) header and tells the context's listener of each TrackEntry
 */
public class WebMReaderParser
{
	public static final long ID_TRACKS = 0x1654AE6BL;
	public static final long ID_TRACKENTRY = 0xAEL;
	public static final long ID_VIDEO = 0xE0L;
	public static final long ID_AUDIO = 0xE1L;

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
		int end = reader.getPosition() + length;
		while (reader.getPosition() < end)
		{
			long id = reader.readVInt(true);
			long size = reader.readVInt(false);
			if (id < 0 || size < 0)
				break;
			int dataEnd = (int)Math.min(reader.getEnd(), reader.getPosition() + size);
			if (id == ID_TRACKS)
				continue;
			if (id == ID_TRACKENTRY)
				notifyTrack(parseTrackEntry(reader, dataEnd), context.getParserListener());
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
			if (id < 0 || size < 0 || reader.getPosition() + size > end)
				break;
			int len = (int)size;
			if (id == ID_VIDEO)
			{
				track.video = true;
				continue;
			}
			if (id == ID_AUDIO)
			{
				track.audio = true;
				continue;
			}
			switch ((int)id)
			{
				case 0xD7: track.number = reader.readUnsigned(len); break;
				case 0x73C5: track.uid = reader.readUnsigned(len); break;
				case 0x83: track.type = reader.readBytes(len); break;
				case 0x23E383: track.duration = reader.readUnsigned(len); break;
				case 0x22B59C: track.language = new String(reader.readBytes(len)); break;
				case 0x86: track.codecID = new String(reader.readBytes(len)); break;
				case 0x63A2: track.codecPrivate = reader.readBytes(len); break;
				case 0x9C: track.lacing = reader.readUnsigned(len) != 0; break;
				case 0xB0: track.width = reader.readUnsigned(len); break;
				case 0xBA: track.height = reader.readUnsigned(len); break;
				case 0x2383E3: track.frameRate = reader.readFloat(len); break;
				case 0xB5: track.samplingFrequency = reader.readFloat(len); break;
				case 0x78B5: track.outputSamplingFrequency = reader.readFloat(len); break;
				case 0x9F: track.channels = reader.readUnsigned(len); break;
				case 0x6264: track.bitDepth = reader.readUnsigned(len); break;
				default: reader.setPosition(reader.getPosition() + len); break;
			}
		}
		return track;
	}

	private static void notifyTrack(Track track, WebMReaderParserNotifyBase listener)
	{
		if (listener == null)
			return;
		listener.onTrack(track.number, track.uid, track.type, track.duration, track.language, track.codecID, track.codecPrivate);
		if (track.video)
			listener.onTrackVideo(track.number, track.uid, track.width, track.height, null, track.frameRate, track.lacing);
		if (track.audio)
			listener.onTrackAudio(track.samplingFrequency, track.outputSamplingFrequency == 0 ? track.samplingFrequency : track.outputSamplingFrequency, track.channels, track.bitDepth);
	}
}
