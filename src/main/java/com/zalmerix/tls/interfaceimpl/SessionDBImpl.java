package com.zalmerix.tls.interfaceimpl;

import com.zalmerix.tls.SessionDB;
import com.zalmerix.tls.TLSSession;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * SessionDB held in one synchronized table. A byte[] key is kept as the
 * SessionID of the same bytes, so both forms find the same session.
 * A null key finds, stores and removes nothing.
 */
public class SessionDBImpl implements SessionDB {

  private Hashtable sessions = new Hashtable();

  private static Object toKey(Object key) {
    return (key instanceof byte[]) ? new SessionID((byte[])key) : key;
  }

  public void clear() {
    sessions.clear();
  }

  public TLSSession get(byte[] key) {
    return get((Serializable)key);
  }

  public TLSSession get(Serializable key) {
    return (key == null) ? null : (TLSSession)sessions.get(toKey(key));
  }

  public TLSSession getByPeerID(Serializable peerID) {
    synchronized (sessions) {
      Enumeration e = sessions.elements();
      while (e.hasMoreElements()) {
        TLSSession session = (TLSSession)e.nextElement();
        if (peerID != null && peerID.equals(session.getPeerID())) {
          return session;
        }
      }
    }
    return null;
  }

  /**
   * Session ID keys are given as byte[], other keys as they were put.
   */
  public Enumeration getKeys() {
    Vector keys = new Vector();
    synchronized (sessions) {
      Enumeration e = sessions.keys();
      while (e.hasMoreElements()) {
        Object key = e.nextElement();
        keys.addElement((key instanceof SessionID) ? ((SessionID)key).getID() : key);
      }
    }
    return keys.elements();
  }

  public boolean isEmpty() {
    return sessions.isEmpty();
  }

  public Enumeration getSessions() {
    return sessions.elements();
  }

  public TLSSession put(byte[] bKey, TLSSession session) {
    return put((Serializable)bKey, session);
  }

  public TLSSession put(Serializable key, TLSSession session) {
    return (key == null) ? null : (TLSSession)sessions.put(toKey(key), session);
  }

  public TLSSession remove(byte[] bKey) {
    return remove((Serializable)bKey);
  }

  public TLSSession remove(Serializable key) {
    return (key == null) ? null : (TLSSession)sessions.remove(toKey(key));
  }
}
