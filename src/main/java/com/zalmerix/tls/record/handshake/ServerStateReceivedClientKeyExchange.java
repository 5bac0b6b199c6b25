package com.zalmerix.tls.record.handshake;

import com.zalmerix.tls.provider.Signature;
import com.zalmerix.tls.record.Util;
import com.zalmerix.tls.record.alert.Alert;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;

import javax.security.cert.X509Certificate;

/**
 * Processes the client's messages after its key exchange. If a client certificate chain was given,
 * a certificate_verify must come first, and its signature over the stored digests is checked
 * against the chain's first key. A finished message then switches the cipher spec, sends the
 * server's own finished, completes the handshake and returns to ServerStateNoHandshake. A non-null
 * certificates field means a verify is still owed.
 */
public class ServerStateReceivedClientKeyExchange extends HandshakeState {

	/**
	 * These values are held as Object and cast on use: certificates to X509Certificate[], and both
	 * digests to byte[].
	 */
	Object certificates = null;
	Object digest1 = null;
	Object digest2 = null;

	ServerStateReceivedClientKeyExchange(HandshakeHandler handler, Object chain,
			Object d1, Object d2) {

		super(handler);
		certificates = chain;
		digest1 = d1;
		digest2 = d2;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalmerix.tls.record.handshake.HandshakeState#handle(com.zalmerix
	 *      .tls.record.handshake.HandshakeMessage)
	 */
	void handle(HandshakeMessage message) throws IOException,
			NoSuchAlgorithmException, InvalidKeyException, SignatureException {

		switch (message.getHandshakeType()) {
		// certificate_verify
		case 15:
			// A certificate_verify is unexpected (alert 10) when no client certificate was
			// received.
			if (certificates == null) {
				handler.fireAlert(Alert.FATAL, 10);
			}
			X509Certificate[] chain = (X509Certificate[]) certificates;

			byte[] d1 = (byte[]) digest1;
			byte[] d2 = (byte[]) digest2;

			// Retrieve signature
			PublicKey key = chain[0].getPublicKey();

			// The message's signature field includes its own 16-bit length prefix, which is
			// stripped here before verification.
			byte[] received = Util.readBytesLength16(((MessageCertificateVerify) message)
					.getSignature());
			// For RSA keys the signature covers d1 followed by d2.
			if (key.getAlgorithm().equalsIgnoreCase("RSA")) {
				Signature sig = Signature.getInstance("RSA");
				sig.initVerify(key);
				sig.update(d1);
				sig.update(d2);

				if (!sig.verify(received)) {
					handler.fireAlert(Alert.FATAL, 51);
				}
				
			} else if (key.getAlgorithm().equalsIgnoreCase("DSA") || key.getAlgorithm().equals("EC")) {
				// DSA and ECDSA clients sign the SHA-1 digest alone
				Signature sig = Signature.getInstance(key.getAlgorithm().equals("EC") ? "ECDSA" : "RawDSA");
				sig.initVerify(key);
				sig.update(d2);
				
				if (!sig.verify(received)) {
					handler.fireAlert(Alert.FATAL, 51);
				}
			} else {
				// unsupported_certificate: no signature of this key type can be checked
				handler.fireAlert(Alert.FATAL, 43);
			}

			// the client has proved its key; a further certificate verify is unexpected
			certificates = null;
			break;

		// finished
		case 20:
			// a client certificate needs its certificate verify before the finished
			if (certificates != null) {
				handler.fireAlert(Alert.FATAL, 10);
			}
			// The cipher spec is switched before the server's finished is built and written.
			handler.changeCipherSpec();
			MessageFinished finishMessage = new MessageFinished(handler
					.getVerifyData(handler.isClient()));
			handler.write(finishMessage);

			// Handshake is complete
			handler.completeHandshake();
			// Returning to ServerStateNoHandshake lets a later client hello start a new
			// negotiation.
			handler.setState(new ServerStateNoHandshake(handler));
			break;

		default:
			handler.fireAlert(Alert.FATAL, 10);
			break;
		}
	}
}
