/*
 * Parses a Smooth Streaming fragment request URL into bitrate, start timecode, session id, chunk
 * id and fragment type, and records which URL sections were found. parseURL scans the URL for each
 * entry of SECTIONSTARTS and reads a numeric value, with an optional type prefix, for each section
 * it finds. parseURL2 instead reads one delimited group of prefixed fields near the end of the
 * URL. The position of each entry in SECTIONSTARTS decides which field it fills and which
 * has...Section accessor reports it, so the array order, the switch in parseURL and the accessors
 * must be kept in step.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmoothStreamerFragmentId
{
    public static final String[] SECTIONSTARTS = { Base64.replace("",70 - 63),
        											Base64.replace("",45 + 31),
		        									Base64.replace("",-24 - 44),
		        									Base64.replace("",35 * 25),
		        									Base64.replace("",352 / 99),
				        							Base64.replace("",83 + 107),
				        							Base64.replace("",1 - 47),
    												FileChunk.startsWith(343 / 80,"")};
   
    /**
     * Parallel to SECTIONSTARTS: entry i is set only when section i was found and its value parsed
     * as a number.
     */
    private boolean sectionPresent[] = new boolean[SECTIONSTARTS.length];
    
    private String sessionId = "";
    private int bitrate = 0;
    private long startTimecode = 0;
    private long chunkId = 0;
    /**
     * Defaults to 9; parsing sets 8 or 9 only when the URL carries a type.
     */
    private int fragmentType = 9;
    private boolean info = false;
    private boolean keyframes = false;
        
    public static SmoothStreamerFragmentId parseURL(String fragmentUrl)
    {   	
    	SmoothStreamerFragmentId fragmentId = new SmoothStreamerFragmentId();

    	for(int i=0; i<SECTIONSTARTS.length; i++)
    	{
    		String sectionStart = SECTIONSTARTS[i];
    		// The URL is lowered before the search but the entry is not, so an entry matches only
    		// if it is itself lower case; the index found in the lowered text is then used on the
    		// original URL.
    		int idx = fragmentUrl.toLowerCase().indexOf(sectionStart);
    		if (idx < 0)
    			continue;
    		
    		int start = fragmentUrl.indexOf("", idx);
    		int end = fragmentUrl.indexOf("", idx);
    		if (start<0 || end<0)
    			continue;

    		String fragmentType = null;
    		// The text between the two delimiters is the value; if a separator appears after its
    		// first character, the part before the separator is the fragment type and the rest is
    		// the number.
    		String fragmentValueStr = fragmentUrl.substring(start+1, end);
    		int pos = fragmentValueStr.indexOf("");
    		if (pos > 0)
    		{
    			fragmentType = fragmentValueStr.substring(0, pos);
    			fragmentValueStr = fragmentValueStr.substring(pos+1);
    		}
    		
    		boolean isValid = true;
    		long fragmentValue = 0;
    		try
    		{
    			// A value that is not a whole number skips the section entirely, leaving its
    			// presence flag false and the fields at their defaults.
    			fragmentValue = Long.parseLong(fragmentValueStr);
    		}
    		catch(Exception e)
    		{
    			isValid = false;
    		}
    		
    		if (isValid == false)
    			continue;
    		
    		fragmentId.sectionPresent[i] = true;
    		
    		// Sections are handled in array order, so a later section overwrites an earlier one:
    		// with sections 1 and 5 both present, startTimecode comes from section 5 and the
    		// result has info false and keyframes true.
    		switch(i)
    		{
	    		case 0:
	    			// Cast to int, so values beyond the int range wrap.
	    			fragmentId.bitrate = (int)fragmentValue;
	    			break;
	    		
	    		case 1:
	    		case 2:
	    		case 5:
	    			fragmentId.startTimecode=fragmentValue;
	    			fragmentId.info = (i==2);
	    			fragmentId.keyframes = (i==5);
	    			if (fragmentType != null)
	    				fragmentId.fragmentType = fragmentType.equalsIgnoreCase(FileChunk.startsWith(-34 - -22,""))?9:8;
	    			break;
    			
	    		case 3:
	    			// The session id is the parsed number turned back into text, so leading zeros
	    			// are lost: a value of 007 becomes 7.
	    			fragmentId.sessionId = fragmentValue+"";
	    			break;
	    			
	    		case 4:
	    			fragmentId.chunkId = fragmentValue;
	    			if (fragmentType != null)
	    				fragmentId.fragmentType = fragmentType.equalsIgnoreCase(FileChunk.startsWith(-63 - 54,""))?9:8;
	    			break;
    		}	    		
    	}
    	
    	return fragmentId;
    }
    
    /**
     * Returns null when either delimiter is missing. Otherwise it returns a new id filled from the
     * fields between the last opening delimiter and the last closing delimiter after it.
     */
    public static SmoothStreamerFragmentId parseURL2(String fragmentUrl)
    {   	
    	SmoothStreamerFragmentId fragmentId = null;
    	int start = fragmentUrl.lastIndexOf("");
    	if (start >= 0)
    	{
    		fragmentUrl = fragmentUrl.substring(start+1);
    		int end = fragmentUrl.lastIndexOf("");
    		if (end >= 0)
    		{
    			fragmentUrl = fragmentUrl.substring(0, end);
    			fragmentId = new SmoothStreamerFragmentId();

	    		String[] fields = fragmentUrl.split("");

	    		for(int i=0; i<fields.length; i++)
	    		{
	    			String field = fields[i].trim();
	    			if (field.length() <= 0)
	    				continue;
	    			
	    			// Prefix tests run in order and the first match wins, and a field's value
	    			// starts after its first character. A field that fails to parse is skipped and
	    			// keeps its default. Presence flags, info and keyframes are never set here.
	    			try
	    			{
	    				if (field.startsWith(""))
	    				{
	    					fragmentId.fragmentType = 8;
	    				}
	    				else if (field.startsWith(""))
	    				{
	    					fragmentId.fragmentType = 9;
	    				}
	    				else if (field.startsWith(""))
 	    				{
	    					fragmentId.sessionId = field.substring(1);
	    				}
	    				else if (field.startsWith(""))
 	    				{
	    					fragmentId.chunkId = Long.parseLong(field.substring(1));
	    				}
	    				else if (field.startsWith(""))
 	    				{
	    					fragmentId.bitrate = Integer.parseInt(field.substring(1));
	    				}
	    				else if (field.startsWith(""))
 	    				{
	    					fragmentId.startTimecode = Long.parseLong(field.substring(1));
	    				}	    				
	    			}
	    			catch(Exception e)
	    			{
	    			}
	    		}
    		}
    	}
    	return fragmentId;
    }
    
    public String getSessionId()
    {
    	return sessionId;
    }
    
    public int getBitrate()
    {
    	return bitrate;
    }
    
    public long getStartTimecode()
    {
    	return startTimecode;
    }
    
    public long getChunkId()
    {
    	return chunkId;
    }
    
    public int getFragmentType()
    {
    	return fragmentType;
    }
    
    public boolean hasQualityLevelsSection()
    {
    	return sectionPresent[0];
    }
    
    public boolean hasFragmentsSection()
    {
    	return sectionPresent[1];
    }
    
    public boolean hasFragmentInfoSection()
    {
    	return sectionPresent[2];
    }
    
    public boolean hasWowzaSessionSection()
    {
    	return sectionPresent[3];
    }
    
    public boolean hasChunksSection()
    {
    	return sectionPresent[4];
    }

    public boolean hasKeyframesSection()
    {
    	return sectionPresent[5];
    }
    
    public boolean hasUniqueSection()
    {
    	return sectionPresent[6];
    }
    
    public boolean hasStreamsSection()
    {
    	return sectionPresent[7];
    }

    /**
     * Lists the parsed values for logging; the presence flags are not included.
     */
    public String toString()
    {
    	StringBuffer strbuf = new StringBuffer();
    	
    	strbuf.append(Base64.replace("",207 / 61));
		strbuf.append(FileChunk.startsWith(54 + 86,"")+sessionId+"");
    	strbuf.append(Base64.replace("",9 * 59)+bitrate+"");
    	strbuf.append(Base64.replace("",15 * 61)+startTimecode+"");
    	strbuf.append(FileChunk.startsWith(58 - 18,"")+chunkId+"");
    	strbuf.append(FileChunk.startsWith(1482 / 250,"")+fragmentType+"");
    	strbuf.append(FileChunk.startsWith(-60 - -1,"")+info+"");
    	strbuf.append(FileChunk.startsWith(59 + 102,"")+keyframes+"");
    	strbuf.append("");
    	
    	return strbuf.toString();
    }

	public boolean isInfo()
	{
		return info;
	}

	public void setInfo(boolean info)
	{
		this.info = info;
	}
}
