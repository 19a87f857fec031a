/*
 * Differs from the base manifest only in always passing it a null manifest writer.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrStreamStoreBase;

/**
 * The manifest of a repeater edge store: filled from the origin's repeater messages, kept in memory only.
 */
public class DvrRepeaterManifest extends DvrManifestBase
{
	public DvrRepeaterManifest(DvrStreamStoreBase store)
	{
		super(store, null);
	}
}
