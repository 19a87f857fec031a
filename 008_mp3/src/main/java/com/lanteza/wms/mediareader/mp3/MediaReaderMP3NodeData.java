package com.lanteza.wms.mediareader.mp3;

/**
 * Per-reader node data of MediaReaderMP3; the reader declares a field of this type and holds nothing in it
 */
public class MediaReaderMP3NodeData
{
}
