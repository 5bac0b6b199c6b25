// Stand-in for the ECCpresso library: RSA key generation, handed on to the JDK's JCA.
package com.zalmerix.ecc.rsa;

import com.zalmerix.ecc.scheme.CryptoTransform;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

/**
 * Mode 5 with {Integer modulus bits}; transformToObject gives {RSAPrivateKey, RSAPublicKey} with
 * public exponent 65537.
 */
public class RSAKeyGen extends CryptoTransform {

    public RSAKeyGen() {
        super("RSAKeyGen");
    }

    public int outputSize(int inputLength, boolean finalBlock) {
        return 0;
    }

    public int transform(byte[] in, int inOffset, int inLength, byte[] out, int outOffset,
                         boolean finalBlock) {
        throw new IllegalStateException("RSAKeyGen gives keys through transformToObject");
    }

    public Object transformToObject(byte[] in, int inOffset, int inLength, boolean finalBlock) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(((Integer)params[0]).intValue(), (SecureRandom)rand);
            KeyPair kp = generator.generateKeyPair();
            java.security.interfaces.RSAPublicKey pub =
                (java.security.interfaces.RSAPublicKey)kp.getPublic();
            return new Object[] {
                new RSAPrivateKey((java.security.interfaces.RSAPrivateKey)kp.getPrivate()),
                new RSAPublicKey(pub.getModulus(), pub.getPublicExponent()) };
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
