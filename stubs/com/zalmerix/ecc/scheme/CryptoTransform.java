// Stand-in for the ECCpresso library: the base of its transforms. The concrete transforms hand
// RSA on to the JDK's JCA and elliptic curves on to BouncyCastle.
package com.zalmerix.ecc.scheme;

import java.util.Random;

/**
 * A transform is set up by init with a mode, its parameters and a random source, then fed with
 * transform calls; the call marked final gives the result.
 */
public abstract class CryptoTransform {

    /**
     * The type name under which CryptoManager hands out transforms.
     */
    public static final String TYPE = "com.zalmerix.ecc.scheme.CryptoTransform";

    protected String name;
    protected int mode;
    protected Object[] params;
    protected Random rand;

    public CryptoTransform(String name) {
        this.name = name;
    }

    /**
     * Modes: 1 sign, 2 verify, 3 encrypt, 4 decrypt, 5 key generation or key decoding, 7 key
     * agreement.
     */
    public void init(int mode, Object[] params, Random rand) throws IllegalArgumentException {
        this.mode = mode;
        this.params = params;
        this.rand = rand;
    }

    /**
     * The base keeps no running state.
     */
    public void reset() {
    }

    public abstract int outputSize(int inputLength, boolean finalBlock)
        throws IllegalStateException;

    public abstract int transform(byte[] in, int inOffset, int inLength, byte[] out,
                                  int outOffset, boolean finalBlock)
        throws IllegalArgumentException, IllegalStateException;

    /**
     * Like the six-argument transform, returning exactly the bytes written.
     */
    public byte[] transform(byte[] in, int inOffset, int inLength, boolean finalBlock) {
        byte[] out = new byte[outputSize(inLength, finalBlock)];
        int n = transform(in, inOffset, inLength, out, 0, finalBlock);
        byte[] result = new byte[n];
        System.arraycopy(out, 0, result, 0, n);
        return result;
    }

    /**
     * Transforms whose result is an object (keys) override this; the base gives the bytes.
     */
    public Object transformToObject(byte[] in, int inOffset, int inLength, boolean finalBlock) {
        return transform(in, inOffset, inLength, finalBlock);
    }

    /**
     * Signature transforms override this to check a signature over the data fed in mode 2.
     */
    public boolean verify(byte[] sig, int offset, int length) {
        throw new IllegalStateException(name + " does not verify");
    }
}
