package com.zalmerix.tls.event;

import com.zalmerix.tls.TLSConnection;

import java.util.EventObject;

/**
 * Tells the listeners of a connection that its handshake has completed.
 */
public class HandshakeCompletedEvent extends EventObject {

  public HandshakeCompletedEvent(TLSConnection connection) {
    super(connection);
  }

  public TLSConnection getConnection() {
    return (TLSConnection)getSource();
  }
}
