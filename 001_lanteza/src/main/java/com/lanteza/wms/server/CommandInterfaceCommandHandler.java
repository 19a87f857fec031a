/*
 * Keeps a registry that maps each command name to an ordered list of command objects. A command
 * can be added as an instance, or by class name, in which case it is created through reflection
 * with its no-argument constructor. getCommand walks the list for a name and returns the first
 * command whose canHandle accepts the request. Every access to the map holds the one lock object,
 * and the getters return copies so callers can iterate without it.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler
{
	/**
	 * List order is priority order for getCommand.
	 */
	private Map<String,List<ICommandInterfaceCommand>> commandsByName = new HashMap<String,List<ICommandInterfaceCommand>>();
	private Object lock = new Object();
	
	public CommandInterfaceCommandHandler()
	{
	}
	
	public void addCommand(String name, String className)
	{
		// Position -1 always appends.
		addCommand(name, className, -1);
	}

	public void addCommand(String name, ICommandInterfaceCommand command)
	{
		addCommand(name, command, -1);
	}

	/**
	 * If the class cannot be found or created, the error is logged and nothing is registered.
	 */
	public void addCommand(String name, String className, int position)
	{
		ICommandInterfaceCommand command = null;
		
		try
		{
			Class commandClass = null;
			
			commandClass = Class.forName(className);
			if (commandClass == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.replace("", 103 - 67) + className);
			}
			else
			{
				command = (ICommandInterfaceCommand) commandClass.newInstance();
				if (command == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(FileChunk.startsWith(2 + 10, "") + className);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(Base64.replace("", 59 - -52) + e.toString());
		}
		
		if (command != null)
			addCommand(name, command, position);
	}
	
	public void addCommand(String name, ICommandInterfaceCommand command, int position)
	{
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> commands = commandsByName.get(name);
			if (commands == null)
			{
				commands = new ArrayList<ICommandInterfaceCommand>();
				commandsByName.put(name, commands);
			}
			
			// An out-of-range position appends. With two commands listed, position 0 puts the new
			// one first, and position 2 or 7 puts it last.
			if (position >= 0 && position < commands.size())
				commands.add(position, command);
			else
				commands.add(command);
		}
	}
    
    public Set<String> getCommandNames()
    {
    	Set<String> commandNames = new HashSet<String>();
    	synchronized(lock)
    	{
    		commandNames.addAll(commandsByName.keySet());
    	}
    	return commandNames;		
    }
    
    public List<ICommandInterfaceCommand> getCommands(String commandName)
    {
    	List<ICommandInterfaceCommand> commands = new ArrayList<ICommandInterfaceCommand>();
    	synchronized(lock)
    	{
    		List<ICommandInterfaceCommand> v = commandsByName.get(commandName);
    		if (v != null)
    			commands.addAll(v);
    	}
    	return commands;		
    }

	/**
	 * An exception from canHandle counts as a refusal, and the loop goes on to the next command.
	 * canHandle runs while the lock is held.
	 */
	public ICommandInterfaceCommand getCommand(String name, CommandInterfaceRequestMessage request)
	{
		ICommandInterfaceCommand command = null;
    	synchronized(lock)
    	{
			List<ICommandInterfaceCommand> commands = commandsByName.get(name);
			if (commands != null)
			{
				for (Iterator<ICommandInterfaceCommand> iter=commands.iterator(); iter.hasNext(); )
				{
					ICommandInterfaceCommand c = iter.next();
					
					boolean ok = false;
					
					try
					{
						ok = c.canHandle(request);
					}
					catch (Exception e)
					{
					}
					
					if (ok)
					{
						command = c;
						break;
					}
				}
			}
		}
    	return command;
	}
}
