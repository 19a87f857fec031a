/*
 * Read and write access to the integer state of an I/O request.
 */
package com.lanteza.io;

public interface IIORequest
{
	public int getState();
	public void setState(int state);
}
