package com.zalmerix.tls.provider;

import java.security.Key;

/**
 * A Mac that computes no MAC at all.
 * 
 */
class NullMac extends com.zalmerix.tls.provider.Mac
{
  /**
   * Clone the Mac instance
   * 
   * @return the instance
   */
  public final Object clone() { return this; }

  /**
   * Completes the MAC computation.
   * 
   * @return a zero length byte array
   */
  public final byte[] doFinal()
  {
    // A fresh empty array on each call, so records carry no MAC bytes.
    return new byte[0];
  }

  /**
   * Gets the max length of this MAC.
   * 
   * @return 0 since no mac is created
   */
  public final int getMacLength()
  {
    // 0 matches the empty array from doFinal.
    return 0;
  }

  /**
   * Ignores the given key.
   * 
   * @param key The secret key.
   */
  public final void init(Key key)
  {
    
  }

  /**
   * Resets the MAC.
   */
  public final void reset()
  {
  }
  
  /**
   * Every update is ignored, so the result never depends on the input. The instance holds no
   * state, which is why clone can return this same object.
   */
  public final void update(byte input)
  {
  }
  
  /**
   * Ignores the given byte array.
   * 
   * @param input The input byte to be processed.
   */
  public final void update(byte[] input)
    throws IllegalStateException
  {
  }
  
  /**
   * Ignores the given byte array.
   * 
   * @param input The input byte to be processed.
   * @param offset The start of the input array.
   * @param len The number of bytes 
   */
  public final void update(byte[] input, int offset, int len)
    throws IllegalStateException
  {
  }
}
