package com.zalmerix.security.cert.internal.x509;

import com.zalmerix.tls.provider.KeyFactory;

import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.security.cert.CertificateEncodingException;

public class X509V3CertData {
   private byte[] certData;
   private static final String CERT_DESC_STRING = "0\u00a00\u000230303030303\u00a10\u00a20\u00a31";
   private int serialOffset;
   private int sigAlgorithmOffset;
   private int issuerOffset;
   private int validityOffset;
   private int subjectOffset;
   private int pubKeyOffset;
   private int extensionsOffset;

   public X509V3CertData(byte[] encoded) throws CertificateEncodingException {
      this.certData = encoded.clone();
      this.parse();
   }

   private Date decodeTime(int offset) throws CertificateEncodingException {
      // century, year, month, day, hour, minute, second
      int[] fields = new int[7];
      DERInfo info = readInfo(this.certData, offset);
      if ((info.getTag() == DERInfo.TagUTCTime || info.getTag() == DERInfo.TagGeneralizedTime) && (info.getTag() != DERInfo.TagUTCTime || info.getContentLen() == 13) && (info.getTag() != DERInfo.TagGeneralizedTime || info.getContentLen() == 15)) {
         int pos = info.getContentStart();
         // UTCTime (tag 23) carries no century digits
         int firstField = info.getTag() == DERInfo.TagUTCTime ? 1 : 0;

         int ch;
         for(int field = firstField; field < fields.length; ++field) {
            ch = this.certData[pos++];
            if ((ch & 128) != 0) {
               ch += 256;
            }

            if (ch < 48 || ch > 57) {
               throw new CertificateEncodingException("Bad BER date encoding");
            }

            fields[field] = (ch - 48) * 10;
            int low = this.certData[pos++];
            if ((low & 128) != 0) {
               low += 256;
            }

            if (low < 48 || low > 57) {
               throw new CertificateEncodingException("Bad BER date encoding");
            }

            fields[field] += low - 48;
         }

         if (info.getTag() == DERInfo.TagUTCTime) {
            if (fields[1] < 50) {
               fields[0] = 20;
            } else {
               fields[0] = 19;
            }
         }

         ch = this.certData[pos++];
         if ((ch & 128) != 0) {
            ch += 256;
         }

         if (ch != 90) {
            throw new CertificateEncodingException("Bad BER date encoding");
         } else if ((fields[0] > 19 || fields[1] >= 70) && (fields[0] < 21 || fields[1] <= 5)) {
            GregorianCalendar calendar = new GregorianCalendar(java.util.TimeZone.getTimeZone("UTC"));
            calendar.clear();
            calendar.set(Calendar.YEAR, fields[0] * 100 + fields[1]);
            calendar.set(Calendar.MONTH, fields[2] - 1);
            calendar.set(Calendar.DAY_OF_MONTH, fields[3]);
            calendar.set(Calendar.HOUR_OF_DAY, fields[4]);
            calendar.set(Calendar.MINUTE, fields[5]);
            calendar.set(Calendar.SECOND, fields[6]);
            return calendar.getTime();
         } else {
            throw new CertificateEncodingException("Bad BER date encoding -- time out of range");
         }
      } else {
         throw new CertificateEncodingException("Bad BER date encoding");
      }
   }

   public Date getCertEndDate() throws CertificateEncodingException {
      DERIterator iterator = new DERIterator();
      iterator.startIteration(this.certData, this.certData.length, this.validityOffset);
      iterator.iterate();
      return this.decodeTime(iterator.getPos());
   }

   public Date getCertStartDate() throws CertificateEncodingException {
      DERIterator iterator = new DERIterator();
      iterator.startIteration(this.certData, this.certData.length, this.validityOffset);
      return this.decodeTime(iterator.getPos());
   }

