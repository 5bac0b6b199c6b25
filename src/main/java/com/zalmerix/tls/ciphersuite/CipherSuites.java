/*
 * Declares a fixed table of cipher suites as shared constants, each built once when the interface
 * is initialized. Each suite combines a key-agreement code and three algorithm names (bulk cipher,
 * MAC and authentication) from CryptoNames with three integers and an exportability flag.
 * SecurityParameters reads a suite through getters: the cipher and MAC names pick provider
 * instances, the key lengths size the derived keys, and isExportable decides whether the extra
 * export derivation runs. Each numeric code passed as the sixth argument differs from every other
 * one in the table.
 */
package com.zalmerix.tls.ciphersuite;

/**
 * Extending CryptoNames lets these constants, and any class implementing this interface, use the
 * algorithm names unqualified; every field here is implicitly public, static and final.
 */
public interface CipherSuites extends CryptoNames {

  // NULL CIPHER SUITES
  public static final CipherSuite TLS_NULL_WITH_NULL_NULL =
         new CipherSuite();

  /**
   * Null-cipher suite with zero for both length arguments; it is still flagged exportable, so
   * SecurityParameters.deriveKeys sends it through the export key derivation too.
   */
  public static final CipherSuite TLS_RSA_WITH_NULL_MD5 =
    new CipherSuite("TLS_RSA_WITH_NULL_MD5",
                    RSA_KEY_AGREEMENT,
                    NULL_CIPHER,
                    MD5,
                    RSA_CIPHER,
                    1,
                    0,
                    0,
                    IS_EXPORTABLE);

  /**
   * Same as the MD5 variant except for the MAC name, which getMac in SecurityParameters turns into
   * HMACSHA1 under TLS 1.0 or SSL3MAC_SHA under SSL 3.0.
   */
  public static final CipherSuite TLS_RSA_WITH_NULL_SHA =
    new CipherSuite("TLS_RSA_WITH_NULL_SHA",
                    RSA_KEY_AGREEMENT,
                    NULL_CIPHER,
                    SHA,
                    RSA_CIPHER,
                    2,
                    0,
                    0,
                    IS_EXPORTABLE);

  // Full Strength CipherSuites
  public static final CipherSuite TLS_RSA_WITH_RC4_128_MD5 =
    new CipherSuite("TLS_RSA_WITH_RC4_128_MD5",
                    RSA_KEY_AGREEMENT,
                    RC4,
                    MD5,
                    RSA_CIPHER,
                    4,
                    16,
                    16,
                    IS_NOT_EXPORTABLE);

  /**
   * Differs from the RC4 MD5 suite only in MAC name and code; both length arguments are 16,
   * matching the 128 bits in the suite name.
   */
  public static final CipherSuite TLS_RSA_WITH_RC4_128_SHA =
    new CipherSuite("TLS_RSA_WITH_RC4_128_SHA",
                    RSA_KEY_AGREEMENT,
                    RC4,
                    SHA,
                    RSA_CIPHER,
                    5,
                    16,
                    16,
                    IS_NOT_EXPORTABLE);

  /**
   * DES takes 8 bytes for both lengths; the block size used for IVs comes from the provider
   * cipher, not from this table.
   */
  public static final CipherSuite TLS_RSA_WITH_DES_CBC_SHA =
    new CipherSuite("TLS_RSA_WITH_DES_CBC_SHA",
                    RSA_KEY_AGREEMENT,
                    DES,
                    SHA,
                    RSA_CIPHER,
                    9,
                    8,
                    8,
                    IS_NOT_EXPORTABLE);

  /**
   * Triple DES uses 24 bytes, three 8-byte DES keys, for both length arguments, the largest key
   * size in the table.
   */
  public static final CipherSuite TLS_RSA_WITH_3DES_EDE_CBC_SHA =
    new CipherSuite("TLS_RSA_WITH_3DES_EDE_CBC_SHA",
                    RSA_KEY_AGREEMENT,
                    DESede,
                    SHA,
                    RSA_CIPHER,
                    10,
                    24,
                    24,
                    IS_NOT_EXPORTABLE);

  // Exportable CipherSuites

