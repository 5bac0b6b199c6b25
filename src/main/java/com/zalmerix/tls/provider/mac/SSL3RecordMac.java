package com.zalmerix.tls.provider.mac;

import com.zalmerix.tls.provider.CryptoLabels;
import com.zalmerix.tls.provider.Mac;
import com.zalmerix.tls.provider.MessageDigest;

import java.security.Key;

/**
 * SSL3 record MAC implementation.
 */
public final class SSL3RecordMac extends Mac implements CryptoLabels {

    /**
     * The inner padding to use with this MD. This is meant for SSL3. It is the
     * 36h padding for MD5 or SHA.
     */
    private byte[] ipad;

    /**
     * The output padding to use with this MD. This is meant for SSL3. It is the
     * 5Ch padding for MD5 or SHA.
     */
    private byte[] opad;

    /**
     * Tells the class wheather the digest needs to be initialised with
     * <i>ipad</i>. If true then <i>ipad</i> is written to the begining of the
     * digest and all other update requests will not add the <i>ipad</i>.
     */
    private boolean firstPad = true;

    /**
     * The message digest that used to implement the MAC construction.
     */
    private MessageDigest digest;

    /**
     * The key bytes for the key used in the Mac.
     */
    private byte[] keyBytes;

    /**
     * SSL3 Record Mac is not a HMAC but a normal use of the MD.
     * Creates a new SSL3RecordMac with the specified message digest.
     * 
     * @param digest the message digest to use. Can be any class implementing
     *            the MessageDigest interface.
     */
    public SSL3RecordMac(MessageDigest digest) {
        this.digest = digest;
    }

    /**
     * Finishes the computation of the hash operation and completes the
     * SSL3RecordMac operation.
     * 
     * @return the computed hash.
     */
    public final byte[] doFinal() {

        // Cleared before finishing so the next update writes the key and ipad again for the
        // following message.
        firstPad = true;
        // This is the inner hash H(key || ipad || data). The same digest then computes the outer
        // hash H(key || opad || inner).
        byte[] digestResult = digest.digest();
        // The key is fed verbatim in front of both pads, unlike HMAC, where it is XORed into them.
        digest.update(keyBytes);
        digest.update(opad);
        return digest.digest(digestResult);
    }

    /**
     * Completes the SSL3RecordMac computation for the parameter input
     * byte array and returns the result.
     * 
     * @param input that will be used for computing the MAC.
     * @return MAC for input block.
     */
    public final byte[] doFinal(byte[] input) {
        update(input);
        return doFinal();
    }

    /**
     * Returns the byte length of the MAC computed with this object.
     * 
     * @return length of the computed MAC in bytes.
     */
    public final int getMacLength() {
        return digest.getDigestLength();
    }

    /**
     * Initialises this MAC with the key and the pads of the digest algorithm.
     * 
     * @param key the MAC key.
     */
    public final void init(Key key) {
        // Kept as given, with no padding or hashing; both passes feed it to the digest unchanged.
        keyBytes = key.getEncoded();
        digest.reset();
        // The pads are chosen by the digest's reported name, compared ignoring case. SHA1 in this
        // package reports "SHA", so it matches. Any other name throws here, leaving ipad and opad
        // unset.
        String digestAlgorithm = digest.getAlgorithm();
        if (digestAlgorithm.equalsIgnoreCase("MD5")) {
            ipad = SSL3_IPAD_MD5;
            opad = SSL3_OPAD_MD5;
        } else if (digestAlgorithm.equalsIgnoreCase("SHA")) {
            ipad = SSL3_IPAD_SHA;
            opad = SSL3_OPAD_SHA;
        } else {
            throw new IllegalStateException("Only SHA and MD5 allowed");
        }
    }

    /**
     * Resets the SSL3RecordMac.
     */
    public final void reset() {
        // Start a new MAC computation
        firstPad = true;
        digest.reset();
    }

    /**
     * Updates this object with the specified byte.
     * 
     * @param input next byte used in MAC computation.
     */
    public final void update(byte input) {
        // Wrapped so that every update path goes through the three-argument form, where the key
        // and ipad prefix is written.
        update(new byte[] {
                input
        });
    }

    /**
     * Updates this object with the specified byte array.
     * This updates the MAC with the whole array.
     * 
     * @param input next bytes used in MAC computation.
     */
    public final void update(byte[] input) {
        update(input, 0, input.length);
    }

    /**
     * Updates this object with the specified byte array.
     * This method updates with only length bytes from offset position.
     * 
     * @param input next bytes used in MAC computation.
     * @param offset index to begin encoding from.
     * @param length byte count to encode to MAC.
     */
    public final void update(byte[] input, int offset, int length) {
        // The key and ipad are written once per message, before its first data byte.
        if (firstPad) {
            digest.update(keyBytes);
            digest.update(ipad);
            firstPad = false;
        }
        digest.update(input, offset, length);
    }
}
