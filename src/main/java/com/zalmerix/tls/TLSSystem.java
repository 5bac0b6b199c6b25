/*
 * Holds the settings shared by TLS connections and hands a copy of them to each client or server
 * connection it builds. Setting the certificate support or the export limit rebuilds the enabled
 * suite list from the global table in CipherSuiteSupport. It then filters that list into the
 * authenticated list according to which certificate chains the current CertificateSupport holds;
 * enabling, disabling or replacing suites only refilters. The session database and certificate
 * support are shared by reference with every connection, while the two suite lists are cloned per
 * connection. The random number generator is one static instance for the whole process, created
 * lazily on first request.
 */
package com.zalmerix.tls;

import com.zalmerix.security.cert.internal.x509.ServerGatedCryptoCert;
import com.zalmerix.tls.ciphersuite.CipherSuite;
import com.zalmerix.tls.ciphersuite.CipherSuiteSupport;
import com.zalmerix.tls.ciphersuite.CryptoNames;
import com.zalmerix.tls.interfaceimpl.ProtocolVersion;
import com.zalmerix.tls.interfaceimpl.ProtocolVersions;
import com.zalmerix.tls.interfaceimpl.SessionDBImpl;
import com.zalmerix.tls.interfaceimpl.TLSConnectionImpl;
import com.zalmerix.tls.provider.interfaces.RSAPublicKey;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Vector;

import javax.security.cert.X509Certificate;

public class TLSSystem implements Serializable, Cloneable {

	private SessionDB sessionDB = new SessionDBImpl();
												
	/**
	 * Enabled suites in preference order; enableCipherSuite inserts at index 0, and
	 * resetCipherSuiteSupport refuses to leave this list empty.
	 */
	private Vector enabledCipherSuites = new Vector();
												
	/**
	 * Subset of the enabled suites that the current certificates can authenticate, in the same
	 * order; rebuilt by resetAuthenticatedCipherSuiteSupport after every change to either input.
	 */
	private Vector authenticatedCipherSuites = new Vector();

	private CertificateSupport certificateSupport;

	private ProtocolVersion helloProtocol;
    
    // restrict to exportable suites only
    private boolean exportLimited = false;

	private static SecureRandom randomNumberGenerator;
   
	
	public TLSSystem() {
		this(new CertificateSupport());    
	}
        
	public TLSSystem(CertificateSupport cs) {
		// Must run first: it fills both suite lists, and it reads exportLimited, which is still
		// false here because field initializers run before the constructor body.
		setCertificateSupport(cs);
		sessionDB = new SessionDBImpl();
		helloProtocol = ProtocolVersions.TLS10_WITH_SSL20_HELLO;
	}

	/**
	 * Creates a TLS Client side tls socket connection with the properties
	 * specified by this TLSSystem.
	 */
	public TLSConnection createClient(InputStream is, OutputStream os,
										Serializable additionalData) {

		// Shallow copies, so later enable or disable calls on this system don't change the lists
		// of a connection already made; the suite objects themselves are shared.
		Vector esuites = (Vector)enabledCipherSuites.clone();
		Vector asuites = (Vector)authenticatedCipherSuites.clone();
                
		// The true argument is the only thing that differs from createServer, which passes false.
		return new TLSConnectionImpl(is, os, additionalData, sessionDB, 
			helloProtocol, esuites, asuites, 
			certificateSupport, true, exportLimited);
	}

	/** 
	 * Create a TLS Server side tls socket connection with the properties
	 * specified by this TLSSystem.
	 */
	public TLSConnection createServer(InputStream is, OutputStream os,
										Serializable additionalData) {

		Vector esuites = (Vector)enabledCipherSuites.clone();
		Vector asuites = (Vector)authenticatedCipherSuites.clone();

		return new TLSConnectionImpl(is, os, additionalData, sessionDB, 
			helloProtocol, esuites, asuites, certificateSupport, false, 
			exportLimited);
	}
        
