/*
 * Holds the RC4 permutation and two indexes. init fills sBox from the seed and resets the indexes.
 * transform XORs a buffer in place with the next keystream bytes and saves the indexes, so
 * consecutive calls continue one keystream.
 */
package com.zalmerix.tls.provider.cipher;

/**
 * Plain Java implementation of the RC4 key schedule and keystream,
 * used by {@link RC4}.
 */

final class RC4Impl {

	private byte sBox[] = new byte[256];
	private int x, y;

	public void init(byte[] seed) {
                byte k[] = new byte[256];
	    int j = 0;
	    for (int i = 0; i < 256; i++) {
		sBox[i] = (byte)i;
		// The seed repeats cyclically; for example, a 5-byte seed fills k with bytes 0–4, 0–4, and
		// so on. An empty seed fails at seed[0].
		k[i] = seed[j];
		j++;
		if (j == seed.length) j = 0;
	    }
	    int t; j = 0;
	    for (int i = 0; i < 256; i++) {
		// Bytes are signed but differ from their unsigned value by 256, so the 0xFF mask gives the
		// same index; for example, -56 masks to 200.
		j = (j + sBox[i] + k[i]) & 0xFF;
		t = sBox[i]; sBox[i] = sBox[j]; sBox[j] = (byte) t;
	    }
	    x = 0; y = 0;
	}

	public void transform(byte[] b) {
	      int x = this.x;
	      int y = this.y;
	      int j = 0;
	      int len = b.length;
	      byte sBox[];
	      int t;

	      sBox = this.sBox;
	      while (len-- != 0) {
		x = (x + 1) & 0xFF;
		y = (y + (sBox[x])) & 0xFF;
		t = sBox[x]; sBox[x] = sBox[y]; sBox[y] = (byte)(t & 0xFF);
		t = (sBox[x] + sBox[y]) & 0xFF;
		b[j++] ^= sBox[t];
	      }

	      this.x = x;
	      this.y = y;
	}
}
