// Stand-in for the ECCpresso library: its global settings. The transforms hand elliptic curve
// work on to BouncyCastle.
package com.zalmerix.ecc.system;

/**
 * One configuration shared by the whole process.
 */
public class SystemConfig {

    private static SystemConfig config = new SystemConfig();

    private int ptCompression;
    private int hashType;

    public static SystemConfig getConfig() {
        return config;
    }

    /**
     * 2 asks for compressed points (ANSI X9.62 forms 02 and 03), any other value for
     * uncompressed ones (04).
     */
    public void setPtCompression(int ptCompression) {
        this.ptCompression = ptCompression;
    }

    public int getPtCompression() {
        return ptCompression;
    }

    /**
     * Kept only: the ECDSA transform always signs the digest it is given.
     */
    public void setHashType(int hashType) {
        this.hashType = hashType;
    }
}
