package com.zalmerix.tls.record.handshake;

import com.zalmerix.tls.record.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

/**
 * Represents Certificate message:
 * <PRE>
 *  struct {    
 *   ASN.1Cert certificate_list<1..2^24-1>;    
 *  } Certificate;
 * </PRE>
 */
@SuppressWarnings({"deprecation", "ucd"})
class MessageCertificate
    extends HandshakeMessage
{

	// Holds the chain in the order it appears in the message; getCertificateChain returns this
	// same array.
	private X509Certificate[] certificateChain;
		

    /**
     * Construct this message by reading it from input stream.
     * @param in input stream
     * @throws IOException if I/O error occurs
     */
    MessageCertificate( InputStream in )
        throws IOException
    {
        
        Vector certVector = new Vector();
        byte[] certBytes;

        // The outer 24-bit length covers the whole list, and each entry then carries its own
        // 24-bit length.
        int length = Util.readUInt24( in );
        int all = 0;

        while( all < length )
        {
            certBytes = Util.readBytesLength24( in );
            // Add 3 for the entry's own length prefix, so all counts bytes consumed against the
            // outer length. For example, certificates of 500 and 700 bytes give 1206.
            all += certBytes.length + 3;

            try
            {
                certVector.addElement( new com.zalmerix.security.cert.internal.x509.X509V3CertImpl( certBytes ) );
            }
            catch( CertificateException e )
            {
                // convert to IOException
                throw new IOException( e.getMessage() );
            }
        }

        // An outer length of 0 gives a zero-length chain, not null.
        certificateChain = new X509Certificate[certVector.size()];
        certVector.copyInto( certificateChain );
    }

    /**
     * Construct this message from a list of X.509 certificates.
     * @param certChain X.509 certificates chain
     */
    MessageCertificate( X509Certificate[] certChain )
    {
        certificateChain = certChain;
    }

    /**
     * Get certificate chain of this message.
     * @return X.509 certificates chain
     */
    public X509Certificate[] getCertificateChain()
    {
        return certificateChain;
    }

    /**
     * Get handshake message type code.
     * @return 11
     */
    int getHandshakeType()
    {
        return 11;
    }

    /**
     * Initialize handshake message. Write certificate chain to handshake buffer.
     */
    void initMessage()
    {
        // A null chain is sent as an empty list: a 24-bit length of zero and no entries.
        if( certificateChain == null )
        {
            // set empty buffer
            initBuffer( 3 );
            buffer.write( 0x00 );
            buffer.write( 0x00 );
            buffer.write( 0x00 );
            return;
        }

        ByteArrayOutputStream certList;
        // Starts at 1 KB per certificate; certList is a ByteArrayOutputStream and grows past this
        // if needed.
        int initialMessageSize = certificateChain.length * 1024;
        initBuffer( initialMessageSize );

        try
        {
            certList = new ByteArrayOutputStream( initialMessageSize );
            for( int i = 0; i < certificateChain.length; i++ )
            {
                // Each certificate gets its own 24-bit length, then the write after the loop wraps
                // the whole list in an outer 24-bit length.
                Util.writeBytesLength24( certificateChain[i].getEncoded(), certList );
            }
            Util.writeBytesLength24( certList.toByteArray(), buffer );
        }
        // anticipate errors
        catch( IOException e )
        {            
        }
        catch( CertificateException e )
        {          
        }
    }
}
