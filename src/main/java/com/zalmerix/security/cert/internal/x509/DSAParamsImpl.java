/*
 * Holds a DSA prime p, subprime q and generator g exactly as given, with no checks, and returns
 * the same BigInteger objects from the DSAParams getters.
 */
package com.zalmerix.security.cert.internal.x509;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;

public class DSAParamsImpl implements DSAParams {

  private BigInteger p;
  private BigInteger q;
  private BigInteger g;

  public DSAParamsImpl(BigInteger p, BigInteger q, BigInteger g) {
    this.p = p;
    this.q = q;
    this.g = g;
  }

  public BigInteger getG() {
    return g;
  }

  public BigInteger getP() {
    return p;
  }

  public BigInteger getQ() {
    return q;
  }
}
