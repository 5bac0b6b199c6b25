/*
 * Wraps a DER-encoded X.509 certificate as a javax.security.cert.X509Certificate. The constructors
 * keep a private copy of the encoding and parse it into an X509V3CertData, and most accessors
 * delegate to that parsed view. Extension lookups go through getExtensionValue, which maps a fixed
 * set of dotted OIDs to internal identifiers; getBasicConstraints and getKeyUsage then decode the
 * returned DER bytes themselves with DERIterator. verify(PublicKey) maps the certificate's
 * signature OID to an algorithm name and passes it to verify(PublicKey, String), which feeds the
 * TBS bytes to a provider Signature, hashing them first for DSA and ECDSA. Many decoding failures
 * surface as null or -1 returns rather than exceptions.
 */
package com.zalmerix.security.cert.internal.x509;

import com.zalmerix.security.cert.X509Extension;
import com.zalmerix.tls.provider.MessageDigest;
import com.zalmerix.tls.provider.Signature;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Date;
import java.util.Vector;

import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;
import javax.security.cert.X509Certificate;

/**
 * X509 certificate implementation, which has internal data as an instance of
 * {@link X509V3CertData}.
 */
public class X509V3CertImpl extends javax.security.cert.X509Certificate
                                                    implements X509Extension {

    /*------------------------------------------------------------------
     * Member variables.
     *------------------------------------------------------------------*/

    private byte[] derCertificate;
    /**
     * Parsed view built from derCertificate; derCertificate keeps the exact bytes for getEncoded,
     * clone and hashCode.
     */
    private X509V3CertData certData;

    /*------------------------------------------------------------------
     * Constructors.
     *------------------------------------------------------------------*/
    // Protect the default constructor
    private X509V3CertImpl() { }

    /*------------------------------------------------------------------
     * Public methods.
     *------------------------------------------------------------------*/

    public X509V3CertImpl(InputStream is) throws CertificateEncodingException {
        // Reads the stream to its end, so the stream must hold exactly one certificate; an
        // IOException while reading is reported as a CertificateEncodingException.
        try {
            derCertificate = is.readAllBytes();
            certData = new X509V3CertData(derCertificate);
        } catch (IOException exception) {
            throw new CertificateEncodingException(
                                              "Could not read entire certificate");
        }
    }

    /**
     * Constructor.
     *
     * @param derCert X.509v3 certificate in DER encoded binary format.
     * @exception CertificateEncodingException This certificate
     * does not represent a valid X.509v3 certificate.  The information
     * provided is clearly not a certificate or is missing critical fields.
     */
    public X509V3CertImpl(byte[] derCert) throws CertificateEncodingException {
        // Copying the array means later changes by the caller to derCert cannot alter this
        // certificate's stored encoding or its parsed data.
        derCertificate = derCert.clone();
        certData = new X509V3CertData(derCertificate);
    }

    public void checkValidity()
        throws CertificateExpiredException, CertificateNotYetValidException {
        this.checkValidity(new Date());
    }

    /**
     * Both bounds are inclusive, because Date.before and Date.after are strict: a currentDate
     * equal to the start or end date passes.
     */
    public void checkValidity(Date currentDate)
        throws CertificateExpiredException, CertificateNotYetValidException  {
        try {
            Date before = certData.getCertStartDate();
            Date after = certData.getCertEndDate();
            if (currentDate.before(before)) {
                throw new CertificateNotYetValidException(
                                "Certificate not valid until " + before);
            } else if (currentDate.after(after)) {
                throw new CertificateExpiredException(
                                "Certificate not valid after " + after);
            }
        } catch (CertificateEncodingException e) {
            // A failure to decode either date is reported as expiry, since only the two validity
            // exceptions may leave this method.
            throw new CertificateExpiredException(
                    "Could not decode certificate validity dates");
        }
    }

    public Object clone() throws CloneNotSupportedException {
        try {
            // Builds a new instance from the stored encoding, which re-parses it instead of
            // sharing certData.
            return new X509V3CertImpl(derCertificate);
        } catch (CertificateEncodingException e) {
            return null;
        }

    }

    /**
     * Return the path length constraint from the BasicConstraints extension.
     *
     * @return -1 if the extension is missing, not a CA or unreadable,
     *         500 if no path length is given, otherwise the path length
     */
    public int getBasicConstraints()  {
        DERIterator di;

        // Looks up the BasicConstraints extension through the OID mapping in getExtensionValue; no
        // extension means -1.
        byte[] basicConstraints = getExtensionValue("2.5.29.19");
        if (basicConstraints == null) {
            return -1;
        }
        try {
            di = new DERIterator();
            di.startIteration(basicConstraints,
                              basicConstraints.length,
                              0);
            // The element at the iterator's position is checked for the optional BOOLEAN cA flag;
            // a zero content byte means not a CA, otherwise the iterator steps past it.
            DERInfo info = DERIterator.getInfo(basicConstraints, di.getPos());
            // First, see if we have a BOOLEAN (tag 1) for 'isCA'...
            if (info.getTag() == DERInfo.TagBoolean) {
                if (basicConstraints[info.getContentStart()] == 0) {
                    return -1;
                } else {
                    di.iterate();
                }
            }

            // Nothing after the flag means no path length field is present, which is reported as
            // 500.
            if (di.getPos() >= basicConstraints.length) {
                return 500;
            }

            info = DERIterator.getInfo(basicConstraints, di.getPos());
            // path length must be an INTEGER (tag 2)
            if (info.getTag() != DERInfo.TagInteger) {
                return -1;
            }
            // A one-byte INTEGER is read as unsigned: 0x85 is -123 as a Java byte, and adding 256
            // gives 133.
            if (info.getContentLen() == 1) {
                int high = (basicConstraints[info.getContentStart()]);
                if ((high & 0x80) != 0) {
                    high += 256;
                }
                return high;
            }
            // A two-byte INTEGER is read big-endian with both bytes unsigned: 0x01 0x2C gives (1
            // << 8) | 44 = 300. Longer encodings fall through to -1.
            if (info.getContentLen() == 2) {
                int high = (basicConstraints[info.getContentStart()]);
                if ((high & 0x80) != 0) {
                    high += 256;
                }
                int low = (basicConstraints[info.getContentStart() + 1]);
                if ((low & 0x80) != 0) {
                    low += 256;
                }
                return (high << 8) | low;
            }
            return -1;

        } catch (Throwable t) {
            t.printStackTrace();
            return -1;
        }
    }
    public Vector getCriticalExtensionOIDs()   {
        if(certData == null)  {
            return null;
        }
        return certData.getCriticalExtensionOIDs();
    }



    /**
     * Turns a DER SEQUENCE of two INTEGERs into a 42-byte array, with each integer right-aligned
     * in its own 21-byte half and any leading zero pad byte dropped. For 30 2C 02 15 00 <20 bytes>
     * 02 14 <20 bytes>, the first length is 21; the zero pad raises offset to 1 and cuts len to
     * 20, so bytes 5..24 go to sigBytes[1..20]. offset becomes 21, the second length is read from
     * index 26, and 20 bytes starting at index 27 fill sigBytes[22..41].
     */
    private byte[] getECDSASignatureBytes() throws CertificateEncodingException {
        byte[] origSigBytes = certData.getSignatureBytes();
        byte[] sigBytes = new byte[42]; //2x21
        int offset =0;
        int offset2 =0;
        int len = 0;
        // 48 = SEQUENCE, 2 = INTEGER
        if(origSigBytes[0] != 48
           && origSigBytes[2] != 2)   {
        	
            //we think it's been decoded already.
            return origSigBytes;
        }
        // The byte lengths are signed in Java; adding 256 (2 << 7) turns a byte with its top bit
        // set back into its unsigned value.
        len = origSigBytes[3];
        if((len & 0x80 ) > 0)  {
            len += (2 << 7);
        }
        if(origSigBytes[4] == 0) {
            offset++;
            len--;
        }
        // Copying to 21 - len right-aligns the integer, so a shorter value leaves leading zero
        // bytes in its half.
        System.arraycopy(origSigBytes,4+offset,sigBytes,21-len,len);
        offset +=len;

        len = origSigBytes[5+offset];
        
        if((len & 0x80) > 0)  {
            len += (2 << 7);
        }
        if(origSigBytes[6+offset] == 0) {
            offset2++;
            len--;
        }
        // The second integer starts past the first one's tag, length, optional pad and content,
        // hence the 6 + offset2 + offset.
        System.arraycopy(origSigBytes,6+offset2+offset,sigBytes,42-len,len);
        
       
        return sigBytes;
    }

    /**
     * Returns a copy, so callers cannot alter the stored encoding.
     */
    public byte[] getEncoded() throws CertificateEncodingException  {
        if(derCertificate == null)  {
            throw new CertificateEncodingException(
                "No encoded certificate available");
        }
        return derCertificate.clone();
    }
    /**
     * Returns DER formatted value of an extension identified by oid.
     * @param oid - the extension identifier.
     * @return the value of the extension included in the certificate, or
     *<code>null</code> if the extension has not been included.
     */
    public byte[] getExtensionValue(String oid)   {
        // Each dotted OID is compared on its own; OIDs outside this list stay unknownOID and
        // return null without consulting certData.
        int extNum = DERObjectIdentifier.unknownOID;
        if(oid.equals("2.5.29.14"))  {
            extNum = DERObjectIdentifier.subjectKeyIdentifier;
        }
        if(oid.equals("2.5.29.15"))  {
            extNum = DERObjectIdentifier.keyUsage;
        }
        if(oid.equals("2.5.29.17"))  {
            extNum = DERObjectIdentifier.subjectAltName;
        }
        if(oid.equals("2.5.29.18"))  {
            extNum = DERObjectIdentifier.issuerAltName;
        }
        if(oid.equals("2.5.29.19"))  {
            extNum = DERObjectIdentifier.basicConstraints;
        }
        if(oid.equals("2.5.29.32"))  {
            extNum = DERObjectIdentifier.certificatePolicies;
        }
        if(oid.equals("2.5.29.33"))  {
            extNum = DERObjectIdentifier.policyMappings;
        }
        if(oid.equals("2.5.29.35"))  {
            extNum = DERObjectIdentifier.authorityKeyIdentifier;
        }
        if(oid.equals("2.5.29.36"))  {
            extNum = DERObjectIdentifier.policyConstraints;
        }
        if(oid.equals("2.5.29.37"))  {
            extNum = DERObjectIdentifier.extKeyUsage;
        }
        if(oid.equals("2.16.840.1.113730.4.1"))  {
            extNum = DERObjectIdentifier.netscapeKeyPurposeSGC;
        }
        if (extNum == DERObjectIdentifier.unknownOID) {
            return null;
        }
        return certData.getExtensionValue(extNum);
    }

    public Principal getIssuerDN() {
        return certData.getIssuer();
    }

    public boolean[] getIssuerUniqueID() {
        // none right now,..
        return null;
    }

    /**
     * Decodes the KeyUsage BIT STRING into eight flags; a missing extension, a non-BIT STRING
     * value or a decoding error gives null.
     */
    public boolean[] getKeyUsage() {
        boolean [] keyUse = new boolean[8];
        DERInfo di;

        byte[] keyUsage = getExtensionValue("2.5.29.15");
        if (keyUsage == null) {
            return null;
        }
        try {
            di = DERIterator.getInfo(keyUsage, 0);
            // key usage must be a BIT STRING (tag 3)
            if (di.getTag() != DERInfo.TagBitString) {
                return null;
            }
            // The first content byte of a BIT STRING counts the unused bits, so data starts at
            // contentStart + 1. Indexes 0 to 6 take the top seven bits of that byte, most
            // significant first: 0xA0 sets indexes 0 and 2.
            for (int i = 0; i < 7; i++) {
                if (((keyUsage[di.getContentStart() + 1] >> (7 - i)) & 0x01) != 0) {
                    keyUse[i] = true;
                }
            }

            // Index 7 is read only when a second data byte is present, taken from that byte's top
            // bit.
            if (di.getContentLen() == 3) {
                if ((keyUsage[di.getContentStart() + 2] & 0x80) != 0) {
                    keyUse[7] = true;
                }
            }
        } catch (CertificateEncodingException e) {
            return null;
        }
        return keyUse;
    }

    public Vector getNonCriticalExtensionOIDs()  {
        return null;
    }

    /**
     * A decoding failure yields null here rather than an exception.
     */
    public Date getNotAfter()  {
        try  {
            return certData.getCertEndDate();
        } catch (CertificateEncodingException cee)   {
            return null;
        }
    }
    public Date getNotBefore()   {
        try  {
            return certData.getCertStartDate();
        } catch (CertificateEncodingException cee)   {
            return null;
        }
    }
    public PublicKey getPublicKey()   {
        if(certData == null)  {
            return null;
        }
        return certData.getPublicKey();
    }

    public BigInteger getSerialNumber()   {
        return certData.getSerialNumber();
    }

    /**
     * Names returned here match the ones verify(PublicKey, String) accepts, and unknown or
     * undecodable algorithms give null.
     */
    public String getSigAlgName()   {
        int algorithm;

        try {
            algorithm = certData.getSignatureOID();
            switch (algorithm) {
                case DERObjectIdentifier.dsaWithSha1:
                    return "SHA/DSA";
                case DERObjectIdentifier.ecdsaWithSHA1:
                    return "ECDSA";
                case DERObjectIdentifier.md2withRSAEncryption:
                    return "MD2/RSA";
                case DERObjectIdentifier.md5withRSAEncryption:
                    return "MD5/RSA";
                case DERObjectIdentifier.sha1withRSAEncryption:
                    return "SHA/RSA";
                default:
                    return null;
            }
        } catch (CertificateEncodingException e) {
        }
        return null;
    }
    /**
     * Maps the same five internal identifiers as getSigAlgName to their dotted OID strings, and
     * gives null for any other.
     */
    public String getSigAlgOID()   {
        int oid;

        try {
            oid = certData.getSignatureOID();
            switch (oid) {
                case DERObjectIdentifier.dsaWithSha1:
                    return "1.2.840.10040.4.3";
                case DERObjectIdentifier.ecdsaWithSHA1:
                    return "1.2.840.10045.4.1";
                case DERObjectIdentifier.md2withRSAEncryption:
                    return "1.2.840.113549.1.1.2";
                case DERObjectIdentifier.md5withRSAEncryption:
                    return "1.2.840.113549.1.1.4";
                case DERObjectIdentifier.sha1withRSAEncryption:
                    return "1.2.840.113549.1.1.5";
                default:
                    return null;
            }
        } catch (CertificateEncodingException e) {
        }
        return null;
    }
    public byte[] getSigAlgParams()   {
        return null;
    }

    /**
     * Returns the signature bytes as certData holds them; for ECDSA these are not reshaped the way
     * verify reshapes them.
     */
    public byte[] getSignature()  {
        try {
            return certData.getSignatureBytes();
        } catch (CertificateEncodingException e) {
        }
        return null;
    }

    public Principal getSubjectDN() {
        return certData.getSubject();
    }

    public boolean[] getSubjectUniqueID()  {
        return null;
    }

    public byte[] getTBSCertificate() throws  CertificateEncodingException {
        return certData.getTBSCertificate();
    }

    public int getVersion()  {
        return 0;
    }

    public X509Certificate getX509Certificate() {
        return this;
    }

    public boolean hasUnsupportedCriticalExtension()   {
        return true;
    }

    /**
     * Mixes every byte of the encoding, so equal encodings give equal hashes. Each unsigned byte
     * val at index i XORs ((val * i) % 256) into the byte lane chosen by val % 4: for i = 3 and
     * val 0x82 (130), 390 % 256 = 134 is shifted left by 16.
     */
    public int hashCode() {
        int hash = 0;
        int val = 0;
        for (int i = 0; i < derCertificate.length; i++) {
            val = derCertificate[i];
            if ((val & 0x80) != 0) {
                val += 256;
            }
            hash ^= ((val * i) % 256) << ((val % 4) * 8);
        }
        return hash;
    }

    /**
     * Builds one labelled line per field, each ending in a newline; the signature line shows
     * getSigAlgName's result, which can be null.
     */
    public String toString()  {
        StringBuffer sb = new StringBuffer();
        String buff;
        buff = getSerialNumber().toString();
        sb.append("Serial number: ").append(buff).append("\n");
        buff = getIssuerDN().toString();
        sb.append("Issuer:").append(buff).append("\n");
        buff = getSubjectDN().toString();
        sb.append("Subject:").append(buff).append("\n");
        buff = getNotBefore().toString();
        sb.append("Not valid before:").append(buff).append("\n");
        buff = getNotAfter().toString();
        sb.append("Not valid after:").append(buff).append("\n");
        buff = getSigAlgName();
        sb.append("Signature algorithm:").append(buff).append("\n");
        return sb.toString();
    }

    /**
     * Chooses the algorithm name from the certificate's own signature OID; any OID outside the
     * five handled cases fails with NoSuchAlgorithmException before any key is used.
     */
    public void verify(PublicKey key)
        throws CertificateException,
               NoSuchAlgorithmException,
               InvalidKeyException,
               NoSuchProviderException,
               SignatureException {
        int algorithm;

        algorithm = certData.getSignatureOID();
        switch (algorithm) {
            case DERObjectIdentifier.dsaWithSha1:
                verify(key,"SHA/DSA");
                break;
            case DERObjectIdentifier.ecdsaWithSHA1:
                verify(key,"ECDSA");
                break;
            case DERObjectIdentifier.md2withRSAEncryption:
                verify(key,"MD2/RSA");
                break;
            case DERObjectIdentifier.md5withRSAEncryption:
                verify(key,"MD5/RSA");
                break;
            case DERObjectIdentifier.sha1withRSAEncryption:
                verify(key,"SHA/RSA");
                break;
            default:
                throw new NoSuchAlgorithmException(
                    "Could not understand signature algorithm");
        }
    }

    public void verify(PublicKey key,  String signAlg)
        throws CertificateException,
               NoSuchAlgorithmException,
               InvalidKeyException,
               NoSuchProviderException,
               SignatureException {


        com.zalmerix.tls.provider.MessageDigest messageDigest;
        Signature signatureImpl = null;
        int signatureLength = 0;
        byte[] signature = null;
        // The digest is MD5 when the name contains MD5 and SHA otherwise; only the DSA and ECDSA
        // branches use it.
        if(signAlg.indexOf("MD5") != -1)  {
            messageDigest = MessageDigest.getInstance("MD5");
        } else {
            messageDigest = MessageDigest.getInstance("SHA");
        }
        // For DSA names the TBS bytes are hashed here and only the digest is given to the RawDSA
        // Signature.
        if ("SHA/DSA".equals(signAlg) ||
               // special case for SHA1withDSA as well;
            "SHA-1/DSA".equals(signAlg) ||
            "DSA".equals(signAlg))   {
            signatureImpl = Signature.getInstance("RawDSA");
            signature = certData.getSignatureBytes();
            signatureImpl.initVerify(key);
            messageDigest.update(getTBSCertificate());
            signatureImpl.update(messageDigest.digest());
        }
        // ECDSA also receives a precomputed digest, and its signature is first reshaped from DER
        // by getECDSASignatureBytes.
        if("ECDSA".equals(signAlg)) {
            signatureImpl = Signature.getInstance(signAlg);
            signature = getECDSASignatureBytes();
            signatureImpl.initVerify(key);
            messageDigest.update(getTBSCertificate());
            signatureImpl.update(messageDigest.digest());
        }
        // For RSA names the TBS bytes themselves go to the Signature, with no digest computed in
        // this method.
        if ("MD5/RSA".equals(signAlg) ||
            "SHA/RSA".equals(signAlg) ||
            "MD2/RSA".equals(signAlg))   {
            signatureImpl = Signature.getInstance(signAlg);
            signature = certData.getSignatureBytes();
            signatureImpl.initVerify(key);
            signatureImpl.update(getTBSCertificate());
        }
        // An algorithm name matching none of the branches leaves both values null, which is
        // reported as a missing provider.
        if(signature == null || signatureImpl == null)  {
            throw new NoSuchProviderException(
                                            "Could not find provider for " + signAlg);
        }
        if (!signatureImpl.verify(signature)) {
            throw new SignatureException(
                "Invalid certificate signature");
        }
    }

}
