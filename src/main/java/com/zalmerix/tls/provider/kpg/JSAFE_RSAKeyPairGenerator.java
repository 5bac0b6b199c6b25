package com.zalmerix.tls.provider.kpg;

import COM.rsa.jsafe.JSAFE_InvalidUseException;
import COM.rsa.jsafe.JSAFE_KeyPair;
import COM.rsa.jsafe.JSAFE_UnimplementedException;

import com.zalmerix.tls.provider.KeyPairGenerator;
import com.zalmerix.tls.provider.spec.JSAFE_RSAPrivateKey;
import com.zalmerix.tls.provider.spec.JSAFE_RSAPublicKey;
import com.zalmerix.tls.provider.spec.RSAParameters;

import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.SecureRandom;

/**
 * An RSA key pair generator backed by the JSAFE library.  Given a set of
 * RSA parameters, the key pair generator can generate a valid RSA key pair.
 */

public final class JSAFE_RSAKeyPairGenerator extends
        KeyPairGenerator {
    private int modulusBits = 512;
    private int publicExponent = RSAParameters.F4;
    private SecureRandom random;
    private JSAFE_KeyPair kp;

    public JSAFE_RSAKeyPairGenerator() {
        try {
            kp = JSAFE_KeyPair.getInstance("RSA","Java");
        }
        catch (JSAFE_UnimplementedException ex) {}

    }

    /**
     * Generates a key pair, using the
     * RSA parameters provided in the <code>initialize</code> method.
     *
     * @return an RSA key pair, or null if the generator was not initialized.
     */
    public KeyPair genKeyPair() {
        try {
            // Generation relies on the library object set up by initialize.
            kp.generate();
            // Both keys are wrapped from the pair just generated.
            JSAFE_RSAPublicKey pubKey =
                new JSAFE_RSAPublicKey(kp.getPublicKey());
            JSAFE_RSAPrivateKey privKey =
                new JSAFE_RSAPrivateKey(kp.getPrivateKey());
            return new KeyPair(pubKey,privKey);
        }
        catch (JSAFE_InvalidUseException ex)
        {
            // A library usage error yields null instead of a key pair, so callers must check for
            // it.
            return null;
        }
    }

    /**
     * Initializes the key pair generator with <code>RSAParameters</code>
     * and <code>SecureRandom</code> source of entropy.
     */
    public void initialize(RSAParameters param, SecureRandom rand)
            throws InvalidParameterException {
        try {
            // Each initialize fetches a fresh library generator, replacing any earlier one.
            kp = JSAFE_KeyPair.getInstance("RSA","Java");
            // The modulus size and public exponent are passed in that order, together with rand.
            kp.generateInit(null,
                new int[] {param.getModulusBits(),param.getPublicExponent()}
                    ,rand);
            this.random = rand;
        }
        catch (Exception ex) {
            // Any failure, including a null param, is rethrown as InvalidParameterException
            // carrying only the original message.
            throw new InvalidParameterException(ex.getMessage());
        }
    }
}
