/*
 * Adapts a JSAFE private key to the provider's RSAPrivateKey interface, wrapping either a given
 * key or one parsed from DER bytes. getEncoded returns the first element of the key data in
 * "RSAPrivateKeyBER" format, while getModulus and getPrivateExponent always return null.
 */
package com.zalmerix.tls.provider.spec;

import COM.rsa.jsafe.JSAFE_PrivateKey;
import COM.rsa.jsafe.JSAFE_UnimplementedException;

import com.zalmerix.tls.provider.interfaces.RSAPrivateKey;

import java.math.BigInteger;

/**
 * RSA private key.
 *
 */
public class JSAFE_RSAPrivateKey
    implements RSAPrivateKey {

    private JSAFE_PrivateKey key;

    public JSAFE_RSAPrivateKey(JSAFE_PrivateKey key) {
        this.key = key;
    }


    /**
     * A JSAFE_UnimplementedException while parsing becomes an IllegalStateException that keeps the
     * original message.
     */
    public JSAFE_RSAPrivateKey(byte[] derEncoded) {
        try {
            this.key = JSAFE_PrivateKey.getInstance(derEncoded, 0, "Java");
        } catch (JSAFE_UnimplementedException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }


    public String getAlgorithm() {
        return "RSA";
    }


    public byte[] getEncoded() {
        try {
            return key.getKeyData("RSAPrivateKeyBER")[0];
        } catch (JSAFE_UnimplementedException e) {
            throw new IllegalStateException();
        }
    }


    public String getFormat() {
        return "PKCS8";
    }


    public JSAFE_PrivateKey getKey() {
        return key;
    }

    public BigInteger getModulus() {
        return null;
    }

    public BigInteger getPrivateExponent() {
        return null;
    }




}
