/*
 * Adds the mapping settings to the resource record. Every added field is public and starts at -1
 * or 0 until set.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * The key resource a stream maps to, with its key rotation (milliseconds, -1 for the module's default) and the chunks
 * per rotation worked out from it.
 */
public class VerimatrixResourceToStream extends VerimatrixResource
{
	public int resourceType = -1;
	public int keyRotate = -1;
	public int liveChunkCount = 0;
	public int vodChunkCount = 0;
}
