// Stand-in for the ECCpresso library: an EC public key, a BouncyCastle point.
package com.zalmerix.ecc.spec;

import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.interfaces.ECPublicKey;
import com.zalmerix.ecc.system.SystemConfig;

import org.bouncycastle.math.ec.ECPoint;

/**
 * The public point w on a curve.
 */
public class ECPublicKeySpec implements ECPublicKey {

    private ECPoint w;
    private ECParams params;

    public ECPublicKeySpec(ECPoint w, ECParams params) {
        this.w = w;
        this.params = params;
    }

    public ECPoint getW() {
        return w;
    }

    public ECParams getParams() {
        return params;
    }

    /**
     * The ANSI X9.62 point, compressed or not as SystemConfig says.
     */
    public byte[] getEncoded() {
        return w.getEncoded(SystemConfig.getConfig().getPtCompression() == 2);
    }
}