   public Vector getCriticalExtensionOIDs() {
      Vector oids = new Vector();

      try {
         if (this.extensionsOffset == 0) {
            return null;
         } else {
            DERIterator iterator = new DERIterator();
            iterator.startIteration(this.certData, this.certData.length, 0);
            iterator.iterate();
            int end = iterator.getPos();
            iterator.startIteration(this.certData, this.certData.length, this.extensionsOffset);
            DERInfo extensionInfo = readInfo(this.certData, iterator.getPos());

            for(int extStart = extensionInfo.getContentStart(); extStart < end; extStart += extensionInfo.getContentLen() + (extensionInfo.getContentStart() - extStart)) {
               extensionInfo = readInfo(this.certData, extStart);
               iterator.startIteration(this.certData, this.certData.length, extStart);
               DERInfo oidInfo = readInfo(this.certData, iterator.getPos());
               if (oidInfo.getTag() != DERInfo.TagObjectIdentifier) {
                  throw new CertificateEncodingException("Could not find extension object identifier");
               }

               byte[] oidBytes = new byte[oidInfo.getContentLen()];
               System.arraycopy(this.certData, oidInfo.getContentStart(), oidBytes, 0, oidInfo.getContentLen());
               int oidValue = DERObjectIdentifier.getOIDValue(oidBytes);
               iterator.iterate();
               DERInfo criticalInfo = readInfo(this.certData, iterator.getPos());
               if (criticalInfo.getTag() == DERInfo.TagBoolean) {
                  if (criticalInfo.getContentLen() != 1) {
                     break;
                  }

                  if (this.certData[criticalInfo.getContentStart()] != 0) {
                     switch(oidValue) {
                     case DERObjectIdentifier.subjectKeyIdentifier:
                        oids.addElement("2.5.29.14");
                        break;
                     case DERObjectIdentifier.keyUsage:
                        oids.addElement("2.5.29.15");
                        break;
                     case DERObjectIdentifier.privateKeyUsagePeriod:
                     case DERObjectIdentifier.nameConstraints:
                     case DERObjectIdentifier.cRLDistributionPoints:
                     case DERObjectIdentifier.ecPublicKey:
                     default:
                        oids.addElement("unknown");
                        break;
                     case DERObjectIdentifier.subjectAltName:
                        oids.addElement("2.5.29.17");
                        break;
                     case DERObjectIdentifier.issuerAltName:
                        oids.addElement("2.5.29.18");
                        break;
                     case DERObjectIdentifier.basicConstraints:
                        oids.addElement("2.5.29.19");
                        break;
                     case DERObjectIdentifier.certificatePolicies:
                        oids.addElement("2.5.29.32");
                        break;
                     case DERObjectIdentifier.policyMappings:
                        oids.addElement("2.5.29.33");
                        break;
                     case DERObjectIdentifier.authorityKeyIdentifier:
                        oids.addElement("2.5.29.35");
                        break;
                     case DERObjectIdentifier.policyConstraints:
                        oids.addElement("2.5.29.36");
                        break;
                     case DERObjectIdentifier.extKeyUsage:
                        oids.addElement("2.5.29.37");
                     }
                  }
               }
            }

            return oids;
         }
      } catch (CertificateEncodingException e) {
         return null;
      }
   }

   public byte[] getExtensionValue(int oid) {
      byte[] value = null;

      try {
         if (this.extensionsOffset == 0) {
            return null;
         } else {
            DERIterator iterator = new DERIterator();
            iterator.startIteration(this.certData, this.certData.length, 0);
            iterator.iterate();
            int end = iterator.getPos();
            iterator.startIteration(this.certData, this.certData.length, this.extensionsOffset);
            DERInfo extensionInfo = readInfo(this.certData, iterator.getPos());

            for(int extStart = extensionInfo.getContentStart(); extStart < end; extStart += extensionInfo.getContentLen() + (extensionInfo.getContentStart() - extStart)) {
               extensionInfo = readInfo(this.certData, extStart);
               iterator.startIteration(this.certData, this.certData.length, extStart);
               DERInfo oidInfo = readInfo(this.certData, iterator.getPos());
               if (oidInfo.getTag() != DERInfo.TagObjectIdentifier) {
                  throw new CertificateEncodingException("Could not find extension object identifier");
               }

               byte[] oidBytes = new byte[oidInfo.getContentLen()];
               System.arraycopy(this.certData, oidInfo.getContentStart(), oidBytes, 0, oidInfo.getContentLen());
               if (DERObjectIdentifier.getOIDValue(oidBytes) == oid) {
                  iterator.iterate();
                  // skip the optional critical flag
                  if (readInfo(this.certData, iterator.getPos()).getTag() == DERInfo.TagBoolean) {
                     iterator.iterate();
                  }

                  DERInfo valueInfo = readInfo(this.certData, iterator.getPos());
                  if (valueInfo.getTag() != DERInfo.TagOctetString) {
                     throw new CertificateEncodingException("Could not find extension octet string");
                  }

                  value = new byte[valueInfo.getContentLen()];
                  System.arraycopy(this.certData, valueInfo.getContentStart(), value, 0, valueInfo.getContentLen());
                  break;
               }
            }

            return value;
         }
      } catch (CertificateEncodingException e) {
         return value;
      }
   }

   public Principal getIssuer() {
      return this.getName(this.issuerOffset);
   }

   public byte[] getKeyBytes() {
      try {
         DERIterator iterator = new DERIterator();
         iterator.startIteration(this.certData, this.certData.length, this.pubKeyOffset);
         iterator.iterate();
         DERInfo info = readInfo(this.certData, iterator.getPos());
         if (info.getContentLen() < 1) {
            return null;
         }
         // drop the unused-bits byte of the bit string
         byte[] keyBytes = new byte[info.getContentLen() - 1];
         System.arraycopy(this.certData, info.getContentStart() + 1, keyBytes, 0, keyBytes.length);
         return keyBytes;
      } catch (CertificateEncodingException e) {
         return null;
      }
   }

   private Principal getName(int offset) {
      try {
         DERInfo info = readInfo(this.certData, offset);
         byte[] nameBytes = new byte[info.getContentLen() + (info.getContentStart() - offset)];
         System.arraycopy(this.certData, offset, nameBytes, 0, nameBytes.length);
         return new PrincipalImpl(nameBytes);
      } catch (CertificateEncodingException e) {
         return null;
      }
   }

