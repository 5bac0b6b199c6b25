package com.zalmerix.tls.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmerix.tls.ciphersuite.CipherSuite;
import com.zalmerix.tls.ciphersuite.CipherSuiteSupport;
import com.zalmerix.tls.ciphersuite.CipherSuites;
import com.zalmerix.tls.provider.cipher.JSAFE_RSA;
import com.zalmerix.tls.provider.interfaces.ECPrivateKey;
import com.zalmerix.tls.provider.interfaces.ECPublicKey;
import com.zalmerix.tls.provider.interfaces.RSAPrivateKey;
import com.zalmerix.tls.provider.interfaces.RSAPublicKey;
import com.zalmerix.tls.provider.ka.DHKeyAgreement;
import com.zalmerix.tls.provider.kf.JSAFE_RSAKeyFactory;
import com.zalmerix.tls.provider.kpg.JSAFE_RSAKeyPairGenerator;
import com.zalmerix.tls.provider.sig.JSAFE_RSASignature;
import com.zalmerix.tls.provider.spec.DHParameters;
import com.zalmerix.tls.provider.spec.DHPrivateKey;
import com.zalmerix.tls.provider.spec.DHPublicKey;
import com.zalmerix.tls.provider.spec.JSAFE_RSAPublicKey;
import com.zalmerix.tls.provider.spec.RSAParameters;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.asn1.x509.Certificate;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Issue 4, jobs 3-7: RSA through the provider (ECCpresso_* classes) and through the JSAFE_*
 * classes called directly, DSA, EC, DH and the cipher suites they enable. The keys of
 * example/rsa.pem and example/ec.pem (made by openssl) stand for a certificate's keys; the JDK's
 * own RSA and DSA are the peers.
 */
class ProviderPublicKeyTest {

  /**
   * One shared random source, passed to the provider's init and initialize calls, so generated
   * keys and randomized signatures or padding differ from run to run.
   */
  static final SecureRandom RND = new SecureRandom();
  /**
   * Each pair maps the provider's algorithm name to the JDK's name for the same hashed PKCS#1
   * signature, so either side can check a signature the other made.
   */
  static final String[][] HASHED = { { "MD5/RSA", "MD5withRSA" }, { "SHA/RSA", "SHA1withRSA" },
                                     { "MD2/RSA", "MD2withRSA" } };
  /** The two RSA paths: 0 the provider's getInstance, 1 the JSAFE classes. */
  static final int[] PATHS = { 0, 1 };

  /**
   * Filled once by readIdentities. The PKCS#8 arrays are decrypted keys and rsaSpki is the whole
   * SubjectPublicKeyInfo. ecPoint is only the bit-string contents of the certificate's key field,
   * with no algorithm identifier.
   */
  static byte[] rsaPkcs8, rsaSpki, ecPkcs8, ecPoint;
  /**
   * The same RSA pair as rsaSpki and rsaPkcs8, held as JDK objects so the JDK can sign, verify and
   * encrypt as the peer.
   */
  static java.security.interfaces.RSAPublicKey jdkPub;
  static PrivateKey jdkPriv;

  @BeforeAll
  static void readIdentities() throws Exception {
    // Each identity file holds three PEM blocks in order. Index 0 is the leaf certificate and 2
    // the encrypted key; index 1, the CA, is not used here.
    byte[][] rsa = pem("rsa"), ec = pem("ec");
    rsaSpki = Certificate.getInstance(rsa[0]).getSubjectPublicKeyInfo().getEncoded();
    ecPoint = Certificate.getInstance(ec[0]).getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
    rsaPkcs8 = decrypt(rsa[2]);
    ecPkcs8 = decrypt(ec[2]);
    // The JDK's RSA factory reads the same encodings, so the JDK peer holds the certificate's
    // keys.
    java.security.KeyFactory kf = java.security.KeyFactory.getInstance("RSA");
    jdkPub = (java.security.interfaces.RSAPublicKey)kf.generatePublic(new X509EncodedKeySpec(rsaSpki));
    jdkPriv = kf.generatePrivate(new PKCS8EncodedKeySpec(rsaPkcs8));
  }

  /** The PEM blocks of an identity file: leaf, CA, encrypted key. */
  static byte[][] pem(String name) throws Exception {
    // Splitting on the marker lines leaves the text before the first marker at index 0 and each
    // Base64 body at an odd index, with the gaps between an END and the next BEGIN at even
    // indexes. For example, three blocks give six or seven parts, with bodies at 1, 3 and 5.
    String[] parts = Files.readString(Path.of("example", name + ".pem")).split("-----[A-Z ]+-----");
    List<byte[]> blocks = new ArrayList<>();
    // The MIME decoder skips the line breaks inside each body, which the basic Base64 decoder
    // would reject.
    for (int i = 1; i < parts.length; i += 2)
      blocks.add(Base64.getMimeDecoder().decode(parts[i]));
    return blocks.toArray(new byte[0][]);
  }

