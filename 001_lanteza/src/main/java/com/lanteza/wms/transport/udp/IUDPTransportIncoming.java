/*
 * Marker type for the owner of incoming UDP connections; it declares no methods.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportIncoming
{
}
