/*
 * Exercises CertificateSupport as the handshake uses it. It loads password-protected identities
 * and looks up chains and private keys by key type. It loads, lists and removes trusted
 * certificates and judges server and client chains against them. It hands a result code and a
 * callback reference to an installed trust manager, whose answer decides the outcome. It also
 * generates RSA export keys and stores them by modulus size. Certificates are read with
 * X509V3CertImplTest.read for comparison with what CertificateSupport returns.
 */
package com.zalmerix.tls;

import static com.zalmerix.security.cert.internal.x509.X509V3CertImplTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zalmerix.security.cert.internal.x509.X509V3CertImpl;
import com.zalmerix.tls.provider.Cipher;
import com.zalmerix.tls.provider.Signature;
import com.zalmerix.tls.provider.interfaces.RSAPublicKey;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.SecureRandom;

import javax.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

public class CertificateSupportTest {
  /**
   * The trust checks take a suite name, and none of these tests depends on which suite it is.
   */
  static final String SUITE = "SSL_RSA_WITH_RC4_128_SHA";
  static final SecureRandom RND = new SecureRandom();

  static CertificateSupport trusting(String file) throws Exception {
    CertificateSupport cs = new CertificateSupport();
    try (InputStream in = new FileInputStream(file)) {
      cs.loadTrustedCertificates(in);
    }
    return cs;
  }

  // the certificate with the last byte of its signature changed
  static X509Certificate tampered(X509Certificate cert) throws Exception {
    byte[] der = cert.getEncoded();
    // The last DER byte lies in the signature BIT STRING that ends the certificate, so the copy
    // still parses and only its signature check fails.
    der[der.length - 1] ^= 1;
    return new X509V3CertImpl(der);
  }

  @Test
  void loadsIdentitiesFiledByKeyType() throws Exception {
    CertificateSupport cs = new CertificateSupport();
    // identity file, key type, signature over a SHA-1 digest as the handshake makes it
    String[][] ids = {{"rsa", "RSA", "RSA"}, {"dsa", "DSA", "RawDSA"}, {"ec", "ECDSA", "ECDSA"}};
    for (String[] id : ids) {
      try (InputStream in = new FileInputStream(EX + id[0] + ".pem")) {
        // All three identities share one password and are stored by key type, so later loads do
        // not replace earlier ones.
        cs.loadLocalIdentity(in, "password".toCharArray());
      }
    }
    byte[] digest = new byte[20];
    RND.nextBytes(digest);
    for (String[] id : ids) {
      // Index 0 is the only chain of each type, so index 1 gives null.
      X509Certificate[] chain = cs.getAuthChain(id[1], 0);
      // The chain equals the whole PEM file: the leaf first, then its CA.
      assertArrayEquals(read(EX + id[0] + ".pem"), chain, id[0]); // leaf, CA
      assertNull(cs.getAuthChain(id[1], 1));
      Signature s = Signature.getInstance(id[2]);
      // The private key is found through the leaf certificate of its chain.
      s.initSign(cs.getPrivateKey(chain[0]), RND);
      s.update(digest);
      byte[] sig = s.sign();
      // A fresh instance for verifying, so no state is left over from signing.
      s = Signature.getInstance(id[2]);
      s.initVerify(chain[0].getPublicKey());
      s.update(digest);
      assertTrue(s.verify(sig), id[0]);
    }
    // "EC" and "ECDSA" name the same entry and return the very same array.
    assertSame(cs.getAuthChain("ECDSA", 0), cs.getAuthChain("EC", 0));
  }

  @Test
  void wrongPasswordIsRefused() throws Exception {
    CertificateSupport cs = new CertificateSupport();
    try (InputStream in = new FileInputStream(EX + "rsa.pem")) {
      // A wrong password throws and stores nothing, so the RSA lookup afterwards gives null.
      assertThrows(KeyManagementException.class, () -> cs.loadLocalIdentity(in, "wrong".toCharArray()));
    }
    assertNull(cs.getAuthChain("RSA", 0));
  }

  @Test
  void loadsSeveralTrustedCertificates() throws Exception {
    CertificateSupport cs = new CertificateSupport();
    // Two PEM files joined in one stream check that loading reads certificates until the stream
    // ends, not just the first one.
    try (InputStream in = new SequenceInputStream(new FileInputStream(EX + "ca.pem"),
                                                  new FileInputStream(T + "ca2.pem"))) {
      cs.loadTrustedCertificates(in);
    }
    X509Certificate ca = read(EX + "ca.pem")[0], ca2 = read(T + "ca2.pem")[0];
    X509Certificate[] rsa = read(EX + "rsa.pem");
    // Trusted certificates are listed in load order.
    assertArrayEquals(new X509Certificate[] {ca, ca2}, cs.getTrustedCertificates());
    assertTrue(cs.isTrustedCertificate(ca));
    // The leaf itself is not trusted; its chain is trusted through its CA.
    assertFalse(cs.isTrustedCertificate(rsa[0]));
    assertTrue(cs.isServerTrusted(rsa, SUITE));
    // After ca is removed, ca2 stays trusted, but the rsa chain loses its only trusted anchor.
    cs.removeTrustedCertificate(ca);
    assertFalse(cs.isTrustedCertificate(ca));
    assertTrue(cs.isTrustedCertificate(ca2));
    assertFalse(cs.isServerTrusted(rsa, SUITE));
  }

