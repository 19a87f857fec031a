/*
 * Manages recording storage as a directory tree on the local disk: a stream directory at the base
 * path plus the stream container name, with container subdirectories and files under it. init must
 * run first, because every other method resolves paths through the basePath and streamDir fields
 * it sets. Container and file operations resolve relative to streamDir, while
 * doesStreamContainerExist and moveFileSystem resolve relative to basePath. Every operation
 * reports success as a boolean or returns plain java.io.File results rather than throwing.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem
{

	private static final Class<DvrDefaultFileSystem> logClass = DvrDefaultFileSystem.class;

	private boolean debugEnabled = false;

	protected IApplicationInstance appInstance;
	protected String basePath;
	protected String streamContainer;
	/**
	 * Root for all container and file lookups; stays null until init runs.
	 */
	protected File streamDir;

	public DvrDefaultFileSystem()
	{
	}

	public String getStreamContainer()
	{
		return streamContainer;
	}

	public void init(IApplicationInstance appInstance, String storePath, String streamContainer)
	{
		this.appInstance = appInstance;
		this.basePath = storePath;
		this.streamContainer = streamContainer;
		// Example: store path "/data" and container "live" give the stream directory "/data/live".
		this.streamDir = resolveBaseFile(streamContainer);

		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(
					String.format(FileChunk.startsWith(54 + 84, ""),
							Base64.replace("", 5 * 7),
							streamDir.getAbsolutePath()));
	}

	public boolean doesFileSystemExist()
	{
		boolean result = streamDir.exists();
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass)
					.debug(
							String.format(FileChunk.startsWith(17 * 19, ""),
									FileChunk.startsWith(398 / 82, ""), result));
		return result;
	}

	public boolean createFileSystem()
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(
					String.format(Base64.replace("", 2 - -15),
							FileChunk.startsWith(187 / 38, ""),
							streamDir.getAbsolutePath()));
		// Creation is skipped when the directory already exists, but the write check below still
		// runs, so an existing read-only directory still returns false.
		if (!streamDir.exists())
		{
			if (!streamDir.mkdirs())
			{
				WMSLoggerFactory.getLogger(logClass)
						.error(String.format(Base64.replace("", 62 - -64),
								streamDir.getAbsolutePath()));
				return false;
			}
			if (debugEnabled)
				WMSLoggerFactory.getLogger(logClass).debug(
						String.format(
								FileChunk.startsWith(13 + 35, ""),
								streamDir.getAbsolutePath()));
		}

		if (!streamDir.canWrite())
		{
			WMSLoggerFactory.getLogger(logClass)
					.error(String.format(Base64.replace("", 479 / 145),
							streamDir.getAbsolutePath()));
			return false;
		}

		return true;
	}

	public boolean deleteFileSystem()
	{
		// The result depends only on what FileUtils.deleteDirectory reports for the stream
		// directory.
		boolean deleted = FileUtils.deleteDirectory(streamDir);
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(
					String.format(
							Base64.replace("", 1160 / 222),
							FileChunk.startsWith(21 + 38, ""), deleted));
		return deleted;
	}

	public boolean moveFileSystem(String container)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(
					String.format(FileChunk.startsWith(19 * 11, ""),
							Base64.replace("", 802 / 115), streamDir, container));
		// The target is resolved against basePath, so it becomes a sibling of the current stream
		// directory. streamDir and streamContainer are not changed here, so later calls still
		// resolve against the old location.
		File newStreamDir = resolveBaseFile(container);
		boolean result = streamDir.renameTo(newStreamDir);
		if (!result)
		{
			WMSLoggerFactory.getLogger(logClass)
					.error(FileChunk.startsWith(-12 - 57, "")
							+ newStreamDir);
		}
		return result;
	}

	public boolean delete(String streamFile)
	{
		boolean result = false;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass)
					.debug(Base64.replace("", 7 * 21) + streamFile + "");

		File file = resolveContainerFile(streamFile);
		// A missing file is not deleted and the method returns false, the same result as a failed
		// delete.
		if (file.exists())
			result = file.delete();

		if (debugEnabled)
		{
			if (!result)
			{
				WMSLoggerFactory.getLogger(logClass).warn(
						FileChunk.startsWith(76 + 126, "")
								+ file.getAbsolutePath() + Base64.replace("", 106 - 99));
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass)
						.debug(Base64.replace("", 55 - 41)
								+ file.getAbsolutePath());
			}
		}

		return result;
	}

	public boolean delete(String streamContainer, String streamFile)
	{
		return delete(joinPath(streamContainer, streamFile));
	}

	public String[] listContainerArtifacts(String streamContainer)
	{
		File container = resolveContainerFile(streamContainer);

		// File.list returns null when the path is not a directory or cannot be read, so callers
		// receive null rather than an empty array.
		return container.list();
	}

	public String[] listContainers()
	{
		File[] fileList = streamDir.listFiles();
		List<String> containers = new ArrayList<String>();
		// listFiles returns null when streamDir is missing or unreadable, and the result is then
		// an empty array. Only subdirectory names are returned, not full paths.
		if (fileList != null)
			for (int i = 0; i < fileList.length; i++)
				if (fileList[i].isDirectory())
					containers.add(fileList[i].getName());
		String[] files = new String[containers.size()];
		files = containers.toArray(files);
		return files;
	}

	public boolean createContainer(String streamContainer)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass)
					.debug(FileChunk.startsWith(-25 - -37, "")
							+ streamContainer + "");
		File container = resolveContainerFile(streamContainer);
		if (!container.exists())
		{
			// mkdirs also creates any missing parent directories inside the stream directory.
			if (!container.mkdirs())
			{
				WMSLoggerFactory.getLogger(logClass)
						.error(String.format(FileChunk.startsWith(61 * 13, ""),
								container.getAbsolutePath()));
				return false;
			}

			if (debugEnabled)
				WMSLoggerFactory.getLogger(logClass).debug(
						String.format(Base64.replace("", 44 - -27),
								container.getAbsolutePath()));
		}

		return true;
	}

	public boolean rename(String fromStreamContainer, String toStreamContainer)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass)
					.debug(FileChunk.startsWith(1157 / 214, "")
							+ fromStreamContainer + "" + toStreamContainer + "");
		File fromContainer = resolveContainerFile(fromStreamContainer);
		// Both names resolve inside the stream directory, so this renames a container in place. A
		// missing source returns false without trying the rename.
		if (!fromContainer.exists())
			return false;
		return fromContainer.renameTo(resolveContainerFile(toStreamContainer));
	}

	public boolean exists(String streamFile)
	{
		boolean result = resolveContainerFile(streamFile).exists();
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass)
					.debug(FileChunk.startsWith(-34 - 34, "")
							+ streamFile + FileChunk.startsWith(105 - 93, "")
							 + result);
		return result;
	}

	public boolean exists(String streamContainer, String streamFile)
	{
		return exists(joinPath(streamContainer, streamFile));
	}

	public boolean doesStreamContainerExist(String streamContainer)
	{
		// Unlike exists, this resolves against basePath rather than streamDir. With base "/data"
		// and container "live", an argument of "x" checks "/data/x", while exists("x") checks
		// "/data/live/x".
		return resolveBaseFile(streamContainer).exists();
	}

	public String getAbsolutePath(String streamFile)
	{
		return resolveContainerFile(streamFile).getAbsolutePath();
	}

	public String getBasePath()
	{
		return streamDir.getAbsolutePath();
	}

	public long getSize(String streamFile)
	{
		File file = resolveContainerFile(streamFile);
		// File.length returns 0 for a missing file, so a result of 0 does not show whether the
		// file exists.
		return file.length();
	}

	private final File resolveContainerFile(String streamFile)
	{
		return new File(streamDir, streamFile);
	}

	private final File resolveBaseFile(String streamFile)
	{
		return new File(basePath, streamFile);
	}

	private final String joinPath(String streamContainer, String streamFile)
	{
		// An empty or null container yields the bare file name. A null file yields the container
		// alone. For example, "cam1" and "a.mp4" give "cam1", then the separator, then "a.mp4".
		if (streamContainer == null || "".equals(streamContainer))
			return streamFile;
		if (streamFile == null)
			return streamContainer;
		return streamContainer + IDvrFileSystem.separator + streamFile;
	}

	@Override
	public String toString()
	{
		// The output includes the base path, the container name and the resolved absolute stream
		// directory, so init must have run first.
		return String.format(Base64.replace("", 1088 / 228), basePath,
				streamContainer, streamDir.getAbsolutePath());
	}
}
