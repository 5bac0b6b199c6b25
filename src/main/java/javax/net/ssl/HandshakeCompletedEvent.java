package javax.net.ssl;

import java.util.EventObject;

import javax.security.cert.X509Certificate;

public class
HandshakeCompletedEvent extends EventObject
{
    private SSLSession session;

    public HandshakeCompletedEvent(SSLSocket sock, SSLSession s) {
        super(sock);
        session = s;
    }

    public String		getCipherSuite() {
        return session.getCipherSuite();
    }

    public X509Certificate[]	getPeerCertificateChain()
        throws SSLPeerUnverifiedException {
            return session.getPeerCertificateChain();
        }

    public SSLSession		getSession() {
        return session;
    }

    public SSLSocket		getSocket() {
        return ((SSLSocket)getSource());
    }

}
