package com.zalmerix.tls.provider.interfaces;

import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * An interface for holding an RSA private key
 */
public interface RSAPrivateKey extends PrivateKey {
    /**
     * Retrieves the private exponent.
     *
     * @return The private exponent.
     */
    BigInteger getPrivateExponent();
    /**
     * Returns the modulus, which the private key shares with its matching public key.
     */
    BigInteger getModulus();
}
