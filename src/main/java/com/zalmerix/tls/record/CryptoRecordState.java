package com.zalmerix.tls.record;

import com.zalmerix.tls.ciphersuite.CryptoNames;
import com.zalmerix.tls.provider.Cipher;
import com.zalmerix.tls.provider.Mac;

import java.security.NoSuchAlgorithmException;

/**
 * This class will contain Crypto objects and the sequence number.
 */
public class CryptoRecordState implements CryptoNames {

    /**
     * Toggled each time the sequence number rolls over past 
     * Long.MAX_VALUE; when set, the top bit of the 64-bit 
     * sequence number is reported as set.
     */
    boolean topBitSet = false;

    private Cipher cipher;
    private Mac mac;
    private long sequenceNumber = 0;

    public CryptoRecordState() {
	try {
	    this.cipher = Cipher.getInstance("NullCipher");
	    this.mac    = Mac.getInstance("NullMac");

	}
	
	catch (NoSuchAlgorithmException e) {
	}
    }
    
    public CryptoRecordState(Cipher cipher, Mac mac) {
	this.cipher = cipher;
	this.mac = mac;

    }

    Cipher getCipher() {
	return cipher;
    }
        
    Mac getMac() {
	return mac;
    }

    /**
     * Returns 64-bit sequence number.
     * The top bit is used to keep track of rollovers.
     */
    byte[] getSequenceNumber() {
	if (topBitSet) {
	    sequenceNumber |= (1L << 63);

	}
	
	return Util.toUInt64(sequenceNumber);
    }

    public void incrementSequenceNumber() {
	if (sequenceNumber == Long.MAX_VALUE) {
	    topBitSet = !topBitSet;
	    sequenceNumber = 0;

        }

	else {
	    sequenceNumber++;

    	}
    }

}//end class