  static byte[] decrypt(byte[] der) throws Exception {
    // Uses the PBE algorithm named inside the structure and derives its key from the fixed
    // passphrase. A wrong passphrase or an algorithm the JDK lacks makes getInstance or getKeySpec
    // throw, which fails the whole class in @BeforeAll.
    EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
    return info.getKeySpec(SecretKeyFactory.getInstance(info.getAlgName())
        .generateSecret(new PBEKeySpec("password".toCharArray()))).getEncoded();
  }

  static byte[] random(int n) { byte[] b = new byte[n]; RND.nextBytes(b); return b; }

  /**
   * Flips the low bit of the middle byte of a copy, so the caller's array stays intact and
   * negative checks use data that differs in exactly one bit; for 300 bytes that is byte 150.
   */
  static byte[] changed(byte[] b) { b = b.clone(); b[b.length / 2] ^= 1; return b; }

  /**
   * Signature here resolves to this package's class, not java.security.Signature, which is written
   * out in full wherever the JDK is meant. The same holds for KeyFactory, Cipher, KeyPairGenerator
   * and KeyAgreement.
   */
  static Signature signature(int path, String algorithm) throws Exception {
    return path == 0 ? Signature.getInstance(algorithm) : new JSAFE_RSASignature(algorithm);
  }

  static KeyFactory rsaFactory(int path) throws Exception {
    return path == 0 ? KeyFactory.getInstance("RSA") : new JSAFE_RSAKeyFactory();
  }

  static Cipher rsaCipher(int path) throws Exception {
    return path == 0 ? Cipher.getInstance("RSA") : new JSAFE_RSA();
  }

  /**
   * A fresh instance per call, so no state carries over from one signature to the next.
   */
  static byte[] sign(int path, String algorithm, PrivateKey key, byte[] data) throws Exception {
    Signature s = signature(path, algorithm);
    s.initSign(key, RND);
    s.update(data);
    return s.sign();
  }

  static boolean verify(int path, String algorithm, PublicKey key, byte[] data, byte[] sig)
      throws Exception {
    Signature s = signature(path, algorithm);
    s.initVerify(key);
    s.update(data);
    return s.verify(sig);
  }

  static byte[] jdkSign(String algorithm, PrivateKey key, byte[] data) throws Exception {
    java.security.Signature s = java.security.Signature.getInstance(algorithm);
    s.initSign(key);
    s.update(data);
    return s.sign();
  }

  static boolean jdkVerify(String algorithm, PublicKey key, byte[] data, byte[] sig) throws Exception {
    java.security.Signature s = java.security.Signature.getInstance(algorithm);
    s.initVerify(key);
    s.update(data);
    return s.verify(sig);
  }

  /**
   * Encrypts or decrypts the whole array in one doFinal with a fresh cipher on the chosen path;
   * mode is the provider Cipher's ENCRYPT_MODE or DECRYPT_MODE.
   */
  static byte[] rsa(int path, int mode, Key key, byte[] data) throws Exception {
    Cipher c = rsaCipher(path);
    c.init(mode, key, RND);
    return c.doFinal(data, 0, data.length);
  }

  /**
   * doPhase with true marks the peer's key as the last phase, which is the two-party case; after
   * it, generateSecret gives the shared value.
   */
  static byte[] agree(KeyAgreement agreement, PrivateKey mine, PublicKey peer) throws Exception {
    agreement.init(mine, RND);
    agreement.doPhase(peer, true);
    return agreement.generateSecret();
  }

  @Test
  void rsaKeyFactoriesReadPkcs8AndX509IntoTheProjectsOwnKeys() throws Exception {
    for (int path : PATHS) {
      KeyFactory kf = rsaFactory(path);
      // Both paths must return the project's own RSA interfaces rather than the JDK's, and must
      // accept null as the second argument when the input is an encoding.
      assertInstanceOf(RSAPrivateKey.class, kf.createPrivateKey(rsaPkcs8, null));
      // createPublicKey takes either an encoded SubjectPublicKeyInfo with null, or the modulus and
      // exponent as two arguments. Both forms must yield the JDK's numbers.
      for (PublicKey key : new PublicKey[] { kf.createPublicKey(rsaSpki, null),
          kf.createPublicKey(jdkPub.getModulus(), jdkPub.getPublicExponent()) }) {
        RSAPublicKey pub = assertInstanceOf(RSAPublicKey.class, key);
        assertEquals(jdkPub.getModulus(), pub.getModulus());
        assertEquals(jdkPub.getPublicExponent(), pub.getPublicExponent());
      }
    }
  }

