package com.zalmerix.tls.provider;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * This class converts keys back and forth between their opaque form and 
 * it's concrete representations. 
 * 
 */
public class KeyFactory
{
  /**
   * Stays null when built through the protected constructor; subclasses must override every method
   * that reads it.
   */
  private java.security.KeyFactory jcaKF;

  /**
   * Constructor
   */
  protected KeyFactory()
  {
  }

  /**
   * Constructor
   */
  private KeyFactory(java.security.KeyFactory kf)
  {
    jcaKF = kf;
  }

  /**
   * Creates a private key given a private key blob
   * 
   * @param encoded a private key blob
   * @param type the algorithum type
   * @return The private key
   */
  public PrivateKey createPrivateKey(byte[] encoded, String type)
  {
    try {
      // type is not read; this factory's algorithm alone decides the key kind. Bytes that do not
      // parse as PKCS#8 for that algorithm give null, not an exception.
      PKCS8EncodedKeySpec x509KeySpec = new PKCS8EncodedKeySpec(encoded);
      return jcaKF.generatePrivate(x509KeySpec);
    } catch (InvalidKeySpecException e) {
      return null;
    }
  }

  /**
   * Constructs and returns an RSAPublicKey from the given key components. 
   * 
   * @param modulus The modulus
   * @param publicExponent The public exponent
   * @return The public key 
   */
  public PublicKey createPublicKey(BigInteger modulus, BigInteger publicExponent)
  {
    try {
      // A spec this factory rejects, for example when it is not an RSA factory, prints the stack
      // trace and returns null.
      return jcaKF.generatePublic(new RSAPublicKeySpec(modulus, publicExponent));
    } catch (InvalidKeySpecException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Converts an opaque key blob and returns it's public key representation  
   * 
   * @param encoded The public key blob 
   * @param type The algorithum type
   * @return The public key
   */
  public PublicKey createPublicKey(byte[] encoded, String type)
  {
    try {
      // Expects an X.509 SubjectPublicKeyInfo encoding; a rejected encoding gives null.
      X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(encoded);
      return jcaKF.generatePublic(x509KeySpec);
    } catch (InvalidKeySpecException e) {
      return null;
    }
  }

  /**
   * Returns a KeyFactory object that implements the specified algorithm.
   * 
   * @param algorithm The name of the algorithm to use.
   * @return An instance of the KeyFactory class. 
   * @throws NoSuchAlgorithmException If the specified algorithm is not supported.
   */
  public static final KeyFactory getInstance(String algorithm) 
    throws NoSuchAlgorithmException
  {
    try
    {
      java.security.KeyFactory kf = java.security.KeyFactory.getInstance(algorithm);
      // The JCE's RSA and EC keys are refused, so they come from the built-in factories below.
      if (algorithm.equalsIgnoreCase("RSA") || algorithm.equalsIgnoreCase("EC"))
        throw new Exception();
      return new KeyFactory(kf);
    } catch (Throwable e) { 
      try {
        // EC, ECDSA and ECDH share one built-in factory. RSA tries two classes in order, and
        // Throwable is caught so a missing library class moves on to the next.
        if (algorithm.equalsIgnoreCase("EC")       ||
            algorithm.equalsIgnoreCase("ECDSA")    ||
            algorithm.equalsIgnoreCase("ECDH"))
           return new com.zalmerix.tls.provider.kf.ECCpresso_ECKeyFactory();
        else if (algorithm.equalsIgnoreCase("RSA")) {
          try {
            return new com.zalmerix.tls.provider.kf.ECCpresso_RSAKeyFactory();
          } catch (Throwable eccpressoFailure) {
            try {
              return new com.zalmerix.tls.provider.kf.JSAFE_RSAKeyFactory();
            } catch (Throwable jsafeFailure) {
            }
          }
        }
      } catch (Throwable fallbackFailure) { }
      // Reached for unknown names and when every fallback fails.
      throw new NoSuchAlgorithmException(algorithm + " not found.");
    }
  }
}
