/*
 * Converts a track's raw data sample, given as array, offset and size, into AMF bytes.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public interface IQTDataDataToAMF
{
	public byte[] dataDataToAMF(QTAtomtrak trackAtom, byte[] data, int offset, int size);
}
