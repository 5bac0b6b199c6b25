package com.zalmerix.tls.provider.kf;

import com.zalmerix.ecc.rsa.RSAPrivateKey;
import com.zalmerix.ecc.rsa.RSAPublicKey;
import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.tls.provider.KeyFactory;
import com.zalmerix.tls.provider.spec.ECCpresso_RSAPrivateKey;
import com.zalmerix.tls.provider.spec.ECCpresso_RSAPublicKey;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A class providing routines for converting ASN.1-encoded and
 * PKCS#8-encoded keys into key classes objects.
 *
 */
public class ECCpresso_RSAKeyFactory extends KeyFactory {
    /**
     * One transform per factory. Each decoding call re-initialises it with the wanted key type.
     */
    private CryptoTransform keyFactory =
        (CryptoTransform)CryptoManager.getInstance(
            CryptoTransform.TYPE, "RSAKEYFAC");

    /**
     * Resolved on first use, then shared by all instances.
     */
    private static Class rsaPrivateKeyClass;
    private static Class rsaPublicKeyClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // A missing class becomes NoClassDefFoundError, which is unchecked, so callers need no
            // throws clause.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Decodes a PKCS#8 encoded RSA private key and returns an RSA private key.
     * <p>
     *
     * @param pkcs8    the byte array holding the PKCS #8 encoded key.
     * @param sigAlg   the signature scheme implemented
     */
    public PrivateKey createPrivateKey(byte pkcs8[], String sigAlg) {
        // Unlike the EC factory, only the key class is passed; there are no curve parameters.
        keyFactory.init(5,
                new Object[] {rsaPrivateKeyClass != null ?
                                rsaPrivateKeyClass :
                                (rsaPrivateKeyClass =
                classForName("com.zalmerix.ecc.rsa.RSAPrivateKey"))},null);

        // The whole array is decoded. A null array throws NullPointerException before the
        // transform is called.
        RSAPrivateKey priv = (RSAPrivateKey)keyFactory.transformToObject(
            pkcs8,0,pkcs8.length,true);

        return new ECCpresso_RSAPrivateKey(priv);
    }

    /**
     * Creates an RSA public key from its modulus and public exponent.
     * <p>
     * @param modulus   modulus
     * @param pubExp    public exponent
     */
    public PublicKey createPublicKey(BigInteger modulus, BigInteger pubExp) {

        // No decoding happens here: the key is built directly from the two numbers, and the
        // transform is not touched.
        return new ECCpresso_RSAPublicKey(modulus,pubExp);
    }

    /**
     * Decodes an X.509 V.3 encoded RSA public key and returns an RSA public key.
     * <p>
     *
     * @param X509_V3  the byte array holding the X.509 encoded key.
     * @param sigAlg   the signature scheme implemented
     */
    public PublicKey createPublicKey(byte X509_V3[], String sigAlg) {

        keyFactory.init(5,
                new Object[] {rsaPublicKeyClass != null ?
                                rsaPublicKeyClass :
                    (rsaPublicKeyClass =
                classForName("com.zalmerix.ecc.rsa.RSAPublicKey"))},null);

        // The library key object is wrapped as is.
        RSAPublicKey keySpec = (RSAPublicKey)keyFactory.
                        transformToObject(X509_V3,0,X509_V3.length,true);

        return new ECCpresso_RSAPublicKey(keySpec);
    }
}
