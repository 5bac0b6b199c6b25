/*
 * Holds a TLS endpoint's certificate material: per-algorithm authentication chains with their
 * private keys, a pool of trusted certificates, and two RSA export key pairs chosen by modulus
 * size. Chains are added directly, from encoded keys or from a loaded identity, and looked up by
 * key type and index or by leaf certificate. Peer chains go through isClientTrusted or
 * isServerTrusted into validateCertificateChain. That method first extends the chain from the
 * trusted pool with completeCertChain, then records link, signature and validity problems in a bit
 * code. The configured TrustManager receives that code with the callback reference and gives the
 * final answer.
 */
package com.zalmerix.tls;

import com.zalmerix.net.ssl.TrustManager;
import com.zalmerix.net.ssl.impl.TrustManagerImpl;
import com.zalmerix.security.cert.internal.x509.SSLPlusSupport;
import com.zalmerix.security.cert.internal.x509.X509V3CertImpl;
import com.zalmerix.tls.ciphersuite.CipherSuiteSupport;
import com.zalmerix.tls.ciphersuite.CryptoNames;
import com.zalmerix.tls.provider.KeyPairGenerator;
import com.zalmerix.tls.provider.spec.RSAParameters;

import java.io.InputStream;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Vector;

import javax.security.cert.CertificateException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;
import javax.security.cert.X509Certificate;

public class CertificateSupport implements Serializable {
    /**
     * Certificates that may extend a peer chain and that, when met during validation, clear bit
     * 0x10 of the result code; duplicates are kept.
     */
    private Vector trustedCertificates;
    private TrustManager trustManager;
    /**
     * Value handed unchanged to the trust manager on every validation; null until set.
     */
    private Object certificateCallbackRef;

    /**
     * Each chain vector is index-aligned with the private-key vector of the same algorithm:
     * element i of one belongs to element i of the other, so every add or remove must change both
     * together.
     */
    private Vector rsaAuthChains;
    private Vector dsaAuthChains;
    private Vector ecdsaAuthChains;

    private Vector rsaPrivateKeys;
    private Vector dsaPrivateKeys;
    private Vector ecdsaPrivateKeys;

    /**
     * Export key pairs by modulus size: at most 512 bits in the first slot, 513 to 1024 bits in
     * the second; null until added.
     */
    private KeyPair rsaEphemeral512;
    private KeyPair rsaEphemeral1024;

    public CertificateSupport() {
        trustedCertificates = new Vector();
        trustManager = new TrustManagerImpl();
        certificateCallbackRef = null;

        rsaAuthChains = new Vector();
        dsaAuthChains = new Vector();
        ecdsaAuthChains = new Vector();

        rsaPrivateKeys = new Vector();
        dsaPrivateKeys = new Vector();
        ecdsaPrivateKeys = new Vector();

        rsaEphemeral512 = null;
        rsaEphemeral1024 = null;
    }

    /**
     * Routes by the leaf's public-key algorithm, so certChain must be non-empty; a chain whose
     * algorithm is not EC, RSA or DSA is dropped without notice.
     */
    public void addAuthChain(X509Certificate [] certChain, PrivateKey privkey) 
    {
        String keytype =
            certChain[0].getPublicKey().getAlgorithm();

        if (keytype.equals("EC")) {
            ecdsaAuthChains.addElement(certChain);
            ecdsaPrivateKeys.addElement(privkey);
        } else if (keytype.equals("RSA")) {
            rsaAuthChains.addElement(certChain);
            rsaPrivateKeys.addElement(privkey);
        } else if (keytype.equals("DSA")) {
            dsaAuthChains.addElement(certChain);
            dsaPrivateKeys.addElement(privkey);
        }
    }

    /**
     * Decodes the encoded key with the provider KeyFactory for the leaf's algorithm, then stores
     * it through the PrivateKey overload.
     */
    public void addAuthChain(X509Certificate [] certChain, byte [] privkey)
    {
        PrivateKey key = null;
        String keytype =
            certChain[0].getPublicKey().getAlgorithm();

        try {
            key = com.zalmerix.tls.provider.KeyFactory.getInstance(
                keytype).createPrivateKey(privkey, null);
        } catch (NoSuchAlgorithmException nsae) {
             ;
        }
        addAuthChain(certChain, key);
    }

