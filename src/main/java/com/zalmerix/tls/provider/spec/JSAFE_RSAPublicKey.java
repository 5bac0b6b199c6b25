/*
 * Wraps a JSAFE public key and exposes its RSA modulus and exponent as BigIntegers, cached in
 * fields. One constructor takes a ready JSAFE key and reads n and e from its key data. One takes n
 * and e and first builds DER bytes with encodeRSAPublicKey, which uses encodeInteger for each
 * number. One takes DER bytes from the caller. The last two parse their bytes through setKey.
 * getEncoded and getKey go back to the wrapped key, while getModulus and getPublicExponent return
 * the cached fields.
 */
package com.zalmerix.tls.provider.spec;

import COM.rsa.jsafe.JSAFE_PublicKey;
import COM.rsa.jsafe.JSAFE_UnimplementedException;

import com.zalmerix.tls.provider.interfaces.RSAPublicKey;

import java.math.BigInteger;

/**
 * RSA public key.
 *
 */
public class JSAFE_RSAPublicKey
    implements RSAPublicKey {

    private JSAFE_PublicKey key;

    /**
     * Stay null when the DER constructor cannot get "RSAPublicKey" key data from JSAFE.
     */
    private BigInteger n;
    private BigInteger e;


    /**
     * keyData[0] is read as the modulus and keyData[1] as the exponent, each as an unsigned
     * magnitude, so a first byte with its top bit set still gives a positive value.
     */
    public JSAFE_RSAPublicKey(JSAFE_PublicKey key) {
        this.key = key;
        byte[][] keyData = key.getKeyData();
        e = new BigInteger(1, keyData[1]);
        n = new BigInteger(1, keyData[0]);
    }


    /**
     * The encoding is used only to build the JSAFE key; n and e are stored as given rather than
     * read back from it.
     */
    public JSAFE_RSAPublicKey(BigInteger n, BigInteger e) {
        setKey(encodeRSAPublicKey(n,e));
        this.n = n;
        this.e = e;
    }


    public JSAFE_RSAPublicKey(byte[] derEncoded) {
        // setKey must run first because the key-data query below needs the parsed key; a parse
        // failure ends construction with IllegalStateException.
        setKey(derEncoded);
        // modulus and exponent stay unset if the key data is not available
        try {
            byte[][] keyData = key.getKeyData("RSAPublicKey");
            e = new BigInteger(1, keyData[1]);
            n = new BigInteger(1, keyData[0]);
        } catch (JSAFE_UnimplementedException ex) {
        }
    }


    /**
     * Produces a DER INTEGER: tag 0x02, then a length, then the two's-complement bytes, with a
     * 0x00 pad byte in front when the first byte's top bit is set. Below 128 bytes the length is
     * one byte; otherwise a 0x81 or 0x82 marker says one or two length bytes follow. Example:
     * 65537 gives toByteArray 01 00 01, so the result is 02 03 01 00 01.
     */
    protected static byte[] encodeInteger(BigInteger i) {
        byte[] ba = i.toByteArray();
        boolean highBitSet = ((ba[0] & 0x80) != 0);
        byte[] derInt;
        // Short form: the content length is under 128, so the whole header is the tag plus one
        // length byte, and the pad byte if needed.
        if (ba.length < 128) {
            derInt = new byte[ba.length + (highBitSet ? 3 : 2)];
            derInt[0] = 0x02; // ASN.1 INTEGER
            derInt[1] = (byte) (ba.length + (highBitSet ? 1 : 0));
            if (highBitSet) {
                derInt[2] = 0x00; // force positive value
                System.arraycopy(ba, 0, derInt, 3, ba.length);
            } else {
                System.arraycopy(ba, 0, derInt, 2, ba.length);
            }
        } else if (ba.length < 256) {
            // One length byte follows 0x81. A 1024-bit modulus gives 129 bytes from toByteArray,
            // because BigInteger adds a sign byte, so the result is 02 81 81 followed by those
            // bytes, 132 in all.
            derInt = new byte[ba.length + (highBitSet ? 4 : 3)];
            derInt[0] = 0x02; // ASN.1 INTEGER
            derInt[1] = (byte) 0x81; // > 127 bytes length
            derInt[2] = (byte) (ba.length + (highBitSet ? 1 : 0));
            if (highBitSet) {
                derInt[3] = 0x00;
                System.arraycopy(ba, 0, derInt, 4, ba.length);
            } else {
                System.arraycopy(ba, 0, derInt, 3, ba.length);
            }
        } else {
            derInt = new byte[ba.length + (highBitSet ? 5 : 4)];
            derInt[0] = 0x02; // ASN.1 INTEGER
            derInt[1] = (byte) 0x82; // > 255 bytes length
            // Two-byte length, high byte first; the pad byte is counted in the length.
            derInt[2] = (byte) ((ba.length + (highBitSet ? 1 : 0)) >> 8);
            derInt[3] = (byte) ((ba.length + (highBitSet ? 1 : 0)));
            if (highBitSet) {
                derInt[4] = 0x00;
                System.arraycopy(ba, 0, derInt, 5, ba.length);
            } else {
                System.arraycopy(ba, 0, derInt, 4, ba.length);
            }
        }
        return derInt;
    }



    /**
     * Generates PKCS #1 encoded bytes.
     *
     * SEQ {
     *      SEQ {
     *          OID rsaEncryption
     *          NULL
     *      }
     *      BIT STR {
     *          SEQ {
     *              INT n
     *              INT e
     *          }
     *      }
     * }
     *
     */
    public static byte[] encodeRSAPublicKey(BigInteger modulus,
                                            BigInteger publicExponent) {
        // Both integers are encoded before anything else, because their combined length decides
        // which length form the inner SEQUENCE uses.
        byte[] derN, derE;
        derN = encodeInteger(modulus);
        derE = encodeInteger(publicExponent);

        byte[] rsaPublicKeyDER;
        byte[] rsaPublicKeyInner;
        byte[] rsaPublicKeyInner_part2 = new byte[derN.length + derE.length];

        System.arraycopy(derN, 0, rsaPublicKeyInner_part2, 0, derN.length);
        System.arraycopy(derE, 0,
            rsaPublicKeyInner_part2, derN.length,
            derE.length);
        // The same three length forms as in encodeInteger, here for the SEQUENCE (0x30) of n and
        // e. With a 1024-bit n (132 bytes) and e = 65537 (5 bytes) the content is 137 bytes, so
        // the 0x81 branch gives 30 81 89 plus the content, 140 bytes.
        if (rsaPublicKeyInner_part2.length < 128) {
            rsaPublicKeyInner = new byte[rsaPublicKeyInner_part2.length + 2];
            rsaPublicKeyInner[0] = 0x30; // ASN.1 SEQUENCE
            rsaPublicKeyInner[1] = (byte) rsaPublicKeyInner_part2.length;
            System.arraycopy(rsaPublicKeyInner_part2, 0, rsaPublicKeyInner, 2,
                rsaPublicKeyInner_part2.length);
        } else if (rsaPublicKeyInner_part2.length < 256) {
            rsaPublicKeyInner = new byte[rsaPublicKeyInner_part2.length + 3];
            rsaPublicKeyInner[0] = 0x30; // ASN.1 SEQUENCE
            rsaPublicKeyInner[1] = (byte) 0x81; // > 127 bytes length
            rsaPublicKeyInner[2] = (byte) rsaPublicKeyInner_part2.length;
            System.arraycopy(rsaPublicKeyInner_part2, 0, rsaPublicKeyInner, 3,
                rsaPublicKeyInner_part2.length);
        } else {
            rsaPublicKeyInner = new byte[rsaPublicKeyInner_part2.length + 4];
            rsaPublicKeyInner[0] = 0x30; // ASN.1 SEQUENCE
            rsaPublicKeyInner[1] = (byte) 0x82; // > 255 bytes length
            rsaPublicKeyInner[2] = (byte) (rsaPublicKeyInner_part2.length >> 8);
            rsaPublicKeyInner[3] = (byte) (rsaPublicKeyInner_part2.length);
            System.arraycopy(rsaPublicKeyInner_part2, 0, rsaPublicKeyInner, 4,
                rsaPublicKeyInner_part2.length);
        }

        // The wrapper header is chosen by the inner length. It holds the outer SEQUENCE, the
        // algorithm SEQUENCE with the OID and NULL, and the BIT STRING tag with its unused-bits
        // byte. Its zero length bytes are filled in below before the header is copied.
        if (rsaPublicKeyInner.length < 128) {
            // create header for < 128 bytes length
            byte header[] = new byte[] {
                0x30, 0x00, // SEQUENCE + length
                0x30, 0x0d, // SEQUENCE + length
                0x06, 0x09, // OID rsaEncryption
                0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x01, 0x01, 0x01,
                0x05, 0x00, // NULL param
                0x03, 0x00, // BIT STR + length
                0x00, // no unused bits
            };
            rsaPublicKeyDER = new byte[rsaPublicKeyInner.length +
                header.length];
            // The outer SEQUENCE length counts everything after its own tag and length bytes: the
            // 18 remaining header bytes (0x12) plus the inner bytes.
            header[1] = (byte) (rsaPublicKeyInner.
                length + 0x12);
            // The BIT STRING length covers the unused-bits byte plus the inner SEQUENCE, hence the
            // +1.
            header[18] = (byte) (rsaPublicKeyInner.
                length + 0x01);
            System.arraycopy(header, 0,
                rsaPublicKeyDER, 0,
                header.length);
            System.arraycopy(rsaPublicKeyInner, 0, rsaPublicKeyDER,
                header.length, rsaPublicKeyInner.
                length);
        } else if (rsaPublicKeyInner.length < 256) {
            // create header for > 127 bytes length
            byte header[] = new byte[] {
                0x30, (byte)0x81, 0x00, // SEQUENCE + length
                0x30, 0x0d, // SEQUENCE + length
                0x06, 0x09, // OID rsaEncryption
                0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x01, 0x01, 0x01,
                0x05, 0x00, // NULL param
                0x03, (byte)0x81, 0x00, // BIT STR + length
                0x00, // no unused bits
            };

            rsaPublicKeyDER = new byte[rsaPublicKeyInner.length +
                header.length];
            // This header is 22 bytes, 3 of them the outer tag and length, which leaves 19 (0x13).
            // For the 140-byte inner example this writes 159, the BIT STRING length becomes 141,
            // and the whole encoding is 162 bytes.
            header[2] = (byte) (rsaPublicKeyInner.
                length + 0x13);
            header[20] = (byte) (rsaPublicKeyInner.
                length + 0x01);
            System.arraycopy(header, 0,
                rsaPublicKeyDER, 0,
                header.length);
            System.arraycopy(rsaPublicKeyInner, 0, rsaPublicKeyDER,
                header.length, rsaPublicKeyInner.
                length);
        } else {
            // create header for > 255 bytes length
            byte header[] = new byte[] {
                0x30, (byte)0x82, 0x00, 0x00, // SEQUENCE + length
                0x30, 0x0d, // SEQUENCE + length
                0x06, 0x09, // OID rsaEncryption
                0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x01, 0x01, 0x01,
                0x05, 0x00, // NULL param
                0x03, (byte)0x82, 0x00, 0x00, // BIT STR + length
                0x00, // no unused bits
            };

            rsaPublicKeyDER = new byte[rsaPublicKeyInner.length +
                header.length];
            // Addition binds tighter than the shift, so this is (length + 20) >> 8, the high byte.
            // The 20 (0x14) is the 24-byte header minus its own 4 tag and length bytes.
            header[2] = (byte) (rsaPublicKeyInner.
                length + 0x14 >> 8);
            header[3] = (byte) (rsaPublicKeyInner.
                length + 0x14);
            // Two-byte BIT STRING length: the inner length plus the unused-bits byte, high byte
            // here and low byte next.
            header[21] = (byte) (rsaPublicKeyInner.
                length + 0x01 >> 8);
            header[22] = (byte) (rsaPublicKeyInner.
                length + 0x01);
            System.arraycopy(header, 0,
                rsaPublicKeyDER, 0,
                header.length);
            System.arraycopy(rsaPublicKeyInner, 0, rsaPublicKeyDER,
                header.length, rsaPublicKeyInner.
                length);
        }
        return rsaPublicKeyDER;
    }




    public String getAlgorithm() {
        return "RSA";
    }

    /**
     * Returns the first element of the JSAFE key data in "RSAPublicKeyBER" format; an
     * unimplemented format surfaces as an IllegalStateException with no message.
     */
    public byte[] getEncoded() {
        try {
            return key.getKeyData("RSAPublicKeyBER")[0];
        } catch (JSAFE_UnimplementedException e) {
            throw new IllegalStateException();
        }
    }

    public String getFormat() {
        return "PKCS1";
    }


    public JSAFE_PublicKey getKey() {
        return key;
    }

    public BigInteger getModulus() {
        return n;
    }

    public BigInteger getPublicExponent() {
        return e;
    }




    /**
     * Parses the bytes with JSAFE_PublicKey.getInstance from offset 0 and replaces key. The
     * constructors that take n and e or DER bytes both depend on this step.
     */
    private void setKey(byte[] derEncoded) {
        try {
            this.key = JSAFE_PublicKey.getInstance(derEncoded, 0, "Java");
        } catch (JSAFE_UnimplementedException ex) {
            throw new IllegalStateException();
        }
    }


}
