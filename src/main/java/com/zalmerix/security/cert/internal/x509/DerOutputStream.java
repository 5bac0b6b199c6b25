package com.zalmerix.security.cert.internal.x509;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Collects DER elements. Lengths take at most two bytes, as DERIterator reads them.
 */
public class DerOutputStream extends ByteArrayOutputStream {

  public void putInteger(BigInt i) throws IOException {
    write((byte)DERInfo.TagInteger, i.toByteArray());
  }

  /**
   * Writes one element: the tag, the length and the content.
   */
  public void write(byte tag, byte[] content) throws IOException {
    write(tag);
    if (content.length > 255) {
      write(130);
      write(content.length >> 8);
    } else if (content.length > 127) {
      write(129);
    }
    write(content.length);
    write(content);
  }
}
