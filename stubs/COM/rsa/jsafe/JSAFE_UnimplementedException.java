// Stand-in for RSA's JSAFE library, which hands its RSA work on to the JDK's JCA.
package COM.rsa.jsafe;

/**
 * Thrown for an algorithm or device it does not offer.
 */
public class JSAFE_UnimplementedException extends Exception {
    public JSAFE_UnimplementedException(String message) {
        super(message);
    }
}
