package com.zalmerix.tls.interfaceimpl;

import com.zalmerix.security.cert.internal.x509.ServerGatedCryptoCert;
import com.zalmerix.tls.CertificateSupport;
import com.zalmerix.tls.SessionDB;
import com.zalmerix.tls.TLSConnection;
import com.zalmerix.tls.TLSSession;
import com.zalmerix.tls.TLSSystem;
import com.zalmerix.tls.ciphersuite.CipherSuite;
import com.zalmerix.tls.ciphersuite.CipherSuiteSupport;
import com.zalmerix.tls.ciphersuite.CryptoNames;
import com.zalmerix.tls.event.AlertEvent;
import com.zalmerix.tls.event.HandshakeCompletedEvent;
import com.zalmerix.tls.event.HandshakeCompletedListener;
import com.zalmerix.tls.provider.interfaces.RSAPublicKey;
import com.zalmerix.tls.record.ReadHandler;
import com.zalmerix.tls.record.WriteHandler;
import com.zalmerix.tls.record.alert.Alert;
import com.zalmerix.tls.record.alert.AlertHandler;
import com.zalmerix.tls.record.handshake.HandshakeHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Vector;

import javax.security.cert.X509Certificate;

/**
 * TLSConnection object
 */
public class TLSConnectionImpl implements TLSConnection {
  /**
   * HandshakeHandler
   */
  private HandshakeHandler handshakeHandler;

  /**
   * Boolean to indicate if the handshake connection is complete
   */
  private boolean handshakeComplete = false;

  /**
   * Set only by startHandshake; completeHandshake checks it so the handshake is not started a
   * second time.
   */
  private boolean handshakeStarted = false;

  /**
   * Boolean to indicate if client is the client side SSL connection.
   */
  private boolean client;

  /**
   * Boolean to indicate if the client will request client authentication
   */
  private boolean needClientAuth = false;

  /**
   * Boolean to indicate if the connection is closed
   */
  private boolean closed = false;

  /**
   * boolean indicating whether session is being cached
   */
  private boolean enableSessionCreation = true;

  /**
   * TLSSessionImpl object that contains information about the TLSConnection.
   * This object can be transferred from one TLSConnection object to another.
   * Multiple TLSConnection objects can have the same TLSSessionImpl object.
   */
  private TLSSessionImpl session;

  /**
   * WriteHandler object
   */
  private WriteHandler writeHandler;

  /**
   * ReadHandler object
   */
  private ReadHandler readHandler;

  /**
   * Flag to indicate if waiting for Alert.CLOSE_NOTIFY or not
   */
  private boolean waitForCloseNotify = true;

  /**
   * AlertHandler
   */
  private AlertHandler alertHandler;

  /**
   * ProtocolVersion
   */
  private ProtocolVersion protocolVersion;

  /**
   * SessionDB for this connection
   */
  private SessionDB sessionDB;

  /**
   * PeerID unique identification of the peer for resumable session
   */
  private Serializable peerID;

  /**
   * enabled CipherSuites by vector
   */
  private Vector enabledCipherSuites;

  /**
   * enabled authenticated CipherSuites by vector
   */
  private Vector authenticatedCipherSuites;

  /**
   * CertificateSupport object that encapsulates all of the
   * certifcate and private key information for all key types.
   */
  private CertificateSupport certificateSupport;

  /**
   * handshake completed event listeneres
   */
  private Vector handshakeCompletedListeners = new Vector();

  /**
   * AlertEvent fired listeners
   */
  private Vector alertSentListeners = new Vector();

  /**
   * AlertEvent received listeners
   */
  private Vector alertReceivedListeners = new Vector();
  /**
   * When true, setEnabledCipherSuites rejects non-exportable suites, and
   * resetAuthenticatedCipherSuiteSupport keeps them only when the RSA certificate is server gated.
   */
  private boolean exportLimited = false;

