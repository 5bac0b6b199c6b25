package com.zalmerix.tls.provider.cipher.des;

/**
 * A symmetric block cipher.
 */
abstract class BlockCipher extends ACMECipher {

    protected int blockSize;

    protected BlockCipher(int keySize, int blockSize) {
        super(keySize);
        this.blockSize = blockSize;
    }

    /**
     * The size of this cipher's blocks.
     * @return the size of this cipher's blocks in bytes.
     */
    public final int blockSize() {
        return blockSize;
    }

    /**
     * Decrypt one block from <code>in</code> at <code>inOffset</code>
     * into <code>out</code> at <code>outOffset</code>.
     * @see BlockCipher#blockSize
     */
    public abstract void decrypt(byte[] in, int inOffset,
				 byte[] out, int outOffset);

    /**
     * Encrypt one block from <code>in</code> at <code>inOffset</code>
     * into <code>out</code> at <code>outOffset</code>.
     * @see BlockCipher#blockSize
     */
    public abstract void encrypt(byte[] in, int inOffset,
				 byte[] out, int outOffset);
}
