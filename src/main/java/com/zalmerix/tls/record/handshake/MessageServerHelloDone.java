package com.zalmerix.tls.record.handshake;

@SuppressWarnings({"ucd"})
class MessageServerHelloDone
    extends HandshakeMessage
{
    // default constructor
    /**
     * Get handshake message type code.
     * @return 14
     */
    int getHandshakeType()
    {
        return 14;
    }

    /**
     * Initialize empty handshake message.
     */
    void initMessage()
    {
       // ServerHelloDone has an empty body.
       initBuffer( 0 );	
    }
}
