/*
 * Loads a stream manager's archived recordings from a configured storage directory, using a file
 * system class given by name.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager manager);
	public void loadArchivedRecordings();
	public void setDvrStorageDirectory(String dvrStorageDirectory);
	public String getDvrStorageDirectory();
	public void setFileSystemClass(String fileSystemClass);
	public String getFileSystemClass();
}
