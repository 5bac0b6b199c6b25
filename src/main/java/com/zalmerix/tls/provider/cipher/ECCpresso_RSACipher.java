/*
 * Wraps an RSA CryptoTransform from CryptoManager behind the provider's Cipher interface. The
 * constructor looks the transform up. init keys it with the raw key, a PKCS#1 v1.5 encode or
 * decode step and the shared params. update and doFinal both forward to transform and differ only
 * in its final flag. init must run before either of them, because the transform is keyed only
 * there.
 */
package com.zalmerix.tls.provider.cipher;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.tls.provider.spec.ECCpresso_RSAPrivateKey;
import com.zalmerix.tls.provider.spec.ECCpresso_RSAPublicKey;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class ECCpresso_RSACipher extends com.zalmerix.tls.provider.Cipher {

	CryptoTransform rsa = null;

    /**
     * Hash and mask-generation names passed as the third element of both init argument arrays; the
     * same instance serves both modes.
     */
    Object params = new Object[] {"SHA-1","MGF1"};

    int opmode;

    
    
    public ECCpresso_RSACipher() throws NoSuchAlgorithmException,
                                        ClassNotFoundException {
        // If no RSA transform can be obtained, the checked lookup exceptions propagate and
        // construction fails.
        rsa = (CryptoTransform)CryptoManager.getInstance(CryptoTransform.TYPE,
                                                          "RSA");

    }
    
    public byte[] doFinal(byte[] input, int offset, int len) {
        // Passing true is the only difference from update, which passes false for the same input
        // range.
        return rsa.transform(input, offset, len, true);
    }
    
    public int getBlockSize() {
        return 0;
    }

    public void init(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException {

        // opmode 1 encrypts with the public key, anything else decrypts
        if (opmode == ENCRYPT_MODE) {
            // A key of the wrong class fails here with a ClassCastException rather than
            // InvalidKeyException.
            ECCpresso_RSAPublicKey rsaKey
                                = (ECCpresso_RSAPublicKey)key;
            rsa.init (3,
                     new Object[] {rsaKey.getKey(),
                                   "EME-PKCS1-v1_5-Encode",
                                   params},
                     random);
        } else {
            ECCpresso_RSAPrivateKey rsaKey
                                = (ECCpresso_RSAPrivateKey)key;
            rsa.init (4,
                     new Object[] {rsaKey.getKey(),
                                   "EME-PKCS1-v1_5-Decode",
                                   params},
                     random);
        }
        
        this.opmode = opmode;

    }
    
    public byte[] update(byte[] input) {
        return update(input, 0, input.length);
    }
    
    public byte[] update(byte[] input, int offset, int len) {
        return rsa.transform(input, offset, len, false);
    }


}
