package com.zalmerix.tls.record.handshake;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

/**
 * A state of the handshake: it handles the next handshake message and
 * sets the state that follows on the handler.
 */
abstract class HandshakeState {

  protected HandshakeHandler handler;

  HandshakeState(HandshakeHandler handler) {
    this.handler = handler;
  }

  abstract void handle(HandshakeMessage handshakeMessage)
    throws IOException, NoSuchAlgorithmException, InvalidKeyException, SignatureException;
}
