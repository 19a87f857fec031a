/*
 * Models one transcoder stream as a single source, a set of named output destinations, and the
 * name groups that belong to it. Destinations live in a HashMap keyed by the name given to
 * putDestination. Every access to that map, including the four counting methods, synchronizes on
 * the map itself, and the list and set getters return copies taken under that lock. init and
 * shutdown only forward to the name groups. The constants are shared codes for template
 * placeholders, pass-through and disable codec values, encoder and decoder implementations, frame
 * fit modes and pixel formats.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
	/**
	 * Bare placeholder names; each constant in the next group is the matching name wrapped as
	 * ${name}.
	 */
	public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";
	
	public static final String STREAMNAME_PLACEHOLDER = "${SourceStreamName}";
	public static final String AUDIOBITRATE_PLACEHOLDER = "${SourceAudioBitrate}";
	public static final String VIDEOBITRATE_PLACEHOLDER = "${SourceVideoBitrate}";

	/**
	 * Sentinel codec values for a destination's audio or video track. TranscoderStreamDestination
	 * compares the track codec against -1 for pass-through and -2 for disabled.
	 */
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;
	
	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;
	
	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;
	
	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO = 1;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE = 2;
	
	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	
	public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
	public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;
	public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	public static final int FRAMESIZE_FITMODE_CROP = 4;
	public static final int FRAMESIZE_FITMODE_STRETCH = 5;
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;
	
	/**
	 * FourCC pixel-format codes held as ints. TranscoderStreamDestinationVideo defaults to YV12,
	 * and encoderToFourcc picks I420 for codec 8.
	 */
	public static final int FOURCC_YV12 = 842094169;
	public static final int FOURCC_I420 = 808596553;
	public static final int FOURCC_NV12 = 842094158;
	public static final int FOURCC_ARGB = 1111970369;
	public static final int FOURCC_BGRA = 1095911234;
	public static final int FOURCC_VUYA = 1096373590;
	
	/**
	 * Created with the stream and never replaced, so getSource always returns the same instance.
	 */
	private TranscoderStreamSource source = new TranscoderStreamSource();
	/**
	 * The key is the name passed to putDestination, which need not match the destination's own
	 * name field. The map also serves as the lock for every access to it.
	 */
	private Map<String,TranscoderStreamDestination> destinations = new HashMap<String,TranscoderStreamDestination>();
	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();
	
	/**
	 * Forwards to the name groups; model may be a different TranscoderStream than this one.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream model)
	{
		nameGroups.init(liveStreamTranscoder, model);
	}
	
	/**
	 * True when no destinations are registered, whatever the source holds.
	 */
	public boolean isEmpty()
	{
		return destinations.size()<=0;
	}
	
	/**
	 * Does nothing to the name groups; only shutdown forwards to them.
	 */
	public void close(LiveStreamTranscoder liveStreamTranscoder)
	{		
	}
	
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		nameGroups.shutdown(liveStreamTranscoder);
	}

	/**
	 * Counts destinations whose audio settings exist and report isPassThrough true. A destination
	 * with no audio object counts in neither this nor getCountOfTrueAudioEncodes. Example: three
	 * destinations with pass-through audio, encoded audio and no audio give 1 here and 1 from the
	 * true-encode count.
	 */
	public int getCountOfPassThroughAudioEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			Iterator<TranscoderStreamDestination> destinationIterator = destinations.values().iterator();
			while (destinationIterator.hasNext())
			{
				TranscoderStreamDestination tsd = destinationIterator.next();
				TranscoderStreamDestinationAudio tsda = tsd.getAudio();
				if (tsda == null || !tsda.isPassThrough())
					continue;
				count++;
			}
		}
		return count;
	}

	/**
	 * Counts the destinations that have audio and whose isPassThrough is false.
	 */
	public int getCountOfTrueAudioEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			Iterator<TranscoderStreamDestination> destinationIterator = destinations.values().iterator();
			while (destinationIterator.hasNext())
			{
				TranscoderStreamDestination tsd = destinationIterator.next();
				TranscoderStreamDestinationAudio tsda = tsd.getAudio();
				if (tsda == null || tsda.isPassThrough())
					continue;
				count++;
			}
		}
		return count;
	}

	/**
	 * Same rule as the audio pass-through count, applied to each destination's video settings.
	 */
	public int getCountOfPassThroughVideoEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			Iterator<TranscoderStreamDestination> destinationIterator = destinations.values().iterator();
			while (destinationIterator.hasNext())
			{
				TranscoderStreamDestination tsd = destinationIterator.next();
				TranscoderStreamDestinationVideo tsdv = tsd.getVideo();
				if (tsdv == null || !tsdv.isPassThrough())
					continue;
				count++;
			}
		}
		return count;
	}

	/**
	 * Counts the destinations that have video and whose isPassThrough is false.
	 */
	public int getCountOfTrueVideoEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			Iterator<TranscoderStreamDestination> destinationIterator = destinations.values().iterator();
			while (destinationIterator.hasNext())
			{
				TranscoderStreamDestination tsd = destinationIterator.next();
				TranscoderStreamDestinationVideo tsdv = tsd.getVideo();
				if (tsdv == null || tsdv.isPassThrough())
					continue;
				count++;
			}
		}
		return count;
	}	

	
	public TranscoderStreamSource getSource()
	{
		return source;
	}
	
	/**
	 * Replaces any destination already stored under the same name.
	 */
	public void putDestination(String name, TranscoderStreamDestination destination)
	{
		synchronized(destinations)
		{
			destinations.put(name, destination);
		}
	}
	
	public TranscoderStreamDestination getDestination(String name)
	{
		synchronized(destinations)
		{
			return destinations.get(name);
		}
	}
	
	/**
	 * Returns the removed destination, or null when nothing was stored under that name.
	 */
	public TranscoderStreamDestination removeDestination(String name)
	{
		synchronized(destinations)
		{
			return destinations.remove(name);
		}
	}
	
	/**
	 * Returns a fresh copy of the keys taken under the map lock. Callers may iterate or change it
	 * while other threads add or remove destinations.
	 */
	public Set<String> getDestinationNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized(destinations)
		{
			names.addAll(destinations.keySet());
		}
		
		return names;
	}
	
	/**
	 * Returns a snapshot in HashMap iteration order, not insertion order; later map changes do not
	 * show in it.
	 */
	public List<TranscoderStreamDestination> getDestinations()
	{
		List<TranscoderStreamDestination> ret = new ArrayList<TranscoderStreamDestination>();
		synchronized(destinations)
		{
			ret.addAll(destinations.values());
		}
		return ret;
	}
	
	/**
	 * Builds text from the source, then each destination from a snapshot, with a separator before
	 * every destination after the first and a closing brace at the end.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.replace("", 584 / 140));
		sb.append(Base64.replace("", 27 + 43)+source.toString()+Base64.replace("3>3", -3 + 20));
		sb.append(Base64.replace("", 114 - 74));
		
		int idx=0;
		for(TranscoderStreamDestination destination:getDestinations())
		{
			// idx++ > 0 is false only on the first pass, so no separator comes before the first
			// destination.
			if(idx++ > 0)
				sb.append(FileChunk.startsWith(31 * 3, ""));
			sb.append(destination.toString());
		}
		sb.append("}");
		
		return sb.toString();
	}

	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}

}
