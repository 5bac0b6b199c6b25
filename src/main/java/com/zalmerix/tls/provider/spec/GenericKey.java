/*
 * Carries raw secret bytes and an algorithm label as a java.security.Key. The label defaults to
 * "NONE", and getEncoded returns the same array that was passed to the constructor.
 */
package com.zalmerix.tls.provider.spec;

import java.security.Key;

/**
 * Generic secret bytes key.
 *
 */
public class GenericKey implements Key {

    /**
     * Declared transient, so default serialization leaves the secret out.
     */
    private transient byte[] secretBytes;
    private String algorithm;

    public GenericKey(byte[] secretBytes) {
        this(secretBytes,
            "NONE");
    }


    public GenericKey(byte[] secretBytes,
                      String algorithm) {
        this.secretBytes = secretBytes;
        this.algorithm = algorithm;
    }


    public String getAlgorithm() {
        return algorithm;
    }


    public byte[] getEncoded() {
        return secretBytes;
    }

    public String getFormat() {
        return "NONE";
    }
}
