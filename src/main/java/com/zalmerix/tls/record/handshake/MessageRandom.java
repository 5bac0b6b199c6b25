package com.zalmerix.tls.record.handshake;

import com.zalmerix.tls.TLSSystem;
import com.zalmerix.tls.record.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Represents Random object in the SSL handshake protocol.
 * <PRE>
 *  struct {
 *      uint32 gmt_unix_time;
 *      opaque random_bytes[28];
 *  } Random;
 *</PRE>
 */
@SuppressWarnings({"ucd"})
class MessageRandom
{
	
	// Normally 32 bytes: a 4-byte Unix time in seconds followed by random bytes.
	private byte[] randomBytes;
    

    /**
     * Initialize 32 bytes of unix time and random bytes.
     */
    MessageRandom()
    {
        initialize( 32 );
    }

    /**
     * Initialize random bytes and unix time.
     * @param randomBytesLength total length including the 4 byte unix time
     */
    MessageRandom( int randomBytesLength )
    {
        initialize( randomBytesLength );
    }

    /**
     * Construct Random object by reading it from the input stream.
     * @param in message stream
     * @throws IOException if I/O error occurs
     */
    MessageRandom( InputStream in )
        throws IOException
    {
        // Exactly 32 bytes are always read.
        randomBytes = new byte[32];
        Util.readFully( randomBytes, in );
    }

    /**
     * Construct Random object from given bytes.
     * @param randomBytes random bytes
     */
    MessageRandom( byte[] randomBytes )
    {
        // Stored as given. createTLSClientHello passes a challenge padded or trimmed to 32 bytes.
        this.randomBytes = randomBytes;
    }

    /**
     * Get random bytes.
     * @return random bytes
     */
    byte[] getRandomBytes()
    {
        return this.randomBytes;
    }

    /**
     * Initialize random bytes and unix time.
     */
    private void initialize( int numRandom )
    {
        try
        {
            // numRandom includes the 4 time bytes, so 32 gives 28 random bytes.
            byte[] randomBytes = new byte[numRandom - 4];
            TLSSystem.getRandomNumberGenerator().nextBytes( randomBytes );
            long unixTime = System.currentTimeMillis() / 1000;

            ByteArrayOutputStream bos = new ByteArrayOutputStream( 32 );
            // The cast keeps the low 32 bits of the seconds count.
            bos.write( Util.toUInt32( (int)unixTime ) );
            bos.write( randomBytes );
            
            this.randomBytes = bos.toByteArray();
            
        }
        // anticipate errors
        catch( IOException e )
        {
        }
    }

    /**
     * Get byte array representation on this Random.
     * @return byte array
     */
    byte[] toByteArray()
    {
        return getRandomBytes();
    }

}
