/*
 * Callback invoked for a stream with the request function and its AMF parameter list.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface IMediaStreamCallback
{
	public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params);
}