	/**
	 * Disables the named cipher suite, unless it is unknown or the only
	 * one still enabled.
	 */
	public String[] disableCipherSuite(String cipherSuiteName) {

		// Both checks below can only clear this flag; the name lookup throws
		// NoSuchAlgorithmException for any name not in the current global table.
		boolean doIt = true;

		try { 
			CipherSuiteSupport.getCipherSuite(cipherSuiteName);
		} catch (NoSuchAlgorithmException e) {
			doIt = false;
		}

		if (enabledCipherSuites.size() == 1) {
			doIt = false;
		}

		if (doIt) {

			// Elements are read from this array copy while removeElement changes the vector
			// itself.
			CipherSuite[] cipherSuites = new CipherSuite[enabledCipherSuites.size()];
			enabledCipherSuites.copyInto(cipherSuites);

			for (int cc = 0; cc < enabledCipherSuites.size(); cc++) {

				CipherSuite cipherSuite = cipherSuites[cc];
				// CipherSuite.equals accepts a String and compares it with the description, so the
				// name is matched directly.
				if (cipherSuite.equals(cipherSuiteName)) {

					enabledCipherSuites.removeElement(cipherSuite);
				}
        }
    }

		// Runs even when nothing was removed, so the authenticated list always reflects the
		// current certificates.
		resetAuthenticatedCipherSuiteSupport();
		return getEnabledCipherSuites();
	}

	/**
	 * Enables the named cipher suite at the front of the enabled list.
	 */
	public String[] enableCipherSuite(String cipherSuiteName) {

		try {

			// For an unknown name both this call and the lookup below change nothing, and the
			// exception ends in the empty catch, leaving the list as it was.
			disableCipherSuite(cipherSuiteName);

			CipherSuite cipherSuite = CipherSuiteSupport.getCipherSuite(cipherSuiteName);
			// Index 0 makes it first in getEnabledCipherSuites and in the lists handed to new
			// connections.
			enabledCipherSuites.insertElementAt(cipherSuite, 0);
      
		} catch (NoSuchAlgorithmException e) {

		}

		resetAuthenticatedCipherSuiteSupport();
		return getEnabledCipherSuites();
	}

	/**
	 * Returns the enabled cipher suites that the current certificates
	 * can authenticate.
	 */
	public String[] getAuthenticatedEnabledCipherSuites() {

		// Names come out in enabled-list order; the array is sized up front and filled by the
		// enumeration index.
		Enumeration elem = authenticatedCipherSuites.elements();

		String[] cipherSuiteNames = new String[authenticatedCipherSuites.size()];
		for (int cc = 0; elem.hasMoreElements(); cc++) {

			CipherSuite cipherSuite = (CipherSuite)elem.nextElement();
			cipherSuiteNames[cc] = cipherSuite.getDescription();
		}

		return cipherSuiteNames;
	}

	public CertificateSupport getCertificateSupport() {
		return certificateSupport;
	}

	public String[] getEnabledCipherSuites() {

		// The first name is the suite most recently put at the front by enableCipherSuite, if any.
		Enumeration elem = enabledCipherSuites.elements();

		String[] cipherSuiteNames = new String[enabledCipherSuites.size()];
		for (int cc = 0; elem.hasMoreElements(); cc++) {

			CipherSuite cipherSuite = (CipherSuite)elem.nextElement();
			cipherSuiteNames[cc] = cipherSuite.getDescription();
		}

		return cipherSuiteNames;
	}
                
	public String getHelloProtocol() {
		return helloProtocol.toString();
	}

	public boolean getIsExportedLimited() {
		return exportLimited;
	}

	/**
	 * Synchronized on the class, so concurrent first calls create only one generator.
	 */
	public static synchronized SecureRandom getRandomNumberGenerator() {

		if (randomNumberGenerator == null) {
			randomNumberGenerator = new SecureRandom();
		}

		return randomNumberGenerator;
	}

	public synchronized SessionDB getSessionDB() {
		return sessionDB;
	}
                
	/**
	 * Lists every suite in the global table, including anonymous and NULL-cipher ones that
	 * resetCipherSuiteSupport leaves out of the enabled list.
	 */
	public static String[] getSupportedCipherSuites() {
		return CipherSuiteSupport.getCipherSuiteNames(); 
	}                                                

