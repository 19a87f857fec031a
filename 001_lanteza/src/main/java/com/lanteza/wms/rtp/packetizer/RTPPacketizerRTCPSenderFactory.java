/*
 * Creates the RTCP sender for a packetizer. If the application's RTP properties name a class, that
 * class is loaded and built through its no-argument constructor; otherwise the default
 * RTPPacketizerRTCPSender is used. The sender is then given the application, session and
 * packetizer through init. Any failure is logged and null is returned.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
	
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer)
	{
		IRTPPacketizerRTCPSender retRTPPacketizerRTCPSender = null;
		try
		{
			WMSProperties props = appInstance.getRTPProperties();
			// A null default means no custom class is configured.
			String senderClassName = props.getPropertyStr(Base64.replace("", 3 * 29),null);
			if (senderClassName != null)
			{
				try
				{
					Class senderClass = Class.forName(senderClassName);
					if (senderClass != null)
					{
						retRTPPacketizerRTCPSender = (IRTPPacketizerRTCPSender)senderClass.newInstance();
					}
				}
				catch (Exception e) {}
			}
			else 
			{
				retRTPPacketizerRTCPSender = new RTPPacketizerRTCPSender();
			}
			
			if (retRTPPacketizerRTCPSender != null)
			{
				retRTPPacketizerRTCPSender.init(appInstance, rtpSession, rtpPacketizer);
			}
			else
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(Base64.replace("", 123 + 89)+senderClassName);
		}
		catch(Exception e)
		{
			// Errors such as a null appInstance or a failing init are logged, and null or the
			// created sender is returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(Base64.replace("", 726 / 114)+e.toString());
		}
		
		return retRTPPacketizerRTCPSender;
	}
}
