// Stand-in for RSA's JSAFE library: an RSA private key, held as the JDK's JCA key.
package COM.rsa.jsafe;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

public class JSAFE_PrivateKey extends JSAFE_Object {

    PrivateKey key;

    JSAFE_PrivateKey(PrivateKey key) {
        this.key = key;
    }

    /**
     * Decodes a PKCS#8 PrivateKeyInfo starting at offset.
     */
    public static JSAFE_PrivateKey getInstance(byte[] der, int offset, String device)
        throws JSAFE_UnimplementedException {
        try {
            return new JSAFE_PrivateKey(KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Arrays.copyOfRange(der, offset, der.length))));
        } catch (Exception e) {
            throw new JSAFE_UnimplementedException(e.getMessage());
        }
    }

    /**
     * "RSAPrivateKeyBER" gives {PKCS#8 encoding}.
     */
    public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
        if (format.equals("RSAPrivateKeyBER"))
            return new byte[][] { key.getEncoded() };
        throw new JSAFE_UnimplementedException(format);
    }
}
