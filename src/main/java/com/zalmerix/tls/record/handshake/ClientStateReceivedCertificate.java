/*
 * Drives the client through the key exchange once the server certificate is known. A
 * server_key_exchange message either runs a Diffie-Hellman agreement, checking a DSA signature
 * unless the exchange is anonymous, or checks an RSA-signed export key and prepares an RSA
 * premaster; it then moves to ClientStateReceivedServerKeyExchange, handing over the key that will
 * go to the server. A certificate_request only records the requested signature types and names on
 * the handler. At server_hello_done the client sends its certificate if one was requested, then an
 * ECDH or RSA key exchange, an optional certificate verify, a cipher spec change and Finished, and
 * then moves to ClientStateSentFinished.
 */
package com.zalmerix.tls.record.handshake;

import com.zalmerix.tls.TLSSystem;
import com.zalmerix.tls.ciphersuite.CryptoNames;
import com.zalmerix.tls.interfaceimpl.ProtocolVersion;
import com.zalmerix.tls.provider.Cipher;
import com.zalmerix.tls.provider.CryptoLabels;
import com.zalmerix.tls.provider.KeyAgreement;
import com.zalmerix.tls.provider.KeyPairGenerator;
import com.zalmerix.tls.provider.MessageDigest;
import com.zalmerix.tls.provider.Signature;
import com.zalmerix.tls.provider.interfaces.ECPublicKey;
import com.zalmerix.tls.provider.interfaces.RSAPublicKey;
import com.zalmerix.tls.provider.spec.DHParameters;
import com.zalmerix.tls.provider.spec.DHPublicKey;
import com.zalmerix.tls.record.alert.Alert;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * The client state when the server certificate has been received
 */
