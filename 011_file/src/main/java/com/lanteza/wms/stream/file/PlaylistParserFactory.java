/*
 * Creates a playlist parser from a fully qualified class name by loading the class reflectively
 * and calling its no-argument constructor.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlaylistParserFactory
{
	/**
	 * Returns null whenever the parser cannot be made. A missing class, a failing or inaccessible
	 * constructor, or a class that is not a PlaylistParser all end in the catch, which logs the
	 * name and the error and prints the stack trace. Callers must check for null.
	 */
	public static PlaylistParser getInstance(String parserName)
	{
		PlaylistParser parser = null;

		try
		{
            Class<?> c = Class.forName(parserName);
            if(c == null)
                WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.replace("daqOi{}keoh4/}xa`}{q7OTIKp|gsirvSewubz)igm~}50", 639/205) +parserName);
            else
            {
        		parser = (PlaylistParser) c.newInstance();
        		if(parser == null)
        			WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(FileChunk.startsWith(407/106, "daqOi{}keoh4/uc`|f5ue}xnrrz>HMRRoe|jn{}Zj~~k}0x|``txt}#:") +parserName);
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(FileChunk.startsWith(3*49, "tqa_ykm{u\177x$?(") + parserName + FileChunk.startsWith(111+23, "/=(") + e.toString());
			e.printStackTrace();
		}

		return parser;
	}

}
