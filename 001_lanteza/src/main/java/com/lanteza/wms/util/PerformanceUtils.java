package com.lanteza.wms.util;

/**
 * Names the logger of the performance and debugger settings.
 */
public class PerformanceUtils
{
}
