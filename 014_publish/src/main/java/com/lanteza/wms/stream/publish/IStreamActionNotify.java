/*
 * Called when a stream starts or stops playing a playlist item.
 */
package com.lanteza.wms.stream.publish;

public interface IStreamActionNotify
{
	public void onPlaylistItemStart(Stream stream, PlaylistItem item);
	public void onPlaylistItemStop(Stream stream, PlaylistItem item);
}
