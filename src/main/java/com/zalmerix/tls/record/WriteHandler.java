package com.zalmerix.tls.record;

import com.zalmerix.tls.interfaceimpl.ProtocolVersion;
import com.zalmerix.tls.interfaceimpl.ProtocolVersions;
import com.zalmerix.tls.interfaceimpl.TLSConnectionImpl;
import com.zalmerix.tls.provider.Cipher;
import com.zalmerix.tls.provider.Mac;
import com.zalmerix.tls.record.alert.Alert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class writes data through the underlying OutputStream. 
 * This class introduces a level of abstraction where low level 
 * encryption, mac and sequence number updating details are 
 * invisible to the layers above. 
 * If SSLv2ClientHello is being sent, however, no encryption, 
 * mac computation or sequence number updating is done.
 */

public class WriteHandler extends OutputStream implements ProtocolVersions {

    private OutputStream out;
    private boolean closed = false;

    private MessageFragmentor messageFragmentor;
    private CryptoRecordState cryptoRecordState;
    private TLSConnectionImpl connection;

    public WriteHandler(TLSConnectionImpl connection, OutputStream out) {
	this.connection = connection;
	this.out = out;
	messageFragmentor = new MessageFragmentor(this);
	cryptoRecordState = new CryptoRecordState();

    }

    public void close() {
	closed = true; 

    }
    
    /**
     * Writes the data as a single record. SSLv2 records are written 
     * as they are; any other data is mac'ed and encrypted with the 
     * Cryptos in CryptoRecordState, padded for block ciphers and 
     * wrapped into an SSL record which is written onto the wire.
     */
    void compressEncryptSend(int sslContentType, byte[] data) 
	throws IOException {
	compressEncryptSend(sslContentType, data, 0, data.length);

    }

    void compressEncryptSend(int sslContentType, byte[] data, int offset, 	    			     int len) throws IOException {
	if(sslContentType == Message.SSL_20_RECORD) {
	    int bLen = (0x8000 | data.length);
	    out.write(bLen >> 8);
	    out.write(bLen);
	    out.write(data);

	}

	else {
	    // No compression in this implementation
			
	    ProtocolVersion protocolVersion = connection.getProtocolVersion();

	    //Apply mac and encrypt it.
	    Mac mac = cryptoRecordState.getMac();
	    Cipher cipher = cryptoRecordState.getCipher();

	    mac.reset();
			
	    mac.update(cryptoRecordState.getSequenceNumber());
	    mac.update(Util.toUInt8(sslContentType));
	    if (protocolVersion.equals(ProtocolVersions.TLS10)) {
		mac.update(Util.toUInt8(protocolVersion.getMajor()));
		mac.update(Util.toUInt8(protocolVersion.getMinor()));
	    }
	    mac.update(Util.toUInt16(len));
	    mac.update(data, offset, len);
	    //Compute mac
	    byte[] macData = mac.doFinal();
	    int blockSize = cipher.getBlockSize();
	    int macLen = mac.getMacLength();

	    ByteArrayOutputStream bos = new ByteArrayOutputStream(len + macLen + blockSize);
			
	    //encrypt data
	    bos.write(cipher.update(data, offset, len));
			
	    //encrypt mac		
	    bos.write(cipher.update(macData));

	    //See if padding is necessary and add accordingly
	    if (blockSize > 1) { //need padding
		int paddingLen = blockSize - ((len + macLen) % blockSize) - 1;
		byte[] paddingData = new byte[paddingLen + 1];

		for(int i = 0; i <= paddingLen; i++) {
		    paddingData[i] = (byte) paddingLen;

		}

		//Encrypt padding
		bos.write(cipher.update(paddingData));

	    }		

	    Util.writeUInt8(sslContentType, out);
	    Util.writeUInt8(protocolVersion.getMajor(), out);
	    Util.writeUInt8(protocolVersion.getMinor(), out);
	    Util.writeUInt16(bos.size(), out);
	    
	    //write it out
	    bos.writeTo(out);

	    //Now increment sequence number
	    cryptoRecordState.incrementSequenceNumber();

	}

    }

    void fireAlert(Alert alert) throws IOException {
	connection.fireAlertSent(alert);

    }

    public void flush() {
	messageFragmentor.flush();

    }

    public void setCryptoRecordState(CryptoRecordState crs) {
	this.cryptoRecordState = crs;

    }

    public void write(int i) throws IOException {
	write(new byte[] { (byte) i });

    }

	/**
	 * Sends the message through the messageFragmentor.
	 */
	public void write(Message message) throws IOException {
		messageFragmentor.write(message);

    }

	/**
	 * Sends the data as application data.
	 */
	public void write(byte[] data) throws IOException {

		write(data, 0, data.length);

    }//end method

	/**
	 * Completes the handshake if needed, then sends the data as 
	 * application data through the messageFragmentor.
	 */
	public void write(byte[] b, int offset, int len) 
		throws IOException {
		if (closed) {
			throw new IOException("Write Channel Closed");
		}

		if (!connection.isHandshakeComplete()) {
			connection.completeHandshake();
		}
		
		messageFragmentor.write(b, offset, len);

    }//end method

}//end class
