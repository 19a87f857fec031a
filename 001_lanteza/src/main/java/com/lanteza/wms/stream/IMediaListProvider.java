/*
 * Marker interface with no methods; implementing it only tags a type as a media list provider.
 */
package com.lanteza.wms.stream;

public interface IMediaListProvider
{
}
