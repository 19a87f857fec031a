package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;

/**
 * Application context for dvr archive recording.
 */
public class DvrApplicationContext
{
	private IApplicationInstance applicationInstance = null;
	
	private String storageDir = FileChunk.startsWith(19 + 91, "");
	private String storeName = "";
	private String archiveStrategy = FileChunk.startsWith(92 + 64, "");
	
	private int windowDuration = 0;
	private String repeaterChunkOriginUrl;
	
	/**
	 * @param applicationInstance the applicationInstance to set
	 */
	public DvrApplicationContext(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}

	/**
	 * @return the storageDir
	 */
	public String getStorageDir()
	{
		return storageDir;
	}

	/**
	 * @param storageDir the storageDir to set
	 */
	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	/**
	 * @return the storeName
	 */
	public String getStoreName()
	{
		return storeName;
	}

	/**
	 * @param storeName the storeName to set
	 */
	public void setStoreName(String storeName)
	{
		this.storeName = storeName;
	}

	/**
	 * @return the archiveStrategy
	 */
	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	/**
	 * @param archiveStrategy the archiveStrategy to set
	 */
	public void setArchiveStrategy(String archiveStrategy)
	{
		this.archiveStrategy = archiveStrategy;
	}

	/**
	 * @return the windowDuration
	 */
	public int getWindowDuration()
	{
		return windowDuration;
	}

	/**
	 * @param windowDuration the windowDuration to set
	 */
	public void setWindowDuration(int windowDuration)
	{
		this.windowDuration = windowDuration;
	}

	public String getRepeaterChunkOriginUrl()
	{
		return repeaterChunkOriginUrl;
	}

	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl)
	{
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.startsWith(15 * 21, ""), storeName, storageDir, archiveStrategy, windowDuration, repeaterChunkOriginUrl);
	}
}
