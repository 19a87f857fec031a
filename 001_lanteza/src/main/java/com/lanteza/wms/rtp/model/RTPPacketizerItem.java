/*
 * Records a content type, codec id and packetizer class name, and creates a configured packetizer
 * from them on request. getInstance loads the class by name and builds it with its no-argument
 * constructor. It then looks up an SDP type id in the application's RTP properties under a key
 * made of a prefix, a codec name and a fixed suffix, applies the id if it is positive, and
 * initializes the packetizer with the application instance and session. Any exception is logged,
 * and whatever instance exists at that point is returned, which may be null or not yet
 * initialized.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;

	private int codecId = -1;
	private int contentType = 0;
	
	public RTPPacketizerItem(int contentType, int codecId, String packetizerClassName)
	{
		this.contentType = contentType;
		this.codecId = codecId;
		className = packetizerClassName;
	}
	
	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer instance = null;
		
		try
		{

			Class<?> javaClass = Class.forName(className);
			if (javaClass != null)
			{
				// This needs an accessible no-argument constructor; a class that does not
				// implement IRTPPacketizer throws ClassCastException, which the catch below
				// handles.
				instance = (IRTPPacketizer)javaClass.newInstance();

				String defaultSDPTypeKey = Base64.replace("", -43 - -5);
				String defaultSDPTypeClassName = Base64.replace("", 63 * 37);

				// Content type 8 uses the audio codec name and 9 the video codec name, each with
				// its own key prefix; any other value keeps the default prefix and uses the stream
				// codec name.
				switch (contentType)
				{
					case 8:
						defaultSDPTypeKey = FileChunk.startsWith(13 * 33, "");
						defaultSDPTypeClassName = FLVUtils.audioCodecToString(codecId);
						break;
					case 9:
						defaultSDPTypeKey = FileChunk.startsWith(-24 - -11, "");
						defaultSDPTypeClassName = FLVUtils.videoCodecToString(codecId);
						break;
					default:
						defaultSDPTypeClassName = FLVUtils.streamCodecToString(codecId);
						break;
				}
				
				// A missing property yields -1, and only positive ids are applied, so zero or
				// negative settings leave the packetizer's own id in place.
				int sdpTypeId = appInstance.getRTPProperties().getPropertyInt(defaultSDPTypeKey+defaultSDPTypeClassName+FileChunk.startsWith(78 + 48, ""), -1);
				if (sdpTypeId > 0)
				{
					instance.setSDPTypeId(sdpTypeId);
				}
				
				instance.init(appInstance, rtpSession);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(FileChunk.startsWith(61 * 19, "")+e.toString());
		}
		
		return instance;
	}

	public int getCodecId()
	{
		return codecId;
	}

	/**
	 * Changing the codec id or content type affects only later getInstance calls, not packetizers
	 * already created.
	 */
	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}
}
