/*
 * Builds and serves the process-wide table of cipher suites that the installed cryptography can
 * run. reset probes the provider classes for digests, MACs, signatures, key agreements and ciphers
 * and records the results in static flags. loadCipherSuites then turns those flags into a table
 * ordered from strongest to weakest, with anonymous suites last. Lookups by tag, by wire bytes or
 * by name scan that table linearly, and the public methods are synchronized on the class so a
 * lookup never runs during a reset.
 */
package com.zalmerix.tls.ciphersuite;

import com.zalmerix.tls.interfaceimpl.ProtocolVersion;
import com.zalmerix.tls.interfaceimpl.ProtocolVersions;
import com.zalmerix.tls.provider.Cipher;
import com.zalmerix.tls.provider.KeyAgreement;
import com.zalmerix.tls.provider.Mac;
import com.zalmerix.tls.provider.MessageDigest;
import com.zalmerix.tls.provider.Signature;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

public class CipherSuiteSupport implements CryptoNames, CipherSuites {

  private static final Boolean VALUE = new Boolean(true);

  /**
   * Availability flags from the last probe; a false flag keeps every suite needing that algorithm
   * out of the table.
   */
  private static boolean haveECDSA;
  private static boolean haveDSA;
  private static boolean haveRSASignature;
  private static boolean haveDH;
  private static boolean haveECDH;
  private static boolean haveDESede;
  private static boolean haveRSACipher;
  private static boolean haveDES;
  private static boolean haveRC4;
  private static boolean haveRSA512Key;
  private static boolean haveRSA1024Key;
  /**
   * Current table, replaced as a whole by loadCipherSuites and never edited in place here.
   */
  private static CipherSuite[] cipherSuites; 

  // the table is there from the first static call, before any TLSSystem resets it
  static {
    reset();
  }

  /**
   * Creating an instance is the whole test: success sets the flag, and NoSuchAlgorithmException
   * leaves it false.
   */
  private static synchronized void checkCryptography() {

    // have the necessary message digests and MACs?
	try {
      MessageDigest.getInstance("SHA");
	  MessageDigest.getInstance("MD5");
      Mac.getInstance("HmacSHA1");
      Mac.getInstance("HmacMD5");
	} catch (NoSuchAlgorithmException e) {
	  // Without SHA, MD5 and both HMACs no flag is set, so loadCipherSuites yields an empty table
	  // and TLSSystem.resetCipherSuiteSupport throws IllegalStateException.
	  return;
	}

	try {
      Signature.getInstance("ECDSA");
      haveECDSA = true;
	} catch (NoSuchAlgorithmException e) { 
    }

    try {
      Signature.getInstance("DSA");
      haveDSA = true;
    } catch (NoSuchAlgorithmException e) { 
    }

	try {
      Signature.getInstance("RSA");
      haveRSASignature = true;
	} catch (NoSuchAlgorithmException e) { 
    }
            
    try {
      KeyAgreement.getInstance("DiffieHellman");
      haveDH = true;
	} catch (NoSuchAlgorithmException e) { 
    } 

    try {
      KeyAgreement.getInstance("ECDH");
      haveECDH = true;
	} catch (NoSuchAlgorithmException e) { 
    } 

	try {
      Cipher.getInstance("DESede");
      haveDESede = true;
	} catch (NoSuchAlgorithmException e) { 
    }

    try {
      Cipher.getInstance("DES");
      haveDES = true;
	} catch (NoSuchAlgorithmException e) { 
    }

    try {
      Cipher.getInstance("RC4");
      haveRC4 = true;
	} catch (NoSuchAlgorithmException e) {
    }

	try {
      Cipher.getInstance("RSA");
      haveRSACipher = true;
	} catch (NoSuchAlgorithmException e) { 
    }
  }
  

  public static synchronized CipherSuite getCipherSuite(int tag) 
			throws NoSuchAlgorithmException { 

	// Returns the first suite whose tag matches; an unknown tag throws.
	for (int initIndex = 0; initIndex < cipherSuites.length; initIndex++) { 
	  if (tag == cipherSuites[initIndex].getTag()) {
		return(cipherSuites[initIndex]);
	  } 
	}

    throw new NoSuchAlgorithmException();
  }
    
