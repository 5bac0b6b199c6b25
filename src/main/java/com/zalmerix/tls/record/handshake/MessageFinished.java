package com.zalmerix.tls.record.handshake;

import com.zalmerix.tls.interfaceimpl.ProtocolVersion;
import com.zalmerix.tls.interfaceimpl.ProtocolVersions;
import com.zalmerix.tls.record.Util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Finished message handler.
 */
@SuppressWarnings({"rawtypes", "deprecation", "unused","ucd"})
class MessageFinished
    extends HandshakeMessage
{

    private byte[] data;

    /**
     * Construct this message by reading it from the input stream.
     * @param in message stream
     * @param v protocol version
     */
    MessageFinished( InputStream in, ProtocolVersion v )
    {
        try
        {        
            if( v.equals( ProtocolVersions.SSL30 ) )
            {
                // SSL 3.0 verify data is an MD5 hash plus a SHA-1 hash, 16 + 20 = 36 bytes. Other
                // versions use 12 bytes.
                data = new byte[( 16 + 20 )];
            }
            else
            {
                data = new byte[12];
            };           

            // The length is fixed by the version and is not read from the stream.
            Util.readFully( data, in );
        }
        // anticipate errors
        catch( IOException e )
        {
        }
    }

    /**
     * Construct this message from verify data.
     * @param verifyData verify data
     */
    MessageFinished( byte[] verifyData )
    {
        this.data = verifyData;
    }

    /**
     * Get handshake message type code.
     * @return 20
     */
    int getHandshakeType()
    {
        return 20;
    }

    /**
     * Get Verify data of this message.
     * @return verify data
     */
    byte[] getVerifyData()
    {
        return this.data;
    }

    /**
     * Initialize handshake message. Write verify data to handshake buffer.
     */
    void initMessage()
    {
        // The body is the verify data alone, with no length prefix.
        initBuffer( data.length );
        try
        {
            buffer.write( data );
        }
        // anticipate errors
        catch( IOException e )
        {
        }
    }
}
