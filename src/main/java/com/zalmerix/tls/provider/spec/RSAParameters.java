/*
 * Holds a modulus size in bits and a public exponent for RSA, defaulting to 1024 bits and F4 when
 * built without arguments.
 */
package com.zalmerix.tls.provider.spec;

/**
 * RSA specification parameter class.
 *
 */
public class RSAParameters {

    /**
     * 65537, the Fermat number F4, used here as the default public exponent.
     */
    public static final int F4 = 65537;
    private int modulusBits = 1024;
    private int publicExponent = F4;

    public RSAParameters() {
    }


    public RSAParameters(int modulusBits,
                         int publicExponent) {
        this.modulusBits = modulusBits;
        this.publicExponent = publicExponent;
    }

    public int getModulusBits() {
        return modulusBits;
    }


    public int getPublicExponent() {
        return publicExponent;
    }
}
