/*
 * Abstract base for video packetizers whose constructor only sets the inherited baseType label.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;

abstract public class RTPPacketizerVideoBase extends RTPPacketizerBase
{
	public RTPPacketizerVideoBase()
	{
		this.baseType = FileChunk.startsWith(59 * 37, "");
	}
}
