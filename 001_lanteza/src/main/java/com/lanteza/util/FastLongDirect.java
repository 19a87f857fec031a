package com.lanteza.util;

/**
 * Long table held whole in memory.
 */
public class FastLongDirect extends FastLongBuffer
{
}
