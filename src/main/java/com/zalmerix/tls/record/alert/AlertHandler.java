package com.zalmerix.tls.record.alert;

import com.zalmerix.tls.interfaceimpl.TLSConnectionImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Processes alert messages received on a connection.
 */
public class AlertHandler {

  private int alertFragment = -1;
  private TLSConnectionImpl connection;

  public AlertHandler(TLSConnectionImpl connection) {
    this.connection = connection;
  }

  public void handle(Alert alert) throws IOException {
    // close_notify
    if(alert.getAlertType() == 0) {
      connection.closeReadHandler();
      try {
        connection.close();
      } catch(IOException e) {
        // the peer may have closed its transport after its close_notify
      }
    }

    connection.fireAlertReceived(alert);

    /*
     * When a fatal alert has been received, the connection is
     * dropped.
     */
    if(alert.getSeverity() == Alert.FATAL) {
      connection.drop();
    }
  }

  public void handleAlertMessages(ByteArrayInputStream data)
    throws IOException
  {
    Alert alert;

    // a severity byte left over from the previous record completes with the first byte here
    if(alertFragment != -1) {
      alert = new Alert(alertFragment, data.read());
      handle(alert);
    }

    while(data.available() >= 2) {
      alert = new Alert(data.read(), data.read());
      handle(alert);
    }

    alertFragment = data.read();
  }
}
