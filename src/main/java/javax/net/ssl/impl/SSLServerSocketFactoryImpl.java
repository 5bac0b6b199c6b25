/*
 * Creates listening sockets that accept TLS connections, and every socket it creates shares the
 * factory's one TLSSystem. The no-argument constructor makes its own system, and the other takes
 * the caller's. The default cipher suite list is read from the system once, in the constructor.
 */
package javax.net.ssl.impl;

import com.zalmerix.tls.TLSSystem;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

public class
SSLServerSocketFactoryImpl extends SSLServerSocketFactory
{
    private TLSSystem system;
    /**
     * This holds the system's enabled suites as reported at construction time.
     */
    private String [] defaultSuites;

    public SSLServerSocketFactoryImpl() {
        super();
        system = new TLSSystem();
        defaultSuites = system.getEnabledCipherSuites();
    }

    public SSLServerSocketFactoryImpl(TLSSystem s) {
        system = s;
        defaultSuites = system.getEnabledCipherSuites();
    }

    public ServerSocket
    createServerSocket(int port) throws IOException {
        return new SSLServerSocketImpl(system, port);
    }

    public ServerSocket
    createServerSocket(int port, int backlog) throws IOException {
        return new SSLServerSocketImpl(system, port, backlog);
    }

    public ServerSocket
    createServerSocket(int port, int backlog, InetAddress iface)
        throws IOException {
            return new SSLServerSocketImpl(system, port, backlog, iface);
        }

    public String[]
        getDefaultCipherSuites() {
            // Returns the stored array itself on every call.
            return defaultSuites;
        }

    public String[]
        getSupportedCipherSuites() {
            return TLSSystem.getSupportedCipherSuites();
        }
}
