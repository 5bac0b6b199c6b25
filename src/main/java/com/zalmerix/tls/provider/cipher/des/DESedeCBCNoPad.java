package com.zalmerix.tls.provider.cipher.des;

import java.security.Key;

/**
 * Triple DES (DESede) in CBC mode without padding. Input that does not
 * fill a whole block is kept and prepended to the next <code>update</code>.
 */

public final class DESedeCBCNoPad extends com.zalmerix.tls.provider.Cipher {

	private CbcBlockCipher des3;

	private int opmode;

	private byte leftover[];

    public DESedeCBCNoPad() {
		leftover = new byte[0];
		des3 = new CbcBlockCipher(
			new DESedeCipher(new byte[24]));
	}

	public int getBlockSize() {
		return 8;
	}

	public void init( int opmode, Key key, byte[] iv)
	{
      		this.opmode = opmode;
			des3.setKey(key.getEncoded());
			des3.setIv(iv);
	}

	public byte[] update(byte[] input) throws IllegalStateException {
		return update(input, 0, input.length);
	}

	public byte[] update(byte[] input, int offset, int len) throws IllegalStateException {
        	int retLength = 0;

	    retLength += len + leftover.length;
		retLength -= retLength % 8;

		if (retLength == 0) {
			// not enough data, update buffers
			byte[] temp = new byte[leftover.length + len];
			System.arraycopy(leftover, 0, temp, 0, leftover.length);
			System.arraycopy(input, offset, temp, leftover.length, len);
			leftover = temp;
			return new byte[0];
		}

		// build buffer to transform
		byte[] out = new byte[retLength];
		System.arraycopy(leftover, 0, out, 0, leftover.length);
		System.arraycopy(input, offset, out, leftover.length, retLength - leftover.length);

		// save leftover for next time
		int leftoverLength = len + leftover.length - retLength;
		leftover = new byte[leftoverLength];
		System.arraycopy(input, offset + len - leftoverLength, leftover, 0, leftoverLength);

		// transform; opmode 1 encrypts
		for (int i = 0; i < out.length; i +=8) {
			if(opmode == ENCRYPT_MODE) {
				des3.encrypt(out, i, out, i);
			} else {
				des3.decrypt(out, i, out, i);
			}
		}

		return out;
		}
}
