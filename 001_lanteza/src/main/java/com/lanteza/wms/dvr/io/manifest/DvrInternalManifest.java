/*
 * A manifest with no owning store, ready to use as soon as it is built.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;

/**
 * A manifest held in memory only, with no store behind it: one read back from the file system or received from a repeater origin.
 */
public class DvrInternalManifest extends DvrManifestBase
{
	public DvrInternalManifest()
	{
		// Both base arguments are null, and initialize runs right away.
		super(null, null);
		initialize();
	}
}
