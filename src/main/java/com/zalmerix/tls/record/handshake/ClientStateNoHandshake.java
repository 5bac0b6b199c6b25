package com.zalmerix.tls.record.handshake;

import com.zalmerix.tls.ciphersuite.CipherSuite;
import com.zalmerix.tls.interfaceimpl.ProtocolVersion;
import com.zalmerix.tls.interfaceimpl.SessionID;
import com.zalmerix.tls.record.alert.Alert;

import java.io.IOException;

/**
 * The initial state of the client when handshake hasn't occurred.
 */
class ClientStateNoHandshake extends HandshakeState {

ClientStateNoHandshake(HandshakeHandler handler) {
  super(handler);
}

void handle(HandshakeMessage handshakeMessage) throws IOException {
  final SessionID pendingSessionID = handler.getPendingSessionID();

  switch(handshakeMessage.getHandshakeType()) {
    case 0: // hello_request

      final ProtocolVersion hello = handler.getPendingProtocolVersion();

      /*
       * Must select the cipher suites and send the CLIENT_HELLO.
       */
      final CipherSuite[] cipherSuites = handler.getEnabledCipherSuites();

      MessageRandom random;
      // a request to resume a session uses the TLS hello (RFC 2246 E.1)
      if(hello.isSSL2Hello() && pendingSessionID.isEmpty()) {
        final MessageClientHelloVersion2 hello2 =
          new MessageClientHelloVersion2(pendingSessionID,
                                         cipherSuites,
                                         hello,
                                         new MessageRandom(16).toByteArray());

        // the random value is taken from the equivalent TLS hello
        random = hello2.createTLSClientHello().getRandom();
        handler.write(hello2);
      }
      else {
        final MessageClientHello tlsHello =
          new MessageClientHello(pendingSessionID,
                                 cipherSuites,
                                 hello,
                                 new MessageRandom());

        random = tlsHello.getRandom();
        handler.write(tlsHello);
      }

      /*
       * Store the client random value and wait for the next message.
       */
      handler.setClientRandom(random.getRandomBytes());

      /*
       * Transition to the client state of CLIENT_SENT_HELLO
       */
      handler.setState(new ClientStateSentHello(handler));
      break;

    default:
      // unexpected_message
      final Alert alert = new Alert(Alert.FATAL, 10);
      handler.fireAlert(alert);
  }
}
}
