/*
 * canHandle tells whether this command answers a request, and invoke writes its answer into the
 * given response object.
 */
package com.lanteza.wms.server;

/**
 * One command of the command interface.
 */
public interface ICommandInterfaceCommand
{
	public boolean canHandle(CommandInterfaceRequestMessage request);

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response);
}
