package com.zalmerix.security.cert.internal.x509;

import com.zalmerix.tls.provider.Cipher;
import com.zalmerix.tls.provider.KeyFactory;
import com.zalmerix.tls.provider.MessageDigest;

import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Vector;

import javax.crypto.spec.SecretKeySpec;
import javax.security.cert.CertificateEncodingException;
import javax.security.cert.X509Certificate;

/**
 * Reads identities and trusted certificates from PEM text: CERTIFICATE blocks, and a private key
 * as a PKCS#8 PRIVATE KEY block or as an ENCRYPTED PRIVATE KEY block under pbeWithMD5AndDES-CBC.
 * Every failure becomes a KeyManagementException.
 */
public class SSLPlusSupport {

  private static BASE64Decoder decoder = new BASE64Decoder();

  /**
   * @return the certificates in stream order (leaf first), then the private key as last element
   */
  public static Vector getLocalIdentity(InputStream in, char[] password)
         throws KeyManagementException {
    Vector identity = new Vector();
    PrivateKey key = readPEM(in, password, identity);
    if (key == null || identity.isEmpty()) {
      throw new KeyManagementException("No certificate and private key found");
    }
    identity.addElement(key);
    return identity;
  }

  /**
   * @return the certificates in stream order, an empty array if there are none
   */
  public static X509Certificate[] getTrustedCertificates(InputStream in)
         throws KeyManagementException {
    Vector certs = new Vector();
    readPEM(in, null, certs);
    X509Certificate[] trusted = new X509Certificate[certs.size()];
    certs.copyInto(trusted);
    return trusted;
  }

  /**
   * Adds each certificate to certs and returns the last private key, or null. Keys are skipped
   * when password is null.
   */
  private static PrivateKey readPEM(InputStream in, char[] password, Vector certs)
          throws KeyManagementException {
    PrivateKey key = null;
    try {
      String pem = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
      int begin = pem.indexOf("-----BEGIN ");
      while (begin >= 0) {
        int start = pem.indexOf("-----", begin + 11) + 5;
        String label = pem.substring(begin + 11, start - 5);
        int end = pem.indexOf("-----END " + label, start);
        byte[] der = decoder.decodeBuffer(pem.substring(start, end));
        if (label.equals("CERTIFICATE")) {
          certs.addElement(new X509V3CertImpl(der));
        } else if (label.equals("PRIVATE KEY") && password != null) {
          key = decodeKey(der);
        } else if (label.equals("ENCRYPTED PRIVATE KEY") && password != null) {
          try {
            key = decodeKey(decrypt(der, password));
          } catch (Exception e) {
            throw new KeyManagementException("Cannot read the encrypted private key (wrong password?)");
          }
        }
        begin = pem.indexOf("-----BEGIN ", end);
      }
    } catch (KeyManagementException e) {
      throw e;
    } catch (Exception e) {
      throw new KeyManagementException(e.toString());
    }
    return key;
  }

  /**
   * Decodes a PKCS#8 PrivateKeyInfo with the provider's key factory for the key's algorithm.
   */
  private static PrivateKey decodeKey(byte[] pkcs8) throws Exception {
    DERInfo info = DERIterator.getInfo(pkcs8, 0);
    // skip the version to reach the algorithm identifier
    info = DERIterator.getInfo(pkcs8, info.getContentStart());
    info = DERIterator.getInfo(pkcs8, info.getContentStart() + info.getContentLen());
    String algorithm;
    switch (oid(pkcs8, info.getContentStart())) {
    case DERObjectIdentifier.rsaEncryption:
      algorithm = "RSA";
      break;
    case DERObjectIdentifier.dsa:
      algorithm = "DSA";
      break;
    case DERObjectIdentifier.ecPublicKey:
      algorithm = "EC";
      break;
    default:
      throw new KeyManagementException("Unsupported private key algorithm");
    }
    return KeyFactory.getInstance(algorithm).createPrivateKey(pkcs8, null);
  }

  /**
   * Decrypts an EncryptedPrivateKeyInfo (PKCS#5 PBES1): MD5 over the password and the salt, then
   * over its own output until the iteration count is reached, gives the DES key and the IV.
   */
  private static byte[] decrypt(byte[] der, char[] password) throws Exception {
    DERInfo info = DERIterator.getInfo(der, 0);
    DERInfo algorithm = DERIterator.getInfo(der, info.getContentStart());
    if (oid(der, algorithm.getContentStart()) != DERObjectIdentifier.pbeWithMD5AndDES_CBC) {
      throw new KeyManagementException("Unsupported private key encryption");
    }
    // the parameters follow the OID: a sequence of the salt and the iteration count
    info = DERIterator.getInfo(der, algorithm.getContentStart());
    info = DERIterator.getInfo(der, info.getContentStart() + info.getContentLen());
    DERInfo salt = DERIterator.getInfo(der, info.getContentStart());
    info = DERIterator.getInfo(der, salt.getContentStart() + salt.getContentLen());
    int count = new BigInteger(1, Arrays.copyOfRange(der, info.getContentStart(),
                                    info.getContentStart() + info.getContentLen())).intValue();

    MessageDigest md5 = MessageDigest.getInstance("MD5");
    md5.update(new String(password).getBytes(StandardCharsets.UTF_8));
    md5.update(der, salt.getContentStart(), salt.getContentLen());
    byte[] dk = md5.digest();
    for (int i = 1; i < count; i++) {
      dk = md5.digest(dk);
    }
    Cipher des = Cipher.getInstance("DES");
    des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(dk, 0, 8, "DES"), Arrays.copyOfRange(dk, 8, 16));

    // the encrypted key is the octet string after the algorithm identifier
    info = DERIterator.getInfo(der, algorithm.getContentStart() + algorithm.getContentLen());
    byte[] plain = des.doFinal(der, info.getContentStart(), info.getContentLen());
    // drop the PKCS#5 padding
    return Arrays.copyOf(plain, plain.length - plain[plain.length - 1]);
  }

  // the DERObjectIdentifier code of the OID element at pos
  private static int oid(byte[] der, int pos) throws CertificateEncodingException {
    DERInfo info = DERIterator.getInfo(der, pos);
    return DERObjectIdentifier.getOIDValue(Arrays.copyOfRange(der, info.getContentStart(),
                                             info.getContentStart() + info.getContentLen()));
  }
}
