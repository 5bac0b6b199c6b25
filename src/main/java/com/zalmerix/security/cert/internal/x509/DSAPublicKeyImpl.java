/*
 * DSA public key parsed from DER with DERIterator, keeping p, q and g in the inherited params and
 * the public value in y. The constructor expects an outer sequence whose first child is a sequence
 * holding some element and then a sequence of p, q and g, and whose second child wraps y.
 */
package com.zalmerix.security.cert.internal.x509;

import java.math.BigInteger;
import java.security.interfaces.DSAPublicKey;

import javax.security.cert.CertificateEncodingException;

public class DSAPublicKeyImpl extends DSAKeyImpl implements DSAPublicKey {

  private BigInteger y;

  public String getAlgorithm() {
    return "DSA";
  }

  public byte[] getEncoded() {
    return null;
  }

  public String getFormat() {
    return "DER";
  }

  public BigInteger getY() {
    return y;
  }

  public DSAPublicKeyImpl(byte[] pub) throws CertificateEncodingException {
    DERIterator iter = new DERIterator();

    DERInfo seq = iter.getInfo(pub, 0);
    iter.startIteration(pub, pub.length, seq.getContentStart());
    // Skip the first element of the first inner sequence so the cursor sits on the parameter
    // sequence; the startIteration after it descends into that sequence to reach p.
    iter.iterate();

    // load the DSA parameters
    iter.startIteration(pub, pub.length, iter.getPos());

    // get P
    DERInfo val = DERIterator.getInfo(pub, iter.getPos());
    byte[] p = new byte[val.getContentLen()];
    System.arraycopy(pub, val.getContentStart(), p, 0, p.length);
    BigInteger P = new BigInteger(1, p);

    // get Q
    iter.iterate();
    val = DERIterator.getInfo(pub, iter.getPos());
    byte[] q = new byte[val.getContentLen()];
    System.arraycopy(pub, val.getContentStart(), q, 0, q.length);
    BigInteger Q = new BigInteger(1, q);

    // get G
    iter.iterate();
    val = DERIterator.getInfo(pub, iter.getPos());
    byte[] g = new byte[val.getContentLen()];
    System.arraycopy(pub, val.getContentStart(), g, 0, g.length);
    BigInteger G = new BigInteger(1, g);

    params = new DSAParamsImpl(P, Q, G);

    // get Y
    iter.startIteration(pub, pub.length, 0);
    // From the outer sequence's first child, step to the second, which holds y.
    iter.iterate();
    DERInfo inf = DERIterator.getInfo(pub, iter.getPos());
    // Skip the first content byte of that element, the unused-bits count in a DER bit string, to
    // read the integer nested after it.
    val = DERIterator.getInfo(pub, inf.getContentStart() + 1);
    byte[] y1 = new byte[val.getContentLen()];
    System.arraycopy(pub, val.getContentStart(), y1, 0, y1.length);
    y = new BigInteger(1, y1);

  }

}
