package com.zalmerix.tls.record.handshake;

@SuppressWarnings({"ucd"})
class MessageHelloRequest
    extends HandshakeMessage
{
    // default constructor
    /**
     * Get handshake message type code.
     * @return 0
     */
    int getHandshakeType()
    {
        return 0;
    }

    /**
     * Initialize handshake message.
     */
    void initMessage()
    {
    	// HelloRequest has an empty body.
    	initBuffer( 0 );
    }
}
