/*
 * Walks DER-encoded byte arrays in place, without copying them. The static getInfo parses one tag
 * and length header at an offset. startIteration points the shared cursor (derBase, derPos,
 * derRemaining) at the first child of a constructed element; iterate then steps over one child at
 * a time, and getPos reports where the next child starts. parseObject runs startIteration itself,
 * matches the children against a pattern and stores element offsets for getOffset; startIteration
 * must run before iterate or getPos, and each call replaces the previous cursor.
 */
package com.zalmerix.security.cert.internal.x509;

import javax.security.cert.CertificateEncodingException;

public class DERIterator {
  
  // target information. Where we store the location of the offsets.
  private int[] output = new int[32];
  
  // information about the DER encoding that we are examining.
  private int derPos;
  /**
   * Bytes left between derPos and the end of the current element's content; iterate refuses to
   * step past this window.
   */
  private int derRemaining;
  private byte[] derBase;
  
  // a DER-encoded sequence is iterated while recording
  // offsets to fields of interest.

  public static DERInfo getInfo(byte[] der, int i) throws CertificateEncodingException {
    int pos = i;
    // At least two bytes must remain: one tag byte and one length byte.
    if (pos < 0 || pos > der.length - 2)
      throw new CertificateEncodingException("BER encoding failure");
    // Low five tag bits all set means a multi-byte tag number, which is rejected.
    if ((der[pos] & 31) == (31))
      throw new CertificateEncodingException("Unimplemented BER encoding method");
    int tag = der[pos++];
    int len = der[pos++];
    // Bytes are signed, so adding 256 turns a long-form length byte such as 0x82 (-126) into 130;
    // 128 means indefinite length, 129 one following length byte, 130 two, and anything higher is
    // rejected.
    if ((len & 128) != 0){
      len += 256;
      if (len == 128) {
        throw new CertificateEncodingException("Unimplemented BER encoding method -- indefinite length encoding");
      }
      else if (len > 130) {
        throw new CertificateEncodingException("Unimplemented BER encoding method -- element too long");
      }
      else {
        // The length bytes themselves must lie inside der before they are read.
        if (len - 128 > der.length - pos) {
          throw new CertificateEncodingException("BER encoding failure");
        }
        int len1 = der[pos++];
        if ((len1 & 128) != 0) {
          len1 += 256;
        }
        if (len == 130) {
          int len2 = der[pos++];
          if ((len2 & 128) != 0) {
            len2 += 256;
          }
          // Example: 0x82 0x01 0x2C gives len1 1 and len2 44, so (1 << 8) | 44 = 300.
          len1 = (len1 << 8) | len2;
        }
        len = len1;
      }
    }    
    if (len > der.length - pos)
      throw new CertificateEncodingException("BER encoding failure");
    // Make the tag unsigned as well, so 0xA0 is returned as 160 instead of -96.
    if ((tag & 128) != 0) 
      tag += 256;
    return new DERInfo(tag, pos, len);
  }
  
  public int getOffset(int index) {
    return output[index]; 
  }
  
  public int getPos() {
    return derPos;
  }
  
  /**
   * Skips the element at derPos, which must end inside the remaining window, and takes its header
   * plus content size off derRemaining. Example: derPos 10 with 20 remaining and a child whose
   * content starts at 12 with length 5 leaves derPos at 17 and 13 remaining.
   */
  public void iterate() throws CertificateEncodingException {
    DERInfo info = getInfo(derBase, derPos);
    if ((info.getContentStart() + info.getContentLen()) > 
        (derPos + derRemaining)) {
      throw new CertificateEncodingException("BER encoding failure");
    }
    derRemaining -= ((info.getContentStart() + info.getContentLen()) - (derPos));
    derPos = info.getContentStart() + info.getContentLen();
  }
  /**
   * Matches the children of the element at derStart against spec, read in three-byte groups of
   * which the second byte is a tag and the third a modifier; the spec must hold whole groups. A
   * group that does not match and is not mandatory leaves the current element in place for the
   * next group, so optional elements may be absent.
   */
  public void parseObject(
         String spec, 
         byte[] der,
         int totlen,
         int derStart) 
         throws CertificateEncodingException {
    int patternPos = 0;
    int outPos = 0;
    byte[] pattern = spec.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    DERInfo info = getInfo(der, derStart);
    if ((info.getContentStart() + info.getContentLen()) > totlen) {
      throw new CertificateEncodingException("BER encoding failure -- object too long");
    }
    startIteration(der, totlen, derStart);
    info = getInfo(der, derPos);
    // each step skips one pattern byte, then reads a tag byte and its modifier byte
    for (;;) {
      patternPos++;
      if (patternPos >= spec.length()) {
        return;
      }
      int pchar = pattern[patternPos++];
      // Pattern tags are made unsigned the same way getInfo does it, so both sides compare in 0 to
      // 255.
      if ((pchar & 0x80) != 0) 
        pchar += 256;
      int mods = pattern[patternPos];
      if ((mods & 2) != 0) {
        // the element is mandatory
        if (pchar != info.getTag()) {
          throw new CertificateEncodingException("BER encoding failure");
        }
      }
      // Zero works as the absent marker because a child always follows its parent's header, which
      // takes at least two bytes.
      if ((mods & 1) != 0) {
        if (outPos >= output.length) {
          throw new CertificateEncodingException("BER encoding failure");
        }
        // save the start of the element, or 0 if it is absent
        output[outPos++] = 
          (pchar == info.getTag()) 
            ? (derPos)
            : 0;
      }
      if (pchar == info.getTag()) {
        iterate();
        if (derRemaining > 0) {
          info = getInfo(der, derPos);
        } else {
          // With no element left, -1 matches no pattern tag, so later mandatory groups fail and
          // later recorded groups store 0.
          info.setTag(-1);
        }
      }
    }
  }
 
  /**
   * Points the cursor at the first child of the element at derStart and limits the walk to its
   * content; the header must fit in der and the content must end by totalLen.
   */
  public void startIteration(
           byte[] der,
           int totalLen,
           int derStart)  
           throws CertificateEncodingException {
    derBase = der;
    // we are at the content of the sequence, so just process it.
    DERInfo info = getInfo(der, derStart);
    derPos = info.getContentStart();
    derRemaining = info.getContentLen();
    if ((derPos + derRemaining) > totalLen) {
      throw new CertificateEncodingException("BER encoding failure -- object too long");
    }
  }
}
