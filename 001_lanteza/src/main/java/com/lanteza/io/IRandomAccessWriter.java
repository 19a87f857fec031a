/*
 * Marker type with no methods of its own.
 */
package com.lanteza.io;

public interface IRandomAccessWriter
{
}
