/*
 * Resolves a name given for playing, or for a stream, to the name used within the application
 * instance.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

public interface IMediaStreamNameAliasProvider
{
	public String resolvePlayAlias(IApplicationInstance appInstance, String name);
	public String resolveStreamAlias(IApplicationInstance appInstance, String name);
}
