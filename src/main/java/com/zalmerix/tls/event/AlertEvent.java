/*
 * Carries one TLS alert from a source as its fatal flag and numeric type. isIgnored is just the
 * inverse of isFatal, and toString renders the alert by its name.
 */
package com.zalmerix.tls.event;

import java.util.EventObject;

/**
 * An alert sent or received on a connection. A warning may be ignored, a
 * fatal alert ends the connection.
 */
public class AlertEvent extends EventObject {

  /**
   * TYPES and NAMES are parallel arrays of equal length, so the name of TYPES[i] is NAMES[i].
   */
  private static final int[] TYPES = { 0, 10, 20, 21, 22, 30, 40, 41, 42, 43, 44, 45, 46, 47,
                                       48, 49, 50, 51, 60, 70, 71, 80, 90, 100 };

  // RFC 2246 names; 41 is the no_certificate alert of SSL 3.0
  private static final String[] NAMES = { "close_notify", "unexpected_message",
      "bad_record_mac", "decryption_failed", "record_overflow", "decompression_failure",
      "handshake_failure", "no_certificate", "bad_certificate", "unsupported_certificate",
      "certificate_revoked", "certificate_expired", "certificate_unknown",
      "illegal_parameter", "unknown_ca", "access_denied", "decode_error", "decrypt_error",
      "export_restriction", "protocol_version", "insufficient_security", "internal_error",
      "user_canceled", "no_renegotiation" };

  private boolean fatal;
  private int alertType;

  public AlertEvent(Object source, boolean fatal, int alertType) {
    super(source);
    this.fatal = fatal;
    this.alertType = alertType;
  }

  public boolean isFatal() {
    return fatal;
  }

  public boolean isIgnored() {
    return !fatal;
  }

  public String toString() {
    String name = "unknown alert " + alertType;
    // A linear search maps the type to its name. For example, type 40 sits at index 6 and, when
    // fatal, gives "fatal alert: handshake_failure". A type not in TYPES, such as 99, keeps
    // "unknown alert 99".
    for (int i = 0; i < TYPES.length; i++) {
      if (TYPES[i] == alertType) {
        name = NAMES[i];
      }
    }
    return (fatal ? "fatal alert: " : "warning alert: ") + name;
  }
}
