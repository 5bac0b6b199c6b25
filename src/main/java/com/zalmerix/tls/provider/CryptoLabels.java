package com.zalmerix.tls.provider;

import java.util.Arrays;

/**
 * The ASCII labels of the TLS 1.0 PRF, the SSL 3.0 Finished senders and the
 * SSL 3.0 MAC pads (0x36 inner, 0x5C outer; 48 bytes for MD5, 40 for SHA).
 */
public interface CryptoLabels {
  static final byte[] MASTER_SECRET       = "master secret".getBytes();
  static final byte[] KEY_EXPANSION       = "key expansion".getBytes();
  static final byte[] CLIENT_WRITE_KEY    = "client write key".getBytes();
  static final byte[] SERVER_WRITE_KEY    = "server write key".getBytes();
  static final byte[] IV_BLOCK            = "IV block".getBytes();
  static final byte[] CLIENT_FINISHED     = "client finished".getBytes();
  static final byte[] SERVER_FINISHED     = "server finished".getBytes();

  static final byte[] SSL3_CLIENT_SENDER  = "CLNT".getBytes();
  static final byte[] SSL3_SERVER_SENDER  = "SRVR".getBytes();

  static final byte[] SSL3_IPAD_MD5       = pad(0x36, 48);
  static final byte[] SSL3_OPAD_MD5       = pad(0x5C, 48);
  static final byte[] SSL3_IPAD_SHA       = pad(0x36, 40);
  static final byte[] SSL3_OPAD_SHA       = pad(0x5C, 40);

  private static byte[] pad(int value, int length) {
    byte[] pad = new byte[length];
    Arrays.fill(pad, (byte)value);
    return pad;
  }
}
