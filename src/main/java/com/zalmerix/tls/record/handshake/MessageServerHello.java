package com.zalmerix.tls.record.handshake;

import com.zalmerix.tls.interfaceimpl.ProtocolVersion;
import com.zalmerix.tls.interfaceimpl.SessionID;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents ServerHello message:
 * <PRE>
 *  struct {
 *      ProtocolVersion server_version;
 *      Random random;
 *      SessionID session_id;
 *      CipherSuite cipher_suite;
 *      CompressionMethod compression_method;
 *  } ServerHello;
 *</PRE>
 */
@SuppressWarnings({"rawtypes", "deprecation", "unused","ucd"})
class MessageServerHello
    extends HandshakeMessage
{
    
    // Two-byte suite code, kept in the low 16 bits.
    private int cipherSuiteTag;
    
    private MessageRandom random;
    
    private ProtocolVersion protocolVersion;

    private SessionID sessionID;
     

    /**
     * Construct this message from session info.
     * @param sessionID session identifier
     * @param cipherSuite server side cipher suite
     * @param random message Random object
     * @param protocolVersion protocol version
     */
    MessageServerHello( SessionID sessionID,
                        int cipherSuite,
                        MessageRandom random,
                        ProtocolVersion protocolVersion )
    {
        this.sessionID = sessionID;
        this.cipherSuiteTag = cipherSuite;
        this.random = random;
        this.protocolVersion = protocolVersion;
    }

    /**
     * Construct this message by reading it from the input stream.
     * @param in message stream
     * @throws IOException if I/O error occurs
     */
    MessageServerHello( InputStream in )
        throws IOException
    {
        // read protocol version
        protocolVersion = new ProtocolVersion( in );
        // read random
        random = new MessageRandom( in );
        // read session id
        sessionID = new SessionID( in );
        // read cipher suite
        cipherSuiteTag = in.read() << 8;
        // The tag is big-endian: the first byte read is the high byte.
        cipherSuiteTag |= in.read();
        // skip compression method
        in.read();
    }

    /**
     * Get server's cipher suite tag.
     * @return cipher suite tag
     */
    int getCipherSuiteTag()
    {
        return cipherSuiteTag;
    }

    /**
     * Get handshake message type code.
     * @return 2
     */
    int getHandshakeType()
    {
        return 2;
    }

    /**
     * Get protocol version of this message.
     * @return protocol version
     */
    ProtocolVersion getProtocolVersion()
    {
        return protocolVersion;
    }

    /**
     * Get message Random object.
     * @return Random object
     */
    MessageRandom getRandom()
    {
        return random;
    }

    /**
     * Get session identifier of this message.
     * @return session identifier
     */
    SessionID getSessionID()
    {
        return sessionID;
    }

    /**
     * Initialize handshake message. Write version, random, session id, cipher
     * suite and compression method to handshake buffer.
     */
    void initMessage()
    {
        initBuffer( 68 );

        try
        {
            // only one compression method - null (0)
            final byte noCompression = 0;
            // The field order matches the stream constructor: version, random, session id, suite,
            // compression.
            byte[] v = protocolVersion.toByteArray();
            byte[] r = random.toByteArray();
            byte[] s = sessionID.toByteArray();

            // write protocol version
            buffer.write( v );
            // write random
            buffer.write( r );
            // write session id
            buffer.write( s );
            // write cipher suite
            buffer.write( cipherSuiteTag >> 8 );
            // write(int) keeps only the low 8 bits, so these two writes give the tag big-endian.
            buffer.write( cipherSuiteTag );
            // write compression method
            buffer.write( noCompression );
        }
        // anticipate errors
        catch( IOException e )
        {
        }
    }
}
