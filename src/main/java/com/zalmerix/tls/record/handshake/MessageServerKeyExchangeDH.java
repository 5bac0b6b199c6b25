/*
 * Represents a Diffie-Hellman server key exchange message. When parsing, the constructor reads p,
 * g and y, each as a 16-bit-length-prefixed unsigned integer. It then rewinds the stream and
 * copies those raw bytes into message, and after them reads a length-prefixed signature if any
 * bytes remain. The second constructor only stores prebuilt message and signature bytes, so p, g,
 * y, key and params stay null. initMessage serializes message and signature back to back.
 */
package com.zalmerix.tls.record.handshake;

import com.zalmerix.tls.provider.spec.DHParameters;
import com.zalmerix.tls.provider.spec.DHPublicKey;
import com.zalmerix.tls.record.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;

class MessageServerKeyExchangeDH extends HandshakeMessage {

	private DHPublicKey key;

	private DHParameters params;

	private BigInteger p;
	private BigInteger g;
	private BigInteger y;

	private byte[] message;
	private byte[] signature;

	MessageServerKeyExchangeDH(ByteArrayInputStream in) throws IOException {
		byte[] pBytes = Util.readBytesLength16(in);
		p = new BigInteger(1, pBytes);

		byte[] gBytes = Util.readBytesLength16(in);
		g = new BigInteger(1, gBytes);

		byte[] yBytes = Util.readBytesLength16(in);
		y = new BigInteger(1, yBytes);

		// reset returns to the stream's mark, which is position 0 unless mark was called. The copy
		// therefore starts wherever the parameters were marked.
		in.reset();
		// The extra 6 bytes are the three 2-byte length prefixes. For example, a 128-byte p,
		// 1-byte g and 128-byte y give 263 bytes.
		message = new byte[pBytes.length + gBytes.length + yBytes.length + 6];
		Util.readFully(message, in);

		// Anonymous DH sends no signature, so nothing follows the parameters and signature stays
		// null.
		if (in.available() > 0) signature = Util.readBytesLength16(in);

		key = new DHPublicKey(y, p, g);
		params = new DHParameters(p, g);

	}

	MessageServerKeyExchangeDH(byte[] msg, byte[] sig) {
		message = msg;
		signature = sig;
	}

	byte[] getDHMessage() {
		return message;
	}

	DHParameters getDHParameters() {
		return params;
	}

	DHPublicKey getDHPublicKey() {
		return key;
	}

	/**
	 * @return Returns the g.
	 */
	BigInteger getG() {
		return g;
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
	 * @return Returns the p.
	 */
	BigInteger getP() {
		return p;
	}

	byte[] getSignature() {
		return signature;
	}

	/**
	 * @return Returns the y_s.
	 */
	BigInteger getY() {
		return y;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalmerix.tls.record.handshake.HandshakeMessage#initMessage()
	 */
	void initMessage() {
		// The server side builds signature with its 16-bit length prefix already included, so the
		// two arrays are written as they are.
		try {
			initBuffer(message.length + signature.length);
			buffer.write(message);
			buffer.write(signature);
		} catch (IOException ex) {
			// ignored
		}
	}

}
