// Stand-in for RSA's JSAFE library: RSA key pair generation, handed on to the JDK's JCA.
package COM.rsa.jsafe;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;

public class JSAFE_KeyPair extends JSAFE_Object {

    private String algorithm;
    private KeyPairGenerator generator;
    private KeyPair pair;

    /**
     * As in getInstance of the cipher, device is never read in this stub, unlike JSAFE, which
     * chooses the implementation from it.
     */
    public static JSAFE_KeyPair getInstance(String algorithm, String device)
        throws JSAFE_UnimplementedException {
        try {
            KeyPairGenerator.getInstance(algorithm);
        } catch (Exception e) {
            throw new JSAFE_UnimplementedException(e.getMessage());
        }
        JSAFE_KeyPair kp = new JSAFE_KeyPair();
        kp.algorithm = algorithm;
        return kp;
    }

    /**
     * params is not read; parameters are {modulus bits, public exponent}.
     */
    public void generateInit(Object params, int[] parameters, SecureRandom random)
        throws JSAFE_InvalidParameterException {
        try {
            generator = KeyPairGenerator.getInstance(algorithm);
            generator.initialize(new RSAKeyGenParameterSpec(parameters[0],
                BigInteger.valueOf(parameters[1])), random);
        } catch (Exception e) {
            throw new JSAFE_InvalidParameterException(e.getMessage());
        }
    }

    public void generate() throws JSAFE_InvalidUseException {
        if (generator == null)
            throw new JSAFE_InvalidUseException("generateInit not called");
        pair = generator.generateKeyPair();
    }

    public JSAFE_PublicKey getPublicKey() {
        return new JSAFE_PublicKey((RSAPublicKey)pair.getPublic());
    }

    public JSAFE_PrivateKey getPrivateKey() {
        return new JSAFE_PrivateKey(pair.getPrivate());
    }
}
