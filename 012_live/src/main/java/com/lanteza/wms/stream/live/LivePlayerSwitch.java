/*
 * The constructor fixes the name, old name and transition; the switch fields have package access,
 * so classes of this package update them directly, with -1 and false marking values not yet found.
 */
package com.lanteza.wms.stream.live;

/**
 * A pending switch of a live player to another stream, and how far the player has come with it:
 * the mode (-1 until known), the timecode offset and target, and the sequence numbers found.
 */
public class LivePlayerSwitch
{
	private String name = null;
	private String oldName = null;
	private int playerTransition = 0;

	int switchMode = -1;
	long switchTimecodeOffset = 0;
	long switchTimecodeTarget = -1;
	boolean switchTimecodeFound = false;
	long lastSeq = -1;
	long switchVideoKeyFrameSeq = -1;

	public LivePlayerSwitch(String name, String oldName, int playerTransition)
	{
		this.name = name;
		this.oldName = oldName;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
