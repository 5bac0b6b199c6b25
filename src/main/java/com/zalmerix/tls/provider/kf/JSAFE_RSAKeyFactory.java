package com.zalmerix.tls.provider.kf;

import COM.rsa.jsafe.JSAFE_AsymmetricCipher;
import COM.rsa.jsafe.JSAFE_InvalidParameterException;
import COM.rsa.jsafe.JSAFE_UnimplementedException;

import com.zalmerix.tls.provider.KeyFactory;
import com.zalmerix.tls.provider.spec.JSAFE_RSAPrivateKey;
import com.zalmerix.tls.provider.spec.JSAFE_RSAPublicKey;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A class providing routines for converting ASN.1-encoded and
 * PKCS#8-encoded keys into key classes objects.
 *
 */
public class JSAFE_RSAKeyFactory extends KeyFactory {
    /**
     * Construction never fails. The cipher lookup is only attempted, and both exceptions it can
     * throw are ignored.
     */
    public JSAFE_RSAKeyFactory() {
        try {
            // The returned cipher instance is not kept
            JSAFE_AsymmetricCipher.getInstance(
                    "RSA/PKCS1Block02Pad", "Java");
        }
        catch (JSAFE_UnimplementedException ex)
        {}
        catch (JSAFE_InvalidParameterException ex)
        {}

    }

    /**
     * Decodes a PKCS#8 encoded RSA private key and returns an RSA private key.
     * <p>
     *
     * @param pkcs8    the byte array holding the PKCS #8 encoded key.
     * @param sigAlg   the signature scheme implemented
     */
    public PrivateKey createPrivateKey(byte pkcs8[], String sigAlg) {
        // Decoding is left to the key class, and sigAlg is ignored.
        return new JSAFE_RSAPrivateKey(pkcs8);
    }

    /**
     * Creates an RSA public key from its modulus and public exponent.
     * <p>
     *
     * @param modulus  the modulus
     * @param pubExp   the public exponent
     */
    public PublicKey createPublicKey(BigInteger modulus, BigInteger pubExp) {
        // The key is built from the raw numbers, with no encoding involved.
        return new JSAFE_RSAPublicKey(modulus,pubExp);
    }

    /**
     * Decodes an X.509 V.3 encoded RSA public key and returns an RSA public key.
     * <p>
     *
     * @param X509_V3  the byte array holding the X.509 encoded key.
     * @param sigAlg   the signature scheme implemented
     */
    public PublicKey createPublicKey(byte X509_V3[], String sigAlg) {
        // sigAlg is ignored; the encoded bytes go straight to the key class.
        return new JSAFE_RSAPublicKey(X509_V3);
    }
}
