package com.zalmerix.tls.provider.ka;

import com.zalmerix.tls.provider.KeyAgreement;
import com.zalmerix.tls.provider.spec.DHPrivateKey;
import com.zalmerix.tls.provider.spec.DHPublicKey;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;

/**
 * A Diffie-Hellman implementation of a Key Agreement.
 * <P>
 * When using DHKeyAgreement, each party owns a DHPrivateKey
 * object and receives a DHPublicKey object from the other
 * party.  Given a local key pair and remote public key,
 * two Diffie-Hellman parties agree on a value that no
 * adversary can predict with non-negligible probability.
 * <P>
 * Both parties must share the same prime and generators,
 * p and g.
 */
public final class DHKeyAgreement extends KeyAgreement {
    /**
     * Set by init. p and g are copied from it, so any peer key must use the same group.
     */
    private DHPrivateKey x; // initial key
    private DHPublicKey y; // other's key
    private BigInteger p; // prime
    private BigInteger g; // base
    
    public DHKeyAgreement() {}
    
    /**
     * Implementation of the doPhase method.  This is only
     * an operative method for multi-party key agreements
     * supporting many phases, such as tree-based group key
     * agreement protocols
     * <P> Since there exists no similar DH scheme supporting
     * multiple phases, this method only works when the
     * <i>lastPhase</i> is set to <b>true</b>.
     */
    public Key doPhase(Key key, boolean lastPhase)
            throws InvalidKeyException, IllegalStateException {
        // Only single-phase two-party agreement is accepted. A non-final phase is rejected before
        // the key is even inspected.
        if (!lastPhase) {
            throw new IllegalStateException("Attempted multi-phase " +
                    "DH not supported");
        }
        if (!(key instanceof DHPublicKey)) {
            throw new InvalidKeyException("Not a DH Public Key");
        }
        DHPublicKey dhKey = (DHPublicKey)key;
        // A peer key from another group would give a value the two sides do not share, so p and g
        // must match exactly.
        if (!(dhKey.getP().equals(this.p)) ||
                !(dhKey.getG().equals(this.g))) {
            throw new InvalidKeyException("Incompatible DH Keys");
        }
        BigInteger peerY = dhKey.getY();
        // The peer value must satisfy 1 < y < p - 1. The values 0, 1 and p - 1 would confine the
        // shared secret to a tiny set.
        if (peerY == null || peerY.compareTo(BigInteger.ONE) <= 0 ||
                peerY.compareTo(this.p.subtract(BigInteger.ONE)) >= 0) {
            throw new InvalidKeyException("Invalid DH public value");
        }
        // Only the last accepted peer key is kept; a later call replaces it.
        this.y = dhKey;
        return null;
    }
    
    /**
     * Generates the agreed symmetric secret.  If this method
     * is called before a local and remote key are supplied,
     * it will not work properly.  Thus, one calls this
     * as the final step, accessing the final computed
     * secret.
     */
    public byte[] generateSecret()
            throws IllegalStateException {
        // The shared secret is peerY^x mod p, encoded as big-endian bytes.
        byte[] secret = (y.getY().modPow(x.getX(), p)).toByteArray();
        // Drop the leading zero that may be in a BigInteger
        if (secret[0] == 0) {
            // Example: a secret of 0x80 encodes as {0x00, 0x80} and is returned as {0x80}. Smaller
            // values are not padded, so the result can be shorter than p in bytes.
            byte[] trimmed = new byte[secret.length - 1];
            System.arraycopy(secret, 1, trimmed, 0, trimmed.length);
            secret = trimmed;
        }
        return secret;
    }

    public String getAlgorithm() {
        return "DH";
    }    

    /**
     * Initializes this scheme with the local key.
     * 
     * <p>
     * 
     * @param key
     *            this DiffieHellmanPrivateKey
     * @throws InvalidKeyException
     *             if the key is a not a DiffieHellmanPrivateKey
     */
    public void init(Key key, SecureRandom rand) throws
            InvalidKeyException {
        // init must come before doPhase, because doPhase checks the peer key against the p and g
        // taken here.
        if (!(key instanceof DHPrivateKey)) {
            throw new InvalidKeyException("Not a DH Private Key");
        }
        this.x = (DHPrivateKey)key;
        this.p = x.getP();
        this.g = x.getG();
    }
}
