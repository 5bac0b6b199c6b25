package com.zalmerix.tls.record.handshake;

import com.zalmerix.tls.ciphersuite.CipherSuite;
import com.zalmerix.tls.ciphersuite.CipherSuiteSupport;
import com.zalmerix.tls.interfaceimpl.ProtocolVersion;
import com.zalmerix.tls.interfaceimpl.ProtocolVersions;
import com.zalmerix.tls.interfaceimpl.SessionID;
import com.zalmerix.tls.record.Message;
import com.zalmerix.tls.record.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

/**
 * Represents Client Hello message version 2:
 * <PRE>
 *  struct {
 *   CipherSpec cipher_spec<2..2^16-1>;
 *   uint16 session_id_length;
 *   uint16 challenge_length;
 *   opaque session_id[session_id_length];
 *   opaque challenge[challenge_length];
 *  } SSLv2 Client Hello;
 *</PRE>
 */
@SuppressWarnings({"rawtypes", "deprecation","ucd"})
class MessageClientHelloVersion2
    extends HandshakeMessage
{
    private CipherSuite[] cipherSuites;

    private byte[] challenge;

    private ProtocolVersion protocolVersion;

    private byte[] sessionID;

    /**
     * Construct this message from session info.
     * @param sessionID session identifier
     * @param cipherSuites table of CipherSuite objects
     * @param protocolVersion protocol version
     * @param challenge challenge
     */
    MessageClientHelloVersion2( SessionID sessionID,
                                CipherSuite[] cipherSuites,
                                ProtocolVersion protocolVersion,
                                byte[] challenge )
    {
        // Only the raw identifier bytes are kept; createTLSClientHello wraps them again in a
        // SessionID.
        this.sessionID = sessionID.getID();
        this.cipherSuites = cipherSuites;
        this.protocolVersion = protocolVersion;
        this.challenge = challenge;
    }

    /**
     * Construct this message by reading it from the input stream.
     * @param in message stream
     * @param cphSuites cipher suites that may be accepted
     * @throws IOException if I/O error occurs
     */
    MessageClientHelloVersion2( InputStream in, Vector cphSuites )
        throws IOException, IllegalArgumentException
    {
        // read protocol version
        protocolVersion = new ProtocolVersion( in );

        // read cipher suites length
        int cipherSuitesLength = Util.readUInt16( in );

        // read session id length
        int sessionIDLength = Util.readUInt16( in );

        // read challenge length
        int challengeLength = Util.readUInt16( in );

        // Version 2 cipher specs are 3 bytes each, so 9 bytes give 3 specs.
        int length = cipherSuitesLength / 3;

        // read cipher suites
        Vector v = new Vector( length );
        CipherSuite cph;
        for( int i = 0; i < length; i++ )
        {
            try
            {
                cph = CipherSuiteSupport.getCipherSuite( in, ProtocolVersions.SSL20 );
                // Only specs that are also in cphSuites are kept. Unknown or unaccepted specs are
                // still consumed from the stream, so the read position stays correct.
                if( cphSuites.contains( cph ) )
                {
                    v.addElement( cph );
                }
            }
            catch( NoSuchAlgorithmException e )
            {
            }
        }
        cipherSuites = new CipherSuite[v.size()];
        v.copyInto( cipherSuites );

        // no compression methods in version 2

        sessionID = new byte[sessionIDLength];
        // The session id and the challenge follow the specs, in the same order as their lengths.
        Util.readFully( sessionID, in );

        challenge = new byte[challengeLength];
        Util.readFully( challenge, in );

    }

    /**
     * Create a new TLS Client Hello message from Hello Version 2
     * @return Client Hello for TLS
     */
    MessageClientHello createTLSClientHello()
        throws IOException
    {
        // create the client Hello Message for TLS
        // using the struct SSLRandom
        MessageRandom random;
        ByteArrayOutputStream out = new ByteArrayOutputStream( 32 );

        // The TLS Random is 32 bytes, so a shorter challenge is left-padded with zeros. For
        // example, a 16-byte challenge becomes 16 zero bytes followed by the challenge.
        if( challenge.length <= 32 )
        {
            for( int i = 0; i < 32 - challenge.length; i++ )
            {
                out.write( 0 );
            }
            out.write( challenge );
        }
        else
        {
            // A longer challenge keeps only its last 32 bytes.
            for( int i = challenge.length - 32; i < challenge.length; i++ )
            {
                out.write( challenge[i] );
            }
        }

        // create the random header with the challenge in it.
        random = new MessageRandom( out.toByteArray() );
        out.reset();
        SessionID s = new SessionID( sessionID );
        return new MessageClientHello( s, cipherSuites, protocolVersion, random );
    }

    /**
     * Get challenge
     * @return challenge
     */
    byte[] getChallenge()
    {
        return challenge;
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
        return 1; // applicable in both Versions
    }

    /**
     * Get message type code
     * @return 0
     */
    public int getMessageType()
    {
        return Message.SSL_20_RECORD;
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
     * Get session identifier of this message.
     * @return session identifier
     */
    byte[] getSessionID()
    {
        return sessionID;
    }

    /**
     * Initialize handshake message. Write version, cipher specs, session id
     * and challenge to handshake buffer.
     */
    void initMessage()
    {
        initBufferVersion2( 128 );

        try
        {
            // create a separate buffer for cipher specs
            ByteArrayOutputStream cipherSpecs = new ByteArrayOutputStream();
            int suite = 0;

            // write cipher suites
            for( int i = 0; i < cipherSuites.length; i++ )
            {
                suite = cipherSuites[i].getTag();
                // Each spec is a 3-byte big-endian tag; each write keeps only the low 8 bits.
                cipherSpecs.write( suite >> 16 );
                cipherSpecs.write( suite >> 8 );
                cipherSpecs.write( suite );

                // suites 3 and 4 are followed by an extra cipher spec
                switch( suite )
                {
                    case 0x0003 :
                    	cipherSpecs.write( 0x02 );
                    	cipherSpecs.write( 0x00 );
                    	cipherSpecs.write( 0x80 );
                        break;
                    case 0x0004 :
                        cipherSpecs.write( 0x01 );
                        cipherSpecs.write( 0x00 );
                        cipherSpecs.write( 0x80 );
                        break;
                }
            }

            buffer.write( protocolVersion.toByteArray() );
            // All three lengths come before any data, matching the read order. The specs length is
            // taken from the stream size because tags 3 and 4 add extra bytes, so it is not always
            // 3 per suite.
            Util.writeUInt16( cipherSpecs.size(), buffer );
            Util.writeUInt16( sessionID.length, buffer );
            Util.writeUInt16( challenge.length, buffer );
            // The body order is specs, session id, challenge, the same order the stream
            // constructor reads them.
            buffer.write( cipherSpecs.toByteArray() );
            buffer.write( sessionID );
            buffer.write( challenge );
            
        }
        // anticipate errors
        catch( IOException e )
        {
        }
    }
}
