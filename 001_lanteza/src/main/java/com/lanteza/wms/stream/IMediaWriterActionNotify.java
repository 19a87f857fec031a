/*
 * Told when a stream's file write completes; it can also add extra FLV metadata entries to the map
 * it is given.
 */
package com.lanteza.wms.stream;

import java.io.File;
import java.util.Map;

public interface IMediaWriterActionNotify
{
	public void onWriteComplete(IMediaStream stream, File file);
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> extraMetadata);
}
