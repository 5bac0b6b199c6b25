package com.zalmerix.tls.record.handshake;

import com.zalmerix.tls.ciphersuite.CipherSuite;
import com.zalmerix.tls.ciphersuite.CipherSuiteSupport;
import com.zalmerix.tls.interfaceimpl.ProtocolVersion;
import com.zalmerix.tls.interfaceimpl.ProtocolVersions;
import com.zalmerix.tls.interfaceimpl.SessionID;
import com.zalmerix.tls.record.Util;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

/**
 * Represents Client Hello message:
 * <PRE>
 *  struct {
 *   ProtocolVersion client_version;
 *   Random random;
 *   SessionID session_id;
 *   CipherSuite cipher_suites<2..2^16-1>;
 *   CompressionMethod compression_methods<1..2^8-1>;
 *  } ClientHello;
 *</PRE>
 */
@SuppressWarnings({"rawtypes", "deprecation", "unused","ucd"})
class MessageClientHello
    extends HandshakeMessage
{

    private CipherSuite[] cipherSuites;

    private MessageRandom random;

    private ProtocolVersion protocolVersion;

    private SessionID sessionID;

  
    /**
     * Construct this message from session info.
     * @param sessionID session identifier
     * @param cipherSuites table of CipherSuite objects
     * @param protocolVersion protocol version
     * @param random message Random object
     */
    MessageClientHello( SessionID sessionID,
                        CipherSuite[] cipherSuites,
                        ProtocolVersion protocolVersion,
                        MessageRandom random )
    {
        this.sessionID = sessionID;
        this.cipherSuites = cipherSuites;
        this.protocolVersion = protocolVersion;
        this.random = random;
    }

    /**
     * Construct this message by reading it from the input stream.
     * @param in message stream
     * @throws IOException if I/O error occurs
     */
    MessageClientHello( InputStream in )
        throws IOException, IllegalArgumentException
    {
        // read protocol version
        protocolVersion = new ProtocolVersion( in );
        // read random
        random = new MessageRandom( in );
        // read session id
        sessionID = new SessionID( in );

        // read cipher suites
        int length = Util.readUInt16( in ) / 2;

        // length counts suites, not bytes: the 16-bit field is halved, so 6 bytes give 3 suites.
        Vector v = new Vector( length );
        for( int i = 0; i < length; i++ )
        {
            try
            {
                // Suites are parsed as TLS 1.0 codes. Those with no available algorithm are
                // dropped, so the array can be shorter than the count read.
                v.addElement( CipherSuiteSupport.getCipherSuite( in, ProtocolVersions.TLS10 ) );
            }
            catch( NoSuchAlgorithmException e )
            {
            }
        }

        cipherSuites = new CipherSuite[v.size()];
        v.copyInto( cipherSuites );

        // skip compression methods length and the single method
        in.read();
        in.read();
    }

    /**
     * Get CipherSuite table of this message.
     * @return CipherSuite table
     */
    CipherSuite[] getCipherSuites()
    {
        return cipherSuites;
    }

    /**
     * Get handshake message type code.
     * @return 1
     */
    int getHandshakeType()
    {
        return 1;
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
     * suite table and compression methods to handshake buffer.
     */
    void initMessage()
    {
        // 128 is only the starting size.
        initBuffer( 128 );

        try
        {
            // The field order must match the stream constructor: version, random, session id,
            // suites, compression.
            buffer.write( protocolVersion.toByteArray() );
            buffer.write( random.toByteArray() );
            buffer.write( sessionID.toByteArray() );
            // only one compression method - null (0x00)
            final byte noCompression = 0x00;
            // cipher suite
            byte[] uint16;
            int suite = 0;

            // write cipher suites
            uint16 = Util.toUInt16( 2 * cipherSuites.length );
            // The suite list length is in bytes, two per suite, so 3 suites give 6.
            buffer.write( uint16 );

            for( int i = 0; i < cipherSuites.length; i++ )
            {
                suite = cipherSuites[i].getTag();
                // Each tag is written big-endian in two bytes; write(int) keeps only the low 8
                // bits.
                buffer.write( suite >> 8 );
                buffer.write( suite );
            }

            // The compression list is a one-byte count of 1 followed by the null method.
            buffer.write( 0x01 );
            buffer.write( noCompression );
        }
        // anticipate errors
        catch( IOException e )
        {
        }
    }
}
