/*
 * Adds to the basic stream listener a raw pause callback and a callback that receives a metadata
 * packet.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

public interface IMediaStreamActionNotify2 extends IMediaStreamActionNotify
{
	public void onPauseRaw(IMediaStream stream, boolean isPause, long location);
	public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket);
}
