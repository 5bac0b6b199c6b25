// Stand-in for RSA's JSAFE library, which hands its RSA work on to the JDK's JCA.
package COM.rsa.jsafe;

/**
 * Thrown for a block whose padding is wrong.
 */
public class JSAFE_PaddingException extends Exception {
    public JSAFE_PaddingException(String message) {
        super(message);
    }
}
