/*
 * Wraps a jSAFE JSAFE_Signature that uses PKCS#1 block-01 padding under the "Java" implementation.
 * The constructor that takes a TLS name maps it to a digest code; initSign and initVerify each
 * build a new jSAFE object for that digest and call signInit or verifyInit on it. The signing flag
 * they set tells update whether to send bytes to signUpdate or verifyUpdate. sign and verify
 * finish the operation. Every exception from jSAFE is rethrown as InvalidKeyException or
 * SignatureException with the same message.
 */
package com.zalmerix.tls.provider.sig;

import COM.rsa.jsafe.JSAFE_InvalidParameterException;
import COM.rsa.jsafe.JSAFE_Signature;
import COM.rsa.jsafe.JSAFE_UnimplementedException;

import com.zalmerix.tls.provider.Signature;
import com.zalmerix.tls.provider.spec.JSAFE_RSAPrivateKey;
import com.zalmerix.tls.provider.spec.JSAFE_RSAPublicKey;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;

public final class JSAFE_RSASignature
    extends Signature
    implements Cloneable
{
    
    
    ///\/\/\/\/\/\/\/\     ATTRIBUTES     /\/\/\/\/\/\/\/\/\//
    private boolean        signing; // whether this is used for sign or verify
    /**
     * Digest code: 0 NoDigest, 1 MD5, 2 SHA1, 3 MD2. It indexes the name table in initSign and
     * drives the switch in initVerify, which must stay in the same order.
     */
    private int hashType = 0;
    private JSAFE_Signature signature;
    /////////////////////////////////////////////////////////////////////////
    ///\/\/\/\/\/\/\/\/\/\    PUBLIC METHODS    //////////////////////////////
    /**
     * Construct a JSAFE_RSASignature object.
     *
     */
    public JSAFE_RSASignature() {
        try {
            // Exceptions are swallowed, leaving signature null; initSign and initVerify create a
            // new object in any case.
            signature = JSAFE_Signature.getInstance("NoDigest/RSA/PKCS1Block01Pad",
                                      "Java");
        }
        catch (JSAFE_UnimplementedException e) {
        }
        catch (JSAFE_InvalidParameterException e2) {
        }
    }

    /**
     * Used only by clone, to carry over the mode and digest code with the copied jSAFE object.
     */
    private JSAFE_RSASignature(JSAFE_Signature s, boolean signing, int hashType) {
        this.signature = s;
        this.signing = signing;
        this.hashType = hashType;
    }

    public JSAFE_RSASignature(String tlsSigName) {
        try {
            signature = JSAFE_Signature.getInstance("NoDigest/RSA/PKCS1Block01Pad",
                                      "Java");
        }
        catch (JSAFE_UnimplementedException e) {
        }
        catch (JSAFE_InvalidParameterException e2) {
        }

        // MD5 is checked before SHA, so a name containing both gets code 1; a name matching none
        // keeps 0 (NoDigest).
        if (tlsSigName.indexOf ("MD5") >= 0)
            hashType = 1;
        else if (tlsSigName.indexOf ("SHA") >= 0)
            hashType = 2;
        else if (tlsSigName.indexOf ("MD2") >= 0)
            hashType = 3;
    }
    
    /////////////////////////////////////////////////////////////////////////
    /**
     * Creates a copy of this object wrapping a clone of the underlying
     * jSAFE signature object and the same sign/verify mode and digest.
     * @return a cloned JSAFE_RSASignature object.
     */
    public Object clone() throws CloneNotSupportedException {
        // The underlying jSAFE object is cloned through its own clone method, together with the
        // current mode and digest code.
        return (new JSAFE_RSASignature((JSAFE_Signature)signature.clone(), signing, hashType));
    } // clone

    ////////////////////////////////////////////////////////////////////////
    /**
     *
     * @param privateKey The private key of the identity whose signature
     * will be generated.
     * @param secureRandom the random bit source to use during signature
     * generation.
     */
    public void initSign(PrivateKey privateKey, SecureRandom secureRandom)
    throws InvalidKeyException {
        try {
            // Convert from the wrapper to the jSAFE key.
            final JSAFE_RSAPrivateKey k =(JSAFE_RSAPrivateKey)privateKey;
            // hashType indexes the name table, for example 2 gives "SHA1/RSA/PKCS1Block01Pad".
            signature =
             JSAFE_Signature.getInstance(new String[] {"NoDigest", "MD5", "SHA1", "MD2"}[hashType]
                                      + "/RSA/PKCS1Block01Pad", "Java");
            signature.signInit(k.getKey(), secureRandom);
            // signing is set only after signInit succeeds, so a failed init leaves the earlier
            // mode in place.
            signing = true;
        } catch (Exception e) {
            throw new InvalidKeyException(e.getMessage());
        }

    }
    ////////////////////////////////////////////////////////////////////////
    /**
     *
     * @param publicKey the public key of the identity whose signature is
     * going to be verified.
     */
    public void initVerify(PublicKey publicKey) throws InvalidKeyException{
        try {
            final JSAFE_RSAPublicKey k = (JSAFE_RSAPublicKey)publicKey;
            // Same code-to-digest mapping as the table in initSign, with the default case covering
            // 0.
            switch (hashType) {
                case 1:
                    signature =
                    JSAFE_Signature.getInstance("MD5/RSA/PKCS1Block01Pad",
                                      "Java");
                    break;
                case 2:
                    signature =
                    JSAFE_Signature.getInstance("SHA1/RSA/PKCS1Block01Pad",
                                      "Java");
                    break;
                case 3:
                    signature =
                    JSAFE_Signature.getInstance("MD2/RSA/PKCS1Block01Pad",
                                      "Java");
                    break;
                default:
                    signature =
                    JSAFE_Signature.getInstance("NoDigest/RSA/PKCS1Block01Pad",
                                      "Java");
            }

            // Verification is initialized without a random source.
            signature.verifyInit(k.getKey(), null);
             // From here on update sends data to verifyUpdate.
             signing = false;
        } catch (Exception e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }
    ////////////////////////////////////////////////////////////////////////
    public byte[] sign() throws SignatureException {
        try {
            // Any jSAFE failure, including calling this while set up for verification, comes back
            // as SignatureException.
            return signature.signFinal();
        } catch (Exception e) {
            throw new SignatureException(e.getMessage());
        }
    }
    ////////////////////////////////////////////////////////////////////////
    public String toString(){
        return "";
    }
    ////////////////////////////////////////////////////////////////////////
    public void update(byte b) throws SignatureException{
        // Wraps the byte so it goes through the same routing as array input.
        update(new byte[] {b} );
    } // update(byte)
    ////////////////////////////////////////////////////////////////////////
    public void update(byte[] buffer) throws SignatureException {
        update(buffer, 0, buffer.length);
    }
    ////////////////////////////////////////////////////////////////////////
    public void update(byte[] buffer, int offset, int len) throws SignatureException {
        try {
            // Before any init, signing is false, so update goes to verifyUpdate.
            if (signing) {
                signature.signUpdate(buffer, offset, len);
            }
            else {
                signature.verifyUpdate(buffer, offset, len);
            }
        } catch (Exception e) {
            throw new SignatureException(e.getMessage());
        }
    } // update(buffer)
    ////////////////////////////////////////////////////////////////////////
    public boolean verify(byte[] signatureBytes) throws SignatureException {
        try {
            // The whole array is passed to jSAFE as the signature to check.
            return signature.verifyFinal(signatureBytes, 0, signatureBytes.length);
        } catch (Exception e) {
            throw new SignatureException(e.getMessage());
        }
    } // verify(byte[])
///////////////////////////////////////////////////////////////////////////

}//class
