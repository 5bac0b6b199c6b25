package com.zalmerix.tls.provider.md;

import com.zalmerix.tls.provider.MessageDigest;

/**
 * MD5 Message Digest.
 * This is an implementation of MD5 (RFC 1321).
 */
public final class MD5 extends MessageDigest implements Cloneable {

    /**
     * Length of MD5 digest in bytes.
     */
    private static final int DIGEST_LENGTH = 16;

    /**
     * Length of a message block in bytes.
     */
    private static final int BLOCK_LENGTH = 64;

    /**
     * Modulo 64 for intra-block offset.
     */
    private static final int BLOCK_MASK = BLOCK_LENGTH - 1;

    /**
     * Initial digest state values.
     */
    private static final int A = 0x67452301, B = 0xefcdab89, C = 0x98badcfe,
            D = 0x10325476;

    /**
     * Per-step constants: T[i] is the integer part of 2^32 * abs(sin(i + 1)), i in radians.
     */
    private static final int[] T = new int[64];

    /**
     * Rotation amounts, four per round.
     */
    private static final int[] S = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23,
            6, 10, 15, 21 };

    static {
        for (int i = 0; i < 64; i++) {
            T[i] = (int) (long) (StrictMath.abs(StrictMath.sin(i + 1)) * 4294967296.0);
        }
    }

    /**
     * Number of bytes that have been read from method update().
     */
    private int count;

    /**
     * Current digest state words.
     */
    private int a, b, c, d;

    /**
     * Byte storage of message elements.
     */
    private byte[] buffer;

    /**
     * Integer storage of message elements.
     */
    private int[] X;

    /**
     * Default constructor of class.
     */
    public MD5() {
        X = new int[16];
        buffer = new byte[BLOCK_LENGTH];
        reset();
    }

    private final int bytesToInt(byte[] b, int off) {
        // Little-endian: b[off] is the least significant byte.
        return b[off] & 0xff | (b[off + 1] << 8) & 0xff00
                | (b[off + 2] << 16) & 0xff0000 | (b[off + 3] << 24) & 0xff000000;
    }

    /**
     * Returns a copy with its own buffers, so the two digests can go on separately.
     */
    public Object clone() throws CloneNotSupportedException {
        MD5 copy = (MD5) super.clone();
        copy.buffer = buffer.clone();
        copy.X = X.clone();
        return copy;
    }

    /**
     * Completes the hash computation as per RFC 1321 and returns the digest.
     * 
     * @return output digested byte array.
     */
    public final byte[] digest() {
        // Message length in bits, taken before the padding bytes raise count.
        long l = (long) count << 3;

        // add the 0x80 byte
        update((byte) 0x80);

        // Zero-pad until the position is 56 within a block, leaving 8 bytes for the length.
        while ((count & BLOCK_MASK) != 56) {
            update((byte) 0);
        }
        // load the padded block and add the bit count
        for (int i = 0; i < 14; i++) {
            X[i] = bytesToInt(buffer, i * 4);
        }
        // The bit length goes into words 14 and 15, low word first.
        X[14] = (int) l;
        X[15] = (int) (l >>> 32);

        update();

        byte[] digest = new byte[DIGEST_LENGTH];
        intToBytes(digest, 0, a);
        intToBytes(digest, 4, b);
        intToBytes(digest, 8, c);
        intToBytes(digest, 12, d);

        // Leaves the object in its initial state after every digest.
        reset();

        return digest;
    }

    /**
     * Return this digest algorithm name
     * 
     * @return String name of digest algorithm.
     */
    public final String getAlgorithm() {
        return "MD5";
    }

    /**
     * Returns the number of bytes in the hashed output from this digest.
     * 
     * @return integer length of digested byte array.
     */
    public final int getDigestLength() {
        return DIGEST_LENGTH;
    }

    private final void intToBytes(byte[] buf, int off, int v) {
        buf[off] = (byte) (v & 0xff);
        buf[off + 1] = (byte) ((v >>> 8) & 0xff);
        buf[off + 2] = (byte) ((v >>> 16) & 0xff);
        buf[off + 3] = (byte) ((v >>> 24) & 0xff);
    }

    /**
     * Checks if the next byte completes a block.
     * 
     * @return true if block is ready to be processed.
     */
    private final boolean isBlockReady() {
        return ((count & BLOCK_MASK) == BLOCK_MASK);
    }

    /**
     * Resets this object to its initial state.
     */
    public final void reset() {
        count = 0;

        /*
         * Set the initial digest state values
         */
        a = A;
        b = B;
        c = C;
        d = D;
    }

    /**
     * One step: a + f + X[k] + T[i], rotated left by s, plus b.
     */
    private final int step(int f, int a, int b, int k, int i, int s) {
        int x = a + f + X[k] + T[i];
        return b + ((x << s) | (x >>> (32 - s)));
    }

    /**
     * The four rounds of 16 steps over the block in X, added into the digest state.
     */
    private void update() {
        int A = a, B = b, C = c, D = d, t;

        for (int i = 0; i < 64; i++) {
            int f, k;
            if (i < 16) {
                f = (B & C) | (~B & D);
                k = i;
            } else if (i < 32) {
                f = (B & D) | (C & ~D);
                k = (5 * i + 1) & 15;
            } else if (i < 48) {
                f = B ^ C ^ D;
                k = (3 * i + 5) & 15;
            } else {
                f = C ^ (B | ~D);
                k = (7 * i) & 15;
            }
            t = D;
            D = C;
            C = B;
            B = step(f, A, B, k, i, S[((i >> 4) << 2) + (i & 3)]);
            A = t;
        }

        /*
         * Update this objects state values
         */
        a += A;
        b += B;
        c += C;
        d += D;
    }

    /**
     * Updates this MessageDigest with the specified byte being concatenated
     * to the message (input) received so far.
     * 
     * @param input next part of input.
     */
    public final void update(byte input) {
        buffer[count & BLOCK_MASK] = input;
        if (isBlockReady()) {
            for (int i = 0; i < 16; i++) {
                X[i] = bytesToInt(buffer, i * 4);
            }
            update();
        }
        count++;
    }

    /**
     * Updates this MessageDigest with the bytes from the input being
     * concatenated to the message (input) received so far.
     * 
     * @param input next part of input.
     */
    public final void update(byte[] input) {
        update(input, 0, input.length);
    }

    /**
     * Updates this MessageDigest with the bytes from the input being
     * concatenated to the message (input) received so far.
     * 
     * @param bin
     *            next part of input.
     * @param inputOffset
     *            offset at which to begin using the input.
     * @param length the byte count to update next digest.
     */
    public final void update(byte[] bin, int inputOffset, int length) {
        int pos = inputOffset;

        // Feeds single bytes until the next byte would complete the buffered block.
        while (!isBlockReady() && length > 0) {
            update(bin[pos++]);
            length--;
        }

        if (length == 0) {
            return;
        }

        // complete the buffered block
        update(bin[pos++]);
        length--;
        // process whole blocks directly from the input while more than a block remains
        while (length > BLOCK_LENGTH) {
            for (int i = 0; i < 16; i++, pos += 4) {
                X[i] = bytesToInt(bin, pos);
            }
            count += BLOCK_LENGTH;
            length -= BLOCK_LENGTH;
            update();
        }

        // now finish updating the digest with the final input
        for (int index = 0; index < length; index++) {
            update(bin[index + pos]);
        }
    }
}
