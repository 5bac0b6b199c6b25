package com.zalmerix.tls.record;

import java.io.IOException;

/**
 * This class handles the messages.
 */
class MessageFragmentor { 

    private WriteHandler writeHandler;

  
    MessageFragmentor(WriteHandler writeHandler) {
	this.writeHandler = writeHandler;

    }
    
    void flush() {

    }

    void write(Message msg) throws IOException {
	writeHandler.compressEncryptSend(msg.getMessageType(), 
					 msg.toByteArray());

    }

    void write(byte[] msg, int offset, int len) throws IOException {
	writeHandler.compressEncryptSend(Message.APPLICATION_DATA,
					 msg, offset, len);

    }

}//end class
