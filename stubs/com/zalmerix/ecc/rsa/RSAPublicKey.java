// Stand-in for the ECCpresso library: an RSA public key, turned into a JCA key for the work.
package com.zalmerix.ecc.rsa;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

public class RSAPublicKey {

    private BigInteger n;
    private BigInteger e;

    public RSAPublicKey(BigInteger n, BigInteger e) {
        this.n = n;
        this.e = e;
    }

    public BigInteger n() {
        return n;
    }

    public BigInteger e() {
        return e;
    }

    PublicKey getJCAKey() throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
    }
}
