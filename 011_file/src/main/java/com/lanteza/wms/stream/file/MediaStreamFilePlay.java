/*
 * Plays files from the application's stream storage folder as a playlist for a media stream. init
 * creates an empty Playlist and a PlaylistPlayer bound to the stream. setName turns each requested
 * name into a file URL node and appends it. The other control calls, such as seek, pause, buffer
 * time, reset and play, are passed to the player when one exists. shutdown stops the player and
 * drops both objects, after which the guarded methods do nothing and play reports false or 0.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

public class MediaStreamFilePlay extends MediaStreamPlay
{
	/**
	 * Both are created in init and set to null by shutdown, so every delegating method checks for
	 * null before using them.
	 */
	private Playlist playlist = null;
	private PlaylistPlayer playlistPlayer = null;
	/**
	 * Only stored and returned here; it stays true until setThrottled changes it.
	 */
	private boolean throttled = true;

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Replaces any earlier playlist and player with fresh ones, so it must run before setName or
	 * play can do anything.
	 */
	@Override
	public void init(IMediaStream stream, MediaStreamMap parent)
	{
		super.init(stream, parent);

		playlist = new Playlist();
		playlistPlayer = new PlaylistPlayer(playlist, stream);
	}

	public void switchName(String name, String path, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		if (playlistPlayer != null)
			playlistPlayer.switchName(name, path, streamExt, queryStr, playStart, playLen, playReset);
	}

	public void stopName(String name, String path, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
	}

	/**
	 * Appends one file node. On any failure (a name outside storage, a malformed URL) the error is
	 * logged and no node is added, but a reset that already ran stays done.
	 */
	public void setName(String name, String path, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		if (playlist == null)
			return;

		try
		{
			// Reset values 1 and 3 reset the player and empty the list, so the new name becomes
			// the only entry; any other value appends to what is already queued.
			if (playReset == 1 || playReset == 3)
			{
				reset(true);
				playlist.clear();
			}

			PlaylistNode node = new PlaylistNode();

			node.setName(name);
			node.setPlayStart(playStart);
			node.setPlayLen(playLen);
			node.setPlayReset(playReset);
			node.setStreamExt(streamExt);
			node.setQueryStr(queryStr);

			String storageDir = parent.getStreams().getAppInstance().getStreamStoragePath();
			// The check uses the same name.ext string that later forms the URL, so a name such as
			// ../other is refused before any URL is built.
			if (!isInsideFolder(storageDir, name + "." + node.getStreamExt()))
				throw new IllegalArgumentException("Stream name outside storage path: " + name);

			String storagePath = URLUtils.pathToFileURL(storageDir);
			String fileUrl = storagePath + "/" + name + "." + node.getStreamExt();

			node.setURL(new URL(fileUrl));

			// The player is started only when this node goes into an empty list; later nodes just
			// queue behind it.
			if (playlist.size() == 0)
				playlistPlayer.playStart();

			playlist.add(node);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error(Base64.replace("w`rIido1,", 742/183) + e.toString());
		}
	}

	/**
	 * Resolves both paths canonically, which removes .. parts, then compares them by string
	 * prefix. The separator is appended so that a sibling folder sharing the prefix fails: base
	 * /media/vod with target /media/vod2/a.flv gives prefix /media/vod/ and returns false. A null
	 * base is treated as the empty path, which resolves to the working directory.
	 */
	private static boolean isInsideFolder(String baseDir, String relPath) throws IOException
	{
		File base = new File(baseDir == null ? "" : baseDir).getCanonicalFile();
		File target = new File(base, relPath).getCanonicalFile();
		String basePath = base.getPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return target.getPath().startsWith(prefix);
	}

	public void seek(int timecode)
	{
		if (playlistPlayer != null)
			playlistPlayer.seek(timecode);
	}

	public void pause(int pause, long tc)
	{
		if (playlistPlayer != null)
			playlistPlayer.pause(pause, tc);
	}

	public void pauseRaw(int pause, long tc)
	{
		if (playlistPlayer != null)
			playlistPlayer.pauseRaw(pause, tc);
	}

	/**
	 * Returns 0 when the parent map is closed or there is no player; otherwise it returns the
	 * player's own result.
	 */
	public int play(OutputStream out, AMFObj cmd, AMFObj ctx, AMFObj txc, long[] params)
	{
		if (!parent.isOpen())
			return 0;

		if (playlistPlayer != null)
			return playlistPlayer.play(parent, out, cmd, ctx, txc, params);

		return 0;
	}

	/**
	 * Only reports whether playback could go on; nothing is started here.
	 */
	public boolean play()
	{
		if (!parent.isOpen())
			return false;

		return playlistPlayer != null;
	}

	@Override
	public void setBufferTime(int val)
	{
		// The value is kept in the superclass and also handed to the player, so both hold the same
		// buffer time.
		super.setBufferTime(val);
		if (playlistPlayer != null)
			playlistPlayer.setBufferTime(val);
	}

	public void resetNoLookup()
	{
		reset(true);
	}

	public void reset(boolean forceNoLookup)
	{
		if (playlistPlayer != null)
			playlistPlayer.reset(forceNoLookup);
	}

	/**
	 * Stops the player before clearing the list it reads from; both fields are then nulled, so
	 * later calls do nothing.
	 */
	public void shutdown()
	{
		if (playlistPlayer != null)
			playlistPlayer.shutdown();
		playlistPlayer = null;

		if (playlist != null)
			playlist.clear();
		playlist = null;
	}

	public void close()
	{
	}

	public void interruptPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.interruptPlay();
	}

	public void startPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.startPlay();
	}

	public void switchPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.switchPlay();
	}

	public boolean isThrottled()
	{
		return throttled;
	}

	public void setThrottled(boolean throttled)
	{
		this.throttled = throttled;
	}

	public void updateLoggingValues()
	{
		if (playlistPlayer != null)
			playlistPlayer.updateLoggingValues();
	}

	/**
	 * Both this and size report 0 when there is no player.
	 */
	public double length()
	{
		double length = 0;
		if (playlistPlayer != null)
			length = playlistPlayer.length();
		return length;
	}

	public long size()
	{
		long size = 0;
		if (playlistPlayer != null)
			size = playlistPlayer.size();
		return size;
	}

}
