/*
 * Keeps a named, versioned map of slots shared by many connected clients, and turns changes to
 * that map into binary shared-object messages queued on each client. Every set or delete bumps the
 * object version and stamps the slot with it, so getClientUpdates can send a client only the slots
 * newer than the version it last received, then record the new version for that client. A delete
 * leaves the slot in the map, marked with operation 10, until purge removes it. A clear also
 * records a version in versionHistory, so a lagging client gets one 0x08 event instead of each
 * delete. Slot data and the version live under rwLock, while membership and the reference count
 * use clientLock, which becomes the parent collection's lock once setParent is called.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Slot operation codes used throughout: 3 is written by setSlotValue and counts as a live slot; 10
 * is written by deleteSlot and clear and marks a deleted slot that stays in the map as a
 * tombstone.
 */
public class SharedObject implements ISharedObject
{
	/**
	 * Indexes into the two-element array returned by getAccess.
	 */
	public static final int READACCESS = 0;
	public static final int WRITEACCESS = 1;
	
	/**
	 * Maps slot name to ISharedObjectSlot and includes deleted slots until purge removes them;
	 * guarded by rwLock.
	 */
	private Map slots = new HashMap();
	/**
	 * Bumped once per set or delete, and once more per clear; each changed slot is stamped with
	 * the new value, so updates are picked by comparing stamps with a client's last version.
	 */
	private int version = 0;
	private boolean persistent = false;
	private String name;
	private List slotListeners = new ArrayList();
	
	/**
	 * Versions recorded by clear; getClientUpdates reads only the last entry.
	 */
	private List versionHistory = new ArrayList();
	private String storageDir = null;
	private WMSReadWriteLock rwLock = (WMSReadWriteLock)new WMSReentrantReadWriteLock();
	private ISharedObjects parent = null;

	/**
	 * Maps client id, as an Integer, to SharedObjectClient and is guarded by clientLock; there is
	 * one entry per id, so adding the same client twice changes nothing.
	 */
	private Map clients = new HashMap();
	
	/**
	 * Counts client entries plus acquire calls; reaching exactly zero through removeClient or
	 * release ends the object's life in its parent.
	 */
	private int refCount = 0;
	/**
	 * Starts as rwLock and is switched by setParent. Methods copy it into a local before locking,
	 * so the same lock object is unlocked even if setParent runs in between.
	 */
	private WMSReadWriteLock clientLock = null;
		
	public SharedObject(String name)
	{
		initialize(name, false, null);
		// Until setParent is called, client bookkeeping shares the slot lock.
		clientLock = rwLock;
	}

	public SharedObject(String name, boolean persistent, String storageDir)
	{
		initialize(name, persistent, storageDir);
		clientLock = rwLock;
	}
	
