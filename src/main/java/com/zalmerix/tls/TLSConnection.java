/*
 * Contract for one TLS connection: byte streams for application data, the negotiated session,
 * handshake-completion listeners, and flags for client role, client authentication, session
 * creation and waiting for close_notify, with startHandshake to begin negotiation.
 */
package com.zalmerix.tls;

import com.zalmerix.tls.event.HandshakeCompletedListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public interface TLSConnection extends Serializable
{
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener);
    public void close() throws IOException;
    public boolean getEnableSessionCreation();
    public InputStream getInputStream();
    public boolean getNeedClientAuth();
    public OutputStream getOutputStream();
    public TLSSession getSession();
    public boolean isClient();
    public boolean isWaitForCloseNotify();
    public void removeHandshakeCompletedListener(
        HandshakeCompletedListener listener);
    public void setClient(boolean flag);
    public void setEnableSessionCreation(boolean flag);
    public void setNeedClientAuth(boolean flag);
    public void setWaitForCloseNotify(boolean flag);
    public void startHandshake() throws IOException;
}
