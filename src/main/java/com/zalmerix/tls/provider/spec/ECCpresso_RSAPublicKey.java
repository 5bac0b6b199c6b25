/*
 * Adapts an ECCpresso RSA public key to the provider's RSAPublicKey interface, either wrapping a
 * given key or building one from a modulus and exponent. getModulus and getPublicExponent read n
 * and e from the wrapped key on each call, and no encoding is offered.
 */
package com.zalmerix.tls.provider.spec;

import com.zalmerix.tls.provider.interfaces.RSAPublicKey;

import java.math.BigInteger;

/**
 * RSA public key wrapping an ECCpresso RSA public key.
 *
 */
public class ECCpresso_RSAPublicKey
    implements RSAPublicKey {

    private com.zalmerix.ecc.rsa.RSAPublicKey key;


    public ECCpresso_RSAPublicKey(com.zalmerix.ecc.rsa.RSAPublicKey key) {
        this.key = key;
    }


    /**
     * Builds the wrapped key straight from n and e, with no DER encoding step.
     */
    public ECCpresso_RSAPublicKey(BigInteger n, BigInteger e)  {
        this.key = new com.zalmerix.ecc.rsa.RSAPublicKey(n, e);
    }


    public String getAlgorithm() {
        return "RSA";
    }


    public byte[] getEncoded() {
        return null;
    }


    public String getFormat() {
        return "PKCS1";
    }


    public com.zalmerix.ecc.rsa.RSAPublicKey getKey() {
        return key;
    }

    public BigInteger getModulus() {
        return key.n();
    }

    public BigInteger getPublicExponent() {
        return key.e();
    }

}
