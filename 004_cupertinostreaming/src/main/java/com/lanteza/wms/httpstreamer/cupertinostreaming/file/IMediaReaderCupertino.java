/*
 * Contract for a format-specific media reader. indexFile fills an index with items. fillChunk
 * writes one item's media into a chunk, using the ID3 frames, text-data frames, isAACStream flag
 * and encryptor the caller supplies. close releases the reader.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

public interface IMediaReaderCupertino
{
	void indexFile(IHTTPStreamerCupertinoIndex index);
	void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamerApplicationContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem chunkIndexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAACStream, ID3Frames id3Frames, ID3Frames textDataFrames, ICupertinoEncryptor encryptor);
	void close();
}
