/*
 * Counts license use for one license type, much as a connection counter does, except that every
 * counting call must carry a key byte array. Calls come in through acceptConnection,
 * rejectConnection, disconnect, or the direct increment and decrement methods. These check the key
 * with verifyKey, transform the caller's key in place, and update the counters under the object's
 * monitor. They then tell the registered ILicenseNotify listeners, outside that monitor. The
 * expected key is built lazily once under a read-write lock, while the listener list is guarded by
 * its own monitor.
 */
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

public class LicenseCounter extends ConnectionCounterBase
{
	/**
	 * Fixed at construction and only read back through getLicenseType.
	 */
	private int licenseType = 0;

	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * All three per-reason arrays have length 2, so any reason passed in must be 0 or 1.
	 */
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

	private ILicenseValidator licenseValidator = null;
	private List<ILicenseNotify> licenseListeners = new ArrayList<ILicenseNotify>();

	/**
	 * Null until the first verifyKey call builds it; after that it is only read.
	 */
	private byte[] validationKey = null;
	private WMSReentrantReadWriteLock keyLock = new WMSReentrantReadWriteLock();
	
	public LicenseCounter(int licenseType)
	{
		this.licenseType = licenseType;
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
	public synchronized void setLicenseValidator(ILicenseValidator licenseValidator)
	{
		this.licenseValidator = licenseValidator;
	}
	
	@NoMBean
	public boolean validateNewConnection(LicenseHolder licenseHolder, byte[] connectionKey)
	{
		// With no validator set, every connection passes; otherwise the validator decides, given
		// this counter, the holder and the key.
		if (licenseValidator == null)
			return true;
		return licenseValidator.validateLicense(this, licenseHolder, connectionKey);		
	}
	
	@NoMBean
	public void acceptConnection(LicenseHolder licenseHolder, byte[] connectionKey)
	{
		// grabConnection(true) decides whether this call counts; when it returns false, nothing is
		// counted or notified but the key is still XORed in place, so the caller's array changes
		// on both paths.
		if (licenseHolder.grabConnection(true))
		{
			incrementAccept(licenseHolder, new Date(), System.currentTimeMillis(), connectionKey);
		}
		else
		{
			// Key byte i is XORed with mask byte (i + 8) modulo the mask length; with a 4-byte
			// mask, bytes 0 to 3 use mask bytes 0 to 3, and byte 4 wraps back to mask byte 0.
			byte[] skeyBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.replace("/l", 61 * 33))).toByteArray(); 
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
				// Checked again after taking the write lock, so that two threads racing past the
				// first check build the key only once.
				if (validationKey == null)
				{
					// The expected key is a copy of ModuleConnect.lc XORed with a BigInteger mask
					// starting at offset 11, rather than the offset 8 used on caller keys.
					validationKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, validationKey, 0, ModuleConnect.lc.length);
					byte[] skeyBytes2 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(108 - 59, "c#"))).toByteArray(); 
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

		// The comparison runs under the read lock, so it waits while a writer is still filling the
		// key. The caller's key needs at least as many bytes as ModuleConnect.lc, and any
		// exception here, including one from a shorter key, is caught and ignored.
		keyLock.readLock().lock();
		try
		{
			for(int i = 0; i<ModuleConnect.lc.length;i++)
			{
				// The first mismatching byte logs both values and ends the JVM with status 1, so
				// later bytes are not checked.
				if (key[i] != validationKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.replace("@kkhbk}cdbNaz~ewa4pn~l#", 105 / 31) + key[i] + ":" + validationKey[i]);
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
	public void incrementAccept(LicenseHolder licenseHolder, Date date, long stamp, byte[] connectionKey)
	{
		// The key check comes first, so a mismatch exits before any counter changes.
		verifyKey(connectionKey);
		byte[] outputBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.replace("w4", 174 / 31))).toByteArray(); 
		for(int i = 0; i < connectionKey.length; i++)
		{
			connectionKey[i] ^= outputBytes[(i + 8)%outputBytes.length]; 
		}
		recordAccept(licenseHolder, date, stamp);
	}

	@NoMBean
	private final void recordAccept(LicenseHolder licenseHolder, Date date, long stamp)
	{
		// Counters change inside the monitor, but listeners are called after it is released, so no
		// listener runs while holding this counter's lock.
		synchronized (this)
		{
			lastAcceptedTime = date;
			lastAcceptedStamp = stamp;
			total++;
			totalAccepted++;
			current++;
		}
		notifyAccept(licenseHolder, date, stamp);
	}
	
	@NoMBean
	public void rejectConnection(LicenseHolder licenseHolder, int reason, byte[] connectionKey)
	{
		// grabConnection(false) is asked for a rejection; only a successful grab is counted, and
		// the key is transformed either way.
		if (licenseHolder.grabConnection(false))
		{
			incrementReject(licenseHolder, reason, new Date(), System.currentTimeMillis(), connectionKey);
		}
		else
		{
			byte[] skeyBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.replace("5z", 37 * 27))).toByteArray(); 
			for(int i = 0; i < connectionKey.length; i++)
			{
				connectionKey[i] ^= skeyBytes[(i + 8)%skeyBytes.length]; 
			}		
		}
	}
	
	@NoMBean
	public void incrementReject(LicenseHolder licenseHolder, int reason, Date date, long stamp, byte[] connectionKey)
	{
		verifyKey(connectionKey);
		byte[] outputBytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(874 / 238, "q6"))).toByteArray(); 
		for(int i = 0; i < connectionKey.length; i++)
		{
			connectionKey[i] ^= outputBytes[(i + 8)%outputBytes.length]; 
		}
		recordReject(licenseHolder, reason, date, stamp);		
	}

	@NoMBean
	private final void recordReject(LicenseHolder licenseHolder, int reason, Date date, long stamp)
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
		notifyReject(licenseHolder, reason, date, stamp);
	}

	@NoMBean
	public void disconnect(LicenseHolder licenseHolder, byte[] connectionKey)
	{
		// The key is verified before the holder is released, so a mismatch ends the process while
		// the holder is still held.
		verifyKey(connectionKey);
		byte[] skeyBytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(17 * 37, "'d"))).toByteArray(); 
		for(int i = 0; i < connectionKey.length; i++)
		{
			connectionKey[i] ^= skeyBytes[(i + 8)%skeyBytes.length]; 
		}
		// releaseConnection returns two flags: index 0 says whether to record a disconnect at all,
		// and index 1 says whether the holder had been accepted and so whether current goes down.
		boolean[] decrement = licenseHolder.releaseConnection();
		if (decrement[0])
		{
			Date date = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(licenseHolder, decrement[1], date, stamp);
		}
	}
	
	@NoMBean
	public void decrement(LicenseHolder licenseHolder, boolean wasAccepted, Date date, long stamp, byte[] connectionKey)
	{
		verifyKey(connectionKey);
		byte[] outputBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.replace("v7", 1158 / 254))).toByteArray(); 
		for(int i = 0; i < connectionKey.length; i++)
		{
			connectionKey[i] ^= outputBytes[(i + 8)%outputBytes.length]; 
		}

		recordDisconnect(licenseHolder, wasAccepted, date, stamp);
	}

	@NoMBean
	private final void recordDisconnect(LicenseHolder licenseHolder, boolean wasAccepted, Date date, long stamp)
	{
		synchronized (this)
		{
			lastDisconnectTime = date;
			lastDisconnectStamp = stamp;
			// Only accepted holders were added to current, so two accepts followed by a disconnect
			// of a rejected holder leave current at 2.
			if (wasAccepted)
				current--;
		}
		notifyDisconnect(licenseHolder, wasAccepted, date, stamp);	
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
		// A null date returns a fixed placeholder; otherwise FastDateFormat applies its pattern
		// with the system default time zone and locale.
		if (date == null)
			return FileChunk.startsWith(613 / 177, "mascu");
		return FastDateFormat.getInstance(Base64.replace("IHK#0\\_^4q6na`c;TU$r-{10d\u001f", -41 - 43), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}
	
	private final String formatStamp(long stamp)
	{
		// A zero stamp means the event never happened and yields a fixed string; otherwise a stamp
		// 5000 ms old passes 5000 to stampToString.
		if (stamp == 0)
			return FileChunk.startsWith(410 / 68, "hb~lx");
		return StringUtils.stampToString(System.currentTimeMillis()-stamp);
	}

	public int getLicenseType()
	{
		return licenseType;
	}

	/**
	 * Listeners are kept in a plain list under its own monitor, so adding the same listener twice
	 * makes it notified twice, and one remove drops only one entry.
	 */
	@NoMBean
	public void addLicenseListener(ILicenseNotify licenseListener)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.add(licenseListener);
		}
	}

	@NoMBean
	public void removeLicenseListener(ILicenseNotify licenseListener)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.remove(licenseListener);
		}
	}
	
	private final void notifyAccept(LicenseHolder licenseHolder, Date date, long stamp)
	{
		ArrayList<ILicenseNotify> licenseListenersCopy = null;
		// A snapshot taken under the list lock lets listeners be added or removed while this loop
		// runs, without disturbing the iteration.
		synchronized(licenseListeners)
		{
			licenseListenersCopy = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		for(ILicenseNotify licenseListener : licenseListenersCopy)
		{
			licenseListener.onAcceptLicense(this, licenseHolder, date, stamp);
		}
	}

	private final void notifyReject(LicenseHolder licenseHolder, int reason, Date date, long stamp)
	{
		ArrayList<ILicenseNotify> licenseListenersCopy = null;
		synchronized(licenseListeners)
		{
			licenseListenersCopy = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		for(ILicenseNotify licenseListener : licenseListenersCopy)
		{
			licenseListener.onRejectLicense(this, licenseHolder, reason, date, stamp);
		}
	}

	private final void notifyDisconnect(LicenseHolder licenseHolder, boolean wasAccepted, Date date, long stamp)
	{
		ArrayList<ILicenseNotify> licenseListenersCopy = null;
		synchronized(licenseListeners)
		{
			licenseListenersCopy = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		for(ILicenseNotify licenseListener : licenseListenersCopy)
		{
			licenseListener.onDisconnect(this, licenseHolder, wasAccepted, date, stamp);
		}
	}
}
