// Stand-in for RSA's JSAFE library, which hands its RSA work on to the JDK's JCA.
package COM.rsa.jsafe;

/**
 * Thrown for input it cannot take.
 */
public class JSAFE_InputException extends Exception {
    public JSAFE_InputException(String message) {
        super(message);
    }
}
