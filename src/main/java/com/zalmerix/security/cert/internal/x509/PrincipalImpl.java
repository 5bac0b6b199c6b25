package com.zalmerix.security.cert.internal.x509;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Arrays;

import javax.security.cert.CertificateEncodingException;

/**
 * A distinguished name kept as its DER encoding (a sequence of sets of type and value pairs). Two
 * names are equal when their encodings are.
 */
public class PrincipalImpl implements Principal {

  // labels for the DERObjectIdentifier codes 1 to 7
  private static final String[] labels = {"CN", "C", "L", "ST", "O", "OU", "EMAILADDRESS"};

  private byte[] derName;

  public PrincipalImpl(byte[] derName) {
    this.derName = derName.clone();
  }

  public boolean equals(Object other) {
    return (other instanceof PrincipalImpl) &&
      Arrays.equals(derName, ((PrincipalImpl)other).derName);
  }

  public byte[] getEncoded() {
    return derName.clone();
  }

  /**
   * Gives the attributes of known types, most specific first, for example "CN=localhost,
   * O=Example, C=US". Only the first pair of each set is read, and reading stops at a bad encoding.
   */
  public String getName() {
    String name = "";
    try {
      DERInfo seq = DERIterator.getInfo(derName, 0);
      int end = seq.getContentStart() + seq.getContentLen();
      for (int pos = seq.getContentStart(); pos < end; ) {
        DERInfo set = DERIterator.getInfo(derName, pos);
        DERInfo pair = DERIterator.getInfo(derName, set.getContentStart());
        DERInfo oid = DERIterator.getInfo(derName, pair.getContentStart());
        DERInfo value = DERIterator.getInfo(derName, oid.getContentStart() + oid.getContentLen());
        int code = DERObjectIdentifier.getOIDValue(Arrays.copyOfRange(derName,
          oid.getContentStart(), oid.getContentStart() + oid.getContentLen()));
        if (code >= DERObjectIdentifier.commonName && code <= DERObjectIdentifier.emailAddress) {
          String text = new String(derName, value.getContentStart(), value.getContentLen(),
            value.getTag() == DERInfo.TagUTF8String ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
          name = labels[code - 1] + "=" + text + (name.length() == 0 ? "" : ", " + name);
        }
        pos = set.getContentStart() + set.getContentLen();
      }
    } catch (CertificateEncodingException e) {
    }
    return name;
  }

  public int hashCode() {
    return Arrays.hashCode(derName);
  }

  public String toString() {
    return getName();
  }
}
