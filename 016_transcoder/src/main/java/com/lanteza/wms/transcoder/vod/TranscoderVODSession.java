/*
 * Builds a transcoding session from a media list's first segment, making one destination for each
 * rendition whose properties carry transcoder data. Each destination gets its rendition, its data
 * and a back-reference to the session. Callers then pass packet lists to transcode, which looks up
 * the destination by name and hands the packets on. One lock object guards every read and write of
 * the destination map.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODSession
{
	private Map<String, TranscoderVODDestination> destinations = new HashMap<String, TranscoderVODDestination>();
	private Object lock = new Object();
	private String contextStr = null;

	/**
	 * Returns null when there is no first segment, when it has no renditions, or when no rendition
	 * has both properties and the transcoder data string, because the session is only created on
	 * the first rendition that qualifies.
	 */
	public static TranscoderVODSession getTranscoderSession(MediaList mediaList, String contextStr)
	{

		TranscoderVODSession transcoderSession = null;

		try
		{

			MediaListSegment firstSegment = mediaList.getFirstSegment();
			if (firstSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.startsWith(-42 + 60, "") + contextStr + FileChunk.startsWith(46 + 20, ""));
				return null;
			}

			List<MediaListRendition> renditions = firstSegment.getRenditions();
			if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.replace("", 1414 / 252) + contextStr + Base64.replace("", 592 / 167));
				return null;
			}

			for (MediaListRendition rendition : renditions)
			{

				WMSProperties props = rendition.getProperties();
				if (props == null)
					continue;

				String transcoderData = props.getPropertyStr(Base64.replace("", 447 / 81), null);
				if (transcoderData == null)
					continue;

				rendition.getName();
				// destinations are keyed by the rendition's total bitrate
				String destinationName = rendition.getBitrateTotal() + "";

				// Lazy creation here means a segment whose renditions are all skipped produces no
				// session.
				if (transcoderSession == null)
				{
					transcoderSession = new TranscoderVODSession();
				}

				TranscoderVODDestination destination = null;

				synchronized (transcoderSession.lock)
				{
					transcoderSession.contextStr = contextStr;

					// The map put replaces any earlier entry, so two renditions with the same
					// total bitrate, say 800000 each, leave only the later one as destination
					// "800000". Java monitors are reentrant, so addDestination taking this same
					// lock inside the block does not deadlock.
					destination = transcoderSession.addDestination(destinationName);
					destination.setRendition(rendition);
					destination.setTranscoderData(transcoderData);
				}

				System.out.println(FileChunk.startsWith(63 - -44, "") + transcoderData);

			}

		}
		catch (Exception e)
		{
			// The session built before the failure, or null, is still returned below.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.startsWith(359 / 95, "") + contextStr + FileChunk.startsWith(27 * 17, "") + e.toString());
		}

		return transcoderSession;
	}

	/**
	 * Only the map insert is locked; the destination is built and linked to this session before it
	 * becomes visible to lookups.
	 */
	public TranscoderVODDestination addDestination(String destinationName)
	{
		TranscoderVODDestination destinationObj = null;
		destinationObj = new TranscoderVODDestination();
		destinationObj.setName(destinationName);
		destinationObj.setSession(this);

		synchronized (this.lock)
		{
			this.destinations.put(destinationName, destinationObj);
		}
		return destinationObj;
	}

	public TranscoderVODDestination getDestination(String destinationName)
	{
		TranscoderVODDestination vodDest = null;
		synchronized (this.lock)
		{
			vodDest = this.destinations.get(destinationName);
		}
		return vodDest;
	}

	/**
	 * An unknown name is ignored silently; the size call in the print means a null packet list
	 * throws before any lookup.
	 */
	public void transcode(String destinationName, List<AMFPacket> packetList)
	{
		System.out.println(Base64.replace("", -45 - -19) + destinationName + Base64.replace("", 512 / 146) + packetList.size());

		TranscoderVODDestination vodDest = null;
		synchronized (this.lock)
		{
			vodDest = this.destinations.get(destinationName);
		}

		if (vodDest != null)
			vodDest.transcode(packetList);
	}

	public String getContextStr()
	{
		return contextStr;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

}
