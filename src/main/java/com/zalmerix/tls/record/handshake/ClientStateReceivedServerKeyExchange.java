package com.zalmerix.tls.record.handshake;

import com.zalmerix.tls.TLSSystem;
import com.zalmerix.tls.ciphersuite.CryptoNames;
import com.zalmerix.tls.provider.Cipher;
import com.zalmerix.tls.provider.spec.DHPublicKey;
import com.zalmerix.tls.record.alert.Alert;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

/**
 * The client state following the reception of ServerKeyExchange from server
 * <br>
 * The key and premasterSecret hold values that reflect the exchanged key.  When
 * performing DH the key is the public key and the premaster secret is null.
 * When performing RSA the key is the RSA public key and the premaster secret
 * has the secret to be encrypted using the RSA public key
 */
public final  class ClientStateReceivedServerKeyExchange extends HandshakeState
  implements CryptoNames
{

  private Object key;
  private Object premasterSecret;

  /**
   * Constructs a <tt>ClientStateReceivedServerKeyExchange</tt>
   *
   * @param handler the containing <tt>HandshakeHandler</tt>
   * @param key the key
   * @param premasterSecret the premaster secret
   */
  public ClientStateReceivedServerKeyExchange(HandshakeHandler handler,
                                        Object key, Object premasterSecret)
  {
    super(handler);
    this.key = key;
    this.premasterSecret = premasterSecret;
  }

  void handle(HandshakeMessage message)
    throws IOException, NoSuchAlgorithmException, InvalidKeyException
  {
    switch(message.getHandshakeType()) {
      case 0: // hello_request
        // ignore
        break;
      case 13: // certificate_request

        final MessageCertificateRequest request =
          (MessageCertificateRequest) message;
        handler.setClientCertSignatureTypes(request.getSignatureTypes());
        handler.setClientCertDistinguishedNames(request.getDistinguishedNames());
        break;
      case 14: // server_hello_done

        if(handler.getClientCertSignatureTypes() != null) {
          MessageCertificateRequest.findCertificateChainForHandler(handler);
          // Test to see if need to send back
          // no_certificate(41) alert
          byte version[] = handler.getPendingProtocolVersion().toByteArray();


          if(handler.getClientCertChain() == null &&
              version[0] == 3 && version[1] == 0) {
            handler.fireAlert(Alert.WARNING, 41);
          } else {
            final MessageCertificate cm = new MessageCertificate(handler.getClientCertChain());
            handler.write(cm);
          }
        }

        final int keyType =
          handler.getPendingCipherSuite().getKeyAgreementAlgorithm();
        if(keyType == RSA_EXPORT_KEY_AGREEMENT ||
           keyType == RSA_EXPORT1024_KEY_AGREEMENT ) {

          final Key rsa = (Key)key;
          final byte[] prem = (byte[])premasterSecret;

          // rsa encrypt
          final Cipher rsaCipher = Cipher.getInstance("RSA");
          rsaCipher.init(Cipher.ENCRYPT_MODE, rsa, TLSSystem.getRandomNumberGenerator());
          final byte[] enckey = rsaCipher.doFinal(prem, 0, prem.length);
          final MessageClientKeyExchangeRSA ke =
            new MessageClientKeyExchangeRSA(enckey,
                                            handler.getPendingProtocolVersion());
          handler.write(ke);
        } else if(keyType == DH_anon ||
                  keyType == DHE_DSS ||
                  keyType == DHE_DSS_EXPORT ||
                  keyType == DHE_DSS_EXPORT1024)
        {

          final DHPublicKey dh = (DHPublicKey)key;
          final MessageClientKeyExchangeDH ke =
            new MessageClientKeyExchangeDH(dh.getY());

           handler.write(ke);
        } else {
          handler.fireAlert();
        }

        if(handler.getClientCertChain() != null) {
          handler.write(new MessageCertificateVerify(handler));
        }

        handler.changeCipherSpec();

        final MessageFinished finished =
          new MessageFinished(handler.getVerifyData(true));

        handler.write(finished);
        handler.setState(new ClientStateSentFinished(handler));
        break;

      default:
        // unexpected_message
        handler.fireAlert(Alert.FATAL, 10);
      }
}
}
