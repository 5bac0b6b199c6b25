package com.zalmerix.tls.record;

/**
 * This interface defines a Message. 
 *
 */

public interface Message {

    /** SSLv2 Record header type */
    public static final int SSL_20_RECORD = 0;
    /** ChangeCipherSpec message type */
    public static final int CHANGE_CIPHER_SPEC = 20;
    /** Alert message type */
    public static final int ALERT = 21;
    /** Handshake message type */
    public static final int HANDSHAKE = 22;
    /** Application message type */
    public static final int APPLICATION_DATA = 23;

    /**
     * The length of the byte array returned by the toByteArray method.
     */
    public int getMessageLength();

    /**
     * This method returns the message type of this message, this should be one
     * of:
     * <ul>
     * <li>CHANGE_CIPHER_SPEC (20)
     * <li>HANDSHAKE (22)
     * <li>APPLICATION_DATA (23)
     * <li>ALERT (21)
     * </ul>
     */
    public int getMessageType();

    /**
     * This method returns a byte array representation of the message.
     */
    public byte[] toByteArray();
}//end interface
