package com.zalmerix.tls.record.alert;

import com.zalmerix.tls.record.Message;

/**
 * Models the TLS <tt>Alert</tt> protocol messages
 */
public class Alert implements Message {
  public static final int WARNING = 1;
  public static final int FATAL   = 2;

  private  int severity = 0;
  private  int type = 0;

  /**
   * Constructs an <tt>Alert</tt> with the given <tt>severity</tt> and <tt>type</tt>.
   * @param severity alert message severity
   * @param type alert message type
   */
  public Alert(int severity, int type) {
    this.severity = severity;
    this.type = type;
  }

  // Message interface implementation

  /**
   * <p>Returns the alert descriptor type.
   */
  public int getAlertType() {
    return type;
  }

  /**
   * <p>Returns the length in bytes of the record body.
   */
  public int getMessageLength() {
    return 2;
  }
  
  /**
   * <p>Returns the record protocol content type, which is the
   * alert content type (21).
   */
  public int getMessageType() {
    return ALERT;
  }

  /**
   * <p>Returns the alert severity value.
   */
  public int getSeverity() {
    return severity;
  }
  
  /**
   * <p>Returns the alert message as a byte array.
   */
  public byte[] toByteArray() {
    byte[] bytes = { 
      (byte)severity, 
      (byte)type 
    };
    return bytes;
  }
}
