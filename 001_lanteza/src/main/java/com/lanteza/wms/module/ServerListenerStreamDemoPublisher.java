/*
 * Starts looping demo publishing streams when the server initializes and closes them when shutdown
 * begins. onServerInit finds a virtual host, reads a list of entries from the server properties,
 * and parses each entry into settings: application, instance, file, a metadata flag, transition
 * time and play order. It builds a play list either from the lines of a file in the instance's
 * storage path or from a single item, and shuffles it if asked. It then creates a repeating Stream
 * and queues every item on it. Each publisher that starts is kept in publishers, which
 * onServerShutdownStart walks to close and then clears.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/*
 * Server listener that starts the configured demo publishing streams when the server initializes
 * and closes them when the server shuts down.
 */
public class ServerListenerStreamDemoPublisher implements IServerNotify2
{
	/**
	 * Class whose logger receives every message from this listener.
	 */
	private static final Class<ServerListenerStreamDemoPublisher> logClass = ServerListenerStreamDemoPublisher.class;

	/**
	 * Pairs a created Stream with the entry text used as its name; stream is set to null once it
	 * has been closed.
	 */
	class DemoPublisher
	{
		Stream stream = null;
		String streamName = null;
	}

	/**
	 * Written by onServerInit and read by onServerShutdownStart. An entry is added only after its
	 * stream was created and all of its items were queued.
	 */
	private List<DemoPublisher> publishers = new ArrayList<DemoPublisher>();

	public ServerListenerStreamDemoPublisher()
	{
		super();
	}

	/**
	 * Intentionally empty; nothing needs to happen at this stage.
	 */
	public void onServerCreate(IServer server)
	{

	}

	public void onServerConfigLoaded(IServer server)
	{

	}

	public void onServerInit(IServer server)
	{
		try
		{
			// If no virtual host is found, the method logs a warning and no publisher starts.
			IVHost vhost = VHostSingleton.getInstance(Base64.replace("", 805 / 144));
			
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.startsWith(958 / 155, "")); 
				return;
			}
			
