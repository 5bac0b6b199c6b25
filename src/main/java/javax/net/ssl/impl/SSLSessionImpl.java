/*
 * Wraps a library TLSSessionImpl as a standard SSLSession and passes most calls straight through.
 * It adds the conversions the standard API expects: dates to milliseconds, the peer chain to
 * java.security.cert certificates, the protocol version to a name, and binding events for stored
 * values. Buffer sizes are constants, and local certificates and the peer port are not recorded.
 */
package javax.net.ssl.impl;

import com.zalmerix.tls.interfaceimpl.ProtocolVersion;
import com.zalmerix.tls.interfaceimpl.ProtocolVersions;
import com.zalmerix.tls.interfaceimpl.TLSSessionImpl;

import java.io.ByteArrayInputStream;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.X509Certificate;

public class
SSLSessionImpl implements SSLSession
{

    /** The actual ssl session that this wrapper class covers */

    private TLSSessionImpl session;

    public SSLSessionImpl(TLSSessionImpl sess) {
        session = sess;
    }

    public String getCipherSuite() {
        return session.getCipherSuite();
    }

    public long getCreationTime() {
        // Date.getTime gives milliseconds since the epoch, the unit SSLSession uses.
        return session.getCreationTime().getTime();
    }

    public byte[] getId() {
        return session.getSessionID().getID();
    }

    public int getApplicationBufferSize() {
        // largest TLS 1.0 plaintext fragment
        return 16384;
    }

    public long getLastAccessedTime() {
        return session.getLastConnectionCreationTime().getTime();
    }

    // The library keeps no record of the certificates it sent.

    public Certificate[] getLocalCertificates() {
        return null;
    }

    public Principal getLocalPrincipal() {
        return null;
    }

    /**
     * 5 + 16384 + 2048 comes to 18437 bytes.
     */
    public int getPacketBufferSize() {
        // record header and the largest TLS 1.0 ciphertext fragment
        return 5 + 16384 + 2048;
    }

    public X509Certificate[] getPeerCertificateChain()
        throws SSLPeerUnverifiedException
        {
            return session.getPeerCertChain();
        }

    /**
     * Each certificate is re-encoded and parsed by an X.509 CertificateFactory, keeping the chain
     * order. A missing or empty chain, or any encoding or parsing failure, becomes
     * SSLPeerUnverifiedException.
     */
    public Certificate[] getPeerCertificates()
        throws SSLPeerUnverifiedException
        {
            X509Certificate[] chain = session.getPeerCertChain();
            if(chain == null || chain.length == 0) {
                throw new SSLPeerUnverifiedException("peer not authenticated");
            }
            try {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                Certificate[] certs = new Certificate[chain.length];
                for(int i = 0; i < chain.length; i++) {
                    certs[i] = factory.generateCertificate(
                        new ByteArrayInputStream(chain[i].getEncoded()));
                }
                return certs;
            } catch(Exception e) {
                throw new SSLPeerUnverifiedException(e.toString());
            }
        }

    public String getPeerHost() {
        // Returns the text form of the library's peer id rather than a resolved host name.
        return session.getPeerID().toString();
    }

    public int getPeerPort() {
        // the peer id is all the library keeps of the peer
        return -1;
    }

    /**
     * Takes the subject of the chain's first certificate. The cast holds because
     * getPeerCertificates parses with an X.509 factory, and it throws the same exception when
     * there is no chain.
     */
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        return ((java.security.cert.X509Certificate)getPeerCertificates()[0])
            .getSubjectX500Principal();
    }

    /**
     * Gives "NONE" when no version is set; TLS10 maps to "TLSv1", and every other version maps to
     * "SSLv3".
     */
    public String getProtocol() {
        ProtocolVersion version = session.getSecurityParameters().getProtocolVersion();
        if(version == null) {
            return "NONE";
        }
        return version.equals(ProtocolVersions.TLS10) ? "TLSv1" : "SSLv3";
    }

    public SSLSessionContext getSessionContext() {
        // Each call builds a new context over the same session database.
        return new SSLSessionContextImpl(session.getSessionDB());
    }

    public TLSSessionImpl getTLSSession() {
        return session;
    }

    public Object getValue(String name) {
        return session.getValue(name);
    }

    public String[] getValueNames() {
        return session.getValueNames();
    }

    public void invalidate() {
        session.invalidate();
    }

    public boolean isValid() {
        // Validity is the library's resumable flag.
        return session.isResumable();
    }

    public void putValue(String name, Object value) {
        // valueBound runs before the value is stored, and the event names this wrapper as its
        // session.
        if(value instanceof SSLSessionBindingListener) {
            SSLSessionBindingEvent evt = new SSLSessionBindingEvent(this, name);
            ((SSLSessionBindingListener)value).valueBound(evt);
        }
        session.putValue(name, value);
    }

    public void removeValue(String name) {
        // valueUnbound runs only after removal, and only when the removed object is a binding
        // listener.
        Object object = session.removeValue(name);
        if(object instanceof SSLSessionBindingListener) {
            SSLSessionBindingEvent evt = new SSLSessionBindingEvent(this, name);
            ((SSLSessionBindingListener)object).valueUnbound(evt);
        }
    }
}
