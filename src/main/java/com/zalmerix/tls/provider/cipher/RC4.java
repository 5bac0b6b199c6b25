/*
 * Exposes RC4Impl's keystream through the provider's Cipher interface. init schedules the key from
 * key.getEncoded(), and each update XORs a copy of the input with the next keystream bytes.
 * Encryption and decryption are therefore the same operation, and keystream position carries
 * across calls.
 */
package com.zalmerix.tls.provider.cipher;

import com.zalmerix.tls.provider.Cipher;

import java.security.Key;

/**
 * RC4 stream cipher backed by {@link RC4Impl}. The IV passed to
 * <code>init</code> is ignored.
 */
public final class RC4 extends Cipher
{
    private RC4Impl rc4;

    public RC4() { rc4 = new RC4Impl(); }

    public int getBlockSize()
    {
        return 0;
    }

    public void init(int encryptMode, Key key, byte[] iv)
    {
        rc4.init(key.getEncoded());
    }

    public byte[] update(byte[] in) throws IllegalStateException
    {
        // Cloning leaves the caller's array unchanged, since transform works in place.
        byte[] out = in.clone();
	rc4.transform(out);
        return out;
    }

    public byte[] update(byte[] in, int inOfs, int len)
                                                throws IllegalStateException
    {
	byte[] out = new byte[len];
	System.arraycopy(in, inOfs, out, 0, len);
	rc4.transform(out);
	return out;
    }
}
