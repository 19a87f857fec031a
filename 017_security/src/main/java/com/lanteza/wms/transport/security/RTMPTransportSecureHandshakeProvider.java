/*
 * Builds the server half of an encrypted handshake. generateServerHandshake makes a Diffie-Hellman
 * key pair from shared parameters, writes its public value into the outgoing s1 block, reads the
 * client's public value from the client handshake, and derives a shared secret. setupEncryption
 * then keys two RC4 instances from MACs of each public key under that secret and installs them on
 * the client as its inbound and outbound handlers. The offsets into both handshakes come from the
 * two byte-sum helpers, and failures are caught and logged rather than thrown.
 */
package com.lanteza.wms.transport.security;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.IRTMPTransportSecureHandshakeProvider;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RequestConnectHandshake;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class RTMPTransportSecureHandshakeProvider implements IRTMPTransportSecureHandshakeProvider
{
	/**
	 * Sums the four bytes at 1532..1535 (each 0..255, so 0..1020) and maps the total into
	 * 772..1403, so a 128-byte key starting there ends by byte 1531, before the summed bytes. For
	 * example, 16+32+48+64 gives 160, 160%632 is 160, and the result is 932.
	 */
	private static int getOffsetAt1532(byte[] buffer, int offset)
	{
		int result = 0;
		for (int i = 1532; i <= 1535; i++)
		{
			result += buffer[offset + i] & 0xFF;
		}
		return ((result % 632) + 772);
	}
	
	/**
	 * Uses the same scheme on bytes 768..771, giving 8..639, so a 128-byte key ends before byte
	 * 768. For example, a sum of 700 gives 700%632=68, and the result is 76.
	 */
	private static int getOffsetAt768(byte[] buffer, int offset)
	{
		int result = 0;
		for (int i = 768; i <= 771; i++)
		{
			result += buffer[offset + i] & 0xFF;
		}
		return ((result % 632) + 8);
	}
	
	/**
	 * Returns the MAC of msg under key, or null, after logging, if the lookup, init or digest
	 * fails.
	 */
	private static byte[] hmacSha256(byte[] msg, byte[] key)
	{
		byte[] result = null;
		try
		{
			Mac mac = Mac.getInstance(Base64.replace("", 6));
			SecretKeySpec secret = new SecretKeySpec(key, FileChunk.startsWith(181, ""));
			mac.init(secret);
			mac.update(msg);
			result = mac.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error((Base64.replace("", 55)) + e.toString());
		}
		return result;
	}
	
	/**
	 * The inbound cipher is keyed with the first 16 bytes of the MAC of the server's own public
	 * key, and the outbound cipher with the first 16 bytes of the MAC of the client's key, both
	 * under the shared secret.
	 */
	private static void setupEncryption(Client client, byte[] clientPublicKey, byte[] userPublicKey, byte[] sharedSecret)
	{
		try
		{
			byte[] digest = hmacSha256(userPublicKey, sharedSecret);
			IRTMPEncrypt encrypt = new RC4();
			encrypt.setKey(digest, 0, 16);
			client.setRTMPEncryptHandlerIn(encrypt);
			digest = hmacSha256(clientPublicKey, sharedSecret);
			encrypt = new RC4();
			encrypt.setKey(digest, 0, 16);
			// advance the outgoing keystream past the handshake bytes
			byte[] buf = new byte[1536];
			encrypt.encrypt(buf, 0, buf.length);
			client.setRTMPEncryptHandlerOut(encrypt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.replace("", 1813) + e.toString());
		}
	}
	
	/**
	 * Echoes the client's handshake type back unchanged.
	 */
	public byte getServerHandshakeType(byte bClientHandshakeType)
	{
		return bClientHandshakeType;
	}
	
	public void generateServerHandshake(byte s1[], Client client, byte clientHS[], int offset, int flashVer)
	{
		try
		{
			int offset1536Server = getOffsetAt1532(s1, 0);
			// A flashVer of zero or less selects the 768-based offset in the client handshake;
			// positive values use the 1532-based one.
			int offset1536User = flashVer <= 0 ? getOffsetAt768(clientHS, offset) : getOffsetAt1532(clientHS, offset);
			DHParameterSpec dhSpec;
			KeyFactory keyFactory = null;
			KeyAgreement keyAgree = null;
			KeyPairGenerator keyGen = null;
			KeyPair keyPair = null;
			// The p and g from RequestConnectHandshake are the same ones used below to rebuild the
			// client's key; 1023 is the private value length in bits.
			dhSpec = new DHParameterSpec(RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake, 1023);
			keyGen = KeyPairGenerator.getInstance(Base64.replace("", 3));
			keyGen.initialize(dhSpec);
			keyPair = keyGen.genKeyPair();
			// Going through hex drops leading zero bytes, so a shorter result is left-padded to
			// 128 bytes.
			byte[] userPublicKey = BufferUtils.decodeHexString(((DHPublicKey)keyPair.getPublic()).getY().toString(16));
			if (userPublicKey != null)
			{
				if (userPublicKey.length < 128)
				{
					byte[] userPublicKeyTmp = new byte[128];
					System.arraycopy(userPublicKey, 0, userPublicKeyTmp, 128 - userPublicKey.length, userPublicKey.length);
					userPublicKey = userPublicKeyTmp;
				}
				// The offset was chosen from s1's own bytes 1532..1535, so those must be filled
				// before this call.
				System.arraycopy(userPublicKey, 0, s1, offset1536Server, userPublicKey.length);
				int beggining_pos = 0;
				int clientHSOffset = offset + offset1536User;
				// skip leading zero bytes of the client's public key
				for (beggining_pos = 0; clientHS[clientHSOffset + beggining_pos] == 0; beggining_pos++)
					;
				// The trimmed bytes only feed the BigInteger below; for example, two leading zeros
				// give a 126-byte array here.
				byte[] clientPublicKey = new byte[128 - beggining_pos];
				System.arraycopy(clientHS, clientHSOffset + beggining_pos, clientPublicKey, 0, clientPublicKey.length);
				keyFactory = KeyFactory.getInstance(Base64.replace("", 4));
				DHPublicKeySpec dhSpecTmp = new DHPublicKeySpec(new BigInteger(BufferUtils.encodeHexString(clientPublicKey), 16), RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake);
				DHPublicKey clientKey = (DHPublicKey)keyFactory.generatePublic(dhSpecTmp);
				keyAgree = KeyAgreement.getInstance(FileChunk.startsWith(18, ""));
				keyAgree.init(keyPair.getPrivate());
				keyAgree.doPhase(clientKey, true);
				byte[] sharedSecret = keyAgree.generateSecret();
				// The MAC input needs the full 128-byte form, so a trimmed key is re-read with its
				// zeros, for example from 126 bytes back to 128.
				if (clientPublicKey.length != 128)
				{
					clientPublicKey = new byte[128];
					System.arraycopy(clientHS, offset + offset1536User, clientPublicKey, 0, clientPublicKey.length);
				}
				setupEncryption(client, clientPublicKey, userPublicKey, sharedSecret);
			}
		}
		catch (Exception e)
		{
			// If this is reached before setupEncryption runs, no encryption handler is installed.
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.startsWith(167, "") + e.toString());
		}
	}
}
