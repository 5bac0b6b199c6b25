package com.zalmerix.tls.interfaceimpl;

import com.zalmerix.tls.SessionDB;
import com.zalmerix.tls.TLSSession;
import com.zalmerix.tls.ciphersuite.SecurityParameters;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

import javax.security.cert.X509Certificate;

/**
 * Contains a set of parameters that shared between
 * SSL connections and objects within a single SessionHandler
 * instance.<BR>
 */

public class TLSSessionImpl implements TLSSession {
  /**
   * Fixed when the object is constructed; it is not reset when the session is reused.
   */
  private Date creationTime = new Date();

  // SessionID for non-resumable SSL session
  private SessionID sessionID = new SessionID();

  private Serializable peerID;

  // used to stored the session information in the cache
  private SessionDB sessionDB;

  private SecurityParameters securityParameters = new SecurityParameters();

  private Date lastConnectionCreationTime;
  private X509Certificate[] peerCertChain = null;

  // If this session can be restored.
  private boolean cacheOn = true;

  private boolean client = true;

  // Application specific data that being stored in this session
  private Vector appTags = new Vector();
  private Vector appValues = new Vector();

  /**
   * Constructor creates a empty session object.
   */
  public TLSSessionImpl() {
  }

  /**
   * Constructor
   * @param peerID for resumable session
   * @param sessionDB an SessionDB object
   * @param sessionID a SessionID object for non-resumable session
   */
  public TLSSessionImpl(Serializable peerID, SessionDB sessionDB,
                        SessionID sessionID) {
    this.peerID = peerID;
    this.sessionDB = sessionDB;
    this.sessionID = sessionID;
  }

  /**
   * return cache attribute
   * @return boolean
   */
  public boolean getCacheOn() {
    return cacheOn;
  }

  /**
   *
   * @return String
   */
  public String getCipherSuite() {
    return this.securityParameters.getCipherSuite().getDescription();
  }

  /**
   *
   * @return Date
   */
  public Date getCreationTime() {
    return creationTime;
  }

  /**
   *
   * @return Date
   */
  public Date getLastConnectionCreationTime() {
    return lastConnectionCreationTime;
  }

  /**
   *
   * @return X509Certificate[]
   */
  public X509Certificate[] getPeerCertChain() {
    return peerCertChain;
  }

  public Serializable getPeerID() {
    return peerID;
  }

  /**
   *
   * @return SecurityParameters
   */
  public SecurityParameters getSecurityParameters() {
    return securityParameters;
  }

  /**
   *
   * @return SessionDB object
   */
  public SessionDB getSessionDB() {
    return sessionDB;
  }

  /**
   *
   * @return SessionID object
   */
  public SessionID getSessionID() {
    return sessionID;
  }

  /**
   * Returns the object bound to the named tag.
   * @param tag the name of the object to retrieve.
   * @return the bound object.
   */
  public Object getValue(String tag) {
    // appTags and appValues are parallel, matched by index. Tags are compared with equals, and a
    // tag has at most one binding.
    int index = appTags.indexOf(tag);
    if (index != -1) {
      return appValues.elementAt(index);
    }
    return null;
  }

  /**
   * Returns an array of the names of the objects bound to this session object.
   * @return array of bound object names.
   */
  public String[] getValueNames() {
    String[] result = new String[appTags.size()];

    appTags.copyInto(result);

    return result;
  }

  /**
   * Remove the session information from cache.
   */
  public void invalidate() {
    // Both keys are removed because clients cache under peerID and servers under sessionID.
    sessionDB.remove(peerID);
    sessionDB.remove(sessionID);
  }

  public boolean isResumable() {
    // True if either key has any entry; the entry found is not compared with this object.
    if ( (sessionDB.get(peerID) == null) && (sessionDB.get(sessionID) == null)) {
      return false;
    }
    return true;
  }

  /**
   * Places this session in the session cache, keyed by peer ID on the
   * client side and by session ID on the server side.
   * @param client boolean indicate this is for client or server side
   */
  public void makeResumable(boolean client) {
    // With caching off nothing is stored, but entries already in the cache stay.
    if (!cacheOn) {
      return;
    }

    if (client) {
      sessionDB.put(peerID, this);
    }
    else {
      sessionDB.put(sessionID, this);
    }
  }

  /**
   * Binds an object into this session.
   * @param tag the name to which the object is bound.
   * @param value the object to be bound.
   */
  public void putValue(String tag, Object value) {
    // A new value for a bound tag replaces the old binding.
    removeValue(tag);
    appTags.addElement(tag);
    appValues.addElement(value);
  }

  /**
   * Removes the object bound to the named tag.
   * @param tag the name of the object to remove.
   * @return value the object to be removed.
   */
  public Object removeValue(String tag) {

    Object removed = null;
    int index = appTags.indexOf(tag);

    if (index != -1) {
      removed = appValues.elementAt(index);
      // Both vectors lose the same index so tags and values stay aligned.
      appTags.removeElementAt(index);
      appValues.removeElementAt(index);
    }
    return removed;
  }

  /**
   * If this is true, the SessionHandler will try to restore
   * session info. It is for session that resumed by client
   * - enableSessionCreation. (Java)
   * @param cacheOn boolean
   */
  public void setCacheOn(boolean cacheOn) {
    this.cacheOn = cacheOn;
  }

  public void setLastConnectionCreationTime(Date lastConnectionCreationTime) {
    this.lastConnectionCreationTime = lastConnectionCreationTime;
  }

  public void setPeerCertChain(X509Certificate[] peerCertChain) {
    this.peerCertChain = peerCertChain;
  }

  /**
   *
   * @param securityParameters SecurityParameters
   */
  public void setSecurityParameters(SecurityParameters
                                    securityParameters) {
    this.securityParameters = securityParameters;
  }

  /**
   *
   * @param sessionID SessionID object
   */
  public void setSessionID(SessionID sessionID) {
    this.sessionID = sessionID;
  }
}