  /**
   * Constructor
   * @param is InputStream object
   * @param os OutputStream object
   * @param peerID Serializable object identify the peer
   * @param sessionDB SessionDB object
   * @param protocolVersion ProtocolVersion object
   * @param enabledCipherSuites a Vector of CipherSuite objects
   * @param authenticatedCipherSuites a Vector of CipherSuite objects
   * @param certificateSupport CertificateSupport object
   * @param client boolean to indicate if client SSL connection
   */
  public TLSConnectionImpl(InputStream is, OutputStream os, Serializable peerID,
                           SessionDB sessionDB, ProtocolVersion protocolVersion,
                           Vector enabledCipherSuites, Vector authenticatedCipherSuites,
                           CertificateSupport certificateSupport, boolean client,
                           boolean exportLimited) {
    this.protocolVersion = protocolVersion;
    this.sessionDB = sessionDB;
    this.enabledCipherSuites = enabledCipherSuites;
    this.authenticatedCipherSuites = authenticatedCipherSuites;
    this.certificateSupport = certificateSupport;
    this.peerID = peerID;
    this.client = client;
    this.exportLimited = exportLimited;

    alertHandler = new AlertHandler(this);
    handshakeHandler = new HandshakeHandler(this, certificateSupport);
    writeHandler = new WriteHandler(this, os);
    readHandler = new ReadHandler(this, is);

    // The session is assigned only in setClient, so it must run last: it calls
    // handshakeHandler.resetState(), which needs the handlers created above.
    setClient(client);
  }

