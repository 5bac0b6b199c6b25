package com.zalmerix.tls.record.handshake;

import com.zalmerix.tls.ciphersuite.CipherSuite;
import com.zalmerix.tls.ciphersuite.CipherSuiteSupport;
import com.zalmerix.tls.ciphersuite.CryptoNames;
import com.zalmerix.tls.ciphersuite.SecurityParameters;
import com.zalmerix.tls.interfaceimpl.ProtocolVersion;
import com.zalmerix.tls.interfaceimpl.ProtocolVersions;
import com.zalmerix.tls.interfaceimpl.SessionID;
import com.zalmerix.tls.interfaceimpl.TLSSessionImpl;
import com.zalmerix.tls.record.alert.Alert;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * State of the client once it has sent <tt>ClientHello</tt>
 */
class ClientStateSentHello extends HandshakeState {

  Alert alert;

  ClientStateSentHello(HandshakeHandler handler) {
    super(handler);
  }

  private boolean acceptSessionResumption(MessageServerHello serverHello)
    throws IOException, NoSuchAlgorithmException
  {
    final CipherSuite cipherSuite;
    TLSSessionImpl session = null;

    final SessionID sessionID = handler.getPendingSessionID();
    final SessionID echoedSessionID = serverHello.getSessionID();

    /*
     * The session is resumed when the server echoes our non-empty
     * session identifier.
     */
    if(echoedSessionID.equals(sessionID) && !echoedSessionID.isEmpty()) {

      // session is already loaded
      session = handler.getPendingSession();
      final SecurityParameters params = session.getSecurityParameters();

      /*
       *  Session not SGC, the chosen cipher suite must be one of the
       *  enabled ones
       */
      if(handler.getSGCFlags()[1] != true) {
        cipherSuite =
          CipherSuiteSupport.getCipherSuite(serverHello.getCipherSuiteTag());

        boolean found = false;

        final CipherSuite[] cipherSuites =
          handler.getEnabledCipherSuites();

        for(int i = 0; i < cipherSuites.length; i++) {
          if(cipherSuites[i].equals(cipherSuite)) {
            found = true;
          }
        }
        if(found == false) {
          return false;
        }

      } else {
        /*
         *  Session is SGC type, must just accept what was
         *  negotiated originally
         */
        cipherSuite =
          CipherSuiteSupport.getCipherSuite(serverHello.getCipherSuiteTag());
      }

      // anonymous DH has no certificate to validate
      if(cipherSuite.getKeyAgreementAlgorithm() != CryptoNames.DH_anon) {
        if(handler.getCertificateSupport().isServerTrusted(
          session.getPeerCertChain(),
          cipherSuite.getDescription()) == false)
          {
          // bad_certificate
          handler.fireAlert(Alert.FATAL, 42);
        }
      }

      handler.setPendingCipherSuite(cipherSuite);
      handler.setMasterSecret(params.getMasterSecret());

      handler.generateSecurityParameters();
      return true;
    } // of session resumption
    return false;
  }

  void handle(HandshakeMessage handshakeMessage)
    throws IOException, NoSuchAlgorithmException
  {
    switch(handshakeMessage.getHandshakeType()) {

      case 0: // hello_request
        // ignore
        break;

      case 2: // server_hello

        MessageServerHello message = (MessageServerHello)handshakeMessage;

        handler.setServerRandom(message.getRandom().getRandomBytes());

        final ProtocolVersion pending = handler.getPendingProtocolVersion();
        final ProtocolVersion version = message.getProtocolVersion();

        /*
         * Test for acceptance of negotiated protocol version
         */
        if(version.equals(ProtocolVersions.TLS10) &&
           (pending.equals(ProtocolVersions.TLS10) ||
            (pending.equals(ProtocolVersions.SSL30) &&
             pending.isRollForward()) ||
              (pending.equals(ProtocolVersions.SSL20) &&
               pending.isRollForward())))
          {
          handler.setPendingProtocolVersion(version);

        } else if(version.equals(ProtocolVersions.SSL30) &&
                  (pending.equals(ProtocolVersions.SSL30) ||
                   (pending.equals(ProtocolVersions.SSL20) &&
                    pending.isRollForward()) ||
                     (pending.equals(ProtocolVersions.TLS10) &&
                      pending.isRollBack())))
        {

          handler.setPendingProtocolVersion(version);

        } else {
          /*
           * Alert with "protocol_version"
           */
          alert = new Alert(Alert.FATAL, 70);
          handler.fireAlert(alert);
          return;
        } // end of version checking

        /*
         * Attempt to match session identifier
         */
        if(acceptSessionResumption(message) == false) {
          final CipherSuite cs;

          try {
          cs =
            CipherSuiteSupport.getCipherSuite(message.getCipherSuiteTag());
          } catch (final NoSuchAlgorithmException e) {
            handler.fireAlert();
            return;
          }
          // the pending session was not resumed, so drop it from the session DB
          handler.getSessionDB().remove(handler.getPendingSessionID());
          final SessionID currentSessionID = message.getSessionID();
          handler.setPendingCipherSuite(cs);
          if(currentSessionID.isEmpty() == false) {
          // store session for possible later session resumption
            handler.setPendingSessionID(currentSessionID);
          }
        }

        /*
         * Transition to the client state of CLIENT_RECEIVED_SERVER_HELLO
         */
        handler.setState(new ClientStateReceivedServerHello(handler));
        break;

      case 4:
        // protocol_version
        alert = new Alert(Alert.FATAL, 70);
        handler.fireAlert(alert);
        break;

      default:
        // unexpected_message
        alert = new Alert(Alert.FATAL, 10);
        handler.fireAlert(alert);
    }
  }
}
