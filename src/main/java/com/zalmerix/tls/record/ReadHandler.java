package com.zalmerix.tls.record;

import com.zalmerix.tls.interfaceimpl.ProtocolVersion;
import com.zalmerix.tls.interfaceimpl.ProtocolVersions;
import com.zalmerix.tls.interfaceimpl.TLSConnectionImpl;
import com.zalmerix.tls.provider.Cipher;
import com.zalmerix.tls.provider.Mac;
import com.zalmerix.tls.record.alert.Alert;
import com.zalmerix.tls.record.handshake.HandshakeHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/** 
 * This class reads the byte stream from the underlying 
 * InputStream, decrypts and verifies the records and 
 * passes their content to the handshake and alert handlers 
 * or buffers it as application data.
 */

public class ReadHandler extends InputStream implements ProtocolVersions {

    private InputStream in;
    private CryptoRecordState cryptoRecordState;
    private boolean closed = false;

    private TLSConnectionImpl connection;

    private byte[] dataBuffer = new byte[0];//data read 
    private int dataBufferLen = 0;  

    public ReadHandler(TLSConnectionImpl connection, InputStream in) {
	this.connection = connection;
	this.in = in;
	cryptoRecordState = new CryptoRecordState();

    }
    
    public void close() {
	closed = true;

    }

    /**
     * Reports the alert and closes the connection unless the alert 
     * is ignored.
     */
    private void fireAlert(Alert alert) throws IOException {
	if (!connection.fireAlertSent(alert).isIgnored()) {
	    connection.close();

	}
    }

    /**
     * Reports a bad_record_mac alert and rejects the record.
     */
    private void rejectRecord() throws IOException {
	fireAlert(new Alert(Alert.FATAL, 20));
	throw new IOException("Bad record MAC");

    }

    /**
     * Based on sslContentType value, processes the record content:
     * <ul>
     * <li>Alert messages are passed to the alert handler.
     * <li>Handshake messages are passed to the handshake handler.
     * <li>Application data is appended to dataBuffer.
     * </ul>
     */
    private void interpretContent(byte[] messageContent, int len, 
				  int sslContentType) throws IOException {
	HandshakeHandler hh = connection.getHandshakeHandler();

	switch (sslContentType) {
	case Message.ALERT:
	    {
		ByteArrayInputStream bais = 
		    new ByteArrayInputStream(messageContent, 0, len);
		
		connection.getAlertHandler().handleAlertMessages(bais);
		break;

	    }
	    
	case Message.HANDSHAKE : hh.handleHandshakeMessages(messageContent, 
							    len);
	    break;

	    
	case Message.CHANGE_CIPHER_SPEC : hh.handleChangeCipherSpec();
	    break;

	case Message.APPLICATION_DATA : 
	    if (!connection.isHandshakeComplete()) {
		Alert a = new Alert(Alert.FATAL, 47);
		
		fireAlert(a);

	    }

	    byte[] newDataBuf = new byte[len + dataBufferLen];

	    System.arraycopy(dataBuffer, 0, newDataBuf, 0,dataBufferLen);
	    System.arraycopy(messageContent, 0, newDataBuf, dataBufferLen, len);

	    dataBuffer = newDataBuf;
	    dataBufferLen = dataBufferLen + len;

	    break;

	case Message.SSL_20_RECORD :
	    if (!connection.isHandshakeComplete()) {
		hh.handleVersion2HandshakeMessages(messageContent);

	    }

	    else {
		byte[] newDataBuffer = 
		    new byte[len + dataBufferLen];

		System.arraycopy(dataBuffer, 0, newDataBuffer, 0,
				 dataBufferLen);
		
		System.arraycopy(messageContent, 0, newDataBuffer, 
				 dataBufferLen, len);
		
		dataBuffer = newDataBuffer;
		dataBufferLen = dataBufferLen + len;

	    }
	    
	    break;

	default : 
	    Alert a = new Alert(Alert.FATAL, 50);

	    fireAlert(a);

	}//end switch


    }//end interpretContent
    
public int read() throws IOException {
	byte[] data = new byte[1];
	if (read(data) != -1) {
	    return data[0] & 0xff;
	} else {
	    return -1;
	}
    }

    public int read(byte[] buffer) throws IOException {
	return read(buffer, 0, buffer.length);

    }

    /**
     * Reads from internal buffer and reads from transport if needed
     */
    public int read(byte[] buffer, int offset, int length) throws IOException {

	if (closed) {
	    return -1;//stream ended
	}

        try {
            while (dataBufferLen <= 0 && length > 0) {
                if (!connection.isHandshakeComplete()) {
                    connection.completeHandshake();

                }            
                readRecord();
                if (closed) return -1;//close_notify received
            }
        }
        catch (IOException e) {
            if (e instanceof EOSException) { 
                return -1;
            }
            else {
                throw e;
            }
        }

	if (offset == 0) {
	    if (dataBufferLen >= length) {
		System.arraycopy(dataBuffer, 0, buffer, 0, length);
		System.arraycopy(dataBuffer, length, dataBuffer, 0, 
				 dataBufferLen - length);
		dataBufferLen -= length;

		return length;//bytes written
	    }
	    
	    else {
		int ret = dataBufferLen;
		System.arraycopy(dataBuffer, 0, buffer, 0, dataBufferLen);
		dataBufferLen = 0;

		return ret; //bytes written

	    }
	}//end if
	
	else {
	    if (length > dataBufferLen) {
		length = dataBufferLen;
		System.arraycopy(dataBuffer, 0, buffer, offset, length);

	    }
	    
	    else {
		System.arraycopy(dataBuffer, 0, buffer, offset, length);
		System.arraycopy(dataBuffer, length, dataBuffer, 0, 
				 dataBufferLen - length);

	    }

	    dataBufferLen -= length;
	    return length;

	}//end else
	
    }

