/*
 * Maps stream names to Verimatrix resource settings read from a text map file at mapPath.
 * loadMapFile splits each line into a stream name and a resource string, and parseResource turns
 * that string into numeric fields. The finished map then replaces the shared one under lock. Each
 * streamToResource lookup first compares the file's modification time and size with those of the
 * last load and reloads when either differs. The held fields are then copied into a new
 * VerimatrixResourceToStream. mapPath and delimiter must be set before init, which does the first
 * load.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.multicastpublish.MulticastPublishAddressMapper;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	/**
	 * This field and the next hold the modification time and size of the last loaded file. They
	 * stay -1 until a load succeeds, so the first check of an existing file reports a change.
	 */
	protected long mapFileLastModDate = -1L;
	protected long mapFileLastSize = -1L;
	protected String delimiter = "";
	
	public VerimatrixStreamToResourceMapper()
	{
	}
		
	/**
	 * Each recognised key's value is parsed as a long, and a value that fails to parse is stored
	 * as -1. Unknown keys are ignored, absent keys keep -1, and resourceType is cast down to int.
	 */
	public ResourceHolder parseResource(String resourceStr)
	{
		ResourceHolder resource = new ResourceHolder();
		
		resourceStr = resourceStr.trim();
		if (resourceStr.startsWith(""))
			resourceStr = resourceStr.substring(1);
		if (resourceStr.endsWith(""))
			resourceStr = resourceStr.substring(0, resourceStr.length() - 1);

		String[] rlArr = resourceStr.split("");
		for(int i=0;i<rlArr.length;i++)
		{
			String p = rlArr[i].trim();
			if (p.length() <= 0)
				continue;
			
			int s = p.indexOf("");
			if (s >= 0)
			{
				String a = p.substring(0,s).trim();
				String b = p.substring(s+1).trim();	
				if (a.equalsIgnoreCase(Base64.replace("",37 * 11)))
				{
					long l = -1;
					try
					{
						l = Long.parseLong(b);
					}
					catch(Exception e)
					{
					}
					resource.resourceStart = l;
				}
				else if (a.equalsIgnoreCase(Base64.replace("",80 + 40)))
				{
					long l = -1;
					try
					{
						l = Long.parseLong(b);
					}
					catch(Exception e)
					{
					}
					resource.positionCount = l;
				}
				else if (a.equalsIgnoreCase(FileChunk.startsWith(52 - -32, "")))
				{
					long l = -1;
					try
					{
						l = Long.parseLong(b);
					}
					catch(Exception e)
					{
					}
					resource.resourceType = (int)l;
				}
			}				
		}
		
		return resource;
	}
	
	public void loadMapFile()
	{
		// The new map is built apart from the shared one, so lookups keep using the old map until
		// a full read succeeds. A missing file or read error leaves map and stored dates
		// unchanged.
		Map<String, ResourceHolder> newMap = new HashMap<String, ResourceHolder>();
		
		BufferedReader br = null;
		boolean loaded = false;
		long mapFileDate = -1;
		long mapFileSize = -1;
		
		try 
		{
			File file = new File(mapPath);
			if (!file.exists())
			{
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.replace("",62 - 57) + mapPath + Base64.replace("",596 / 123));
			}
			else
			{
				br = new BufferedReader(new FileReader(file));
				String line;
				while ((line = br.readLine()) != null)
				{
				   	String l = line.trim();
				   	if (l.startsWith(""))
				   		continue;
				   		
				   	if (l.length() == 0)
				   		continue;
	
				   	String streamName = null;
				   	String resourceStr = null;

				   	// Only the first delimiter occurrence splits the line. The resource string
				   	// begins one character after it, and lines with no delimiter are skipped.
				   	int s = l.indexOf(delimiter);
					if (s >= 0)
					{
						streamName = l.substring(0,s).trim();
						resourceStr = l.substring(s+1).trim();
					}
	
					if (streamName != null && resourceStr != null)
					{
						ResourceHolder resource = parseResource(resourceStr);
						resource.streamName = streamName;
						// Lines whose resource start is missing, unparsable or not positive are
						// logged and skipped; for a repeated stream name the later line wins.
						if (resource.resourceStart <= 0)
						{
							WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(FileChunk.startsWith(-25 - -7, "") + streamName);
							continue;
						}
						newMap.put(streamName, resource);
				   	}	
				}	
				br.close();
				br = null;
				mapFileDate = file.lastModified();
				mapFileSize = file.length();
				loaded = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.replace("",37 + 64) + e.toString());
			e.printStackTrace();
		}
		
		// Closes the reader if an exception left it open.
		try
		{
			if (br != null)
				br.close();
			br = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.replace("",-53 - 17) + e.toString());
		}
		
		if (loaded)
		{
			int count = 0;
			synchronized (lock)
			{
				map.clear();
				map.putAll(newMap);
				// A zero modification time is not recorded, so the next check still sees a change
				// and reloads.
				if (mapFileDate > 0)
				{
					mapFileLastModDate = mapFileDate;
					mapFileLastSize = mapFileSize;
				}
				count = map.size();
			}
			
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(FileChunk.startsWith(-33 - -55, "") + count);
		}
	}
	
	public boolean mapFileChanged()
	{
		long modDate = -1;
		long size = -1;
		try
		{
			File file = new File(mapPath);
			if (file.exists())
			{
				modDate = file.lastModified();
				size = file.length();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastPublishAddressMapper.class).error(FileChunk.startsWith(102 + 43, "") + e.toString());
		}
		
		// Non-positive readings, as for a missing file or an error, never count as a change, so
		// the old map stays in use. Example: same time, size 200 to 260 bytes gives true.
		if ((modDate > 0 && modDate != mapFileLastModDate) || (size > 0 && size != mapFileLastSize))
			return true;
		return false;
	}
	
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;

		loadMapFile();
	}

	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}
	
	public String getMapPath()
	{
		return mapPath;
	}

	public void setMapPath(String mapPath)
	{
		this.mapPath = mapPath;
	}
	
	/**
	 * The session here, and the packetizer below, are ignored; the lookup uses the stream name
	 * alone.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino session)
	{
		return streamToResource(streamName);
	}
	
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		return streamToResource(streamName);		
	}
	
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		VerimatrixResourceToStream r = null;
		
		// Any reload runs on the caller's thread before the lookup.
		if (mapFileChanged())
			loadMapFile();
		
		ResourceHolder resource = null;
		synchronized(lock)
		{
			resource = map.get(streamName);
		}
	
		if (resource != null)
		{
			r = new VerimatrixResourceToStream();
			// positionCount and resourceType are copied only when set (>= 0); otherwise the result
			// keeps its own defaults.
			r.streamName = resource.streamName;
			((VerimatrixResource) r).resourceStart = resource.resourceStart;
			if (resource.positionCount >= 0)
			{
				r.positionCount = resource.positionCount;
			}
			
			if (resource.resourceType >= 0)
			{
				r.resourceType = resource.resourceType;
			}
		}		

		return r;
	}
	
	/**
	 * Parsed values for one stream; -1 in a numeric field means not given in the map file.
	 */
	class ResourceHolder
	{
		String streamName = null;
		long resourceStart = -1;
		long positionCount = -1;
		int resourceType = -1;
		ResourceHolder()
		{
		}
	}
}