  public static final CipherSuite TLS_RSA_EXPORT_WITH_RC4_40_MD5 =
    new CipherSuite("TLS_RSA_EXPORT_WITH_RC4_40_MD5",
                    RSA_EXPORT_KEY_AGREEMENT,
                    RC4,
                    MD5,
                    RSA_CIPHER,
                    3,
                    5,
                    16,
                    IS_EXPORTABLE);

  /**
   * The two lengths differ, 5 against 8, while full-strength suites pass equal values;
   * SecurityParameters sizes the key block by the material length and trims export keys to the
   * effective length.
   */
  public static final CipherSuite TLS_RSA_EXPORT_WITH_DES40_CBC_SHA =
    new CipherSuite("TLS_RSA_EXPORT_WITH_DES40_CBC_SHA",
                    RSA_EXPORT_KEY_AGREEMENT,
                    DES,
                    SHA,
                    RSA_CIPHER,
                    8,
                    5,
                    8,
                    IS_EXPORTABLE);


  /**
   * EXPORT1024 suites have their own key-agreement code but pass 8 and 8, so the DES lengths match
   * the full-strength DES suite even though the flag marks it exportable.
   */
  public static final CipherSuite TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA =
    new CipherSuite("TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA",
                    RSA_EXPORT1024_KEY_AGREEMENT,
                    DES,
                    SHA,
                    RSA_CIPHER,
                    98,
                    8,
                    8,
                    IS_EXPORTABLE);

  /**
   * Passes 7 and 16, so this exportable RC4 suite sits between the 5-byte export entries and the
   * 16-byte full-strength ones.
   */
  public static final CipherSuite TLS_RSA_EXPORT1024_WITH_RC4_56_SHA =
    new CipherSuite("TLS_RSA_EXPORT1024_WITH_RC4_56_SHA",
                    RSA_EXPORT1024_KEY_AGREEMENT,
                    RC4,
                    SHA,
                    RSA_CIPHER,
                    100,
                    7,
                    16,
                    IS_EXPORTABLE);

  // DHE_DSS CipherSuites

  public static final CipherSuite TLS_DHE_DSS_WITH_DES_CBC_SHA =
    new CipherSuite("TLS_DHE_DSS_WITH_DES_CBC_SHA",
                    DHE_DSS,
                    DES,
                    SHA,
                    DSA,
                    18,
                    8,
                    8,
                    IS_NOT_EXPORTABLE);

  /**
   * DHE_DSS suites name DSA as the authentication algorithm alongside the DHE_DSS key-agreement
   * code.
   */
  public static final CipherSuite TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA =
    new CipherSuite("TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
                    DHE_DSS,
                    DESede,
                    SHA,
                    DSA,
                    19,
                    24,
                    24,
                    IS_NOT_EXPORTABLE);

  /**
   * RC4 with DHE_DSS takes 16 and 16, matching the RSA RC4 suites.
   */
  public static final CipherSuite TLS_DHE_DSS_WITH_RC4_128_SHA =
    new CipherSuite("TLS_DHE_DSS_WITH_RC4_128_SHA",
                    DHE_DSS,
                    RC4,
                    SHA,
                    DSA,
                    102,
                    16,
                    16,
                    IS_NOT_EXPORTABLE);
  //Export CipherSuites

  public static final CipherSuite TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA =
    new CipherSuite("TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",
                    DHE_DSS_EXPORT,
                    DES,
                    SHA,
                    DSA,
                    17,
                    5,
                    8,
                    IS_EXPORTABLE);

  /**
   * Like the RSA EXPORT1024 DES suite, 8 and 8 for DES, here with the DHE_DSS_EXPORT1024 code.
   */
  public static final CipherSuite TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA =
    new CipherSuite("TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA",
                    DHE_DSS_EXPORT1024,
                    DES,
                    SHA,
                    DSA,
                    99,
                    8,
                    8,
                    IS_EXPORTABLE);

  /**
   * 7 and 16, the same RC4 lengths as the RSA EXPORT1024 RC4 suite.
   */
  public static final CipherSuite TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA =
    new CipherSuite("TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA",
                    DHE_DSS_EXPORT1024,
                    RC4,
                    SHA,
                    DSA,
                    101,
                    7,
                    16,
                    IS_EXPORTABLE);

  // Anonymous Diffie Hellman Cipher Suites

