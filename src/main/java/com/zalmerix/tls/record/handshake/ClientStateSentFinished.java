package com.zalmerix.tls.record.handshake;

import com.zalmerix.tls.record.alert.Alert;

import java.io.IOException;

/**
 * The state where the client has sent <tt>Finished</tt> message
 */
class ClientStateSentFinished extends HandshakeState {

  /**
   * Constructs a <tt>ClientStateSentFinished</tt>
   *
   * @param handler the containing <tt>HandshakeHandler</tt>
   */
  public ClientStateSentFinished(HandshakeHandler handler) {
    super(handler);
  }

  void handle(HandshakeMessage message) throws IOException {
    switch(message.getHandshakeType()) {
      case 20: // finished
        handler.setState(new ClientStateNoHandshake(handler));

        /*
         * If in the middle of a multi-SGC handshake, then throw away the
         * current handshake and do another
         */
        if((handler.getSGCFlags()[0]) &&
          (!handler.getSGCFlags()[1]))
        {
          handler.resetHandshakeParams();
          handler.setHelloProtocol(handler.getProtocolVersion());
          handler.startHandshake();
        } else {
          handler.completeHandshake();
        }
        break;

      default:
        // unexpected_message
        handler.fireAlert(Alert.FATAL, 10);
    }
  }
}
