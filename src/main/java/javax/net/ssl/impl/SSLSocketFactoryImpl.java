/*
 * Creates client TLS sockets that all share the factory's TLSSystem, made by the no-argument
 * constructor or passed in. The four address-based forms open a new connection and start the TLS
 * side in client mode through SSLSocketImpl. The layered form wraps a socket that is already
 * connected in an SSLLayeredSocket. The default suites are read from the system once, at
 * construction.
 */
package javax.net.ssl.impl;

import com.zalmerix.tls.TLSSystem;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

public class
SSLSocketFactoryImpl extends SSLSocketFactory
{
    private TLSSystem system;
    private String [] defaultSuites;

    public SSLSocketFactoryImpl() {
        super();
        system = new TLSSystem();
        defaultSuites = system.getEnabledCipherSuites();
    }

    public SSLSocketFactoryImpl(TLSSystem sys) {
        system = sys;
        defaultSuites = system.getEnabledCipherSuites();
    }


    public Socket createSocket(String host, int port)
        throws IOException, UnknownHostException
        {
            return new SSLSocketImpl(system, host, port);
        }

    public Socket createSocket(String host, int port,
                               InetAddress clientHost, int clientPort)
        throws IOException, UnknownHostException
        {
            return new SSLSocketImpl(system, host, port, clientHost, clientPort);
        }

    public Socket createSocket(InetAddress host, int port)
        throws IOException
        {
            return new SSLSocketImpl(system, host, port);
        }

    public Socket createSocket(InetAddress host, int port,
                               InetAddress clientHost, int clientPort)
        throws IOException
        {
            return new SSLSocketImpl(system, host, port, clientHost, clientPort);
        }

    /**
     * The TLS peer id comes from s's own remote address, not from host and port. autoClose decides
     * whether closing the result also closes s.
     */
    public Socket
    createSocket(Socket s, String host, int port, boolean autoClose)
        throws IOException, UnknownHostException
        {
            return new SSLLayeredSocket(s, system, host, port, autoClose);
        }

    public String[]
        getDefaultCipherSuites()
        {
            // Returns the same stored array on every call.
            return defaultSuites;
        }

    public String[]
        getSupportedCipherSuites()
        {
            return TLSSystem.getSupportedCipherSuites();
        }
}
