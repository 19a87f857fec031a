package com.lanteza.wms.plugin.multicastpublish;

/**
 * The multicast publish plug-in's address mapper; the resource mapper logs under its name, and nothing else of it is used.
 */
public class MulticastPublishAddressMapper
{
}