  @Test
  void rawRsaSignatureOverTheMd5Sha1HashInteroperatesWithTheJdk() throws Exception {
    // 36 bytes match an MD5 hash (16) followed by a SHA-1 hash (20), the unhashed input that raw
    // RSA signs. Random bytes serve because the "RSA" algorithm hashes nothing itself.
    byte[] hash = random(36);
    for (int path : PATHS) {
      KeyFactory kf = rsaFactory(path);
      // the handshake's way: the MD5 and the SHA-1 hash fed one after the other
      Signature s = signature(path, "RSA");
      s.initSign(kf.createPrivateKey(rsaPkcs8, null), RND);
      s.update(hash, 0, 16);
      s.update(Arrays.copyOfRange(hash, 16, 36));
      byte[] sig = s.sign();
      // the same instance signs again, from no data
      s.update(hash);
      // PKCS#1 signing has no randomness, so signing the same 36 bytes again must give the same
      // bytes. This also shows that sign() leaves the instance ready for reuse.
      assertArrayEquals(sig, s.sign(), "path " + path);
      // and the ServerKeyExchange's key, made from modulus and exponent
      PublicKey pub = kf.createPublicKey(jdkPub.getModulus(), jdkPub.getPublicExponent());
      // The JDK's NONEwithRSA pads and signs the input as given, with no DigestInfo, so a match
      // means the provider's raw RSA pads the same way.
      assertTrue(jdkVerify("NONEwithRSA", jdkPub, hash, sig), "path " + path);
      assertTrue(verify(path, "RSA", pub, hash, sig), "path " + path);
      assertFalse(verify(path, "RSA", pub, changed(hash), sig), "path " + path);
      // The reverse direction: the provider verifies a signature the JDK made.
      assertTrue(verify(path, "RSA", pub, hash, jdkSign("NONEwithRSA", jdkPriv, hash)));
    }
  }

  @Test
  void hashedRsaSignaturesSignVerifyAndMatchTheJdks() throws Exception {
    byte[] data = random(300);
    for (int path : PATHS) {
      KeyFactory kf = rsaFactory(path);
      PrivateKey priv = kf.createPrivateKey(rsaPkcs8, null);
      PublicKey pub = kf.createPublicKey(rsaSpki, null);
      for (String[] a : HASHED) {
        String what = a[0] + " on path " + path;
        byte[] sig = sign(path, a[0], priv, data);
        assertTrue(verify(path, a[0], pub, data, sig), what);
        assertFalse(verify(path, a[0], pub, changed(data), sig), what);
        assertTrue(jdkVerify(a[1], jdkPub, data, sig), what);
        assertTrue(verify(path, a[0], pub, data, jdkSign(a[1], jdkPriv, data)), what);
      }
    }
  }

  @Test
  void dsaAndRawDsaSignaturesInteroperateWithTheJdk() throws Exception {
    // The DSA pair comes from the provider's generator, yet the JDK signs and verifies with it, so
    // the JDK's DSA must accept the provider's key objects.
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA");
    kpg.initialize(1024, RND);
    KeyPair kp = kpg.genKeyPair();
    PrivateKey priv = kp.getPrivate();
    PublicKey pub = kp.getPublic();
    byte[] data = random(100);
    // The 20-byte SHA-1 digest of data, which is what RawDSA receives below.
    byte[] hash = java.security.MessageDigest.getInstance("SHA-1").digest(data);

    byte[] sig = sign(0, "DSA", priv, data);
    assertTrue(verify(0, "DSA", pub, data, sig));
    assertFalse(verify(0, "DSA", pub, changed(data), sig));
    assertTrue(jdkVerify("SHA1withDSA", pub, data, sig));
    assertTrue(verify(0, "DSA", pub, data, jdkSign("SHA1withDSA", priv, data)));

    // RawDSA signs the SHA-1 hash the caller computed: the same signature as DSA over the data
    sig = sign(0, "RawDSA", priv, hash);
    assertTrue(verify(0, "RawDSA", pub, hash, sig));
    assertFalse(verify(0, "RawDSA", pub, changed(hash), sig));
    assertTrue(verify(0, "DSA", pub, data, sig));
  }

