package com.zalmerix.tls.provider;

import com.zalmerix.tls.provider.mac.HMAC;
import com.zalmerix.tls.provider.mac.SSL3RecordMac;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

/**
 * This class provides functionality of Message Authentication Code (MAC) 
 * algorithms. 
 * 
 */
public class Mac implements Cloneable
{
  /**
   * Stays null when built through the protected constructor; subclasses must override every method
   * that reads it.
   */
  private javax.crypto.Mac jceMac;

  /**
   * Constructor
   */
  protected Mac()
  {
  }

  /**
   * Constructor
   */
  private Mac(javax.crypto.Mac mac)
  {
    jceMac = mac;
  }

  /**
   * Clone the Mac instance
   * 
   * @exception CloneNotSupportedException
   */
  public Object clone() throws CloneNotSupportedException 
  {
    // Copies the wrapped JCE Mac, including its key and any data fed so far, into a new wrapper.
    return new Mac((javax.crypto.Mac)jceMac.clone());
  }

  /**
   * Completes the MAC computation and resets the MAC for future use, 
   * maintaining the secret key that the MAC was initialized with.
   * 
   * @return The Message Authentication Code
   * @throws IllegalStateException If the MAC has not been initialized.
   */
  public byte[] doFinal()
    throws IllegalStateException
  {
    return jceMac.doFinal();
  }
  
  /**
   * Completes the MAC computation and resets the MAC for future use, 
   * maintaining the secret key that the MAC was initialized with.
   * 
   * @return The Message Authentication Code
   * @param input The input byte array
   * @throws IllegalStateException If the MAC has not been initialized.
   */
  public byte[] doFinal(byte[] input) throws IllegalStateException
  {
    // Goes through the overridable update and doFinal, so subclasses that override those two also
    // get this form.
    update(input);
    return doFinal();
  }
  
  /**
   * Gets the name of the algorithm for this MAC.
   * 
   * @return The name of the algorithm for this MAC.
   */
  public String getAlgorithm()
  {
    return jceMac.getAlgorithm();
  }
  
  /**
   * Returns a Mac object that implements the specified MAC algorithm.
   * 
   * @param algorithm The standard name of the algorithm requested. 
   * @return An instance of the Mac class corresponding to the requested MAC 
   * algorithm. 
   * @throws NoSuchAlgorithmException If the algorithm is not found.
   */
  public static final Mac getInstance(String algorithm)
    throws NoSuchAlgorithmException
  {
    try
    {
      javax.crypto.Mac mac = javax.crypto.Mac.getInstance(algorithm);
      
      String providerName = mac.getProvider().toString();
      
      // A MAC from a provider whose name starts with "SunJCE" or the other listed prefix is
      // discarded, and the built-in classes below are used instead. Any other provider's MAC is
      // used directly.
      if (providerName.startsWith("SunJCE") || providerName.startsWith("IAIK"))
        throw new Exception();
      else
        return new Mac(mac);
    } catch (Error e) {
    } catch (Exception e) { }
    	
    try {
      // Names are matched ignoring case, and bare "MD5" and "SHA" select HMAC, not a plain digest.
      if (algorithm.equalsIgnoreCase("NullMac"))
        return new NullMac();
      else if (algorithm.equalsIgnoreCase("HmacMD5") ||
    		   algorithm.equalsIgnoreCase("MD5"))
      {
    	// This package's MessageDigest, which may itself fall back to built-in MD5 and SHA-1. If
    	// the digest is unavailable, its NoSuchAlgorithmException reaches the caller.
    	MessageDigest md = 
    	  MessageDigest.getInstance("MD5");
        // 64 is the HMAC block size in bytes for both MD5 and SHA-1.
        return new HMAC(md, 64);
      }
      else if (algorithm.equalsIgnoreCase("HmacSHA1") ||
               algorithm.equalsIgnoreCase("SHA") )
      {
    	MessageDigest md =
    	  MessageDigest.getInstance("SHA");
        return new HMAC(md, 64);
      }
      else if (algorithm.equalsIgnoreCase("SSL3MAC_SHA"))
      {
    	MessageDigest md = 
    	  MessageDigest.getInstance("SHA");
        // The SSL3MAC names select the SSLv3 record MAC over the named digest, not HMAC.
        return new SSL3RecordMac(md);
      }
      else if (algorithm.equalsIgnoreCase("SSL3MAC_MD5"))
      {
    	MessageDigest md = 
    	  MessageDigest.getInstance("MD5");
        return new SSL3RecordMac(md);
      }
    } catch (NoClassDefFoundError e) { }

    // Only NoClassDefFoundError is swallowed above, so this is reached for unknown names and
    // missing library classes.
    throw new NoSuchAlgorithmException();
  }

  /**
   * Gets the max length of this MAC.
   * 
   * @return The max length of this MAC.
   */
  public int getMacLength()
  {
    return jceMac.getMacLength();
  }
  
  /**
   * Initializes the MAC with the given secret key.
   * 
   * @param key The secret key.
   * @throws InvalidKeyException If the given key is inappropriate 
   * for initializing the MAC.
   */
  public void init(Key key)
    throws InvalidKeyException
  {
    String algorithm = getAlgorithm();
    // The key bytes are cloned and rewrapped under this MAC's algorithm name, not the key's own,
    // so only the raw bytes of the given key matter.
    byte[] encoding = key.getEncoded().clone();

    javax.crypto.SecretKey mkey = 
      new javax.crypto.spec.SecretKeySpec(encoding, algorithm);

    jceMac.init(mkey);
  }

  /**
   * Resets the MAC.
   */
  public void reset()
  {
    jceMac.reset();
  }

  /**
   * Processes the given byte to update the MAC data.
   * 
   * @param input The input byte to be processed.
   * @throws IllegalStateException If the MAC has not been initialized.
   */
  public void update(byte input) throws IllegalStateException
  {
    jceMac.update(input);
  }
  
  /**
   * Processes the given byte array to update the MAC data.
   * 
   * @param input The input byte to be processed.
   * @throws IllegalStateException If the MAC has not been initialized.
   */
  public void update(byte[] input) throws IllegalStateException
  {
    jceMac.update(input);
  }

  /**
   * Processes the given byte array to update the MAC data.
   * 
   * @param input The input byte to be processed.
   * @param offset The start of the input array.
   * @param len The number of bytes 
   * @throws IllegalStateException If the MAC has not been initialized.
   */
  public void update(byte[] input, int offset, int len)
    throws IllegalStateException
  {
    jceMac.update(input, offset, len);
  }
}
