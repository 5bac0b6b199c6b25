/*
 * Holds a Diffie-Hellman public value y with its prime p and generator g, and can serialize all
 * three. getEncoded appends p, then g, then y to one in-memory buffer, turning each into bytes
 * with Util.toUnsignedInteger and writing it with Util.writeBytesLength16; the format is reported
 * as "TLS".
 */
package com.zalmerix.tls.provider.spec;

import com.zalmerix.tls.record.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;

/**
 * Diffie-Hellman public key.
 *
 */
public class DHPublicKey implements PublicKey {

    private BigInteger y;
    private BigInteger p;
    private BigInteger g;

    public DHPublicKey(BigInteger y,BigInteger p,BigInteger g) {
        this.y = y;
        this.p = p;
        this.g = g;
    }


    public String getAlgorithm() {
        return "DH";
    }


    public byte[] getEncoded() {
        // If any write throws IOException, the exception is dropped and the method falls through
        // to return null, so callers can receive a null encoding.
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            Util.writeBytesLength16(Util.toUnsignedInteger(p),buf);
            Util.writeBytesLength16(Util.toUnsignedInteger(g),buf);
            Util.writeBytesLength16(Util.toUnsignedInteger(y),buf);
            return buf.toByteArray();
        } catch (IOException e) {
        }
        return null;
    }


    public String getFormat() {
        return "TLS";
    }


    public BigInteger getG() {
        return g;
    }


    public BigInteger getP() {
        return p;
    }


    public BigInteger getY() {
        return y;
    }

}
