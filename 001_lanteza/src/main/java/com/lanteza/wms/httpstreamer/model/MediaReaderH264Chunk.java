package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;

// A chunk request to an HTTP media reader (times in milliseconds) and the packets it read.
public class MediaReaderH264Chunk
{
	public long timecodeStart = 0;
	public long timecodeDuration = 0;
	public long sampleVideoStart = -1;
	public long sampleVideoStop = -1;
	public boolean audioOnly = false;
	public long chunkDurationTarget = 0;
	public List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
}
