// Stand-in for RSA's JSAFE library: an RSA public key, held as the JDK's JCA key.
package COM.rsa.jsafe;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

public class JSAFE_PublicKey extends JSAFE_Object {

    RSAPublicKey key;

    JSAFE_PublicKey(RSAPublicKey key) {
        this.key = key;
    }

    /**
     * Decodes an X.509 SubjectPublicKeyInfo starting at offset.
     */
    public static JSAFE_PublicKey getInstance(byte[] der, int offset, String device)
        throws JSAFE_UnimplementedException {
        try {
            return new JSAFE_PublicKey((RSAPublicKey)KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Arrays.copyOfRange(der, offset, der.length))));
        } catch (Exception e) {
            throw new JSAFE_UnimplementedException(e.getMessage());
        }
    }

    /**
     * {modulus, public exponent} as big-endian bytes.
     */
    public byte[][] getKeyData() {
        return new byte[][] { key.getModulus().toByteArray(),
                              key.getPublicExponent().toByteArray() };
    }

    /**
     * "RSAPublicKey" gives {modulus, public exponent}, "RSAPublicKeyBER" {X.509 encoding}.
     */
    public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
        if (format.equals("RSAPublicKey"))
            return getKeyData();
        if (format.equals("RSAPublicKeyBER"))
            return new byte[][] { key.getEncoded() };
        throw new JSAFE_UnimplementedException(format);
    }
}
