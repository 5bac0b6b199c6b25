/*
 * Adapts a JSAFE_AsymmetricCipher set up for RSA with PKCS#1 block type 2 padding to the
 * provider's Cipher interface. init calls encryptInit with a public key and random source, or
 * decryptInit with a private key, and then records the mode. update and doFinal branch on that
 * stored mode to call the matching encrypt or decrypt methods. Library exceptions are translated:
 * construction failures become NoSuchAlgorithmException, key failures InvalidKeyException, and
 * processing failures IllegalStateException.
 */
package com.zalmerix.tls.provider.cipher;

import COM.rsa.jsafe.JSAFE_AsymmetricCipher;
import COM.rsa.jsafe.JSAFE_InputException;
import COM.rsa.jsafe.JSAFE_InvalidKeyException;
import COM.rsa.jsafe.JSAFE_InvalidParameterException;
import COM.rsa.jsafe.JSAFE_InvalidUseException;
import COM.rsa.jsafe.JSAFE_PaddingException;
import COM.rsa.jsafe.JSAFE_UnimplementedException;

import com.zalmerix.tls.provider.spec.JSAFE_RSAPrivateKey;
import com.zalmerix.tls.provider.spec.JSAFE_RSAPublicKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class JSAFE_RSA extends com.zalmerix.tls.provider.Cipher {

    JSAFE_AsymmetricCipher rsa = null;

    int opmode;

    public JSAFE_RSA() throws NoSuchAlgorithmException,
                                    ClassNotFoundException {
        try {
            // Both unimplemented-algorithm and invalid-parameter errors from the lookup surface as
            // NoSuchAlgorithmException carrying the original message.
            rsa = JSAFE_AsymmetricCipher
                .getInstance("RSA/PKCS1Block02Pad", "Java");  
        } catch (JSAFE_UnimplementedException e) {
            throw new NoSuchAlgorithmException(e.getMessage());
        } catch (JSAFE_InvalidParameterException e) {
            throw new NoSuchAlgorithmException(e.getMessage());
        }
    
    }
    
    public byte[] doFinal(byte[] input, int offset, int len) {
        // Collects the update output and then the final output in one buffer; 1024 is only the
        // starting capacity, and the stream grows as needed.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        try {
            if (opmode == ENCRYPT_MODE) {
                baos.write(rsa.encryptUpdate(input, offset, len));
                baos.write(rsa.encryptFinal());
            } else {
                baos.write(rsa.decryptUpdate(input, offset, len));
                baos.write(rsa.decryptFinal());
            }
        } catch (JSAFE_InputException e) {
            // Only input errors keep their message; invalid-use and padding errors are rethrown
            // without one.
            throw new IllegalStateException(e.getMessage());
        } catch (JSAFE_InvalidUseException e) {
            throw new IllegalStateException();
        } catch (JSAFE_PaddingException e) {
            throw new IllegalStateException();
        } catch (IOException e) {}
        return baos.toByteArray();
    }
    
    public int getBlockSize() {
       return 0;
    }

    public void init(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException {
        try {
            // opmode 1 encrypts with the public key, anything else decrypts
            if (opmode == ENCRYPT_MODE) {
                JSAFE_RSAPublicKey rsaKey
                                = (JSAFE_RSAPublicKey)key;
                // Encryption takes the random source, which block type 2 padding draws its padding
                // bytes from; decryption below takes none.
                rsa.encryptInit(rsaKey.getKey(), random);
            } else {
                JSAFE_RSAPrivateKey rsaKey
                                = (JSAFE_RSAPrivateKey)key;
                rsa.decryptInit(rsaKey.getKey());
            }
        } catch (JSAFE_InvalidUseException e) {
            // Both invalid-use and invalid-key failures map to a message-less InvalidKeyException;
            // a wrong key class fails earlier at the cast with ClassCastException.
            throw new InvalidKeyException();
        } catch (JSAFE_InvalidKeyException e) {
            throw new InvalidKeyException();
        }
        // Set only after initialisation succeeded, so a failed init keeps the previous mode for
        // update and doFinal.
        this.opmode = opmode;

    }
    
    public byte[] update(byte[] input) {
        return update(input, 0, input.length);
    }
    
    /**
     * Never calls the final method, so output held back by the library is returned only by a later
     * doFinal.
     */
    public byte[] update(byte[] input, int offset, int len) {
        try {
            if (opmode == ENCRYPT_MODE) {
                return rsa.encryptUpdate(input, offset, len);
            } else {
                return rsa.decryptUpdate(input, offset, len);
            }
        } catch (JSAFE_InputException e) {
            throw new IllegalStateException(e.getMessage());
        } catch (JSAFE_InvalidUseException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }


}
