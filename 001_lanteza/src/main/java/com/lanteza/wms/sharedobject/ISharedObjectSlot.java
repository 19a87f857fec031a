/*
 * One value held by a shared object. Its AMF data is set as an object or deserialized from a byte
 * buffer, optionally with a context. It also carries a version, the last operation code and the
 * last client id.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

public interface ISharedObjectSlot
{
	public AMFData getData();

	public void setData(byte[] buff);

	public void setData(byte[] buff, AMFDataContextDeserialize context);

	public void setData(AMFData data);

	public void incSlotVersion();

	public int getSoVersion();

	public void setSoVersion(int soVersion);

	public int getLastOperation();

	public void setLastOperation(int lastOperation);

	public int getLastClientId();

	public void setLastClientId(int lastClientId);
}
