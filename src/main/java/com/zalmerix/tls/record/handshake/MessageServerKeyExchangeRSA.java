/*
 * Represents an RSA server key exchange carrying a temporary public key. When parsing, the
 * constructor reads the modulus and the exponent, rewinds, and copies their raw prefixed bytes
 * into message. It then reads the signature and builds an RSAPublicKey through KeyFactory. The
 * byte-array constructor leaves publicKey null and is meant only for sending through initMessage.
 */
package com.zalmerix.tls.record.handshake;

import com.zalmerix.tls.provider.KeyFactory;
import com.zalmerix.tls.provider.interfaces.RSAPublicKey;
import com.zalmerix.tls.record.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;

class MessageServerKeyExchangeRSA extends HandshakeMessage {

	private RSAPublicKey publicKey;

	private byte[] message;
	private byte[] signature;

	MessageServerKeyExchangeRSA(ByteArrayInputStream in) throws IOException {
		byte[] modulusBytes = Util.readBytesLength16(in);
		byte[] publicExponentBytes = Util.readBytesLength16(in);

		in.reset();
		// The extra 4 bytes are the two 2-byte length prefixes. For example, a 64-byte modulus and
		// a 3-byte exponent give 71 bytes.
		message = new byte[modulusBytes.length + publicExponentBytes.length
				+ 4];
		Util.readFully(message, in);

		// Unlike the DH message, a signature is always read here, so a missing one ends in the
		// read's failure.
		signature = Util.readBytesLength16(in);

		BigInteger n = new BigInteger(1, modulusBytes);
		BigInteger e = new BigInteger(1, publicExponentBytes);

		try {
			KeyFactory kf = KeyFactory.getInstance("RSA");
			publicKey = (RSAPublicKey) kf.createPublicKey(n, e);
		} catch (NoSuchAlgorithmException ex) {
			// The algorithm lookup failure is rethrown as IOException to match the constructor's
			// signature.
			throw new IOException(ex.toString());
		}
	}

	MessageServerKeyExchangeRSA(byte[] msg, byte[] sig) {
		message = msg;
		signature = sig;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalmerix.tls.record.handshake.HandshakeMessage#getHandshakeType()
	 */
	int getHandshakeType() {
		// server_key_exchange
		return 12;
	}

	/**
	 * @return Returns the publicKey.
	 */
	RSAPublicKey getPublicKey() {
		return publicKey;
	}

	byte[] getRSAMessage() {
		return message;
	}

	byte[] getSignature() {
		return signature;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalmerix.tls.record.handshake.HandshakeMessage#initMessage()
	 */
	void initMessage() {
		try {
			initBuffer(message.length + signature.length);
			buffer.write(message);
			buffer.write(signature);
		} catch (IOException ex) {
			// ignored
		}
	}

}
