/*
 * A socket that runs the library's TLS connection over its own TCP stream. Connecting constructors
 * connect first and then build a client connection; the bare constructor leaves the connection
 * null until SSLServerSocketImpl.accept calls resetConnection. Streams, session and handshake
 * calls go to the connection. Protocol names map to and from library hello tags through a
 * three-bit set: helloProtocol turns names into a tag, protocolBits says which protocols a tag
 * allows, and protocolNames turns the bits back into names.
 */
package javax.net.ssl.impl;

import com.zalmerix.tls.TLSSession;
import com.zalmerix.tls.TLSSystem;
import com.zalmerix.tls.interfaceimpl.ProtocolVersion;
import com.zalmerix.tls.interfaceimpl.ProtocolVersions;
import com.zalmerix.tls.interfaceimpl.TLSConnectionImpl;
import com.zalmerix.tls.interfaceimpl.TLSSessionImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class
SSLSocketImpl extends SSLSocket
{
    private TLSSystem system;
    /**
     * This stays null until resetConnection runs; only close checks for null.
     */
    private TLSConnectionImpl connection = null;

    /** The protocols the library has, as bits 1, 2 and 4 of protocolBits. */
    static final String[] PROTOCOLS = {"SSLv2Hello", "SSLv3", "TLSv1"};

    /** Hello protocol tags; the first one wins where two allow the same protocols. */
    private static final String[] TAGS = {
        TLSSession.TLS10_ONLY, TLSSession.SSL30_ONLY, TLSSession.TLS10, TLSSession.SSL30,
        TLSSession.TLS10_WITH_SSL20_HELLO, TLSSession.SSL30_WITH_SSL20_HELLO,
        TLSSession.SSL20, TLSSession.ANY};

    /**
     * Leaves the socket unconnected for SSLServerSocketImpl.accept, which connects it with
     * implAccept and then calls resetConnection.
     */
    SSLSocketImpl(TLSSystem system){
        this.system = system;
    }

    /**
     * The superclass connects first, so resetConnection can read the streams and the remote
     * address; the connection always starts in client mode.
     */
    SSLSocketImpl(TLSSystem system, String host, int port)
        throws IOException, UnknownHostException{
            super(host, port);
            this.system = system;
            resetConnection(true);
        }

    SSLSocketImpl(TLSSystem system, String host, int port,
                  InetAddress clientAddress, int clientPort)
        throws IOException, UnknownHostException{
            super(host, port, clientAddress, clientPort);
            this.system = system;
            resetConnection(true);
        }

    SSLSocketImpl(TLSSystem system, InetAddress host, int port)
        throws IOException, UnknownHostException{
            super(host, port);
            this.system = system;
            resetConnection(true);
        }


    SSLSocketImpl(TLSSystem system, InetAddress host, int port,
                  InetAddress clientAddress, int clientPort)
        throws IOException, UnknownHostException{
            super(host, port, clientAddress, clientPort);
            this.system = system;
            resetConnection(true);
        }

    public void addHandshakeCompletedListener(HandshakeCompletedListener listener){
        // The shunt reports this socket as the event source.
        HandshakeListenerShunt shunt = new HandshakeListenerShunt(listener, this);
        connection.addHandshakeCompletedListener(shunt);
    }

    public void close() throws IOException{
        try {
            // Socket's constructor closes the socket when connecting fails, before there is a connection
            if(connection != null) {
                connection.close();
            }
        } finally {
            super.close();
        }
    }

    public boolean getEnableSessionCreation(){
        return connection.getEnableSessionCreation();
    }

    public String[] getEnabledCipherSuites() {
        return connection.getEnabledCipherSuiteNames();
    }

    public String[] getEnabledProtocols() {
        return protocolNames(connection.getProtocolVersion());
    }

    public InputStream getInputStream() throws IOException{
        return connection.getInputStream();
    }

    public boolean getNeedClientAuth() {
        return connection.getNeedClientAuth();
    }

    public OutputStream getOutputStream() throws IOException{
        return connection.getOutputStream();
    }

    public SSLSession getSession() {
        // Each call makes a new wrapper over the connection's current session.
        return new SSLSessionImpl((TLSSessionImpl)connection.getSession());
    }

    public String[] getSupportedCipherSuites() {
        return TLSSystem.getSupportedCipherSuites();
    }

    public String[] getSupportedProtocols() {
        return PROTOCOLS.clone();
    }

    public boolean getUseClientMode() {
        return connection.isClient();
    }

    public boolean getWantClientAuth() {
        // This is always false, because setWantClientAuth never turns it on.
        return false;
    }

    /**
     * The hello protocol whose handshakes can settle on exactly the named protocols.
     */
    static ProtocolVersion helloProtocol(String[] protocols) {
        // Each name sets the bit of its index in PROTOCOLS: {"SSLv3", "TLSv1"} gives 2 | 4 = 6. A
        // repeated name sets the same bit again, and any name not in PROTOCOLS, including a wrong
        // case, throws.
        int bits = 0;
        for(int i = 0; i < protocols.length; i++) {
            int bit = Arrays.asList(PROTOCOLS).indexOf(protocols[i]);
            if(bit < 0) {
                throw new IllegalArgumentException(protocols[i] + " Unsupported.");
            }
            bits |= 1 << bit;
        }
        // Takes the first tag in TAGS whose bits equal the requested set exactly; a tag allowing
        // more or fewer protocols is never chosen.
        for(int i = 0; i < TAGS.length; i++) {
            ProtocolVersion version = new ProtocolVersion(TAGS[i]);
            if(protocolBits(version) == bits) {
                return version;
            }
        }
        throw new IllegalArgumentException("No hello protocol for these protocols");
    }

    /**
     * The protocols a handshake begun with this hello protocol can settle on, by the
     * version checks of ClientStateSentHello and ServerStateNoHandshake.
     */
    private static int protocolBits(ProtocolVersion v) {
        // Bit 1 marks the SSLv2 hello format, bit 2 SSLv3 and bit 4 TLSv1, following the roll-back
        // and roll-forward flags. TLS10 with roll-back and no SSLv2 hello gives 2 | 4 = 6.
        int bits = v.isSSL2Hello() ? 1 : 0;
        if(v.equals(ProtocolVersions.SSL30) ||
           (v.equals(ProtocolVersions.TLS10) && v.isRollBack()) ||
           (v.equals(ProtocolVersions.SSL20) && v.isRollForward())) {
            bits |= 2;
        }
        if(v.equals(ProtocolVersions.TLS10) ||
           ((v.equals(ProtocolVersions.SSL30) || v.equals(ProtocolVersions.SSL20)) &&
            v.isRollForward())) {
            bits |= 4;
        }
        return bits;
    }

    /**
     * Lists names in PROTOCOLS order for each set bit, so a tag with no bits gives an empty array.
     */
    static String[] protocolNames(ProtocolVersion v) {
        Vector names = new Vector();
        for(int i = 0; i < PROTOCOLS.length; i++) {
            if((protocolBits(v) & (1 << i)) != 0) {
                names.addElement(PROTOCOLS[i]);
            }
        }
        String[] back = new String[names.size()];
        names.copyInto(back);
        return back;
    }

    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        HandshakeListenerShunt shunt = new HandshakeListenerShunt(listener, this);
        connection.removeHandshakeCompletedListener(shunt);
    }

    void resetConnection(boolean clientMode) throws IOException {
        // The superclass streams are needed here because this class's own getInputStream and
        // getOutputStream return the connection's streams, which do not exist yet. The peer id is
        // the remote address, a colon and the remote port.
        InputStream in = super.getInputStream();
        OutputStream out = super.getOutputStream();
        StringBuffer id = new StringBuffer(getInetAddress().getHostAddress());
        id.append(":"); id.append(getPort());
        if(clientMode)
        {
            connection =
                (TLSConnectionImpl)(system.createClient(in, out, new StringID(id.toString())));
        }
        else
        {
            connection = (TLSConnectionImpl)(system.createServer(in, out, new StringID(id.toString())));
        }
    }

    public void setEnableSessionCreation(boolean flag){
        connection.setEnableSessionCreation(flag);
    }

    public void setEnabledCipherSuites(String [] suites) {
        connection.setEnabledCipherSuites(suites);
    }

    /**
     * helloProtocol rejects an unknown or unmatched set before the connection is changed.
     */
    public void setEnabledProtocols(String[] protocols) {
        // the handshake takes its hello protocol from the connection on a reset
        connection.setProtocolVersion(helloProtocol(protocols));
        connection.getHandshakeHandler().resetState();
    }

    public void setNeedClientAuth(boolean flag){
        connection.setNeedClientAuth(flag);
    }

    public void setUseClientMode(boolean mode){
        connection.setClient(mode);
    }

    /**
     * Whatever flag is passed, this clears any need for client authentication set earlier.
     */
    public void setWantClientAuth(boolean flag) {
        // the library can require client authentication but not just ask for it
        connection.setNeedClientAuth(false);
    }

    public void startHandshake() throws IOException {
        connection.startHandshake();
        // synchronous for the initial handshake, as SSLSocket says
        connection.completeHandshake();
    }

    /**
     * The connection's text follows the socket's text with no separator.
     */
    public String toString(){
        StringBuffer back = new StringBuffer();
        back.append(super.toString());
        back.append(connection.toString());
        return(back.toString());
    }
}