    /**
     * Reads a complete SSL record by reading the SSL record header 
     * and then reading SSL record length bytes of data. This data 
     * is decrypted and Mac verified. The messageContent
     * is interpreted according to the sslContentType. 
     * The sequence number is incremented. 
     * SSLv2 records are handled here.
     */
    private void readRecord() throws IOException {
        
        int sslContentType = 0;
        int major;
        int minor;
        
        Cipher cipher = cryptoRecordState.getCipher();
        Mac mac = cryptoRecordState.getMac();
        byte[] byteStream;
        int dataLength = 0;
        int firstByte = Util.readUInt8(in);
        int secondByte;
        
        //SSLv2 detection
        //If msb is set, then it is SSLv2.
        if ((firstByte & 0x80) == 0x80) {//SSLv2 detected
            //according to SSLv2 requirements, b15 
            // of length is always 0.  Therefore, ignore the 
            // 8th bit of the first byte.
            secondByte = Util.readUInt8(in);
            // calculate total length of SSLv2 message
            int totalLength = ((firstByte & 0x3f) << 8) | secondByte;			     
            
            // version 2.0
            major = 2;
            minor = 0;
            int macLen = mac.getMacLength(); // get length of MAC
 
            // Read the MAC from input Stream but discard it
            byte[] mac_data = new byte[macLen];
            Util.readFully(mac_data, in); 

            // read in actual data into byteStream
            byteStream = new byte[totalLength]; // allocate data buffer for data
            Util.readFully(byteStream, in); // read data into buffer
            
        } 
        else {//normal, non SSLv2 Record
            sslContentType = firstByte;
            major = Util.readUInt8(in);
            minor = Util.readUInt8(in);
            byteStream = Util.readBytesLength16(in);
            
        }

        // 1. Decrypt.
        // 2. Strip MAC and padding.
        // 3. Verify MAC.
        byteStream = cipher.update(byteStream);
        
        int macLen = mac.getMacLength();
        int originalDataLen = byteStream.length - macLen;
        
        if (originalDataLen < 0) {
            rejectRecord();
        }
        
        dataLength = originalDataLen;
        
        ProtocolVersion protocolVersion = connection.getProtocolVersion();
        
        boolean badPadding = false;
        
        if (cipher.getBlockSize() > 1) {
            if (byteStream.length == 0) {
                rejectRecord();
            }
            
            int padValue = byteStream[byteStream.length -1] & 0xff;
            int paddingLen = 1 + padValue; // pad len not protected by MAC
            
            if (paddingLen > originalDataLen) {
                badPadding = true;
            }
            else {
                if (protocolVersion.equals(ProtocolVersions.TLS10)) {
                    int padDiff = 0;
                    for (int i = 1; i <= paddingLen; i++) {
                        padDiff |= (byteStream[byteStream.length - i] & 0xff) ^ padValue;
                    }
                    if (padDiff != 0) {
                        badPadding = true;
                    }
                }
                
                if (!badPadding) {
                    dataLength -= paddingLen;
                }
            }
            
        }
        
        // Verify Mac
        byte[] macCalc;
       
        mac.update(cryptoRecordState.getSequenceNumber());
        mac.update(Util.toUInt8(sslContentType));
        if(protocolVersion.equals(ProtocolVersions.TLS10)) {
            mac.update(Util.toUInt8(major));
            mac.update(Util.toUInt8(minor));
        }
        mac.update(Util.toUInt16(dataLength)); 
        
        mac.update(byteStream , 0, dataLength);

        macCalc = mac.doFinal();			        
        
        int macDiff = 0;
        for (int i=0; i < macLen; i++) {
            macDiff |= byteStream[i+dataLength] ^ macCalc[i];
        }
        
        if (macDiff != 0 || badPadding) {
            rejectRecord();
        }
       
        //Increment the sequence number
        cryptoRecordState.incrementSequenceNumber();
        
        
        interpretContent(byteStream, dataLength, sslContentType);
        
    }//end readRecord()


    
    /**
     * Reads records until the connection's handshake is complete.
     */
    public void readUntilHandshakeComplete() throws IOException {
        while (! this.connection.isHandshakeComplete()) {
                readRecord();

        }
        
    }//end method

    /**
     * Sets the Crypto State of the record.
     */
    public void setCryptoRecordState(CryptoRecordState state) {
        this.cryptoRecordState = state;
        
    }
    
}//end class
