package com.lanteza.util;

/**
 * Int table held whole in memory.
 */
public class FastIntDirect extends FastIntBuffer
{
}
