package com.zalmerix.tls.provider.md;

import com.zalmerix.tls.provider.MessageDigest;

/**
 * SHA-1 Message Digest.
 * This is an implementation of SHA-1 (FIPS PUB 180-1).
 */
public final class SHA1 extends MessageDigest implements Cloneable {

    /**
     * Length of SHA1 digest in bytes.
     */
    private static final int DIGEST_LENGTH = 20;

    /**
     * Length of a message block in bytes.
     */
    private static final int BLOCK_LENGTH = 64;

    /**
     * Modulo 64 for intra-block offset.
     */
    private static final int BLOCK_MASK = BLOCK_LENGTH - 1;

    /**
     * Number of operations per digest calculation.
     */
    private static final int NUM_OPERATIONS = 80;

    /**
     * Number of 32-bit words in the digest state.
     */
    private static final int INNER_DIGEST_LENGTH = DIGEST_LENGTH
            / 4;

    /**
     * Initial digest state values.
     */
    private static final int A = 0x67452301, B = 0xefcdab89, C = 0x98badcfe,
            D = 0x10325476, E = 0xc3d2e1f0;

    /**
     * Round constants (K values).
     */
    private static final int K1 = 0x5a827999, K2 = 0x6ed9eba1, K3 = 0x8f1bbcdc, K4 = 0xca62c1d6;

    /**
     * Number of bytes that have been read from method update().
     */
    private int count;

    /**
     * Current digest state words.
     */
    private int a, b, c, d, e;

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
    public SHA1() {
        X = new int[80];
        buffer = new byte[BLOCK_LENGTH];
        reset();
    }

    private final int bytesToInt(byte[] b, int off) {
        // Big-endian: b[off] is the most significant byte. The masks remove the sign extension of
        // Java bytes; without them, byte 0x80 shifted by 16 would also set the top 8 bits.
        return (b[off] << 24) & 0xff000000 | (b[off + 1] << 16) & 0xff0000
                | (b[off + 2] << 8) & 0xff00 | b[off + 3] & 0xff;
    }

    /**
     * Returns a copy with its own buffers, so the two digests can go on separately.
     */
    public Object clone() throws CloneNotSupportedException {
        SHA1 copy = (SHA1) super.clone();
        copy.buffer = buffer.clone();
        copy.X = X.clone();
        return copy;
    }

    /**
     * Completes the hash computation as per algorithm FIPS PUB 180-1 and
     * returns the digest.
     * 
     * @return output digested byte array.
     */
    public final byte[] digest() {
        // Message length in bits, taken before the padding bytes raise count. For example, 3 bytes
        // gives 24.
        long l = (long) count << 3;

        // add the 0x80 byte
        update((byte) 0x80);

        // Zero-pad until the position is 56 within a block, leaving 8 bytes for the length. With
        // count 3, the 0x80 makes it 4, then 52 zeros follow. With count 60, the 0x80 makes it 61,
        // and the zeros cross a block boundary (processed there) until count 120, so the length
        // lands in the next block.
        while ((count & BLOCK_MASK) != 56) {
            update((byte) 0);
        }
        // load the padded block and add the bit count
        for (int i = 0; i < 14; i++) {
            // Only the first 56 buffer bytes are used; all of them were written during this block.
            X[i] = bytesToInt(buffer, i * 4);
        }
        // The bit length goes straight into words 14 and 15, high word first. count is not
        // advanced, and the last 8 buffer bytes are not read.
        X[14] = (int) (l >>> 32);
        X[15] = (int) l;

        update();

        byte[] digest = new byte[DIGEST_LENGTH];
        intToBytes(digest, 0, a);
        intToBytes(digest, 4, b);
        intToBytes(digest, 8, c);
        intToBytes(digest, 12, d);
        intToBytes(digest, 16, e);

        // Leaves the object in its initial state after every digest, so the same instance can
        // start a new hash at once.
        reset();

        return digest;
    }

    /**
     * Logical function used in SHA-1 operations.
     * 
     * @param x input word.
     * @param y input word.
     * @param z input word.
     */
    private final int f1(int x, int y, int z) {
        return ((x & y) | ((~x) & z));
    }

    /**
     * Logical function used in SHA-1 operations.
     * 
     * @param x input word.
     * @param y input word.
     * @param z input word.
     */
    private final int f2(int x, int y, int z) {
        return (x ^ y ^ z);
    }