    public void addRSAExportKey(KeyPair keypair) throws
	InvalidKeyException, NoSuchAlgorithmException 
    {
	// The public key must be the provider's RSAPublicKey type, or the cast throws
	// ClassCastException.
	int keylen =
	    ((com.zalmerix.tls.provider.interfaces.RSAPublicKey)
		keypair.getPublic()).getModulus().bitLength();

	if (keylen > 1024) {
	    throw new InvalidKeyException("Key is not exportable");
	}

        // Example: a 1024-bit modulus fills the 1024 slot, a 512-bit one the 512 slot, and a
        // 2048-bit one is refused above; a later key of the same class replaces the earlier one.
        if (keylen > 512) {
	    rsaEphemeral1024 = keypair;
	} else {
	    rsaEphemeral512 = keypair;
        }
    }

    public void addTrustedCertificate(X509Certificate cert)
	throws CertificateException 
    {
	// Only certificates with a public key are accepted; the same certificate may be added more
	// than once.
	if (cert.getPublicKey() == null) {
	    throw (new CertificateException());
	} else {
	    trustedCertificates.addElement(cert);
	}
    }

    /**
     * Extends the chain upward from the trusted pool: finds a trusted certificate whose subject
     * equals the last certificate's issuer, appends it and recurses, stopping once the last
     * certificate is self-issued or no issuer is found. The input array is never changed; each
     * step builds a copy one longer.
     */
    private X509Certificate[] completeCertChain(X509Certificate [] chain) {
        boolean candidateFound = false;
        X509Certificate candidateCert = null;
        Principal tmpPrin;
        X509Certificate [] tmpCerts = null;

        tmpPrin = (chain[chain.length - 1]).getSubjectDN();
        // Subject equal to issuer marks the top of the chain, so nothing more is added.
        if (tmpPrin.equals(((chain[chain.length - 1]).getIssuerDN()))) {
	    return chain;
	}
        tmpPrin = (chain[chain.length - 1]).getIssuerDN();
        for (Enumeration e = trustedCertificates.elements();
            e.hasMoreElements(); ) {
            // Only the first trusted certificate with a matching subject is examined; an expired
            // or not-yet-valid one sets candidateFound.
            candidateFound = false;
            X509Certificate tmpCert = (X509Certificate) e.nextElement();
	    if (tmpCert.getSubjectDN().equals(tmpPrin)) {
                candidateCert = tmpCert;
                try {
                    tmpCert.checkValidity();
                } catch (CertificateExpiredException cee) {
                    candidateFound = true;
                } catch (CertificateNotYetValidException cnyve) {
                    candidateFound = true;
                }

		// an out-of-date issuer is replaced by the next matching one, if any
		while (candidateFound && e.hasMoreElements()) {
                    X509Certificate nextCert = (X509Certificate) e.nextElement();
                    if (nextCert.getSubjectDN().equals(tmpPrin)) {
                        candidateCert = nextCert;
                        break;
                    }
                }
                // Ends the scan after the first subject match; if no replacement follows, the
                // out-of-date candidate is still appended and its dates are reported later through
                // the validity bit.
                break;
	    }
        }
        // Example: for [leaf, intermediate] whose top issuer is a trusted self-signed root, the
        // root is appended giving three certificates, and the recursive call returns at once
        // because the root is self-issued.
        if (candidateCert != null) {
            tmpCerts = new X509Certificate[chain.length + 1];

            for (int i = 0; i < chain.length; i++) {
		tmpCerts[i] = chain[i];
	    }

            tmpCerts[chain.length] = candidateCert;
	    return (completeCertChain(tmpCerts));
        } else {
            return (chain);
        }
    }

    /**
     * Builds a fresh RSA key pair with public exponent 65537 and the given modulus size; the pair
     * is not stored, so pass it to addRSAExportKey to make it reachable through getRSAExportKey.
     */
    public KeyPair generateRSAExportKey(int keysize, SecureRandom rnd) throws
	NoSuchAlgorithmException 
    {
        RSAParameters spec = new RSAParameters(keysize, 65537);

	KeyPairGenerator keygen =
	    KeyPairGenerator.getInstance("RSA");

        keygen.initialize(spec, rnd);

	return (keygen.genKeyPair());
    }

