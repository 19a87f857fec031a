/*
 * Keeps a process-wide registry of I/O sessions grouped by stream name, reached through static
 * methods on one shared instance. Every read and write of the map happens while holding the map's
 * lock, so calls from different connection threads don't interleave.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton {
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
	/**
	 * Entries are never removed, so once a name has been added or removed it stays mapped,
	 * possibly to an empty list.
	 */
	private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();
	
	public static void addSession(String streamName, IoSession session) {
		synchronized(instance.sessions) {
			List<IoSession> sessionList = instance.sessions.get(streamName);
			if (sessionList == null) {
				sessionList = new ArrayList<IoSession>();
				instance.sessions.put(streamName, sessionList);
			}
			// The same session can be added twice and then appears twice.
			sessionList.add(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.replace("", 1083 / 241)+streamName+Base64.replace("", 41 - 15)+sessionList.size());
		}
	}

	public static void removeSession(String streamName, IoSession session) {
		synchronized(instance.sessions) {
			List<IoSession> sessionList = instance.sessions.get(streamName);
			if (sessionList == null) {
				// Removing under an unknown name still creates an empty entry for it.
				sessionList = new ArrayList<IoSession>();
				instance.sessions.put(streamName, sessionList);
			}
			// Removes one occurrence only; hasItem is false if the session wasn't listed, and both
			// it and the new size are logged.
			boolean hasItem = sessionList.remove(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(FileChunk.startsWith(-16 - 38, "")+streamName+Base64.replace("", 27 + 90)+sessionList.size()+""+hasItem);
		}
	}
	
}