  @Test
  void trustsOnlyIntactValidChainsToATrustedCA() throws Exception {
    CertificateSupport cs = trusting(T + "ca2.pem");
    X509Certificate[] rsa = read(EX + "rsa.pem"), sgc = read(T + "mssgc.pem");
    // mssgc.pem holds only the leaf; the chain is completed with its issuer ca2 from the trusted
    // set.
    assertTrue(cs.isServerTrusted(sgc, SUITE)); // completed with the trusted CA
    assertTrue(cs.isClientTrusted(new X509Certificate[] {read(T + "md5.pem")[0], read(T + "ca2.pem")[0]}, SUITE));
    assertFalse(cs.isServerTrusted(rsa, SUITE)); // its CA is not trusted
    // The expired leaf is refused on its dates even though ca2 signed it.
    assertFalse(cs.isServerTrusted(read(T + "expired.pem"), SUITE));
    assertFalse(cs.isClientTrusted(new X509Certificate[] {tampered(sgc[0])}, SUITE));
    // Switching to the example CA shows that the same rsa chain is trusted as a client chain, and
    // that a chain passing through a leaf certificate is refused.
    cs = trusting(EX + "ca.pem");
    assertTrue(cs.isClientTrusted(rsa, SUITE));
    assertFalse(cs.isServerTrusted(new X509Certificate[] {tampered(rsa[0]), rsa[1]}, SUITE));
    // issued by the RSA end-entity certificate, which is no CA
    assertFalse(cs.isServerTrusted(new X509Certificate[] {read(T + "byleaf.pem")[0], rsa[0], rsa[1]}, SUITE));
  }

  @Test
  void trustManagerGetsTheResultCodeAndDecides() throws Exception {
    CertificateSupport cs = trusting(T + "ca2.pem");
    Object ref = new Object();
    Object[] seen = new Object[1];
    int[] code = new int[1];
    boolean[] answer = {true};
    // The callback reference set here comes back as the trust manager's third argument.
    cs.setCertificateCallbackRef(ref);
    // The trust manager records the code and the reference and returns answer[0], which becomes
    // the result of the trust check.
    cs.setTrustManager((chain, c, r) -> { code[0] = c; seen[0] = r; return answer[0]; });
    X509Certificate[] rsa = read(EX + "rsa.pem");
    X509Certificate ca2 = read(T + "ca2.pem")[0];
    // chain, code: 0x01 chain break, 0x02 outside validity, 0x04 top not self-issued,
    // 0x08 bad signature, 0x10 nothing trusted
    Object[][] cases = {
      {read(T + "expired.pem"), 0x02},
      {new X509Certificate[] {tampered(read(T + "mssgc.pem")[0])}, 0x08},
      {rsa, 0x10},
      {new X509Certificate[] {rsa[0]}, 0x14},
      {new X509Certificate[] {rsa[0], ca2}, 0x09}};
    // Codes combine by OR: rsa[0] alone gives 0x14 (top not self-issued, nothing trusted), and
    // rsa[0] followed by ca2, which did not sign it, gives 0x09 (chain break, bad signature).
    for (Object[] c : cases) {
      // Each check returns true despite a nonzero code, because the trust manager answers true.
      assertTrue(cs.isServerTrusted((X509Certificate[]) c[0], SUITE));
      assertEquals(c[1], code[0]);
      assertSame(ref, seen[0]);
    }
    answer[0] = false;
    // The chain passes every check (code 0), yet the result is false because the trust manager
    // answers false.
    assertFalse(cs.isClientTrusted(read(T + "mssgc.pem"), SUITE));
    assertEquals(0, code[0]);
  }

  @Test
  void makesAndKeepsExportKeys() throws Exception {
    CertificateSupport cs = new CertificateSupport();
    // One pair each with a 512-bit and a 1024-bit modulus.
    KeyPair[] pairs = {cs.generateRSAExportKey(512, RND), cs.generateRSAExportKey(1024, RND)};
    for (KeyPair pair : pairs) {
      cs.addRSAExportKey(pair);
    }
    byte[] secret = new byte[48];
    RND.nextBytes(secret);
    for (int i = 0; i < 2; i++) {
      // 512 << i gives 512 and then 1024, and each size returns the same pair object that was
      // stored.
      KeyPair pair = cs.getRSAExportKey(512 << i);
      assertSame(pairs[i], pair);
      assertEquals(512 << i, ((RSAPublicKey) pair.getPublic()).getModulus().bitLength());
      assertEquals(65537, ((RSAPublicKey) pair.getPublic()).getPublicExponent().intValue());
      // A 48-byte secret encrypted with the public key must decrypt with the private key to the
      // same bytes.
      Cipher rsa = Cipher.getInstance("RSA");
      rsa.init(Cipher.ENCRYPT_MODE, pair.getPublic(), RND);
      byte[] enc = rsa.doFinal(secret, 0, secret.length);
      rsa = Cipher.getInstance("RSA");
      rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate(), RND);
      assertArrayEquals(secret, rsa.doFinal(enc, 0, enc.length));
    }
    // A 1032-bit pair is refused with InvalidKeyException, and the 1024-bit pair is still returned
    // afterwards, so the failed add replaced nothing.
    assertThrows(InvalidKeyException.class, () -> cs.addRSAExportKey(cs.generateRSAExportKey(1032, RND)));
    assertSame(pairs[1], cs.getRSAExportKey(1024));
  }
}
