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
            if(id instanceof byte[]) {
                v.addElement((byte[])id);
            }
        }
        return v.elements();
    }

    public SSLSession
    getSession(byte[] id) {
        return new SSLSessionImpl((TLSSessionImpl)db.get(id));
    }

}
