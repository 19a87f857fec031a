/*
 * Keeps atom start offsets on a stack, so each close pairs with the most recent open.
 */
package com.lanteza.wms.media.mp4.fragment;

import java.util.Stack;

/**
 * Start offsets of the atoms an MP4FragmentWriter has opened and not yet closed
 */
public class MP4FragmentWriterContext
{
	private Stack<Integer> startLocs = new Stack<Integer>();

	public void pushStartLoc(int loc)
	{
		startLocs.push(new Integer(loc));
	}

	/**
	 * Popping an empty stack throws EmptyStackException, so every pop needs an earlier push.
	 */
	public int popStartLoc()
	{
		return startLocs.pop().intValue();
	}
}
