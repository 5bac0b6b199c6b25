/*
 * Adds CBC chaining to another BlockCipher. encrypt XORs the plaintext with iv before encrypting
 * and keeps the ciphertext as the next iv. decrypt XORs the decrypted block with iv and keeps the
 * input ciphertext as the next iv. iv is zero until setIv, and both directions share it.
 */
package com.zalmerix.tls.provider.cipher.des;

/**
 * A symmetric block cipher in cipher-block-chaining mode.
 */
public final class CbcBlockCipher extends BlockCipher {

    private BlockCipher blockCipher;
    private byte iv[];
    private byte temp[], temp2[];
    
    /**
     * Constructor.
     * @param blockCipher the cipher which will be used to en/decrypt
     * blocks.
     * @exception NullPointerException if <code>blockCipher</code> is
     * <code>null</code>
     */
    public CbcBlockCipher(BlockCipher blockCipher) {
        super(blockCipher.keySize(), blockCipher.blockSize());
	this.blockCipher = blockCipher;
	this.iv = new byte[blockSize];
	ACMECipher.zeroBlock(iv, 0, blockSize);
	temp = new byte[blockSize];
	temp2 = new byte[blockSize];
    }

    public void decrypt(byte[] in, int inOffset, byte[] out, int outOffset){
	blockCipher.decrypt(in, inOffset, temp, 0);
	ACMECipher.xorBlock(temp, 0, iv, 0, temp2, 0, blockSize);
	// The result is staged in temp2 and written last, so in and out may be the same array without
	// losing the ciphertext needed as the next iv.
	ACMECipher.copyBlock(in, inOffset, iv, 0, blockSize);
	ACMECipher.copyBlock(temp2, 0, out, outOffset, blockSize);
    }


    public void encrypt(byte[] in, int inOffset, byte[] out, int outOffset) {
	ACMECipher.xorBlock(in, inOffset, iv, 0, temp, 0, blockSize);
	blockCipher.encrypt(temp, 0, out, outOffset);
	// The input is already consumed into temp, so reading the new iv back from out also works when
	// in and out coincide.
	ACMECipher.copyBlock(out, outOffset, iv, 0, blockSize);
    }

    public void setIv(byte[] newIv) {
        // Copies exactly blockSize bytes; a shorter newIv throws.
        ACMECipher.copyBlock(newIv, 0, iv, 0, blockSize);
    }

    public void setKey(byte[] key) {
        blockCipher.setKey(key);
    }
}
