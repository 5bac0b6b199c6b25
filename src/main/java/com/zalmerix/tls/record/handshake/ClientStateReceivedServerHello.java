package com.zalmerix.tls.record.handshake;

import com.zalmerix.security.cert.internal.x509.ServerGatedCryptoCert;
import com.zalmerix.tls.ciphersuite.CryptoNames;
import com.zalmerix.tls.record.alert.Alert;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * The state when the client has received ServerHello from server
 */
class ClientStateReceivedServerHello extends HandshakeState implements CryptoNames {

  ClientStateReceivedServerHello(HandshakeHandler handler) {
    super(handler);
  }

  void handle(HandshakeMessage handshakeMessage)
    throws IOException, NoSuchAlgorithmException, InvalidKeyException, SignatureException
  {
    switch(handshakeMessage.getHandshakeType()) {

    case 0: // hello_request
      // ignore
      break;

    case 11: // certificate

      MessageCertificate message = (MessageCertificate)handshakeMessage;

      // Confirm the certificate chain with the selected cipher suite
      if(handler.getCertificateSupport().isServerTrusted(
          message.getCertificateChain(),
          handler.getPendingCipherSuite().getDescription()) == false)
      {
        // bad_certificate
        handler.fireAlert(Alert.FATAL, 42);
      }

      handler.getPendingSession().setPeerCertChain(message.getCertificateChain());

      int type =
        new ServerGatedCryptoCert(message.getCertificateChain()).getSGCCertificateType();

      if((type == 1 ||
          type == 2) &&
         (!handler.getSGCFlags()[1]))
      {
          boolean[] flags = new boolean[2];
          flags[0] = true;
          flags[1] = false;
          handler.setSGCFlags(flags);
      }

      // check if SGC server
      if((type == 0) &&
         (handler.getSGCFlags()[1]))
      {
        handler.fireAlert(Alert.FATAL, 41);
      }

      // this is the server public key that can later be used to encrypt data.
      final PublicKey key = message.getCertificateChain()[0].getPublicKey();
      handler.setState(new ClientStateReceivedCertificate(handler, key));
      break;

    case 12: // server_key_exchange
      /*
       * A ServerKeyExchange without a preceding certificate is handled
       * with no peer key; only anonymous DH is exchanged without one
       */
      if(handler.getPendingCipherSuite().getKeyAgreementAlgorithm() != DH_anon) {
        // unexpected_message
        handler.fireAlert(Alert.FATAL, 10);
        break;
      }
      final ClientStateReceivedCertificate clientState =
        new ClientStateReceivedCertificate(handler, null);
      clientState.handle(handshakeMessage);
      break;

    case 20: // finished

      handler.changeCipherSpec();
      /*
       * Generate client finished message
       */
      final MessageFinished fm =
        new MessageFinished(handler.getVerifyData(true));

      handler.write(fm);

      handler.completeHandshake();
      handler.setState(new ClientStateNoHandshake(handler));
      break;

    default:
      // unexpected_message
      handler.fireAlert(Alert.FATAL, 10);
    }
}
}
