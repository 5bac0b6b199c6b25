package com.zalmerix.tls.provider.kf;

import java.math.BigInteger;
import java.security.PublicKey;

/**
 * An interface for key factories that can build an RSA public key
 * from its modulus and public exponent.
 */
public interface RSAKeyFactory {
    /**
     * Generates a public key from the modulus and the public exponent.
     * 
     * <p>
     * @param n the modulus
     * @param e the public exponent
     * @return the public key
     */
    public PublicKey createPublicKey(BigInteger n, BigInteger e);
}
