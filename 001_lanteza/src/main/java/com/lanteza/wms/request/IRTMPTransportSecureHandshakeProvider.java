package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

/**
 * Builds the encrypted (RTMPE) part of the server handshake and sets up the client's ciphers.
 */
public interface IRTMPTransportSecureHandshakeProvider
{
	public byte getServerHandshakeType(byte clientHandshakeType);

	public void generateServerHandshake(byte[] s1, Client client, byte[] clientHS, int offset, int flashVer);
}