	private void resetAuthenticatedCipherSuiteSupport() {

		// Starts empty each time, so a suite whose certificate was removed drops out.
		authenticatedCipherSuites.removeAllElements();
		boolean foundRSA = false;
		boolean foundDSA = false;
		boolean foundECDSA = false;
		boolean sGC = false;

		X509Certificate[] authChainRSA = null;

		// Only a null chain counts as absent; the RSA chain is kept for the SGC check below.
		if ((authChainRSA = certificateSupport.getAuthChain("RSA", 0)) != null) {
			foundRSA = true;
		}

		if (certificateSupport.getAuthChain("DSA", 0) != null) {
			foundDSA = true;
		}
    
		if (certificateSupport.getAuthChain("ECDSA", 0) != null) {
			foundECDSA = true;
		}

		// Determine if RSA authentication supports SGC
		if (foundRSA) {
                
			// A nonzero SGC certificate type lets RSA suites through below even when exportLimited
			// is set.
			sGC = (new ServerGatedCryptoCert(authChainRSA)).
				getSGCCertificateType() != 0;
		}

		// keep only the cipher suites supported by agreement type
		// and certificate authentication. Agreement types 2 to 4 need a
		// DSA certificate, 5 an ECDSA one and 6 to 8 an RSA one.
		for (int cc = 0; cc < enabledCipherSuites.size(); cc++) {

			CipherSuite cipherSuite = (CipherSuite)enabledCipherSuites.elementAt(cc);
			int agreementType = cipherSuite.getKeyAgreementAlgorithm();

			if (agreementType == CryptoNames.DHE_DSS && foundDSA) {
				// The rule shared by every branch: a suite is kept if it is exportable or export
				// limiting is off; the RSA branches also keep it when sGC is true.
				if (cipherSuite.isExportable() || ! exportLimited) { 
					authenticatedCipherSuites.addElement(cipherSuite);
				}
			} else if (agreementType == CryptoNames.DHE_DSS_EXPORT1024 && foundDSA) {
				if (cipherSuite.isExportable() || ! exportLimited) {
					authenticatedCipherSuites.addElement(cipherSuite);
				}
			} else if (agreementType == CryptoNames.DHE_DSS_EXPORT && foundDSA) {
				if (cipherSuite.isExportable() || ! exportLimited) {
					authenticatedCipherSuites.addElement(cipherSuite);
				}
			} else if (agreementType == CryptoNames.ECDH_ECDSA && foundECDSA) {
				if (cipherSuite.isExportable() || ! exportLimited) {
					authenticatedCipherSuites.addElement(cipherSuite);
				}
			} else if (agreementType == CryptoNames.DH_anon) {
				if (cipherSuite.isExportable() || ! exportLimited) {
					authenticatedCipherSuites.addElement(cipherSuite);
				}
			} else if (agreementType == CryptoNames.RSA_KEY_AGREEMENT && foundRSA) {
				if (cipherSuite.isExportable() || ! exportLimited || sGC) {
					authenticatedCipherSuites.addElement(cipherSuite);
				}
			} else if (agreementType == CryptoNames.RSA_EXPORT_KEY_AGREEMENT && foundRSA) {

				// The first certificate of the RSA chain supplies the modulus whose bit length is
				// tested below.
				RSAPublicKey pk = (RSAPublicKey)certificateSupport.getAuthChain("RSA", 0)[0].getPublicKey();
				int bitLength = pk.getModulus().bitLength();
        
				// Kept only if a separate 512-bit export key exists or the certificate key is at
				// most 512 bits; for example a 2048-bit certificate with no export key drops this
				// suite.
				if (certificateSupport.getRSAExportKey(512) != null || 
						bitLength <= 512) {

					if (cipherSuite.isExportable() || ! exportLimited || sGC) {
						authenticatedCipherSuites.addElement(cipherSuite);
					}
				}
			} else if (agreementType == CryptoNames.RSA_EXPORT1024_KEY_AGREEMENT && foundRSA) {

				RSAPublicKey pk = (RSAPublicKey)certificateSupport.getAuthChain("RSA", 0)[0].getPublicKey();
				int bitLength = pk.getModulus().bitLength();
        
				// Same test with a 1024-bit bound: a 1024-bit certificate key passes without an
				// export key, a 2048-bit one needs getRSAExportKey(1024) to return a key.
				if (certificateSupport.getRSAExportKey(1024) != null || 
						bitLength <= 1024) {
        
					if (cipherSuite.isExportable() || ! exportLimited || sGC) {
						authenticatedCipherSuites.addElement(cipherSuite);
					}
				}
			}
		}
	}
                
