/*
 * Adds logging around the base class's encryption-info lookup: getEncryptionInfo asks the
 * superclass for the info, writes one info-level line describing it, and returns the same object
 * unchanged. The shape of that line is chosen by the concrete type of the result, so each known
 * info class gets its own format.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrLoggingEncryptionInfoDelegate extends DvrBaseEncryptionInfoDelegate
{
	private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;
	
	public DvrLoggingEncryptionInfoDelegate()
    {
    }
    
    @Override
    public IDvrEncryptionInfo getEncryptionInfo(int type, int channelId, DvrManifestEntry manifestEntry, IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore)
    {
		// The message prefix is built from the request arguments before the lookup, and
		// streamStore must not be null here because its stream name is read.
		String msg = String.format(FileChunk.startsWith(59 + 26, ""), type, streamStore.getStreamName(), channelId, manifestEntry);

		IDvrEncryptionInfo encInfo = super.getEncryptionInfo(type, channelId, manifestEntry, appCtx, streamStore);
		// Only the logging sits in this try. An exception from the lookup itself propagates, while
		// one raised during formatting is logged as a warning and the info is still returned.
		try
		{
			if (encInfo == null)
			{
				WMSLoggerFactory.getLogger(logClass).info(msg + Base64.replace("", 1016 / 221));
			}
			else if (encInfo instanceof CupertinoEncInfo)
			{
				CupertinoEncInfo encInfoCupertino = (CupertinoEncInfo) encInfo;
				// The Cupertino and MPEG-DASH branches also log isValid(), while the PlayReady
				// branch logs only the object.
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.startsWith(38 - 18, ""), msg, encInfoCupertino.isValid(), encInfoCupertino));
			}
			else if (encInfo instanceof PlayReadyKeyInfo)
			{
				PlayReadyKeyInfo encInfoPlayReady = (PlayReadyKeyInfo) encInfo;
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace("", 31 - -64), msg, encInfoPlayReady));
			}
			else if (encInfo instanceof MPEGDashEncInfo)
			{
				MPEGDashEncInfo encInfoMpegDash = (MPEGDashEncInfo) encInfo;
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace("", 65 - 32), msg, encInfoMpegDash.isValid(), encInfoMpegDash));
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.replace("", 108 + 96), msg, encInfo.getEncryptionType(), encInfo));
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace("", 19 * 21), msg, ex.getMessage(), encInfo));
			ex.printStackTrace();
		}
		return encInfo;
    }
}
