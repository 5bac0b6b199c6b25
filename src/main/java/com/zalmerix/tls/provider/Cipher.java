package com.zalmerix.tls.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * This class provides access to the functionality required to encrypt and 
 * decrypt data. To use, one instantiates the class for a specific purpose and 
 * choice of algorithm, provides the corresponding key information, then sends
 * blocks of data to be encrypted or decrypted with the update and doFinal methods.
 * 
 */
public class Cipher 
{
  /** 
   * Operation mode for encryption. 
   */
  public static final int ENCRYPT_MODE = 1;
  
  /** 
   * Operation mode for decryption. 
   */
  public static final int DECRYPT_MODE = 2;
  
  
  /**
   * Stays null when built through the protected constructor, so a subclass made that way must
   * override every method that reads it.
   */
  private javax.crypto.Cipher jceCipher; 

  /**
   * Constructs a new Cipher object.
   */
  protected Cipher()
  {
  }

  /**
   * Constructor
   */
  private Cipher(javax.crypto.Cipher c)
  {
    jceCipher = c;
  }

  /**
   * Finishes a multiple-part encryption or decryption operation, 
   * depending on how the cipher was initialized.
   * 
   * @param input A byte array to be encrypted/decrypted.
   * @param offset An offset input into the input array.
   * @param len The length of the input array.
   * @return A byte array containing the encrypted/decrypted information.
   * @throws IllegalStateException
   */
  public byte[] doFinal(byte[] input, int offset, int len)
    throws IllegalStateException
  {
    try { 
      return jceCipher.doFinal(input, offset, len); 
    } catch (Exception e) {
      // Any failure, such as a partial block under NoPadding or bad padding, becomes an
      // IllegalStateException carrying only the message; the original type and stack trace are
      // dropped.
      throw new IllegalStateException(e.getMessage());
    }
  }

  /**
   * Returns the block size for the cipher, if it is a block cipher.
   * 
   * @return The block size, or 0 if not a block cipher.
   */
  public int getBlockSize()
  {
    // For DES and DESede under CBC this is 8; a stream cipher returns 0.
    return jceCipher.getBlockSize();
  }

  /**
   * Returns a Cipher object that implements the specified algorithm.
   * 
   * @param algorithm The name of a supported cipher.
   * @return An instance of the Cipher class.
   * @throws NoSuchAlgorithmException If an instance matching the algorithm 
   * can't be found.
   */
  public static final Cipher getInstance(String algorithm)
    throws NoSuchAlgorithmException
  {
    try
    {
      javax.crypto.Cipher transform;
      // DES and DESede are requested as CBC with no padding, so doFinal input must be a whole
      // number of 8-byte blocks. Other names go to the JCE as given, with that provider's default
      // mode and padding. This check is case-sensitive, so "des" reaches the JCE without a mode.
      if (algorithm.equals("DES") || algorithm.equals("DESede"))
        transform = javax.crypto.Cipher.getInstance(algorithm + "/CBC/NoPadding");
      else if (algorithm.equalsIgnoreCase("RSA"))
        throw new Exception(); // the JCE's RSA is refused; RSA keys are the built-in classes'
      else
        transform = javax.crypto.Cipher.getInstance(algorithm);
      return new Cipher(transform);
    } catch (Throwable e) {
    	// Any failure in the JCE lookup falls back to built-in classes, matched here ignoring
    	// case.
    	try {
          if (algorithm.equalsIgnoreCase("NullCipher"))
            return new NullCipher();
          else if (algorithm.equalsIgnoreCase("RC4"))
            return new com.zalmerix.tls.provider.cipher.RC4();
          else if (algorithm.equalsIgnoreCase("DES"))
            return new com.zalmerix.tls.provider.cipher.des.DESCBCNoPad();
          else if (algorithm.equalsIgnoreCase("DESede"))
            return new com.zalmerix.tls.provider.cipher.des.DESedeCBCNoPad();
          else if (algorithm.equalsIgnoreCase("RSA")) {
            // For RSA, the first class is tried, then the second. Throwable is caught so that a
            // missing library class only moves on to the next choice.
            try {
              return new com.zalmerix.tls.provider.cipher.ECCpresso_RSACipher();
            } catch (Throwable eccpressoFailure) {
              try {
                return new com.zalmerix.tls.provider.cipher.JSAFE_RSA();
              } catch (Throwable jsafeFailure) {
              }
            }
          }
    	} catch (Throwable fallbackFailure) { }
    	// Reached for unknown names and when every fallback fails; the causes are not kept.
    	throw new NoSuchAlgorithmException(algorithm + " not found.");
    }
  }

  /**
   * Returns the length in bytes that an output buffer would need to be, 
   * given the specified inputLength and the contents of any buffered data.
   * 
   * @param inputLength The number of input bytes that are provided.
   * @return The length of the output buffer.
   */
  public int getOutputSize(int inputLength) {
    return jceCipher.getOutputSize(inputLength);
  }

  /**
   * Initializes this cipher with a key and a source of randomness.
   * 
   * @param opmode The operation mode.
   * @param key The encryption key.
   * @param random A secure random number generator.
   * @throws InvalidKeyException If the given key is inappropriate 
   * for initializing the cipher.
   */
  public void init(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    // ENCRYPT_MODE (1) and DECRYPT_MODE (2) equal javax.crypto.Cipher's own constants, so opmode
    // passes through unchanged.
    jceCipher.init(opmode, key, random);
  }

  /**
   * Initialize this cipher with a key and an initialization vector.
   * 
   * @param opmode The operation mode.
   * @param key The encryption key.
   * @param iv The encryption initialization vector IV.
   */
  public void init(int opmode, Key key, byte[] iv)
  {
    try
    {
      // A stream cipher such as RC4 gets a zero-length IV and takes no parameters.
      javax.crypto.spec.IvParameterSpec ivspec =
        iv.length == 0 ? null : new javax.crypto.spec.IvParameterSpec(iv);

      // The key bytes are cloned and rewrapped as a SecretKeySpec under the key's own algorithm
      // name, so the JCE always receives a standard key type, whatever class the caller's key is.
      byte[] encoding = key.getEncoded().clone();

      javax.crypto.SecretKey newKey = 
        new javax.crypto.spec.SecretKeySpec(encoding, key.getAlgorithm());

      jceCipher.init(opmode, newKey, ivspec);
    } catch (Exception e) {
      // Bad key lengths, a null or wrong-sized IV and other setup errors all become
      // IllegalStateException. The other init throws InvalidKeyException instead.
      throw new IllegalStateException(e.getMessage());
    }
  }

  /**
   * Continues a multiple-part encryption or decryption operation, 
   * depending on how the cipher was initialized.
   * 
   * @param input A byte array to be encrypted/decrypted.
   * @return A byte array containing the encrypted/decrypted information.
   * @throws IllegalStateException
   */
  public byte[] update(byte[] input) 
    throws IllegalStateException
  {
    return update(input, 0, input.length);
  }

  /**
   * Continues a multiple-part encryption or decryption operation, 
   * depending on how the cipher was initialized.
   * 
   * @param input A byte array to be encrypted/decrypted.
   * @param offset An offset input into the input array.
   * @param len The length of the input array.
   * @return A byte array containing the encrypted/decrypted information.
   * @throws IllegalStateException
   */
  public byte[] update(byte[] input, int offset, int len)
    throws IllegalStateException
  {
    // The JCE gives null where there is no output; callers expect an empty array.
    byte[] output = jceCipher.update(input, offset, len);
    return output != null ? output : new byte[0];
  }
}
