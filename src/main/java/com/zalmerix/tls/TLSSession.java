/*
 * Contract for a negotiated session: its cipher suite, creation and last-connection times, peer
 * certificate chain and peer ID, invalidation and a resumability flag, and a store of named
 * values.
 */
package com.zalmerix.tls;

import java.io.Serializable;
import java.util.Date;

import javax.security.cert.X509Certificate;

public interface TLSSession extends java.io.Serializable {
    /**
     * Eight public string constants follow, each a short distinct tag that callers can compare by
     * value.
     */
    public static final String TLS10 = "TLS1";
    
    public static final String ANY = "ANY";
    
    public static final String SSL30 = "SSL3";
    
    public static final String SSL20 = "SSL2";
    
    public static final String TLS10_WITH_SSL20_HELLO = "TLS1/2HI";
    
    public static final String SSL30_WITH_SSL20_HELLO = "SSL3/2HI";
    
    public static final String TLS10_ONLY = "TLS1-ONLY";
    
    public static final String SSL30_ONLY = "SSL3-ONLY";
    
    public String getCipherSuite();
    public Date getCreationTime();
    public Date getLastConnectionCreationTime();
    public X509Certificate[] getPeerCertChain();
    public Serializable getPeerID();
    public Object getValue(String name);
    public String[] getValueNames();
    public void invalidate();
    public boolean isResumable();
    public void putValue(String name, Object value);
    public Object removeValue(String name);
}
