package com.zalmerix.tls.provider.kf;

import com.zalmerix.ecc.interfaces.ECKey;
import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.scheme.CurveList;
import com.zalmerix.ecc.spec.ECPrivateKeySpec;
import com.zalmerix.ecc.spec.ECPublicKeySpec;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.tls.provider.KeyFactory;
import com.zalmerix.tls.provider.spec.ECCpresso_ECPrivateKey;
import com.zalmerix.tls.provider.spec.ECCpresso_ECPublicKey;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A class providing routines for converting ASN.1-encoded and
 * PKCS#8-encoded keys into key classes objects.
 */
public class ECCpresso_ECKeyFactory extends KeyFactory {
    /**
     * Every key decoded by this factory is read with the sect163k1 parameters.
     */
    private static ECParams params = CurveList.byName("sect163k1");
    /**
     * One transform per factory. Each create call re-initialises it with the wanted key type
     * before decoding.
     */
    private CryptoTransform keyFactory =
        (CryptoTransform)CryptoManager.getInstance(
            CryptoTransform.TYPE, "KEYFAC");

    /**
     * Resolved on first use, then shared by all instances.
     */
    private static Class ecPrivateKeyClass;
    private static Class ecPublicKeyClass;

    /**
     * A missing class becomes NoClassDefFoundError, which is unchecked, so callers need no throws
     * clause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Decodes a PKCS#8 encoded EC private key and returns an EC private key.
     * <p>
     *
     * @param pkcs8    the byte array holding the PKCS #8 encoded key.
     * @param sigAlg   the signature scheme implemented
     */
    public PrivateKey createPrivateKey(byte pkcs8[], String sigAlg) {
        // Asks the transform for a private key object under the sect163k1 parameters.
        keyFactory.init(5,
                new Object[] {ecPrivateKeyClass != null ?
                                    ecPrivateKeyClass :
                (ecPrivateKeyClass =
                classForName("com.zalmerix.ecc.interfaces.ECPrivateKey")),
                    params},null);

        // The whole array is decoded. A null array throws NullPointerException before the
        // transform is called.
        ECKey key = (ECKey)keyFactory.
                        transformToObject(pkcs8,0,pkcs8.length,true);

        // A result of any other type fails at run time with ClassCastException.
        return new ECCpresso_ECPrivateKey((ECPrivateKeySpec)key);
    }

    /**
     * Decodes an X.509 V.3 encoded EC public key and returns an EC public key.
     * <p>
     *
     * @param X509_V3  the byte array holding the X.509 encoded key.
     * @param sigAlg   the signature scheme implemented
     */
    public PublicKey createPublicKey(byte X509_V3[], String sigAlg) {

        // Same as the private case, but asks for a public key object.
        keyFactory.init(5,
                new Object[] {ecPublicKeyClass != null ?
                                    ecPublicKeyClass :
                    (ecPublicKeyClass =
                classForName("com.zalmerix.ecc.interfaces.ECPublicKey")),
                    params},null);

        ECKey key = (ECKey)keyFactory.
                        transformToObject(X509_V3,0,X509_V3.length,true);

        return new ECCpresso_ECPublicKey((ECPublicKeySpec)key);
    }
}
