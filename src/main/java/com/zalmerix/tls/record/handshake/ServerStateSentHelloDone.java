package com.zalmerix.tls.record.handshake;

import com.zalmerix.tls.TLSSystem;
import com.zalmerix.tls.ciphersuite.CryptoNames;
import com.zalmerix.tls.provider.Cipher;
import com.zalmerix.tls.provider.KeyAgreement;
import com.zalmerix.tls.provider.interfaces.ECPrivateKey;
import com.zalmerix.tls.provider.interfaces.ECPublicKey;
import com.zalmerix.tls.provider.spec.DHPrivateKey;
import com.zalmerix.tls.provider.spec.DHPublicKey;
import com.zalmerix.tls.record.alert.Alert;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;

import javax.security.cert.X509Certificate;

/**
 * This is the server state in the middle of handshaking. It has sent the
 * HelloDone message.
 * 
 */

public class ServerStateSentHelloDone extends HandshakeState implements CryptoNames {

	/** The client's certificate chain */

	private X509Certificate[] clientCertChain = null;

	/** The key that will be used to do the key agreement with the client's
	 * public key. */

	private PrivateKey kaPrivateKey;

	/** The full MD5 digest of the handshake messages (for post handshake client
	 * certificate verification. */

	private byte[] md5;

	/** The full SHA-1 digest of the handshake (for post handshake client
	 * certificate verification. */

	private byte[] sha;


	ServerStateSentHelloDone(HandshakeHandler handler, PrivateKey key) {
		super(handler);
		kaPrivateKey = key;
	}

	/**
	 * handler behaves differently based on what type of key exchange
	 * this side is using.
	 */

	void handle(HandshakeMessage message) throws IOException {
		switch(message.getHandshakeType()) {
			/**
			 * The client certificate message comes in response to a certificate
			 * request, if any.
			 */
			case 11: { // certificate
				MessageCertificate certMessage = (MessageCertificate)message;
				clientCertChain = certMessage.getCertificateChain();
				if(!handler.getCertificateSupport().isClientTrusted(clientCertChain,
					handler.getPendingCipherSuite().getDescription()))
				{
					// fatal: bad certificate
					handler.fireAlert(Alert.FATAL, 42);
				}
				handler.getPendingSession().setPeerCertChain(
					certMessage.getCertificateChain());
				break;
			}
			/**
			 * The client key exchange carries the data from which the
			 * premaster secret is derived.
			 */
			case 16: { // client key exchange
				try {
					int alg =
						handler.getPendingCipherSuite().getKeyAgreementAlgorithm();
					
					SecureRandom sr = TLSSystem.getRandomNumberGenerator();

					// Diffie-Hellman key agreement
					if(alg == DH_anon ||
					   alg == DHE_DSS ||
					   alg == DHE_DSS_EXPORT ||
					   alg == DHE_DSS_EXPORT1024) {

						DHPrivateKey priv =
							(DHPrivateKey)kaPrivateKey;
						MessageClientKeyExchangeDH km =
							(MessageClientKeyExchangeDH)message;
						DHPublicKey pub =
							new DHPublicKey(km.getY(), priv.getP(), priv.getG());
						KeyAgreement agree = KeyAgreement.getInstance("DiffieHellman");
						agree.init(priv, sr);
						agree.doPhase(pub, true);
						byte[] premaster = agree.generateSecret();
						handler.setPremasterSecret(premaster);
					}

					// elliptic curve Diffie-Hellman key agreement
					if(alg == ECDH_ECDSA) {

						ECPrivateKey priv = (ECPrivateKey)kaPrivateKey;
						MessageClientKeyExchangeECDH km = (MessageClientKeyExchangeECDH)message;
						ECPublicKey pub = km.getY();
						KeyAgreement agree = KeyAgreement.getInstance("ECDH");
						agree.init(priv, sr);
						agree.doPhase(pub, true);
						byte[] premaster = agree.generateSecret();
						handler.setPremasterSecret(premaster);
					}

					// RSA encrypted premaster secret
					if(alg == RSA_KEY_AGREEMENT ||
					   alg == RSA_EXPORT_KEY_AGREEMENT ||
					   alg == RSA_EXPORT1024_KEY_AGREEMENT) {

						// Get the encrypted secret
						byte[] premaster;
						MessageClientKeyExchangeRSA km = (MessageClientKeyExchangeRSA)message;
						byte[] enc = km.getEncryptedSecret();
                                                Cipher cipher = Cipher.getInstance("RSA");
                                                cipher.init(Cipher.DECRYPT_MODE, kaPrivateKey, sr);
                                                premaster = cipher.doFinal(enc, 0, enc.length);
						handler.setPremasterSecret(premaster);
					}

					// calculate the actual cipherSuite parameters
					// including mac keys read and write iv's, read and write
					// encryptions key for this side of the connection.
					handler.generateMasterSecret();
					handler.generateSecurityParameters();

					/**
					 * Calculate the handshake digest: The digest is calculated
					 * from all of the messages up to, but not including, the
					 * CertificateVerify (if sent). In SSL 3.0 it is keyed
					 * with the master secret, so it is taken after that is
					 * calculated.
					 */

					if(clientCertChain != null) {
						// keep the digests for verifying the client certificate
						md5 = handler.getMD5Digest();
						sha = handler.getSHA1Digest();
					}

				// failures of the key agreement or cipher end the handshake
				} catch(NoSuchAlgorithmException nsae) {
					// fatal: handshake failure
					handler.fireAlert(Alert.FATAL, 40);
					return;
				} catch(InvalidKeyException ike) {
					// fatal: handshake failure
					handler.fireAlert(Alert.FATAL, 40);
					return;
				}
				handler.setState(new ServerStateReceivedClientKeyExchange(
					handler, clientCertChain, md5, sha));
				break;
			}

			default:								// unexpected message
				Alert a = new Alert(Alert.FATAL,
					10);
				handler.fireAlert(a);
		}
	}
}
