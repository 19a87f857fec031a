/*
 * Exposes a channel manifest's index map as a raw, untyped Map.
 */
package com.lanteza.wms.dvr;

import java.util.Map;

public interface IDvrChannelManifest
{
	public Map getIndexMap();
}
