package com.zalmerix.tls.provider.spec;

import com.zalmerix.ecc.spec.ECPublicKeySpec;
import com.zalmerix.tls.provider.interfaces.ECPublicKey;

/**
 * EC public key wrapping an ECCpresso EC public key.
 *
 */
public class ECCpresso_ECPublicKey
    implements ECPublicKey {

    private ECPublicKeySpec key;


    public ECCpresso_ECPublicKey(ECPublicKeySpec key) {
        this.key = key;
    }


    public String getAlgorithm() {
        return "EC";
    }


    /**
     * The ANSI X9.62 encoded point, the form ECCpresso_ECKeyFactory.createPublicKey reads back.
     */
    public byte[] getEncoded() {
        return key.getEncoded();
    }


    public String getFormat() {
        return "X9.62";
    }


    public ECPublicKeySpec getKey() {
        return key;
    }

}
