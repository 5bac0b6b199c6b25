package javax.net.ssl.impl;

import com.zalmerix.tls.interfaceimpl.TLSSessionImpl;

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
        String suite = session.getCipherSuite();
        return suite;
    }

    public long getCreationTime() {
        return session.getCreationTime().getTime();
    }

    public byte[] getId() {
        return session.getSessionID().getID();
    }

    public long getLastAccessedTime() {
        return session.getLastConnectionCreationTime().getTime();
    }

    public X509Certificate[] getPeerCertificateChain()
        throws SSLPeerUnverifiedException
        {
            return session.getPeerCertChain();
        }

    public String getPeerHost() {
        return session.getPeerID().toString();
    }

    public SSLSessionContext getSessionContext() {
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

    public void putValue(String name, Object value) {
        if(value instanceof SSLSessionBindingListener) {
            SSLSessionBindingEvent evt = new SSLSessionBindingEvent(this, name);
            ((SSLSessionBindingListener)value).valueBound(evt);
        }
        session.putValue(name, value);
    }

    public void removeValue(String name) {
        Object object = session.removeValue(name);
        if(object instanceof SSLSessionBindingListener) {
            SSLSessionBindingEvent evt = new SSLSessionBindingEvent(this, name);
            ((SSLSessionBindingListener)object).valueUnbound(evt);
        }
    }
}
