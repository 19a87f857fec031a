/*
 * Gets the connection, the reply's request function and its AMF parameters; NetConnectionAdapter
 * calls it with null for both once the handshake completes.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface INetConnectionCallResult
{
	public void onResult(INetConnection connection, RequestFunction function, AMFDataList params);
}
