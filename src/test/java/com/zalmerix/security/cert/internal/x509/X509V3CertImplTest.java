/*
 * Checks certificate parsing and verification against PEM files: subject, issuer, key algorithm
 * and validity dates, signature checks for each algorithm, reading DER from a stream that delivers
 * it in pieces, re-encoding a DSA private key, and server-gated-crypto classification. The read
 * helper and the EX and T folder constants are public and static so that CertificateSupportTest
 * can import them. Each test reads its files through read, which returns every certificate in a
 * file in file order.
 */
package com.zalmerix.security.cert.internal.x509;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.security.SignatureException;
import java.time.Instant;
import java.util.TimeZone;

import javax.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

public class X509V3CertImplTest {
  /**
   * EX holds the example identities and CAs, T the test-only certificates; both paths are relative
   * to the working directory.
   */
  public static final String EX = "example/", T = "src/test/resources/certs/";

  /** The certificates of a PEM file, in file order. */
  public static X509Certificate[] read(String file) throws Exception {
    // try-with-resources closes the file after parsing, including when parsing throws.
    try (InputStream in = new FileInputStream(file)) {
      return SSLPlusSupport.getTrustedCertificates(in);
    }
  }

  @Test
  void parsesNamesDatesAndKeys() throws Exception {
    // Names are expected with the most specific part first and parts separated by ", ".
    String ex = "O=Example, C=US", ca = "CN=Example CA, " + ex, ca2 = "CN=Test-CA-2, O=Test";
    // file, subject, issuer, key algorithm, first and last year of validity (as openssl x509 -dates)
    Object[][] cases = {
      {EX + "ca.pem", ca, ca, "RSA", 2026, 2046},
      {EX + "rsa.pem", "CN=localhost, OU=rsa, " + ex, ca, "RSA", 2026, 2046},
      {EX + "dsa.pem", "CN=localhost, OU=dsa, " + ex, ca, "DSA", 2026, 2046},
      {EX + "ec.pem", "CN=localhost, OU=ec, " + ex, ca, "EC", 2026, 2046},
      {T + "expired.pem", "CN=leaf, O=Test", ca2, "RSA", 2001, 2011},
      {T + "dsa.pem", "CN=dsa, O=Test", "CN=dsa, O=Test", "DSA", 2026, 2046},
      {T + "ec.pem", "CN=ec, O=Test", "CN=ec, O=Test", "EC", 2026, 2046}};
    TimeZone zone = TimeZone.getDefault();
    // With a +05:00 default zone, a date read as local time would be five hours off the expected
    // UTC instant; the finally restores the zone for other tests.
    TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00")); // the dates are UTC in any local zone
    try {
      for (Object[] c : cases) {
        X509Certificate cert = read((String) c[0])[0];
        assertEquals(c[1], cert.getSubjectDN().getName(), (String) c[0]);
        assertEquals(c[2], cert.getIssuerDN().toString(), (String) c[0]);
        assertEquals(c[3], cert.getPublicKey().getAlgorithm(), (String) c[0]);
        // Every validity bound is midnight UTC on 1 January, so 2026 becomes 2026-01-01T00:00:00Z.
        assertEquals(Instant.parse(c[4] + "-01-01T00:00:00Z"), cert.getNotBefore().toInstant());
        assertEquals(Instant.parse(c[5] + "-01-01T00:00:00Z"), cert.getNotAfter().toInstant());
      }
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  @Test
  void verifiesWithTheIssuersKeyOnly() throws Exception {
    // ca2 also holds an RSA key, so the wrong-issuer check fails on the signature itself and not
    // on a key type mismatch.
    X509Certificate ca = read(EX + "ca.pem")[0], ca2 = read(T + "ca2.pem")[0];
    X509Certificate dsa = read(T + "dsa.pem")[0];
    // ec.pem holds two self-signed EC certificates, each chosen for one edge in how r and s are
    // encoded.
    X509Certificate[] ec = read(T + "ec.pem");
    // certificate, its issuer, another issuer with a key of the same type
    X509Certificate[][] cases = {
      {read(EX + "rsa.pem")[0], ca, ca2},           // sha1WithRSA
      {read(T + "md5.pem")[0], ca2, ca},            // md5WithRSA
      {dsa, dsa, read(EX + "dsa.pem")[0]},          // dsaWithSHA1
      {ec[0], ec[0], read(EX + "ec.pem")[0]},       // ecdsa-with-SHA1, r and s of 21 bytes
      {ec[1], ec[1], read(EX + "ec.pem")[0]}};      // r and s below 2^160 (DER with a leading 0)
    for (X509Certificate[] c : cases) {
      // The issuer's key must verify the signature, while another key of the same algorithm must
      // give SignatureException and no other exception.
      c[0].verify(c[1].getPublicKey());
      assertThrows(SignatureException.class, () -> c[0].verify(c[2].getPublicKey()),
                   c[0].getSubjectDN().getName());
    }
  }

  @Test
  void readsACertificateFromAStreamThatHasOnlyPartOfItAvailable() throws Exception {
    // The DER form of the leaf in rsa.pem.
    byte[] der = read(EX + "rsa.pem")[0].getEncoded();
    // The first stream ends after 100 bytes, mid-certificate, so the parser must keep reading
    // across a short read until it has the whole encoded length.
    InputStream in = new SequenceInputStream(new ByteArrayInputStream(der, 0, 100),
                                             new ByteArrayInputStream(der, 100, der.length - 100));
    // Re-encoding must return exactly the bytes that were read.
    assertArrayEquals(der, new X509V3CertImpl(in).getEncoded());
  }

  @Test
  void dsaPrivateKeyEncodesTheFormItReads() throws Exception {
    // SEQUENCE { SEQUENCE { p, q, g }, x }
    DerOutputStream pqg = new DerOutputStream(), key = new DerOutputStream(), der = new DerOutputStream();
    // A small but consistent DSA group: q = 11 divides p - 1 = 22, and 4^11 mod 23 = 1 (4^8 = 9
    // and 4^2 = 16 mod 23, 9 * 16 * 4 = 576 = 25 * 23 + 1); the private value x is 7.
    for (int v : new int[] {23, 11, 4}) {
      pqg.putInteger(new BigInt(BigInteger.valueOf(v)));
    }
    // write(tag, bytes) wraps the encoded p, q and g as the contents of a SEQUENCE.
    key.write((byte) DERInfo.TagSequence, pqg.toByteArray());
    key.putInteger(new BigInt(BigInteger.valueOf(7)));
    der.write((byte) DERInfo.TagSequence, key.toByteArray());
    DSAPrivateKeyImpl dsa = new DSAPrivateKeyImpl(der.toByteArray());
    assertEquals(BigInteger.valueOf(7), dsa.getX());
    // The key must encode back to the same bytes, so it keeps the layout it parsed.
    assertArrayEquals(der.toByteArray(), dsa.getEncoded());
  }

  @Test
  void sgcTypeFollowsExtendedKeyUsage() throws Exception {
    // Only zero versus nonzero is checked, not which SGC type is reported.
    assertNotEquals(0, sgcType(EX + "sgc.pem")); // Netscape step-up
    assertNotEquals(0, sgcType(T + "mssgc.pem")); // Microsoft SGC
    // A Microsoft usage other than SGC next to serverAuth must not count as SGC.
    assertEquals(0, sgcType(T + "md5.pem")); // serverAuth and Microsoft 1.3.6.1.4.1.311.10.3.2
    assertEquals(0, sgcType(EX + "rsa.pem")); // no extensions
    // An empty chain gives 0 and does not throw.
    assertEquals(0, new ServerGatedCryptoCert(new X509Certificate[0]).getSGCCertificateType());
  }

  private static int sgcType(String file) throws Exception {
    return new ServerGatedCryptoCert(read(file)).getSGCCertificateType();
  }
}
