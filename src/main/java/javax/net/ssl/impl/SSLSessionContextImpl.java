/*
 * Presents the library's session database as a standard SSLSessionContext. Ids are listed from the
 * database keys, and a lookup wraps each session it finds in a new SSLSessionImpl. The cache size
 * and timeout are fixed at 0, and their setters ignore their arguments.
 */
package javax.net.ssl.impl;

import com.zalmerix.tls.SessionDB;
import com.zalmerix.tls.interfaceimpl.TLSSessionImpl;

import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

class SSLSessionContextImpl implements SSLSessionContext {

    private SessionDB db;

    public SSLSessionContextImpl(SessionDB sessionDB) {
        db = sessionDB;
    }

    public java.util.Enumeration getIds() {
        Vector v = new Vector();
        Enumeration ids = db.getKeys();
        while(ids.hasMoreElements()) {
            Object id = ids.nextElement();
            // Only byte-array keys are listed; keys of any other type in the database are skipped.
            if(id instanceof byte[]) {
                v.addElement((byte[])id);
            }
        }
        return v.elements();
    }

    public SSLSession
    getSession(byte[] id) {
        TLSSessionImpl session = (TLSSessionImpl)db.get(id);
        // A missing id gives null rather than an empty wrapper.
        return session == null ? null : new SSLSessionImpl(session);
    }

    // The session DB keeps sessions without time or size limits (0).

    public int getSessionCacheSize() {
        return 0;
    }

    public int getSessionTimeout() {
        return 0;
    }

    public void setSessionCacheSize(int size) {
    }

    public void setSessionTimeout(int seconds) {
    }

}
