package com.zalmerix.tls.provider.kpg;

import com.zalmerix.tls.provider.KeyPairGenerator;
import com.zalmerix.tls.provider.spec.DHParameters;
import com.zalmerix.tls.provider.spec.DHPrivateKey;
import com.zalmerix.tls.provider.spec.DHPublicKey;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.SecureRandom;

/**
 * A Diffie-Hellman key pair generator.  Given a set of parameters
 * generated in a separate process and the correct
 * input, the key pair generator can generate a valid key pair for use in a
 * Diffie-Hellman scheme.
 */
public final class DHKeyPairGenerator extends
        KeyPairGenerator {
    /**
     * Set by initialize. genKeyPair called before initialize fails on the null p.
     */
    private BigInteger p;
    private BigInteger g;
    private SecureRandom random;

    public DHKeyPairGenerator() {
        super();
    }

    /**
     * Generates a key pair, using the
     * DH parameters provided in the <code>initialize</code> method.
     * The private value is drawn with the bit length of p and is
     * neither 0 nor p - 1.
     * 
     * @return a Diffie-Hellman key pair.
     */
    public KeyPair genKeyPair() {
        // Values are drawn with p's bit length and redrawn while they equal 0 or p - 1. Any other
        // draw becomes the private value.
        BigInteger ZERO = BigInteger.valueOf(0L);
        BigInteger PM1 = p.subtract(BigInteger.valueOf(1L));
        BigInteger v;
        do {
            v = new BigInteger(p.bitLength(), random);
        } while (v.equals(ZERO) || v.equals(PM1));
        DHPrivateKey privKey = new DHPrivateKey(v, p, g);
        // The public value is y = g^v mod p. DHKeyAgreement accepts a peer y only if it lies
        // strictly between 1 and p - 1.
        BigInteger y = g.modPow(v, p);
        DHPublicKey pubKey = new DHPublicKey(y, p, g);
        // KeyPair takes the public key first, then the private key.
        return new KeyPair(pubKey, privKey);
    }

    /**
     * Initializes the key pair generator with the DH parameters
     * and <code>SecureRandom</code> source of entropy.
     * 
     * @param param
     *            the DH parameters (p and g)
     * @param rand
     *            the source of the randomness
     */
    public void initialize(DHParameters param, SecureRandom rand){
        // BigInteger is immutable, so later changes to param do not affect this generator.
        this.g = param.getG();
        this.p = param.getP();
        this.random = rand;
    }
}