    /**
     * Accepts ECDSA as an alias of EC; returns null for any other type or for an index outside the
     * vector, which elementAt reports with ArrayIndexOutOfBoundsException.
     */
    public X509Certificate[] getAuthChain(String keyType, int index) {
        if (keyType.equals("ECDSA"))
            keyType = "EC";

	try {
	    if (keyType.equals("EC")) {
                return ((X509Certificate[]) ecdsaAuthChains.elementAt(index));
	    }
	    if (keyType.equals("RSA")) {
                return ((X509Certificate[]) rsaAuthChains.elementAt(index));
            }
            if (keyType.equals("DSA")) {
                return ((X509Certificate[]) dsaAuthChains.elementAt(index));
	    }
	} catch (ArrayIndexOutOfBoundsException e) {
	    return null;
        }

        return null;
    }

    /**
     * Matches the leaf (element 0) of each stored chain by equals, searching RSA, then DSA, then
     * EC chains, and returns the key at the same index; null if no leaf matches.
     */
    public PrivateKey getPrivateKey(X509Certificate cert) {
        for (int i=0; i < rsaAuthChains.size(); i++)
            if (((X509Certificate[]) rsaAuthChains.elementAt(i))[0].
                equals(cert))
                return
                    (PrivateKey)rsaPrivateKeys.elementAt(i);
        for (int i=0; i < dsaAuthChains.size(); i++)
            if (((X509Certificate[]) dsaAuthChains.elementAt(i))[0].
                equals(cert))
                return
                    (PrivateKey)dsaPrivateKeys.elementAt(i);
        for (int i=0; i < ecdsaAuthChains.size(); i++)
            if (((X509Certificate[]) ecdsaAuthChains.elementAt(i))[0].
                equals(cert))
                return
                    (PrivateKey)ecdsaPrivateKeys.elementAt(i);
        return null;
    }

    /**
     * Uses the same 512 and 1024 thresholds as addRSAExportKey: for example 768 returns the
     * 1024-bit slot, 512 or less the 512-bit slot, and either may be null.
     */
    public KeyPair getRSAExportKey(int length) {
        if (length > 1024) {
            throw (new IllegalArgumentException("Export keys are "
		+ "currently no greater than 1024 bits"));
	}

	if (length > 512) {
            return rsaEphemeral1024;
	} else {
            return rsaEphemeral512;
        }
    }

    /**
     * Returns a fresh array, so changing it does not touch the pool.
     */
    public X509Certificate[] getTrustedCertificates() {
        X509Certificate[] retval =
            new X509Certificate[trustedCertificates.size()];
        trustedCertificates.copyInto(retval);
        return retval;
    }

    /**
     * Client and server chains take the same validation path; the cipher suite only matters for
     * the leaf key-usage check.
     */
    public boolean isClientTrusted(X509Certificate[] chain,
	String cipherSuite) 
    {
	return (validateCertificateChain(chain, cipherSuite));
    }

    public boolean isServerTrusted(X509Certificate[] chain,
	String cipherSuite) 
    {
	return (validateCertificateChain(chain, cipherSuite));
    }

    public boolean isTrustedCertificate(X509Certificate cert) {
	return (trustedCertificates.contains(cert));
    }

    /**
     * Expects the vector to hold the chain's certificates in order followed by the private key as
     * its last element; all but the last element become the chain.
     */
    public final void loadLocalIdentity(InputStream strm, char [] password)
	throws KeyManagementException 
    {
        Vector identity =
            SSLPlusSupport.getLocalIdentity(strm, password);
        X509Certificate chain[] =
            new X509Certificate[identity.size() - 1];

        for (int i = 0; i < chain.length; i++) {
            chain[i] = (X509Certificate) identity.elementAt(i);
	}

        addAuthChain(chain, (PrivateKey) identity.lastElement());
    }

    /**
     * Certificates that addTrustedCertificate rejects are skipped so the rest of the stream still
     * loads.
     */
    public final void loadTrustedCertificates(InputStream strm)
        throws KeyManagementException 
    {
        X509Certificate [] trusted = null;

	trusted =
            SSLPlusSupport.getTrustedCertificates(strm);
	for (int i = 0; i < trusted.length; i++) {
	    try {
		addTrustedCertificate(trusted[i]);
            } catch (CertificateException ce) {
		;
	    }
	}
    }

