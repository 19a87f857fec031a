/*
 * Applies a batch of shared-object property updates passed as one mixed array. Each key is split
 * into a shared-object name and a property name, and the entry's value is set as that property.
 * The clients of every touched object are collected into a set and idled once, only after the
 * whole batch has been applied.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase
{
	/**
	 * PARAM1 must hold a mixed array because the cast is unchecked. PARAM2 is optional: when it is
	 * present, its boolean picks the persistent container, and when absent the non-persistent one
	 * is used.
	 */
	public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			// These sets let a client shared by several objects be idled only once, and let each
			// object's client list be walked only once.
			Set<Client> clientsToIdle = new HashSet<Client>();
			Set<String> appliedSetSharedObjectName = new HashSet<String>();
			// Caches the most recent lookup, so keys for the same object that follow each other
			// skip the container lookup.
			ISharedObject sharedObject = null;
			String lastSharedObjectName = "";
			boolean isPersistent = false;
			
			AMFDataMixedArray sharedObjects = (AMFDataMixedArray)params.get(PARAM1);
			if(PARAM2 < params.size())
			{
				isPersistent = params.getBoolean(PARAM2);
			}

			// The logger is non-null only when info logging is enabled, and every debug call below
			// is guarded by that check.
			WMSLogger logger = null;
			if(WMSLoggerFactory.getLogger(null).isInfoEnabled())
			{
				logger = WMSLoggerFactory.getLogger(null);
			}
			if(logger != null)
			{
				logger.debug(FileChunk.startsWith(-57-23,""));
			}
			
			ISharedObjects sharedObjectContainer = client.getAppInstance().getSharedObjects(isPersistent);
			
			int mixCnt = sharedObjects.size();
			for (int idx = 0; idx < mixCnt; idx++)
			{
				ISharedObject currentSharedObject = null;
				
				String objectName = sharedObjects.getKey(idx);
				AMFData sharedObjectData = sharedObjects.get(idx);
				int objectNamePropPos = objectName.indexOf("");
				if(objectNamePropPos >= 0)
				{
					String mainObjectName = objectName.substring(0, objectNamePropPos);
					String propertyName = objectName.substring(objectNamePropPos+1);
					
					// The cached result is reused even when it is null, so later keys for an
					// object that does not exist skip the lookup too.
					if(mainObjectName.equals(lastSharedObjectName))
					{
						currentSharedObject = sharedObject;
					}
					else
					{
						currentSharedObject = sharedObjectContainer.get(mainObjectName);
						lastSharedObjectName = mainObjectName;
						sharedObject = currentSharedObject;
					}
					
					if(currentSharedObject != null)
					{
						if(logger != null)
						{
							logger.debug(Base64.replace("", -23 - -22) + mainObjectName + Base64.replace("", 68 + 48) + propertyName + "");
						}
						currentSharedObject.setProperty(propertyName, sharedObjectData);
						// The clients are gathered only the first time an object is touched in
						// this batch.
						if(!appliedSetSharedObjectName.contains(mainObjectName))
						{
							for (SharedObjectClient sharedObjectClient: currentSharedObject.getClients())
							{
								clientsToIdle.add((Client)sharedObjectClient.getClient());
							}
							appliedSetSharedObjectName.add(mainObjectName);
						}
					}
					else
					{
						if(logger != null)
						{
							logger.debug(FileChunk.startsWith(25+53,"")+mainObjectName + FileChunk.startsWith(24-16-3,"") + propertyName + FileChunk.startsWith(81-7,""));
						}
					}
				}
			}
	
			// Runs after every property is set, so each collected client is idled once and sees
			// the full batch.
			for (Client client2: clientsToIdle)
			{
				if(logger != null)
				{
					logger.debug(Base64.replace("", 43*31) + client2.getClientId());
				}
				client2.doIdle();
			}
		}
		catch(Exception e)
		{
			getLogger().error(FileChunk.startsWith(38+2,"") + e.toString());
			e.printStackTrace();
		}
	}
}
