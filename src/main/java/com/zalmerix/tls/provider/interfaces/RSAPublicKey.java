package com.zalmerix.tls.provider.interfaces;

import java.math.BigInteger;
import java.security.PublicKey;

/**
 * An interface for holding an RSA public key.
 */
public interface RSAPublicKey extends PublicKey {
    /**
     * Retrieves the public exponent.
     *
     * @return The public exponent.
     */
    BigInteger getPublicExponent();
    /**
     * Returns the modulus, which the public key shares with its matching private key.
     */
    BigInteger getModulus();
}
