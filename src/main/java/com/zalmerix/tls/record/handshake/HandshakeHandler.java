package com.zalmerix.tls.record.handshake;

import com.zalmerix.tls.CertificateSupport;
import com.zalmerix.tls.SessionDB;
import com.zalmerix.tls.ciphersuite.CipherSuite;
import com.zalmerix.tls.ciphersuite.CipherSuiteSupport;
import com.zalmerix.tls.ciphersuite.CryptoNames;
import com.zalmerix.tls.ciphersuite.SecurityParameters;
import com.zalmerix.tls.interfaceimpl.ProtocolVersion;
import com.zalmerix.tls.interfaceimpl.ProtocolVersions;
import com.zalmerix.tls.interfaceimpl.SessionID;
import com.zalmerix.tls.interfaceimpl.TLSConnectionImpl;
import com.zalmerix.tls.interfaceimpl.TLSSessionImpl;
import com.zalmerix.tls.provider.CryptoLabels;
import com.zalmerix.tls.provider.MessageDigest;
import com.zalmerix.tls.record.CryptoRecordState;
import com.zalmerix.tls.record.MessageChangeCipherSpec;
import com.zalmerix.tls.record.alert.Alert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.util.Date;
import java.util.Vector;

import javax.security.cert.X509Certificate;

/**
 * The handshake engine of a connection. It parses the handshake messages
 * read by the ReadHandler and hands them to the current HandshakeState,
 * keeps the handshake messages for the Finished and CertificateVerify
 * hashes, holds the values negotiated so far and computes the secrets.
 */
public class HandshakeHandler implements CryptoNames, CryptoLabels, ProtocolVersions {

  private TLSConnectionImpl connection;
  private CertificateSupport certificateSupport;
  private HandshakeState state;

  // handshake messages sent and received since the last ClientHello
  private ByteArrayOutputStream messages = new ByteArrayOutputStream();
  // the start of a handshake message whose rest is in a later record
  private byte[] fragment = new byte[0];

  private byte[] clientRandom;
  private byte[] serverRandom;
  private byte[] premasterSecret;
  private byte[] masterSecret;
  private SecurityParameters securityParameters;

  private CipherSuite pendingCipherSuite;
  private ProtocolVersion pendingProtocolVersion;
  private ProtocolVersion helloProtocol;
  private TLSSessionImpl pendingSession;
  private SessionID pendingSessionID;

  private X509Certificate[] clientCertChain;
  private byte[] clientCertSignatureTypes;
  private Principal[] clientCertDistinguishedNames;

  // [0]: SGC step-up needed, [1]: step-up handshake running
  private boolean[] sgcFlags = new boolean[2];

  /**
   * The read and write handlers of the connection do not exist yet; they
   * are fetched from the connection when needed.
   */
  public HandshakeHandler(TLSConnectionImpl connection,
                          CertificateSupport certificateSupport) {
    this.connection = connection;
    this.certificateSupport = certificateSupport;
  }

  /**
   * Returns to the state before any handshake, with the connection's
   * session and protocol version.
   */
  public void resetState() {
    if (connection.isClient()) {
      state = new ClientStateNoHandshake(this);
    }
    else {
      state = new ServerStateNoHandshake(this);
    }
    pendingSession = connection.getSessionImpl();
    pendingSessionID = pendingSession.getSessionID();
    pendingProtocolVersion = connection.getProtocolVersion();
    helloProtocol = pendingProtocolVersion;
    sgcFlags = new boolean[2];
    clearHandshake();
  }

  /**
   * Prepares the SGC step-up handshake: a full handshake that does not
   * ask for another step-up.
   */
  void resetHandshakeParams() {
    clearHandshake();
    pendingSessionID = new SessionID();
    sgcFlags[1] = true;
  }

  private void clearHandshake() {
    messages.reset();
    fragment = new byte[0];
    clientRandom = null;
    serverRandom = null;
    premasterSecret = null;
    masterSecret = null;
    securityParameters = null;
    clientCertChain = null;
    clientCertSignatureTypes = null;
    clientCertDistinguishedNames = null;
  }

  /**
   * A client sends its ClientHello; a server that has completed a
   * handshake asks the client for a new one.
   */
  public void startHandshake() throws IOException {
    if (isClient()) {
      handle(new MessageHelloRequest());
    }
    else if (connection.isHandshakeComplete()) {
      write(new MessageHelloRequest());
    }
  }

  private void handle(HandshakeMessage message) throws IOException {
    try {
      state.handle(message);
    }
    catch (GeneralSecurityException e) {
      fireAlert();
    }
  }

