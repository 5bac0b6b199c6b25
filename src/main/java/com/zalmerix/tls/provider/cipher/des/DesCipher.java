/*
 * Encrypts or decrypts one 8-byte block with DES. setKey runs PC1, the per-round rotations and PC2
 * to fill subKeys, which every later block on the instance uses. encrypt and decrypt share crypt,
 * which differs only in the order it reads those round keys. All bit rearrangements go through
 * permute, and f applies E, the S-boxes and P.
 */
package com.zalmerix.tls.provider.cipher.des;

/**
 * The DES block cipher (FIPS 46-3). The parity bits of the key are ignored.
 */
final class DesCipher extends BlockCipher {

    /*
     * The tables of FIPS 46-3. Entries are bit numbers counted from 1 at the most significant
     * bit of the input.
     */
    private static final byte[] IP = {
        58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4,
        62, 54, 46, 38, 30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8,
        57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3,
        61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7 };

    private static final byte[] FP = {
        40, 8, 48, 16, 56, 24, 64, 32, 39, 7, 47, 15, 55, 23, 63, 31,
        38, 6, 46, 14, 54, 22, 62, 30, 37, 5, 45, 13, 53, 21, 61, 29,
        36, 4, 44, 12, 52, 20, 60, 28, 35, 3, 43, 11, 51, 19, 59, 27,
        34, 2, 42, 10, 50, 18, 58, 26, 33, 1, 41, 9, 49, 17, 57, 25 };

    private static final byte[] E = {
        32, 1, 2, 3, 4, 5, 4, 5, 6, 7, 8, 9, 8, 9, 10, 11, 12, 13,
        12, 13, 14, 15, 16, 17, 16, 17, 18, 19, 20, 21, 20, 21, 22, 23, 24, 25,
        24, 25, 26, 27, 28, 29, 28, 29, 30, 31, 32, 1 };

    private static final byte[] P = {
        16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
        2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25 };

    private static final byte[] PC1 = {
        57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18,
        10, 2, 59, 51, 43, 35, 27, 19, 11, 3, 60, 52, 44, 36,
        63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22,
        14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4 };

    private static final byte[] PC2 = {
        14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10,
        23, 19, 12, 4, 26, 8, 16, 7, 27, 20, 13, 2,
        41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48,
        44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32 };

    /**
     * The shifts sum to 28, so after sixteen rounds each 28-bit half is back at its starting
     * rotation.
     */
    private static final byte[] SHIFTS = {
        1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1 };

    /**
     * S-boxes S1 to S8, each as 4 rows of 16.
     */
    private static final byte[][] S = {
        { 14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7,
          0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8,
          4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0,
          15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13 },
        { 15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10,
          3, 13, 4, 7, 15, 2, 8, 14, 12, 0, 1, 10, 6, 9, 11, 5,
          0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15,
          13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9 },
        { 10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8,
          13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1,
          13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7,
          1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12 },
        { 7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15,
          13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9,
          10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4,
          3, 15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14 },
        { 2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9,
          14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6,
          4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14,
          11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3 },
        { 12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11,
          10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8,
          9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6,
          4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13 },
        { 4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1,
          13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6,
          1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2,
          6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12 },
        { 13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7,
          1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2,
          7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8,
          2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11 } };

    /**
     * The 16 round keys of 48 bits each.
     */
    private long[] subKeys = new long[16];

    DesCipher(byte[] key) {
        super(8, 8);
        setKey(key);
    }

    /**
     * Picks bits of <code>in</code>, an <code>n</code>-bit value, in the order the table gives.
     */
    private static long permute(long in, byte[] table, int n) {
        long out = 0;
        // Bits are emitted most significant first, one per table entry, so the result has
        // table.length bits. Entry t takes the bit n - t places from the right: with n = 64, entry
        // 58 takes bit 6 and entry 1 takes the top bit.
        for (int i = 0; i < table.length; i++)
            out = (out << 1) | ((in >>> (n - table[i])) & 1);
        return out;
    }

    public void setKey(byte[] key) {
        // Only key[0] to key[7] are read, big-endian, and a shorter key throws
        // ArrayIndexOutOfBoundsException. PC1 lists no multiple of 8, so the parity positions drop
        // out of the 56 bits.
        long cd = permute(bytesToLong(key, 0), PC1, 64);
        int c = (int) (cd >>> 28), d = (int) cd & 0xfffffff;
        for (int i = 0; i < 16; i++) {
            // both 28-bit halves rotate left
            c = ((c << SHIFTS[i]) | (c >>> (28 - SHIFTS[i]))) & 0xfffffff;
            d = ((d << SHIFTS[i]) | (d >>> (28 - SHIFTS[i]))) & 0xfffffff;
            // PC2 keeps 48 of the 56 bits, matching the 48-bit expanded half each round key is
            // XORed with in f.
            subKeys[i] = permute(((long) c << 28) | d, PC2, 56);
        }
    }

    public void encrypt(byte[] in, int inOffset, byte[] out, int outOffset) {
        crypt(in, inOffset, out, outOffset, false);
    }

    public void decrypt(byte[] in, int inOffset, byte[] out, int outOffset) {
        crypt(in, inOffset, out, outOffset, true);
    }

    /**
     * Sixteen Feistel rounds between the initial and final permutations; decryption takes the
     * round keys in reverse order.
     */
    private void crypt(byte[] in, int inOffset, byte[] out, int outOffset, boolean decrypt) {
        // The input is read completely before any output byte is written, so in and out may be the
        // same array at the same offset.
        long block = permute(bytesToLong(in, inOffset), IP, 64);
        int l = (int) (block >>> 32), r = (int) block;
        for (int i = 0; i < 16; i++) {
            int t = r;
            // Decryption walks subKeys from 15 down to 0, which undoes the rounds in reverse
            // order.
            r = l ^ f(r, subKeys[decrypt ? 15 - i : i]);
            l = t;
        }
        // the halves are swapped after the last round
        block = permute(((long) r << 32) | (l & 0xffffffffL), FP, 64);
        // The block is stored big-endian: the low byte lands at outOffset + 7 and the top byte at
        // outOffset.
        for (int i = 7; i >= 0; i--, block >>>= 8)
            out[outOffset + i] = (byte) block;
    }

    /**
     * The cipher function: expansion, key mixing, S-boxes, then the permutation P.
     */
    private static int f(int r, long key) {
        // The mask keeps a negative r from filling the upper bits before E widens it to 48 bits.
        long e = permute(r & 0xffffffffL, E, 32) ^ key;
        int s = 0;
        for (int i = 0; i < 8; i++) {
            // Six-bit groups are taken from the top down, so i = 0 reads bits 47 to 42 and feeds
            // S-box i.
            int six = (int) (e >>> (42 - 6 * i)) & 0x3f;
            // the outer bits pick the row, the inner four the column
            s = (s << 4) | S[i][((six & 0x20) | ((six & 1) << 4)) | ((six >>> 1) & 0xf)];
        }
        return (int) permute(s & 0xffffffffL, P, 32);
    }

    private static long bytesToLong(byte[] b, int off) {
        long v = 0;
        for (int i = 0; i < 8; i++)
            v = (v << 8) | (b[off + i] & 0xff);
        return v;
    }
}
