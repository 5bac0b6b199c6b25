// Stand-in for RSA's JSAFE library: RSA encryption, handed on to the JDK's JCA.
package COM.rsa.jsafe;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * "RSA/PKCS1Block02Pad": PKCS#1 v1.5 encryption, RSA/ECB/PKCS1Padding of the JCA.
 */
public class JSAFE_AsymmetricCipher extends JSAFE_Object {

    private Cipher cipher;

    /**
     * The device argument is never read in this stub, so any value is accepted, unlike JSAFE,
     * which picks the implementation from the device list it is given and throws
     * JSAFE_UnimplementedException for one it does not offer.
     */
    public static JSAFE_AsymmetricCipher getInstance(String transformation, String device)
        throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        if (!transformation.equals("RSA/PKCS1Block02Pad"))
            throw new JSAFE_InvalidParameterException(transformation);
        JSAFE_AsymmetricCipher c = new JSAFE_AsymmetricCipher();
        try {
            c.cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } catch (Exception e) {
            throw new JSAFE_UnimplementedException(e.getMessage());
        }
        return c;
    }

    private void init(int mode, Key key, SecureRandom random) throws JSAFE_InvalidKeyException {
        try {
            cipher.init(mode, key, random);
        } catch (InvalidKeyException e) {
            throw new JSAFE_InvalidKeyException(e.getMessage());
        }
    }

    public void encryptInit(JSAFE_PublicKey key, SecureRandom random)
        throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
        init(Cipher.ENCRYPT_MODE, key.key, random);
    }

    public void decryptInit(JSAFE_PrivateKey key)
        throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
        init(Cipher.DECRYPT_MODE, key.key, null);
    }

    private byte[] update(byte[] in, int offset, int length) throws JSAFE_InvalidUseException {
        try {
            byte[] out = cipher.update(in, offset, length);
            return out != null ? out : new byte[0];
        } catch (IllegalStateException e) {
            throw new JSAFE_InvalidUseException(e.getMessage());
        }
    }

    private byte[] doFinal() throws JSAFE_InputException, JSAFE_InvalidUseException,
                                    JSAFE_PaddingException {
        try {
            return cipher.doFinal();
        } catch (IllegalStateException e) {
            throw new JSAFE_InvalidUseException(e.getMessage());
        } catch (IllegalBlockSizeException e) {
            throw new JSAFE_InputException(e.getMessage());
        } catch (BadPaddingException e) {
            throw new JSAFE_PaddingException(e.getMessage());
        }
    }

    public byte[] encryptUpdate(byte[] in, int offset, int length)
        throws JSAFE_InputException, JSAFE_InvalidUseException {
        return update(in, offset, length);
    }

    public byte[] encryptFinal() throws JSAFE_InputException, JSAFE_InvalidUseException {
        try {
            return doFinal();
        } catch (JSAFE_PaddingException e) {
            throw new JSAFE_InputException(e.getMessage());
        }
    }

    public byte[] decryptUpdate(byte[] in, int offset, int length)
        throws JSAFE_InputException, JSAFE_InvalidUseException {
        return update(in, offset, length);
    }

    public byte[] decryptFinal() throws JSAFE_InputException, JSAFE_InvalidUseException,
                                        JSAFE_PaddingException {
        return doFinal();
    }
}