  /**
   * Handles the handshake messages of one record; a message may be split
   * over several records.
   */
  public void handleHandshakeMessages(byte[] data, int len) throws IOException {
    byte[] buf = new byte[fragment.length + len];
    System.arraycopy(fragment, 0, buf, 0, fragment.length);
    System.arraycopy(data, 0, buf, fragment.length, len);
    fragment = new byte[0];

    int off = 0;
    while (buf.length - off >= 4) {
      int length = ((buf[off + 1] & 0xff) << 16) |
                   ((buf[off + 2] & 0xff) << 8) | (buf[off + 3] & 0xff);
      if (buf.length - off - 4 < length) {
        break;
      }
      off += 4 + length;
      handleMessage(buf, off - 4 - length, length);
    }
    fragment = new byte[buf.length - off];
    System.arraycopy(buf, off, fragment, 0, fragment.length);
  }

  private void handleMessage(byte[] buf, int off, int length) throws IOException {
    int type = buf[off] & 0xff;
    ByteArrayInputStream in = new ByteArrayInputStream(buf, off + 4, length);
    int keyAgreement = (pendingCipherSuite == null) ? 0 :
      pendingCipherSuite.getKeyAgreementAlgorithm();
    HandshakeMessage message = null;

    switch (type) {
      case 0:
        message = new MessageHelloRequest();
        break;
      case 1:
        message = new MessageClientHello(in);
        messages.reset();
        break;
      case 2:
        message = new MessageServerHello(in);
        break;
      case 11:
        message = new MessageCertificate(in);
        break;
      case 12:
        if (keyAgreement >= DH_anon && keyAgreement <= DHE_DSS_EXPORT1024) {
          message = new MessageServerKeyExchangeDH(in);
        }
        else if (keyAgreement == RSA_EXPORT_KEY_AGREEMENT || keyAgreement == RSA_EXPORT1024_KEY_AGREEMENT) {
          message = new MessageServerKeyExchangeRSA(in);
        }
        break;
      case 13:
        message = new MessageCertificateRequest(in);
        break;
      case 14:
        message = new MessageServerHelloDone();
        break;
      case 15:
        message = new MessageCertificateVerify(in);
        break;
      case 16:
        if (keyAgreement >= DH_anon && keyAgreement <= DHE_DSS_EXPORT1024) {
          message = new MessageClientKeyExchangeDH(in);
        }
        else if (keyAgreement == ECDH_ECDSA) {
          message = new MessageClientKeyExchangeECDH(in);
        }
        else if (keyAgreement >= RSA_KEY_AGREEMENT && keyAgreement <= RSA_EXPORT1024_KEY_AGREEMENT) {
          message = new MessageClientKeyExchangeRSA(in, pendingProtocolVersion);
        }
        break;
      case 20:
        message = new MessageFinished(in, pendingProtocolVersion);
        // the peer's Finished covers the messages before it
        if (!MessageDigest.isEqual(((MessageFinished)message).getVerifyData(),
                                   getVerifyData(!isClient()))) {
          // SSL 3.0 has no decrypt_error
          fireAlert(Alert.FATAL, pendingProtocolVersion.equals(SSL30) ? 40 : 51);
        }
        break;
    }

    if (message == null) {
      // unexpected_message
      fireAlert(Alert.FATAL, 10);
      return;
    }
    if (type != 0) {
      messages.write(buf, off, 4 + length);
    }
    handle(message);
  }

  /**
   * Handles an SSLv2 ClientHello; data is the record body from its
   * message type byte.
   */
  public void handleVersion2HandshakeMessages(byte[] data) throws IOException {
    messages.reset();
    messages.write(data, 0, data.length);
    handle(new MessageClientHelloVersion2(
             new ByteArrayInputStream(data, 1, data.length - 1),
             connection.getEnabledCipherSuites()));
  }

  /**
   * Sends the message and adds it to the handshake messages.
   */
  void write(HandshakeMessage message) throws IOException {
    byte[] bytes = message.toByteArray();

    if (message.getHandshakeType() == 1) {
      messages.reset();
    }
    if (message.getHandshakeType() != 0) {
      messages.write(bytes, 0, bytes.length);
    }
    connection.getWriteHandler().write(message);
  }

  void setState(HandshakeState state) {
    this.state = state;
  }

  void fireAlert(int severity, int type) throws IOException {
    fireAlert(new Alert(severity, type));
  }

  void fireAlert(Alert alert) throws IOException {
    connection.fireAlertSent(alert);
  }

