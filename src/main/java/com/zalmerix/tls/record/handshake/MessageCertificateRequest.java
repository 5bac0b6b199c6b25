package com.zalmerix.tls.record.handshake;

import com.zalmerix.security.cert.internal.x509.PrincipalImpl;
import com.zalmerix.tls.record.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Vector;

import javax.security.cert.X509Certificate;

/**
 * CertificateRequest handshake message.
 */
@SuppressWarnings({"ucd"})
class MessageCertificateRequest
    extends HandshakeMessage
{  
	private PrincipalImpl[] cas;

	private byte[] types;		


    /**
     * Construct this message by reading it from the input stream.
     * @param in message stream
     * @throws IOException if I/O error occurs
     */
    MessageCertificateRequest( InputStream in )
        throws IOException
    {
        // The certificate types are a one-byte count followed by that many one-byte type codes.
        int length = Util.readUInt8( in );
        types = new byte[length];

        for( int i = 0; i < length; i++ )
        {
            this.types[i] = (byte)Util.readUInt8( in );
        }

        Vector caTemp = new Vector();
        // The distinguished names are a 16-bit total length followed by entries, each with its own
        // 16-bit length.
        length = Util.readUInt16( in );
        byte[] name;
        int all = 0;

        while( all < length )
        {
            name = new byte[Util.readUInt16( in )];
            Util.readFully( name, in );
            caTemp.addElement( new PrincipalImpl( name ) );
            // Add 2 for the entry's length prefix, so all tracks bytes consumed. For example,
            // names of 60 and 80 bytes give 144.
            all += name.length + 2;
        }

        // The array has exactly one entry per name read; a total length of 0 gives an empty array.
        cas = new PrincipalImpl[caTemp.size()];
        for( int i = 0; i < caTemp.size(); i++ )
        {
            cas[i] = (PrincipalImpl)caTemp.elementAt( i );
        }
    }

    /**
     * Construct this message from handshaker context.
     * @param distinguishedNames issuer distinguished names
     * @param types client signature types
     */
    MessageCertificateRequest( PrincipalImpl[] distinguishedNames,
                               byte[] types )
    {
        cas = distinguishedNames;
        this.types = types;
    }
    
    /**
     * Find client certificate chain for received CertificateRequest message.
     * @param handler handshake handler holding the received request
     */
    public static void findCertificateChainForHandler( HandshakeHandler handler )
    {
        // client certs chain
        X509Certificate[] chain = null;
        // index of the auth chain being tried
        int j = 0;
        // client certificate signature types
        byte[] certReqTypes = handler.getClientCertSignatureTypes();
        // client certificate distinguished names
        Principal[] certReqAuths = handler.getClientCertDistinguishedNames();

        // client cert has not been found yet
        handler.setClientCertChain(null);
        // Without acceptable Distinguished Names or signature types
        // no client certificate chain can be selected.
        if( (certReqAuths == null) || (certReqTypes == null) )
        {
            return;
        }

        
        // Types are tried in the order the request lists them. The first chain with any
        // certificate whose issuer is an acceptable name is stored on the handler.
        for( int i = 0; i < certReqTypes.length; i++ )
        {
            String type = "";

            // Codes 1, 2 and 5 map to the RSA, DSA and EC key types. Any other code is skipped.
            switch( certReqTypes[i] )
            {
                case 1:
                    type = "RSA";
                    break;
                case 2:
                    type = "DSA";
                    break;
                case 5:
                    type = "EC";
                    break;
                default:
                    continue;
            }

            // Successive indexes of the same key type are requested until getAuthChain returns
            // null.
            while( (chain = handler.getCertificateSupport().getAuthChain( type, j++ )) != null )
            {
                for( int k = 0; k < chain.length; k++ )
                {
                    for( int l = 0; l < certReqAuths.length; l++ )
                    {
                       // A match on any certificate in the chain, not only the first, selects the
                       // whole chain.
                       if( certReqAuths[l].equals( chain[k].getIssuerDN() ) )
                       {
                          handler.setClientCertChain(chain);
                          return;
                       }
                    }
                }
            }
            // Reset the index so the next key type starts from its first chain.
            j = 0;
        }

    }

    
    /**
     * Get acceptable issuers of this message.
     * @return issuer distinguished names
     */
    Principal[] getDistinguishedNames()
    {
        return cas;
    }

    /**
     * Get handshake message type code.
     * @return 13
     */
    int getHandshakeType()
    {
        return 13;
    }

    /**
     * Get signature types of this message.
     * @return signature types
     */
    byte[] getSignatureTypes()
    {
        return types;
    }

    /**
     * Initialize handshake message. Write certificate types and issuer
     * to handshake buffer.
     */
    void initMessage()
    {
        // Starts at 128 bytes per acceptable issuer name.
        initBuffer( 128 * cas.length );
        try
        {
            // Types are written first with a one-byte length, the same order the stream
            // constructor reads.
            Util.writeBytesLength8( types, buffer );
            ByteArrayOutputStream tempBuff = new ByteArrayOutputStream();

            for( int i = 0; i < cas.length; i++ )
            {
                Util.writeBytesLength16( cas[i].getEncoded(), tempBuff );
            }
            Util.writeBytesLength16( tempBuff.toByteArray(), buffer );
        }
        // anticipate errors
        catch( IOException e )
        {            
        }
    }
}
