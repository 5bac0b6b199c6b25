package com.zalmerix.tls.record.handshake;

import com.zalmerix.tls.TLSSystem;
import com.zalmerix.tls.provider.Signature;
import com.zalmerix.tls.record.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;

import javax.security.cert.X509Certificate;

/**
 * Represents CertificateVerify message:
 * <PRE>
 *  struct {
 *     Signature signature;
 *  } CertificateVerify;
 * </PRE>
 * where <CODE>Signature</CODE> type depends upon the algorithm of the
 * client certificate's public key.
 */
@SuppressWarnings({"rawtypes", "deprecation","unused","ucd"})
class MessageCertificateVerify
    extends HandshakeMessage
{
    // Set only by the sending constructor; initMessage depends on it.
    private HandshakeHandler handler;
    
    // Set only by the receiving constructor.
    private ByteArrayInputStream signature;

    /**
     * Construct this message from the received signature stream.
     * @param in signature stream
     * @throws IOException if I/O error occurs
     */
    MessageCertificateVerify( ByteArrayInputStream in )
        throws IOException
    {
    	signature = in;
    }

    /**
     * Construct this message from handshaker context.
     * @param handler handshake handler
     */
    MessageCertificateVerify( HandshakeHandler handler )
    {
    	this.handler = handler;
    }

    /**
     * Get handshake message type code.
     * @return 15
     */
    int getHandshakeType()
    {
        return 15;
    }

    /**
     * Get signature stream.
     * @return signature stream
     */
    ByteArrayInputStream getSignature()
    {
        return signature;
    }

    /**
     * Initialize handshake message.
     */
    void initMessage()
    {
    	// Only the first certificate of the chain decides the key algorithm and the private key.
    	X509Certificate[] chain = handler.getClientCertChain();
		String keyAlg = chain[0].getPublicKey().getAlgorithm();
		PrivateKey clientPrivateKey = handler.getCertificateSupport().getPrivateKey(chain[0]);

		
		// Sign the data from the key Exchange
		// and the handshake messages
		// for client Authentication
		if ( keyAlg.equals(  "EC" ) ) 
		{
		    try 
		    {
		        // EC keys sign only the SHA-1 handshake digest.
		        Signature s = Signature.getInstance(  "ECDSA" );
				s.initSign(clientPrivateKey, TLSSystem.getRandomNumberGenerator(  ) );
				s.update( handler.getSHA1Digest(  ) );
				ByteArrayOutputStream baos = new ByteArrayOutputStream(  );
				// The signature gets a 16-bit length prefix, and the buffer is sized to exactly
				// that output.
				Util.writeBytesLength16(s.sign(  ), baos );
				byte[] certVerifyBuff = baos.toByteArray();
				initBuffer( certVerifyBuff.length );
				buffer.write( certVerifyBuff );
		    } catch (NoSuchAlgorithmException e) {
				return;
		    } catch (InvalidKeyException e) {
				return;
		    } catch (SignatureException e) {
				return;
		    }
		    catch( IOException e )
		    {
		        return;
		    }		
		} 
		else if ( keyAlg.equals(  "RSA" ) ) 
		{
		    try 
		    {
		        Signature s = Signature.getInstance(  "RSA" );
				s.initSign(clientPrivateKey, TLSSystem.getRandomNumberGenerator(  ) );			
				// The client certificate has a RSA sign cert.
				s.update( handler.getMD5Digest(  ) );
				// The MD5 digest goes first and the SHA-1 digest second, 16 + 20 = 36 bytes.
				// Swapping the updates changes the signature.
				s.update( handler.getSHA1Digest(  ) );
				ByteArrayOutputStream baos = new ByteArrayOutputStream(  );
				Util.writeBytesLength16(s.sign(  ), baos );
				byte[] certVerifyBuff = baos.toByteArray();
				initBuffer( certVerifyBuff.length );
				buffer.write( certVerifyBuff );
		    } catch (NoSuchAlgorithmException e) {
				return;
		    } catch (InvalidKeyException e) {
				return;
		    } catch (SignatureException e) {
				return;
		    }
		    catch( IOException e )
		    {
            	return;
		    }

		} 
		else if ( keyAlg.equals(  "DSA" ) ) 
		{
		    try 
		    {
				// As with EC, only the SHA-1 digest is signed.
				Signature s = Signature.getInstance(  "RawDSA" );
				s.initSign(clientPrivateKey, TLSSystem.getRandomNumberGenerator(  ) );
				s.update( handler.getSHA1Digest(  ) );
				ByteArrayOutputStream baos = new ByteArrayOutputStream(  );
				Util.writeBytesLength16(s.sign(  ), baos );
				byte[] certVerifyBuff = baos.toByteArray();
				initBuffer( certVerifyBuff.length );
				buffer.write( certVerifyBuff );
		    } catch (NoSuchAlgorithmException e) {
		    } catch (InvalidKeyException e) {
		    } catch (SignatureException e) {
		    }
		    catch( IOException e )
		    {
		    }
		}
		

    }
}
