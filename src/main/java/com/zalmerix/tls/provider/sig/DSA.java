/*
 * Signs and verifies DSA signatures, encoded as a DER SEQUENCE of the two INTEGERs r and s.
 * initSign or initVerify first loads the key and the domain parameters p, q and g from the key's
 * DSAParams. Each update call then feeds bytes either to a SHA-1 digest or, in raw mode, into a
 * byte buffer. sign and verify turn that data into the message value m and empty the digest or
 * buffer, so the next signature starts with no data. The "raw" and "k" settings come in through
 * setParameter, and a k set there is used for every signature until it is set to null again.
 */
package com.zalmerix.tls.provider.sig;

import com.zalmerix.tls.provider.MessageDigest;
import com.zalmerix.tls.provider.Signature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

/*
     This class should always return DER-encoded signatures.
*/

public final class DSA
    extends Signature
    implements Cloneable
{
    
    
    ///\/\/\/\/\/\/\/\/\     ATTRIBUTES     /\/\/\/\/\/\/\/\/\//
    private SecureRandom   secureRandom;
    /**
     * SHA-1 digest of the data passed to update when raw is false; it stays null if the
     * constructor's lookup fails.
     */
    private MessageDigest  sha;
    /**
     * When true, update buffers the bytes in rawInput and sign and verify use those bytes directly
     * as the message value instead of hashing them.
     */
    private boolean        raw = false;
    /**
     * Raw-mode input buffer; sign and verify reset it after reading it.
     */
    private ByteArrayOutputStream rawInput;
    /**
     * Copied from the key's DSAParams by initParams; sign and verify both need these values.
     */
    private BigInteger     g, p, q;
    /**
     * x is set only by initSign and y only by initVerify, so each operation needs its own init
     * call first.
     */
    private BigInteger     x, y;
    /**
     * Nonce set through setParameter("k"); while it is non-null, sign uses it instead of drawing a
     * random value.
     */
    BigInteger            k = null;
    /////////////////////////////////////////////////////////////////////////
    ///\/\/\/\/\/\/\/\/\/\    PUBLIC METHODS    //////////////////////////////
    /**
     * Construct a DSA object.
     *
     */
    public DSA() {
        rawInput = new ByteArrayOutputStream();
        try {
            // The NoSuchAlgorithmException is swallowed, which leaves sha null.
            sha = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException nsae) {
        }
    }
    /////////////////////////////////////////////////////////////////////////
    /**
     * Creates a copy of this object, including its buffered input, digest
     * state, keys and domain parameters.
     * @return a cloned DSA object.
     */
    public Object clone() throws CloneNotSupportedException {
        // The copy starts from a new object and then takes over this object's buffered input,
        // digest, keys, parameters and raw flag.
        DSA sig = new DSA();
        sig.rawInput = new ByteArrayOutputStream(20);
        try {
            // Copies the raw bytes buffered so far, so both objects can go on independently.
            sig.rawInput.write(rawInput.toByteArray());
        } catch (IOException ioe) { }
        // The digest is cloned so that later updates to the copy do not change this object's hash
        // state.
        sig.sha = (MessageDigest)sha.clone();
        // Both objects share the same random source.
        sig.secureRandom = secureRandom;
        sig.x = x == null ? null : x.abs();
        sig.y = y == null ? null : y.abs();
        sig.q = q == null ? null : q.abs();
        sig.p = p == null ? null : p.abs();
        sig.g = g == null ? null : g.abs();
        sig.raw = raw;
        return sig;
    } // clone

    /////////////////////////////////////////////////////////////////////////
    /** 
     * Retrieve the value of a previously set parameter.
     *
     * @param param The name of the parameter to be retrieved.
     * @return the value of the parameter or null if there is no
     * parameter by that name
     * @see DSA#setParameter(String, Object)
     */
    public Object getParameter(String param){
        // Only "raw" can be read, and the name is matched without regard to case; any other name,
        // including "k", gives null.
        if(param.equalsIgnoreCase("raw")){
            return new Boolean(raw);
        }
        return null;
    }
    
    ////////////////////////////////////////////////////////////////////////
    private void initParams(DSAParams params){
        // Shared by initSign and initVerify, so a later init replaces the parameters set by an
        // earlier one.
        p = params.getP();
        q = params.getQ();
        g = params.getG();
    }
    ////////////////////////////////////////////////////////////////////////
    /**
     *
     * @param privateKey The private key of the identity whose signature 
     * will be generated.
     * @param secureRandom the random bit source to use during signature
     * generation.
     */
    public void initSign(PrivateKey privateKey,
                      SecureRandom  secureRandom)
    throws InvalidKeyException
    {
        // Keys of any other type are rejected before any state changes.
        if (!(privateKey instanceof DSAPrivateKey)) {
            throw new InvalidKeyException("not a DSA private key.");
        } else {
            DSAPrivateKey key = (DSAPrivateKey)privateKey;
            x = key.getX();
            // Kept for drawing k in sign when no fixed k has been set.
            this.secureRandom = secureRandom;
            initParams(key.getParams());            
        }
    }
    ////////////////////////////////////////////////////////////////////////
    /**
     *
     * @param publicKey the public key of the identity whose signature is
     * going to be verified.
     */
    public void initVerify(PublicKey publicKey)
    throws InvalidKeyException
    {
        if (!(publicKey instanceof DSAPublicKey)) {
            throw new InvalidKeyException("not a DSA public key: "
                                          + publicKey);
        } else {
            DSAPublicKey key = (DSAPublicKey)publicKey;
            // Only y is replaced here; an x from an earlier initSign is left unchanged.
            y = key.getY();
            initParams(key.getParams());
        }
    }
    ////////////////////////////////////////////////////////////////////////
    /**
     * Set the value of a parameter with the given name.
     *
     * @param param The name of the parameter to be set.
     * @param value the object which represents the parameter value.
     */
    public void setParameter(String param, Object value){
        // value must be a Boolean for "raw" and a BigInteger for "k"; any other name is ignored.
        if (param.equalsIgnoreCase("raw")) {
            raw = ((Boolean)value).booleanValue();
        } else if (param.equalsIgnoreCase("k")) {
            k = (BigInteger)value;
        }
    }
    ////////////////////////////////////////////////////////////////////////
    /**
     * The returned signature is DER-encoded as a SEQUENCE of the two
     * INTEGERs r and s.
     */
    public byte[] sign()
    throws SignatureException {
        // This local k shadows the field, so a k drawn at random is never stored.
        BigInteger k = null;
        if (this.k != null) {
            k = this.k;
        } else {
            do {
                // Draws a number with as many bits as q and retries until it is below q. For
                // example, with a 160-bit q each candidate lies in [0, 2^160), and because q is at
                // least 2^159, at least half of the draws are kept.
                k = new BigInteger(q.bitLength(), secureRandom);
            } while (k.compareTo(q) >= 0);
        } 
        // r = (g^k mod p) mod q.
        BigInteger r = g.modPow(k, p).mod(q);
        BigInteger m = null;
        if (raw) {
            // In raw mode the buffered bytes are read as an unsigned big-endian number without
            // hashing, and the buffer is cleared for the next signature.
            m = new BigInteger(1, rawInput.toByteArray());
            rawInput.reset();
        }
        else {
		// The SHA-1 output is read as an unsigned number; the reset starts a fresh hash for the
		// next message.
		m = new BigInteger(1, sha.digest());
            sha.reset();
        }
        // s = k^-1 (m + x*r) mod q. t is not reduced first, because the final mod q gives the same
        // result.
        BigInteger t = m.add(x.multiply(r));
        BigInteger s = k.modInverse(q).multiply(t).mod(q);
        // convert signature into DER format
        ByteArrayOutputStream signature 
            = new ByteArrayOutputStream(48);
        try {
            // DER format.
            byte R[] = r.toByteArray();
            byte S[] = s.toByteArray();
            // SEQUENCE tag 0x30, then a single length byte that covers two INTEGER headers of 2
            // bytes each plus both contents. With a 160-bit q, r and s take at most 21 bytes each,
            // since toByteArray adds a zero byte when the top bit is set, so the length is at most
            // 46 and the whole signature at most 48 bytes.
            signature.write(0x30);
            signature.write(4 + R.length + S.length);
            // INTEGER tag 0x02, followed by the minimal two's-complement bytes from toByteArray.
            signature.write(2);
            signature.write(R.length);
            signature.write(R);
            signature.write(2);
            signature.write(S.length);
            signature.write(S);
        } catch (IOException ioe) {
            throw new SignatureException();
        }
        return signature.toByteArray();
    } // sign()
    ////////////////////////////////////////////////////////////////////////
    public int sign(byte[] outbuf,
                    int offset,
                    int len) 
    throws SignatureException {
        // The signature is produced first, so the data is consumed even when the buffer then turns
        // out to be too short.
        byte[] tmp = sign();
        if (len < tmp.length) {
            throw new SignatureException("output buffer too short");
        }
        // After the check above this is always tmp.length.
        int length = Math.min(len, tmp.length);
        System.arraycopy(tmp, 0, outbuf, offset, length);
        return length;
    }
    ////////////////////////////////////////////////////////////////////////
    public String toString(){
        return "";
    }
    ////////////////////////////////////////////////////////////////////////
    public void update(byte b)
    throws SignatureException{
        // The raw flag decides whether the byte is buffered or hashed.
        if (raw) {
            rawInput.write(b);
        } else {
            sha.update(b);
        }
    } // update(byte)
    ////////////////////////////////////////////////////////////////////////
    public void update(byte[] buffer)
    throws SignatureException {
        update(buffer, 0, buffer.length);
    }
    ////////////////////////////////////////////////////////////////////////
    public void update(byte[] buffer,
                       int offset,
                       int len)
    throws SignatureException {
        if (raw) {
            rawInput.write(buffer, offset, len);
        } else {
            sha.update(buffer, offset, len);
        }
    } // update(buffer)
    ////////////////////////////////////////////////////////////////////////
    public boolean verify(byte[] signature)
    throws SignatureException {
        BigInteger r, s;
        // convert from DER format
        try {
            ByteArrayInputStream der 
                = new ByteArrayInputStream(signature);
            // The first byte must be 0x30 and the second must equal the number of bytes still
            // unread. The left read happens first, so available() is taken after both bytes are
            // read; for example, a 46-byte body needs 46 here.
            if (der.read() != 0x30 || 
                der.read() != der.available()) {
                throw new IOException("Bad DER encoding");
            }
            // r and s are read in order, and any bytes left after s are rejected below.
            r = readDERInteger(der);
            s = readDERInteger(der);
            if (der.available() != 0) {
                throw new IOException("Bad DER encoding");
            }
        } catch (IOException ioe) {
            // the data of this signature is dropped, as after a verification
            rawInput.reset();
            // On a parse error the pending data is dropped, so the next verify starts empty, and
            // the message is passed on in a SignatureException.
            sha.reset();
            throw new SignatureException (ioe.getMessage ());
        }
        BigInteger m = null;
        // m is built exactly as in sign, and the stored data is consumed before the range check,
        // so a false result also clears it.
        if (raw) {
            m = new BigInteger(1, rawInput.toByteArray());
            rawInput.reset();
        }
        else {
		m = new BigInteger(1, sha.digest());
            sha.reset();
        }

        // r and s must each lie in the open range (0, q); otherwise the result is false without
        // any modular arithmetic.
        if (r.signum() <= 0 || r.compareTo(q) >= 0 ||
            s.signum() <= 0 || s.compareTo(q) >= 0) {
            return false;
        }

        // u1 = m*s^-1 and u2 = r*s^-1 mod q; then v = ((g^u1 * y^u2) mod p) mod q, and the
        // signature holds only when v equals r.
        BigInteger invS = s.modInverse(q);
        BigInteger u1 = m.multiply(invS).mod(q);
        BigInteger u2 = r.multiply(invS).mod(q);
        BigInteger v = g.modPow(u1, p).multiply(y.modPow(u2,p)).mod(p).mod(q);
        return v.equals(r);
    } // verify(byte[])   

    ////////////////////////////////////////////////////////////////////////
    private static BigInteger readDERInteger(ByteArrayInputStream in)
    throws IOException {
        // Each integer must start with the INTEGER tag 0x02.
        if (in.read() != 0x02) {
            throw new IOException("Bad DER encoding");
        }
        // Only the short length form 1..127 is accepted, and it may not exceed the bytes left; at
        // end of stream read returns -1, which is rejected.
        int len = in.read();
        if (len <= 0 || len > 0x7f || len > in.available()) {
            throw new IOException("Bad DER encoding");
        }
        byte[] b = new byte[len];
        if (in.read(b, 0, len) != len) {
            throw new IOException("Bad DER encoding");
        }
        // The bytes are read as two's complement, so content with its top bit set gives a negative
        // value, which verify then rejects.
        return new BigInteger(b);
    }
    
///////////////////////////////////////////////////////////////////////////

}//class
