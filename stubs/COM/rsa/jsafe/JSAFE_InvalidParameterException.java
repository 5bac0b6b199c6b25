// Stand-in for RSA's JSAFE library, which hands its RSA work on to the JDK's JCA.
package COM.rsa.jsafe;

/**
 * Thrown for parameters it cannot use.
 */
public class JSAFE_InvalidParameterException extends Exception {
    public JSAFE_InvalidParameterException(String message) {
        super(message);
    }
}
