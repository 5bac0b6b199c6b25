/*
 * Maps between small integer codes and the encoded bytes of the object identifiers this package
 * recognises. Each public constant from 1 to 33 is the position plus one of its byte array in
 * oidArray. getOIDBytes turns a code into a fresh copy of those bytes, and getOIDValue scans the
 * table to turn bytes back into a code. unknownOID, 0, is the result for bytes that match no entry
 * and has no bytes of its own.
 */
package com.zalmerix.security.cert.internal.x509;

public class DERObjectIdentifier {
  
  // constants identifying the supported OIDs
  public static final int unknownOID = 0;
  public static final int commonName = 1;
  public static final int country = 2;
  public static final int locality = 3;
  public static final int stateOrProvince = 4;
  public static final int organization = 5;
  public static final int organizationalUnit = 6;
  public static final int emailAddress = 7;
  public static final int dsa = 8;
  public static final int dsaWithSha1 = 9;
  public static final int rsaEncryption = 10;
  public static final int md2withRSAEncryption = 11;
  public static final int md5withRSAEncryption = 12;
  public static final int sha1withRSAEncryption = 13;
  public static final int subjectKeyIdentifier = 14;
  public static final int keyUsage = 15;
  public static final int privateKeyUsagePeriod = 16;
  public static final int subjectAltName = 17;
  public static final int issuerAltName = 18;
  public static final int basicConstraints = 19;
  public static final int nameConstraints = 20;
  public static final int cRLDistributionPoints = 21;
  public static final int certificatePolicies = 22;
  public static final int policyMappings = 23;
  public static final int authorityKeyIdentifier = 24;
  public static final int policyConstraints = 25;
  public static final int extKeyUsage = 26;
  public static final int ecPublicKey = 27;
  public static final int ecdsaWithSHA1 = 28;
  public static final int pbeWithMD5AndDES_CBC = 29;
  public static final int ecPrivateKey = 30;
  public static final int ec163a02 = 31;
  public static final int msKeyPurposeSGC = 32;
  public static final int netscapeKeyPurposeSGC = 33;

  /**
   * Each array is compared whole, so its length is part of the match; values above 0x7F need a
   * (byte) cast because Java bytes are signed.
   */
  private static final byte[] commonNameOID = {0x55,0x04,0x03};
  private static final byte[] countryOID = {0x55,0x04,0x06};
  private static final byte[] localityOID = {0x55,0x04,0x07};
  private static final byte[] stateOrProvinceOID = {0x55,0x04,0x08};
  private static final byte[] organizationOID = {0x55,0x04,0x0a};
  private static final byte[] organizationalUnitOID = {0x55,0x04,0x0b};
  private static final byte[] emailAddressOID = {0x2a,((byte)0x86),0x48,((byte)0x86),((byte)0xf7),0x0d,0x01,0x09,0x01};
  private static final byte[] dsaOID= {0x2a,((byte)0x86),0x48,((byte)0xce),0x38,0x04,0x01};
  private static final byte[] dsaWithSha1OID= {0x2a,((byte)0x86),0x48,((byte)0xce),0x38,0x04,0x03};
  private static final byte[] rsaEncryptionOID= {0x2a,((byte)0x86),0x48,((byte)0x86),((byte)0xf7),0x0d,0x01,0x01,0x01};
  private static final byte[] md2withRSAEncryptionOID= {0x2a,((byte)0x86),0x48,((byte)0x86),((byte)0xf7),0x0d,0x01,0x01,0x02};
  private static final byte[] md5withRSAEncryptionOID= {0x2a,((byte)0x86),0x48,((byte)0x86),((byte)0xf7),0x0d,0x01,0x01,0x04};
  private static final byte[] sha1withRSAEncryptionOID= {0x2a,((byte)0x86),0x48,((byte)0x86),((byte)0xf7),0x0d,0x01,0x01,0x05};
  private static final byte[] subjectKeyIdentifierOID = {0x55,0x1d,0x0e};
  private static final byte[] keyUsageOID = {0x55,0x1d,0x0f};
  private static final byte[] privateKeyUsagePeriodOID = {0x55,0x1d,0x10};
  private static final byte[] subjectAltNameOID = {0x55,0x1d,0x11};
  private static final byte[] issuerAltNameOID = {0x55,0x1d,0x12};
  private static final byte[] basicConstraintsOID = {0x55,0x1d,0x13};
  private static final byte[] nameConstraintsOID = {0x55,0x1d,0x1e};
  private static final byte[] cRLDistributionPointsOID = {0x55,0x1d,0x1f};
  private static final byte[] certificatePoliciesOID = {0x55,0x1d,0x20};
  private static final byte[] policyMappingsOID = {0x55,0x1d,0x21};
  private static final byte[] authorityKeyIdentifierOID = {0x55,0x1d,0x23};
  private static final byte[] policyConstraintsOID = {0x55,0x1d,0x24};
  private static final byte[] extKeyUsageOID = {0x55,0x1d,0x25};
  private static final byte[] ecPublicKeyOID = {0x2a,((byte)0x86),0x48,( (byte)0xce),0x3d,0x02,0x01};
  private static final byte[] ecdsaWithSHA1OID = {0x2a,((byte)0x86),0x48,((byte)0xce),0x3d,0x04,0x01};
  private static final byte[] pbeWithMD5AndDES_CBCOID = {0x2a,((byte)0x86),0x48,((byte)0x86),((byte)0xf7),0x0d,0x01,0x05,0x03};
  private static final byte[] ecPrivateKeyOID = {0x2b,((byte)0x81),0x04,0x02,0};
  private static final byte[] ec163a02OID = {0x2b,((byte)0x81),0x04,0x00,0x01};
  private static final byte[] msKeyPurposeSGCOID = {0x2b,0x06,0x01,0x04,0x01,((byte)0x82),0x37,0x0a,0x03,0x03};
  private static final byte[] netscapeKeyPurposeSGCOID = {0x60,((byte)0x86),0x48,0x01,((byte)0x86),(byte)0xf8,0x42,0x04,0x01};

