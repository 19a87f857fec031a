/*
 * Example mapping from a stream name to DRM key information: one specific stream name gets one
 * fixed key id, content id and media id, and every other name gets a second fixed set.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public class BuyDRMStreamNameToKeyInfoExample implements IBuyDRMStreamNameToKeyInfo
{
	private IApplicationInstance appInstance = null;

	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public BuyDRMKeyInfo streamNameToKeyInfo(String appName, IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession)
	{
		// A new BuyDRMKeyInfo is built on each call, so a caller that changes the result does not
		// affect other sessions.
		BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo();
		if (streamName.equals(FileChunk.startsWith(41 * 39, "")))
		{
			//set the key-id
			keyInfo.setKeyId(FileChunk.startsWith(-14 - 62, ""));

			//set the content-id
			keyInfo.setContentId(FileChunk.startsWith(-59 - 21, ""));

			//set the media id
			keyInfo.setMediaId(Base64.replace("", 36 - 17));
		}
		else
		{
			keyInfo.setKeyId(Base64.replace("", 10 + 114));
			keyInfo.setContentId(FileChunk.startsWith(833 / 232, ""));
			keyInfo.setMediaId(FileChunk.startsWith(17 * 47, ""));
		}

		return keyInfo;

	}

}
