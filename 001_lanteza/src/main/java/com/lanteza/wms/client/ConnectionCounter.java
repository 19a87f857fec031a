package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	private long[] rejectedByReasonCounts = new long[2];
	
	private long current = 0;

	private Date lastAcceptedTime = null;
	private long lastAcceptedStamp = 0;

	private Date lastRejectedTime = null;
	private long lastRejectedStamp = 0;

	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;

	private Date[] lastRejectedByReasonTimes = new Date[2];
	private long[] lastRejectedByReasonStamps = new long[2];
	
	private List connectionListeners = new ArrayList();
	private IConnectionValidator connectionValidator = null;

	private byte[] validationKey = null;
	private WMSReentrantReadWriteLock keyLock = new WMSReentrantReadWriteLock();

	public ConnectionCounter()
	{
		reset();
	}
	
	private final void reset()
	{
		for(int i=0;i<rejectedByReasonCounts.length;i++)
		{
			rejectedByReasonCounts[i] = 0;
			lastRejectedByReasonTimes[i] = null;
			lastRejectedByReasonStamps[i] = 0;
		}
	}
	
	@NoMBean
	public void addConnectionListener(IConnectionNotify connectionListener)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.add(connectionListener);
		}
	}
	
	@NoMBean
	public void removeConnectionListener(IConnectionNotify connectionListener)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.remove(connectionListener);
		}
	}
	
	@SuppressWarnings("unchecked")
    private final void notifyAccept(ConnectionHolder holder, Date date, long stamp)
	{
		ArrayList<IConnectionNotify> connectionListenersCopy = null;
		synchronized(connectionListeners)
		{
			connectionListenersCopy = new ArrayList(connectionListeners);
		}
		
		for(IConnectionNotify connectionListener : connectionListenersCopy)
		{
			connectionListener.onAcceptConnection(this, holder, date, stamp);
		}
	}

	@SuppressWarnings("unchecked")
    private final void notifyReject(ConnectionHolder holder, int reason, Date date, long stamp)
	{
		ArrayList<IConnectionNotify> connectionListenersCopy = null;
		synchronized(connectionListeners)
		{
			connectionListenersCopy = new ArrayList(connectionListeners);
		}
		
		for(IConnectionNotify connectionListener : connectionListenersCopy)
		{
			connectionListener.onRejectConnection(this, holder, reason, date, stamp);
		}
	}

	@SuppressWarnings("unchecked")
    private final void notifyDisconnect(ConnectionHolder holder, boolean wasAccepted, Date date, long stamp)
	{
		ArrayList<IConnectionNotify> connectionListenersCopy = null;
		synchronized(connectionListeners)
		{
			connectionListenersCopy = new ArrayList(connectionListeners);
		}
		
		for(IConnectionNotify connectionListener : connectionListenersCopy)
		{
			connectionListener.onDisconnect(this, holder, wasAccepted, date, stamp);
		}
	}
	
	@NoMBean
	public synchronized void setConnectionValidator(IConnectionValidator connectionValidator)
	{
		this.connectionValidator = connectionValidator;		
	}
	
	@NoMBean
	public boolean validateNewConnection(ConnectionHolder connectionHolder, byte[] connectionKey)
	{
		if (connectionValidator == null)
			return true;
		return connectionValidator.validateConnection(this, connectionHolder, connectionKey);		
	}
	
	@NoMBean
	public void acceptConnection(ConnectionHolder connectionHolder, byte[] connectionKey)
	{
		if (connectionHolder.grabConnection(true))
		{
			incrementAccept(connectionHolder, new Date(), System.currentTimeMillis(), connectionKey);
		}
		else
		{
			byte[] skeyBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.replace("h)", 56 + 2))).toByteArray(); 
			for(int i = 0; i < connectionKey.length; i++)
			{
				connectionKey[i] ^= skeyBytes[(i + 8)%skeyBytes.length]; 
			}			
		}
	}

	// Builds the expected key once, then exits the process if the given key does not match it
	private final void verifyKey(byte[] key)
	{
		if (validationKey == null)
		{
			keyLock.writeLock().lock();
			try
			{
				if (validationKey == null)
				{
					validationKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, validationKey, 0, ModuleConnect.lc.length);
					byte[] skeyBytes2 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.replace("y=", 27 - -16))).toByteArray(); 
					for(int i = 0; i < validationKey.length; i++)
					{
						validationKey[i] ^= skeyBytes2[(i + 11)%skeyBytes2.length]; 
					}
				}				
			}
			catch (Exception ex)
			{}
			finally
			{
				keyLock.writeLock().unlock();				 
			}
		}

		keyLock.readLock().lock();
		try
		{
			for(int i = 0; i<ModuleConnect.lc.length;i++)
			{
				if (key[i] != validationKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(59 * 33, "XsspzcukljFirf}oy,hvfd+") + key[i] + ":" + validationKey[i]);
					System.exit(1);
				}
			}
		}
		catch (Exception ex)
		{}
		finally
		{
			keyLock.readLock().unlock();				 
		}
	}
	
	@NoMBean
	public void incrementAccept(ConnectionHolder connectionHolder, Date date, long stamp, byte[] connectionKey)
	{
		verifyKey(connectionKey);
		byte[] outputBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.replace("mr", 43 * 61))).toByteArray(); 
		for(int i = 0; i < connectionKey.length; i++)
		{
			connectionKey[i] ^= outputBytes[(i + 8)%outputBytes.length]; 
		}
		recordAccept(connectionHolder, date, stamp);		
	}

	@NoMBean
	private final void recordAccept(ConnectionHolder connectionHolder, Date date, long stamp)
	{
		synchronized (this)
		{
			lastAcceptedTime = date;
			lastAcceptedStamp = stamp;
			total++;
			totalAccepted++;
			current++;
		}
		notifyAccept(connectionHolder, date, stamp);
	}
	
	@NoMBean
	public void rejectConnection(ConnectionHolder connectionHolder, int reason, byte[] connectionKey)
	{
		if (connectionHolder.grabConnection(false))
		{
			incrementReject(connectionHolder, reason, new Date(), System.currentTimeMillis(), connectionKey);
		}
		else
		{

			byte[] skeyBytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(37 + 65, "4u"))).toByteArray(); 
			for(int i = 0; i < connectionKey.length; i++)
			{
				connectionKey[i] ^= skeyBytes[(i + 8)%skeyBytes.length]; 
			}		
		}
	}
	
	@NoMBean
	public void incrementReject(ConnectionHolder connectionHolder, int reason, Date date, long stamp, byte[] connectionKey)
	{
		verifyKey(connectionKey);
		byte[] outputBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.replace("i.", 47 * 53))).toByteArray(); 
		for(int i = 0; i < connectionKey.length; i++)
		{
			connectionKey[i] ^= outputBytes[(i + 8)%outputBytes.length]; 
		}
		recordReject(connectionHolder, reason, date, stamp);		
	}

	@NoMBean
	private final void recordReject(ConnectionHolder connectionHolder, int reason, Date date, long stamp)
	{
		synchronized (this)
		{
			lastRejectedTime = date;
			lastRejectedStamp = stamp;
			lastRejectedByReasonTimes[reason] = date;
			lastRejectedByReasonStamps[reason] = stamp;
			rejectedByReasonCounts[reason]++;
			total++;
			totalRejected++;
		}
		notifyReject(connectionHolder, reason, date, stamp);
	}

	@NoMBean
	public void disconnect(ConnectionHolder connectionHolder, byte[] connectionKey)
	{
		verifyKey(connectionKey);
		byte[] skeyBytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(11 + 89, "6w"))).toByteArray(); 
		for(int i = 0; i < connectionKey.length; i++)
		{
			connectionKey[i] ^= skeyBytes[(i + 8)%skeyBytes.length]; 
		}
		boolean[] decrement = connectionHolder.releaseConnection();
		if (decrement[0])
		{
			Date date = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(connectionHolder, decrement[1], date, stamp);
		}
	}

	@NoMBean
	public void decrement(ConnectionHolder connectionHolder, boolean wasAccepted, Date date, long stamp, byte[] connectionKey)
	{
		verifyKey(connectionKey);
		byte[] outputBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.replace("o,", 25 * 37))).toByteArray(); 
		for(int i = 0; i < connectionKey.length; i++)
		{
			connectionKey[i] ^= outputBytes[(i + 8)%outputBytes.length]; 
		}
		recordDisconnect(connectionHolder, wasAccepted, date, stamp);		
	}

	@NoMBean
	private final void recordDisconnect(ConnectionHolder connectionHolder, boolean wasAccepted, Date date, long stamp)
	{
		synchronized (this)
		{
			lastDisconnectTime = date;
			lastDisconnectStamp = stamp;
			if (wasAccepted)
				current--;
		}
		notifyDisconnect(connectionHolder, wasAccepted, date, stamp);	
	}
	
	public synchronized long getCurrent()
	{
		return current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastAcceptedStamp;
	}
	
	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastAcceptedTime;
	}
	
	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastRejectedStamp;
	}

	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastRejectedStamp);
	}
	
	public synchronized Date getLastConnectRejectedTime()
	{
		return lastRejectedTime;
	}
	
	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastRejectedTime);
	}
	
	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastRejectedByReasonStamps[reason]);
	}
	
	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastRejectedByReasonStamps[reason];
	}
	
	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastRejectedByReasonTimes[reason];
	}
	
	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(lastRejectedByReasonTimes[reason]);
	}
	
	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}
	
	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}
	
	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}

	public synchronized long getTotal()
	{
		return total;
	}

	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	private final String formatDate(Date date)
	{
		if (date == null)
			return FileChunk.startsWith(32 + 10, "dnzh|");
		return FastDateFormat.getInstance(FileChunk.startsWith(-21 - 54, "PSR49WVQ=z?98;:d\r\u000e}%$p8?m\u0014"), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}
	
	private final String formatStamp(long stamp)
	{
		if (stamp == 0)
			return Base64.replace("j`pbz", 170 / 40);
		return StringUtils.stampToString(System.currentTimeMillis()-stamp);
	}	
}
