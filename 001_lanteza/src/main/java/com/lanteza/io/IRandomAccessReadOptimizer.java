/*
 * Receives the IRandomAccessReader it works with through setReader.
 */
package com.lanteza.io;

public interface IRandomAccessReadOptimizer
{
	public void setReader(IRandomAccessReader reader);
}
