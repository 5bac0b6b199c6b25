/*
 * Contract for a serializable store of TLSSession objects, keyed by byte arrays or serializable
 * keys, with lookup by peer ID, removal, and enumeration of keys and sessions.
 */
package com.zalmerix.tls;

import java.io.Serializable;
import java.util.Enumeration;

public interface SessionDB extends Serializable {
    public abstract void clear();   
    public abstract TLSSession get(byte [] key);
    public abstract TLSSession get(Serializable key);
    public abstract TLSSession getByPeerID(Serializable peerID);
    public abstract Enumeration getKeys();
    public abstract boolean isEmpty();
    public abstract Enumeration getSessions();
    public abstract TLSSession put(byte [] bKey, TLSSession session);
    public abstract TLSSession put(Serializable key, TLSSession session);
    public abstract TLSSession remove(byte [] bKey);
    public abstract TLSSession remove(Serializable key);

}
