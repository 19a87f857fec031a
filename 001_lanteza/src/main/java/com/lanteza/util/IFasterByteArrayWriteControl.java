/*
 * Callback that receives a control write with a source, start flag, type and extra object.
 */
package com.lanteza.util;

public interface IFasterByteArrayWriteControl
{
	public void writeControl(int src, boolean start, int type, Object extra);
}
