/*
 * DSA private key parsed from DER with DERIterator, holding p, q and g in the inherited params and
 * the secret value in x. The single-argument constructor reads the nested layout getEncoded
 * writes, while the two-argument one reads a flat sequence whose first child it skips. Each number
 * is taken from the content bytes of its element.
 */
package com.zalmerix.security.cert.internal.x509;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.DSAPrivateKey;

import javax.security.cert.CertificateEncodingException;

public class DSAPrivateKeyImpl extends DSAKeyImpl implements DSAPrivateKey {

  private BigInteger x;
  
  public String getAlgorithm() {
    return "DSA";
  }
  
  /**
   * Writes an outer sequence holding a sequence of p, q and g, then x, the form the
   * single-argument constructor reads. Returns null if writing fails.
   */
  public byte[] getEncoded() {
    DerOutputStream out = new DerOutputStream();
    DerOutputStream os = new DerOutputStream();
    DerOutputStream temp = new DerOutputStream();
    try {
      temp.putInteger(new BigInt(params.getP()));
      temp.putInteger(new BigInt(params.getQ()));
      temp.putInteger(new BigInt(params.getG()));
      // The parameter sequence is closed before x is appended, which lets the single-argument
      // constructor find x by skipping one whole element.
      os.write((byte)(DERInfo.TagSequence), temp.toByteArray());
      os.putInteger(new BigInt(x));
      out.write((byte)(DERInfo.TagSequence), os.toByteArray());
    } catch (IOException e) {
      return null;
    }
    return out.toByteArray();
  }
  
  public String getFormat() {
    return "DER";
  }

  public BigInteger getX() {
    return x;
  }
  
  /**
   * Reads a flat sequence of a first child, p, q, g and x; startIteration at 0 puts the cursor on
   * the first child, which the next iterate skips.
   */
  public DSAPrivateKeyImpl(byte[] priv, boolean octetWrapper) 
         throws CertificateEncodingException {
    DERIterator iter = new DERIterator();
    
    iter.startIteration(priv, priv.length, 0);
    iter.iterate(); // get past 0x00
    
    // get P
    DERInfo val = DERIterator.getInfo(priv, iter.getPos());
    byte[] p = new byte[val.getContentLen()];
    System.arraycopy(priv, val.getContentStart(), p, 0, p.length);
    // Signum 1 reads the bytes as a positive magnitude, so a leading 0x00 that DER adds to keep an
    // integer positive leaves the value unchanged.
    BigInteger P = new BigInteger(1, p);
    
    // get Q
    iter.iterate();
    val = DERIterator.getInfo(priv, iter.getPos());
    byte[] q = new byte[val.getContentLen()];
    System.arraycopy(priv, val.getContentStart(), q, 0, q.length);
    BigInteger Q = new BigInteger(1, q);

    // get G
    iter.iterate();
    val = DERIterator.getInfo(priv, iter.getPos());
    byte[] g = new byte[val.getContentLen()];
    System.arraycopy(priv, val.getContentStart(), g, 0, g.length);
    BigInteger G = new BigInteger(1, g);  
    // Step past g so the cursor sits on x.
    iter.iterate();
    
    params = new DSAParamsImpl(P,Q,G);
    
    // get X
    val = DERIterator.getInfo(priv, iter.getPos());
    byte[] x1 = new byte[val.getContentLen()];
    System.arraycopy(priv, val.getContentStart(), x1, 0, x1.length);
    x = new BigInteger(1, x1);  

  }
  
  /**
   * Reads an outer sequence holding a sequence of p, q and g followed by x; starting iteration at
   * the inner sequence's header puts the cursor on p.
   */
  public DSAPrivateKeyImpl(byte[] priv) 
         throws CertificateEncodingException {
    DERIterator iter = new DERIterator();
    
    DERInfo seq = iter.getInfo(priv, 0);
    iter.startIteration(priv, priv.length, seq.getContentStart());
    
    // get P
    DERInfo val = DERIterator.getInfo(priv, iter.getPos());
    byte[] p = new byte[val.getContentLen()];
    System.arraycopy(priv, val.getContentStart(), p, 0, p.length);
    BigInteger P = new BigInteger(1, p);
    
    // get Q
    iter.iterate();
    val = DERIterator.getInfo(priv, iter.getPos());
    byte[] q = new byte[val.getContentLen()];
    System.arraycopy(priv, val.getContentStart(), q, 0, q.length);
    BigInteger Q = new BigInteger(1, q);

    // get G
    iter.iterate();
    val = DERIterator.getInfo(priv, iter.getPos());
    byte[] g = new byte[val.getContentLen()];
    System.arraycopy(priv, val.getContentStart(), g, 0, g.length);
    BigInteger G = new BigInteger(1, g);  
    
    params = new DSAParamsImpl(P,Q,G);
    
    // get X
    iter.startIteration(priv, priv.length, 0);
    // Restarting at 0 puts the cursor on the inner sequence, and this step skips all of it so x is
    // next.
    iter.iterate();
    val = DERIterator.getInfo(priv, iter.getPos());
    byte[] x1 = new byte[val.getContentLen()];
    System.arraycopy(priv, val.getContentStart(), x1, 0, x1.length);
    x = new BigInteger(1, x1);  
  }

}