   public PublicKey getPublicKey() {
      try {
         DERInfo info = readInfo(this.certData, this.pubKeyOffset);
         byte[] keyInfo;
         keyInfo = new byte[info.getContentLen() + (info.getContentStart() - this.pubKeyOffset)];
         System.arraycopy(this.certData, this.pubKeyOffset, keyInfo, 0, keyInfo.length);
         DERInfo oidInfo = readInfo(keyInfo, readInfo(keyInfo, info.getContentStart() - this.pubKeyOffset).getContentStart());
         if (oidInfo.getTag() != DERInfo.TagObjectIdentifier) {
            return null;
         }
         byte[] oidBytes = new byte[oidInfo.getContentLen()];
         System.arraycopy( keyInfo, oidInfo.getContentStart(), oidBytes, 0, oidInfo.getContentLen());
         switch(DERObjectIdentifier.getOIDValue(oidBytes)) {
         case DERObjectIdentifier.dsa:
             return new DSAPublicKeyImpl(keyInfo);
         case DERObjectIdentifier.rsaEncryption:
             return KeyFactory.getInstance("RSA").createPublicKey(keyInfo,null);
        case DERObjectIdentifier.ecPublicKey:
             return KeyFactory.getInstance("EC").createPublicKey(this.getKeyBytes(),null);
            
         }		 
      } catch (Exception e) {
      }

      return null;
   }

   public BigInteger getSerialNumber() {
      try {
         DERInfo info = readInfo(this.certData, this.serialOffset);
         byte[] serialBytes = new byte[info.getContentLen()];
         System.arraycopy(this.certData, info.getContentStart(), serialBytes, 0, serialBytes.length);
         return new BigInteger(1, serialBytes);
      } catch (CertificateEncodingException e) {
         return null;
      }
   }

   public byte[] getSignatureBytes() throws CertificateEncodingException {
      DERIterator iterator = new DERIterator();
      byte[] signature = null;
      iterator.startIteration(this.certData, this.certData.length, 0);
      iterator.iterate();
      iterator.iterate();
      DERInfo info = readInfo(this.certData, iterator.getPos());
      if (info.getTag() != DERInfo.TagBitString || info.getContentLen() < 1) {
         throw new CertificateEncodingException("Could not find signature bit string");
      } else {
         signature = new byte[info.getContentLen() - 1];
         System.arraycopy(this.certData, info.getContentStart() + 1, signature, 0, signature.length);
         return signature;
      }
   }

   public int getSignatureOID() throws CertificateEncodingException {
      DERIterator iterator = new DERIterator();
      byte[] oidBytes = null;
      iterator.startIteration(this.certData, this.certData.length, 0);
      iterator.iterate();
      iterator.startIteration(this.certData, this.certData.length, iterator.getPos());
      DERInfo info = readInfo(this.certData, iterator.getPos());
      if (info.getTag() != DERInfo.TagObjectIdentifier) {
         throw new CertificateEncodingException("Could not find signature algorithm identifier");
      } else {
         oidBytes = new byte[info.getContentLen()];
         System.arraycopy(this.certData, info.getContentStart(), oidBytes, 0, info.getContentLen());
         return DERObjectIdentifier.getOIDValue(oidBytes);
      }
   }

   public Principal getSubject() {
      return this.getName(this.subjectOffset);
   }

   public byte[] getTBSCertificate() throws CertificateEncodingException {
      DERInfo info = readInfo(this.certData, 0);
      int tbsStart = info.getContentStart();
      DERInfo tbsInfo = readInfo(this.certData, info.getContentStart());
      byte[] tbs = new byte[tbsInfo.getContentLen() + (tbsInfo.getContentStart() - tbsStart)];
      System.arraycopy(this.certData, tbsStart, tbs, 0, tbs.length);
      return tbs;
   }

   private static DERInfo readInfo(byte[] data, int offset) throws CertificateEncodingException {
      if (offset < 0 || offset >= data.length) {
         throw new CertificateEncodingException("Bad DER offset");
      }
      DERInfo info = DERIterator.getInfo(data, offset);
      if (info.getContentStart() <= offset || info.getContentLen() < 0 || info.getContentLen() > data.length - info.getContentStart()) {
         throw new CertificateEncodingException("Bad DER length");
      }
      return info;
   }

   private void parse() throws CertificateEncodingException {
      DERIterator iterator = new DERIterator();
      DERInfo info = readInfo(this.certData, 0);
      if (info.getTag() == DERInfo.TagSequence && info.getContentLen() + info.getContentStart() == this.certData.length) {
         iterator.startIteration(this.certData, this.certData.length, 0);
         iterator.parseObject(CERT_DESC_STRING, this.certData, this.certData.length, info.getContentStart());
         this.serialOffset = iterator.getOffset(0);
         this.sigAlgorithmOffset = iterator.getOffset(1);
         this.issuerOffset = iterator.getOffset(2);
         this.validityOffset = iterator.getOffset(3);
         this.subjectOffset = iterator.getOffset(4);
         this.pubKeyOffset = iterator.getOffset(5);
         this.extensionsOffset = iterator.getOffset(6);
      } else {
         throw new CertificateEncodingException("Bad certificate beginning");
      }
   }
}
