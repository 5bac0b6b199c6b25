package com.zalmerix.tls.provider;

import com.zalmerix.tls.provider.kpg.DHKeyPairGenerator;
import com.zalmerix.tls.provider.kpg.ECCpresso_ECDSAKeyPairGenerator;
import com.zalmerix.tls.provider.kpg.ECCpresso_RSA_KPG;
import com.zalmerix.tls.provider.kpg.JSAFE_RSAKeyPairGenerator;
import com.zalmerix.tls.provider.spec.DHParameters;
import com.zalmerix.tls.provider.spec.RSAParameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.spec.DHParameterSpec;

/**
 * This class is the key pair generator service
 * 
 */
public class KeyPairGenerator
{
  /**
   * Stays null for subclasses built through the protected constructor.
   */
  java.security.KeyPairGenerator jcaKPG;

  /**
   * Constructor
   */
  protected KeyPairGenerator()
  {
  }

  /**
   * Constructor
   */
  private KeyPairGenerator(java.security.KeyPairGenerator kpg) {
    jcaKPG = kpg;
  }

  /**
   * Generates a key pair.
   * 
   * @return The generated key pair.
   */
  public KeyPair genKeyPair() 
  {
    return jcaKPG.genKeyPair();
  }
   
  /**
   *  Gets the algorithm associated with this KeyPairGenerator object.
   * 
   * @return The standard string name of the algorithm for this key pair generator.
   */
  public String getAlgorithm() 
  {
    return jcaKPG.getAlgorithm();
  }

  /**
   * Returns a KeyPairGenerator object that implements the specified algorithm.
   * 
   * @param algorithm The standard string name of the algorithm to register.
   * @return An instance of the KeyPairGenerator class corresponding to the 
   * algorithm requested.
   * @throws NoSuchAlgorithmException If the specified algorithm is not supported.
   */
  public static KeyPairGenerator getInstance(String algorithm)
    throws NoSuchAlgorithmException
  {
    try
    {
      java.security.KeyPairGenerator jkpg = 
        java.security.KeyPairGenerator.getInstance(algorithm);

      // The JCE generator is refused for ECDSA when its provider's name starts with the listed
      // prefix, and always for DH and RSA. DH and RSA keys therefore always come from the built-in
      // generators. The ECDSA check is case-sensitive; the DH and RSA checks are not.
      if (algorithm.equals("ECDSA") && jkpg.getProvider().toString().startsWith("IAIK"))
        throw new Exception();
      else if (algorithm.equalsIgnoreCase("DH") || 
               algorithm.equalsIgnoreCase("DiffieHellman") || algorithm.equalsIgnoreCase("RSA"))
        throw new Exception();
      else
        return new KeyPairGenerator(jkpg);
      
    } catch (Throwable t) { 
        try {
          if (algorithm.equalsIgnoreCase("DH") || 
              algorithm.equalsIgnoreCase("DiffieHellman")) {
            return new DHKeyPairGenerator();
          }
          else if (algorithm.equalsIgnoreCase("RSA") ||
              algorithm.equalsIgnoreCase("RSA_EXPORT")) {
            // RSA and RSA_EXPORT share these two generators, tried in order.
            try {
              return new ECCpresso_RSA_KPG();
            } catch (Throwable eccpressoFailure) {
              try {
                return new JSAFE_RSAKeyPairGenerator();
              } catch (Throwable jsafeFailure) {
              }
            }
          }
          else if (algorithm.equalsIgnoreCase("ECDSA"))
              return new ECCpresso_ECDSAKeyPairGenerator();
        } catch (NoClassDefFoundError missingClass) { }

      // Reached for unknown names and when both RSA classes fail.
      throw new NoSuchAlgorithmException();
    } 
  }

  /**
   * Initializes a certain size for all new key pairs.
   * 
   * @param keysize The key size in number of bits.
   * @param random A secure random number generator.
   */
  public void initialize(int keysize, SecureRandom random)
  {
    // keysize is in bits.
    jcaKPG.initialize(keysize, random);
  }

  /**
   * Initializes the key pair generator for a certain set of Diffie-Hellman parameters.
   * 
   * @param params The Diffie-Hellman parameters.
   * @param random A secure random number generator.
   * @throws InvalidParameterException If the required DH parameter set is invalid.
   */
  public void initialize(DHParameters params, SecureRandom random)
    throws InvalidParameterException
  {
    try {
      // Only p and g are passed, so the private value length is left to the provider.
      DHParameterSpec dhSpec = new DHParameterSpec(params.getP(), params.getG());
      jcaKPG.initialize(dhSpec, random);
    } catch (InvalidAlgorithmParameterException e) {
      // Becomes the unchecked InvalidParameterException, keeping only the message.
      throw new InvalidParameterException(e.getMessage());
    }
  }

  /**
   * Initialize the key pair generator for a certain RSA parameters. 
   * 
   * @param params The RSA parameters.
   * @param random A secure random number generator.
   * @throws InvalidParameterException If the required RSA parameter set is invalid.
   */
  public void initialize(RSAParameters params, SecureRandom random)
    throws InvalidParameterException
  {
    // Only the modulus size is read from params; everything else is left to the provider's
    // defaults.
    jcaKPG.initialize(params.getModulusBits(), random);
  }
}
