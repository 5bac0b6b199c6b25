/*
 * Encodes bytes as a Base64 string by handing them to the package's Base64.encode.
 */
package com.zalmerix.security.cert.internal.x509;

public class BASE64Encoder {
  
  public String encode(byte[] bytes) {
    return Base64.encode(bytes);
  }
}