  /**
   * Adds the specified listener to receive "handshake completed" events
   * from this TLSConnection.
   * @see com.zalmerix.tls.event.HandshakeCompletedEvent
   * @param listener HandshakeCompletedListener
   */
  public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
    handshakeCompletedListeners.addElement(listener);
  }

  /**
   * Closes the connection.
   * <p>
   * The close() method will cause the close_notify alert be sent to peer.
   */
  public void close() throws IOException {
    // close_notify goes out only on the first close; later calls do not send it again.
    if (!closed) // only send close_notify if not closed yet
    {
      closeWriteHandler();
    }

    // While waiting for the peer's close_notify, the read side stays open so that alert can still
    // be read.
    if (!waitForCloseNotify) // should not wait for close notify
    {
      closeReadHandler();
    }
    closed = true;
  }

  public void closeReadHandler() {
    readHandler.close();
  }

  /**
   *
   * @throws IOException
   */
  public void closeWriteHandler() throws IOException {
    // warning level (1) close_notify (0) alert, sent after pending application data
    Alert alert = new Alert(Alert.WARNING, 0);
    // Flushing first makes pending application data reach the peer before close_notify.
    writeHandler.flush(); // send any application data
    writeHandler.write(alert);
    writeHandler.close();
  }

  /**
   * Completes handshake. It will continue reading and writing data until the
   * handshake is done.
   * @throws IOException
   */
  public void completeHandshake() throws IOException {

    // If the handshake was already started, only the reading step runs, so calling this twice does
    // not restart it.
    if (!handshakeStarted) {
      startHandshake();
    }

    readHandler.readUntilHandshakeComplete();
  }


  /**
   * Close the Read and Write Handler
   * invalidate the Session
   */
  public void drop() {
    // Invalidating removes the session from the cache under both keys, so a dropped connection's
    // session cannot be resumed.
    writeHandler.close();
    readHandler.close();
    session.invalidate();
    closed = true;
  }

  /**
   * Method that used to notify a received alert was triggered.
   */
  public AlertEvent fireAlertReceived(Alert alert) throws IOException {
    // severity 2 is fatal
    AlertEvent event = new AlertEvent(this, alert.getSeverity() ==
                                      Alert.FATAL, alert.getAlertType());

    // A fatal alert tears the connection down and surfaces as an IOException; any other alert is
    // returned to the caller.
    if (event.isFatal()) {
      drop();
      throw new IOException(event.toString());
    }
    return event;

  }

  /**
   * Method that used to notify a send alert was triggered.
   */
  public AlertEvent fireAlertSent(Alert alert) throws IOException {
    // The alert is written before its event is checked, so the peer receives it even when the
    // connection is then dropped.
    writeHandler.write(alert);

    AlertEvent event = new AlertEvent(this, alert.getSeverity() == Alert.FATAL,
                                      alert.getAlertType());

    if (!event.isIgnored()) {
      drop();
      throw new IOException(event.toString());
    }
    return event;

  }


  /**
   *
   * @return AlertHandler object
   */
  public AlertHandler getAlertHandler() {
    return alertHandler;
  }

  /**
   * Return boolean indicating whether session is being cached
   */
  public boolean getEnableSessionCreation() {
    // The flag lives on the current session, so replacing the session through setClient or
    // setSessionImpl brings in that session's flag.
    return session.getCacheOn();
  }

  /**
   * Returns the names of the cipher suites which could be
   * enabled for use on an SSL connection.  Normally, only
   * a subset of these will actually be enabled for use.
   * @return String[] array of cipher suite names.
   */
  public String[] getEnabledCipherSuiteNames() {
    Vector v = null;
    // A client that does not require client authentication uses the full enabled list. A server,
    // or a client with needClientAuth set, uses the list filtered by local certificates.
    if (client && !needClientAuth) {
      v = enabledCipherSuites;
    }
    else {
      v = authenticatedCipherSuites;
    }

    // Names come out in vector order, one per suite; an empty list gives an empty array.
    String[] sa = new String[v.size()];
    Enumeration suites = v.elements();
    int i = 0;
    while (suites.hasMoreElements()) {
      CipherSuite cs = (CipherSuite)suites.nextElement();
      sa[i++] = cs.getDescription();
    }

    return sa;
  }

  /**
   * Returns the field itself rather than a copy, so changes made through it alter this
   * connection's suites.
   */
  public Vector getEnabledCipherSuites() {
    if (client && !needClientAuth) {
      return enabledCipherSuites;
    }
    else {
      return authenticatedCipherSuites;
    }
  }

  public HandshakeHandler getHandshakeHandler() {
    return handshakeHandler;
  }

  /**
   *
   * @return InputStream object
   */
  public InputStream getInputStream() {
    return readHandler;
  }

  /**
   * Gets the client authentication mode for this connection.
   * @return boolean
   */
  public boolean getNeedClientAuth() {
    return needClientAuth;
  }

  /**
   *
   * @return OutputStream object
   */
  public OutputStream getOutputStream() {
    return writeHandler;
  }

  /**
   * Retrieve the protocol version used
   * @return ProtocolVersion object
   */
  public ProtocolVersion getProtocolVersion() {
    return protocolVersion;
  }

  public ReadHandler getReadHandler() {
    return readHandler;
  }

  /**
   * @return TLSSession object
   */
  public TLSSession getSession() {
    return session;
  }

  /**
   * @return SessionDB object
   */
  public SessionDB getSessionDB() {
    return sessionDB;
  }

  public TLSSessionImpl getSessionImpl() {
    return session;
  }

  /**
   * Return WriteHandler object
   * @return WriteHandler object
   */
  public WriteHandler getWriteHandler() {
    return writeHandler;
  }

  /**
   *
   * @return boolean
   */
  public boolean isClient() {
    return client;
  }

  /**
   * Return boolean to indicate if the connection is closed
   * @return boolean
   */
  public boolean isClosed() {
    return closed;
  }

  /**
   *
   * @return boolean
   */
  public boolean isHandshakeComplete() {
    return handshakeComplete;
  }

  /**
   *
   * @return boolean
   */
  public boolean isWaitForCloseNotify() {
    return waitForCloseNotify;
  }

  /**
   *
   * @param listener HandshakeCompletedListener
   */
  public void removeHandshakeCompletedListener(HandshakeCompletedListener
                                               listener) {
    handshakeCompletedListeners.removeElement(listener);
  }

  /**
   * Resets the AuthenticatedCipherSuiteSupport Vector
   * of enabled and authenticated Cipher Suites.
   */
  private void resetAuthenticatedCipherSuiteSupport() {
    // Rebuilt from scratch on each call in enabledCipherSuites order, so the result is always a
    // filtered subset of the enabled list.
    authenticatedCipherSuites.removeAllElements();
    X509Certificate[] certificateRSA = null;
    boolean hasRSA = false;
    boolean hasDSA = false;
    boolean hasECDSA = false;
    boolean isSGC = false;

    // A chain counts as present only when getAuthChain returns non-null for index 0.
    certificateRSA = certificateSupport.getAuthChain("RSA", 0);
    if (certificateRSA != null) {
      hasRSA = true;
    }

    if (certificateSupport.getAuthChain("DSA", 0) != null) {
      hasDSA = true;
    }

    if (certificateSupport.getAuthChain("ECDSA", 0) != null) {
      hasECDSA = true;
    }

    // A non-zero SGC type lets RSA-based suites of types 6, 7 and 8 pass even under export limits.
    if (hasRSA) {
      ServerGatedCryptoCert sgc = new ServerGatedCryptoCert(certificateRSA);

      // type 0 means the certificate is not a server gated crypto certificate
      isSGC = sgc.getSGCCertificateType() != 0;
    }

    // Each suite is kept only when a local chain of the matching key type exists and its export
    // rule passes. The export rule is: exportable, or not export limited, or SGC for the RSA
    // types.
    for (int i = 0; i < enabledCipherSuites.size(); i++) {
      CipherSuite cs = (CipherSuite)enabledCipherSuites.elementAt(i);

      int kaType = cs.getKeyAgreementAlgorithm();
      if (kaType == CryptoNames.DHE_DSS) {
        if (hasDSA) {
          if (cs.isExportable() || !this.exportLimited) {
            authenticatedCipherSuites.addElement(cs);
          }
        }
      }
      else if (kaType == CryptoNames.DHE_DSS_EXPORT1024) {
        if (hasDSA) {
          if (cs.isExportable() || !this.exportLimited) {
            authenticatedCipherSuites.addElement(cs);
          }
        }
      }
      else if (kaType == CryptoNames.DHE_DSS_EXPORT) {
        if (hasDSA) {
          if (cs.isExportable() || !this.exportLimited) {
            authenticatedCipherSuites.addElement(cs);
          }
        }
      }
      else if (kaType == CryptoNames.ECDH_ECDSA) {
        if (hasECDSA) {
          if (cs.isExportable() || !this.exportLimited) {
            authenticatedCipherSuites.addElement(cs);
          }
        }
      }
      else if (kaType == CryptoNames.DH_anon) {
        // DH_anon needs no local certificate, only the export check.
        if (cs.isExportable() || !this.exportLimited) {
          authenticatedCipherSuites.addElement(cs);
        }
      }
      else if (kaType == CryptoNames.RSA_KEY_AGREEMENT) {
        if (hasRSA) {
          if (cs.isExportable() || !this.exportLimited || isSGC) {
            authenticatedCipherSuites.addElement(cs);
          }
        }
      }
      else if (kaType == CryptoNames.RSA_EXPORT_KEY_AGREEMENT) {
        if (hasRSA) {
          // Element 0 of the RSA chain supplies the key whose modulus is measured; a key that is
          // not an RSAPublicKey fails this cast.
          RSAPublicKey key = (RSAPublicKey)certificateSupport.getAuthChain(
              "RSA", 0)[0].getPublicKey();
          int modSize = key.getModulus().bitLength();

          // Passes when a 512-bit export key exists or the certificate modulus is at most 512
          // bits. For example, a 1024-bit modulus is rejected here unless that export key exists.
          if (certificateSupport.getRSAExportKey(512) != null ||
              modSize <= 512) {
            if (cs.isExportable() || !this.exportLimited || isSGC) {
              authenticatedCipherSuites.addElement(cs);
            }
          }
        }
      }
      else if (kaType == CryptoNames.RSA_EXPORT1024_KEY_AGREEMENT) {
        if (hasRSA) {
          RSAPublicKey key = (RSAPublicKey)certificateSupport.getAuthChain(
              "RSA", 0)[0].getPublicKey();
          int modSize = key.getModulus().bitLength();

          // without a separate export key, the certificate modulus
          // must not exceed the export key size.

          if (certificateSupport.getRSAExportKey(1024) != null ||
              modSize <= 1024) {
            if (cs.isExportable() || !this.exportLimited || isSGC) {
              authenticatedCipherSuites.addElement(cs);
            }
          }
        }
      }
    }
  }

  /**
   * This attribute serves two purposes.
   * First, if a connection is in fact "being started" client side, it
   * indicates if it will attempt to enable SSL session participation or not.
   * Additionally, when client mode is set to true, it also determines
   * the context of the need to authenticate server or client in
   * some cases, i.e. if calling getEnabledCipherSuites(),
   * getEnabledCipherSuiteNames().
   * @param client boolean true/false
   */
  public void setClient(boolean client) {
    // Replaces any earlier session, so its cache flag and bound values do not carry over.
    this.client = client;
    if (client) {
      // restore session from SessionDB using peerID
      session = (TLSSessionImpl)sessionDB.get(peerID);
      // A client with no cached entry for peerID starts with a new session that uses the default
      // SessionID.
      if (session == null) {
        session = new TLSSessionImpl(peerID, sessionDB, new SessionID());
      }
    }
    else {
      // A server always starts a new session whose SessionID is drawn from the system random
      // generator.
      session = new TLSSessionImpl(peerID,
                                   sessionDB,
                                   new SessionID(TLSSystem.
          getRandomNumberGenerator()));
    }
    handshakeHandler.resetState(); // reset state after session retored
  }

  /**
   * Sets the client authentication mode for this connection.
   * @param need boolean
   */
  public void setNeedClientAuth(boolean need) {
    needClientAuth = need;
  }

  /**
   *
   * @param enable boolean
   */
  public void setEnableSessionCreation(boolean enable) {
    session.setCacheOn(enable);
  }

  /**
   * Sets the enabled cipher suites for TLS handshake.
   * @param suites String[]
   * @return String[]
   */
  public String[] setEnabledCipherSuites(String[] suites) throws
      IllegalArgumentException {

    // All names are resolved into a temporary vector first, so an unknown or export-restricted
    // name throws without changing the current suites.
    Vector v = new Vector();
    int index = 0;
    try {
      // index is declared outside the loop so the catch block can name the suite that failed. A
      // null array throws NullPointerException, and duplicate names are kept.
      for (; index < suites.length; index++) {
        CipherSuite cs = CipherSuiteSupport.getCipherSuite(suites[index]);
        if (this.exportLimited && !cs.isExportable()) {
          throw new IllegalArgumentException(
              "Export Restriction on suite: " + suites[index]);
        }
        v.addElement(cs);
      }
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalArgumentException(suites[index] + " Unsupported.");
    }

    // The vector given to the constructor is updated in place rather than replaced, so any other
    // holder of it sees the new list.
    enabledCipherSuites.removeAllElements();
    for (int i = 0; i < v.size(); i++) {
      enabledCipherSuites.addElement(v.elementAt(i));
    }

    // The authenticated list is derived from the enabled list and must be rebuilt after every
    // change to it.
    resetAuthenticatedCipherSuiteSupport();

    // The returned names follow the client/needClientAuth selection and may be fewer than
    // requested once certificate and export filtering apply.
    return getEnabledCipherSuiteNames();
  }

  public void setHandshakeComplete(boolean b) {
    handshakeComplete = b;
    // Listeners run synchronously in registration order, and only on completion; an exception from
    // one stops the rest.
    if (b) {
      HandshakeCompletedEvent event = new HandshakeCompletedEvent(this);
      for (int i = 0; i < handshakeCompletedListeners.size(); i++) {
        ( (HandshakeCompletedListener)handshakeCompletedListeners.elementAt(i)).
            handshakeCompleted(event);
      }
    }
  }

  /**
   * set ProtocolVersion object
   * @param protocolVersion ProtocolVersion object
   */
  public void setProtocolVersion(ProtocolVersion protocolVersion) {
    this.protocolVersion = protocolVersion;
  }

  /**
   *
   * @param session TLSSessionImpl object
   */
  public void setSessionImpl(TLSSessionImpl session) {
    this.session = session;
  }

  /**
   * @param waitForCloseNotify boolean
   */
  public void setWaitForCloseNotify(boolean waitForCloseNotify) {
    this.waitForCloseNotify = waitForCloseNotify;
  }

  /**
   * Starts the TLS handshake.
   */
  public void startHandshake() throws IOException {

    // The flag is set before the call, so completeHandshake will not start again even if this call
    // throws.
    handshakeStarted = true;
    handshakeHandler.startHandshake();
  }

}
