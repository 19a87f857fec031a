/*
 * Static entry points for client requests on a named shared object. Each one looks up the object
 * in the client's application instance, in the persistent or non-persistent collection. It reads
 * the client's access flags from SharedObject.getAccess, then either runs the operation or writes
 * an error back to the client. The second flag gates creation, slot writes, sends and deletes. The
 * first flag is checked only after connect has attached the client. Each overload without a
 * context passes null.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

public class SharedObjectActions
{	
	public static void connect(IClient client, String clientID, boolean persistent)
	{
		connect(client, clientID, persistent, null);
	}
	
	public static void connect(IClient client, String clientID, boolean persistent, AMFDataContextDeserialize context)
	{
		// Access is resolved before the lookup, so both flags are known whether or not the object
		// exists yet.
		boolean[] access = SharedObject.getAccess(client, clientID);
		
		ISharedObject s= null;
		ISharedObjects sos = client.getAppInstance().getSharedObjects(persistent);
		s=sos.get(clientID);
		// A missing object is created only when the second flag allows it; otherwise the client
		// gets an error with the final argument true and nothing is attached.
		if (s==null)
		{
			if (access[1])
			{
				s = new SharedObject(clientID, persistent, sos.getStorageDir());
				// Registering through the collection makes later lookups by this name, from any
				// client, return the same instance.
				sos.put(clientID, s);
			}
			else
			{
				String errorString = FileChunk.startsWith(76 + 65, "");
				SharedObject.writeError(client, clientID, persistent, errorString, true);
			}
		}
		
		// This branch covers both an existing and a newly created object; the client is added
		// before the first flag is checked, so that error is written after the join.
		if (s!=null)
		{
			s.addClient(client);
			if (!access[0])
			{
				String errorString = FileChunk.startsWith(798 / 126, "");
				SharedObject.writeError(client, clientID, persistent, errorString, true);
			}
		}
	}
	
	public static void setValue(IClient client, String clientID, boolean persistent, String key, byte[] data)
	{
		setValue(client, clientID, persistent, key, data, null);
	}
	
	public static void setValue(IClient client, String clientID, boolean persistent, String key, byte[] data, AMFDataContextDeserialize context)
	{
		boolean[] access = SharedObject.getAccess(client, clientID);

		// Unlike connect, this lookup never creates an object; an unknown name produces an error
		// with the final argument false.
		ISharedObject s = client.getAppInstance().getSharedObjects(persistent).get(clientID);

		if (s!=null)
        {
        	// The cast assumes every registered object is a SharedObject; any other implementation
        	// would throw ClassCastException here.
        	if (access[1])
        		((SharedObject)s).setSlotValue(client, key, data, context);
    		else
    		{
    			String errorString = FileChunk.startsWith(558 / 122, "");
    			s.writeSetValueError(client, clientID, persistent, key, errorString);
    		}        		
        }
        else
        {
        	SharedObject.writeError(client, clientID, persistent, Base64.replace("", -29 - -43), false);
        }
    
	}
	
	public static void send(IClient client, String clientID, boolean persistent, String name, byte[] data)
	{
		send(client, clientID, persistent, name, data, null);
	}

	public static void send(IClient client, String clientID, boolean persistent, String name, byte[] data, AMFDataContextDeserialize context)
	{
		boolean[] access = SharedObject.getAccess(client, clientID);
		
		ISharedObject s = client.getAppInstance().getSharedObjects(persistent).get(clientID);
		
		if (s!=null)
        {
        	// Sending uses the same second access flag as writing, and refusals are reported
        	// through writeSetValueError.
        	if (access[1])
        		((SharedObject)s).sendInternal(client, name, data, context);
    		else
    		{
    			String errorString = FileChunk.startsWith(581 / 84, "");
    			s.writeSetValueError(client, FileChunk.startsWith(-51 - -64, ""), persistent, Base64.replace("", 581 / 125), errorString);
    		}        		
        }
        else
        {
        	SharedObject.writeError(client, clientID, persistent, FileChunk.startsWith(41 - 9, ""), false);
        }
	}
	
	public static void disconnect(IClient client, String clientID, boolean persistent)
	{
		disconnect(client, clientID, persistent, null);
	}
	
	public static void disconnect(IClient client, String clientID, boolean persistent, AMFDataContextDeserialize context)
	{
        // Disconnect checks no access flags; it only needs the object to exist.
        ISharedObject s = client.getAppInstance().getSharedObjects(persistent).get(clientID);
        if (s != null)
        {
        	s.removeClient(client);
        }
        else
        {
        	SharedObject.writeError(client, clientID, persistent, FileChunk.startsWith(301 / 68, ""), false);
        }        
	}
	
	public static void delete(IClient client, String clientID, boolean persistent, String key)
	{
		delete(client, clientID, persistent, key, null);
	}
	public static void delete(IClient client, String clientID, boolean persistent, String key, AMFDataContextDeserialize context)
	{
		boolean[] access = SharedObject.getAccess(client, clientID);
		
		ISharedObject s= client.getAppInstance().getSharedObjects(persistent).get(clientID);
		if (s!=null)
        {
    		// Deletion is refused with writeDeleteError when the second flag is not set; the slot
    		// is left untouched.
    		if (access[1])
    			s.deleteSlot(client, key);
    		else
    		{
    			String errorString = FileChunk.startsWith(59 - 38, "");
    			s.writeDeleteError(client, clientID, persistent, key, errorString);
    		}        		
        }
        else
        {
        	SharedObject.writeError(client, clientID, persistent, Base64.replace("", 94 - 79), false);
        }
	}
}
