/*
 * Splits outgoing messages and application data into records of at most 16384 bytes and hands each
 * one to the WriteHandler given at construction. A Message is serialized and sent with its own
 * type, while a raw byte range is sent as application data.
 */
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
	byte[] data = msg.toByteArray();
	write(msg.getMessageType(), data, 0, data.length);

    }

    void write(byte[] msg, int offset, int len) throws IOException {
	write(Message.APPLICATION_DATA, msg, offset, len);

    }

    /**
     * Sends the data in records of at most 2^14 bytes.
     */
    private void write(int type, byte[] msg, int offset, int len) throws IOException {
	// Because this is a do-while, a zero-length write still sends one empty record. For example,
	// len 40000 goes out as 16384, 16384 and 7232 bytes.
	do {
	    int fragment = Math.min(len, 16384);
	    writeHandler.compressEncryptSend(type, msg, offset, fragment);
	    offset += fragment;
	    len -= fragment;
	} while (len > 0);

    }

}//end class