	public void resetCipherSuiteSupport() {

		// Rescans the installed cryptography and rebuilds the global static table, which affects
		// every TLSSystem, not only this one.
		CipherSuiteSupport.reset();
		CipherSuite[] cipherSuites = CipherSuiteSupport.getCipherSuites();
    
		enabledCipherSuites.removeAllElements();

		for (int cc = 0; cc < cipherSuites.length; cc++) {

			// Anonymous suites and those with NULL in the name are never enabled by default; they
			// can still be enabled by name later.
			if (cipherSuites[cc].getCertificateType().equalsIgnoreCase("Anonymous") ||
					cipherSuites[cc].getDescription().indexOf("NULL") != -1) {
				continue;
			}

			if (exportLimited && ! cipherSuites[cc].isExportable()) {
				continue;
			}

			enabledCipherSuites.addElement(cipherSuites[cc]);
		}

		// This exception also escapes the constructor, setCertificateSupport and
		// setIsExportedLimited; for instance, when no digest or MAC is available
		// CipherSuiteSupport builds an empty table and this fires.
		if (enabledCipherSuites.size() == 0) {

			throw new IllegalStateException("Not enough cryptography available " + 
				"to enable a cipher suite!");
		}
                                                                                
		resetAuthenticatedCipherSuiteSupport();
	}

	public void setCertificateSupport(CertificateSupport cs) {
		certificateSupport = cs;
		resetCipherSuiteSupport();
	}

	public String[] setEnabledCipherSuites(String[] cipherSuiteNames) 
			throws IllegalArgumentException {

		// All names are checked into this temporary list before the enabled list is touched, so an
		// unknown or export-restricted name throws and leaves the old list in place.
		Vector ecs = new Vector();

		for (int cc = 0; cc < cipherSuiteNames.length; cc++) {

			try {

				CipherSuite cipherSuite = 
					CipherSuiteSupport.getCipherSuite(cipherSuiteNames[cc]);
                
				if (exportLimited && ! cipherSuite.isExportable()) {
					throw new IllegalArgumentException(
						"Export Restriction on suite: " + cipherSuiteNames[cc]);
				}
        
				// Order and duplicates in the argument are kept as given; an empty array leaves no
				// suite enabled.
				ecs.addElement(cipherSuite); 

			} catch (NoSuchAlgorithmException e) {

				throw new IllegalArgumentException(cipherSuiteNames[cc] +
					" Unsupported.");
			}
		}

		enabledCipherSuites.removeAllElements();

		for (int cc = 0; cc < ecs.size(); cc++) {
			enabledCipherSuites.addElement(ecs.elementAt(cc));
		}
        
		resetAuthenticatedCipherSuiteSupport();
        
		return getEnabledCipherSuites();
	}
                
	public void setHelloProtocol(String protocolVersions) 
			throws IllegalArgumentException {
		helloProtocol = new ProtocolVersion(protocolVersions);
	}
    
	public void setIsExportedLimited(boolean limitExport) {
		// Rebuilding from the global table discards all earlier enable, disable or set calls.
		exportLimited = limitExport;
		resetCipherSuiteSupport();
	}

	/**
	 * Replaces the generator shared by all systems; after a null value the next
	 * getRandomNumberGenerator creates a fresh one.
	 */
	public static synchronized void setRandomNumberGenerator(SecureRandom srng) {
    	randomNumberGenerator = srng;
	}

	public synchronized void setSessionDB(SessionDB sdb) {
		sessionDB = sdb;
	}
}
