package com.zalmerix.tls.provider.ka;

import com.zalmerix.ecc.interfaces.ECPrivateKey;
import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.spec.ECPublicKeySpec;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.tls.provider.KeyAgreement;
import com.zalmerix.tls.provider.spec.ECCpresso_ECPrivateKey;
import com.zalmerix.tls.provider.spec.ECCpresso_ECPublicKey;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Random;

/**
 * An elliptic curve Diffie-Hellman implementation of a Key Agreement,
 * backed by the ECCpresso "ECDH" transform.
 * <P>
 * Each party owns an ECCpresso_ECPrivateKey object and receives an
 * ECCpresso_ECPublicKey object from the other party.
 */
public class ECCpresso_ECDHKeyAgreement extends KeyAgreement {
    /**
     * Created in the constructor and replaced with a fresh instance on every init.
     */
    CryptoTransform ecdh;
    ECPrivateKey priv;
    Random rnd;
    
    public ECCpresso_ECDHKeyAgreement() throws ClassNotFoundException {
        this.ecdh = (CryptoTransform)CryptoManager.getInstance(
                CryptoTransform.TYPE, "ECDH");
    }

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
        if (!lastPhase) {
            throw new IllegalStateException("Attempted multi-phase " +
                    "DH not supported");
        }
        // Only ECCpresso-wrapped keys are accepted, because the unwrapped spec is handed straight
        // to the transform.
        if (!(key instanceof ECCpresso_ECPublicKey)) {
            throw new InvalidKeyException("Not an ECCpresso Public Key");
        }
        ECPublicKeySpec pub = ((ECCpresso_ECPublicKey)key).getKey();
        // The transform gets the local private key, then the peer public key, plus the random
        // source from init. init must have run first so that priv and rnd are set.
        ecdh.init(7,
                  new Object[] {priv,pub},rnd);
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
        // The transform runs with no input and returns the secret bytes. Call this only after
        // doPhase, which is where the transform receives both keys.
        return ecdh.transform(null,0,20,true);
    }

    public String getAlgorithm() {
        return "ECDH";
    }    

    /**
     * Initializes this scheme with the local key.
     * 
     * <p>
     * 
     * @param key
     *            this ECCpresso_ECPrivateKey
     * @throws InvalidKeyException
     *             if the key is a not an ECCpresso_ECPrivateKey
     */
    public void init(Key key, SecureRandom rand) throws
            InvalidKeyException {
        if (!(key instanceof ECCpresso_ECPrivateKey)) {
            throw new InvalidKeyException("Not an EC Private Key");
        }
        // Fetching a new transform here means doPhase has to be called again after every init.
        this.priv = ((ECCpresso_ECPrivateKey)key).getKey();
        this.ecdh = (CryptoTransform)CryptoManager.getInstance(
                CryptoTransform.TYPE, "ECDH");
        // Kept for doPhase, which passes it to the transform.
        this.rnd = rand;
    }
}
