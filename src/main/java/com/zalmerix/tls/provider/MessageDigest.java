package com.zalmerix.tls.provider;

import com.zalmerix.tls.provider.md.MD5;
import com.zalmerix.tls.provider.md.SHA1;

import java.security.NoSuchAlgorithmException;

/**
 * This MessageDigest class provides the functionality of a message digest algorithm, 
 * such as MD5 or SHA.
 * 
 */
public class MessageDigest
{
  /**
   * Stays null for subclasses built through the protected constructor; they must override every
   * method that reads it.
   */
  private java.security.MessageDigest jsecMD = null;
    
  /**
   * Constructor
   */  
  protected MessageDigest() { }
	
  /**
   * Constructor
   */
  private MessageDigest(java.security.MessageDigest md)
  {
    jsecMD = md;
  }

  /**
   * Clones the message digest
   */
  public Object clone() throws CloneNotSupportedException
  {
    // A wrapper clones the JCE digest, partial state included. Otherwise Object.clone runs, which
    // throws CloneNotSupportedException unless the subclass implements Cloneable.
    if (jsecMD != null)
      return new MessageDigest((java.security.MessageDigest)jsecMD.clone());
    else return super.clone();
  }

  /**
   * Completes the digest computation.
   *
   * @return The array of bytes for the resulting hash value.
   */
  public byte[] digest()
  {
    return jsecMD.digest();
  }

  /**
   * Updates the digest using the specified array of bytes, and completes the digest computation.
   *  
   * @param input The array of bytes.
   * @return The array of bytes for the resulting hash value.
   */
  public byte[] digest(byte[] input)
  {
    // Uses the overridable update and digest, so subclasses get this form too.
    update(input);
    return digest();
  }
  
  /**
   * Gets the algorithm name of this MessageDigest object.
   * 
   * @return The name of the algorithm.
   */
  public String getAlgorithm()
  {
    return jsecMD.getAlgorithm();
  }

  /**
   * Returns the length of the digest in bytes.
   * 
   * @return the length of the digest.
   */
  public int getDigestLength()
  {
    return jsecMD.getDigestLength();
  }

  /**
   * Returns a MessageDigest object that implements the specified digest algorithm.
   * 
   * @param algorithm The name of the algorithm requested.
   * @return A Message Digest object implementing the specified algorithm.
   * @throws NoSuchAlgorithmException If the specified algorithm is not available.
   */
  public static MessageDigest getInstance(String algorithm) 
    throws NoSuchAlgorithmException
  {
    // Only NoSuchAlgorithmException leads to the fallback. The fallback accepts "SHA", "SHA1" and
    // "SHA-1" in any case.
    try {
      java.security.MessageDigest jsecMD = 
        java.security.MessageDigest.getInstance(algorithm);

      return new MessageDigest(jsecMD);
    } catch (NoSuchAlgorithmException e) {
    	try {
          if (algorithm.equalsIgnoreCase("MD5"))
            return new MD5();
          else if (algorithm.equalsIgnoreCase("SHA") ||
                   algorithm.equalsIgnoreCase("SHA1")||
                   algorithm.equalsIgnoreCase("SHA-1"))
            return new SHA1();
    	} catch (NoClassDefFoundError missingClass) { }
    }
    
    // Reached for unknown names and when a built-in class is missing.
    throw new NoSuchAlgorithmException(algorithm + " not found.");
  }

  /**
   * Compares two digests for equality.
   * 
   * @param digestA One of the digests to compare.
   * @param digestB The other digest to compare.
   * @return true if the digests are equal, false otherwise.
   */
  public final static boolean isEqual(byte[] digestA, byte[] digestB)
  {
    // Delegates to the platform comparison, which checks both length and content.
    return java.security.MessageDigest.isEqual(digestA, digestB);
  }

  /**
   * Resets the digest for further use.
   */
  public void reset()
  {
    jsecMD.reset();
  }

  /**
   * Returns a string that identifies the algorithm, independent of 
   * implementation details.
   * 
   * @return The algorithm name.
   */
  public String toString()
  {
    return jsecMD.toString();
  }

 /**
   * Updates the digest using the specified byte.
   * 
   * @param input The byte with which to update the digest.
   */
  public void update(byte input)
  {
    jsecMD.update(input);
  }

  /**
   * Updates the digest using the specified array of bytes.
   * 
   * @param input The array of bytes to use to update the digest.
   */
  public void update(byte[] input)
  {
    jsecMD.update(input);
  }

  /**
   * Updates the digest using the specified array of bytes.
   * 
   * @param input The array of bytes to use to update the digest.
   * @param offset The offset of input where to start.
   * @param len The number of bytes to use, starting at offset.
   */
  public void update(byte[] input, int offset, int len)
  {
    jsecMD.update(input, offset, len);
  }
}
