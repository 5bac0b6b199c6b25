// Stand-in for RSA's JSAFE library, which hands its RSA work on to the JDK's JCA.
package COM.rsa.jsafe;

/**
 * Thrown for a key it cannot use.
 */
public class JSAFE_InvalidKeyException extends Exception {
    public JSAFE_InvalidKeyException(String message) {
        super(message);
    }
}
