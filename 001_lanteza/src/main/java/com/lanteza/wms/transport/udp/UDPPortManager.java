package com.lanteza.wms.transport.udp;

public class UDPPortManager
{
}
