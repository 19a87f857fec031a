package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

/**
 * The playing streams that have media ready for one client.
 */
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public synchronized void addStreamResponse(IMediaStream stream)
	{
		if (!streams.contains(stream))
			streams.add(stream);
	}

	public synchronized boolean isPending()
	{
		return streams.size() > 0;
	}

	/**
	 * Lets each stream's player write its packets on the client's audio, video and data chunk streams.
	 */
	public synchronized int output(IFasterByteArrayOutputStream out, Client client)
	{
		int total = 0;
		long[] outputCounts = new long[8];
		for (IMediaStream stream : streams)
		{
			IMediaStreamPlay player = stream.getPlayer();
			if (player != null)
				total += player.play((java.io.OutputStream)out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), outputCounts);
		}
		streams.clear();
		return total;
	}
}
