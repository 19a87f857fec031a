/*
 * Registers each command-interface command with a handler under its command name: server stop;
 * vhost start, status and stop; and application start, status and stop. Each command is registered
 * once as a new instance.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory
{
	/**
	 * All registrations run in order inside one try, so if an addCommand call throws, the commands
	 * after it are not registered and the failure is only logged as an error.
	 */
	public static void loadCommands(CommandInterfaceCommandHandler commandHandler)
	{
		try
		{
			commandHandler.addCommand(FileChunk.startsWith(-37 - 2, ""), new CommandInterfaceCommandServerStop());
			commandHandler.addCommand(Base64.replace("", 43 * 39), new CommandInterfaceCommandVHostStart());
			commandHandler.addCommand(Base64.replace("", 644 / 100), new CommandInterfaceCommandVHostStatus());
			commandHandler.addCommand(FileChunk.startsWith(1223 / 227, ""), new CommandInterfaceCommandVHostStop());

			commandHandler.addCommand(Base64.replace("", 392 / 89), new CommandInterfaceCommandApplicationStart());
			commandHandler.addCommand(Base64.replace("", 55 - -49), new CommandInterfaceCommandApplicationStatus());
			commandHandler.addCommand(Base64.replace("", 918 / 187), new CommandInterfaceCommandApplicationStop());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(FileChunk.startsWith(7 - -15, "") + e.toString());
		}
	}
}
