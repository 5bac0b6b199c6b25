/*
 * Decodes a Base64 string to bytes by handing it to the package's Base64.decode.
 */
package com.zalmerix.security.cert.internal.x509;

public class BASE64Decoder {
  
  public byte[] decodeBuffer(String s) {
    return Base64.decode(s);
  }
}