class ClientStateReceivedCertificate extends HandshakeState
  implements CryptoNames, CryptoLabels
{

  /**
   * Public key from the server certificate; ClientStateReceivedServerHello passes null for
   * anonymous DH, where no signature check reads it.
   */
  private PublicKey peerKey;

  ClientStateReceivedCertificate(HandshakeHandler handler, PublicKey peerKey) {
    super(handler);
    this.peerKey = peerKey;
  }

  /**
   * Returns the raw premaster so the caller can RSA-encrypt it; the handler keeps its own copy and
   * derives keys from it before this returns.
   */
  private byte[] doRSAKE()
    throws NoSuchAlgorithmException, InvalidKeyException, IOException
  {
    final byte[] premaster = new byte[48];

    TLSSystem.getRandomNumberGenerator().nextBytes(premaster);
    final ProtocolVersion client = handler.getHelloProtocol();
    // The first two bytes carry the hello protocol version, as in the TLS RSA premaster format;
    // for TLS 1.0 these are 3 and 1, and the other 46 bytes stay random.
    premaster[0] = (byte)client.getMajor();
    premaster[1] = (byte)client.getMinor();

    // Order matters: the premaster is set, then the master secret is derived, then the security
    // parameters.
    handler.setPremasterSecret(premaster);
    handler.generateMasterSecret();
    handler.generateSecurityParameters();

    return premaster;
  }

  void handle(HandshakeMessage handshakeMessage)
    throws IOException, NoSuchAlgorithmException, SignatureException
  {
    // The key agreement algorithm picks the branch here and again at server_hello_done.
    final int keyType =
      handler.getPendingCipherSuite().getKeyAgreementAlgorithm();

    switch(handshakeMessage.getHandshakeType()) {
      // A hello_request arriving mid-handshake is ignored.
      case 0: // hello_request
        break;
      case 12: // server_key_exchange

        try {
          byte[] premaster;

        /*
         * DH key agreement; the signature is verified unless the
         * exchange is anonymous
         */
        if(keyType == DH_anon ||
            keyType == DHE_DSS ||
            keyType == DHE_DSS_EXPORT ||
            keyType == DHE_DSS_EXPORT1024)
        {

          final MessageServerKeyExchangeDH message =
            (MessageServerKeyExchangeDH)handshakeMessage;

          // Anonymous DH carries no signature; otherwise the DSA signature covers the client
          // random, the server random and the DH parameters, fed in that order.
          if(keyType != DH_anon) {
            final Signature sig = Signature.getInstance("DSA");

            sig.initVerify(peerKey);
            sig.update(handler.getClientRandom());
            sig.update(handler.getServerRandom());
            sig.update(message.getDHMessage());

          if(!sig.verify(message.getSignature())) {
            // decrypt_error
            handler.fireAlert(Alert.FATAL, 51);
          }
        }

          final DHParameters params = message.getDHParameters();
          final DHPublicKey pub = message.getDHPublicKey();

          // Generate a (random) private key with the DH params

          final KeyPairGenerator kpg = KeyPairGenerator.getInstance("DiffieHellman");
          // A fresh key pair is generated on the server's group so that both sides agree on the
          // same shared secret.
          kpg.initialize(params, TLSSystem.getRandomNumberGenerator());
          final KeyPair kp = kpg.genKeyPair();

          final PublicKey clientPublic = kp.getPublic();

          final KeyAgreement agree = KeyAgreement.getInstance("DiffieHellman");
          agree.init(kp.getPrivate(), TLSSystem.getRandomNumberGenerator());
          agree.doPhase(pub, true);

          premaster = agree.generateSecret();
          handler.setPremasterSecret(premaster);
          handler.generateMasterSecret();
          handler.generateSecurityParameters();

          // The secret is already derived, so no premaster is passed; the next state only needs
          // the client public value to send.
          handler.setState(new ClientStateReceivedServerKeyExchange(
                             handler, clientPublic, null));

        } else if(keyType == RSA_EXPORT_KEY_AGREEMENT ||
                  keyType == RSA_EXPORT1024_KEY_AGREEMENT)
        {

          final MessageServerKeyExchangeRSA message =
            (MessageServerKeyExchangeRSA) handshakeMessage;

          final byte[] clientRandom = handler.getClientRandom();
          final byte[] serverRandom = handler.getServerRandom();
          final byte[] data = message.getRSAMessage();

          // The export signature covers the MD5 digest followed by the SHA-1 digest, each taken
          // over both randoms and the RSA parameters.
          final MessageDigest md5 = MessageDigest.getInstance("MD5");
          md5.update(clientRandom);
          md5.update(serverRandom);
          md5.update(data);

          final MessageDigest sha1 = MessageDigest.getInstance("SHA");
          sha1.update(clientRandom);
          sha1.update(serverRandom);
          sha1.update(data);

          final Signature sig = Signature.getInstance("RSA");
          sig.initVerify(peerKey);
          sig.update(md5.digest());
          sig.update(sha1.digest());

          if(!sig.verify(message.getSignature())) {
            // decrypt_error
            handler.fireAlert(Alert.FATAL, 51);
          }

          // This temporary key from the message, not the certificate key, encrypts the premaster
          // in the next state.
          final RSAPublicKey rsaPub = message.getPublicKey();

          // The premaster is made now but is only encrypted and sent at server_hello_done.
          premaster = doRSAKE();

          handler.setState(new ClientStateReceivedServerKeyExchange(handler, rsaPub, premaster));

        }
       } catch (final NoSuchAlgorithmException e) {
          // A missing algorithm or an unusable key ends in the handler's generic alert instead of
          // an exception.
          handler.fireAlert();
        } catch(final InvalidKeyException e) {
          handler.fireAlert();
        }
        break;

      case 13: // certificate_request

        final MessageCertificateRequest request =
          (MessageCertificateRequest) handshakeMessage;
        // Non-null signature types later tell server_hello_done that the server wants a client
        // certificate.
        handler.setClientCertSignatureTypes(request.getSignatureTypes());
        handler.setClientCertDistinguishedNames(request.getDistinguishedNames());
        break;

      case 14: // server_hello_done

        if(handler.getClientCertSignatureTypes() != null) {
          // The search fills the handler's client chain, which also decides at 421 whether a
          // certificate verify is sent.
          MessageCertificateRequest.findCertificateChainForHandler(handler);
          final MessageCertificate message = new MessageCertificate(handler.getClientCertChain());
          handler.write(message);
        }

        try {
          byte[] premaster;
        KeyPairGenerator kpg;
        KeyPair kp;
        PublicKey clientPublic;
         //This is where we handle Elliptic Curve Key Exchange   
         if(keyType == ECDH_ECDSA) {

            // Ephemeral EC key pair whose agreement runs against the key from the server
            // certificate, with no server_key_exchange.
            kpg = KeyPairGenerator.getInstance("ECDSA");
            kpg.initialize(0, TLSSystem.getRandomNumberGenerator());
            kp = kpg.genKeyPair();
            clientPublic = kp.getPublic();
            final KeyAgreement agree = KeyAgreement.getInstance("ECDH");
            agree.init(kp.getPrivate(), TLSSystem.getRandomNumberGenerator());
            agree.doPhase(peerKey, true);
            premaster = agree.generateSecret();
            handler.setPremasterSecret(premaster);
            handler.generateMasterSecret();
            handler.generateSecurityParameters();

            final MessageClientKeyExchangeECDH message =
              new MessageClientKeyExchangeECDH((ECPublicKey) clientPublic);

              handler.write(message);
          } else {
          // RSA encryption of the premaster secret with the server's public key
          premaster = doRSAKE();

          // Plain RSA exchange: the premaster is encrypted under the certificate key and only the
          // ciphertext leaves the client.
          final Cipher rsa = Cipher.getInstance("RSA");
          rsa.init(Cipher.ENCRYPT_MODE, peerKey, TLSSystem.getRandomNumberGenerator());
          final byte[] enckey = rsa.doFinal(premaster, 0, premaster.length);
          final MessageClientKeyExchangeRSA message =
            new MessageClientKeyExchangeRSA(enckey,
                                            handler.getPendingProtocolVersion());
          handler.write(message);
        }

        if(handler.getClientCertChain() != null) {
          MessageCertificateVerify cv = new MessageCertificateVerify(handler);
          handler.write(cv);
        }

        // The cipher spec change comes after every handshake message but before Finished, so only
        // Finished is sent under the new keys.
        handler.changeCipherSpec();

        final MessageFinished fm =
          new MessageFinished(handler.getVerifyData(true));

        handler.write(fm);

        handler.setState(new ClientStateSentFinished(handler));
        } catch(final NoSuchAlgorithmException e) {
          handler.fireAlert();
        } catch (final InvalidKeyException e) {
          handler.fireAlert();
        }
        break;

      default:
        // unexpected_message
        handler.fireAlert(Alert.FATAL, 10);
    }
}
}