    /**
     * Logical function used in SHA-1 operations.
     * 
     * @param x input word.
     * @param y input word.
     * @param z input word.
     */
    private final int f3(int x, int y, int z) {
        return (x & y) | (x & z) | (y & z);
    }

    /**
     * Return this digest algorithm name
     * 
     * @return String name of digest algorithm.
     */
    public final String getAlgorithm() {
        return "SHA";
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
        buf[off] = (byte) ((v >>> 24) & 0xff);
        buf[off + 1] = (byte) ((v >>> 16) & 0xff);
        buf[off + 2] = (byte) ((v >>> 8) & 0xff);
        buf[off + 3] = (byte) (v & 0xff);
    }

    /**
     * Checks if the next byte completes a block.
     * 
     * @return true if block is ready to be processed.
     */
    private final boolean isBlockReady() {
        // count is incremented only after the byte is stored, so offset 63 means the byte just
        // stored completes the block.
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
        e = E;

    }

    /**
     * Rotates the value of x left along a circular line.
     * 
     * @param x value to rotate.
     * @param num number of bits for rotating.
     */
    private final int rotateLeftCircular(int x, int num) {
        // Called only with num 1, 5 and 30.
        return ((x << num) | (x >>> (32 - num)));
    }

    /**
     * This is the main part of the algorithm that updates the hash value
     * using the four logical operations, the digest modification operation
     * and the current state of the digest.
     */
    private void update() {
        int A, B, C, D, E, t;

        A = a;
        B = b;
        C = c;
        D = d;
        E = e;

        /*
         * Expand the 16 block words into 80 words
         */
        for (t = 16; t <= 79; t++) {
            // Overwrites X[16..79] for each block; X[0..15] must be loaded before update() is
            // called.
            int temp = X[t - 3] ^ X[t - 8] ^ X[t - 14] ^ X[t - 16];
            X[t] = rotateLeftCircular(temp, 1);
        }

        /*
         * Four rounds of 20 operations
         */
        for (t = 0; t <= 19; t++) {
            // All additions wrap modulo 2^32 through Java int overflow, which the algorithm
            // requires.
            int T = rotateLeftCircular(A, 5) + f1(B, C, D) + E + X[t] + K1;
            E = D;
            D = C;
            C = rotateLeftCircular(B, 30);
            B = A;
            A = T;
        }

        for (t = 20; t <= 39; t++) {
            int T = rotateLeftCircular(A, 5) + f2(B, C, D) + E + X[t] + K2;
            E = D;
            D = C;
            C = rotateLeftCircular(B, 30);
            B = A;
            A = T;
        }

        for (t = 40; t <= 59; t++) {
            int T = rotateLeftCircular(A, 5) + f3(B, C, D) + E + X[t] + K3;
            E = D;
            D = C;
            C = rotateLeftCircular(B, 30);
            B = A;
            A = T;
        }

        for (t = 60; t <= 79; t++) {
            // The last round reuses the parity function f2, with K4.
            int T = rotateLeftCircular(A, 5) + f2(B, C, D) + E + X[t] + K4;
            E = D;
            D = C;
            C = rotateLeftCircular(B, 30);
            B = A;
            A = T;
        }

        /*
         * Update this objects state values
         */
        a += A;
        b += B;
        c += C;
        d += D;
        e += E;
    }

    /**
     * Updates this MessageDigest with the specified byte being concatenated
     * to the message (input) received so far.
     * 
     * @param input next part of input.
     */
    public final void update(byte input) {
        // count indexes the whole message; its low 6 bits give the slot in buffer.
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

        // The input ended inside the current block, so nothing is left for the bulk path.
        if (length == 0) {
            return;
        }

        // complete the buffered block
        update(bin[pos++]);
        // After the byte above, count is a multiple of 64, so the loop below reads whole blocks
        // straight from bin. It runs only while more than 64 bytes remain, so a block that ends
        // the input is finished through update(byte).
        length--;
        // process whole blocks directly from the input
        while (length > BLOCK_LENGTH) {
            for (int i = 0; i < 16; i++, pos += 4) {
                X[i] = bytesToInt(bin, pos);
            }
            // Advanced by hand, since these bytes bypass update(byte).
            count += BLOCK_LENGTH;
            length -= BLOCK_LENGTH;
            update();
        }

        // now finish updating the digest with the final input
        int index = 0;
        while (index != length) {
            // At most 64 bytes remain here. Exactly 64 completes and processes a block inside
            // update(byte).
            update(bin[index + pos]);
            index++;
        }
    }
}
