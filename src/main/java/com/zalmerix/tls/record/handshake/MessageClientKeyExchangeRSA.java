package com.zalmerix.tls.record.handshake;

import com.zalmerix.tls.interfaceimpl.ProtocolVersion;
import com.zalmerix.tls.interfaceimpl.ProtocolVersions;
import com.zalmerix.tls.record.Util;

import java.io.IOException;
import java.io.InputStream;

/**
 * ClientKeyExchange handshake message for RSA ciphers.
 */
@SuppressWarnings({"ucd"})
class MessageClientKeyExchangeRSA
    extends HandshakeMessage
{
    private byte[] encryptedSecret;

    // Set only by the second constructor; initMessage reads it to choose the framing.
    private ProtocolVersion protocolVersion;

  
    /**
     * Construct this message by reading it from the input stream.
     * @param in message stream
     * @throws IOException if I/O error occurs
     */
    MessageClientKeyExchangeRSA( InputStream in, ProtocolVersion protocolVersion )
        throws IOException
    {
        // encrypted premaster secret
        if( protocolVersion.equals( ProtocolVersions.TLS10 ) )
        {
            // TLS 1.0 gives the encrypted secret a 16-bit length prefix.
            encryptedSecret = Util.readBytesLength16( in );
        }
        else
        {
            // in the SSL 3.0 we should read the remaining bytes of the InputStream
            encryptedSecret = new byte[in.available()];
            // SSL 3.0 has no length prefix, so every byte still available is taken as the secret.
            // in must hold exactly this message's body.
            Util.readFully( encryptedSecret, in );
        }
    }

    /**
     * Construct this message from encrypted premaster secret.
     * @param encryptedSecret encrypted premaster secret
     */
    MessageClientKeyExchangeRSA( byte[] encryptedSecret, ProtocolVersion protocolVersion )
    {
        this.encryptedSecret = encryptedSecret;
        this.protocolVersion = protocolVersion;
    }

    /**
     * Get encrypted secret of this message.
     * @return encrypted secret
     */
    byte[] getEncryptedSecret()
    {
        return encryptedSecret;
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
     * Initialize handshake message. Write encrypted premaster secret to
     * handshake buffer.
     */
    void initMessage()
    {
        // initial buffer size
        initBuffer( 48 );
        try
        {
            // The framing must match the reader: a length prefix for TLS 1.0, raw bytes for any
            // other version.
            if( protocolVersion.equals( ProtocolVersions.TLS10 ) )
            {
                Util.writeBytesLength16( encryptedSecret, buffer );
            }
            else
            {
                buffer.write( encryptedSecret );
            }
        }
        // anticipate errors
        catch( IOException e )
        {
        }
    }
}
