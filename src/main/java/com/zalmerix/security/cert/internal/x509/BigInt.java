package com.zalmerix.security.cert.internal.x509;

import java.math.BigInteger;

/**
 * An integer as DerOutputStream writes it.
 */
public class BigInt {

  private BigInteger value;

  public BigInt(BigInteger i) {
    value = i;
  }

  /**
   * The minimal two's-complement bytes, which are the DER content of an INTEGER.
   */
  public byte[] toByteArray() {
    return value.toByteArray();
  }
}
