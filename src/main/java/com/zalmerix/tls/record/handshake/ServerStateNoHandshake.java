package com.zalmerix.tls.record.handshake;

import com.zalmerix.security.cert.internal.x509.PrincipalImpl;
import com.zalmerix.tls.CertificateSupport;
import com.zalmerix.tls.TLSSystem;
import com.zalmerix.tls.ciphersuite.CipherSuite;
import com.zalmerix.tls.ciphersuite.CryptoNames;
import com.zalmerix.tls.ciphersuite.SecurityParameters;
import com.zalmerix.tls.interfaceimpl.ProtocolVersion;
import com.zalmerix.tls.interfaceimpl.ProtocolVersions;
import com.zalmerix.tls.interfaceimpl.SessionID;
import com.zalmerix.tls.interfaceimpl.TLSSessionImpl;
import com.zalmerix.tls.provider.KeyPairGenerator;
import com.zalmerix.tls.provider.MessageDigest;
import com.zalmerix.tls.provider.Signature;
import com.zalmerix.tls.provider.interfaces.RSAPublicKey;
import com.zalmerix.tls.provider.spec.DHParameters;
import com.zalmerix.tls.record.Util;
import com.zalmerix.tls.record.alert.Alert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Vector;

import javax.security.cert.X509Certificate;

class ServerStateNoHandshake extends HandshakeState implements CryptoNames {

	ServerStateNoHandshake(HandshakeHandler handler) {
		super(handler);
	}

	/**
	 * Decide which protocol version to use
	 * 
	 * @param hello Needed to see whether we are dealing with a 
	 * compliant TLS client
	 * @return the client's version if it is acceptable, otherwise null
	 * after a fatal alert
	 */
	private ProtocolVersion chooseProtocolVersion(MessageClientHello hello)
			throws IOException {
		ProtocolVersion helloVersion = handler.getHelloProtocol();
		ProtocolVersion clientVersion = hello.getProtocolVersion();

		// SSL 3.0
		if (clientVersion.equals(ProtocolVersions.SSL30)
				&& (helloVersion.equals(ProtocolVersions.SSL30)
						|| (helloVersion.equals(ProtocolVersions.TLS10) && helloVersion
								.isRollBack()) || (helloVersion
						.equals(ProtocolVersions.SSL20) && helloVersion
						.isRollForward()))) {
			return clientVersion;
		}

		// TLS 1.0
		else if (clientVersion.equals(ProtocolVersions.TLS10)
				&& (helloVersion.equals(ProtocolVersions.TLS10)
						|| (helloVersion.equals(ProtocolVersions.SSL20) && helloVersion
								.isRollForward()) || (helloVersion
						.equals(ProtocolVersions.SSL30) && helloVersion
						.isRollForward()))) {
			return clientVersion;
		}

		// Client/server version mismatch
		else {
			handler.fireAlert(Alert.FATAL, 70);
			return null;
		}

	}

	/**
	 * Turns the received hello into a TLS Client Hello
	 * 
	 * @param message A SSLv2 Client Hello or a TLSv1 Client Hello
	 */
	private MessageClientHello createClientHello(HandshakeMessage message)
			throws IOException {

		MessageClientHello hello = null;

		if (message instanceof MessageClientHelloVersion2) {
			hello = ((MessageClientHelloVersion2) message).createTLSClientHello();
			
			// Cannot connect
			if (hello.equals(ProtocolVersions.SSL20)) {
				return null;
			}
		} else {
			hello = (MessageClientHello) message;
		}
		return hello;
	}

