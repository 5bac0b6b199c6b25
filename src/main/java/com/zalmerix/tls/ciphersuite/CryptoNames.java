/*
 * Supplies shared names for cipher suites and key derivation: exportability flags, algorithm
 * strings passed to provider getInstance calls, and integer codes 0 to 8 for key-agreement kinds.
 */
package com.zalmerix.tls.ciphersuite;

public interface CryptoNames {

  /**
   * Last CipherSuite constructor argument; true makes SecurityParameters.deriveKeys run its export
   * key step.
   */
  static final boolean IS_EXPORTABLE = true;
  static final boolean IS_NOT_EXPORTABLE = false;

  static final String NULL_CIPHER     = "NullCipher";
  static final String RSA_CIPHER      = "RSA";
  static final String DES             = "DES";
  static final String DESede          = "DESede";
  static final String RC4             = "RC4";

  // Key Agreement types
  static final int NULL_KEY_AGREEMENT = 0;
  static final int DH_anon = 1;
  static final int DHE_DSS = 2;
  static final int DHE_DSS_EXPORT = 3;
  static final int DHE_DSS_EXPORT1024 = 4;
  static final int ECDH_ECDSA = 5;
  static final int RSA_KEY_AGREEMENT = 6;
  static final int RSA_EXPORT_KEY_AGREEMENT = 7;
  static final int RSA_EXPORT1024_KEY_AGREEMENT = 8;

  static final String DIFFIE_HELLMAN  = "DiffieHellman";
  static final String ECDH  = "ECDH";
  static final String ANONYMOUS       = "Anonymous";
  static final String DSA             = "DSA";
  static final String RSA             = "RSA";
  static final String ECDSA           = "ECDSA";

  /**
   * Both digest names and suite MAC names; getMac maps them to HMAC or SSL3MAC names by protocol
   * version.
   */
  static final String SHA             = "SHA";
  static final String MD5             = "MD5";
  static final String NULL_MAC        = "NullMac";

  static final String HMAC_SHA        = "HmacSHA1";
  static final String HMAC_MD5        = "HmacMD5";
  static final String SSL3MAC_SHA     = "SSL3MAC_SHA";
  static final String SSL3MAC_MD5     = "SSL3MAC_MD5";
}
