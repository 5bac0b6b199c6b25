/*
 * Adapts a standard javax.net.ssl handshake listener to the library's own listener interface, so
 * that a socket can register it on its TLS connection. When the library fires its event, the shunt
 * builds the standard event from the stored socket and a new SSLSessionImpl around the
 * connection's session, then passes it on.
 */
package javax.net.ssl.impl;

import com.zalmerix.tls.event.HandshakeCompletedEvent;
import com.zalmerix.tls.event.HandshakeCompletedListener;
import com.zalmerix.tls.interfaceimpl.TLSSessionImpl;

import javax.net.ssl.SSLSocket;

public class HandshakeListenerShunt implements HandshakeCompletedListener {

    private javax.net.ssl.HandshakeCompletedListener listener;
    private SSLSocket socket;

    HandshakeListenerShunt(javax.net.ssl.HandshakeCompletedListener list, SSLSocket sock) {
        listener = list;
        socket = sock;
    }

    /**
     * Equality and the hash depend only on the wrapped listener. A shunt built afresh in
     * removeHandshakeCompletedListener therefore equals the one built in
     * addHandshakeCompletedListener for the same listener, whatever socket each holds.
     */
    public boolean equals(Object obj)
    {
        return obj instanceof HandshakeListenerShunt &&
            listener.equals(((HandshakeListenerShunt)obj).listener);
    }

    public int hashCode()
    {
        return listener.hashCode();
    }

    public void
    handshakeCompleted(HandshakeCompletedEvent event)
    {
        TLSSessionImpl s = (TLSSessionImpl)event.getConnection().getSession();
        javax.net.ssl.HandshakeCompletedEvent pub_event =
        new javax.net.ssl.HandshakeCompletedEvent(socket, new SSLSessionImpl(s));
        listener.handshakeCompleted(pub_event);
    }
}