	/**
	 * 
	 * @param kexAlgo The key exhange algorithm
	 */
	private void doDHServerGreetings(int kexAlgo) throws IOException,
			NoSuchAlgorithmException, InvalidKeyException, SignatureException {

		PrivateKey serverPrivateKey = null;
		CertificateSupport cs = handler.getCertificateSupport();
		X509Certificate[] chain;

		if (kexAlgo != DH_anon) {
			// Except for anonymous DH, the server must
			// send a certificate to the client
			chain = cs.getAuthChain("DSA", 0);
			serverPrivateKey = cs.getPrivateKey(chain[0]);
			MessageCertificate mc = new MessageCertificate(chain);
			handler.write(mc);
		}

		DHParameters params = new DHParameters();
		if (kexAlgo == DHE_DSS_EXPORT) {
			// DHE_DSS_EXPORT uses 512-bit parameters
			params = new DHParameters(512);
		}

		KeyPairGenerator kpg = KeyPairGenerator.getInstance("DiffieHellman");
		kpg.initialize(params, TLSSystem.getRandomNumberGenerator());
		KeyPair pair = kpg.genKeyPair();

		PrivateKey myPrivateKey = pair.getPrivate();
		byte[] dhMessage = pair.getPublic().getEncoded();

		// Generate signature of client random+server random+gp
		byte[] signature = new byte[0];

		if (kexAlgo != DH_anon) {
			Signature sig = Signature.getInstance(serverPrivateKey
					.getAlgorithm());
			sig.initSign(serverPrivateKey, TLSSystem.getRandomNumberGenerator());

			sig.update(handler.getClientRandom());
			sig.update(handler.getServerRandom());
			sig.update(dhMessage);

			ByteArrayOutputStream sigData = new ByteArrayOutputStream();
			Util.writeBytesLength16(sig.sign(), sigData);

			signature = sigData.toByteArray();
		}

		MessageServerKeyExchangeDH ske = new MessageServerKeyExchangeDH(
				dhMessage, signature);
		handler.write(ske);

		handler.setState(new ServerStateSentHelloDone(handler, myPrivateKey));
	}

	/**
	 * 
	 * There is no need for a server key exchange message here because it is
	 * assumed that the certificate itself contains enough information for the
	 * client to determine the premaster secret
	 */
	private void doECDSAServerGreetings() throws IOException {

		CertificateSupport cs = handler.getCertificateSupport();
		X509Certificate[] chain = cs.getAuthChain("ECDSA", 0);
		PrivateKey serverPrivateKey = cs.getPrivateKey(chain[0]);

		MessageCertificate mcert = new MessageCertificate(chain);
		handler.write(mcert);

		handler.setState(new ServerStateSentHelloDone(handler, serverPrivateKey));
	}

