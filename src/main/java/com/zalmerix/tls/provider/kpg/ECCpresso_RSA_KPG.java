package com.zalmerix.tls.provider.kpg;

import com.zalmerix.ecc.rsa.RSAKeyGen;
import com.zalmerix.ecc.rsa.RSAPrivateKey;
import com.zalmerix.ecc.rsa.RSAPublicKey;
import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.tls.provider.KeyPairGenerator;
import com.zalmerix.tls.provider.spec.ECCpresso_RSAPrivateKey;
import com.zalmerix.tls.provider.spec.ECCpresso_RSAPublicKey;
import com.zalmerix.tls.provider.spec.RSAParameters;

import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.SecureRandom;

/**
 * An RSA key pair generator.  Given a set of parameters
 * and the correct input, the key pair generator can generate
 * a valid RSA key pair.
 */

public final class ECCpresso_RSA_KPG extends
        KeyPairGenerator {
    CryptoTransform kpg;
        
    public ECCpresso_RSA_KPG() {
        // The RSA generator is built directly rather than looked up through CryptoManager.
        kpg = new RSAKeyGen();
    }

    /**
     * Generates a key pair, using the
     * RSA parameters provided in the <code>initialize</code> method.
     * 
     * @return an RSA key pair.
     */
    public KeyPair genKeyPair() {

        // Index 0 holds the private key and index 1 the public key, the same order as the EC
        // generator.
        Object[] keys = (Object[])kpg.transformToObject(null,0,0,true);
        ECCpresso_RSAPublicKey pub =
            new ECCpresso_RSAPublicKey((RSAPublicKey)keys[1]);
        ECCpresso_RSAPrivateKey priv =
            new ECCpresso_RSAPrivateKey((RSAPrivateKey)keys[0]);
        return new KeyPair(pub,priv);
    }

    /**
     * Initializes the key pair generator with <code>RSAParameters</code>
     * and <code>SecureRandom</code> source of entropy.
     * 
     * @param params
     *            the RSA parameters
     * @param rand
     *            the source of the randomness
     */
    public void initialize(RSAParameters params, SecureRandom rand)
    throws InvalidParameterException {
        // Only the modulus size is passed on. The public exponent in params is not used here.
        kpg.init(5, new Object[] {
                                               new Integer(params.
                                               getModulusBits())},rand);
    }
}
