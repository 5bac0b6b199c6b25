// Stand-in for RSA's JSAFE library, which hands its RSA work on to the JDK's JCA.
package COM.rsa.jsafe;

/**
 * Base of the JSAFE objects.
 */
public class JSAFE_Object implements Cloneable {
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