  /**
   * Order must stay in step with the constants above: entry i belongs to code i + 1, and inserting
   * or removing an entry shifts every later code.
   */
  private static final byte[][] oidArray = {
	    commonNameOID,
	    countryOID,
	    localityOID,
	    stateOrProvinceOID,
	    organizationOID,
	    organizationalUnitOID,    
	    emailAddressOID,
	    dsaOID,
	    dsaWithSha1OID,
	    rsaEncryptionOID,
	    md2withRSAEncryptionOID,
	    md5withRSAEncryptionOID,
	    sha1withRSAEncryptionOID,
	    
	    subjectKeyIdentifierOID,
	    keyUsageOID,
	    privateKeyUsagePeriodOID,
	    subjectAltNameOID,
	    issuerAltNameOID,
	    basicConstraintsOID,
	    nameConstraintsOID,
	    cRLDistributionPointsOID,
	    certificatePoliciesOID,
	    policyMappingsOID,
	    authorityKeyIdentifierOID,
	    policyConstraintsOID,
	    extKeyUsageOID,
	    ecPublicKeyOID,
	    ecdsaWithSHA1OID,
	    
	    pbeWithMD5AndDES_CBCOID,
	    
	    ecPrivateKeyOID,
	    ec163a02OID,
	    
	    msKeyPurposeSGCOID,
	    netscapeKeyPurposeSGCOID
	  };

  /**
   * Valid codes are 1 to 33; the clone keeps callers from changing the shared table through the
   * returned array.
   */
  public static byte[] getOIDBytes(int value) {
	  return  oidArray[value-1].clone();
  }
  
  // static method to map byte[] representing an oid to an integer value
  public static int getOIDValue(byte[] bytes) {
    // Linear scan in which the first entry of equal length whose bytes all match wins. Example:
    // the three bytes 0x55, 0x04, 0x06 match index 1 and return 2, country.
    for (int i = 0; i < oidArray.length; i++) {
      if (bytes.length == oidArray[i].length) {
        int j = 0;
        for (; j < bytes.length; j++) { 
          // compare the bytes one by one
          if (bytes[j] != oidArray[i][j])
            break;
          // Reached only after every earlier byte matched, so only a full match returns here; an
          // empty array never gets this far.
          if (j == bytes.length - 1) 
            return i + 1;
        }
      }
    }
    // Reached for an empty array or any byte sequence that is not in the table.
    return unknownOID;
  }
}