  public static synchronized CipherSuite getCipherSuite(InputStream is,
			ProtocolVersion protocolVersion) throws IOException, 
										NoSuchAlgorithmException  {

	int tag = 0;
	if (protocolVersion.equals(ProtocolVersions.SSL20)) {
		// SSL 2.0 carries three-byte suite codes and later versions two bytes; for example the
		// bytes 0x00 0x0A give tag 0x000A, and 0x01 0x00 0x80 under SSL 2.0 give 0x010080.
		tag = (is.read() << 16) | (is.read() << 8) | is.read();
	} else { 
		tag = (is.read() << 8) | is.read();
	}
    return getCipherSuite(tag);
  }
    
  public static synchronized CipherSuite getCipherSuite(String name) 
			throws NoSuchAlgorithmException { 

    // Exact, case-sensitive match on the description.
    for (int initIndex = 0; initIndex < cipherSuites.length; initIndex++) {
      if (cipherSuites[initIndex].getDescription().equals(name)) {
        return(cipherSuites[initIndex]);
      }
    }

    throw new NoSuchAlgorithmException();
  }

  public static synchronized String[] getCipherSuiteNames() {

    String[] cipherSuiteDescriptions = new String[cipherSuites.length];
    for (int initIndex = 0; initIndex < cipherSuiteDescriptions.length; 
        initIndex++) {

      cipherSuiteDescriptions[initIndex] = 
		cipherSuites[initIndex].getDescription();
    }   
   
    return(cipherSuiteDescriptions);
  }
    
  public static synchronized CipherSuite[] getCipherSuites() {
    // Returns the live array, not a copy, so callers must not change its elements.
    return(cipherSuites);
  }

  public static synchronized boolean isSupported(String cipherSuiteName) {
    try {
      getCipherSuite(cipherSuiteName);
    } catch (NoSuchAlgorithmException e) { 

	  return false;
	}
    return true;
  }

