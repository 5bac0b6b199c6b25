package com.zalmerix.tls.provider.sig;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.tls.provider.MessageDigest;

import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class ECCpresso_RSASignature_MDxTransform
extends CryptoTransform
{
    /**
     *
     * @param hashName a <code>String</code> value
     */
    public ECCpresso_RSASignature_MDxTransform(String hashName){
        super( hashName );
        try {
            this.hash = MessageDigest.getInstance(hashName);
        } catch (NoSuchAlgorithmException nsae) {
        }
    } // constructor

    /**
     * Initialize the scheme.
     *
     * @param mode an <code>int</code> value
     * @param params an <code>Object[]</code> value
     * @param rand a <code>Random</code> value
     * @exception IllegalArgumentException if an error occurs
     */
    public void init(int mode, java.lang.Object[] params, Random rand)
    throws IllegalArgumentException {
        super.init(mode, params, rand);
        hash.reset();
    }
    ////////////////////////////////////////////////////////////////////////
    /**
     * Returns an int size of the output needed for a transform
     *
     * @param inputLength an <code>int</code> value
     * @param finalBlock a <code>boolean</code> value
     * @return an <code>int</code> value
     * @exception IllegalStateException if an error occurs
     */
    public int outputSize(int inputLength,
                          boolean finalBlock)
    throws IllegalStateException{
        return 16; //MD5 Output.
                   //SHA1 is 20 bytes.
    }
    ////////////////////////////////////////////////////////////////////////
    /**
     * Resets the transform to its initialized state
     *
     */
    public void reset()
    {
        super.reset();
        hash.reset();
    }
    ////////////////////////////////////////////////////////////////////////
    /**
     * Hashes bytes in inputBuffer from inputOffset to inputOffset +
     * inputLen; on the final block writes the 16-byte digest to the start
     * of outputBuffer.
     *
     * @param inputBuffer a <code>byte[]</code> value
     * @param inputOffset an <code>int</code> value
     * @param inputLen an <code>int</code> value
     * @param outputBuffer a <code>byte[]</code> value
     * @param outputOffset an <code>int</code> value
     * @param finalBlock a <code>boolean</code> value
     * @return an <code>int</code> value
     * @exception IllegalArgumentException if an error occurs
     * @exception IllegalStateException if an error occurs
     */
    public int transform(byte[] inputBuffer,
                         int  inputOffset,
                         int  inputLen,
                         byte[] outputBuffer,
                         int  outputOffset,
                         boolean finalBlock)
    throws IllegalArgumentException,IllegalStateException{
        if (inputLen > 0)
            hash.update(inputBuffer, inputOffset, inputLen);
        if (finalBlock) {
            byte[] b = hash.digest();
            System.arraycopy(b, 0, outputBuffer, 0, 16);
            return 16;
        }
        return 0;
    }

    ///////////

    MessageDigest hash;

}
