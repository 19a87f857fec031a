package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages waiting to be sent to one client.
 */
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public synchronized void add(ResponseFunction function)
	{
		functions.add(function);
	}

	public synchronized void clear()
	{
		functions.clear();
	}

	public synchronized boolean isPending()
	{
		return functions.size() > 0;
	}

	/**
	 * Writes the waiting messages in order; one marked doBreak ends this output, the rest wait for the next.
	 */
	public synchronized int output(IFasterByteArrayOutputStream out, int chunkSize)
	{
		int total = 0;
		while (functions.size() > 0)
		{
			ResponseFunction function = functions.remove(0);
			total += function.write((java.io.OutputStream)out, chunkSize);
			if (function.doBreak)
				break;
		}
		return total;
	}
}
