package com.zalmerix.tls.provider.spec;

import com.zalmerix.ecc.spec.ECPrivateKeySpec;
import com.zalmerix.tls.provider.interfaces.ECPrivateKey;

/**
 * EC private key wrapping an ECCpresso EC private key.
 *
 */
public class ECCpresso_ECPrivateKey
    implements ECPrivateKey {

    private ECPrivateKeySpec key;


    public ECCpresso_ECPrivateKey(ECPrivateKeySpec key) {
        this.key = key;
    }


    public String getAlgorithm() {
        return "EC";
    }


    /**
     * The PKCS#8 encoding, the form ECCpresso_ECKeyFactory.createPrivateKey reads back.
     */
    public byte[] getEncoded() {
        return key.getEncoded();
    }


    public String getFormat() {
        return "PKCS8";
    }


    public ECPrivateKeySpec getKey() {
        return key;
    }

}
