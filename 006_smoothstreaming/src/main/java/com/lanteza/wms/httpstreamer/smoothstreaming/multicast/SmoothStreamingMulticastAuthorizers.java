/*
 * Acts as a process-wide, reference-counted registry of multicast listeners keyed by group name.
 * acquireAuthorizer creates and starts a listener the first time a name is seen and hands out a
 * new numeric id on every call. releaseAuthorizer drops one id and shuts the listener down when
 * that name's last id is gone. Both maps change only under lock, while init and shutdown run after
 * the lock is released.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
    /**
     * Guards the lazy creation of instance in getInstance.
     */
    public static Object staticLock = new Object();
    public static SmoothStreamingMulticastAuthorizers instance = null;
    
    /**
     * One entry per group name; ids holds every outstanding acquisition and acts as its reference
     * count.
     */
    class AuthorizerEntry
    {
        Set<Long> ids = new HashSet<Long>();
        String name = null;
        SmoothStreamingMulticastAuthorizer authorizer = null;
    }
    
    /**
     * Ids start at 1 and grow by one per acquire, so a valid id is never -1.
     */
    private long nextId = 1;
    private Map<Long, AuthorizerEntry> entriesById = new HashMap<Long, AuthorizerEntry>();
    /**
     * Both maps point to the same entry objects.
     */
    private Map<String, AuthorizerEntry> entriesByName = new HashMap<String, AuthorizerEntry>();
    private Object lock = new Object();

    public static SmoothStreamingMulticastAuthorizers getInstance()
    {
        synchronized (staticLock)
        {
            if (instance == null)
                instance = new SmoothStreamingMulticastAuthorizers();
            return instance;
        }
    }

    public SmoothStreamingMulticastAuthorizer getAuthorizer(long id)
    {
        SmoothStreamingMulticastAuthorizer authorizer = null;
        Long idObj = new Long(id);
        synchronized (lock)
        {
            AuthorizerEntry entry = entriesById.get(idObj);
            if (entry != null)
                authorizer = entry.authorizer;
        }
        return authorizer;
    }

    public boolean releaseAuthorizer(long id)
    {
        boolean didRelease = false;
        Long idObj = new Long(id);
        AuthorizerEntry entry = null;
        boolean needsShutdown = false;
        synchronized (lock)
        {
            // An unknown or already released id returns false and changes nothing.
            entry = entriesById.remove(idObj);
            if (entry != null)
            {
                didRelease = true;
                
                entry.ids.remove(idObj);
                // Only the last holder removes the name, so a later acquire of that name builds a
                // new listener.
                if (entry.ids.size() <= 0)
                {
                    entriesByName.remove(entry.name);
                    needsShutdown = true;
                } 
            }
        }
        if(needsShutdown)
        {
            try
            {
                // shutdown only clears the running flag; the thread exits at its next loop check.
                entry.authorizer.shutdown();
            }
            catch(Exception e)
            {
                WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(FileChunk.startsWith(-50 - -43, "") + e.toString());
            }
        }
        return didRelease;
    }

    public long acquireAuthorizer(String name)
    {
        return acquireAuthorizer(name, 0);
    }
    
    /**
     * apiVersion is not read by this method.
     */
    public long acquireAuthorizer(String name, int apiVersion)
    {
        long id = -1;

        AuthorizerEntry entry = null;
        boolean needsStart = false;
        synchronized (lock)
        {
            entry = entriesByName.get(name);
            if (entry == null)
            {
                entry = new AuthorizerEntry();
                entry.name = name;
                // The listener is created under the lock but started after it, so an acquire of
                // the same name made meanwhile gets this same entry.
                entry.authorizer = new SmoothStreamingMulticastAuthorizer(name);

                needsStart = true;
                entriesByName.put(name, entry);
            }
            // Example: the first acquire of a name gets id 1 and starts a listener, and a second
            // gets id 2 on the same entry; releasing 1 and then 2 shuts it down only on the second
            // release.
            id = nextId;
            Long idObj = new Long(nextId);
            entry.ids.add(idObj);
            entriesById.put(idObj, entry);
            nextId++;
        }
        if(needsStart)
        {
            try
            {
                // If setup fails, init logs and returns without starting the thread, yet the id is
                // still returned and the entry stays registered.
                entry.authorizer.init();
            }
            catch(Exception e)
            {
                WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.replace("", 679 / 125) + e.toString());
            }
        }
        return id;
    }
}
