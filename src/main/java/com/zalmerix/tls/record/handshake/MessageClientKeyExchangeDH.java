package com.zalmerix.tls.record.handshake;

import com.zalmerix.tls.record.Util;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

@SuppressWarnings({"ucd"})
class MessageClientKeyExchangeDH
    extends HandshakeMessage
{
    BigInteger y;

    /**
     * Construct this message by reading it from the input stream.
     * @param in message stream
     * @throws IOException if I/O error occurs
     */
    MessageClientKeyExchangeDH( InputStream in )
        throws IOException
    {
        // client's Diffie-Hellman public value
        byte[] temp = Util.readBytesLength16( in );
        // Signum 1 reads the bytes as an unsigned magnitude, so a set high bit does not make y
        // negative.
        y = new BigInteger( 1, temp );
    }

    /**
     * Construct this message from Diffie-Hellman params.
     * @param y client's DH public parameter
     */
    MessageClientKeyExchangeDH( BigInteger y )
    {
        this.y = y;
    }

    /**
     * Get handshake message type code.
     * @return 16
     */
    int getHandshakeType()
    {
        return 16;
    }

    /**
     * Get client's Diffie-Hellman public parameter.
     * @return public parameter
     */
    BigInteger getY()
    {
        return y;
    }

    /**
     * Initialize handshake message. Write Y to handshake buffer.
     */
    void initMessage()
    {
        initBuffer( 1024 );
        try
        {
            // y is written with a 16-bit length prefix, the same framing the stream constructor
            // reads.
            Util.writeBytesLength16( Util.toUnsignedInteger( y ), buffer );
        }
        // anticipate errors
        catch( IOException e )
        {           
        }
    }
}
