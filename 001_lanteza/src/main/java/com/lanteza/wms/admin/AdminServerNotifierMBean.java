package com.lanteza.wms.admin;

/**
 * Management interface of AdminServerNotifier: it offers only its notifications.
 */
public interface AdminServerNotifierMBean
{
}
