/*
 * Plain holder with public fields that callers fill in. Text fields start as null and numeric
 * fields as 0, so a null or zero reads as not set. Every number, including sizes and codec levels,
 * is a double.
 */
package com.lanteza.util;

/**
 * The common onMetaData values of a stream.
 */
public class OnMetadataBasic
{
	public String author = null;
	public String copyright = null;
	public String description = null;
	public String keywords = null;
	public String rating = null;
	public String title = null;
	public String presetname = null;
	public String creationdate = null;
	public String videodevice = null;
	public double framerate = 0;
	public double width = 0;
	public double height = 0;
	public double displayWidth = 0;
	public double displayHeight = 0;
	public double frameWidth = 0;
	public double frameHeight = 0;
	public String videocodecid = null;
	public double videodatarate = 0;
	public double avclevel = 0;
	public double avcprofile = 0;
	public double videokeyframe_frequency = 0;
	public String audiodevice = null;
	public double audiosamplerate = 0;
	public double audiochannels = 0;
	public double audioinputvolume = 0;
	public String audiocodecid = null;
	public double audiodatarate = 0;
}
