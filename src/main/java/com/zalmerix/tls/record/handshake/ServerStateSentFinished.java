package com.zalmerix.tls.record.handshake;

import com.zalmerix.tls.record.alert.Alert;

import java.io.IOException;

/**
 * Waits for the client's finished message after the server has already sent its own, as in a
 * resumed session. Receiving it completes the handshake and returns the handler to
 * ServerStateNoHandshake. Any other message gets a fatal unexpected_message alert.
 */
public class ServerStateSentFinished extends HandshakeState {

	ServerStateSentFinished(HandshakeHandler handler) {
		super(handler);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalmerix.tls.record.handshake.HandshakeState#handle(com.zalmerix
	 *      .tls.record.handshake.HandshakeMessage)
	 */
	void handle(HandshakeMessage message) throws IOException {

		switch (message.getHandshakeType()) {
		// finished
		case 20:

			// Handshake is complete
			handler.completeHandshake();
			handler.setState(new ServerStateNoHandshake(handler));
			break;
		default:
			Alert a = new Alert(Alert.FATAL, 10);
			handler.fireAlert(a);
			break;
		}
	}
}