  /**
   * Fatal handshake_failure.
   */
  void fireAlert() throws IOException {
    fireAlert(Alert.FATAL, 40);
  }

  /**
   * Sends ChangeCipherSpec and writes with the pending keys from then on.
   */
  void changeCipherSpec() throws IOException {
    connection.setProtocolVersion(pendingProtocolVersion);
    connection.getWriteHandler().write(new MessageChangeCipherSpec());
    try {
      connection.getWriteHandler().setCryptoRecordState(
        new CryptoRecordState(securityParameters.createWriteCipher(),
                              securityParameters.createWriteMac()));
    }
    catch (NoSuchAlgorithmException e) {
      fireAlert();
    }
  }

  /**
   * The peer's ChangeCipherSpec: reads with the pending keys from then on.
   */
  public void handleChangeCipherSpec() throws IOException {
    if (securityParameters == null) {
      // unexpected_message
      fireAlert(Alert.FATAL, 10);
    }
    connection.setProtocolVersion(pendingProtocolVersion);
    try {
      connection.getReadHandler().setCryptoRecordState(
        new CryptoRecordState(securityParameters.createReadCipher(),
                              securityParameters.createReadMac()));
    }
    catch (NoSuchAlgorithmException e) {
      fireAlert();
    }
  }

  /**
   * Makes the pending session the connection's session.
   */
  void completeHandshake() throws IOException {
    pendingSession.setSecurityParameters(securityParameters);
    pendingSession.setSessionID(pendingSessionID);
    pendingSession.setCacheOn(connection.getEnableSessionCreation());
    pendingSession.setLastConnectionCreationTime(new Date());
    connection.setSessionImpl(pendingSession);
    if (!pendingSessionID.isEmpty()) {
      pendingSession.makeResumable(isClient());
    }
    connection.setProtocolVersion(pendingProtocolVersion);
    connection.setHandshakeComplete(true);
  }

  void generateMasterSecret() throws NoSuchAlgorithmException {
    if (pendingProtocolVersion.equals(SSL30)) {
      // MD5(pre + SHA("A" + pre + CR + SR)) + ... "BB" ... "CCC"
      masterSecret = SecurityParameters.SSL3_PRF(premasterSecret, clientRandom,
                                                 serverRandom, 48);
    }
    else {
      masterSecret = SecurityParameters.TLS_PRF(premasterSecret, MASTER_SECRET,
                                                clientRandom, serverRandom, 48);
    }
  }

  /**
   * Derives the pending keys; each side writes with its own keys and reads
   * with the peer's.
   */
  void generateSecurityParameters() throws NoSuchAlgorithmException {
    securityParameters = new SecurityParameters(pendingCipherSuite, masterSecret,
                                                clientRandom, serverRandom,
                                                pendingProtocolVersion, !isClient());
  }

  /**
   * The verify data of a Finished message over the handshake messages so
   * far.
   * @param clientSender true for the client's Finished
   */
  byte[] getVerifyData(boolean clientSender) throws IOException {
    try {
      if (pendingProtocolVersion.equals(SSL30)) {
        byte[] sender = clientSender ? SSL3_CLIENT_SENDER : SSL3_SERVER_SENDER;
        byte[] md5 = ssl3Hash(MD5, sender, SSL3_IPAD_MD5, SSL3_OPAD_MD5);
        byte[] sha = ssl3Hash(SHA, sender, SSL3_IPAD_SHA, SSL3_OPAD_SHA);
        byte[] data = new byte[md5.length + sha.length];

        System.arraycopy(md5, 0, data, 0, md5.length);
        System.arraycopy(sha, 0, data, md5.length, sha.length);
        return data;
      }
      return SecurityParameters.TLS_PRF(masterSecret,
                                        clientSender ? CLIENT_FINISHED : SERVER_FINISHED,
                                        getMD5Digest(), getSHA1Digest(), 12);
    }
    catch (NoSuchAlgorithmException e) {
      fireAlert();
      return null;
    }
  }

  /**
   * hash(master + pad2 + hash(messages + sender + master + pad1))
   */
  private byte[] ssl3Hash(String algorithm, byte[] sender, byte[] pad1, byte[] pad2)
    throws NoSuchAlgorithmException
  {
    MessageDigest md = MessageDigest.getInstance(algorithm);

    md.update(messages.toByteArray());
    md.update(sender);
    md.update(masterSecret);
    md.update(pad1);
    byte[] inner = md.digest();
    md.update(masterSecret);
    md.update(pad2);
    return md.digest(inner);
  }

