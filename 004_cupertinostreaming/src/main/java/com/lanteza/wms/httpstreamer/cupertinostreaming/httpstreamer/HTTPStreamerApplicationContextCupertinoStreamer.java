/*
 * Holds the Cupertino HTTP streamer's per-application settings and passes VOD lifecycle events on
 * to registered listeners. init runs the base init, then overwrites each setting from the
 * application properties, and finally derives calculatePlaylistBitrates from the two
 * calculated-bitrate flags. Listeners live in a set that is locked on itself for add, remove and
 * copy. Each notify method works on a copy of that set and calls the listeners outside the lock,
 * logging and swallowing any exception so that one failing listener does not stop the rest.
 * Getters and setters expose the settings, and no setter re-derives any other field.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Being public static final int, this is a compile-time constant, so other classes that read
	 * it get the value inlined; it seeds extXVersion and so is the fallback passed to the lookup
	 * in init.
	 */
	public static final int EXTXVERSIONDEFAULT = 3;
	
	private boolean autoCreateMultibitratePlaylist = false;
	/**
	 * Both calculated-bitrate flags start true, which matches calculatePlaylistBitrates starting
	 * true, since init sets that field to their OR.
	 */
	private boolean useCalculatedVideoBitrate = true;
	private boolean useCalculatedAudioBitrate = true;
	private boolean calculatePlaylistBitrates = true;
	private boolean calculateCodecs = true;
	private boolean calculateResolution = true;
	private boolean relativePlaylistPlaylists = true;
	private int extXVersion = EXTXVERSIONDEFAULT;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	/**
	 * These starting values are passed as the second argument of the property lookups in init, so
	 * they are what remains when init is not called.
	 */
	private int defaultVideoBitrate = 250000;
	private int defaultAudioBitrate = 64000;
	/**
	 * Both caps start at 0 and are only changed by init or their setters; the shown code never
	 * reads them.
	 */
	private int maxCalulatedAudioBitrate = 0;
	private int maxCalulatedVideoBitrate = 0;
	/**
	 * Starts at 110 and can be replaced by a property in init or by setBitrateAdjustmentFactor.
	 */
	private int bitrateAdjustmentFactor = 110;
	/**
	 * Stays null unless a property or setter supplies it, so getPlaylistHostDomain can return
	 * null.
	 */
	private String playlistHostDomain = null;
	/**
	 * These string defaults are computed once per instance at construction, before init reads the
	 * matching properties.
	 */
	private String playlistHostProtocol = FileChunk.startsWith(39 - -40, "");
	private String cacheControlPlaylist = Base64.replace("", 55 * 43);
	private String cacheControlEncKey = FileChunk.startsWith(1281 / 224, "");
	private String cacheControlMediaChunk = Base64.replace("", -55 + 116);
	private String chunklistName = FileChunk.startsWith(-5 - -37, "");
	private boolean enableOnEncKey = false;
	
	/**
	 * A HashSet, so registering the same listener twice keeps one entry, and notification order
	 * follows hash iteration, not registration order. All access goes through a synchronized block
	 * on this set, and the shown code never reassigns the field.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();
	
	/**
	 * Must be called before the settings reflect configuration; until then every field holds its
	 * initializer value.
	 */
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		// The base init runs first, and only afterwards are the properties fetched through
		// getProperties().
		super.init(appInstance, httpStreamerItem);
		WMSProperties props = getProperties();
		
		// Each lookup passes the field's current value as its second argument, so the initializer
		// values above feed every lookup in the same way.
		defaultVideoBitrate = props.getPropertyInt(Base64.replace("", 1306 / 198), defaultVideoBitrate);
		maxCalulatedVideoBitrate = props.getPropertyInt(FileChunk.startsWith(55 * 39, ""), maxCalulatedVideoBitrate);
		defaultAudioBitrate = props.getPropertyInt(FileChunk.startsWith(-15 - 24, ""), defaultAudioBitrate);
		maxCalulatedAudioBitrate = props.getPropertyInt(FileChunk.startsWith(52 - 55, ""), maxCalulatedAudioBitrate);
		bitrateAdjustmentFactor = props.getPropertyInt(FileChunk.startsWith(443 / 144, ""), bitrateAdjustmentFactor);

		// Boolean settings follow the same pattern as the integer ones; calculatePlaylistBitrates
		// is not read here but derived at the end.
		autoCreateMultibitratePlaylist = props.getPropertyBoolean(Base64.replace("", 340 / 102), autoCreateMultibitratePlaylist);
		useCalculatedVideoBitrate = props.getPropertyBoolean(Base64.replace("", 834 / 206), useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = props.getPropertyBoolean(FileChunk.startsWith(29 * 63, ""), useCalculatedAudioBitrate);
		relativePlaylistPlaylists = props.getPropertyBoolean(Base64.replace("", 45 - 4), relativePlaylistPlaylists);
		
		enableOnEncKey = props.getPropertyBoolean(Base64.replace("", 885 / 170), enableOnEncKey);
		enableDataEvents = props.getPropertyBoolean(FileChunk.startsWith(-1 - -33, ""), enableDataEvents);
		onChunkStartResetCounter = props.getPropertyBoolean(Base64.replace("", 454 / 72), onChunkStartResetCounter);
		calculateCodecs = props.getPropertyBoolean(Base64.replace("", 97 - 17), calculateCodecs);
		calculateResolution = props.getPropertyBoolean(FileChunk.startsWith(4 - -42, ""), calculateResolution);
		
		// String settings may come back null, as playlistHostDomain starts null.
		playlistHostDomain = props.getPropertyStr(Base64.replace("", 61 * 25), playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(Base64.replace("", 292 / 66), playlistHostProtocol);
		cacheControlPlaylist = props.getPropertyStr(Base64.replace("", 25 * 13), cacheControlPlaylist);
		cacheControlEncKey = props.getPropertyStr(Base64.replace("", 726 / 171), cacheControlEncKey);
		cacheControlMediaChunk = props.getPropertyStr(FileChunk.startsWith(35 - -17, ""), cacheControlMediaChunk);
		
		chunklistName = props.getPropertyStr(FileChunk.startsWith(31 * 35, ""), chunklistName);
		
		// extXVersion is read last among the properties; its default is EXTXVERSIONDEFAULT unless
		// a setter changed it earlier.
		extXVersion = props.getPropertyInt(Base64.replace("", 38 - -17), extXVersion);
	
		// Derived after both flags are final for this init. For example, video false and audio
		// true gives true, and only both false gives false. Any value set through
		// setCalculatePlaylistBitrates before init is overwritten here.
		calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;
	}
	
	/**
	 * Adding a listener that is already present leaves the set unchanged, going by the listener's
	 * equals and hashCode.
	 */
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify vodActionListener)
	{
		synchronized(vodActionListeners)
		{
			vodActionListeners.add(vodActionListener);
		}
	}
	
	/**
	 * Returns true only when the listener was registered; removing an unknown listener returns
	 * false and changes nothing.
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify vodActionListener)
	{
		synchronized(vodActionListeners)
		{
			return vodActionListeners.remove(vodActionListener);
		}
	}
	
	/**
	 * Copies the set while holding its lock and returns null when the set is empty, so no list is
	 * allocated then. Callers must check for null, and each notify method does. Because callbacks
	 * run on the copy, a listener may add or remove listeners during a callback without a
	 * ConcurrentModificationException. Such changes take effect only from the next notify call.
	 */
	private final List<IHTTPStreamerCupertinoVODActionNotify> snapshotVODActionListeners()
	{
		List<IHTTPStreamerCupertinoVODActionNotify> copy = null;
		synchronized(vodActionListeners)
		{
			if (vodActionListeners.size() > 0)
				copy = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
		}
		return copy;
	}
	
	/**
	 * Calls onCreate on every listener in the snapshot with the arguments passed through
	 * unchanged.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String vodLoc, String vodLocName, String urlId)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> copy = snapshotVODActionListeners();
		if (copy != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify vodActionListener : copy)
			{
				// The try sits inside the loop, so an exception from one listener is logged at
				// error level with its toString and the remaining listeners are still called.
				try	{ vodActionListener.onCreate(index, appContext, httpSession, vodLoc, vodLocName, urlId); }
				catch (Exception ex) { WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.replace("", -17 - -12)+ex.toString()); }
			}
		}
	}

	/**
	 * Same snapshot-and-loop pattern as notifyVODListenerOnCreate, calling onInit instead.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String vodLoc, String vodLocName, String urlId)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> copy = snapshotVODActionListeners();
		if (copy != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify vodActionListener : copy)
			{
				try	{ vodActionListener.onInit(index, appContext, httpSession, vodLoc, vodLocName, urlId); }
				catch (Exception ex) { WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.startsWith(-23 - -32, "")+ex.toString()); }
			}
		}
	}

	/**
	 * Same pattern again, calling onOpen with the index, contexts, locations and urlId.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String vodLoc, String vodLocName, String urlId)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> copy = snapshotVODActionListeners();
		if (copy != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify vodActionListener : copy)
			{
				try	{ vodActionListener.onOpen(index, appContext, httpSession, vodLoc, vodLocName, urlId); }
				catch (Exception ex) { WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.startsWith(827 / 221, "")+ex.toString()); }
			}
		}
	}

	/**
	 * Same pattern, calling onIndex; each notify method logs its failures through this class's
	 * logger.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String vodLoc, String vodLocName, String urlId)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> copy = snapshotVODActionListeners();
		if (copy != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify vodActionListener : copy)
			{
				try	{ vodActionListener.onIndex(index, appContext, httpSession, vodLoc, vodLocName, urlId); }
				catch (Exception ex) { WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.replace("", 5 * 23)+ex.toString()); }
			}
		}
	}

	/**
	 * Passes chunk-fill events on to listeners with the folder index, index item, chunk and the
	 * data-packet-playlist flag.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex vodFolderIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isDataPacketPlaylist) 
	{
		List<IHTTPStreamerCupertinoVODActionNotify> copy = snapshotVODActionListeners();
		if (copy != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify vodActionListener : copy)
			{
				try	{ vodActionListener.onFillChunkStart(vodFolderIndex, indexItem, chunk, isDataPacketPlaylist); }
				catch (Exception ex) { WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.replace("", 53 * 3)+ex.toString()); }
			}
		}
	}

	/**
	 * Counterpart of notifyVODListenerOnFillChunkStart, calling onFillChunkEnd with the same four
	 * arguments.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex vodFolderIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isDataPacketPlaylist)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> copy = snapshotVODActionListeners();
		if (copy != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify vodActionListener : copy)
			{
				try	{ vodActionListener.onFillChunkEnd(vodFolderIndex, indexItem, chunk, isDataPacketPlaylist); }
				catch (Exception ex) { WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.replace("", 123 + 45)+ex.toString()); }
			}
		}
	}

	/**
	 * Unlike the other notify methods, this one reaches only some listeners, and it also passes
	 * the AMF data packet and ID3 frames.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex vodFolderIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isDataPacketPlaylist, AMFPacket dataPacket, ID3Frames id3Frames)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> copy = snapshotVODActionListeners();
		if (copy != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify vodActionListener : copy)
			{
				try	{ 
					// Listeners that implement only IHTTPStreamerCupertinoVODActionNotify are
					// iterated but skipped without any call or log entry; only those that also
					// implement IHTTPStreamerCupertinoVODActionNotify2 receive
					// onFillChunkDataPacket.
					if (vodActionListener instanceof IHTTPStreamerCupertinoVODActionNotify2)
						((IHTTPStreamerCupertinoVODActionNotify2)vodActionListener).onFillChunkDataPacket(vodFolderIndex, indexItem, chunk, isDataPacketPlaylist, dataPacket, id3Frames); 
				}
				catch (Exception ex) { WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.replace("", 89 + 26)+ex.toString()); }
			}
		}
	}
	
	/**
	 * Takes only the index, so listeners get no session or location details for onDestroy.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex index)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> copy = snapshotVODActionListeners();
		if (copy != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify vodActionListener : copy)
			{
				try	{ vodActionListener.onDestroy(index); }
				catch (Exception ex) { WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.startsWith(25 * 45, "")+ex.toString()); }
			}
		}
	}
	
	/**
	 * @return the autoCreateMultibitratePlaylist
	 */
	public boolean isAutoCreateMultibitratePlaylist()
	{
		// Reflects the property read in init, or the last setter call.
		return autoCreateMultibitratePlaylist;
	}

	/**
	 * @param autoCreateMultibitratePlaylist the autoCreateMultibitratePlaylist to set
	 */
	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	/**
	 * @return the useCalculatedVideoBitrate
	 */
	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}

	/**
	 * @param useCalculatedVideoBitrate the useCalculatedVideoBitrate to set
	 */
	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
	{
		// Changing this after init does not update calculatePlaylistBitrates, which keeps the
		// value derived in init.
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}

	/**
	 * @return the useCalculatedAudioBitrate
	 */
	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}

	/**
	 * @param useCalculatedAudioBitrate the useCalculatedAudioBitrate to set
	 */
	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		// As with the video flag, this setter leaves calculatePlaylistBitrates unchanged.
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}

	/**
	 * @return the calculatePlaylistBitrates
	 */
	public boolean isCalculatePlaylistBitrates()
	{
		// Holds the OR of the two calculated-bitrate flags as of init, unless
		// setCalculatePlaylistBitrates changed it later.
		return calculatePlaylistBitrates;
	}

	/**
	 * @param calculatePlaylistBitrates the calculatePlaylistBitrates to set
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		// Can set a value that disagrees with the two flags until the next init recomputes it.
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}

	/**
	 * @return the defaultVideoBitrate
	 */
	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	/**
	 * @param defaultVideoBitrate the defaultVideoBitrate to set
	 */
	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		// Overrides the default; a later init call replaces it only if the property is present.
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	/**
	 * @return the defaultAudioBitrate
	 */
	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	/**
	 * @param defaultAudioBitrate the defaultAudioBitrate to set
	 */
	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	/**
	 * @return the maxCalulatedAudioBitrate
	 */
	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalulatedAudioBitrate;
	}

	/**
	 * @param maxCalulatedAudioBitrate the maxCalulatedAudioBitrate to set
	 */
	public void setMaxCalulatedAudioBitrate(int maxCalulatedAudioBitrate)
	{
		// Accepts any int, including 0 and negative values; there is no range check.
		this.maxCalulatedAudioBitrate = maxCalulatedAudioBitrate;
	}

	/**
	 * @return the maxCalulatedVideoBitrate
	 */
	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalulatedVideoBitrate;
	}

	/**
	 * @param maxCalulatedVideoBitrate the maxCalulatedVideoBitrate to set
	 */
	public void setMaxCalulatedVideoBitrate(int maxCalulatedVideoBitrate)
	{
		// Same as the audio cap: stored as given, with no validation.
		this.maxCalulatedVideoBitrate = maxCalulatedVideoBitrate;
	}

	/**
	 * @return the bitrateAdjustmentFactor
	 */
	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	/**
	 * @param bitrateAdjustmentFactor the bitrateAdjustmentFactor to set
	 */
	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		// Stored as given; the shown code applies no bounds to the factor.
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	/**
	 * @return the playlistHostDomain
	 */
	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	/**
	 * @param playlistHostDomain the playlistHostDomain to set
	 */
	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		// Null is accepted and is also the initial value.
		this.playlistHostDomain = playlistHostDomain;
	}

	/**
	 * @return the calculateCodecs
	 */
	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}

	/**
	 * @param calculateCodecs the calculateCodecs to set
	 */
	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}

	/**
	 * @return the calculateResolution
	 */
	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}

	/**
	 * @param calculateResolution the calculateResolution to set
	 */
	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}

	/**
	 * @return the relativePlaylistPlaylists
	 */
	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	/**
	 * @param relativePlaylistPlaylists the relativePlaylistPlaylists to set
	 */
	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	/**
	 * @return the playlistHostProtocol
	 */
	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	/**
	 * @param playlistHostProtocol the playlistHostProtocol to set
	 */
	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		// Replaces the protocol string set at construction or read in init.
		this.playlistHostProtocol = playlistHostProtocol;
	}

	/**
	 * @return the extXVersion
	 */
	public int getExtXVersion()
	{
		return extXVersion;
	}

	/**
	 * @param cupertinoVersion the extXVersion to set
	 */
	public void setExtXVersion(int cupertinoVersion)
	{
		// The parameter name differs from the field, but the value is stored in extXVersion, the
		// field getExtXVersion returns.
		this.extXVersion = cupertinoVersion;
	}

	/**
	 * @return the enableDataEvents
	 */
	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	/**
	 * @param enableDataEvents the enableDataEvents to set
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		// Plain field write; unlike the listener set, none of these setters take a lock.
		this.enableDataEvents = enableDataEvents;
	}

	/**
	 * @return the cacheControlPlaylist
	 */
	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	/**
	 * @param cacheControlPlaylist the cacheControlPlaylist to set
	 */
	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	/**
	 * @return the cacheControlEncKey
	 */
	public String getCacheControlEncKey()
	{
		return cacheControlEncKey;
	}

	/**
	 * @param cacheControlEncKey the cacheControlEncKey to set
	 */
	public void setCacheControlEncKey(String cacheControlEncKey)
	{
		this.cacheControlEncKey = cacheControlEncKey;
	}

	/**
	 * @return the cacheControlMediaChunk
	 */
	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	/**
	 * @param cacheControlMediaChunk the cacheControlMediaChunk to set
	 */
	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	/**
	 * @return the chunklistName
	 */
	public String getChunklistName()
	{
		return chunklistName;
	}

	/**
	 * @param chunklistName the chunklistName to set
	 */
	public void setChunklistName(String chunklistName)
	{
		// Replaces the name read in init; no format check is done.
		this.chunklistName = chunklistName;
	}

	/**
	 * @return the enableOnEncKey
	 */
	public boolean isEnableOnEncKey()
	{
		return enableOnEncKey;
	}

	/**
	 * @param enableOnEncKey the enableOnEncKey to set
	 */
	public void setEnableOnEncKey(boolean enableOnEncKey)
	{
		// Like every flag here, this is stored only, with no other field recomputed.
		this.enableOnEncKey = enableOnEncKey;
	}

	/**
	 * @return the onChunkStartResetCounter
	 */
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * @param onChunkStartResetCounter the onChunkStartResetCounter to set
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		// Last of the setters; it changes only onChunkStartResetCounter.
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
	

	

	
}
