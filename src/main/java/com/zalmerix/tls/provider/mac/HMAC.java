package com.zalmerix.tls.provider.mac;

import com.zalmerix.tls.provider.Mac;
import com.zalmerix.tls.provider.MessageDigest;

import java.security.Key;

/**
 * HMAC implementation.
 */
public final class HMAC extends Mac {

    /**
     * The inner padding to use with this MD (the key XORed with byte 0x36
     * repeated as many times as is specified with <i>blockLength</i> in the
     * constructor of the class).
     */
    private byte[] ipad;

    /**
     * The byte 0x36 used to build the inner padding.
     */
    private static final byte ipadByte = 0x36;

    /**
     * The output padding to use with this MD (the key XORed with byte 0x5C
     * repeated as many times as is specified with <i>blockLength</i> in the
     * constructor of the class).
     */
    private byte[] opad;

    /**
     * The byte 0x5C used to build the outer padding.
     */
    private static final byte opadByte = 0x5c;

    /**
     * Tells the HMAC class whether the digest needs to be initialised with
     * <i>ipad</i>. If true then <i>ipad</i> is written to the begining of the
     * digest and all other update requests will not add the <i>ipad</i>.
     */
    private boolean firstPad = true;

    /**
     * The block length of the message digest in bytes. It has to be given
     * since the message digest is passed in the constructor of the class and
     * any one that implements the MessageDigest interface can be used.
     */
    private int blockLength;

    /**
     * The message digest that used to implement the HMAC construction.
     */
    private MessageDigest digest;

    /**
     * Creates a new HMAC with the specified message digest and with a certain
     * padding block length.
     * 
     * @param digest the message digest to use. Can be any class implementing
     *            the MessageDigest interface.
     * @param blockLength block length of the message digest in bytes.
     */
    public HMAC(MessageDigest digest, int blockLength) {
        this.digest = digest;
        this.blockLength = blockLength;
    }

    /**
     * Finishes the computation of the hash operation and completes the HMAC
     * operation.
     * 
     * @return the computed hash.
     */
    public final byte[] doFinal() {
        // An empty message still has ipad in front of it
        if (firstPad) {
            digest.update(ipad);
        }
        // Cleared before finishing so the next update writes ipad again and starts a fresh inner
        // hash. The key and pads stay set, so no new init is needed between messages.
        firstPad = true;
        // Inner hash H(ipad || message) must be finished first, because the outer hash below
        // reuses the same digest object.
        byte[] digestResult = digest.digest();
        // Start the outer hash with opad
        digest.update(opad);
        // Finish the digest computation by adding the inner hash
        return digest.digest(digestResult);
    }

    /**
     * Completes the HMAC computation for the parameter input byte array
     * and returns the result.
     * 
     * @param input that will be used for computing the HMAC.
     * @return HMAC for input block.
     */
    public final byte[] doFinal(byte[] input) {
        update(input);
        return doFinal();
    }

    /**
     * Returns the byte length of the MAC computed with this object.
     * 
     * @return length of the computed MAC in bytes.
     */
    public final int getMacLength() {
        return digest.getDigestLength();
    }

    /**
     * Initialises this MAC padding it to MD block size.
     * 
     * @param key the MAC key.
     */
    public final void init(Key key) {
        // The pads are built from these bytes once per init and reused for every MAC until the
        // next init.
        byte[] keyBytes = key.getEncoded();
        digest.reset();

        // Prepare the two Pads
        ipad = new byte[blockLength];
        // New arrays are zero-filled, so a shorter key is padded with zeros. For example, a
        // 16-byte key with blockLength 64 leaves 48 zero bytes, which become plain 0x36 and 0x5C
        // below.
        opad = new byte[blockLength];

        // If the key is longer than the block length, hash it
        if (keyBytes.length > blockLength) {
            // A key longer than the block is replaced by its digest. For example, a 100-byte key
            // with SHA1 (block 64) becomes 20 bytes. The copies below fit only while keyBytes.length
            // is at most blockLength.
            keyBytes = digest.digest(keyBytes);
        }

        System.arraycopy(keyBytes, 0, ipad, 0, keyBytes.length);
        System.arraycopy(keyBytes, 0, opad, 0, keyBytes.length);

        // Runs over the whole block, not just the key length, so the zero padding is XORed too.
        for (int i = 0; i < blockLength; i++) {
            ipad[i] ^= ipadByte;
            opad[i] ^= opadByte;
        }
    }

    /**
     * Resets the HMAC to an initial state.
     */
    public final void reset() {
        // Start a new MAC computation
        firstPad = true;
        digest.reset();
    }

    /**
     * Updates this object with the specified byte.
     * 
     * @param input next byte used in MAC computation.
     */
    public final void update(byte input) {
        // ipad goes in front of the first data byte of each message. All three update methods
        // repeat this check, so any mix of calls writes it once.
        if (firstPad) {
            digest.update(ipad);
            firstPad = false;
        }
        digest.update(input);
    }

    /**
     * Updates this object with the specified byte array.
     * This updates the HMAC with the whole array.
     * 
     * @param input next bytes used in MAC computation.
     */
    public final void update(byte[] input) {
        if (firstPad) {
            digest.update(ipad);
            firstPad = false;
        }
        digest.update(input);
    }

    /**
     * Updates this object with the specified byte array.
     * This method updates with only length bytes from offset position.
     * 
     * @param input next bytes used in MAC computation.
     * @param offset index to begin encoding from.
     * @param length byte count to encode to MAC.
     */
    public final void update(byte[] input, int offset, int length) {
        if (firstPad) {
            digest.update(ipad);
            firstPad = false;
        }
        digest.update(input, offset, length);
    }
}
