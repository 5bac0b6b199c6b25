/*
 * Triple DES as encrypt-decrypt-encrypt over three DesCipher instances. They are built from
 * consecutive 8-byte thirds of a 24-byte key: bytes 0–7 for desA, 8–15 for desB, and 16–23 for
 * desC. decrypt reverses the steps of encrypt in the opposite order.
 */
package com.zalmerix.tls.provider.cipher.des;

/**
 * A symmetric block cipher.
 */
public final class DESedeCipher extends BlockCipher {

    private DesCipher desA;
    private DesCipher desB;
    private DesCipher desC;
    
    /**
     * These buffers are reused by every encrypt and decrypt, so concurrent calls on one instance
     * would overwrite each other's intermediate blocks.
     */
    byte[] temp1 = new byte[8];
    byte[] temp2 = new byte[8];
    
    public DESedeCipher(byte keyData[]) {
        super(24, 8);
        setKey(keyData);
    }
    
    public void decrypt(byte[] in, int inOffset, byte[] out, int outOffset) {
        // Undoes encrypt by running C decrypt, B encrypt and A decrypt.
        desC.decrypt(in, inOffset, temp1, 0);
        desB.encrypt(temp1, 0, temp2, 0);
        desA.decrypt(temp2, 0, out, outOffset);
    }

    public void encrypt(byte[] in, int inOffset, byte[] out, int outOffset) {
        desA.encrypt(in, inOffset, temp1, 0);
        desB.decrypt(temp1, 0, temp2, 0);
        desC.encrypt(temp2, 0, out, outOffset);
    }
    
    public void setKey(byte[] keyData) {
        // These locals shadow the scratch fields, so setKey leaves them untouched; a key shorter
        // than 24 bytes throws at the copies.
        byte[] temp1 = new byte[8];
        byte[] temp2 = new byte[8];
        byte[] temp3 = new byte[8];
        System.arraycopy(keyData, 0, temp1, 0, 8);
        System.arraycopy(keyData, 8, temp2, 0, 8);
        System.arraycopy(keyData, 16, temp3, 0, 8);
    
        desA = new DesCipher(temp1);
        desB = new DesCipher(temp2);
        desC = new DesCipher(temp3);
    }
}
