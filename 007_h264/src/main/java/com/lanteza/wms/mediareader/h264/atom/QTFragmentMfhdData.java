/*
 * Plain public fields that are filled while one track fragment is parsed. sample_description_index
 * starts at 1, the first description, and doFileoffset marks a track that still needs a chunk
 * offset from QTAtommoof.setMdatFileOffset.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The track fragment header (tfhd) values of one track in one movie fragment, and where its samples start
 */
public class QTFragmentMfhdData
{
	public int trakId = 0;
	public long base_data_offset = 0;
	public int sample_description_index = 1;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;
	public long startSampleOffset = 0;
	public long trunSampleOffset = 0;
	public boolean doFileoffset = false;

	public QTFragmentMfhdData(int trakId)
	{
		this.trakId = trakId;
	}
}
