package com.zalmerix.tls.provider.spec;

import java.math.BigInteger;

/**
 * Diffie-Hellman parameters.
 *
 */
public final class DHParameters {

    /**
     * Base shared by both built-in parameter sets; every constructor that picks a set by length
     * uses it.
     */
    private static final BigInteger G = BigInteger.valueOf(2);

    private static final BigInteger P =
            new BigInteger("179769313486231590770839156793787453197860296048756011"+
            "706444423684197180216158519368947833795864925541502180565485980503646"+
            "440548199239100050792877003355816639229553136239076508735759914822574"+
            "862575007425302077447712589550957937778424442426617334727629299387668"+
            "709205606050270810842907692932019128194467627007",10);

    private static final byte[] P512Bytes = new byte[] {
        (byte)0xF5,(byte)0x2A,(byte)0xFF,(byte)0x3C,(byte)0xE1,(byte)0xB1,(byte)0x29,(byte)0x40,
        (byte)0x18,(byte)0x11,(byte)0x8D,(byte)0x7C,(byte)0x84,(byte)0xA7,(byte)0x0A,(byte)0x72,
        (byte)0xD6,(byte)0x86,(byte)0xC4,(byte)0x03,(byte)0x19,(byte)0xC8,(byte)0x07,(byte)0x29,
        (byte)0x7A,(byte)0xCA,(byte)0x95,(byte)0x0C,(byte)0xD9,(byte)0x96,(byte)0x9F,(byte)0xAB,
        (byte)0xD0,(byte)0x0A,(byte)0x50,(byte)0x9B,(byte)0x02,(byte)0x46,(byte)0xD3,(byte)0x08,
        (byte)0x3D,(byte)0x66,(byte)0xA4,(byte)0x5D,(byte)0x41,(byte)0x9F,(byte)0x9C,(byte)0x7C,
        (byte)0xBD,(byte)0x89,(byte)0x4B,(byte)0x22,(byte)0x19,(byte)0x26,(byte)0xBA,(byte)0xAB,
        (byte)0xA2,(byte)0x5E,(byte)0xC3,(byte)0x55,(byte)0xE9,(byte)0x2A,(byte)0x05,(byte)0x5F,
    };

    /**
     * Sign argument 1 reads the bytes as an unsigned big-endian magnitude, so the first byte's set
     * high bit does not make the prime negative.
     */
    private static final BigInteger P512 =
        new BigInteger(1,P512Bytes);

    private BigInteger p;
    private BigInteger g;
    /**
     * Bit length of the built-in prime; the (p, g) constructor leaves it 0, and the three-argument
     * constructor stores any value unchecked.
     */
    private int l;

    /**
     * Create the DHParameters with the 1024-bit constant parameters as the default.
     */
    public DHParameters() {
        this.g = G;
        this.p = P;
        this.l = 1024;
    }



    /**
     * Create the DHParameters with Diffie-Hellman constant parameters, as
     * specified by the given length parameter, <code>l</code> .
     *
     * @param l The bit-length of the Diffie-Hellman constant prime.  Supported
     * lengths are 512 and 1024; any other value throws an
     * <code>IllegalArgumentException</code>.
     */
    public DHParameters(int l) {
        // Only 512 and 1024 select a built-in set; any other length, including 0, throws instead
        // of falling back to the 1024-bit default.
        switch(l) {
            case 512: {
                this.l = l;
                this.g = G;
                this.p = P512;
                break;
            }
            case 1024: {
                this.g = G;
                this.p = P;
                this.l = 1024;
                break;
            }
            default: {
                throw new IllegalArgumentException("illegal DH parameter length");
            }
        }
    }



    /**
     * Create DHParameters based on the given constant values, <code>p</code>
     * and <code>g</code>.  The values <code>p</code> and <code>g</code> must
     * satisfy the equation <code>y = g<sup>x</sup> mod p</code>, where
     * <code>y</code> is the public key, and <code>x</code> is the private key.
     * The field, <code>l</code>, is set to <code>0</code>.
     *
     * @param p The constant Diffie-Hellman prime.
     * @param g The constant Diffie-Hellman base, or "generator."
     */
    public DHParameters(BigInteger p, BigInteger g) {
        // Stored as given, with no check for null, primality or that g belongs to p.
        this.p = p;
        this.g = g;
        this.l = 0;
    }



    /**
     * Create DHParameters based on the given constant values, <code>p</code>
     * and <code>g</code>.  These should satisfy the equation
     * <code>y = g<sup>x</sup> mod p</code>, where <code>y</code> is
     * the public key, and <code>x</code> is the private key.  To use the
     * pre-defined 512-bit or 1024-bit constant values, use the constructor,
     * <code>{@link #DHParameters(int) DHParameters(int)}</code>, instead.
     *
     * @param p The constant Diffie-Hellman prime
     * @param g The constant Diffie-Hellman base
     * @param l The "l" value of the parameters
     */
    public DHParameters(BigInteger p, BigInteger g, int l) {
        this.p = p;
        this.g = g;
        this.l = l;
    }



    /**
     * Returns the constant Diffie-Hellman base, or "generator."
     */
    public BigInteger getG() {
        return g;
    }



    /**
     * Returns the "l" value of the Diffie-Hellman parameters.  The default
     * value is <code>1024</code>.
     */
    public int getL() {
        return l;
    }



    /**
     * Returns the constant Diffie-Hellman prime.
     */
    public BigInteger getP() {
        return p;
    }
}
