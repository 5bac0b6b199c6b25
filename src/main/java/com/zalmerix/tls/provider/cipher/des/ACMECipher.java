package com.zalmerix.tls.provider.cipher.des;

/**
 * Base class for symmetric ciphers.
 */
abstract class ACMECipher {
    protected int keySize;

    protected ACMECipher(int keySize) {
        this.keySize = keySize;
    }

    protected static void copyBlock(byte[] source, int sourceOffset,
				    byte[] dest, int destOffset,
				    int count) {
	for (int i = 0; i < count; i++)
	    dest[destOffset+i] = source[sourceOffset+i];
    }


     /**
     * The size of this cipher's keys.
     * @return the size of this cipher's keys in bytes.
     */
    public final int keySize() {
        return keySize;
    }

    /**
     * Set <code>this</code>' key.
     * @param key an array of bytes representing the key.
     * @see ACMECipher#keySize
     */
    public abstract void setKey(byte[] key);

    protected static void xorBlock(byte[] source, int sourceOffset,
				   byte[] mask, int maskOffset,
				   byte[] dest, int destOffset,
				   int count) {
        for (int i = 0; i < count; i++)
	    dest[destOffset+i] = (byte) (source[sourceOffset+i] ^
                                                mask[maskOffset+i]);
    }

    protected static void zeroBlock(byte[] block, int offset, int count){
	for (int i = offset; i < offset + count; i++)
	    block[i] = 0;
    }

}
