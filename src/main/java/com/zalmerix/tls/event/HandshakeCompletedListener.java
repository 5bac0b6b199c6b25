package com.zalmerix.tls.event;

import java.util.EventListener;

/**
 * Receives the handshake completed events of a connection.
 */
public interface HandshakeCompletedListener extends EventListener {
  public void handshakeCompleted(HandshakeCompletedEvent event);
}
