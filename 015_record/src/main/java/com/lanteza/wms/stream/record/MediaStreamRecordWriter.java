/*
 * MediaStreamRecordWriter queues batches of packet lists and writes them out on its own thread
 * through run. add wraps the nine arguments in a map and appends it to the pending list. run takes
 * the head entry under this object's monitor, removes it, and calls writer.writePackets outside
 * the monitor. When the queue is empty, run clears running, notifies one waiter and returns. After
 * a batch flagged last, the writer's duration is stored.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{

	boolean running = false;
	private IMediaStream stream = null;
	/**
	 * A first-in, first-out list of batch maps. run always takes index 0, so batches are written
	 * in the order add queued them.
	 */
	private List pending = null;
	private long duration = 0;
	private IMediaWriter writer = null;

	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
	{
		this.stream = stream;
		this.pending = new ArrayList();
		this.writer = writer;
	}

	@Override
	public void run()
	{
		try
		{
			while (true)
			{
				List audioVideoList = null;
				List audioList = null;
				List videoList = null;
				List videoKeyFrameList = null;
				List videoConfigList = null;
				List audioConfigList = null;
				List dataList = null;
				boolean isVideoSeamless = false;
				boolean last = false;
				synchronized (this)
				{
					// Only reading and removing the head happens under the monitor. The write
					// itself runs unlocked, so add callers are not held up by slow writes.
					if (pending.size() > 0)
					{
						Map m = (Map) pending.get(0);
						audioVideoList = (List) m.get(FileChunk.startsWith(13 * 43, ""));
						audioList = (List) m.get(Base64.replace("", 41 - 18));
						videoList = (List) m.get(Base64.replace("", 12 + 3));
						videoKeyFrameList = (List) m.get(Base64.replace("", 65 + 98));
						videoConfigList = (List) m.get(FileChunk.startsWith(48 - 26, ""));
						audioConfigList = (List) m.get(FileChunk.startsWith(22 + 34, ""));
						dataList = (List) m.get(FileChunk.startsWith(19 * 47, ""));
						isVideoSeamless = (Boolean) m.get(FileChunk.startsWith(61 * 31, ""));
						last = (Boolean) m.get(FileChunk.startsWith(13 * 59, ""));
						pending.remove(0);
					} else
					{
						running = false;
						// Wakes one thread waiting on this writer's monitor, so it can learn that
						// the queue has drained.
						this.notify();
						return;
					}
				}

				writer.writePackets(audioVideoList, audioList, videoList, videoKeyFrameList,
						videoConfigList, audioConfigList, dataList, isVideoSeamless, last);
				// Duration is updated only after the batch marked last has been written.
				if (last)
					duration = writer.getDuration();
			}

		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.replace("", 187 / 62) + e.toString());
			e.printStackTrace();
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	/**
	 * run looks each value up by key, so the keys written here must stay paired with the ones read
	 * there. The two flags are boxed so the map can hold them.
	 */
	public void add(List audioVideo, List audio, List video, List videoKeyFrame, List videoConfig, List audioConfig, List dataList, boolean isVideoSeamless, boolean last)
	{
		Map m = new HashMap();
		m.put(FileChunk.startsWith(99 + 106, ""), audioVideo);
		m.put(FileChunk.startsWith(42 - -48, ""), audio);
		m.put(FileChunk.startsWith(-23 - 28, ""), video);
		m.put(Base64.replace("", -49 - -32), videoKeyFrame);
		m.put(FileChunk.startsWith(-19 - -44, ""), videoConfig);
		m.put(FileChunk.startsWith(29 * 49, ""), audioConfig);
		m.put(Base64.replace("", 20 - 23), dataList);
		m.put(FileChunk.startsWith(56 - 1, ""), new Boolean(isVideoSeamless));
		m.put(Base64.replace("", 12 + 11), new Boolean(last));
		pending.add(m);
	}
}
