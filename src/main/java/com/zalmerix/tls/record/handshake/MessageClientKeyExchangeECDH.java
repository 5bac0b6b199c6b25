package com.zalmerix.tls.record.handshake;

import com.zalmerix.tls.provider.KeyFactory;
import com.zalmerix.tls.provider.interfaces.ECPublicKey;
import com.zalmerix.tls.record.Util;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

final class MessageClientKeyExchangeECDH extends HandshakeMessage {
	private ECPublicKey y = null;
	/**
	 * Construct this message from ECDH params.
	 * @param y client's ECDH public parameter
	 */
	MessageClientKeyExchangeECDH(ECPublicKey y) 
	{
		this.y = y;
	}
	/**
	 * Construct this message by reading it from the input stream.
	 * @param in message stream
	 * @throws IOException if I/O error occurs
	 */
	MessageClientKeyExchangeECDH(InputStream in) throws IOException 
	{
		try 
		{
			KeyFactory kf = KeyFactory.getInstance("EC");
			// The encoded key has a 16-bit length prefix, the same framing initMessage writes.
			y = (ECPublicKey)kf.createPublicKey(Util.readBytesLength16(in), null);
		}
		catch(NoSuchAlgorithmException e)
		{
			// A missing EC key factory surfaces as an IOException, like other parse failures.
			throw new IOException(e.getMessage());
		}
	}
	/**
	 * Get handshake message type code.
	 * @return 16
	 */
	int getHandshakeType() 
	{
		return 16;
	}
	/**
	 * Get client's Eliptic curve Diffie-Hellman public parameter.
	 * @return public parameter
	 */
	public ECPublicKey getY() 
	{
		return y;
	}
	/**
	 * Initialize handshake message. Write Y to handshake buffer.
	 */
	void initMessage() 
	{
		byte[] encodedY = y.getEncoded();
		// The buffer is sized to the encoded key; the 2-byte length prefix comes on top of it.
		initBuffer(encodedY.length);
		try 
		{
			Util.writeBytesLength16(encodedY, buffer);
		} 
		// anticipate errors
		catch(IOException e) { }
	}
}
