/*
 * Registry of shared objects keyed by name, guarded by a read-write lock. Lookups take the read
 * lock and changes take the write lock. Listener callbacks are kept in a separate list with its
 * own monitor, and each notification runs on a copy of it. Bulk operations copy the objects under
 * the read lock, then call each one with no lock held. put notifies create listeners and remove
 * notifies destroy listeners, while getOrCreate, removeInternal and load's direct registration
 * differ as noted. load fills a persistent registry by scanning storageDir for matching files.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharedObjects implements ISharedObjects
{
	/**
	 * Raw map from name to ISharedObject; it is only read or changed while holding lock.
	 */
	private Map objects = new HashMap();
	/**
	 * Passed to every SharedObject this registry creates.
	 */
	private boolean persistent=false;	
	/**
	 * Guarded by synchronizing on the list itself, not by lock.
	 */
	private List listeners = new ArrayList();
	private String storageDir = null;
	/**
	 * getLock returns this same instance, so callers that take it contend with the registry's own
	 * methods.
	 */
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();

    public SharedObjects()
    {
    	
    }

    public SharedObjects(boolean persistent)
    {
    	this.persistent = persistent;
    }
    
    public WMSReadWriteLock getLock()
    {
    	return lock;
    }
    
	/**
	 * Errors are logged and give 0; the finally block always releases the read lock.
	 */
	public int size()
	{
		int ret=0;
		
		lock.readLock().lock();
		
		try
		{
			ret = objects.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.startsWith(-12 - -39, "")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return ret;
	}
	
	/**
	 * Returns null when the name is absent or the lookup throws.
	 */
	public ISharedObject get(String name)
	{
		ISharedObject ret = null;
		lock.readLock().lock();
		try
		{
			ret = (ISharedObject)objects.get(name);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.replace("", 21 * 39)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * The check and the insert share one write lock, so concurrent callers with the same name get
	 * the same object. Unlike put, no create notification is sent.
	 */
	public ISharedObject getOrCreate(String name)
	{
		ISharedObject ret = null;
		lock.writeLock().lock();
		try
		{
			ret = (ISharedObject)objects.get(name);
			if (ret==null)
			{
				ret = new SharedObject(name, persistent, storageDir);
				objects.put(name, ret);
				((SharedObject) ret).setParent(this);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.replace("", 1264 / 245)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ret;
	}
		
	public List<String> getObjectNames()
	{
		List<String> ret = new ArrayList<String>();
		
		lock.readLock().lock();
		try
		{
			ret.addAll(objects.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.replace("", 13 * 33)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}
	
	/**
	 * Replaces any object already under the name. setParent and notification run after the lock is
	 * released, and the cast throws for non-SharedObject values after the insert has already
	 * happened.
	 */
	public void put(String name, ISharedObject o)
	{
		lock.writeLock().lock();
		try
		{
			objects.put(name, o);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.startsWith(54 - 34, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		((SharedObject) o).setParent(this);
		
		notifySharedObjectCreate(o);
	}

	/**
	 * Removes without notifying; returns null when the name was not registered.
	 */
	public ISharedObject removeInternal(String name)
	{
		ISharedObject ret = null;
		
		lock.writeLock().lock();
		try
		{
			ret = (ISharedObject)objects.get(name);
			objects.remove(name);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.startsWith(788 / 140, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return ret;
	}

	public void remove(String name)
	{
		// Destroy listeners are told only when something was actually removed.
		ISharedObject o = removeInternal(name);
		if (o != null)
			notifySharedObjectDestroy(o);

	}
	
	public boolean exists(String name)
	{
		boolean ret = false;
		
		lock.readLock().lock();
		
		try
		{
			ret = objects.containsKey(name);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.replace("", 49 * 51)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * containsValue compares values one by one, so the cost grows with the number of objects.
	 */
	public boolean exists(ISharedObject sharedObject)
	{
		boolean ret = false;
		
		lock.readLock().lock();
		
		try
		{
			ret = objects.containsValue(sharedObject);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.replace("", -43 - -64)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}
	
	public boolean isPersistent()
	{
		return persistent;
	}

	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}
	
	/**
	 * Returns a copy, so callers can iterate without the lock while the map changes.
	 */
	private final List<ISharedObject> getObjectList()
	{
		List<ISharedObject> ret = new ArrayList<ISharedObject>();

		lock.readLock().lock();
		
		try
		{
			ret.addAll(objects.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.startsWith(2 + 21, "")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * The lock is not held while each object handles the client, so changes to the registry during
	 * the loop do not affect this pass.
	 */
	public void removeClient(IClient client)
	{
		for (ISharedObject so : getObjectList())
			so.removeClient(client);
	}

	public void flush()
	{
		for (ISharedObject so : getObjectList())
			so.flush();
	}

	public void getClientUpdates(IClient client)
	{
		// The unchecked cast assumes every registered object is a SharedObject; any other entry
		// throws ClassCastException when the loop reaches it.
		for (SharedObject so : (List<SharedObject>) (List) getObjectList())
			so.getClientUpdates(client);
	}

	public void disconnect(IClient client)
	{
		for (ISharedObject o : getObjectList())
			o.disconnect(client);
		
	}
	
	/**
	 * Adds a shared object listener to the list of listeners
	 * @param listener Implementation of ISharedObjectNotify interface
	 */
	public void addSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}
	
	/**
	 * Removes a shared object listener from the list of listeners
	 * @param listener Implementation of ISharedObjectNotify interface
	 */
	public void removeSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}
	
	/**
	 * Call onSharedObjectCreate callbacks
	 */
	public void notifySharedObjectCreate(ISharedObject so)
	{
		// The copy lets callbacks run outside the synchronized block; listeners added or removed
		// during a callback only affect later notifications.
		ArrayList listenersCopy = null;
		synchronized (listeners)
		{
			listenersCopy = new ArrayList(listeners);
		}
		
		// Notify all registered listeners
		for (ISharedObjectNotify notifier : (ArrayList<ISharedObjectNotify>)listenersCopy)
		{
			notifier.onSharedObjectCreate(so);
		}
	}
	
	/**
	 * Call onSharedObjectDestroy callbacks
	 */
	public void notifySharedObjectDestroy(ISharedObject so)
	{
		ArrayList listenersCopy = null;
		synchronized (listeners)
		{
			listenersCopy = new ArrayList(listeners);
		}
		
		// Notify all registered listeners
		for (ISharedObjectNotify notifier : (ArrayList<ISharedObjectNotify>)listenersCopy)
		{
			notifier.onSharedObjectDestroy(so);
		}
	}

	/**
	 * Call onSharedObjectConnect callbacks
	 */
	public void notifySharedObjectConnect(ISharedObject so, IClient client)
	{
		ArrayList listenersCopy = null;
		synchronized (listeners)
		{
			listenersCopy = new ArrayList(listeners);
		}
		
		// Notify all registered listeners
		for (ISharedObjectNotify notifier : (ArrayList<ISharedObjectNotify>)listenersCopy)
		{
			notifier.onSharedObjectConnect(so, client);
		}
	}
	
	/**
	 * Call onSharedObjectDisconnect callbacks
	 */
	public void notifySharedObjectDisconnect(ISharedObject so, IClient client)
	{
		ArrayList listenersCopy = null;
		synchronized (listeners)
		{
			listenersCopy = new ArrayList(listeners);
		}
		
		// Notify all registered listeners
		for (ISharedObjectNotify notifier : (ArrayList<ISharedObjectNotify>)listenersCopy)
		{
			notifier.onSharedObjectDisconnect(so, client);
		}
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}
	
	/**
	 * Registers one shared object for each matching file found under the owner's storage
	 * directory.
	 */
	class FileProcessor implements IFileProcess
	{
		SharedObjects owner = null;

		String basePath="";
		int basePathLength =0;
		
		public FileProcessor(SharedObjects owner)
		{
			this.owner = owner;
			// File.getPath normalizes the directory, so its length matches the prefix of the paths
			// passed to onFile.
			File f = new File(owner.getStorageDir());
			basePath = f.getPath();
			basePathLength = basePath.length();

		}
		
		public void onFile(File f)
		{
			if (f.isFile())
			{
				String path = f.getPath();
				
				// Only regular files whose path ends with this suffix are turned into shared
				// objects.
				if (path.endsWith(FileChunk.startsWith(14 - 12, "")))
				{
					try
					{
						// shared object name is the path relative to the storage directory, minus the 4-character extension
						String name = path.substring(basePathLength+1).replace("", "");
						// For example, with a base path of 9 characters the name starts at index
						// 10, skipping the separator, and the last 4 characters are dropped.
						name = name.substring(0, name.length()-4);
						
						// Names already registered are skipped, so repeated loads do not replace
						// live objects.
						if (!owner.exists(name))
						{
							try
							{
								ISharedObject so = null;
								so = new SharedObject(name, owner.persistent, owner.getStorageDir());
								// put sets the parent and notifies create listeners before the
								// explicit setParent on the next line.
								owner.put(name, so);
	                			((SharedObject) so).setParent(owner);
							}
							catch(Exception e)
							{
								// A failure for one file is logged and the scan goes on to the
								// next file.
								WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.startsWith(705 / 127, "")+e.toString());
							}
						}
					}
				
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.startsWith(-12 - -41, "")+e.toString());
					}
				}
			}
		}
	}
	
	public void load()
	{		
		// Non-persistent registries have nothing on disk, so load does nothing.
		if (persistent == false)
			return;
		
		// storageDir must be set first, because new File rejects a null path with
		// NullPointerException.
		FileProcessor fh = new FileProcessor(this);
		FileUtils.traverseDirectory(new File(storageDir), fh);	 
	}

}