  @Test
  void ecKeyFactoryReadsPkcs8AndARawPointAndEcdsaSignsAndVerifies() throws Exception {
    KeyFactory kf = KeyFactory.getInstance("EC");
    // assertInstanceOf returns its argument already cast, so the key is checked and kept in one
    // step.
    PrivateKey priv = assertInstanceOf(ECPrivateKey.class, kf.createPrivateKey(ecPkcs8, null));
    // The public key is read from the bare point bytes of the certificate, with null as the second
    // argument.
    PublicKey pub = assertInstanceOf(ECPublicKey.class, kf.createPublicKey(ecPoint, null));
    byte[] hash = random(20);
    byte[] sig = sign(0, "ECDSA", priv, hash);
    // r and s of sect163k1, 21 bytes each, as certificates carry them
    assertEquals(42, sig.length);
    assertTrue(verify(0, "ECDSA", pub, hash, sig));
    assertFalse(verify(0, "ECDSA", pub, changed(hash), sig));
  }

  @Test
  void rsaKeyPairGeneratorsAndRsaCiphersEncryptThePremasterSecret() throws Exception {
    byte[] premaster = random(48);
    javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
    for (int path : PATHS) {
      // The test requires default RSAParameters to give 1024-bit keys. The 512-bit case uses F4 as
      // the public exponent and, on path 0, the algorithm named RSA_EXPORT.
      for (int bits : new int[] { 1024, 512 }) {
        KeyPairGenerator kpg = path == 1 ? new JSAFE_RSAKeyPairGenerator()
            : KeyPairGenerator.getInstance(bits == 512 ? "RSA_EXPORT" : "RSA");
        kpg.initialize(bits == 512 ? new RSAParameters(512, RSAParameters.F4) : new RSAParameters(), RND);
        KeyPair kp = kpg.genKeyPair();
        RSAPublicKey pub = assertInstanceOf(RSAPublicKey.class, kp.getPublic());
        assertInstanceOf(RSAPrivateKey.class, kp.getPrivate());
        // The modulus must have exactly the requested bit length, so a generated modulus with a
        // zero top bit fails.
        assertEquals(bits, pub.getModulus().bitLength());
        byte[] encrypted = rsa(path, Cipher.ENCRYPT_MODE, pub, premaster);
        // PKCS#1 encryption output has the modulus's byte length, 128 for 1024 bits and 64 for
        // 512, whatever the input length. The 48-byte premaster still fits in 512 bits because the
        // padding needs at least 11 bytes: 64 - 11 = 53.
        assertEquals(bits / 8, encrypted.length);
        assertArrayEquals(premaster, rsa(path, Cipher.DECRYPT_MODE, kp.getPrivate(), encrypted));
      }
      KeyFactory kf = rsaFactory(path);
      // The JDK decrypts what the provider encrypted under the certificate key, then the provider
      // decrypts what the JDK encrypted, so both sides must share the padding. The one JDK cipher
      // is re-initialized for each direction.
      jdk.init(javax.crypto.Cipher.DECRYPT_MODE, jdkPriv);
      assertArrayEquals(premaster,
          jdk.doFinal(rsa(path, Cipher.ENCRYPT_MODE, kf.createPublicKey(rsaSpki, null), premaster)));
      jdk.init(javax.crypto.Cipher.ENCRYPT_MODE, jdkPub);
      assertArrayEquals(premaster, rsa(path, Cipher.DECRYPT_MODE,
          kf.createPrivateKey(rsaPkcs8, null), jdk.doFinal(premaster)));
    }
  }

  @Test
  void jsafePublicKeyFromModulusAndExponentEncodesLikeTheJdk() throws Exception {
    // 512, 1024 and 2048 bits take the short, one-byte and two-byte DER length forms
    java.security.KeyPairGenerator kpg = java.security.KeyPairGenerator.getInstance("RSA");
    for (int bits : new int[] { 512, 1024, 2048 }) {
      kpg.initialize(bits);
      java.security.interfaces.RSAPublicKey ref =
          (java.security.interfaces.RSAPublicKey)kpg.generateKeyPair().getPublic();
      // A key built from the modulus and exponent must encode exactly like the JDK's X.509 form,
      // both through the static encoder and through getEncoded.
      JSAFE_RSAPublicKey key = new JSAFE_RSAPublicKey(ref.getModulus(), ref.getPublicExponent());
      assertArrayEquals(ref.getEncoded(), JSAFE_RSAPublicKey.encodeRSAPublicKey(
          ref.getModulus(), ref.getPublicExponent()), bits + " bits");
      assertArrayEquals(ref.getEncoded(), key.getEncoded(), bits + " bits");
    }
  }

