// Stand-in for RSA's JSAFE library: RSA signatures, handed on to the JDK's JCA.
package COM.rsa.jsafe;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;

/**
 * "DIGEST/RSA/PKCS1Block01Pad", DIGEST being NoDigest, MD5, SHA1 or MD2: PKCS#1 v1.5
 * signatures, NONEwithRSA (the data signed as given) or the JCA's DIGESTwithRSA. The data is
 * kept until the final call, so a clone goes on separately.
 */
public class JSAFE_Signature extends JSAFE_Object {

    private String algorithm;
    private Key key;
    private SecureRandom random;
    private ByteArrayOutputStream data = new ByteArrayOutputStream();

    public static JSAFE_Signature getInstance(String transformation, String device)
        throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        if (!transformation.endsWith("/RSA/PKCS1Block01Pad"))
            throw new JSAFE_InvalidParameterException(transformation);
        String digest = transformation.substring(0, transformation.indexOf('/'));
        JSAFE_Signature s = new JSAFE_Signature();
        s.algorithm = (digest.equals("NoDigest") ? "NONE" : digest) + "withRSA";
        try {
            Signature.getInstance(s.algorithm);
        } catch (GeneralSecurityException e) {
            throw new JSAFE_UnimplementedException(e.getMessage());
        }
        return s;
    }

    public Object clone() throws CloneNotSupportedException {
        JSAFE_Signature copy = (JSAFE_Signature)super.clone();
        copy.data = new ByteArrayOutputStream();
        copy.data.write(data.toByteArray(), 0, data.size());
        return copy;
    }

    /**
     * A JCA signature set up with the key, already fed the data.
     */
    private Signature start(boolean signing) throws GeneralSecurityException {
        Signature signature = Signature.getInstance(algorithm);
        if (signing)
            signature.initSign((PrivateKey)key, random);
        else
            signature.initVerify((PublicKey)key);
        signature.update(data.toByteArray());
        data.reset();
        return signature;
    }

    private void init(Key key, SecureRandom random, boolean signing)
        throws JSAFE_InvalidKeyException {
        this.key = key;
        this.random = random;
        data.reset();
        try {
            start(signing);
        } catch (GeneralSecurityException e) {
            throw new JSAFE_InvalidKeyException(e.getMessage());
        }
    }

    public void signInit(JSAFE_PrivateKey key, SecureRandom random)
        throws JSAFE_InvalidKeyException {
        init(key.key, random, true);
    }

    public void verifyInit(JSAFE_PublicKey key, SecureRandom random)
        throws JSAFE_InvalidKeyException {
        init(key.key, random, false);
    }

    public void signUpdate(byte[] in, int offset, int length) {
        data.write(in, offset, length);
    }

    public void verifyUpdate(byte[] in, int offset, int length) {
        data.write(in, offset, length);
    }

    public byte[] signFinal() throws JSAFE_InvalidUseException {
        try {
            return start(true).sign();
        } catch (GeneralSecurityException e) {
            throw new JSAFE_InvalidUseException(e.getMessage());
        }
    }

    /**
     * A malformed signature gives false, like one that does not match.
     */
    public boolean verifyFinal(byte[] sig, int offset, int length)
        throws JSAFE_InvalidUseException {
        try {
            return start(false).verify(sig, offset, length);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
