package javax.net.ssl.impl;

import com.zalmerix.tls.TLSSystem;
import com.zalmerix.tls.interfaceimpl.TLSConnectionImpl;
import com.zalmerix.tls.interfaceimpl.TLSSessionImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class
SSLSocketImpl extends SSLSocket
{
    private TLSSystem system;
    private TLSConnectionImpl connection = null;

    SSLSocketImpl(TLSSystem system){
        this.system = system;
    }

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
        HandshakeListenerShunt shunt = new HandshakeListenerShunt(listener, this);
        connection.addHandshakeCompletedListener(shunt);
    }

    public void close() throws IOException{
        connection.close();
        super.close();
    }

    public boolean getEnableSessionCreation(){
        return connection.getEnableSessionCreation();
    }

    public String[] getEnabledCipherSuites() {
        return connection.getEnabledCipherSuiteNames();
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
        return new SSLSessionImpl((TLSSessionImpl)connection.getSession());
    }

    public String[] getSupportedCipherSuites() {
        return TLSSystem.getSupportedCipherSuites();
    }

    public boolean getUseClientMode() {
        return connection.isClient();
    }

    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        HandshakeListenerShunt shunt = new HandshakeListenerShunt(listener, this);
        connection.removeHandshakeCompletedListener(shunt);
    }

    void resetConnection(boolean clientMode) throws IOException {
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

    public void setNeedClientAuth(boolean flag){
        connection.setNeedClientAuth(flag);
    }

    public void setUseClientMode(boolean mode){
        connection.setClient(mode);
    }

    public void startHandshake() throws IOException {
        connection.startHandshake();
    }

    public String toString(){
        StringBuffer back = new StringBuffer();
        back.append(super.toString());
        back.append(connection.toString());
        return(back.toString());
    }
}