	/**
	 * This is the case that deals with an RSA key exchange. Depending on 
	 * the cipher suite, the RSA key exchange gets handled differently.
	 * 
	 * @param kexAlgo The key exchange algorithm
	 * @see HandshakeMessage
	 */
	private void doRSAServerGreetings(int kexAlgo) throws IOException,
			NoSuchAlgorithmException, InvalidKeyException, SignatureException {

		CertificateSupport cs = handler.getCertificateSupport();
		X509Certificate[] chain = cs.getAuthChain("RSA", 0);
		PrivateKey serverPrivateKey = cs.getPrivateKey(chain[0]);

		MessageCertificate mcert = new MessageCertificate(chain);
		handler.write(mcert);

		KeyPair keyPair = null;

		// The RSA export agreements may need a temporary RSA key
		if (kexAlgo == RSA_EXPORT_KEY_AGREEMENT || kexAlgo == RSA_EXPORT1024_KEY_AGREEMENT) {
			// The certificate's key signs the temporary key
			PrivateKey certPrivateKey = serverPrivateKey;
			RSAPublicKey pk = (RSAPublicKey) chain[0].getPublicKey();
			int modulusSize = pk.getModulus().bitLength();

			if (modulusSize > 1024 && kexAlgo == RSA_EXPORT1024_KEY_AGREEMENT) {
				keyPair = cs.getRSAExportKey(1024);
			} else if (modulusSize > 512 && kexAlgo == RSA_EXPORT_KEY_AGREEMENT) {
				keyPair = cs.getRSAExportKey(512);
			}

			if (keyPair != null) {
				serverPrivateKey = keyPair.getPrivate();

				// get public key
				ByteArrayOutputStream out = new ByteArrayOutputStream();

				RSAPublicKey serverPublicKey = (RSAPublicKey) keyPair
						.getPublic();
				BigInteger serverModulus = serverPublicKey.getModulus();
				BigInteger serverPublicExponent = serverPublicKey
						.getPublicExponent();
				Util.writeBytesLength16(Util.toUnsignedInteger(serverModulus),
						out);
				Util.writeBytesLength16(Util
						.toUnsignedInteger(serverPublicExponent), out);
				byte[] msgBytes = out.toByteArray();

				// MD5(client random + server random + msg)
				MessageDigest md5Hash = MessageDigest.getInstance("MD5");
				byte[] cRandom = handler.getClientRandom();
				byte[] sRandom = handler.getServerRandom();
				md5Hash.update(cRandom);
				md5Hash.update(sRandom);
				md5Hash.update(msgBytes);

				// SHA-1(client random + server random + msg)
				MessageDigest shaHash = MessageDigest.getInstance("SHA-1");
				shaHash.update(cRandom);
				shaHash.update(sRandom);
				shaHash.update(msgBytes);

				// Generate signature of client random+server
				// random+rsa describing params
				Signature sig = Signature.getInstance("RSA");
				sig.initSign(certPrivateKey, TLSSystem
						.getRandomNumberGenerator());

				sig.update(md5Hash.digest());
				sig.update(shaHash.digest());

				ByteArrayOutputStream sigData = new ByteArrayOutputStream();
				Util.writeBytesLength16(sig.sign(), sigData);

				byte[] signature = sigData.toByteArray();
				MessageServerKeyExchangeRSA ske = new MessageServerKeyExchangeRSA(
						msgBytes, signature);

				handler.write(ske);

			}
		}

		handler.setState(new ServerStateSentHelloDone(handler, serverPrivateKey));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalmerix.tls.record.handshake.HandshakeState#handle(com.zalmerix.tls.record.handshake.HandshakeMessage)
	 */
	void handle(HandshakeMessage message) throws IOException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {

		switch (message.getHandshakeType()) {
		// hello_request
		case 0:
			break;

		// client_hello
		case 1:
			MessageClientHello clientHello = createClientHello(message);
			
			// Created a hello that will work for us
			byte[] sRandomBytes;
			byte[] cRandomBytes;
			
			cRandomBytes = clientHello.getRandom().getRandomBytes();
			MessageRandom random = new MessageRandom();
			sRandomBytes = random.getRandomBytes();
			
			handler.setClientRandom(cRandomBytes);
			handler.setServerRandom(sRandomBytes);
			
			// if we have equivalent clients
			ProtocolVersion version = chooseProtocolVersion(clientHello);
			handler.setPendingProtocolVersion(version);

			// Try to find a session to resume
			if (resumeSession(clientHello, version, random)) {
				return;
			}
			
			// New session negotiation
			TLSSessionImpl pend = handler.getPendingSession();

			TLSSessionImpl newSession = new TLSSessionImpl(pend.getPeerID(), 
					handler.getSessionDB(), new SessionID(TLSSystem.getRandomNumberGenerator()));
			CipherSuite cs = matchCipherSuites(clientHello.getCipherSuites());

			// Send the server hello immediately
			sendServerHello(newSession, cs, random);
			int kexAlgo = cs.getKeyAgreementAlgorithm();

			handler.setPendingCipherSuite(cs);
			handler.setPendingSession(newSession);

			switch(kexAlgo) {
				
			// Diffie-Hellman, anonymous for DH_anon
			case DH_anon:
			case DHE_DSS:				
			case DHE_DSS_EXPORT:	
			case DHE_DSS_EXPORT1024:
				doDHServerGreetings(kexAlgo);
				break;
						
			case ECDH_ECDSA:
				doECDSAServerGreetings();
				break;
			
			case RSA_KEY_AGREEMENT:
			case RSA_EXPORT_KEY_AGREEMENT:
			case RSA_EXPORT1024_KEY_AGREEMENT:
				doRSAServerGreetings(kexAlgo);
				break;
			}

			// Client authentication requested?
			if (handler.getNeedClientAuth()) {
				Byte rsaByte = new Byte((byte) 1);
				Byte dsaByte = new Byte((byte) 2);
				Byte ecByte = new Byte((byte) 5);
				
				X509Certificate[] certs = handler.getCertificateSupport()
						.getTrustedCertificates();
				if (certs.length == 0) {
					handler.fireAlert(Alert.WARNING, 41);
				} else {
					Vector types = new Vector();
					Vector authorities = new Vector();
					for (int k = 0; k < certs.length; k++) {
						String algo = certs[k].getPublicKey().getAlgorithm();
						if (algo.equals("RSA")) {
							if (!types.contains(rsaByte)) {
								types.addElement(rsaByte);
							}
						} else if (algo.equals("DSA")) {
							if (!types.contains(dsaByte)) {
								types.addElement(dsaByte);
							}
						} else if (algo.equals("EC")) {
							if (!types.contains(ecByte)) {
								types.addElement(ecByte);
							}
						}
						authorities.addElement(certs[k].getSubjectDN());
					}
					
					PrincipalImpl[] trustedCANames = new PrincipalImpl[authorities
							.size()];
					
					authorities.copyInto(trustedCANames);
					byte[] certTypes = new byte[types.size()];
					for (int i = 0; i < types.size(); i++) {
						certTypes[i] = ((Byte) types.elementAt(i)).byteValue();
					}
					
					MessageCertificateRequest request = new MessageCertificateRequest(
							trustedCANames, certTypes);
					handler.write(request);
				}

			}
			handler.write(new MessageServerHelloDone());

			break;

		default:
			handler.fireAlert(Alert.FATAL, 10);
			break;
		}
	}

	/**
	 * Find a cipher suite that both sides support
	 * 
	 * @param ciphersuites The suites in the client's Client Hello message
	 * @return A cipher suite that the server can use
	 */
	private CipherSuite matchCipherSuites(CipherSuite[] ciphersuites)
			throws NoSuchAlgorithmException {

		// Get array of supported cipher suites
		CipherSuite[] ecs = handler.getEnabledCipherSuites();

		CertificateSupport cs = handler.getCertificateSupport();
		for (int i = 0; i < ecs.length; i++) {

			// Can the server generate an appropriate certificate
			// for the cipher suite?
			X509Certificate chain[] = cs.getAuthChain(ecs[i]
					.getCertificateType(), 0);

			// If it can't, no point in considering this cipher
			// suite, unless it is anonymous
			if (chain == null && ecs[i].getKeyAgreementAlgorithm() != DH_anon) {
				continue;
			}

			// Does the client support this cipher suite?
			for (int j = 0; j < ciphersuites.length; j++) {
				if (ecs[i].equals(ciphersuites[j])) {
					// Got one - success!
					return ecs[i];
				}
			}
		}

		// if we make it this far - that means that there
		// was no match...
		throw new NoSuchAlgorithmException();
	}

	/**
	 * Attempt to resume an existing session requested by the client in the
	 * Client Hello
	 * 
	 */
	private boolean resumeSession(MessageClientHello clientHello,
			ProtocolVersion version, MessageRandom random) throws IOException, NoSuchAlgorithmException {
		TLSSessionImpl session = (TLSSessionImpl) handler.getSessionDB().get(
				clientHello.getSessionID());
		SecurityParameters pendingSessionParams = null;

		if (session != null) {
			CipherSuite cs = session.getSecurityParameters().getCipherSuite();
			CipherSuite[] ecs = handler.getEnabledCipherSuites();
			boolean isEnabled = false;

			for (int i = 0; i < ecs.length; i++) {
				if (ecs[i].equals(cs)) {
					isEnabled = true;
				}
			}
			// RFC 2246 7.4.1.2: resume only when the client's hello lists the session's suite
			isEnabled = isEnabled && Arrays.asList(clientHello.getCipherSuites()).contains(cs);

			boolean protocolSame = false;
			if (session.getSecurityParameters().getProtocolVersion().equals(
					version)) {
				protocolSame = true;
			}

			// a session without a client certificate is not resumed when one is needed
			if (isEnabled && protocolSame && !(handler.getNeedClientAuth() && session.getPeerCertChain() == null)) {
			
				CertificateSupport crs = handler.getCertificateSupport();

				// If both sides use client authentication
				if (handler.getNeedClientAuth()) {
					if (!crs.isServerTrusted(session.getPeerCertChain(), cs
							.getDescription())) {
						handler.fireAlert(Alert.FATAL, 42);
					}
				}
				pendingSessionParams = session.getSecurityParameters();

				handler.setPendingSession(session);
				handler.setMasterSecret(pendingSessionParams.getMasterSecret());
				handler.setPendingCipherSuite(cs);
				handler.generateSecurityParameters();
				sendServerHello(session, cs, random);

				// We're resuming the previous session. So we can switch the
				// cipher suite now and send the finished message.
				handler.changeCipherSpec();
				MessageFinished finishMessage = new MessageFinished(handler
						.getVerifyData(false));
				handler.write(finishMessage);
				handler.setState(new ServerStateSentFinished(handler));

				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Send a Server Hello message to the client
	 * 
	 */
	private void sendServerHello(TLSSessionImpl session, CipherSuite cs,
			MessageRandom random) throws IOException {
	
		MessageServerHello serverHello = new MessageServerHello(session
				.getSessionID(), cs.getTag(), random, handler
				.getPendingProtocolVersion());
		handler.write(serverHello);
	}
}
