package com.zalmerix.tls.provider.spec;

import com.zalmerix.tls.provider.interfaces.RSAPrivateKey;

import java.math.BigInteger;

/**
 * RSA private key wrapping an ECCpresso RSA private key.
 * Encoding, modulus and private exponent are not available.
 *
 */
public class ECCpresso_RSAPrivateKey
    implements RSAPrivateKey {

    private com.zalmerix.ecc.rsa.RSAPrivateKey key;

    public ECCpresso_RSAPrivateKey(com.zalmerix.ecc.rsa.RSAPrivateKey key) {
        this.key = key;
    }


    public String getAlgorithm() {
        return "RSA";
    }


    /**
     * Encoding, modulus and private exponent always return null here, so any use of the key
     * material has to go through getKey.
     */
    public byte[] getEncoded() {
        return null;
    }


    public String getFormat() {
        return "PKCS8";
    }


    public com.zalmerix.ecc.rsa.RSAPrivateKey getKey() {
        return key;
    }

    public BigInteger getModulus() {
        return null;
    }

    public BigInteger getPrivateExponent() {
        return null;
    }




}
