/*
 * Abstracts storage as stream containers that hold stream files. It can create, list, rename and
 * delete containers, test and size files, and create or drop the whole file system under a base
 * path set by init.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrFileSystem
{
	public boolean createContainer(String streamContainer);
	public boolean createFileSystem();
	public boolean delete(String streamFile);
	public boolean delete(String streamContainer, String streamFile);
	public boolean deleteFileSystem();
	public boolean doesFileSystemExist();
	public boolean doesStreamContainerExist(String streamContainer);
	public boolean exists(String streamFile);
	public boolean exists(String streamContainer, String streamFile);
	public String getBasePath();
	public long getSize(String streamFile);
	public void init(IApplicationInstance appInstance, String storePath, String streamContainer);
	public String[] listContainerArtifacts(String streamContainer);
	public String[] listContainers();
	public boolean rename(String fromStreamContainer, String toStreamContainer);
	/**
	 * Path separator constant, a forward slash, shared by every implementation.
	 */
	public static final String separator = "/";
}
