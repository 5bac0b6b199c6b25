package com.zalmerix.security.cert.internal.x509;

/**
 * Base64 (RFC 2045) by the JDK's coders. Decoding skips line breaks and other characters outside
 * the alphabet; encoding writes a single line.
 */
public class Base64 {

  public static byte[] decode(String s) {
    return java.util.Base64.getMimeDecoder().decode(s);
  }

  public static String encode(byte[] bytes) {
    return java.util.Base64.getEncoder().encodeToString(bytes);
  }
}
