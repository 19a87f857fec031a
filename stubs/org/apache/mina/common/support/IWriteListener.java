// Part of the extensions the code's MINA fork made to MINA 1.1.7 (not in any served MINA): a listener
// told of each write request of a session when it is queued and when it has been written.
package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest writeRequest);
	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytesWritten);
	public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest);
}
