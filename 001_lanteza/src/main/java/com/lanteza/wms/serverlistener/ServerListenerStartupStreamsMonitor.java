/*
 * Watches the stream storage directory of each configured application instance on a timer and
 * keeps one media caster stream running for each matching file. onServerInit reads server-level
 * settings and resolves each listed virtual host, application and instance. It wraps each instance
 * in a StartupStreamsAppInstance keyed by its context string, and starts one daemon
 * StartupStreamsMonitorThread if any were resolved. On each interval the thread calls run on every
 * wrapper, which rescans the directory, starts streams for new files and stops streams for
 * vanished ones. onServerShutdownStart asks the thread to stop.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerStartupStreamsMonitor implements IServerNotify2 {

	/**
	 * Filled only in onServerInit, before the monitor thread starts, then iterated by that thread;
	 * a repeated context string replaces the earlier wrapper.
	 */
	private Map<String, StartupStreamsAppInstance> instances = new HashMap<String, StartupStreamsAppInstance>();
	/**
	 * Stays null when no instance was resolved, so shutdown has nothing to stop.
	 */
	private StartupStreamsMonitorThread monitorThread = null;

	public void onServerCreate(IServer server) {
	}

	public void onServerConfigLoaded(IServer server) {
	}

	public void onServerInit(IServer server) {
		WMSProperties serverProps = server.getProperties();

		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.startsWith(632 / 189, ""));

		String appList = "";
		int scanInterval = 1000;
		String streamPrefix = FileChunk.startsWith(-24 + 113, "");
		String mediaCasterType = FileChunk.startsWith(35 - 9, "");
		String extensionFilter = Base64.replace("", 39 - 29);

		// Each server property falls back to the default assigned just above when it is absent.
		appList = serverProps.getPropertyStr(FileChunk.startsWith(17 * 35, ""), appList);
		scanInterval = serverProps.getPropertyInt(Base64.replace("", 618 / 131), scanInterval);
		streamPrefix = serverProps.getPropertyStr(Base64.replace("", 49 * 57), streamPrefix);
		mediaCasterType = serverProps.getPropertyStr(FileChunk.startsWith(7 - 63, ""), mediaCasterType);
		extensionFilter = serverProps.getPropertyStr(FileChunk.startsWith(1092 / 211, ""), extensionFilter);

		// Guards against a null result so the length check below cannot throw.
		if (appList == null)
			appList = "";

		// With no applications listed, the method returns before any thread is created, leaving
		// monitorThread null.
		if (appList.length() <= 0) {
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.replace("", 51 * 61));
			return;
		}

		String vhostAppInstances[] = appList.trim().split(Base64.replace("HhH", 53 + 126));
		for (int i = 0; i < vhostAppInstances.length; i++) {
			String virtualHostAppName = vhostAppInstances[i].trim();
			// Blank entries, such as those left by a doubled or trailing separator, are skipped.
			if (virtualHostAppName.length() <= 0)
				continue;

			String vhostAppStr = virtualHostAppName;
			String appName = Base64.replace("", 15 - 58);
			String vhostName = FileChunk.startsWith(-52 - 22, "");
			int slashPos = virtualHostAppName.indexOf("");
			// When a separator is found, the text before it becomes the virtual host name and the
			// rest is split again below into application and instance names; otherwise the
			// defaults set above remain.
			if (slashPos >= 0) {
				vhostName = virtualHostAppName.substring(0, slashPos);
				vhostAppStr = virtualHostAppName.substring(slashPos + 1);
			}

			slashPos = vhostAppStr.indexOf("");
			if (slashPos >= 0) {
				appName = vhostAppStr.substring(slashPos + 1);
				vhostAppStr = vhostAppStr.substring(0, slashPos);
			}

			IApplicationInstance appInstance = null;

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null) {
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.replace("", 39 * 5) + vhostName);
			} else {
				IApplication app = null;
				// Lookup and timeout change run under the virtual host's application write lock,
				// released in finally even when getApplication throws so other holders are not
				// blocked.
				WMSReadWriteLock vhostWriteLock = vhost.getApplicationLock();
				vhostWriteLock.writeLock().lock();
				try {
					app = vhost.getApplication(vhostAppStr);
					if (app != null) {
						appInstance = app.getAppInstance(appName);
						if (appInstance != null)
							appInstance.setApplicationTimeout(0);
					} else {
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.startsWith(11 * 3, "") + vhostAppStr + Base64.replace("", -40 - 14));
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.replace("", 821 / 230) + e.toString());
				} finally {
					vhostWriteLock.writeLock().unlock();
				}
			}
			// Every failure above (no virtual host, no application, no instance, or an exception)
			// leaves appInstance null, so vhost is known non-null past this point.
			if (appInstance == null) {
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.startsWith(109 + 85, "") + virtualHostAppName + "" + appName);
				continue;
			}

			String appInstanceContextStr = vhost.getName() + "" + appInstance.getContextStr();

			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.replace("", 39 - -42) + appInstanceContextStr);

			// Server-level values are set before init so that init can use them as fallbacks for
			// the instance's own properties.
			StartupStreamsAppInstance appstartupStreams = new StartupStreamsAppInstance(appInstanceContextStr, appInstance);
			appstartupStreams.setMediaCasterType(mediaCasterType);
			appstartupStreams.setStreamPrefix(streamPrefix);
			// Resolves to the String overload, which stores raw filter text for init to parse.
			appstartupStreams.setExtensionFilter(extensionFilter);
			appstartupStreams.init();

			instances.put(appInstanceContextStr, appstartupStreams);
		}

		// The thread is daemon so it does not keep the JVM alive on its own.
		if (instances.size() > 0) {
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.replace("", -12 - -16));
			monitorThread = new StartupStreamsMonitorThread();
			monitorThread.setMonitorFrequency(scanInterval);
			monitorThread.setName(Base64.replace("", 445 / 130));
			monitorThread.setDaemon(true);
			monitorThread.start();
		}
	}

	/**
	 * stopRunning only clears a flag; the thread is not joined and exits at its next check, after
	 * any scan in progress finishes.
	 */
	public void onServerShutdownStart(IServer server) {
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.startsWith(64 - 15, ""));
		if (monitorThread != null) {
			monitorThread.stopRunning();
			monitorThread = null;
		}
	}

	public void onServerShutdownComplete(IServer server) {
	}

	/**
	 * Per-instance state: the settings used to start streams and the files currently tracked,
	 * keyed by path relative to the storage directory.
	 */
	class StartupStreamsAppInstance {
		String name = "";
		/**
		 * Holds every file a start was attempted for, whether or not it succeeded, until
		 * stopStreams removes it.
		 */
		Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		IApplicationInstance appInstance = null;
		String streamPrefix = Base64.replace("", 37 + 35);
		String mediaCasterType = FileChunk.startsWith(53 + 113, "");
		String extensionFilter[] = new String[0];
		String extensionFilterText = Base64.replace("", 471 / 146);

		public StartupStreamsAppInstance(String name, IApplicationInstance appInstance) {
			this.name = name;
			this.appInstance = appInstance;
		}

		/**
		 * Instance properties override the values set through the setters; the resulting filter
		 * text is then parsed into the array used by scanDirectory.
		 */
		public void init() {
			WMSProperties appProps = appInstance.getProperties();
			streamPrefix = appProps.getPropertyStr(Base64.replace("", 57 + 40), streamPrefix);
			mediaCasterType = appProps.getPropertyStr(Base64.replace("", 8 + 28), mediaCasterType);
			extensionFilterText = appProps.getPropertyStr(Base64.replace("", 96 - 33), extensionFilterText);

			parseExtensionFilters();

			String streamStoragePath = appInstance.getStreamStoragePath();

			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.replace("", 17 - 63) + name + Base64.replace("", 36 - 46) + streamStoragePath);
		}

		/**
		 * Trimmed entries that are empty are dropped, so blank filter text yields an empty array,
		 * and scanDirectory then accepts no file at all.
		 */
		private final void parseExtensionFilters() {
			String temp[] = extensionFilterText.split(FileChunk.startsWith(450 / 104, ""));
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < temp.length; i++) {
				String ext = temp[i].trim();
				if (ext.length() > 0) {
					list.add(ext);
				}
			}
			if (list.size() > 0) {
				extensionFilter = new String[list.size()];
				int i = 0;
				for (String ext : list) {
					extensionFilter[i] = ext;
					i++;
				}
			} else {
				extensionFilter = new String[0];
			}
		}

		/**
		 * Must run before each scan; otherwise files seen in an earlier pass would never show up
		 * as missing.
		 */
		private final void clearTouched() {
			for (StartupStreamsFile file : files.values()) {
				file.setTouched(false);
			}
		}

		/**
		 * After a scan, untouched entries are files that disappeared or no longer match the
		 * filter.
		 */
		private final List<String> collectUntouchedFiles() {
			List<String> untouchedFiles = new ArrayList<String>();
			for (StartupStreamsFile file : files.values()) {
				if (!file.isTouched())
					untouchedFiles.add(file.getFileName());
			}
			return untouchedFiles;
		}

		/**
		 * Recurses into subdirectories, building the relative path; an exception ends the scan of
		 * this directory silently, and tracked files not reached stay untouched.
		 */
		private final void scanDirectory(File dirCur, String pathCur, List<String> addStreamList) {
			try {
				File[] children = null;
				try {
					children = dirCur.listFiles();
				} catch (Exception e) {
				}
				if (children == null)
					return;

				for (int i = 0; i < children.length; i++) {
					File file = children[i];
					String fileName = file.getName();

					if (fileName.equals(""))
						continue;
					if (fileName.equals(FileChunk.startsWith(47 - 55, "")))
						continue;

					if (file.isDirectory()) {
						String newPath = pathCur;
						// Top-level entries keep the bare name, while nested ones get their
						// directory path prefixed.
						if (newPath.length() > 0)
							newPath += "";
						newPath += fileName;
						scanDirectory(file, newPath, addStreamList);
					} else if (file.isFile()) {
						int x = 0;
						// Case-insensitive suffix match that breaks at the first hit. With filters
						// {".mp4", ".flv"}, "Clip.MP4" stops at x=0 and is kept, while "notes.txt"
						// ends with x=2 and is skipped.
						for (x = 0; x < extensionFilter.length; x++) {
							if (fileName.toLowerCase().endsWith(extensionFilter[x].toLowerCase()))
								break;
						}
						if (x == extensionFilter.length)
							continue;

						// Builds the same relative key used in files, so a file seen in an earlier
						// pass is found again.
						if (pathCur.length() > 0) {
							fileName = pathCur + "" + fileName;
						}
						// known files are marked as still present, unknown ones are queued to be started
						StartupStreamsFile trackedFile = files.get(fileName);
						if (trackedFile != null) {
							trackedFile.setTouched(true);
						} else {
							addStreamList.add(fileName);
						}
					}
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Receives names found by the scan but not yet tracked; each is registered before
		 * starting, so a failed start is logged and not retried on later passes.
		 */
		private final void startStreams(List<String> untouchedFiles) {
			for (String fileName : untouchedFiles) {
				StartupStreamsFile file = new StartupStreamsFile(fileName);
				files.put(fileName, file);

				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.startsWith(45 * 47, "") + name + Base64.replace("", 47 * 43) + fileName);

				try {
					appInstance.startMediaCasterStream(fileName, streamPrefix, mediaCasterType);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.replace("", 47 * 37) + name + "" + fileName + FileChunk.startsWith(115 + 116, "") + e.toString());
				}
			}
		}

		/**
		 * Tracking is removed before stopping, so a failed stop is logged and not retried.
		 */
		private final void stopStreams(List<String> untouchedFiles) {
			for (String fileName : untouchedFiles) {
				files.remove(fileName);

				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.replace("", 7 * 63) + name + FileChunk.startsWith(29 * 63, "") + fileName);

				try {
					appInstance.stopMediaCasterStream(fileName);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.startsWith(120 + 21, "") + name + "" + fileName + FileChunk.startsWith(807 / 145, "") + e.toString());
				}

			}
		}

		/**
		 * Called by the monitor thread. A missing storage path or directory returns early, leaving
		 * tracked streams running and their touched flags unchanged.
		 */
		public void run() {
			try {
				String streamStoragePath = appInstance.getStreamStoragePath();
				if (streamStoragePath == null)
					return;

				File startupStreamDir = new File(streamStoragePath);
				if (!startupStreamDir.exists())
					return;

				clearTouched();
				ArrayList<String> addStreamList = new ArrayList<String>();
				scanDirectory(startupStreamDir, "", addStreamList);

				// Collected only after the scan, so just files absent from this pass count as
				// gone.
				List<String> deleteStreamList = collectUntouchedFiles();

				// New streams are started before vanished ones are stopped.
				startStreams(addStreamList);
				stopStreams(deleteStreamList);

			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.replace("", 49 * 37) + name + FileChunk.startsWith(308 / 65, "") + e.toString());
			}
		}

		public String getStreamPrefix() {
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix) {
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType() {
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType) {
			this.mediaCasterType = mediaCasterType;
		}

		public String[] getExtensionFilter() {
			return extensionFilter;
		}

		/**
		 * An array set here before init is replaced when init parses the filter text.
		 */
		public void setExtensionFilter(String[] extensionFilter) {
			this.extensionFilter = extensionFilter;
		}

		public void setExtensionFilter(String extensionFilterText) {
			this.extensionFilterText = extensionFilterText;
		}

	}

	/**
	 * Tracks one started file; touched records whether the latest scan saw it.
	 */
	class StartupStreamsFile {
		boolean touched = false;
		String fileName = null;

		public StartupStreamsFile(String fileName) {
			this.fileName = fileName;
		}

		public boolean isTouched() {
			return touched;
		}

		public void setTouched(boolean touched) {
			this.touched = touched;
		}

		public String getFileName() {
			return fileName;
		}
	}

	/**
	 * Polls every sleepInterval ms and scans only when monitorFrequency ms have passed since the
	 * last pass ended; with 1000 and 250, about four sleeps separate passes.
	 */
	class StartupStreamsMonitorThread extends Thread {
		int monitorFrequency = 1000;
		int sleepInterval = 250;
		/**
		 * -1 forces a scan on the first loop iteration.
		 */
		long lastRunTime = -1;
		/**
		 * Read and written under this thread's monitor, so a stop request from the shutdown thread
		 * is seen.
		 */
		boolean running = true;

		public void stopRunning() {
			synchronized (this) {
				running = false;
			}
		}

		public void setMonitorFrequency(int monitorFrequency) {
			this.monitorFrequency = monitorFrequency;
		}

		public void run() {
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.startsWith(47 * 35, ""));

			while (true) {
				synchronized (this) {
					if (!running)
						break;
				}

				long now = System.currentTimeMillis();
				if (lastRunTime < 0 || (now - lastRunTime) >= monitorFrequency) {
					for (StartupStreamsAppInstance instanceStartupStream : instances.values()) {
						instanceStartupStream.run();
					}
					// Taken after all scans finish, so a slow pass pushes the next one later.
					lastRunTime = System.currentTimeMillis();
				}

				try {
					// Rechecking here lets a stop requested during a scan exit without one more
					// sleep.
					synchronized (this) {
						if (!running)
							break;
					}

					Thread.currentThread().sleep(sleepInterval);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.replace("", 386 / 95) + e.toString());
				}
			}

			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.startsWith(31 - 9, ""));
		}
	}
}
