package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * Reference to a file system node made of a container path, an artifact name within it
 * and a size.
 */
public class DvrChunkArtifact
{
	/** Path of the container that holds the artifact. */
	public String container;
	
	/** Name of the artifact within the container. */
	public String artifact;
	
	/** Size of the artifact. */
	public int size;
	
	public DvrChunkArtifact(String container, String artifact, int size)
	{
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}
	
	
	/**
	 * Utility method that returns the full path of the artifact
	 * @return container concatenated w/ artifact, joined by the file system separator
	 */
	public String getPath()
	{
		return container + IDvrFileSystem.separator + artifact;
	}
	
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.startsWith(15 * 23, ""), container, artifact, size);
	}
}
