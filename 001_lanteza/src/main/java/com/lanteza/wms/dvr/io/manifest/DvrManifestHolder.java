/*
 * Manifest properties tagged with the version string given at construction.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.WMSProperties;

/**
 * The properties of a stream store's main manifest (record/play/encryption flags, chunk group duration, times),
 * under the version the manifest names.
 */
public class DvrManifestHolder extends WMSProperties
{
	/**
	 * Stays null until the constructor assigns the given version.
	 */
	private String version = null;

	public DvrManifestHolder(String version)
	{
		this.version = version;
	}
}
