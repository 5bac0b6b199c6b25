// Stand-in for the ECCpresso library: an EC private key, encoded by BouncyCastle.
package com.zalmerix.ecc.spec;

import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.interfaces.ECPrivateKey;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory;

/**
 * The private value s on a curve.
 */
public class ECPrivateKeySpec implements ECPrivateKey {

    private BigInteger s;
    private ECParams params;

    public ECPrivateKeySpec(BigInteger s, ECParams params) {
        this.s = s;
        this.params = params;
    }

    public BigInteger getS() {
        return s;
    }

    public ECParams getParams() {
        return params;
    }

    /**
     * PKCS#8 PrivateKeyInfo naming the curve by its OID.
     */
    public byte[] getEncoded() {
        try {
            return PrivateKeyInfoFactory.createPrivateKeyInfo(
                new ECPrivateKeyParameters(s, params.getDomain())).getEncoded();
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