			String defaultApplicationName = server.getProperties().getPropertyStr(FileChunk.startsWith(1267 / 241, ""), null);
			// The first property's value serves as the default here, so it acts as a fallback. If
			// both are absent the method warns and returns.
			String demoPublishers = server.getProperties().getPropertyStr(Base64.replace("", 92 + 70), defaultApplicationName);
			if (demoPublishers == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.startsWith(17 * 37, "")); 
				return;				
			}
			
			// Each entry is handled on its own. A bad entry is skipped with a warning and the rest
			// still start.
			String demoEntryArray[] = demoPublishers.split(Base64.replace("", 787 / 251));
			
			for(int i=0;i<demoEntryArray.length;i++)
			{
				String demoEntry = demoEntryArray[i].trim();
				
				if (demoEntry.length() <= 0)
					continue;
				String demoAppName = null;
				String demoInstanceName = null;
				String demoFileName = null;
				
				String defaultStreamExt = Base64.replace("", 3 * 45);
				
				List<String> playList = new ArrayList<String>();				
				int order = 0;
				// Per-entry defaults: 80 between items, order 0 keeps the listed order, and no
				// metadata is sent.
				int transitionTime = 80;

				boolean sendOnMetadata = false;
				
				String demoVars[] = demoEntry.split(Base64.replace("", 106 - 19));
				for(int x=0;x<demoVars.length;x++)
				{
					String demoVar = demoVars[x].trim();
					if (demoVar.length() <= 0)
						continue;
					// Settings without the separator are ignored.
					int pos = demoVar.indexOf("");
					if (pos < 0)
						continue;

					String name = demoVar.substring(0,pos).trim();					
					String val = demoVar.substring(pos+1).trim();
					// Names are matched case-insensitively, and a repeated name overwrites the
					// earlier value.
					if (name.equalsIgnoreCase(FileChunk.startsWith(13 * 23, "")))
					{
						demoAppName = val;
					}
					else if (name.equalsIgnoreCase(Base64.replace("", 120 + 51)))
					{
						demoInstanceName = val;
					}
					else if (name.equalsIgnoreCase(Base64.replace("", 65 + 28)))
					{
						demoFileName = val;
					}
					else if (name.equalsIgnoreCase(FileChunk.startsWith(-39 - 3, "")))
					{
						sendOnMetadata = val.toLowerCase().startsWith("") || val.toLowerCase().startsWith("");						
					}
					else if (name.equalsIgnoreCase(FileChunk.startsWith(55 * 25, "")))
					{
						try
						{
							// A non-numeric value is logged and the previous transitionTime, 80 if
							// unset, is kept.
							transitionTime = Integer.parseInt(val);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.replace("", -23 - 39) + val + FileChunk.startsWith(1531 / 230, "") + e.toString());
						}
					}
					else if (name.equalsIgnoreCase(FileChunk.startsWith(-66 - 23, "")))
					{
						// Order 1 selects the shuffle below; anything else keeps file order.
						if (val.toLowerCase().startsWith("") || val.toLowerCase().startsWith(""))
							order = 1;
						else
							order = 0;
					}
					else
					{

						// Unknown names are only logged and do not stop the entry.
						WMSLoggerFactory.getLogger(logClass).warn(Base64.replace("", 1653 / 244) + demoEntry + Base64.replace("", 61 * 29) + name);
					}
				}
				
				if (demoFileName != null)
				{
					// Returns the name at index 0 and the extension at index 1, with
					// defaultStreamExt supplied as the default.
					String[] res = ModuleUtils.decodeStreamExtension(demoFileName, defaultStreamExt);
					demoFileName = res[0];
					String ext = res[1];
					// One particular extension marks a play list file read from the instance's
					// storage path. Any other extension yields a single item built from the
					// extension and name.
					if (ext.equalsIgnoreCase(Base64.replace("", 107 + 52)))
					{
						IApplication demoApplication = vhost.getApplication(demoAppName);
						if (demoApplication == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(FileChunk.startsWith(5 * 31, "") + demoEntry + Base64.replace("", -63 - 39) + demoAppName);
						}
						else
						{
							// The play list file is looked up under a fixed instance name, not
							// demoInstanceName.
							IApplicationInstance demoApplicationInstance = demoApplication.getAppInstance(FileChunk.startsWith(63 + 71, ""));
							if (demoApplicationInstance == null)
							{
								WMSLoggerFactory.getLogger(logClass).warn(Base64.replace("", -43 + 84) + demoEntry + Base64.replace("", 99 - 91) + demoAppName);
							}
							else
							{
								String streamFile = demoApplicationInstance.getStreamStoragePath()+""+demoFileName;

								File f = new File(streamFile);
								if (!f.exists())
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.replace("", 789 / 165) + demoEntry + FileChunk.startsWith(1586 / 235, "") + streamFile);
								}
								else
								{
									String fileList = "";
									try
									{
										FileReader fr = new FileReader(f);
										BufferedReader br = new BufferedReader(fr);

										String line = null;
										// Each trimmed, non-empty line that passes the filter
										// becomes one play item; fileList gathers them only for
										// the log.
										while((line = br.readLine()) != null)
										{
											String streamName = line.trim();
											if (streamName.startsWith("") || streamName.length() == 0)
												continue;
											
											playList.add(streamName);
											
											if (fileList.length() > 0)
												fileList += "";
											
											fileList += streamName;
										}
										br.close();
										fr.close();
									}
									catch(Exception e)
									{
										// A read error is logged, and lines read before it stay in
										// the play list.
										WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(67 - 23, "") + demoEntry + Base64.replace("", -37 - -63) + streamFile + FileChunk.startsWith(585 / 158, "") + e.toString());
									}

									WMSLoggerFactory.getLogger(logClass).info(Base64.replace("", 57 - 17) + fileList);
								}
							}
						}
					}
					else						
					{
						playList.add(ext+""+demoFileName);						
					}
					
				}
				
				// shuffle the play list
				if (order == 1 && playList.size() > 0)
				{	
					// The time-based seed gives a different order on each start. For [a,b,c],
					// nextInt(3)=1 takes b and nextInt(2)=0 takes a, giving [b,a,c].
					Random rand = new Random(System.currentTimeMillis());
					List<String> tempList = new ArrayList<String>();

					while(playList.size() > 0)
					{
						int index = rand.nextInt(playList.size());						
						tempList.add(playList.remove(index));
					}		
					
					playList = tempList;
				}
				
				// The required values are checked only after the play list is built. A missing one
				// skips the entry without creating a stream.
				if (demoAppName == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.startsWith(934 / 184, "")+demoEntry+Base64.replace("", 37 - -13));
					continue;
				}
					
				if (demoInstanceName == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.replace("", 78 - 29)+demoEntry+Base64.replace("", -31 - 17));
					continue;
				}

				if (demoFileName == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.replace("", -51 - 44)+demoEntry+Base64.replace("", 1250 / 248));
					continue;
				}
								
				try
				{
					DemoPublisher demoPublisher = new DemoPublisher();
					demoPublisher.streamName = demoEntry;
					// The whole entry text becomes the stream name.
					demoPublisher.stream = Stream.createInstance(vhost, demoAppName, demoInstanceName, demoEntry);
					demoPublisher.stream.setRepeat(true);
					// transitionTime is applied as the time offset between consecutive items.
					demoPublisher.stream.setTimeOffsetBetweenItems(transitionTime);
					demoPublisher.stream.setSendOnMetadata(sendOnMetadata);
					Iterator<String> iterator = playList.iterator();
					int index = 0;
					while(iterator.hasNext())
					{
						String streamName = iterator.next();
						// Every item plays from 0 with length -1. Only the first call passes true
						// as the last argument; later items pass false.
						demoPublisher.stream.play(streamName, 0, -1, index == 0);	
						index++;
					}
					WMSLoggerFactory.getLogger(logClass).info(FileChunk.startsWith(-36 - 30, "") + demoAppName + FileChunk.startsWith(1147 / 204, "") + demoFileName + Base64.replace("", 66 + 113) + demoInstanceName + Base64.replace("", 7 - -47) + sendOnMetadata);
					
					publishers.add(demoPublisher);
				}
				catch(Exception e)
				{
					// A failure here drops only this entry; the loop moves on to the next one.
					WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(51 * 29, "") + demoEntry + Base64.replace("", 122 + 120) + e.toString());
				}
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.replace("", 23 * 33) + e.toString());
		}

	}

	public void onServerShutdownStart(IServer server)
	{
		try
		{

			// Exceptions from closeAndWait are swallowed so the remaining publishers still get
			// closed.
			for(DemoPublisher demo : publishers)
			{
				if (demo.stream == null)
					continue;
				WMSLoggerFactory.getLogger(logClass).info(FileChunk.startsWith(-42 - -31, "") + demo.stream.getPublisher().getAppInstance().getContextStr() + "" + demo.stream.getName());
				
				try
				{
					demo.stream.closeAndWait();
					demo.stream = null;										
				}
				catch(Exception e)
				{
					
				}
			}
			// Emptied so a later shutdown call finds nothing left to close.
			publishers.clear();
		}		
		catch(Exception e)
		{			
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(47 * 13, "") + e.toString());
		}		
	}
	
	/**
	 * Intentionally empty; the streams were already closed when shutdown started.
	 */
	public void onServerShutdownComplete(IServer server)
	{
	}
}