  @Test
  void dhKeyAgreementGivesBothPartiesTheSameSecretWithoutLeadingZeros() throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH");
    // Both pairs come from one default DHParameters and so share p and g, which a common secret
    // requires.
    kpg.initialize(new DHParameters(), RND);
    KeyPair a = kpg.genKeyPair(), b = kpg.genKeyPair();
    // The names DiffieHellman and DH, and a DHKeyAgreement built directly, must all give the same
    // bytes.
    byte[] secret = agree(KeyAgreement.getInstance("DiffieHellman"), a.getPrivate(), b.getPublic());
    assertArrayEquals(secret, agree(KeyAgreement.getInstance("DH"), b.getPrivate(), a.getPublic()));
    assertArrayEquals(secret, agree(new DHKeyAgreement(), b.getPrivate(), a.getPublic()));

    // a secret whose top byte is zero loses it, as other TLS implementations do
    BigInteger p = new DHParameters(512).getP(), g = new DHParameters(512).getG();
    // The exponents are drawn here rather than generated, so the test controls the size of the
    // secret.
    BigInteger xb = new BigInteger(500, RND), yb = g.modPow(xb, p), xa;
    do {
      xa = new BigInteger(500, RND);
    } while (yb.modPow(xa, p).bitLength() > 504);
    byte[] z = yb.modPow(xa, p).toByteArray();
    // toByteArray adds a zero sign byte when the top bit is set. A 504-bit value gives 64 bytes
    // starting with 0, and stripping it leaves the 63 unsigned bytes that the agreement must
    // return. A 500-bit value is already 63 bytes long.
    byte[] expected = z[0] == 0 ? Arrays.copyOfRange(z, 1, z.length) : z;
    DHPrivateKey mine = new DHPrivateKey(xa, p, g);
    DHPublicKey peer = new DHPublicKey(yb, p, g);
    assertArrayEquals(expected, agree(KeyAgreement.getInstance("DH"), mine, peer));
    assertArrayEquals(expected, agree(new DHKeyAgreement(), mine, peer));
  }

  @Test
  void ecdhGivesBothPartiesTheSameSecretOverEncodedKeys() throws Exception {
    // The generator is initialized with size 0, and the pairs it makes serve both ECDH and ECDSA
    // below.
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("ECDSA");
    kpg.initialize(0, RND);
    KeyPair a = kpg.genKeyPair(), b = kpg.genKeyPair();
    KeyFactory kf = KeyFactory.getInstance("EC");
    // each side reads the other's public key from its encoding, as the key exchange carries it
    byte[] secret = agree(KeyAgreement.getInstance("ECDH"), a.getPrivate(),
                          kf.createPublicKey(b.getPublic().getEncoded(), null));
    // The secret has 21 bytes, the same width as each of r and s in the ECDSA test.
    assertEquals(21, secret.length);
    assertArrayEquals(secret, agree(KeyAgreement.getInstance("ECDH"), b.getPrivate(),
                                    kf.createPublicKey(a.getPublic().getEncoded(), null)));
    // A private key read back from its own encoding must still give the same secret.
    assertArrayEquals(secret, agree(KeyAgreement.getInstance("ECDH"),
        kf.createPrivateKey(b.getPrivate().getEncoded(), null), a.getPublic()));
    byte[] hash = random(20);
    assertTrue(verify(0, "ECDSA", a.getPublic(), hash, sign(0, "ECDSA", a.getPrivate(), hash)));
  }

  @Test
  void everyDeclaredCipherSuiteIsSupported() throws Exception {
    List<String> declared = new ArrayList<>();
    // Collects the description of every public CipherSuite field by reflection, except
    // TLS_NULL_WITH_NULL_NULL. f.get(null) requires these fields to be static.
    for (Field f : CipherSuites.class.getFields())
      if (f.getType() == CipherSuite.class && !f.getName().equals("TLS_NULL_WITH_NULL_NULL"))
        declared.add(((CipherSuite)f.get(null)).getDescription());
    // The supported list is read right after reset, so the comparison uses the list as reset
    // leaves it.
    CipherSuiteSupport.reset();
    List<String> listed = new ArrayList<>();
    for (CipherSuite suite : CipherSuiteSupport.getCipherSuites())
      listed.add(suite.getDescription());
    // Both lists are sorted in natural String order (null comparator), so the comparison checks
    // which names appear and how often, not their order.
    declared.sort(null);
    listed.sort(null);
    assertEquals(declared, listed);
  }
}
