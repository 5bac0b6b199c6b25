package javax.net.ssl;

import java.io.IOException;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.impl.SSLSocketFactoryImpl;

abstract public class
SSLSocketFactory extends SocketFactory
{
    static private SSLSocketFactory theFactory;

    static synchronized public SocketFactory
    getDefault()
    {
        if(theFactory == null) {
            theFactory = new SSLSocketFactoryImpl();
        }
        return theFactory;
    }

    /*
      Layers an SSL socket over an existing socket
     */
    abstract public Socket
        createSocket(Socket s, String host, int port,
                     boolean autoClose) throws IOException;

    abstract public String[]	getDefaultCipherSuites();
    abstract public String[]	getSupportedCipherSuites();
}
