/*
 * Layers a client-side TLS connection over a socket that is already connected. The constructor
 * takes that socket's streams and builds the library connection from them, with the remote address
 * and port as the peer id. Stream, session, cipher and handshake calls then go to the connection,
 * while addresses, ports and socket options go to the underlying socket. Closing always closes the
 * connection, and it closes the underlying socket only when autoClose was given.
 */
package javax.net.ssl.impl;

import com.zalmerix.tls.TLSSystem;
import com.zalmerix.tls.interfaceimpl.TLSConnectionImpl;
import com.zalmerix.tls.interfaceimpl.TLSSessionImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class SSLLayeredSocket extends SSLSocket {
    private Socket socket;
    private TLSSystem system;
    /**
     * Created in the constructor by sys.createClient, so it starts in client mode;
     * setUseClientMode can switch it later.
     */
    public TLSConnectionImpl connection = null;
    private String host;
    private int port;
    /**
     * When false, the caller keeps ownership of the wrapped socket, and close leaves it open.
     */
    private boolean autoClose;


    SSLLayeredSocket(Socket sock, TLSSystem sys, String h, int p,
                     boolean autoClose) throws IOException
    {
        super();
        socket = sock;
        this.autoClose = autoClose;
        host = h;
        port = p;
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        // The peer id is the remote address text, a colon and the remote port. A socket connected
        // to port 443 gives an id ending in ":443".
        StringBuffer id = new StringBuffer(
                                           socket.getInetAddress().getHostAddress());
        id.append(":"); id.append(socket.getPort());
        connection = (TLSConnectionImpl)(sys.createClient(in, out, new StringID(id.toString())));
    }

    /**
     * The shunt reports this layered socket, not the wrapped one, as the event source.
     */
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener)
    {
        HandshakeListenerShunt shunt = new HandshakeListenerShunt(listener, this);
        connection.addHandshakeCompletedListener(shunt);
    }

    /**
     * The finally block closes the wrapped socket even when closing the TLS connection throws.
     */
    public void close() throws IOException
    {
        try {
            connection.close();
        } finally {
            if(autoClose) {
                socket.close();
            }
        }

    }

    public boolean getEnableSessionCreation()
    {
        return connection.getEnableSessionCreation();
    }

    public String[] getEnabledCipherSuites()
    {
        return connection.getEnabledCipherSuiteNames();
    }

    public String[] getEnabledProtocols()
    {
        // The names come from the connection's current hello protocol, decoded by
        // SSLSocketImpl.protocolNames.
        return SSLSocketImpl.protocolNames(connection.getProtocolVersion());
    }

    public InetAddress getInetAddress()
    {
        return socket.getInetAddress();
    }

    /**
     * Reads go through the TLS connection rather than straight to the wrapped socket's stream.
     */
    public InputStream getInputStream() throws IOException
    {
        return connection.getInputStream();
    }


    public InetAddress getLocalAddress()
    {
        return socket.getLocalAddress();
    }

    public int getLocalPort()
    {
        return socket.getLocalPort();
    }

    public boolean getNeedClientAuth() {
        return connection.getNeedClientAuth();
    }

    public OutputStream getOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    public int getPort()
    {
        return socket.getPort();
    }

    public SSLSession getSession()
    {
        // Each call makes a new wrapper over the same library session, so two calls return
        // different objects with the same state.
        return new SSLSessionImpl((TLSSessionImpl)connection.getSession());
    }

    public int getSoLinger() throws SocketException {
        return socket.getSoLinger();
    }

    synchronized public int getSoTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    public String[] getSupportedCipherSuites()
    {
        return TLSSystem.getSupportedCipherSuites();
    }

    public String[] getSupportedProtocols()
    {
        return SSLSocketImpl.PROTOCOLS.clone();
    }

    public boolean getTcpNoDelay() throws SocketException {
        return socket.getTcpNoDelay();
    }

    public boolean getUseClientMode()
    {
        return connection.isClient();
    }

    public boolean getWantClientAuth()
    {
        // This is always false, because setWantClientAuth never turns it on.
        return false;
    }


    public void
    removeHandshakeCompletedListener(HandshakeCompletedListener listener)
    {
        // The fresh shunt finds the registered one through its equals, which compares the wrapped
        // listeners only.
        HandshakeListenerShunt shunt = new HandshakeListenerShunt(listener, this);
        connection.removeHandshakeCompletedListener(shunt);
    }

    public void setEnableSessionCreation(boolean flag)
    {
        connection.setEnableSessionCreation(flag);
    }

    public void setEnabledCipherSuites(String[] suites)
    {
        connection.setEnabledCipherSuites(suites);
    }

    /**
     * helloProtocol throws IllegalArgumentException for an unknown name or an unmatched set before
     * the connection is changed.
     */
    public void setEnabledProtocols(String[] protocols)
    {
        // the handshake takes its hello protocol from the connection on a reset
        connection.setProtocolVersion(SSLSocketImpl.helloProtocol(protocols));
        connection.getHandshakeHandler().resetState();
    }

    public void setNeedClientAuth(boolean flag) {
        connection.setNeedClientAuth(flag);
    }

    public void setSoLinger(boolean flag, int linger) throws SocketException {
        socket.setSoLinger(flag, linger);
    }
    synchronized public void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    public void setTcpNoDelay(boolean flag) throws SocketException {
        socket.setTcpNoDelay(flag);
    }

    public void setUseClientMode(boolean mode)
    {
        connection.setClient(mode);
    }

    /**
     * Whatever flag is passed, this clears any need for client authentication set earlier.
     */
    public void setWantClientAuth(boolean flag)
    {
        // the library can require client authentication but not just ask for it
        connection.setNeedClientAuth(false);
    }


    public void startHandshake() throws IOException {
        connection.startHandshake();
        // synchronous for the initial handshake, as SSLSocket says
        connection.completeHandshake();
    }
}
