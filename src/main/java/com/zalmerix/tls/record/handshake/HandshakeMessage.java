package com.zalmerix.tls.record.handshake;

import com.zalmerix.tls.record.Message;
import com.zalmerix.tls.record.Util;

import java.io.ByteArrayOutputStream;

/**
 * Base of the handshake messages. A subclass writes its body into
 * <tt>buffer</tt> from initMessage; toByteArray adds the header:
 * <PRE>
 *  type(1) length(3) body       TLS form
 *  0x01 body                    SSLv2 form (the record header is added
 *                               by the WriteHandler)
 * </PRE>
 */
abstract class HandshakeMessage
    implements Message
{
    /** The message body, written by initMessage. */
    protected ByteArrayOutputStream buffer;

    private boolean version2 = false;

    // the framed message, built on the first call to toByteArray
    private byte[] bytes;

    /**
     * Start a new body for a message sent in the TLS form.
     * @param sizeHint initial buffer size
     */
    void initBuffer( int sizeHint )
    {
        buffer = new ByteArrayOutputStream( sizeHint );
        version2 = false;
    }

    /**
     * Start a new body for a message sent in the SSLv2 form.
     * @param sizeHint initial buffer size
     */
    void initBufferVersion2( int sizeHint )
    {
        buffer = new ByteArrayOutputStream( sizeHint );
        version2 = true;
    }

    /**
     * Get handshake message type code.
     */
    abstract int getHandshakeType();

    /**
     * Write the message body into the buffer.
     */
    abstract void initMessage();

    public int getMessageLength()
    {
        return toByteArray().length;
    }

    public int getMessageType()
    {
        return Message.HANDSHAKE;
    }

    /**
     * Get the framed message; the body is built once.
     * @return header and body
     */
    public byte[] toByteArray()
    {
        if( bytes == null )
        {
            initMessage();
            byte[] body = ( buffer == null ) ? new byte[0] : buffer.toByteArray();
            int header = version2 ? 1 : 4;

            bytes = new byte[header + body.length];
            bytes[0] = (byte)getHandshakeType();
            if( !version2 )
            {
                System.arraycopy( Util.toUInt24( body.length ), 0, bytes, 1, 3 );
            }
            System.arraycopy( body, 0, bytes, header, body.length );
        }
        return bytes;
    }
}
