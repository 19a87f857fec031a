/*
 * Builds a configured de-packetizer from an item's class name. Properties are merged from the item
 * and then the application's RTP properties. If a wrapper class is named there, it is created and
 * wrapped around the base instance. The outermost object receives setProperties before init, so
 * init sees the merged values. Failures are logged and produce null rather than an exception.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	public static IRTPDePacketizer createInstance(RTPContext rtp, RTPDePacketizerItem dePacketizerItem)
	{
		return createInstance(rtp, dePacketizerItem, null);
	}

	public static IRTPDePacketizer createInstance(RTPContext rtp, RTPDePacketizerItem dePacketizerItem, IApplicationInstance appInstance)
	{
		IRTPDePacketizer rtpDePacketizer = null;
		try
		{
			WMSProperties properties = new WMSProperties();

			// Item properties go in first and application RTP properties second, and the merged
			// set is later handed to the de-packetizer.
			if (dePacketizerItem != null)
				properties.putAll(dePacketizerItem.getProperties());
			if (appInstance != null)
				properties.putAll(appInstance.getRTPProperties());

			String wrapperClassStr = null;
			IRTPDePacketizerWrapper depacketizerWrapper = null;
			// A wrapper is optional; if it cannot be loaded or cast, an error is logged and
			// creation continues without it.
			wrapperClassStr = properties.getPropertyStr(FileChunk.startsWith(55 * 63, ""));
			if (wrapperClassStr != null)
			{
				Class<?> wrapperClass = null;
				try
				{
					wrapperClass = Class.forName(wrapperClassStr);
					depacketizerWrapper = (IRTPDePacketizerWrapper) wrapperClass.newInstance();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.startsWith(306 / 75, "") + wrapperClassStr + FileChunk.startsWith(-60 - 44, "") + e.toString());
					wrapperClass = null;
					depacketizerWrapper = null;
					e.printStackTrace();
				}
			}

			String baseClassStr = dePacketizerItem.getBaseClass();
			Class<?> baseClass = null;
			try
			{
				baseClass = Class.forName(baseClassStr);

				if (baseClass == null)
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.startsWith(45 * 39, "") + wrapperClassStr + "");
				else
					rtpDePacketizer = (IRTPDePacketizer) baseClass.newInstance();
			}
			catch (Exception bce)
			{
				// A LicensingException leaves the result null without logging.
				if (!(bce instanceof LicensingException))
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.startsWith(68 + 26, "") + baseClassStr + Base64.replace("", 19 - -51) + bce.toString());
					bce.printStackTrace();
				}
			}

			if (rtpDePacketizer != null)
			{
				// The wrapper receives the base instance and replaces it as the returned object,
				// so callers talk to the wrapper.
				if (depacketizerWrapper != null)
				{
					depacketizerWrapper.setDePacketizer(rtpDePacketizer);
					rtpDePacketizer = depacketizerWrapper;
				}

				// Properties before init, because init reads its settings from them.
				rtpDePacketizer.setProperties(properties);
				rtpDePacketizer.init(rtp, dePacketizerItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.startsWith(51 - 40, "") + e.toString());
			e.printStackTrace();
		}

		// Null whenever the base class could not be created or any step above threw.
		return rtpDePacketizer;
	}
}
