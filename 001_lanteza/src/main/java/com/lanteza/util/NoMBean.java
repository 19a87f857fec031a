package com.lanteza.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a member that is not exposed to the management (JMX) interface.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface NoMBean
{
}