  private static void loadCipherSuites() {

	// Suites are appended in preference order: 3DES, 128-bit RC4, DES, the 1024-bit export suites,
	// the other export suites, NULL ciphers, then anonymous DH; TLSSystem keeps this order when
	// building its enabled list.
	Vector cipherSuites = new Vector();

	// anything with DESede
    if (haveDESede) {
		// A suite is added only when the algorithms it needs were all found; this ECDH_ECDSA suite
		// needs DESede, ECDH and ECDSA.
		if (haveECDH && haveECDSA) {
			cipherSuites.addElement(
				CipherSuites.TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA); 
		}	
		if (haveRSACipher) {
			cipherSuites.addElement(CipherSuites.TLS_RSA_WITH_3DES_EDE_CBC_SHA);
		}
		if (haveDH && haveDSA) {
			cipherSuites.addElement(
				CipherSuites.TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA);
		}
	}

    // anything with Rc4   
    if (haveRC4) {
		if (haveECDH && haveECDSA) {  
			cipherSuites.addElement(CipherSuites.TLS_ECDH_ECDSA_WITH_RC4_128_SHA);
		}
		if (haveRSACipher) {
			cipherSuites.addElement(CipherSuites.TLS_RSA_WITH_RC4_128_MD5); 
			cipherSuites.addElement(CipherSuites.TLS_RSA_WITH_RC4_128_SHA);
		}
		if (haveDH && haveDSA) {
			cipherSuites.addElement(CipherSuites.TLS_DHE_DSS_WITH_RC4_128_SHA);
		}
	}

    // anything with DES
    if (haveDES) {
		if (haveECDH && haveECDSA) {
			cipherSuites.addElement(CipherSuites.TLS_ECDH_ECDSA_WITH_DES_CBC_SHA);
		}
		if (haveRSACipher) {
			cipherSuites.addElement(CipherSuites.TLS_RSA_WITH_DES_CBC_SHA);
		}
		if (haveDH && haveDSA) {
			cipherSuites.addElement(CipherSuites.TLS_DHE_DSS_WITH_DES_CBC_SHA);
		}
	}
    
    // export 1024 suites
    if (haveRC4) {
		// Export RSA suites also require an RSA signature, whereas the full-strength RSA suites
		// above require only the RSA cipher.
		if (haveRSACipher && haveRSASignature) {
			cipherSuites.addElement(CipherSuites.TLS_RSA_EXPORT1024_WITH_RC4_56_SHA);
		}
		if (haveDH && haveDSA) {
			cipherSuites.addElement(
				CipherSuites.TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA);
		}
	}

    if (haveDES) {
		if (haveRSACipher && haveRSASignature) {
			cipherSuites.addElement(
				CipherSuites.TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA);
		}
		if (haveDH && haveDSA) {
			cipherSuites.addElement(
				CipherSuites.TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA);
		}
	}


    // other export suites
	if (haveRC4) {
		if (haveECDH && haveECDSA) { 
			cipherSuites.addElement(
				CipherSuites.TLS_ECDH_ECDSA_EXPORT_WITH_RC4_56_SHA);
			cipherSuites.addElement(
				CipherSuites.TLS_ECDH_ECDSA_EXPORT_WITH_RC4_40_SHA);
		}
		if (haveRSACipher && haveRSASignature) {
			cipherSuites.addElement(CipherSuites.TLS_RSA_EXPORT_WITH_RC4_40_MD5);
		}
    }

    if (haveDES && haveDH && haveDSA) {
		cipherSuites.addElement(CipherSuites.TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA);
	}

    if (haveDES && haveRSACipher && haveRSASignature) {
		cipherSuites.addElement(CipherSuites.TLS_RSA_EXPORT_WITH_DES40_CBC_SHA);
	}

	// cipher suites with null cipher algorithms
	if (haveRSACipher) {
		// Added whenever RSA encryption exists, since no cipher algorithm is needed; TLSSystem
		// leaves them out of its default list because of the NULL in their names.
		cipherSuites.addElement(CipherSuites.TLS_RSA_WITH_NULL_MD5);
		cipherSuites.addElement(CipherSuites.TLS_RSA_WITH_NULL_SHA);
    }
        
    // anonymous DH client
    if (haveDH) {
		// Anonymous suites need DH and the cipher but no signature algorithm.
		if (haveDESede) { 
			cipherSuites.addElement(CipherSuites.TLS_DH_anon_WITH_3DES_EDE_CBC_SHA);
		}
		if (haveRC4) {
			cipherSuites.addElement(CipherSuites.TLS_DH_anon_WITH_RC4_128_MD5);
		}
		if (haveDES) {
			cipherSuites.addElement(CipherSuites.TLS_DH_anon_WITH_DES_CBC_SHA);
		}
	}

    // export suites of anonymous DH client
    if (haveDH) {
		if (haveRC4) { 
			cipherSuites.addElement(CipherSuites.TLS_DH_anon_EXPORT_WITH_RC4_40_MD5);
		}
		if (haveDES) {
			cipherSuites.addElement(
				CipherSuites.TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA);
		}
	}

    // install the new suites
    CipherSuite[] installed = new CipherSuite[cipherSuites.size()];
    // Built in a local vector and installed with one assignment, so readers see either the old
    // table or the new one.
    cipherSuites.copyInto(installed);
    CipherSuiteSupport.cipherSuites = installed;    
  }

  /** 
   * Resets this class that supports cipher suites based on current
   * cryptography available.
   */
  public static synchronized void reset() {
    
	// Cleared first because checkCryptography only sets flags to true; without this, an algorithm
	// that is no longer available would keep its suites in the table.
	haveECDSA = false;
    haveRSASignature = false;
	haveDSA = false;
    haveDH = false;
    haveECDH = false;
    haveRSACipher = false;
    haveDES = false;
    haveDESede = false;
	haveRC4 = false;
	haveRSA512Key = false;
	haveRSA1024Key = false;
    
	// Order matters: loadCipherSuites reads only the flags that checkCryptography has just set.
	checkCryptography();
	loadCipherSuites();
  }
}
