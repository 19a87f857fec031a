// Stand-in for MINA's CharsetUtil, which later MINA versions hold and 1.1.7 lacks: the default
// character set of the platform.
package org.apache.mina.util;

import java.nio.charset.Charset;

public class CharsetUtil
{
	public static Charset getDefaultCharset()
	{
		return Charset.defaultCharset();
	}
}
