package com.zalmerix.tls.provider;

import com.zalmerix.tls.provider.sig.DSA;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;

/**
 * This Signature class is used to provide applications the functionality of 
 * a digital signature algorithm.
 * 
 */
public class Signature 
{
  /**
   * Stays null when built through the protected constructor; subclasses must override every method
   * that reads it.
   */
  private java.security.Signature jcaSig;

  /** 
   * Constructor
   */
  protected Signature()
  {
  }

  /**
   * Constructor
   */
  private Signature(java.security.Signature sig)
  {
    jcaSig = sig;
  }

  /**
   * Clone the signatur instance
   * 
   * @exception CloneNotSupportedException
   */
  public Object clone() throws CloneNotSupportedException
  {
    // With a JCE signature, the result wraps a clone of that platform object.
    if (jcaSig != null)
      return new Signature((java.security.Signature)jcaSig.clone());
    else return super.clone();
  }

  /**
   * Gets the name of the algorithm for this Signature.
   * 
   * @return The name of the algorithm for this Signature.
   */
  public String getAlgorithm()
  {
    return jcaSig.getAlgorithm();
  }

  /**
   * Returns a Signature object that implements the specified signature algorithm.
   * 
   * @param algorithm The name of the algorithm requested.
   * @return A Signature object implementing the specified algorithm.
   * @throws NoSuchAlgorithmException If the algorithm is not available.
   */
  public static final Signature getInstance(String algorithm)
    throws NoSuchAlgorithmException
  {
    try
    {
      java.security.Signature jsecSig = 
        java.security.Signature.getInstance(algorithm);
      
      // The JCE result is refused for ECDSA from a provider whose name starts with the listed
      // prefix, and always for exact "DSA", which then uses the built-in class. Both checks are
      // case-sensitive, so "dsa" keeps the JCE signature.
      if (algorithm.equals("ECDSA") && jsecSig.getProvider().toString().startsWith("IAIK"))
        throw new Exception();
      else if (algorithm.equals("DSA"))
        throw new Exception();
      else
        return new Signature(jsecSig);

    } catch (Throwable e) {
    	try {
          if (algorithm.equalsIgnoreCase("RawDSA"))
          {
            // Reached only when the JCE has no "RawDSA". It is the built-in DSA with its "raw"
            // parameter set to true.
            DSA dsa = new DSA();
            dsa.setParameter("raw", new Boolean(true));
            return dsa;
          }
          else if (algorithm.equalsIgnoreCase("DSA") || algorithm.equalsIgnoreCase("SHA/DSA"))
            return new DSA();
          else if (algorithm.indexOf("RSA") >= 0)
          {
            try {
              return new com.zalmerix.tls.provider.sig.ECCpresso_RSASignature(algorithm);
            } catch (Throwable eccpressoFailure) {
              try {
                return new com.zalmerix.tls.provider.sig.JSAFE_RSASignature(algorithm);
              } catch (Throwable jsafeFailure) { }
            }
          } else if (algorithm.equalsIgnoreCase("ECDSA"))
            return new com.zalmerix.tls.provider.sig.ECCpresso_ECDSASignature();
    	} catch (Throwable fallbackFailure) { }
    	
      // Reached for unknown names and when every fallback fails; the causes are not kept.
      throw new NoSuchAlgorithmException(algorithm + " not found.");
    }
  }

  /**
   * Returns the value of the specified parameter. 
   * 
   * @param param to get the value for
   * @return the value of the specified parameter
   * @throws InvalidParameterException If the parameter is invalid.
   */
  public Object getParameter(String param) throws InvalidParameterException
  {
    return jcaSig.getParameter(param);
  }
  
  /**
   * Initializes this object for signing.
   * 
   * @param privateKey The private key of the identity whose signature will be generated.
   * @param random Not used.
   * @throws InvalidKeyException If the key is not a valid private key for this signature scheme.
   */
  public void initSign(PrivateKey privateKey, SecureRandom random)
    throws InvalidKeyException
  {
    // random is dropped, so the provider supplies its own randomness.
    jcaSig.initSign(privateKey);
  }

  /**
   * Initializes this object for verification.
   * 
   * @param publicKey The public key of the identity whose signature is going to be verified.
   * @throws InvalidKeyException If the key is not a valid public key for this signature scheme.
   */
  public void initVerify(PublicKey publicKey) throws InvalidKeyException
  {
    jcaSig.initVerify(publicKey);
  }

  /**
   * Sets the specified parameter to the specified value.
   * 
   * @param param The string identifier of the parameter.
   * @param value The parameter value.
   * @throws InvalidParameterException If the parameter is invalid.
   */
  public void setParameter(String param, Object value)
    throws InvalidParameterException
  {
    jcaSig.setParameter(param, value);
  }
  
  /**
   * Finishes the signing process.
   * 
   * @return The signature for the bytes input to this object.
   * @throws SignatureException If this object is not initialized.
   */
  public byte[] sign() throws SignatureException
  {
    // After signing, the platform object is reset and can sign again with the same key.
    return jcaSig.sign();
  }

  /**
   * Updates the data to be signed or verified by a byte to be used to update.
   * 
   * @param input The data byte with which to update the signature.
   * @throws SignatureException If this object has not been initialized.
   */
  public void update(byte input) throws SignatureException
  {
    jcaSig.update(input);
  }
  
  /**
   * Updates the data to be signed or verified by a byte array to be used to update.
   * 
   * @param input The data byte with which to update the signature.
   * @throws SignatureException If this object has not been initialized.
   */
  public void update(byte[] input) throws SignatureException
  {
    jcaSig.update(input);
  }

  /**
   * Updates the data to be signed or verified by a byte array to be used to update.
   * 
   * @param input The data byte with which to update the signature.
   * @param offset The offset to start from in the input array.
   * @param length The number of bytes to use, starting at offset.
   * @throws SignatureException If this object has not been initialized.
   */
  public void update(byte[] input, int offset, int length)
    throws SignatureException
  {
    jcaSig.update(input, offset, length);
  }
  
  /**
   * Verifies the passed-in signature.
   * 
   * @param sigBytes The signature bytes to be verified.
   * @return true if the signature was verified, false if not.
   * @throws SignatureException If the signature data passed in is improperly 
   * formed, of the wrong type, etc.
   */
  public boolean verify(byte[] sigBytes) throws SignatureException
  {
    // A mismatch returns false; signature bytes that are malformed or of the wrong type throw
    // SignatureException instead.
    return jcaSig.verify(sigBytes);
  }
}
