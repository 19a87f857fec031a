/*
 * The work an IORequest performs when its run method executes.
 */
package com.lanteza.io;

public interface IIOTarget
{
	public void executeIORequest();
}