    /**
     * Removes only the first chain whose leaf equals cert, searching RSA, DSA, then EC, and drops
     * the key at the same index to keep the vectors aligned.
     */
    public void removeAuthChain(X509Certificate cert) {
        for (int i=0; i < rsaAuthChains.size(); i++)
            if (((X509Certificate[]) rsaAuthChains.elementAt(i))[0].
                equals(cert)) {
                rsaAuthChains.removeElementAt(i);
                rsaPrivateKeys.removeElementAt(i);
                return;
            }
        for (int i=0; i < dsaAuthChains.size(); i++)
            if (((X509Certificate[]) dsaAuthChains.elementAt(i))[0].
                equals(cert)) {
                dsaAuthChains.removeElementAt(i);
                dsaPrivateKeys.removeElementAt(i);
                return;
            }
        for (int i=0; i < ecdsaAuthChains.size(); i++)
            if (((X509Certificate[]) ecdsaAuthChains.elementAt(i))[0].
                equals(cert)) {
                ecdsaAuthChains.removeElementAt(i);
                ecdsaPrivateKeys.removeElementAt(i);
                return;
            }
    }

    public void removeTrustedCertificate(X509Certificate cert) {
	// Vector.removeElement drops only the first equal entry, so a certificate added twice stays in
	// the pool once.
	trustedCertificates.removeElement(cert);
    }

    public void setCertificateCallbackRef(Object ref) {
        certificateCallbackRef = ref;
    }

    /**
     * Replaces the TrustManagerImpl created by the constructor.
     */
    public void setTrustManager(TrustManager mgr) {
        trustManager = mgr;
    }