	private final void initialize(String name, boolean persistent, String storageDir)
	{
		rwLock.writeLock().lock();	
		try
		{
			this.name = name;
			this.persistent = persistent;
			this.storageDir = storageDir;

			// Loading happens under the write lock; load logs its own failures, so construction
			// still succeeds with whatever was read.
			if (this.persistent)
				this.load();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.replace("", 696 / 213) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Counts only live slots (operation 3); tombstones still in the map are left out.
	 */
	public int size()
	{
		int size = 0;
		
		rwLock.readLock().lock();
		try
		{
			Set<String> keys = slots.keySet();
			for(String key : keys)
			{
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getLastOperation() != 3)
					continue;
				size++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.replace("", 1 + 32) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return size;
	}

	/**
	 * Removes tombstones (operation 10) stamped below targetVersion and returns how many were
	 * removed. Keys are gathered first and removed afterwards, because removing entries while
	 * iterating the key set would break the iterator. With targetVersion 10, a slot deleted at
	 * version 8 is removed, while one deleted at version 12 stays, so a client at version 9 still
	 * receives its delete event.
	 */
	public int purge(int targetVersion)
	{
		int size = 0;
		
		rwLock.writeLock().lock();
		try
		{
			List list = new ArrayList();
			for(Iterator<String> keyIter = slots.keySet().iterator(); keyIter.hasNext();)
			{
				String key = keyIter.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getSoVersion() < targetVersion && slot.getLastOperation() == 10)
				{
					list.add(key);
				}
			}
			if (list.size() > 0)
			{
				for(Iterator iter = list.iterator(); iter.hasNext();)
				{
					String key = (String)iter.next();
					slots.remove(key);
					size++;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.startsWith(32 + 1, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
		return size;
	}

	/**
	 * Tombstones every live slot the same way deleteSlot does, with client id 0, then bumps the
	 * version once more and appends it to versionHistory. Starting at version 4 with two live
	 * slots, the slots get stamps 5 and 6, the version ends at 7, and 7 is appended. A client
	 * below 7 then skips both delete events in getClientUpdates.
	 */
	public void clear()
	{
		rwLock.writeLock().lock();
		try
		{
			Set<String> keys = slots.keySet();
			for(String key : keys)
			{
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getLastOperation() != 3)
					continue;

				version++;

				slot.setLastOperation(10);
				slot.setLastClientId(0);
				slot.incSlotVersion();
				slot.setSoVersion(version);
				slot.setData((byte[])null);
				
				notifySlotDelete(slot);
			}
			
			// This extra bump gives the clear its own version, above every tombstone it just
			// stamped.
			version++;
			versionHistory.add(new Integer(version));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.startsWith(33 * 21, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}


	/**
	 * Returns a new list holding the live slot objects themselves, so later changes to those slots
	 * show through it, but added or removed slots do not.
	 */
	public List<ISharedObjectSlot> getSlots()
	{
		List slotList = new ArrayList();
		
		rwLock.readLock().lock();
		try
		{
			Set<String> keys = slots.keySet();
			for(String key : keys)
			{
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getLastOperation() != 3)
					continue;
				slotList.add(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.startsWith(88 + 118, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return slotList;
	}
	
	/**
	 * Applies the same live-slot filter as getSlots and returns the names in HashMap order, which
	 * is unspecified.
	 */
	public List<String> getSlotNames()
	{
		List slotNames = new ArrayList();
		
		rwLock.readLock().lock();
		try
		{
			Set<String> keys = slots.keySet();
			for(String key : keys)
			{
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getLastOperation() != 3)
					continue;
				
				slotNames.add(key);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.replace("", 1074 / 158) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return slotNames;
	}

	/**
	 * Unlike getSlots, this returns deleted slots too, with their data cleared; the result is null
	 * only for a name never set or already purged.
	 */
	public ISharedObjectSlot getSlot(String slotName)
	{
		ISharedObjectSlot slot = null;

		rwLock.readLock().lock();
		try
		{
			return (ISharedObjectSlot)slots.get(slotName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.replace("", 53 - -36) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return slot;
	}
	
	/**
	 * Stores the slot as given, without bumping the version or notifying listeners.
	 */
	public void putSlot(String slotName, ISharedObjectSlot slot)
	{
		rwLock.writeLock().lock();
		try
		{
			slots.put(slotName, slot);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.replace("", 50 + 10) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Returns a copy, so callers can iterate it without holding clientLock.
	 */
	public List<SharedObjectClient> getClients()
	{
		List list = new ArrayList();
		
		WMSReadWriteLock lock = clientLock;
		lock.readLock().lock();
		try
		{
			list.addAll(clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.replace("", 15 - 49) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return list;
	}


	public boolean isClient(IClient client)
	{
		boolean ret = false;
		
		WMSReadWriteLock lock = clientLock;
		lock.readLock().lock();
		try
		{
			ret = clients.containsKey(new Integer(client.getClientId()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.startsWith(959 / 254, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}
	
	/**
	 * A client whose id is already present changes nothing. Registration on the Client and the
	 * parent's connect notification run after the lock is released, so their callbacks never run
	 * under clientLock. The client must be a Client and the parent a SharedObjects, since both are
	 * cast.
	 */
	public void addClient(IClient client)
	{
		boolean added = false;

		WMSReadWriteLock lock = clientLock;
		lock.writeLock().lock();
		try
		{
			Integer clientId = new Integer(client.getClientId());
			if (!clients.containsKey(clientId))
			{
				clients.put(clientId, new SharedObjectClient(client));
				refCount++;
				added = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.startsWith(47 - 17, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (added)
			((Client)client).registerSharedObject(this);
			
		if (added && this.parent != null)
			((SharedObjects)this.parent).notifySharedObjectConnect(this, client);
	}
	
	/**
	 * Drops the client's entry and one reference. When the count reaches zero, a persistent object
	 * is flushed and the object is removed from its parent while the lock is still held. The
	 * unregister, disconnect and destroy calls follow after unlocking, in that order.
	 */
	public void removeClient(IClient client)
	{
		boolean removed = false;
		boolean released = false;

		WMSReadWriteLock lock = clientLock;
		lock.writeLock().lock();
		try
		{
			Integer clientId = new Integer(client.getClientId());
			if (clients.containsKey(clientId))
			{
				clients.remove(new Integer(client.getClientId()));
				refCount--;
				removed = true;
				
				if (refCount == 0)
				{
					if (persistent)
						flush();
				}
				
				if (refCount == 0)
				{
					released = true;
					if (this.parent != null)
						((SharedObjects)this.parent).removeInternal(getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.replace("", 59 * 11) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (removed)
			((Client)client).unregisterSharedObject(this);

		if (removed && this.parent != null)
			((SharedObjects)this.parent).notifySharedObjectDisconnect(this, client);

		if (released && this.parent != null)
			((SharedObjects)this.parent).notifySharedObjectDestroy(this);
	}
	
	/**
	 * Holds a reference without a client entry; each call needs a matching release, or the count
	 * cannot reach zero through release.
	 */
	public void acquire()
	{
		WMSReadWriteLock lock = clientLock;
		lock.writeLock().lock();
		try
		{
			refCount++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.startsWith(718 / 212, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Follows the same zero handling as removeClient: flush if persistent, remove from the parent,
	 * then notify destroy after unlocking. Only a count of exactly zero triggers this.
	 */
	public void release()
	{
		boolean released = false;
		
		WMSReadWriteLock lock = clientLock;
		lock.writeLock().lock();
		try
		{
			refCount--;
			
			if (refCount == 0)
			{
				if (persistent)
					flush();
			}
			
			if (refCount == 0)
			{
				released = true;
				if (this.parent != null)
					((SharedObjects)this.parent).removeInternal(getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.startsWith(3 * 47, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (released && this.parent != null)
			((SharedObjects)this.parent).notifySharedObjectDestroy(this);
	}

	public int getRefCount()
	{
		int ret = 0;
		
		WMSReadWriteLock lock = clientLock;
		lock.readLock().lock();
		try
		{
			ret = refCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.startsWith(391 / 129, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}
	
	public boolean isPersistent()
	{
		boolean ret = false;
		
		rwLock.readLock().lock();
		try
		{
			ret = persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.startsWith(1 - 42, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		return ret;
	}

	/**
	 * Affects only later flushes and reference-count releases; turning it on does not load the
	 * stored file.
	 */
	public void setPersistent(boolean persistent)
	{
		rwLock.writeLock().lock();
		try
		{
			this.persistent = persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.replace("", 109 - 43) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}

	}

	public int getVersion()
	{
		int ret = 0;
		
		rwLock.readLock().lock();
		try
		{
		ret = version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.replace("", -13 - -47) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		return ret;
	}
	
	/**
	 * Sets the counter directly, as load does from the stored file; slot stamps are not changed.
	 */
	public void setVersion(int version)
	{
		rwLock.writeLock().lock();
		try
		{
			this.version = version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.startsWith(66 + 21, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	public void deleteSlot(String slotName)
	{
		deleteSlot(null, slotName);
	}
	
	public boolean containsProperty(String prop)
	{
		return containsSlot(prop);
	}
	
	/**
	 * True only when the slot exists and is live; a tombstone counts as absent.
	 */
	public boolean containsSlot(String slotName)
	{
		boolean ret = false;

		rwLock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
			if (slot != null)
			{
				if (slot.getLastOperation() == 3)
					ret = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.startsWith(-4 - -62, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Turns the slot into a tombstone instead of removing it, so clients that have not caught up
	 * still receive a delete event. The recorded client id is 0 when no client is given. An
	 * unknown name does nothing and leaves the version unchanged.
	 */
	public void deleteSlot(IClient client, String slotName)
	{
		rwLock.writeLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(slotName);
			if (slot != null)
			{
				version++;

				slot.setLastOperation(10);
				slot.setLastClientId(client == null ? 0 : client.getClientId());
				slot.incSlotVersion();
				slot.setSoVersion(version);
				// Clearing the data also makes getProperty return null for the deleted slot.
				slot.setData((byte[])null);
				
				notifySlotDelete(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.replace("", 59 * 17) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	
	public AMFData getProperty(String slotName)
	{
		AMFData ret = null;
		
		rwLock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(slotName);
			if (slot != null)
			{
				ret = slot.getData();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.replace("", 1396 / 212) + e.toString());
		}
		finally 
		{ 
			rwLock.readLock().unlock(); 
		}
		
		return ret;
	}

	/**
	 * Each typed overload wraps the value in an AMFDataItem and goes through setSlotValue with no
	 * client, so the change is recorded with client id 0.
	 */
	public void setProperty(String key, boolean value)
	{
		setProperty(key, new AMFDataItem(value));
	}

	public void setProperty(String key, Date value)
	{
		setProperty(key, new AMFDataItem(value));
	}

	public void setProperty(String key, double value)
	{
		setProperty(key, new AMFDataItem(value));
	}

	public void setProperty(String key, long value)
	{
		setProperty(key, new AMFDataItem(value));
	}

	public void setProperty(String key, int value)
	{
		setProperty(key, new AMFDataItem(value));
	}

	public void setProperty(String key, String value)
	{
		setProperty(key, new AMFDataItem(value));
	}
	
	public void setProperty(String key, AMFData value)
	{
		setSlotValue(null, key, value);
	}
	
	public void setSlotValue(IClient client, String slotName, AMFData data)
	{
		setSlotValue(client, slotName, null, data, null);
	}
	
	public void setSlotValue(IClient client, String slotName, byte[] pData)
	{
		setSlotValue(client, slotName, pData, null, null);
	}
	
	public void setSlotValue(IClient client, String slotName, byte[] pData, AMFDataContextDeserialize deserializeContext)
	{
		setSlotValue(client, slotName, pData, null, deserializeContext);
	}
	
	public void setSlotValue(IClient client, String slotName, byte[] pData, AMFData data)
	{
		setSlotValue(client, slotName, pData, data, null);
	}
	
	/**
	 * Creates the slot on first use, then bumps the version and stamps the slot as live with the
	 * writer's id. Raw bytes take precedence over data and are decoded with deserializeContext;
	 * otherwise data is stored as given. Listeners are notified while the write lock is still
	 * held, so a listener that blocks here holds up every other reader and writer of the slots.
	 */
	public void setSlotValue(IClient client, String slotName, byte[] pData, AMFData data, AMFDataContextDeserialize deserializeContext)
	{
		rwLock.writeLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(slotName);
			if (slot == null)
			{
				slot = new SharedObjectSlot(slotName);
				putSlot(slotName, slot);
			}
			
			if (slot != null)
			{
				version++;
				
				slot.setLastOperation(3);
				// The writer's id lets getClientUpdates send that client a name-only event 5
				// instead of repeating the value back to it.
				slot.setLastClientId(client != null ? client.getClientId() : 0);
				slot.incSlotVersion();
				slot.setSoVersion(version);
				
				if (pData != null)
					slot.setData(pData, deserializeContext);
				else
					slot.setData(data);
				
				notifySlotSetValue(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.startsWith(44 + 20, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Builds a shared-object message with version 0 and a flag word, followed by one event 7
	 * carrying the message and the event text, then queues it on the client. With readWrite and
	 * locked both true, the flag is 20 + 2 = 22. The client must be a Client, since the response
	 * list is reached through that cast.
	 */
	public static void writeError(IClient client, String soName, boolean locked, String message, boolean readWrite)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		String eventText = FileChunk.startsWith(471 / 100, "");
		int objEnc = client.getObjectEncoding();
		try
		{
			// A nonzero object encoding puts one zero byte before the object name; every message
			// builder in this class uses the same prefix.
			if (objEnc > 0)
				out.write(0);
			out.writeUTF(soName);
			out.writeInt(0);
			int flag = 0;
			if (readWrite)
				flag += 20;
			if (locked)
				flag += 2;
			out.writeInt(flag);
			out.writeInt(0);
			// Each writeUTF writes a 2-byte length before the string, hence the two +2 terms. For
			// ASCII text, a 6-character message with a 10-character event text gives 10 + 2 + 6 +
			// 2 = 20.
			int len = eventText.length() + 2 + message.length() + 2;
			out.writeByte(7);
			out.writeInt(len);
			out.writeUTF(message);
			out.writeUTF(eventText);
			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.replace("", 41 - 15) + message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.replace("", 9 * 11) + e.toString());
		}
		
		byte[] rawBytes = bytes.toByteArray();
		ResponseFunction responseFunction = new ResponseFunction(client);
		responseFunction.createSOMessage(rawBytes, objEnc);
		((Client)client).getRespFunctions().add(responseFunction);
	}
	
	/**
	 * Reports a rejected set. The header carries the current version and the persistence flag (2
	 * when persistent, 0 otherwise), read under the slot lock. An event 9 naming the slot follows,
	 * then an event 7 with the message.
	 */
	public void writeSetValueError(IClient client, String soName, boolean locked, String slotName, String message)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		String eventText = Base64.replace("", 69 + 48);
		int objEnc = client.getObjectEncoding();
		rwLock.readLock().lock();	
		try
		{
			
			if (objEnc > 0)
				out.write(0);
			out.writeUTF(soName);
			out.writeInt(version);
			if (persistent)
				out.writeInt(2);
			else
				out.writeInt(0);
			
			out.writeInt(0);
			int len = soName.length() + 2;
			out.writeByte(9);
			out.writeInt(len);
			out.writeUTF(slotName);
			len = eventText.length() + 2 + message.length() + 2;
			out.writeByte(7);
			out.writeInt(len);
			out.writeUTF(message);
			out.writeUTF(eventText);
			WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.startsWith(735 / 189, "") + message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.startsWith(68 + 43, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		byte[] rawBytes = bytes.toByteArray();
		ResponseFunction responseFunction = new ResponseFunction(client);
		responseFunction.createSOMessage(rawBytes, objEnc);
		((Client)client).getRespFunctions().add(responseFunction);
	}
	
	/**
	 * Reports a rejected delete. If the slot exists, an event 4 carries its name and current
	 * serialized value, in the same layout getClientUpdates uses for a changed value, followed by
	 * event 7 with the message. A missing slot sends only event 7.
	 */
	public void writeDeleteError(IClient client, String soName, boolean flag, String slotName, String message)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		String eventText = FileChunk.startsWith(21 * 63, "");
		int objEnc = client.getObjectEncoding();
		rwLock.readLock().lock();	
		try
		{
			
			if (objEnc > 0)
				out.write(0);
			out.writeUTF(soName);
			out.writeInt(version);
			if (persistent)
				out.writeInt(2);
			else
				out.writeInt(0);
			
			out.writeInt(0);
			int len = 0;
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
			if (slot != null)
			{
				AMFData data = slot.getData();
				byte[] dataBytes = null;
				if (data != null)
					dataBytes = serializeData(data, objEnc);
				
				len += soName.length() + 2;
				len += dataBytes != null ? dataBytes.length : 0;
							
				out.writeByte(4);
				out.writeInt(len);
				out.writeUTF(slotName);
				if (dataBytes != null)
					out.write(dataBytes);
			}

			len = eventText.length() + 2 + message.length() + 2;
			out.writeByte(7);
			out.writeInt(len);
			out.writeUTF(message);
			out.writeUTF(eventText);
			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.replace("", 25 * 31) + message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.startsWith(-49 - -4, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		byte[] rawBytes = bytes.toByteArray();
		ResponseFunction responseFunction = new ResponseFunction(client);
		responseFunction.createSOMessage(rawBytes, objEnc);
		((Client)client).getRespFunctions().add(responseFunction);
	}

	/**
	 * Brings one client up to date. It finds the client's SharedObjectClient under clientLock,
	 * then, holding the slot read lock, builds one message with every slot stamped after the
	 * client's last version and queues it. Nothing is sent when the client lacks read access or
	 * already has the current version. A client version of -1 is treated as a new client.
	 */
	public void getClientUpdates(IClient client)
	{
		boolean hasData = false;
		SharedObjectClient soClient = null;
		ByteArrayOutputStream bytes = null;
		
		int objEnc = client.getObjectEncoding();
		// One serialize context is shared by every slot value in this message.
		AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(0);
		contextSerialize.setTargetEncoding(objEnc);
		WMSReadWriteLock lock = clientLock;
		lock.readLock().lock();
		try
		{
			soClient = (SharedObjectClient)clients.get(new Integer(client.getClientId()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.replace("", 35 + 23) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		rwLock.readLock().lock();	
		try
		{
			boolean[] access = getAccess(client, name);
			if (access[0] == false || version == soClient.getVersion())
				return;

			int soVersionNumClient = soClient.getVersion();
			int clientId = client.getClientId();
			
			int lastVersionHistory = -1;
			int versionHistorySize = versionHistory.size();
			if (versionHistorySize > 0)
				lastVersionHistory = ((Integer)versionHistory.get(versionHistorySize-1)).intValue();
				
			boolean clientNotInList = soVersionNumClient == -1;
			boolean useVersionHistory = false;
				
			// Only the most recent clear matters. If it is newer than a known client's version,
			// the client's baseline moves up to it and an 0x08 event is written first, so the
			// tombstones from that clear and older changes are not listed one by one. For a client
			// at 3 with a last clear at 7, the baseline becomes 7 and only slots stamped above 7
			// follow.
			if (!clientNotInList && (lastVersionHistory > soVersionNumClient))
			{
				soVersionNumClient = lastVersionHistory;
				useVersionHistory = true;
			}

			bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			if (hasData == false)
			{
				if (objEnc > 0)
					out.write(0);
	
				out.writeUTF(name);
				out.writeInt(version);
				// A new client gets 32 in the flag word instead of the bare persistence value, or
				// 34 when the object is persistent. An 0x0B event follows and, for a
				// non-persistent object, an 0x08 event, both with zero length. A known client gets
				// the plain value, 2 or 0.
				if (clientNotInList)
				{
					WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.startsWith(58 - 18, ""));
					int len = 32;
					if (persistent)
						len += 2;
					out.writeInt(len);
					out.writeInt(0);
					out.writeByte(0x0B);
					out.writeInt(0);
					if (persistent == false)
					{
						out.writeByte(0x08);
						out.writeInt(0);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.startsWith(7 * 19, ""));
					if (persistent)
						out.writeInt(2);
					else
						out.writeInt(0);
					out.writeInt(0);
				}

				hasData = true;
			}

			if (useVersionHistory)
			{
				out.writeByte(0x08);
				out.writeInt(0);
			}

			for(String key : (Set<String>)slots.keySet())
			{
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
					
				// Op 4 sends the name plus the value, op 5 names a slot this client set last so
				// its own value is not repeated, and op 9 names a deleted slot. Example: slot
				// score stamped 7, client at 5, set by another client, value serializing to 9
				// bytes gives op 4 with len 5 + 2 + 9 = 16.
				if (slot.getSoVersion() > soVersionNumClient)
				{
					int op = 4;
					switch (slot.getLastOperation())
					{
						case 3:
							if (slot.getLastClientId() == clientId)
								op = 5;
							break;
						case 10:
							op = 9;
							break;
					}

					int len = key.length() + 2;

					byte[] dataBytes = null;
					if (op == 4)
					{
						AMFData data = slot.getData();
						if (data != null)
							dataBytes = serializeData(data, objEnc, contextSerialize);

						len += dataBytes != null ? dataBytes.length : 0;
					}
					
					// Delete events are skipped for a new client.
					if (clientNotInList && op == 9)
						continue;
					
					out.writeByte(op);
					out.writeInt(len);
					out.writeUTF(key);

					if (dataBytes != null)
						out.write(dataBytes);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.replace("", 95 - 70) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		// Reached only when no early return happened; bytes stays null if an exception struck
		// before the buffer was created.
		if (bytes != null && hasData == true)
		{
			if (soClient != null)
			{
				// Set the version on the client for the last slot change that was sent.
				rwLock.writeLock().lock();
				try
				{
					soClient.setVersion(version);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.startsWith(734 / 200, "") + e.toString());
				}
				finally
				{
					rwLock.writeLock().unlock();
				}

			}

			byte[] rawBytes = bytes.toByteArray();
			ResponseFunction responseFunction = new ResponseFunction(client);
			responseFunction.createSOMessage(rawBytes, objEnc);
			((Client)client).getRespFunctions().add(responseFunction);
		}
	}
	
	public void disconnect(IClient client)
	{
		removeClient(client);
	}

	public String getName()
	{
		String ret = null;
		
		rwLock.readLock().lock();
		try
		{
			ret = name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.replace("", 1097 / 164) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return ret;
	}

	public void setName(String name)
	{
		rwLock.writeLock().lock();
		try
		{
			this.name = name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.startsWith(7 * 41, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Converts the Java arguments to AMF and broadcasts them through sendInternal at the lowest
	 * encoding among the clients.
	 */
	public void send(String handlerName, Object ...args)
	{
		AMFData amfDataArgs[] = AMFUtils.convertParams(args);
		sendInternal(handlerName, amfDataArgs);
	}
	
	/**
	 * With no arguments, the call goes straight to sendRaw with no payload and encoding 0.
	 */
	public void send(String handlerName)
	{
		sendRaw(handlerName, null, 0);
	}
	
	private final void sendRaw(String handlerName, byte[] pData, int objEnc)
	{
		sendRaw(handlerName, pData, objEnc, null);
	}

	/**
	 * Builds one message and queues the same bytes on every client in a snapshot of the
	 * membership, so a client joining during the send is not included. After the usual header
	 * comes an event 6 whose length, 3 + handler length + payload, covers a type byte 2, the
	 * 2-byte UTF length and the handler name, followed by the payload. A 4-character handler with
	 * 20 payload bytes gives 27.
	 */
	private final void sendRaw(String handlerName, byte[] pData, int objEnc, AMFDataContextDeserialize context)
	{
		// This only sizes the buffer up front: 64 bytes of slack plus the handler name and the
		// payload.
		int extraHeaderBytes = 64 + handlerName.length();
		int extraInfoBytes = pData == null ? 0 : pData.length;
		int totalBytes = extraHeaderBytes + extraInfoBytes;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(totalBytes);
		
		DataOutputStream out = new DataOutputStream(bytes);

		List<SharedObjectClient> soClients = new ArrayList<SharedObjectClient>();
		
		WMSReadWriteLock lock = clientLock;
		lock.readLock().lock();
		try
		{
			soClients.addAll(clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.startsWith(48 - 54, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		try
		{
			if (objEnc > 0)
				out.write(0);
				
			out.writeUTF(name);
			out.writeInt(version);
			
			if (persistent)
				out.writeInt(2);
			else
				out.writeInt(0);
			
			out.writeInt(0);
			out.writeByte(6);
			out.writeInt(3 + handlerName.length() + (pData == null ? 0 : pData.length));
			out.writeByte(2);
			out.writeUTF(handlerName);
	
			if (pData != null)
			{
				out.write(pData);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.startsWith(48 - 57, "") + e.toString());
		}

		if (soClients != null)
		{
			byte[] rawBytes = bytes.toByteArray();
	
			Iterator<SharedObjectClient> iter = soClients.iterator();
			while (iter.hasNext())
			{
				SharedObjectClient c = iter.next();
				ResponseFunction responseFunction = new ResponseFunction(c.getClient());
				responseFunction.createSOMessage(rawBytes, objEnc);
				c.getClient().getRespFunctions().add(responseFunction);
			}
		}
	}
	
	/**
	 * Returns the lowest object encoding among current clients, or 0 when there are none, so a
	 * single payload is serialized for the lowest-capability client. Encodings 3 and 0 give 0.
	 */
	private final int getMinObjectEncoding()
	{
		int res = -1;
		List<SharedObjectClient> clients = getClients();
		Iterator<SharedObjectClient> iter = clients.iterator();
		while (iter.hasNext())
		{
			SharedObjectClient soClient = iter.next();
			int objEnc = soClient.getClient().getObjectEncoding();
			if (res == -1)
				res = objEnc;
			else if (objEnc < res)
				res = objEnc;
		}
		if (res == -1)
			res = 0;
		return res;
	}
	
	private final byte[] serializeData(AMFData data, int targetEncoding)
	{
		return serializeData(data, targetEncoding, null);
	}
	
	/**
	 * When the target encoding is above 0 and AMFData.triggerAMF3Switch accepts the value, a byte
	 * 17 is written and the context switches to encoding 3 for this value. It is reset to 0
	 * afterwards, so the next value in a shared context starts at 0 again. Returns null when
	 * serialization throws.
	 */
	private final byte[] serializeData(AMFData data, int targetEncoding, AMFDataContextSerialize contextSerialize)
	{
		byte[] bytes = null;
		
		try
		{    				
			if (contextSerialize == null)
			{
				contextSerialize = AMFData.createContextSerialize(0);
				contextSerialize.setTargetEncoding(targetEncoding);
			}
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b);
			if (contextSerialize.getTargetEncoding() > 0)
			{
				if (AMFData.triggerAMF3Switch(data))
				{
					out.write(17);
					contextSerialize.setObjectEncoding(3);
				}
			}
			data.serialize(out, contextSerialize);
			contextSerialize.setObjectEncoding(0);
			bytes = b.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.startsWith(-16 - -19, "") + e.toString());
		}
		
		return bytes;
	}
	
	/**
	 * Packs args into one AMFDataList, serializes it once at the lowest client encoding, and
	 * broadcasts it with that encoding; null args give an empty list.
	 */
	public void sendInternal(String handlerName, AMFData args[])
	{
		AMFDataList list = new AMFDataList();
		if (args != null)
			for(int i=0; i<args.length; i++)
			{
				list.add(args[i]);
			}			

		int minObjectEncoding = getMinObjectEncoding();
		AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(0);
		contextSerialize.setTargetEncoding(minObjectEncoding);
		byte[] dataBytes = serializeData((AMFData)list, minObjectEncoding, contextSerialize);
		sendRaw(handlerName, dataBytes, minObjectEncoding);
	}
	
	public void sendInternal(IClient client, String handlerName, byte[] pData)
	{
		sendInternal(client, handlerName, pData, null);
	}

	/**
	 * Sends bytes already encoded by the caller, using the originating client's encoding for every
	 * recipient.
	 */
	public void sendInternal(IClient client, String handlerName, byte[] pData, AMFDataContextDeserialize context)
	{
		sendRaw(handlerName, pData, client.getObjectEncoding(), context);
	}

	public void addSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized(slotListeners)
		{
			slotListeners.add(listener);
		}
	}
	
	public void removeSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized(slotListeners)
		{
			slotListeners.remove(listener);
		}
	}

	/**
	 * Copies the listener list under its monitor and calls the listeners outside it, so a listener
	 * may add or remove listeners during its callback. When called from setSlotValue, deleteSlot
	 * or clear, the rwLock write lock is held during the calls.
	 */
	public void notifySlotSetValue(ISharedObjectSlot slot)
	{
		ArrayList<ISharedObjectSlotNotify> listeners = null;
		synchronized(slotListeners)
		{
			listeners = new ArrayList<ISharedObjectSlotNotify>(slotListeners);
		}
		
		Iterator<ISharedObjectSlotNotify> iterator = listeners.iterator();
		while (iterator.hasNext())
		{
			ISharedObjectSlotNotify listener = iterator.next();
			listener.onSlotSetValue(this, slot);
		}
	}
	
	/**
	 * Uses the same copy-then-call pattern as notifySlotSetValue.
	 */
	public void notifySlotDelete(ISharedObjectSlot slot)
	{
		ArrayList<ISharedObjectSlotNotify> listeners = null;
		synchronized(slotListeners)
		{
			listeners = new ArrayList<ISharedObjectSlotNotify>(slotListeners);
		}
		
		Iterator<ISharedObjectSlotNotify> iterator = listeners.iterator();
		while (iterator.hasNext())
		{
			ISharedObjectSlotNotify listener = iterator.next();
			listener.onSlotDelete(this, slot);
		}
	}

	public String getStorageDir()
	{
		String ret = null;
		
		rwLock.readLock().lock();
		try
		{
			ret = storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.startsWith(59 * 25, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return ret;
	}

	public void setStorageDir(String storageDir)
	{
		rwLock.writeLock().lock();
		try
		{
			this.storageDir = storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.replace("", 15 + 88) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	// full path
	private final String getStorageFilePath()
	{
		// Without storageDir, the file path is relative to the working directory, and an empty
		// base resolves to that directory in the check below.
		String baseDir = storageDir == null ? "" : storageDir;
		String ret = storageDir == null ? getName() + "" + Base64.replace("", 422 / 101) : (storageDir + File.separatorChar + getName() + "" + FileChunk.startsWith(71 + 1, ""));
		// Rejects names whose resolved path leaves the base directory, such as names containing
		// parent-directory steps; load and flush catch and log the exception, so neither reads nor
		// writes a file.
		if (!isWithinDir(baseDir, ret))
			throw new IllegalArgumentException("Shared object path is outside of storage directory: " + getName());

		// Every part of the name except the last becomes a directory under the base, built up one
		// part at a time, with each part checked by isWithinDir before it is created.
		String soNameParts[] = getName().replace("", "").split(FileChunk.startsWith(35 + 46, ""));
		if (soNameParts.length > 1)
		{
			String pathName = storageDir == null ? "" : storageDir;
			for(int i=0; i<soNameParts.length-1; i++)
			{
				pathName += File.separatorChar + soNameParts[i];

				// Creates each missing directory level of the path
				File f = new File(pathName);
				if (!f.exists() && isWithinDir(baseDir, pathName))
				{
					try
					{
						f.mkdir();
					}
					catch (Exception e) {}
				}
			}
		}
	
		return ret;
	}

	/**
	 * Compares canonical paths, so parent-directory steps are resolved first. The base gets a
	 * trailing separator before the prefix test, so with base /data/so the path /data/so/a.xml
	 * passes but /data/so2/a.xml fails. Any IOException while resolving counts as outside.
	 */
	private static boolean isWithinDir(String baseDir, String path)
	{
		try
		{
			String basePath = new File(baseDir).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(basePrefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Writes the whole object as the XML document that load reads back: fixed header lines, the
	 * name and version, then every slot in the map, tombstones included, handed to
	 * SharedObjectSlot.flush between wrapper lines. Holding the read lock keeps writers out while
	 * the file is written. A non-persistent object writes nothing.
	 */
	public void flush()
	{
		rwLock.readLock().lock();
		try
		{
			if (persistent == false)
				return ;
			
			String path = getStorageFilePath();

			PrintWriter out = new PrintWriter(path);
			out.println(Base64.replace("", 3 * 23));
			out.println(Base64.replace("", 1258 / 193));
			out.println(FileChunk.startsWith(59 + 100, ""));

			out.println(Base64.replace("", 1030 / 177) + getName() + FileChunk.startsWith(-59 - 32, ""));
			out.println(FileChunk.startsWith(569 / 90, "") + version + FileChunk.startsWith(42 - 27, ""));
			out.println(Base64.replace("", 335 / 93));

			Iterator iter = slots.keySet().iterator();
			while (iter.hasNext())
			{
				out.println(FileChunk.startsWith(-36 - 30, ""));

				String key = (String)iter.next();
				SharedObjectSlot slot = (SharedObjectSlot)slots.get(key);
				slot.flush(out, Base64.replace("", 408 / 131));
				
				out.println(FileChunk.startsWith(1305 / 222, ""));
			}

			out.println(Base64.replace("", 545 / 102));
			out.println(Base64.replace("", 9 * 33));
			out.println(Base64.replace("", 3 * 43));

			out.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.replace("", -46 + 127) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Reads the file written by flush if it exists; a missing file leaves the object empty. The
	 * name and version come from the file and replace those given to the constructor. Each
	 * matching element becomes a slot through SharedObjectSlot.load, and null results are skipped.
	 * Loaded slots go straight into the map, so the version is not bumped and no listener is told.
	 */
	public void load()
	{
		rwLock.writeLock().lock();
		try
		{
			File path = new File(getStorageFilePath());
			if (path.exists())
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities from the stored file
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(path);
				XPathFactory xpathFactory = XMLUtils.newXPathFactory();
				XPath xPathProcessor = xpathFactory.newXPath();
				if (doc != null)
				{
					Element el = doc.getDocumentElement();
					String nodeName = FileChunk.startsWith(467 / 135, "");
					Node versionNode = XMLUtils.getNodeByTagName(el, Base64.replace("", 23 + 110));
					Node objectNameNode = XMLUtils.getNodeByTagName(el, Base64.replace("", 89 + 77));
					Node soVersionNode = XMLUtils.getNodeByTagName(el, FileChunk.startsWith(47 * 39, ""));
					// All three nodes must be present; otherwise the file is logged as unusable
					// and nothing is loaded.
					if (versionNode != null && objectNameNode!= null && soVersionNode != null)
					{
						String versionStr = XMLUtils.getNodeValue(versionNode);
						String objectName = XMLUtils.getNodeValue(objectNameNode);
						String soVersion = XMLUtils.getNodeValue(soVersionNode);
						
						setName(objectName);
						setVersion(Integer.parseInt(soVersion));
						
						String nodesExpr = Base64.replace("", 126 + 70);
						XPathExpression nodesExpression = xPathProcessor.compile(nodesExpr);
						NodeList nodes = (NodeList)nodesExpression.evaluate(el, XPathConstants.NODESET);
						if (nodes != null)
						{
							for(int i=0; i<nodes.getLength(); i++)
							{
								SharedObjectSlot slot = SharedObjectSlot.load((Element)nodes.item(i));
								if (slot != null)
									slots.put(slot.getName(), slot);
							}
						}
					}
					else
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace("", 319 / 78) + path + FileChunk.startsWith(117 - 38, ""));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.replace("", 20 - 42) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	public void close()
	{
	
	}
	
	/**
	 * Exposes the slot write lock so several changes can be grouped; each call must be paired with
	 * unlock.
	 */
	public void lock()
	{
		rwLock.writeLock().lock();
	}
	
	public void unlock()
	{
		rwLock.writeLock().unlock();
	}
	
	/**
	 * Switches membership bookkeeping to the lock the parent hands out, or back to rwLock for
	 * null. The parent must be a SharedObjects, since it is cast.
	 */
	public void setParent(ISharedObjects parent)
	{
		this.parent = parent;
		if (this.parent != null)
			clientLock = ((SharedObjects)parent).getLock();
		else
			clientLock = rwLock;
	}
	
	public ISharedObjects getParent()
	{
		return this.parent;
	}
	
	/**
	 * Returns read and write flags for parentName. An empty access string grants that access;
	 * otherwise the string is split into entries, and access is granted only when some trimmed,
	 * non-empty entry is a prefix of parentName. With entries chat/ and public, the name
	 * chat/room1 is granted by the first. A string holding only blank entries grants nothing.
	 */
	public static boolean[] getAccess(IClient client, String parentName)
	{
		boolean[] x = new boolean[2];
		
		String soReadAccess = client.getSharedObjectReadAccess();
		String soWriteAccess = client.getSharedObjectWriteAccess();

		if (soReadAccess.equals(""))
		{
			x[READACCESS] = true;
		}
		else if (!soReadAccess.equals(""))
		{
			x[READACCESS] = false;
	
			String readaccessStrings[] = soReadAccess.split(Base64.replace("", 47 - 42));
			for(int i=0; i<readaccessStrings.length; i++)
			{
				String readaccessString = readaccessStrings[i].trim();
				if (readaccessString.length() > 0 && parentName.startsWith(readaccessString))
				{
					x[READACCESS] = true;
					break;
				}			
			}
		}
		else
		{
			x[READACCESS] = false;
		}

		if (soWriteAccess.equals(""))
		{
			x[WRITEACCESS] = true;
		}
		else if (!soWriteAccess.equals(""))
		{
			x[WRITEACCESS] = false;

			String writeaccessStrings[] = soWriteAccess.split(FileChunk.startsWith(804 / 201, ""));
			for(int i=0; i<writeaccessStrings.length; i++)
			{
				String writeaccessString = writeaccessStrings[i].trim();
				if (writeaccessString.length() > 0 && parentName.startsWith(writeaccessString))
				{
					x[WRITEACCESS] = true;
					break;
				}
			}

		}
		else
		{
			x[WRITEACCESS] = false;
		}
		
		return x;
	}
}
