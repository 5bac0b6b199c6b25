package com.zalmerix.tls.provider.kpg;

import com.zalmerix.ecc.interfaces.ECKey;
import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.scheme.CurveList;
import com.zalmerix.ecc.spec.ECPrivateKeySpec;
import com.zalmerix.ecc.spec.ECPublicKeySpec;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.ecc.system.SystemConfig;
import com.zalmerix.tls.provider.KeyPairGenerator;
import com.zalmerix.tls.provider.spec.ECCpresso_ECPrivateKey;
import com.zalmerix.tls.provider.spec.ECCpresso_ECPublicKey;

import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.SecureRandom;

/**
 * An elliptic curve key pair generator on the sect163k1 curve,
 * backed by the ECCpresso "KEYGEN" transform.
 */

public final class ECCpresso_ECDSAKeyPairGenerator extends
        KeyPairGenerator {
    /**
     * Shared by all instances. The strength argument to initialize never changes it.
     */
    private static final ECParams params = CurveList.byName("sect163k1");
    CryptoTransform kpg;
        
    public ECCpresso_ECDSAKeyPairGenerator() {
        super();
        // Every construction changes the point compression setting on the configuration that
        // SystemConfig.getConfig returns, before the transform is fetched.
        SystemConfig cfg = SystemConfig.getConfig();
        cfg.setPtCompression(2);

        kpg = (CryptoTransform)CryptoManager.getInstance(
            CryptoTransform.TYPE,"KEYGEN");
    }

    /**
     * Generates a key pair on the curve set up in the
     * <code>initialize</code> method.
     * 
     * @return an EC key pair.
     */
    public KeyPair genKeyPair() {

        // No input is passed. The private key comes back at index 0 and the public key at index 1.
        // initialize must run first.
        ECKey[] keys = (ECKey[])kpg.transformToObject(null,0,0,true);
        ECCpresso_ECPublicKey pub = new ECCpresso_ECPublicKey((ECPublicKeySpec)keys[1]);
        ECCpresso_ECPrivateKey priv = new ECCpresso_ECPrivateKey((ECPrivateKeySpec)keys[0]);
        // KeyPair takes the public key first, then the private key.
        return new KeyPair(pub,priv);
    }

    /**
     * Initializes the key pair generator with <code>keysize</code>
     * and <code>SecureRandom</code> source of entropy.
     * 
     * @param strength
     *            not used; the curve is always sect163k1
     * @param rand
     *            the source of the randomness
     */
    public void initialize(int strength, SecureRandom rand)
            throws InvalidParameterException {
        // strength is not used. Only the curve parameters and the random source reach the
        // transform.
        kpg.init(5, new Object[] {params},rand);
    }
}
