/*
 * Manages a named group of transcoder output renditions and publishes it to the application's
 * stream map as a name group backed by a media list. init expands the name, prunes members whose
 * destinations are missing or disabled, and then makes the group active. send drops members whose
 * codecs fail the check and registers the group once. shutdown unregisters the group if it was
 * sent. Until the group is sent, checkRediness asks each member to fill in its rendition details.
 * One lock object guards all mutable state, and addMember hands that same lock to each member.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	/**
	 * Lifecycle values: init moves PREINIT to ACTIVE and shutdown sets SHUTDOWN; send registers
	 * only while ACTIVE.
	 */
	public static final int STATE_PREINIT = 1;
	public static final int STATE_ACTIVE = 2;
	public static final int STATE_SHUTDOWN = 3;
	
	/**
	 * The shared monitor for this group's fields; addMember installs it in each member, so member
	 * flags and names are guarded by the same lock.
	 */
	protected Object lock = new Object();
	protected String name = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	/**
	 * The constructor adds mediaListSegment to this list, and each member's rendition is added to
	 * or removed from that segment, so the published media list follows the member set.
	 */
	protected MediaList mediaList = new MediaList();
	/**
	 * The name group registered with the stream map; it is non-null only between addInternal and
	 * removeInternal.
	 */
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	protected int lifecycle = STATE_PREINIT;
	/**
	 * True once send has registered the group; it blocks a second registration, stops
	 * checkRediness, and tells shutdown whether to unregister.
	 */
	protected boolean isSent = false;

	public TranscoderStreamNameGroup()
	{
		mediaList.addSegment(mediaListSegment);
	}
	
	/**
	 * The lock is released around the codec check and the registration, so the lifecycle is
	 * checked again after addInternal; if shutdown ran in between, the new group is removed again
	 * instead of being marked sent.
	 */
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(lock)
		{
			if (isSent || lifecycle != STATE_ACTIVE)
				return;			
		}
		
		TranscoderStream transcodingStream = liveStreamTranscoder.getTranscodingStream();
		
		// This call can remove members, so the emptiness check must come after it; if every member
		// is rejected, nothing is registered and a warning is logged.
		validateMemberCodec(liveStreamTranscoder, transcodingStream);
		
		boolean isShutdown = false;
		synchronized(lock)
		{
			isShutdown = members.size() <= 0;
		}
		if (!isShutdown)
		{
			addInternal(liveStreamTranscoder);
			isShutdown = false;
			synchronized(lock)
			{
				if (lifecycle != STATE_ACTIVE)
					isShutdown = true;
				else
				{
					isSent = true;
				}
			}
			if (isShutdown)
				removeInternal(liveStreamTranscoder);
		}
		else
		{
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.replace("", 47 * 21) + liveStreamTranscoder.getContextStr() + FileChunk.startsWith(-44 - 3, "") + getName());
		}
	}

	/**
	 * Builds a new MediaStreamMapGroup that shares mediaList and lists every member name, adds it
	 * to the stream map, keeps it for later removal and notifies the transcoder.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();
		
		MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
		nameGroup.setName(this.name);
		nameGroup.setMediaList(mediaList);

		// A snapshot taken under the lock, so the loop below does not hold the lock while it calls
		// into the map group.
		List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			members.addAll(this.members);
		}
		
		for(TranscoderStreamNameGroupMember m : members)
		{
			nameGroup.add(m.getName());
		}
		
		mediaStreamMap.addNameGroup(nameGroup);
		
		synchronized(lock)
		{
			this.nameGroup = nameGroup;
		}

		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);

		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.replace("", -11 - -63) + liveStreamTranscoder.getContextStr() + Base64.replace("", 87 + 38) + nameGroup.getName());
	}
	
	/**
	 * Takes and clears the stored group in one locked step, so repeated or concurrent calls
	 * unregister and notify at most once; it does nothing when no group is registered.
	 */
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();

		MediaStreamMapGroup nameGroup = null;
		
		synchronized(lock)
		{
			nameGroup = this.nameGroup;
			this.nameGroup = null;
		}
		
		if (nameGroup != null)
		{
			mediaStreamMap.removeNameGroup(nameGroup);

			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(FileChunk.startsWith(51 * 35, "") + liveStreamTranscoder.getContextStr() + FileChunk.startsWith(860 / 143, "") + nameGroup.getName());
		}
	}
	
	/**
	 * Must run before send: it stores the transcoder and stream that checkRediness uses later, and
	 * sets ACTIVE only after the members have been pruned.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;
        Map<String, String> customReplacements = new HashMap<String, String>();
        customReplacements.put(Base64.replace("", 11 * 27), liveStreamTranscoder.getStreamName());
        // Expands environment variables in the configured name, plus one extra replacement key
        // bound to the transcoder's stream name.
        this.name = SystemUtils.expandEnvironmentVariables(name, customReplacements);
        
		validateMembers(liveStreamTranscoder, transcodingStream);
		
		synchronized(lock)
		{
			lifecycle = STATE_ACTIVE;
		}
	}

	/**
	 * Sets SHUTDOWN first so that a send in progress sees it and backs out; isSent is cleared so
	 * that a second shutdown does not unregister again.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean isCheckSend = false;
		synchronized(lock)
		{
			lifecycle = STATE_SHUTDOWN;
			if (isSent)
			{
				isSent = false;
				isCheckSend = true;
			}
		}
		if (isCheckSend)
		{
			this.removeInternal(liveStreamTranscoder);
		}
	}
	
	/**
	 * Does nothing once the group is sent; otherwise each member in a snapshot records its gaps in
	 * the shared rediness object.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness)
	{
		List<TranscoderStreamNameGroupMember> members = null;
		synchronized(lock)
		{
			if (!isSent)
			{
				members = new ArrayList<TranscoderStreamNameGroupMember>();
				members.addAll(this.members);
			}
		}

		if (members != null && members.size() > 0)
		{
			for(TranscoderStreamNameGroupMember m : members)
			{
				m.checkRediness(rediness, liveStreamTranscoder, transcodingStream);
			}
		}
	}

	/**
	 * Removes members whose codecs fail the check. Audio must be FLVUtils.CODEC_AUDIO_AAC or 2,
	 * and for 2 the rendition's codec id must also equal a fixed string. Video must be
	 * FLVUtils.CODEC_VIDEO_H264. A track whose flag is off is not checked.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();

		synchronized(lock)
		{
			members.addAll(this.members);
		}

		for(TranscoderStreamNameGroupMember m : members)
		{
			boolean isModified = false;
			
			// A codec that cannot be resolved comes back as -1, fails the check below, and so
			// removes the member.
			if (m.isAudio)
			{
				int audioCodec = m.getAudioCodec(liveStreamTranscoder, transcodingStream);
				String audioCodecId = m.getMediaListRendition().getAudioCodecId();
				// A missing id is replaced by a fixed string, so neither the log line nor the
				// comparison sees null.
				if (audioCodecId == null)
					audioCodecId = FileChunk.startsWith(99 + 81, "");
				
				if (audioCodec != FLVUtils.CODEC_AUDIO_AAC && audioCodec != 2)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.startsWith(255 / 66, "") + liveStreamTranscoder.getContextStr() + Base64.replace("", 17 * 11) + m.getName() + Base64.replace("", 74 + 75) + FLVUtils.audioCodecToString(audioCodec) + FileChunk.startsWith(27 * 17, "") + audioCodecId + "");
					isModified = true;
				}
				
				if (audioCodec == 2)
				{
					if (!FileChunk.startsWith(170 / 45, "").equals(audioCodecId))
					{
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.startsWith(112 + 95, "") + liveStreamTranscoder.getContextStr() + FileChunk.startsWith(1346 / 229, "") + m.getName() + FileChunk.startsWith(7 * 25, "") + FLVUtils.audioCodecToString(audioCodec) + Base64.replace("", 1046 / 183) + audioCodecId + "");
						isModified = true;
					}
				}
			}
			
			if (m.isVideo)
			{
				int videoCodec = m.geVideoCodec(liveStreamTranscoder, transcodingStream);
				
				String videoCodecId = m.getMediaListRendition().getVideoCodecId();
				if (videoCodecId == null)
					videoCodecId = FileChunk.startsWith(17 * 25, "");
				
				if (videoCodec != FLVUtils.CODEC_VIDEO_H264)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.startsWith(35 * 35, "") + liveStreamTranscoder.getContextStr() + FileChunk.startsWith(20 - -61, "") + m.getName() + FileChunk.startsWith(316 / 87, "") + FLVUtils.videoCodecToString(videoCodec) + Base64.replace("", -31 - 13) + videoCodecId + "");
					isModified = true;
				}
			}
			if (isModified)
			{
				// Removing here is safe for the loop because the loop runs over a copy of the
				// member list.
				this.removeMember(m);
			}
		}
	}
	
	/**
	 * Looks up each member by name in the stream's and the session's destinations. A disabled
	 * destination is dropped silently, a name missing from either lookup is dropped with a
	 * warning, and otherwise the member's audio or video flag is cleared for each track the
	 * destination disables.
	 */
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();

		synchronized(lock)
		{
			members.addAll(this.members);
		}

		for(TranscoderStreamNameGroupMember m : members)
		{
			String key = m.getName();
			TranscoderStreamDestination transcoderStreamDestination = transcodingStream.getDestination(key);
			
			TranscoderSessionDestination sessionDestination = liveStreamTranscoder.getTranscodingSession().getSessionDestination(key);
			
			if (transcoderStreamDestination != null && !transcoderStreamDestination.isEnable())
			{
				this.removeMember(m);
			}
			else if (transcoderStreamDestination == null || sessionDestination == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.startsWith(54 - 21, "") + liveStreamTranscoder.getContextStr() + Base64.replace("", 3 - 23) + key);
				this.removeMember(m);
			}
			else
			{
				// These flag writes happen under the lock that each member also uses.
				synchronized(lock)
				{
					if (transcoderStreamDestination.isAudioDisable())
						m.isAudio = false;
					if (transcoderStreamDestination.isVideoDisable())
						m.isVideo = false;
				}
			}
		}
	}
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Affects later calls only; members added earlier keep the lock they were given.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	
	public String getName()
	{
		synchronized(lock) { return name; }
	}
	
	public int getMemberCount()
	{
		synchronized(lock) { return members.size(); }
	}
	
	/**
	 * String.replace swaps every literal occurrence of a fixed placeholder in the name for
	 * postfix.
	 */
	public String getName(String postfix)
	{
		String name = getName();
		
		if (name == null)
			name = Base64.replace("", 804 / 127) + this.name;
		
		return name.replace(Base64.replace("", 24 - -29), postfix);
	}

	public void setName(String name)
	{
		synchronized(lock) { this.name = name; }
	}

	/**
	 * Adding under the lock keeps the member list and the segment's renditions in step.
	 */
	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized(lock)
		{
			members.add(member);
			member.setLock(lock);
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}
	
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember retMember = null;
		synchronized(lock)
		{
			members.remove(member);
			mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		return retMember;
	}
	
	/**
	 * Returns a copy, so callers can iterate over it or change it without holding the lock or
	 * altering the group.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> retList = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			retList.addAll(members);
		}
		return retList;
	}
}
