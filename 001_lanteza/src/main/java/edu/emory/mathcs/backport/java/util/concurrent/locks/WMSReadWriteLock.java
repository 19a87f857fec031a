/*
 * Interface exposing separate read and write locks, each a standard java.util.concurrent Lock.
 */
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.Lock;

public interface WMSReadWriteLock
{
	public Lock readLock();
	public Lock writeLock();
}
