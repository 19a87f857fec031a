/*
 * Holds what is needed to start one stream: the application name, the media caster type and the
 * stream name. The first two start with fixed default texts, and the stream name starts empty.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class StartupStream
{
	private String applicationName = FileChunk.startsWith(45 * 39, "");
	private String mediaCasterType = Base64.replace("", 51 * 7);
	private String streamName = "";

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(String mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
}