    /**
     * Builds a result code over the completed chain and passes it to the trust manager for the
     * final decision. An issuer that is not a CA, and problems in critical extensions (an unknown
     * one, key usage, basic constraints), reject the chain directly.
     */
    private boolean validateCertificateChain(X509Certificate[] chain,
	String cipherSuite)
    {
        X509Certificate [] tmpCerts = null;
        boolean trusted = true;
        // Bit 0x10 stays set until a trusted certificate is reached; the loop sets 1 for a broken
        // issuer link inside the chain, 2 for a failed validity check, 4 when the last certificate
        // is not self-issued and 8 for a failed signature check.
        int verifyResultCode = 0x10;

        // An empty chain skips completion and the loop, so the trust manager receives the
        // unchanged code 0x10.
        if ((chain != null) && (chain.length != 0)) {
            tmpCerts = completeCertChain(chain);
        } else {
            tmpCerts = chain;
        }

        for (int i = 0; i < tmpCerts.length; i++) {
            X509V3CertImpl cert = (X509V3CertImpl)tmpCerts[i];

            // Clearing happens before this certificate's own signature check, so a trusted
            // certificate is not verified against the one above it. Example: for [leaf,
            // intermediate, trusted root] with good signatures and dates, the code ends at 0.
            if (
                ((verifyResultCode & 0x10) != 0) && 
                (isTrustedCertificate(cert))) {
                verifyResultCode &= 0xef;
            }

            Principal issuerDN;
            Principal subjectDN;

            issuerDN = cert.getIssuerDN();
            // The last certificate is compared with itself, which tests whether it is self-issued;
            // the others are compared with the next certificate's subject.
            if (i + 1 != tmpCerts.length) {
                subjectDN = tmpCerts[i+1].getSubjectDN();
            } else {
                subjectDN = cert.getSubjectDN();
            }

            if (!subjectDN.equals(issuerDN)) {
                if (i + 1 == tmpCerts.length) {
                    verifyResultCode |= 4;
                } else {
                    verifyResultCode |= 1;
                }
            }

            // Signatures are checked only below the first trusted certificate and stop after the
            // first failure; each certificate is verified with the next one's public key, so the
            // last is never verified.
            if ((verifyResultCode & 0x10) != 0 &&
                ((verifyResultCode & 8) == 0)) {
                if (i + 1 != tmpCerts.length) {
                    try {
                        cert.verify(tmpCerts[i+1].getPublicKey());
                    } catch (Exception e) {
                        verifyResultCode |= 8;
                    }
                }
            }

            // Dates are checked until one certificate fails; after that bit 2 stays set and the
            // rest are skipped.
            if ((verifyResultCode & 2) == 0) {
                try {
                    cert.checkValidity();
                } catch (Exception e) {
                    verifyResultCode |= 2;
                }
            }

            // RFC 5280 6.1.4 (k): a certificate that issues another must be a CA; a trusted
            // certificate is the trust anchor and is taken as it is.
            if (i > 0 && cert.getBasicConstraints() == -1 && !isTrustedCertificate(cert)) {
                return false;
            }

            Vector criticalExtensions = cert.getCriticalExtensionOIDs();

            // Both later checks run only when their extension is marked critical; a non-critical
            // key usage or basic constraints extension is not checked here.
            if (criticalExtensions != null) {	
		for (Enumeration e = criticalExtensions.elements();
		    e.hasMoreElements(); ) {
		    String extID = (String)e.nextElement();
                    if (!(extID.equals("2.5.29.15") ||
                        extID.equals("2.5.29.19"))) {
			return false;
                    }
                }

                boolean[] keyUsage;

                // A critical key-usage extension with no decoded bits is not checked.
                keyUsage = cert.getKeyUsage();
                if (keyUsage != null) {            
                    for (Enumeration e = criticalExtensions.elements();
                        e.hasMoreElements(); ) {
                        String extID = (String)e.nextElement();
                        if (extID.equals("2.5.29.15")) {
                            // For the leaf, the required key-usage bit depends on the suite's key
                            // agreement algorithm. For the two RSA export agreements it also
                            // depends on the RSA modulus length, with 512 and 1024 bits as the
                            // thresholds. For example, under RSA_EXPORT1024_KEY_AGREEMENT a
                            // 2048-bit key needs bit 0.
                            if (i == 0) {
                                try {
                                    // A suite name that getCipherSuite cannot resolve rejects the
                                    // chain; other agreements need bit 4 for ECDH_ECDSA, bit 2 for
                                    // RSA_KEY_AGREEMENT and bit 0 for both DHE_DSS variants, and
                                    // any remaining agreement needs none.
                                    int keyAgreeAlg =
                                        CipherSuiteSupport.getCipherSuite(
                                            cipherSuite).getKeyAgreementAlgorithm();

                                    if (!keyUsage[4] &&
                                        (keyAgreeAlg == CryptoNames.ECDH_ECDSA)) {
                                        return false;
                                    }
                                    if (!keyUsage[2] &&
                                        (keyAgreeAlg == CryptoNames.RSA_KEY_AGREEMENT)) {
                                        return false;
                                    }
                                    if (keyAgreeAlg == CryptoNames.RSA_EXPORT_KEY_AGREEMENT) {
                                        int keylen =
                                            ((com.zalmerix.tls.provider.
                                                interfaces.RSAPublicKey)
                                                cert.getPublicKey()).
                                                    getModulus().bitLength();

                                        // Example: under RSA_EXPORT_KEY_AGREEMENT a 512-bit key
                                        // needs bit 2 and a 1024-bit key needs bit 0.
                                        if (keylen <= 512 && !keyUsage[2]) {
                                            return false;
                                        } else if (keylen > 512 &&
                                            !keyUsage[0]) {
                                            return false;
                                        }
                                    } else if (keyAgreeAlg == CryptoNames.RSA_EXPORT1024_KEY_AGREEMENT) {
                                        int keylen =
                                            ((com.zalmerix.tls.provider.
                                                interfaces.RSAPublicKey)
                                                cert.getPublicKey()).
                                                    getModulus().bitLength();

                                        if (keylen <= 1024 && !keyUsage[2]) {
                                            return false;
                                        } else if (keylen > 1024 &&
                                            !keyUsage[0]) {
                                            return false;
                                        }
                                    } else if (
                                        (!keyUsage[0] &&
                                        (keyAgreeAlg == CryptoNames.DHE_DSS))) {
                                        return false;
                                    } else if (
                                        (!keyUsage[0] &&
                                        (keyAgreeAlg == CryptoNames.DHE_DSS_EXPORT1024))) {
                                        return false;
                                    }
                                } catch (NoSuchAlgorithmException nsae) {
                                    return false;
                                }
                            } else {
                                // Every certificate above the leaf with a critical key-usage
                                // extension needs bit 5.
                                if (!keyUsage[5]) {
                                    return false;
                                }
                            }
                        }
                    }
                }

                for (Enumeration e = criticalExtensions.elements();
                    e.hasMoreElements(); ) {
                    String extID = (String)e.nextElement();
                    if (extID.equals("2.5.29.19")) {
                        // A value of -1 skips the limit. Example: bc 0 at position 2 gives 1 < 2
                        // and rejects; at position 1, 1 < 1 is false and passes.
                        int bc = cert.getBasicConstraints();
                        if (bc != -1) {
                            if ((bc + 1) < i) {
                                return (false);
                            }
                        }
                    }
                }
            }
        }

        // Reached only if no check above rejected the chain; the trust manager gets the completed
        // chain, the bit code and the callback reference, and its answer is the result.
        if (trustManager.certificateCallback(tmpCerts, verifyResultCode,
            certificateCallbackRef) != true) {
            trusted = false;
        }
        return (trusted);
    }
}