  public static final CipherSuite TLS_DH_anon_WITH_RC4_128_MD5 =
    new CipherSuite("TLS_DH_anon_WITH_RC4_128_MD5",
                    DH_anon,
                    RC4,
                    MD5,
                    ANONYMOUS,
                    24,
                    16,
                    16,
                    IS_NOT_EXPORTABLE);

  /**
   * Anonymous suites pass ANONYMOUS where other suites pass a signature algorithm name.
   */
  public static final CipherSuite TLS_DH_anon_WITH_DES_CBC_SHA =
    new CipherSuite("TLS_DH_anon_WITH_DES_CBC_SHA",
                    DH_anon,
                    DES,
                    SHA,
                    ANONYMOUS,
                    26,
                    8,
                    8,
                    IS_NOT_EXPORTABLE);

  /**
   * 24 and 24 for triple DES, as in the RSA and DHE_DSS triple-DES suites.
   */
  public static final CipherSuite TLS_DH_anon_WITH_3DES_EDE_CBC_SHA =
    new CipherSuite("TLS_DH_anon_WITH_3DES_EDE_CBC_SHA",
                    DH_anon,
                    DESede,
                    SHA,
                    ANONYMOUS,
                    27,
                    24,
                    24,
                    IS_NOT_EXPORTABLE);

  /**
   * Export anonymous suites keep the plain DH_anon code, so only the flag and the 5-byte first
   * length separate them from the full-strength anonymous suites.
   */
  public static final CipherSuite TLS_DH_anon_EXPORT_WITH_RC4_40_MD5 =
    new CipherSuite("TLS_DH_anon_EXPORT_WITH_RC4_40_MD5",
                    DH_anon,
                    RC4,
                    MD5,
                    ANONYMOUS,
                    23,
                    5,
                    16,
                    IS_EXPORTABLE);

  /**
   * 5 and 8, mirroring the RSA 40-bit DES export suite.
   */
  public static final CipherSuite TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA =
    new CipherSuite("TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA",
                    DH_anon,
                    DES,
                    SHA,
                    ANONYMOUS,
                    25,
                    5,
                    8,
                    IS_EXPORTABLE);

  // ECDH Cipher Suites

  public static final CipherSuite TLS_ECDH_ECDSA_WITH_RC4_128_SHA =
    new CipherSuite("TLS_ECDH_ECDSA_WITH_RC4_128_SHA",
                    ECDH_ECDSA,
                    RC4,
                    SHA,
                    ECDSA,
                    72,
                    16,
                    16,
                    IS_NOT_EXPORTABLE);

  /**
   * ECDH suites pair the ECDH_ECDSA key-agreement code with ECDSA as the authentication name.
   */
  public static final CipherSuite TLS_ECDH_ECDSA_WITH_DES_CBC_SHA =
    new CipherSuite("TLS_ECDH_ECDSA_WITH_DES_CBC_SHA",
                    ECDH_ECDSA,
                    DES,
                    SHA,
                    ECDSA,
                    73,
                    8,
                    8,
                    IS_NOT_EXPORTABLE);

  /**
   * 24 and 24 for triple DES, following the other triple-DES entries.
   */
  public static final CipherSuite TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA =
    new CipherSuite("TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA",
                    ECDH_ECDSA,
                    DESede,
                    SHA,
                    ECDSA,
                    74,
                    24,
                    24,
                    IS_NOT_EXPORTABLE);

  /**
   * The only RC4 export entry combining SHA with a 5-byte first length; exportability rests on the
   * flag, since the key-agreement code is the plain ECDH_ECDSA one.
   */
  public static final CipherSuite TLS_ECDH_ECDSA_EXPORT_WITH_RC4_40_SHA =
    new CipherSuite("TLS_ECDH_ECDSA_EXPORT_WITH_RC4_40_SHA",
                    ECDH_ECDSA,
                    RC4,
                    SHA,
                    ECDSA,
                    65412,
                    5,
                    16,
                    IS_EXPORTABLE);

  /**
   * Matches the 40-bit ECDH suite except for 7 as the first length and the next code.
   */
  public static final CipherSuite TLS_ECDH_ECDSA_EXPORT_WITH_RC4_56_SHA =
    new CipherSuite("TLS_ECDH_ECDSA_EXPORT_WITH_RC4_56_SHA",
                    ECDH_ECDSA,
                    RC4,
                    SHA,
                    ECDSA,
                    65413,
                    7,
                    16,
                    IS_EXPORTABLE);

}
