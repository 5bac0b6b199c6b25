/*
 * Holds a Diffie-Hellman private value x together with the prime p and generator g it belongs to,
 * and hands each back unchanged through its getter. No encoding is offered: getEncoded returns
 * null and getFormat reports "NONE".
 */
package com.zalmerix.tls.provider.spec;

import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * Diffie-Hellman private key.
 *
 */
public class DHPrivateKey implements PrivateKey {

    private BigInteger x;
    private BigInteger p;
    private BigInteger g;

    public DHPrivateKey(BigInteger x,BigInteger p,BigInteger g) {
        this.x = x;
        this.p = p;
        this.g = g;
    }


    public String getAlgorithm() {
        return "DH";
    }


    public byte[] getEncoded() {
        return null;
    }


    public String getFormat() {
        return "NONE";
    }


    public BigInteger getG() {
        return g;
    }


    public BigInteger getP() {
        return p;
    }


    public BigInteger getX() {
        return x;
    }

}
