// Stand-in for the ECCpresso library: an RSA private key, held as the JCA key that does the work.
package com.zalmerix.ecc.rsa;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

public class RSAPrivateKey {

    private java.security.interfaces.RSAPrivateKey key;

    public RSAPrivateKey(java.security.interfaces.RSAPrivateKey key) {
        this.key = key;
    }

    /**
     * The first prime; the key must carry its CRT values, as PKCS#8 keys and generated keys do.
     */
    public BigInteger p() {
        return ((RSAPrivateCrtKey)key).getPrimeP();
    }

    java.security.interfaces.RSAPrivateKey getJCAKey() {
        return key;
    }
}
