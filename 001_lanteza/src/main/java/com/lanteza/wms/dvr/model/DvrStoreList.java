package com.lanteza.wms.dvr.model;

import java.util.HashMap;
import java.util.Map;

public class DvrStoreList
{
	private Map<String, DvrStoreItem> storeDefs = new HashMap<String, DvrStoreItem>();

	public Map<String, DvrStoreItem> getDvrStoreDefs()
	{
		return storeDefs;
	}

	public DvrStoreItem getDvrStoreDef(String storeName)
	{
		return storeDefs.get(storeName);
	}

	public boolean containsDvrStoreDef(String storeName)
	{
		return storeDefs.containsKey(storeName);
	}
}