  /**
   * MD5 of the handshake messages so far; in SSL 3.0 the CertificateVerify
   * hash, which needs the master secret.
   */
  byte[] getMD5Digest() throws NoSuchAlgorithmException {
    if (pendingProtocolVersion.equals(SSL30)) {
      return ssl3Hash(MD5, new byte[0], SSL3_IPAD_MD5, SSL3_OPAD_MD5);
    }
    return MessageDigest.getInstance(MD5).digest(messages.toByteArray());
  }

  /**
   * SHA-1 of the handshake messages so far; in SSL 3.0 the CertificateVerify
   * hash, which needs the master secret.
   */
  byte[] getSHA1Digest() throws NoSuchAlgorithmException {
    if (pendingProtocolVersion.equals(SSL30)) {
      return ssl3Hash(SHA, new byte[0], SSL3_IPAD_SHA, SSL3_OPAD_SHA);
    }
    return MessageDigest.getInstance(SHA).digest(messages.toByteArray());
  }

  void setPremasterSecret(byte[] premasterSecret) {
    this.premasterSecret = premasterSecret;
  }

  void setMasterSecret(byte[] masterSecret) {
    this.masterSecret = masterSecret;
  }

  byte[] getClientRandom() {
    return clientRandom;
  }

  void setClientRandom(byte[] clientRandom) {
    this.clientRandom = clientRandom;
  }

  byte[] getServerRandom() {
    return serverRandom;
  }

  void setServerRandom(byte[] serverRandom) {
    this.serverRandom = serverRandom;
  }

  CipherSuite getPendingCipherSuite() {
    return pendingCipherSuite;
  }

  void setPendingCipherSuite(CipherSuite pendingCipherSuite) {
    this.pendingCipherSuite = pendingCipherSuite;
  }

  ProtocolVersion getPendingProtocolVersion() {
    return pendingProtocolVersion;
  }

  void setPendingProtocolVersion(ProtocolVersion pendingProtocolVersion) {
    this.pendingProtocolVersion = pendingProtocolVersion;
  }

  /**
   * The version this side offers: the client's hello version, the server's
   * accepted versions.
   */
  ProtocolVersion getHelloProtocol() {
    return helloProtocol;
  }

  void setHelloProtocol(ProtocolVersion helloProtocol) {
    this.helloProtocol = helloProtocol;
  }

  TLSSessionImpl getPendingSession() {
    return pendingSession;
  }

  /**
   * The server's new or resumed session; its ID is the pending ID.
   */
  void setPendingSession(TLSSessionImpl pendingSession) {
    this.pendingSession = pendingSession;
    this.pendingSessionID = pendingSession.getSessionID();
  }

  SessionID getPendingSessionID() {
    return pendingSessionID;
  }

  void setPendingSessionID(SessionID pendingSessionID) {
    this.pendingSessionID = pendingSessionID;
  }

  X509Certificate[] getClientCertChain() {
    return clientCertChain;
  }

  void setClientCertChain(X509Certificate[] clientCertChain) {
    this.clientCertChain = clientCertChain;
  }

  byte[] getClientCertSignatureTypes() {
    return clientCertSignatureTypes;
  }

  void setClientCertSignatureTypes(byte[] clientCertSignatureTypes) {
    this.clientCertSignatureTypes = clientCertSignatureTypes;
  }

  Principal[] getClientCertDistinguishedNames() {
    return clientCertDistinguishedNames;
  }

  void setClientCertDistinguishedNames(Principal[] clientCertDistinguishedNames) {
    this.clientCertDistinguishedNames = clientCertDistinguishedNames;
  }

  boolean[] getSGCFlags() {
    return sgcFlags;
  }

  void setSGCFlags(boolean[] sgcFlags) {
    this.sgcFlags = sgcFlags;
  }

  ProtocolVersion getProtocolVersion() {
    return connection.getProtocolVersion();
  }

  SessionDB getSessionDB() {
    return connection.getSessionDB();
  }

  CipherSuite[] getEnabledCipherSuites() {
    // the SGC step-up handshake offers every supported suite
    if (sgcFlags[1]) {
      return CipherSuiteSupport.getCipherSuites();
    }
    Vector suites = connection.getEnabledCipherSuites();
    CipherSuite[] result = new CipherSuite[suites.size()];

    suites.copyInto(result);
    return result;
  }

  CertificateSupport getCertificateSupport() {
    return certificateSupport;
  }

  boolean getNeedClientAuth() {
    return connection.getNeedClientAuth();
  }

  boolean isClient() {
    return connection.isClient();
  }
}
