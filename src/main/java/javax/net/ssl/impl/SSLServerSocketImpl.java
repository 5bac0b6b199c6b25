/*
 * A listening socket whose accept hands back SSLSocketImpl objects that carry a server-side (by
 * default) TLS connection. Client mode, session creation and client authentication are held in
 * fields here and copied onto each socket as it is accepted. Cipher suites and protocols are read
 * from and written to the TLSSystem passed in, which the factory shares with every server socket
 * it creates.
 */
package javax.net.ssl.impl;

import com.zalmerix.tls.TLSSystem;
import com.zalmerix.tls.interfaceimpl.ProtocolVersion;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

public class
SSLServerSocketImpl extends SSLServerSocket
{

    boolean enableSessionCreation;
    boolean needClientAuth;
    boolean useClientMode;
    TLSSystem system;

    /**
     * All three constructors set the same defaults (server mode, session creation on, client
     * authentication off) and differ only in what they pass to ServerSocket.
     */
    SSLServerSocketImpl(TLSSystem s, int port) throws IOException {
        super(port);
        useClientMode = false;
        enableSessionCreation = true;
        needClientAuth = false;
        system = s;
    }

    SSLServerSocketImpl(TLSSystem s, int port, int backlog) throws IOException {
        super(port, backlog);
        useClientMode = false;
        enableSessionCreation = true;
        needClientAuth = false;
        system = s;
    }

    SSLServerSocketImpl(TLSSystem s, int port, int backlog, InetAddress address) throws IOException {
        super(port, backlog, address);
        useClientMode = false;
        enableSessionCreation = true;
        needClientAuth = false;
        system = s;
    }

    /**
     * implAccept must connect s first, because resetConnection reads its streams and remote
     * address. The flags are applied to the new connection after that, so changing them here later
     * does not affect sockets already accepted.
     */
    public Socket accept() throws IOException {
        SSLSocketImpl s = new SSLSocketImpl(system);
        implAccept(s);
        s.resetConnection(useClientMode);

        s.setEnableSessionCreation(enableSessionCreation);
        s.setNeedClientAuth(needClientAuth);
        return s;
    }

    public boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }

    public String[] getEnabledCipherSuites()
    {
        // Reports the system's authenticated enabled suites rather than its plain enabled list.
        return system.getAuthenticatedEnabledCipherSuites();
    }

    public String[] getEnabledProtocols()
    {
        // Rebuilds a ProtocolVersion from the tag string that setEnabledProtocols stored in the
        // system.
        return SSLSocketImpl.protocolNames(new ProtocolVersion(system.getHelloProtocol()));
    }


    public boolean getNeedClientAuth() {
        return needClientAuth;
    }

    public String[] getSupportedCipherSuites()
    {
        return TLSSystem.getSupportedCipherSuites();
    }

    public String[] getSupportedProtocols()
    {
        return SSLSocketImpl.PROTOCOLS.clone();
    }

    public boolean getUseClientMode() {
        return useClientMode;
    }

    public boolean getWantClientAuth() {
        return false;
    }

    public void setEnableSessionCreation(boolean flag) {
        enableSessionCreation = flag;
    }

    public void setEnabledCipherSuites(String[] suites)
    {
        system.setEnabledCipherSuites(suites);
    }

    public void setEnabledProtocols(String[] protocols)
    {
        // An unknown or unmatched protocol set throws in helloProtocol before the system is
        // touched; otherwise the matching tag is stored as text.
        system.setHelloProtocol(SSLSocketImpl.helloProtocol(protocols).toString());
    }

    public void setNeedClientAuth(boolean flag) {
        needClientAuth = flag;
    }

    public void setUseClientMode(boolean flag) {
        useClientMode = flag;
    }

    /**
     * Any flag value clears a client authentication requirement set earlier.
     */
    public void setWantClientAuth(boolean flag) {
        // the library can require client authentication but not just ask for it
        needClientAuth = false;
    }

}
