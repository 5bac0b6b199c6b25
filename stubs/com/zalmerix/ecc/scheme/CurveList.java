// Stand-in for the ECCpresso library: named curves, taken from BouncyCastle.
package com.zalmerix.ecc.scheme;

import com.zalmerix.ecc.interfaces.ECParams;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECNamedDomainParameters;

public class CurveList {

    /**
     * The SEC 2 curve of that name, for example "sect163k1"; an unknown name gives
     * IllegalArgumentException.
     */
    public static ECParams byName(String name) {
        X9ECParameters x9 = CustomNamedCurves.getByName(name);
        if (x9 == null)
            throw new IllegalArgumentException("Unknown curve " + name);
        final ECNamedDomainParameters domain =
            new ECNamedDomainParameters(CustomNamedCurves.getOID(name), x9);
        return new ECParams() {
            public ECNamedDomainParameters getDomain() {
                return domain;
            }
        };
    }
}
