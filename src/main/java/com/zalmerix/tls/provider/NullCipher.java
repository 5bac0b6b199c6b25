package com.zalmerix.tls.provider;

import java.security.Key;

/**
 * NullCipher class used to forward the data in an SSL connection without
 * modifying it in any way.
 * 
 */
class NullCipher extends com.zalmerix.tls.provider.Cipher
{

  /**
   * Completes the cipher computation
   * 
   * @return a copy of the given range of the input array
   */
  public byte[] doFinal(byte[] input, int offset, int length) { return update(input, offset, length); }

  /**
   * Gets the block size
   * 
   * @return 1
   */
  public int getBlockSize() { return 1; }

  /**
   * Accepts and ignores any key and IV.
   */
  public void init(int opmode, Key key, byte[] iv) { };

  /**
   * Updates the cipher
   * 
   * @param input Input array
   * @return the input array
   */
  public byte[] update(byte[] input) { return input; }

  /**
   * Updates the cipher
   * 
   * @param input Input array
   * @param offset offset to the input array
   * @param length length of the input array
   * @return a copy of the given range of the input array
   */
  public byte[] update(byte[] input, int offset, int length) 
  {
    // Unlike update(byte[]), which hands back the same array, this returns a fresh copy of the
    // range. A negative length or an out-of-range slice throws.
    byte[] output = new byte[length];
      
    System.arraycopy(input, offset, output, 0, length);
    return output;
  }
}
