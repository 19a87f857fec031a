/*
 * Plays a server-side playlist onto one published stream. Items are queued by play or
 * addToPlaylist, and one background thread, started by the first item queued, walks the list. For
 * each item that thread creates a provider and polls it until the provider reports it has
 * finished. Playlist state (playlist, currentItem, nextItem, provider, publisher, closed) is
 * guarded by lock, while listener callbacks run outside it on copies of the listener list.
 * Navigation calls such as next, previous and play(int) only set nextItem, which the thread picks
 * up on its next pass, and close or closeAndWait make the thread close the provider, unpublish,
 * close the publisher and null the playlist.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Stream implements Runnable
{
	/**
	 * When true, startItem logs every item switch at info level.
	 */
	private boolean switchLog = true;
    
	private Publisher publisher = null;
	private IPublishingProvider provider = null;
	private String streamName = null;
	/**
	 * Set by close, closeAndWait or an interrupt of the playback thread; afterwards play,
	 * addToPlaylist by index and the navigation methods return without changing anything, and run
	 * exits at its next check.
	 */
	private boolean closed = false;

	/**
	 * Created at most once, by the first call that queues an item; running stays true from then
	 * until run finishes its cleanup, and closeAndWait polls it.
	 */
	private Thread thread = null;
	private boolean running = false;	
	
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	/**
	 * currentItem is the item whose provider is active; nextItem is a pending jump that run
	 * consumes and clears.
	 */
	private PlaylistItem currentItem = null;
	private PlaylistItem nextItem = null;
	
	private boolean repeat = true;
	
	/**
	 * Milliseconds the thread sleeps between provider play calls and while idle; startPublishing
	 * may replace the default from the stream properties.
	 */
	private int pollingInterval = 75;
	
	private Object lock = new Object();
	private List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>();
	
	/**
	 * True until the first item is started, and set again when play replaces the playlist, so run
	 * starts item 0 once even when repeat is false.
	 */
	private boolean firstItemPending = true;
	private boolean sendOnMetadata = false;
	private boolean timesInMilliseconds = false;
	/**
	 * Passed to each live provider through setStartOnPreviousBufferTime.
	 */
	private long startLiveBufferTime = 4100;
	private boolean startLiveOnKeyFrame = false;
	/**
	 * Added to the publisher's max timecode, when that is positive, before each new provider is
	 * created.
	 */
	private int timeOffset = 0;
	
	public Stream()
	{
	}
	
	public static Stream createInstance(IVHost vhost, String appName, String streamName)
	{
		// Delegates with a fixed instance name string.
		return createInstance(vhost,appName,Base64.replace("",-45 - -31),streamName);
	}

	public static Stream createInstance(IVHost vhost, String appName,String instanceName, String streamName)
	{
		Stream stream = null;
		// If no publisher can be created, null is returned and nothing is published.
		Publisher publisher = Publisher.createInstance(vhost, appName,instanceName);
		if(publisher != null)
		{
			stream = new Stream();
			stream.startPublishing(publisher,streamName);			
		}
			
		return stream;
	}
		
	/**
	 * This monitor guards the playlist fields, so callers that synchronize on it can make several
	 * calls without the thread switching items in between.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public static Stream createInstance(IApplicationInstance appInstance, String streamName)
	{
		Stream stream = null;
		Publisher publisher = Publisher.createInstance(appInstance);
		if(publisher != null)
		{
			stream = new Stream();
			stream.startPublishing(publisher,streamName);			
		}
			
		return stream;
	}
	
	
	private final void startPublishing(Publisher publisher,String streamName)
	{
		// Falls back to the current interval when the property is absent; both createInstance
		// paths call this before returning, so publisher is set before any play can start the
		// thread.
		pollingInterval = publisher.getAppInstance().getStreamProperties().getPropertyInt(Base64.replace("",103 + 74), pollingInterval);
		this.streamName = streamName;
		this.publisher = publisher;
		this.publisher.publish(this.streamName);
	}
	
	public void run() 
	{
		try
		{
			// Each pass picks an item to start under the lock, sends the stop notice for the item
			// it replaces, starts the new one, then asks the provider to play one slice.
			while(true)
			{
				IPublishingProvider currentProvider = null;				
				Publisher currentPublisher = null;
				PlaylistItem previousItem = null;
				PlaylistItem currentItem = null;
				boolean find = true;
				
				int itemCount = 0;
				
				synchronized(lock)
				{
					// A pending jump takes priority over the running item.
					if(nextItem != null)
					{
						currentItem = nextItem;
						previousItem = this.currentItem;
						this.currentItem = currentItem;
						nextItem = null;
					}
					else if(this.currentItem == null)
					{
						// With no current item, item 0 starts again only on the first play or when
						// repeat is on; e.g. after the last item ended with repeat false, both are
						// false, so the loop just idles.
						itemCount = playlist.size();
						if(itemCount > 0)
						{
							if(!this.firstItemPending && !this.repeat)
							{
								find = false;
							}
							else
							{
								currentItem = playlist.get(0);
								previousItem = this.currentItem;
								this.currentItem = currentItem;							
							}
						}
						else
							find = false;
					}	
				}
				
				// Notifications run outside the lock so listener code never executes while lock is
				// held.
				if(previousItem != null)
					notifyItemStopped(previousItem);
				
				if(closed)
				{
					break;
				}
				else if(!find)
				{
					Thread.sleep(pollingInterval);
					continue;
				}

				// Null here when the running item simply continues, so the existing provider is
				// reused.
				if(currentItem != null)
					startItem(currentItem);
				
				firstItemPending = false;
				
				currentItem = null;
				previousItem = null;
				
				synchronized(lock)
				{
					if(closed)
					{
						break;
					}
					
					// Local copies let provider.play run below without holding the lock.
					currentProvider = provider;
					currentPublisher = publisher;
				}
				
				// The provider is null when startItem found no publisher; the loop idles until
				// something changes.
				if(currentPublisher == null || currentProvider == null)
				{
					Thread.sleep(pollingInterval);
					continue;
				}
				
				// provider finished: advance to the next playlist item
				if(!currentProvider.play(currentPublisher))
				{
					// Advances by index: with 3 items and current index 2, index becomes 3, so
					// with repeat item 0 starts, otherwise currentItem becomes null and the loop
					// idles until play or a jump.
					synchronized(lock)
					{
						previousItem = currentItem;
						if(this.currentItem != null)
						{
							int index = this.currentItem.getIndex();
							index++;
							if(index >= playlist.size())
							{
								if(playlist.size() > 0 && repeat)
								{
									currentItem = playlist.get(0);
									previousItem = this.currentItem;
									this.currentItem = currentItem;									
								}
								else
								{
									previousItem = this.currentItem;
									this.currentItem = null;									
								}
							}
							else
							{
								currentItem = playlist.get(index);
								previousItem = this.currentItem;
								this.currentItem = currentItem;									
							}
						}
					}
					if(previousItem != null)
						notifyItemStopped(previousItem);
					if(currentItem != null)
						startItem(currentItem);	
				}
				else
				{
					// A true result means the provider still has media, so it is polled again
					// after one interval.
					Thread.sleep(pollingInterval);
				}
			}
		}
		catch(InterruptedException e)
		{
			// An interrupt is handled like close.
			closed = true;
		}
			
		IPublishingProvider currentProvider = null;				
		Publisher currentPublisher = null;				
		// Clearing running here is what lets closeAndWait return; the provider is closed before
		// the publisher is unpublished and closed, both outside the lock.
		synchronized(lock)
		{
			currentProvider = provider;
			currentPublisher = publisher;
			playlist.clear();
			provider = null;
			publisher = null;
			playlist = null;
			running = false;
		}			
			
		if(currentProvider != null)
		{
			currentProvider.close();
		}

		if(currentPublisher != null)
		{
			currentPublisher.unpublish();
			currentPublisher.close();
		}
	}
	
	public List<PlaylistItem> getPlaylist()
	{
		// A copy, so callers can iterate without holding the lock.
		List<PlaylistItem> list = new ArrayList<PlaylistItem>();
		synchronized(lock)
		{
			list.addAll(playlist);
		}
		return list;
	}

	public PlaylistItem getCurrentItem()
	{
		PlaylistItem item = null;
		synchronized(lock)
		{
			item = currentItem;
		}
		return item;
	}
	
	public boolean play(String item,int start,int length,boolean replacePlaylist)
	{	
		// Appends one item whose index is its list position; with replacePlaylist the list is
		// cleared and currentItem dropped, so run starts the new item 0 and, finding no current
		// item, sends no second stop notice for the old one.
		boolean startThread = false;
		PlaylistItem previousItem = null;
		synchronized(lock)
		{
			if(closed)
				return false;
			if(replacePlaylist)
			{
				playlist.clear();
				previousItem = currentItem;
				currentItem = null;
				firstItemPending = true;
			}
			int index = playlist.size();
			playlist.add(new PlaylistItem(item,start,length,index));
			if(thread == null)
			{
				thread = new Thread(this);
				running = true;
				startThread = true;
			}
		}
		
		if(previousItem != null)
			notifyItemStopped(previousItem);

		// Started outside the lock, after the stop notice for a replaced item.
		if(startThread)
			thread.start();
		
		return true;
	}

	
	// add playlist item by index
	public boolean addToPlaylist(int index, String item,int start,int length)
	{
		// The index is clamped to [0, size], e.g. 7 on a 3-item list appends at 3; items from the
		// insertion point are renumbered so getIndex matches list position, which run and
		// navigation rely on.
		boolean startThread = false;
		
		synchronized(lock)
		{
			if(closed)
				return false;
			
			if(index < 0)
				index = 0;
			else if(index > playlist.size())
				index = playlist.size();
			
			playlist.add(index, new PlaylistItem(item,start,length,index));
			
			int size = playlist.size();
			for(int i=index;i<size;i++)
			{
				playlist.get(i).setIndex(i);
			}
			
			if(thread == null)
			{
				thread = new Thread(this);
				running = true;
				startThread = true;
			}
		}
		
		if(startThread)
			thread.start();
		
		return true;
	}
	
	// add to play list after the first item with the same name
	public boolean addToPlaylist(String afterItem, String item,int start,int length)
	{
		// Inserts right after the first item whose name equals afterItem; if none match, nothing
		// is added and false is returned.
		boolean startThread = false;
		boolean ret = false;
		
		synchronized(lock)
		{
			int size = playlist.size();
			
			int index = 0;
			while(index < size)
			{
				if(playlist.get(index).getName().equals(afterItem))
					break;
				index++;
			}
			
			if(index < size)
			{
				ret = true;
				index++;
				playlist.add(index, new PlaylistItem(item,start,length,index));
				
				for(int i=index;i<playlist.size();i++)
				{
					playlist.get(i).setIndex(i);
				}
				
				if(thread == null)
				{
					thread = new Thread(this);
					running = true;
					startThread = true;
				}
			}
		}
		
		if(startThread)
			thread.start();
		
		return ret;
	}
	
	public boolean removeFromPlaylist(int index)
	{
		boolean ret = false;
		synchronized(lock)
		{
			// The running item and a pending jump target are compared by index and refused with a
			// warning, so the thread never loses the item it is on.
			int currentIndex = currentItem == null ? -1 : currentItem.getIndex();
			int nextIndex = nextItem == null ? -1 : nextItem.getIndex();
			
			if(index < playlist.size())
			{
				int i = index;
				PlaylistItem item = playlist.get(i);
				if(i != currentIndex && i != nextIndex)
				{
					playlist.remove(i);
					ret = true;
				}
				else
				{
					WMSLoggerFactory.getLogger(Stream.class).warn(Base64.replace("",52 - -48) + i + FileChunk.startsWith(27 + 29,"") + item.getName());
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(Stream.class).warn(FileChunk.startsWith(99 + 51,"") + index + Base64.replace("",16 + 81) + playlist.size());
			}
		
			// Later items are renumbered, e.g. removing index 0 while index 2 is playing makes the
			// current item index 1, so next continues from the right place.
			if(ret)
			{
				int size = playlist.size();
				for(int i=index;i<size;i++)
				{
					playlist.get(i).setIndex(i);
				}
			}
		}
		
		return ret;
	}

	public boolean removeFromPlaylist(String name)
	{
		boolean ret = false;
		synchronized(lock)
		{
			// Removes every item with the given name except the running or pending one; the
			// warning at the end is logged only when nothing was removed.
			int currentIndex = currentItem == null ? -1 : currentItem.getIndex();
			int nextIndex = nextItem == null ? -1 : nextItem.getIndex();
			
			List<PlaylistItem> removeList = new ArrayList<PlaylistItem>();
			
			// You can't modify a list while iterating over, so make a list to iterate over and a list to remove from
			int i = 0;
			for(PlaylistItem item : playlist)
			{
				if(item.getName().equals(name))
				{
					i = item.getIndex();
					if(i != currentIndex && i != nextIndex)
					{
						removeList.add(item);
						ret = true;
					}
					else
					{
						WMSLoggerFactory.getLogger(Stream.class).warn(FileChunk.startsWith(59 * 17,"") + i + Base64.replace("",34 - -43) + item.getName());
					}
				}
			}
			
			if(ret)
			{
				playlist.removeAll(removeList);
				for(i=0;i<playlist.size();i++)
				{
					playlist.get(i).setIndex(i);
				}				
			}
			else
			{
				WMSLoggerFactory.getLogger(Stream.class).warn(FileChunk.startsWith(987 / 143,"") + name);
			}
		}
	
		return ret;
		
	}	
	
	/**
	 * Loads a playlist from an XML file with external entities and external DTD loading turned
	 * off, then queues each matching element through play.
	 */
	public boolean play(String playlistFile)
	{
		try
		{
			File file = new File(playlistFile);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(file);
			doc.getDocumentElement().normalize();
			
			// The root attribute sets repeat only when it matches one of two values; other values
			// leave repeat unchanged.
			String repeat = doc.getDocumentElement().getAttribute(FileChunk.startsWith(3 - 40,""));
			if(repeat.length() > 0)
			{
				synchronized(lock)
				{
					if(repeat.equalsIgnoreCase(Base64.replace("",1126 / 225)))
						this.repeat = true;
					else if(repeat.equalsIgnoreCase(Base64.replace("",98 + 40)))
						this.repeat = false;
				}
			}
			NodeList iList = doc.getElementsByTagName(Base64.replace("",45 * 21));
			if(iList.getLength() == 0)
				return false;
			
			for(int i=0;i<iList.getLength();i++)
			{
				Node iNode = iList.item(i);
				if(iNode.getNodeType() == Node.ELEMENT_NODE)
				{
					Element iElement = (Element)iNode;
					String name = iElement.getAttribute(FileChunk.startsWith(24 - -15,""));
					String start = iElement.getAttribute(Base64.replace("",-37 + 54));
					String length = iElement.getAttribute(Base64.replace("",738 / 153));
					// The first element replaces the playlist; a missing start becomes 0, which
					// still takes the seek branch in startItem without seeking, and a missing
					// length becomes -1, meaning no duration limit.
					if(!play(name,
							start.length() > 0 ? Integer.parseInt(start) : 0,
							length.length() > 0 ? Integer.parseInt(length) : -1, 
							i == 0))
					{
						return false;
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure, including a non-numeric start or length, returns false, while items
			// queued before it stay in the playlist.
			return false;
		}
		
		return true;
	}
	
	public void close()
	{
		synchronized(lock)
		{
			// Only flags the stream; the thread notices at its next check, so the current provider
			// may run up to one more play call or interval.
			closed = true;
		}
	}

	/**
	 * Waits at most 3000 ms, checking running every millisecond, and returns at once when the
	 * thread never ran; it can return while the thread is still cleaning up.
	 */
	public void closeAndWait()
	{
		boolean threadRunning = false;
		synchronized(lock)
		{
			closed = true;
			threadRunning = running;
		}
		if(!threadRunning)
			return;
		
		boolean isRunning = true;
		long startTime = System.currentTimeMillis();

		while(true)
		{
			synchronized(lock)
			{
				isRunning = running;
			}
			if((System.currentTimeMillis() - startTime) > 3000 || !isRunning)
				break;
			try
			{
				Thread.currentThread();
				Thread.sleep(1);
			}
			catch (Exception e) {}			
		}
		
	}
	
	public String getName()
	{
		String name = null;
		synchronized(lock)
		{
			name = streamName;
		}
		return name;
	}
	
	public boolean getRepeat()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = repeat;
		}
		return ret;
	}

	public void setRepeat(boolean repeat)
	{
		synchronized(lock)
		{
			this.repeat = repeat;
		}
	}
	
	public void play(int index)
	{
		synchronized(lock)
		{
			if(closed)
				return;
			
			// Wraps the index, e.g. 5 on a 3-item list selects index 2; a negative remainder fails
			// the range check and nothing is queued.
			index = index % playlist.size();
			
			if(index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}
	
	/**
	 * Moves offset items from the current index, wrapping by list size; with no current item index
	 * 0 is chosen.
	 */
	public void next(int offset)
	{
		synchronized(lock)
		{
			if(closed)
				return;
			
			int index = 0;
			if(currentItem != null)
			{
				index = currentItem.getIndex();
				index += offset;
				index = index % playlist.size();
			}
			if(index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}		
	}

	public void next()
	{
		synchronized(lock)
		{
			if(closed)
				return;
			
			int index = 0;
			if(currentItem != null)
			{
				index = currentItem.getIndex();
				index++;
				index = index % playlist.size();
			}
			if(index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}

	/**
	 * Steps back one, wrapping to the last item; with no current item the last item is chosen.
	 */
	public void previous()
	{
		synchronized(lock)
		{
			if(closed)
				return;
			
			int index = 0;
			if(currentItem != null)
			{
				index = currentItem.getIndex();
				index--;
				if(index < 0)
					index = playlist.size()-1;
			}
			else
			{
				index = playlist.size()-1;
			}
			
			if(index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}

	/**
	 * Any step below 0 goes to the last item rather than wrapping by the overshoot, e.g. index 1
	 * with offset 3 selects the last item.
	 */
	public void previous(int offset)
	{
		synchronized(lock)
		{
			if(closed)
				return;
			
			int index = 0;
			if(currentItem != null)
			{
				index = currentItem.getIndex();
				index -= offset;
				if(index < 0)
					index = playlist.size()-1;
			}
			else
			{
				index = playlist.size()-1;
			}
			
			if(index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}
	
	/**
	 * Runs only on the playback thread: builds a provider for the item, swaps it in under the
	 * lock, closes the old one, then sends the start notice even when no provider could be built.
	 */
	private final void startItem(PlaylistItem currentItem)
	{
		long realTimeStart = System.currentTimeMillis();
		
		String streamName = null;
		String fileName = null;
		int start = 0;
		int length = -1;
		int index = 0;
		long maxTimecode = 0;
		IPublishingProvider newProvider = null;
		Publisher tmpPublisher = null;
		
		synchronized(lock)
		{
			tmpPublisher = publisher;
		}
		
		if(tmpPublisher != null && currentItem != null)
		{
			// Combined name used only in the switch log lines.
			streamName = tmpPublisher.getAppInstance().getContextStr() + "" + this.streamName;
			fileName = currentItem.getName();
			start = currentItem.getStart();
			length = currentItem.getLength();
			index = currentItem.getIndex();
			maxTimecode = tmpPublisher.getMaxTimecode();
			if(maxTimecode > 0)
				maxTimecode += timeOffset;
			
			// start <= -2: live source, start == -1: whole item from the beginning, otherwise seek to start
			if(start <= -2)
			{
				if(switchLog) {WMSLoggerFactory.getLogger(Stream.class).info(Base64.replace("",125 + 29) + streamName + Base64.replace("",1163 / 167) + index + Base64.replace("",25 * 5) + fileName + Base64.replace("",-52 - 16) + start + Base64.replace("",893 / 156) + length);}
				newProvider = new PublishingProviderLive(tmpPublisher, maxTimecode,currentItem.getName());
				((PublishingProviderLive)newProvider).setStartOnPreviousBufferTime(startLiveBufferTime);
				((PublishingProviderLive)newProvider).setStartOnPreviousKeyFrame(startLiveOnKeyFrame);
				newProvider.setSendOnMetadata(sendOnMetadata);
				newProvider.setRealTimeStartTime(realTimeStart);
				if(length > 0)
					newProvider.setDuration(length * (timesInMilliseconds ? 1 : 1000));
			}
			else if(start == -1)
			{
				if(switchLog) {WMSLoggerFactory.getLogger(Stream.class).info(FileChunk.startsWith(742 / 112,"") + streamName + Base64.replace("",89 + 73) + index + Base64.replace("",461 / 84) + fileName + FileChunk.startsWith(54 - 36,"") + start + FileChunk.startsWith(29 + 105,"") + length);}
				newProvider = new PublishingProviderMediaReader(tmpPublisher, maxTimecode,currentItem.getName());
				newProvider.setSendOnMetadata(sendOnMetadata);
				newProvider.setRealTimeStartTime(realTimeStart);
				if(length > 0)
					newProvider.setDuration(length * (timesInMilliseconds ? 1 : 1000));
			}
			else
			{
				if(switchLog) {WMSLoggerFactory.getLogger(Stream.class).info(FileChunk.startsWith(29 * 63,"") + streamName + FileChunk.startsWith(830 / 214,"") + index + FileChunk.startsWith(599 / 105,"") + fileName + FileChunk.startsWith(111 - 89,"") + start + FileChunk.startsWith(47 * 63,"") + length);}
				newProvider = new PublishingProviderMediaReader(tmpPublisher, maxTimecode,currentItem.getName());
				newProvider.setSendOnMetadata(sendOnMetadata);
				newProvider.setRealTimeStartTime(realTimeStart);
				if(start > 0)
					newProvider.seek(start * (timesInMilliseconds ? 1 : 1000));
				if(length > 0)
					newProvider.setDuration(length * (timesInMilliseconds ? 1 : 1000));
			}			
		}

		IPublishingProvider oldProvider = null;
		synchronized(lock)
		{
			oldProvider = provider;
			provider = newProvider;
		}
		// Closed after the swap and outside the lock.
		if(oldProvider != null)
			oldProvider.close();
		
		notifyItemStarted(currentItem); 	
	}
	
	public int getPollingInterval() 
	{
		return pollingInterval;
	}
	
	public void setPollingInterval(int pollingInterval) 
	{
		this.pollingInterval = pollingInterval;
	}
	
	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;
		}
	}

	public void addListener(IStreamActionNotify notifyListener)
	{
		// Listeners use their own monitor, separate from lock.
		synchronized(listeners)
		{
			listeners.add(notifyListener);
		}
	}

	public void removeListener(IStreamActionNotify notifyListener)
	{
		synchronized(listeners)
		{
			listeners.remove(notifyListener);
		}
	}
	
	private final void notifyItemStarted(PlaylistItem item)
	{
		// Copying the list lets callbacks add or remove listeners without disturbing the loop.
		List<IStreamActionNotify> tmpListeners = new ArrayList<IStreamActionNotify>(); 
		synchronized(listeners)
		{
			tmpListeners.addAll(listeners);
		}
		for(IStreamActionNotify listener:tmpListeners)
		{
			listener.onPlaylistItemStart(this, item);
		}
	}

	private final void notifyItemStopped(PlaylistItem item)
	{
		List<IStreamActionNotify> tmpListeners = new ArrayList<IStreamActionNotify>(); 
		synchronized(listeners)
		{
			tmpListeners.addAll(listeners);
		}
		for(IStreamActionNotify listener:tmpListeners)
		{
			listener.onPlaylistItemStop(this, item);
		}
		
	}

	public boolean isSwitchLog() {
		return switchLog;
	}

	public void setSwitchLog(boolean switchLog) {
		this.switchLog = switchLog;
	}

	public boolean isSendOnMetadata() {
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata) {
		this.sendOnMetadata = sendOnMetadata;
	}
	
	/**
	 * When false, item start and length are seconds and are multiplied by 1000.
	 */
	public boolean isTimesInMilliseconds() {
		return timesInMilliseconds;
	}

	public void setTimesInMilliseconds(boolean timesInMilliseconds) {
		this.timesInMilliseconds = timesInMilliseconds;
	}

	public boolean isStartLiveOnPreviousKeyFrame() {
		return startLiveOnKeyFrame;
	}
	
	public void setStartLiveOnPreviousKeyFrame(boolean startLiveOnKeyFrame)
	{
		this.startLiveOnKeyFrame = startLiveOnKeyFrame;
	}
	
	public long getStartLiveOnPreviousBufferTime()
	{
		return startLiveBufferTime;
	}
	
	public void setStartLiveOnPreviousBufferTime(long startLiveBufferTime)
	{
		this.startLiveBufferTime = startLiveBufferTime;
	}

	public int getTimeOffsetBetweenItems() {
		return timeOffset;
	}

	public void setTimeOffsetBetweenItems(int timeOffset) {
		this.timeOffset = timeOffset;
	}
}
