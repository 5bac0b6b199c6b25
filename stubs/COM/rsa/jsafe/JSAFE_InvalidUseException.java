// Stand-in for RSA's JSAFE library, which hands its RSA work on to the JDK's JCA.
package COM.rsa.jsafe;

/**
 * Thrown for a call out of order.
 */
public class JSAFE_InvalidUseException extends Exception {
    public JSAFE_InvalidUseException(String message) {
        super(message);
    }
}
