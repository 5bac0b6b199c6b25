package com.zalmerix.tls.provider;

import com.zalmerix.tls.provider.ka.DHKeyAgreement;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Key Agreement Protocol class
 * 
 */
public class KeyAgreement
{
  /**
   * Stays null when built through the protected constructor; subclasses must override every method
   * that reads it.
   */
  private javax.crypto.KeyAgreement jceKA;

  /**
   * Constructor
   */
  protected KeyAgreement(){}

  /**
   * Constructs a new KeyAgreement object.
   */
  private KeyAgreement(javax.crypto.KeyAgreement ka)
  {
    jceKA = ka;
  }
  
  /**
   * Does the next phase of the key agreement
   * 
   * @param key Either the public or private key
   * @param isLast true or false depending on whether this is the last phase
   * @return The intermediate key, or null if none is produced
   * @throws InvalidKeyException If the key is invalid
   * @throws IllegalStateException If something bad happens
   */
  public Key doPhase(Key key, boolean isLast)
    throws InvalidKeyException, IllegalStateException
  {
    // This package's own DH public key is rebuilt from y, p and g through the platform "DH"
    // KeyFactory, so the JCE agreement receives a platform key. Any other key is passed on
    // unchanged.
    if (key instanceof com.zalmerix.tls.provider.spec.DHPublicKey)
    {
      com.zalmerix.tls.provider.spec.DHPublicKey dhk = 
        (com.zalmerix.tls.provider.spec.DHPublicKey)key;
      DHPublicKeySpec dhpks = new DHPublicKeySpec(dhk.getY(), dhk.getP(), dhk.getG());
      try {
        key = java.security.KeyFactory.getInstance("DH").generatePublic(dhpks);
      } catch (NoSuchAlgorithmException nsae) {
        // Lookup and spec failures both surface as InvalidKeyException with the same message.
        throw new InvalidKeyException("Can't convert keySpec to key!");
      } catch (InvalidKeySpecException ikse) {
        throw new InvalidKeyException("Can't convert keySpec to key!");
      }
    }

    return jceKA.doPhase(key, isLast);
  }

  /**
   * Generates the shared secret, storing it into the buffer. 
   * 
   * @return The newly generates shared secret
   * @throws IllegalStateException If a bad thing happens
   */
  public byte[] generateSecret() throws IllegalStateException
  {
    // The JCE keeps leading zero bytes; they are stripped, as DHKeyAgreement and other TLS
    // implementations do.
    byte[] secret = new java.math.BigInteger(1, jceKA.generateSecret()).toByteArray();
    return secret[0] == 0 ? java.util.Arrays.copyOfRange(secret, 1, secret.length) : secret;
  }
  
  /**
   * Gets the algorithm associated with this KeyAgreement object.
   * 
   * @return The name of the algorithm for this object.
   */
  public String getAlgorithm()
  {
    return jceKA.getAlgorithm();
  }

  /**
   * Returns a KeyAgreement object that implements the specified algorithm.
   * 
   * @param algorithm The name of the algorithm to use for key agreement.
   * @return An instance of the KeyAgreement class. 
   * @throws NoSuchAlgorithmException If the specified algorithm is not supported.
   */
  public static final KeyAgreement getInstance(String algorithm)
    throws NoSuchAlgorithmException
  {
    // The JCE is tried first. Any exception, or a missing class, falls through to the built-in
    // classes below.
    try
    {
      javax.crypto.KeyAgreement ka = 
        javax.crypto.KeyAgreement.getInstance(algorithm);
      // The JCE's ECDH is refused: it cannot take the built-in EC keys.
      if (algorithm.equalsIgnoreCase("ECDH"))
        throw new Exception();
     
      return new KeyAgreement(ka);
    }
    catch (NoClassDefFoundError e) { }
    catch (Exception e)            { }
    
    try {
      // Names are matched ignoring case, and "DH" and "DiffieHellman" select the same class.
      // Errors while building are swallowed, so every failure ends in a NoSuchAlgorithmException
      // without a message.
      if (algorithm.equalsIgnoreCase("DiffieHellman") || algorithm.equalsIgnoreCase("DH"))
        return new DHKeyAgreement();
      else if (algorithm.equalsIgnoreCase("ECDH"))
        return new com.zalmerix.tls.provider.ka.ECCpresso_ECDHKeyAgreement();
    } catch (Error e) { 
    } catch (Exception e) { }

    throw new NoSuchAlgorithmException();
  }
  
  /**
   * Initializes the dh key agreement with a key and an optional SecureRandom 
   * 
   * @param key key, either the private or public key
   * @param rand SecureRandom source of randomness
   */
  public void init(Key key, SecureRandom rand) throws InvalidKeyException
  {
    // Mirrors doPhase: this package's DH private key is converted from x, p and g before init, and
    // other keys go straight to the JCE.
    if (key instanceof com.zalmerix.tls.provider.spec.DHPrivateKey)
    {
      com.zalmerix.tls.provider.spec.DHPrivateKey dhk = 
        (com.zalmerix.tls.provider.spec.DHPrivateKey)key;
      DHPrivateKeySpec dhpks = new DHPrivateKeySpec(dhk.getX(), dhk.getP(), dhk.getG());
      try {
        jceKA.init(java.security.KeyFactory.getInstance("DH").generatePrivate(dhpks), rand);
      } catch (NoSuchAlgorithmException nsae) {
        throw new InvalidKeyException("Can't convert keySpec to key!");
      } catch (InvalidKeySpecException ikse) {
        throw new InvalidKeyException("Can't convert keySpec to key!");
      }
    } else jceKA.init(key, rand); 
  }
}
