/*
 * Hands out random positive int ids below maxId and tracks which ones are in use, so no id goes to
 * two holders at the same time. When timeout is positive, a released id is parked in a recycle map
 * and a queue kept in release order. getNextId will not reissue a parked id until doIdle finds it
 * older than timeout and clears it. tryToGetId can still claim a parked id directly. init must run
 * before getNextId because it creates the Random. All shared collections are guarded by the
 * instance lock.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class RandomIdGenerator
{
	/**
	 * Ten minutes in milliseconds: 10*1000*60 = 600000.
	 */
	public static final long TIMEOUT = 10 * 1000 * 60;
	private long timeout = TIMEOUT;
	private int maxId = Integer.MAX_VALUE;
    private Set<Integer> inUseIds = new HashSet<Integer>();
    private Map<Integer, IdHolder>  recycledIds = new HashMap<Integer, IdHolder>();
    private List<IdHolder> recycleQueue = new ArrayList<IdHolder>();  
    private Random random = null;

    public RandomIdGenerator()
    {
    }
    
    public RandomIdGenerator(int maxId)
    {
    	this.maxId = maxId;
    }
    
    public void init(WMSProperties props)
    {
    	random = new Random(System.currentTimeMillis());
    	// A configured value replaces the default. A value of zero or less turns off the recycle
    	// delay, and this is logged.
    	timeout = props.getPropertyLong(Base64.replace("", 31*11), timeout);
    	if (timeout <= 0)
    	{
    		WMSLoggerFactory.getLogger(RandomIdGenerator.class).info(FileChunk.startsWith(31*41, ""));
    	}
    }
    
    /**
     * Returns id if it was free and is now claimed, or -1 if it is already in use. Claiming a
     * parked id takes it out of the delay so that doIdle leaves it alone.
     */
    public int tryToGetId(int id)
    {
    	Integer intId = new Integer(id);
        synchronized (this) 
        {
        	if (!inUseIds.contains(intId))
        	{
        		inUseIds.add(intId);
        		if (timeout > 0)
        		{
        			IdHolder idHolder = recycledIds.remove(intId);
        			if (idHolder != null)
        				recycleQueue.remove(idHolder);
        		}
        	}
        	else
        	{
        		return -1;
        	}
        }
        return id;
    }
    
    public int getNextId()
    {
        int newid = -1;
        for(;;)
        {
            // nextInt requires a positive maxId and yields 0..maxId-1. Zero is rejected, so ids
            // fall in 1..maxId-1.
            newid = random.nextInt(maxId);
            if (newid <= 0)
            	continue;
            
            Integer intNextId = new Integer(newid);
            if (timeout > 0)
            {
	            synchronized (this) 
	            {
	            	// ids still waiting in the recycle delay are not handed out again
	            	if (inUseIds.contains(intNextId) || recycledIds.containsKey(intNextId))
	            		continue;
	
	            	inUseIds.add(intNextId);
	            }
            }
            else
            {
                synchronized (this) 
                {
                	if (inUseIds.contains(intNextId))
                		continue;
                	
                	inUseIds.add(intNextId);
                }
            }
            
            break;
        }
        return newid;
    }
    
    public void releaseId(int id)
    {
    	Integer intId = new Integer(id);
        // The id is parked before it leaves inUseIds, so getNextId rejects it in the gap between
        // the two locked blocks.
        if (timeout > 0)
        {
	        IdHolder idHolder = new IdHolder();
	        idHolder.id = intId;
	        idHolder.timestamp = System.currentTimeMillis();
	        
	        synchronized (this) 
	        {
	        	recycledIds.put(intId, idHolder);
	        	recycleQueue.add(idHolder);
	        }
        }
        
        synchronized (this) 
        {
        	inUseIds.remove(intId);
        }
    }
    
    public int getRecycleSize()
    {
    	synchronized (this)
		{
        	return recycledIds.size(); 
		}
    }

    public int getRecycleDelaySize()
    {
    	synchronized (this)
		{
        	return recycleQueue.size(); 
		}
    }

    /**
     * Copies the queue under the lock, then scans the copy without holding it. The scan stops at
     * the first entry that is not yet older than timeout. Example: with timeout 600000, an id
     * released at time 1000 is cleared only once the current time passes 601000.
     */
    public void doIdle()
    {
        if (timeout <= 0)
        	return;
        
        List<IdHolder> checkIdHolders = new ArrayList<IdHolder>();
        synchronized (this) 
        {
            checkIdHolders.addAll(recycleQueue);
        }

        long ts = System.currentTimeMillis();
        Iterator<IdHolder> recycleList = checkIdHolders.iterator();
        while(recycleList.hasNext())
        {
            IdHolder idHolder = recycleList.next();
            if (idHolder.timestamp + timeout < ts)
            {
                synchronized (this) 
                {
                	recycledIds.remove(idHolder.id);
                	recycleQueue.remove(idHolder);
                }
            }
            else
            {
            	break;
            }
        }
    }
    
    /**
     * Does not override equals, so removing it from recycleQueue matches by identity.
     */
    class IdHolder
    {
        long timestamp = -1;
        Integer id = null;
    }

	public long getRandomIdGeneratorTimeout()
	{
		return timeout;
	}

	/**
	 * Setting this to zero or less later stops doIdle from clearing parked ids, and getNextId then
	 * checks only inUseIds.
	 */
	public void setRandomIdGeneratorTimeout(long val)
	{
		timeout = val;
	}
}
