package javax.net.ssl;

import javax.net.ServerSocketFactory;
import javax.net.ssl.impl.SSLServerSocketFactoryImpl;

abstract public class
SSLServerSocketFactory extends ServerSocketFactory
{
    static private SSLServerSocketFactory theFactory;

    /**
     * Returns the default SSL server socket factory.
     */
    static synchronized public ServerSocketFactory
getDefault()
{
    if(theFactory == null) {
        return new SSLServerSocketFactoryImpl();
    }
    return theFactory;
}

 /**
      * abstract methods
     */

    abstract public String[]	getDefaultCipherSuites();
    abstract public String[]	getSupportedCipherSuites();

}
