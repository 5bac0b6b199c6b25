package com.zalmerix.tls.record;

/**
 * Concrete ChangeCipherSpec Message
 *
 */
public class MessageChangeCipherSpec implements Message {

    /**
     * Gets the ChangeCipherSpec Message length, which is 1 byte.
     */
    public int getMessageLength() {
	return 1;//for one byte in start of message
     
    }

    /**
     * Returns the ChangeCipherSpec Message type.
     */
    public int getMessageType() {
        return Message.CHANGE_CIPHER_SPEC;

    }

    /** 
     * Returns a byte array representation of the ChangeCipherSpec message.
     */
    public byte[] toByteArray() {
	return new byte[] { 0x1 };

    }

}//end class
