/*
 * Contract for a named shared object that clients join and leave. Its properties are set through
 * typed overloads, its slots can be deleted on behalf of a client, and error replies for a failed
 * set or delete are written back to that client. flush pushes out whatever is pending.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.client.IClient;

import java.util.Date;
import java.util.List;

public interface ISharedObject
{
	/**
	 * Each entry pairs a joined client with the shared object version last sent to it.
	 */
	public List<SharedObjectClient> getClients();

	public void addClient(IClient client);

	public void removeClient(IClient client);

	public boolean isPersistent();

	public void deleteSlot(IClient client, String slotName);

	public void setProperty(String key, boolean value);

	public void setProperty(String key, Date value);

	public void setProperty(String key, double value);

	public void setProperty(String key, long value);

	public void setProperty(String key, int value);

	public void setProperty(String key, String value);

	public void setProperty(String key, AMFData value);

	public void writeSetValueError(IClient client, String soName, boolean locked, String slotName, String message);

	public void writeDeleteError(IClient client, String soName, boolean flag, String slotName, String message);

	public void disconnect(IClient client);

	public String getName();

	public void flush();
}
