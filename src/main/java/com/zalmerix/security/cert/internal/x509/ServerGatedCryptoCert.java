package com.zalmerix.security.cert.internal.x509;

import com.zalmerix.security.cert.X509Extension;

import java.util.Arrays;

import javax.security.cert.CertificateEncodingException;
import javax.security.cert.X509Certificate;

/**
 * Tells whether a chain's leaf certificate allows server gated cryptography (step-up), by the key
 * purposes in its extended key usage extension.
 */
public class ServerGatedCryptoCert {

  private X509Certificate[] chain;

  public ServerGatedCryptoCert(X509Certificate[] chain) {
    this.chain = chain;
  }

  /**
   * @return 1 for the Netscape step-up purpose (2.16.840.1.113730.4.1), 2 for Microsoft SGC
   * (1.3.6.1.4.1.311.10.3.3), 0 for neither, an empty chain, or an unreadable extension
   */
  public int getSGCCertificateType() {
    if (chain == null || chain.length == 0) {
      return 0;
    }
    byte[] usage = ((X509Extension)chain[0]).getExtensionValue("2.5.29.37");
    if (usage == null) {
      return 0;
    }
    try {
      // a sequence of key purpose OIDs
      DERInfo seq = DERIterator.getInfo(usage, 0);
      int end = seq.getContentStart() + seq.getContentLen();
      for (int pos = seq.getContentStart(); pos < end; ) {
        DERInfo oid = DERIterator.getInfo(usage, pos);
        pos = oid.getContentStart() + oid.getContentLen();
        switch (DERObjectIdentifier.getOIDValue(Arrays.copyOfRange(usage, oid.getContentStart(), pos))) {
        case DERObjectIdentifier.netscapeKeyPurposeSGC:
          return 1;
        case DERObjectIdentifier.msKeyPurposeSGC:
          return 2;
        }
      }
    } catch (CertificateEncodingException e) {
    }
    return 0;
  }
}
