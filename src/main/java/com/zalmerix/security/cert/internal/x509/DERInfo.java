/*
 * Carries one parsed DER header from DERIterator.getInfo: the tag, the offset in the buffer where
 * the content begins, and the content length in bytes.
 */
package com.zalmerix.security.cert.internal.x509;

public class DERInfo {
  
  /**
   * Unsigned 0 to 255 when set by getInfo; parseObject sets it to -1 to mark that no element is
   * left.
   */
  private int tag;
  private int contentStart;
  private int contentLen;
  
  // BER
  static final int TagBoolean = 1;
  static final int TagInteger = 2;
  static final int TagBitString = 3;
  static final int TagOctetString = 4;
  static final int TagNull = 5;
  static final int TagObjectIdentifier = 6;
  static final int TagUTF8String = 12;
  /**
   * Constructed forms include bit 32, so a sequence compares as 48 and a set as 49.
   */
  static final int TagSequence = 16 | 32;
  static final int TagSet = 17 | 32;
  static final int TagPrintableString = 19;
  static final int TagT61String = 20;
  static final int TagIA5String = 22;
  static final int TagUTCTime = 23;
  static final int TagGeneralizedTime = 24;
  static final int TagConstructed = 32;
  
  public DERInfo(int t, int start, int len) {
    tag = t;
    contentStart = start;
    contentLen = len;
  }
  
  public int getContentLen() {
    return contentLen;
  }
  
  public int getContentStart() {
    return contentStart;
  }
  
  public int getTag() {
    return tag;
  }
  
  public void setTag(int i) {
    tag = i;
  }
}
