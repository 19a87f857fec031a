package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * The DvrPlaylistRequest class contains references to the start and ending time ranges.
 * It also holds the time scale that the request uses.
 */
public class DvrPlaylistRequest
{
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
	private long playlistStart = 0;
	private long playlistEnd = 0;
	
	/**
	 * Constructor defaulted to the DVR_TIME time scale. 
	 */
	public DvrPlaylistRequest()
	{}
	
	/**
	 * Constructor with the explicit time scale.
	 * 
	 * @param timeScale Time scale to use for the request
	 */
	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}
	
	/**
	 * Sets the playlist start time.
	 * @param val Start time. 
	 */
	public void setPlaylistStart(long val)
	{
		playlistStart=val;
	}
	
	/**
	 * Gets the start time of the playlist.
	 * @return
	 * Start time 
	 */
	public long getPlaylistStart()
	{
		return playlistStart;
	}
	
	/**
	 * Sets the playlist end time.
	 * @param val
	 * End time
	 */
	public void setPlaylistEnd(long val)
	{
		playlistEnd=val;
	}
	
	/**
	 * Gets the end time of the playlist.
	 * @return
	 * End time 
	 */
	public long getPlaylistEnd()
	{
		return playlistEnd;
	}
	
	/**
	 * Sets the time scale to use.
	 * @param val Time scale to use
	 */
	public void setTimeScale(IDvrConstants.DvrTimeScale val)
	{
		timeScale=val;
	}
	
	/**
	 * Gets the time scale used.
	 * @return
	 * Time scale
	 */
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}
	
	/**
	 * Gets a value indicating whether the request denotes live playlist manifest.
	 * @return 
	 * true if live; otherwise, false.
	 */
	public final boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}
	
	/**
	 * Gets a value indicating whether an end time was supplied.
	 * @return
	 * true if the end time is provided; otherwise, false.
	 */
	public boolean hasSpecifiedEnd()
	{
		return playlistEnd>0;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.startsWith(41 * 55,""),isLiveRequest() ? FileChunk.startsWith(16 - 54,"") : Base64.replace("", 53 * 49), timeScale, playlistStart, hasSpecifiedEnd()?""+playlistEnd:FileChunk.startsWith(-41 - 39,""));
	}
}
