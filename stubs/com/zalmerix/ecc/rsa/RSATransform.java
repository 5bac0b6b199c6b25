// Stand-in for the ECCpresso library: its "RSA" and "RSAKEYFAC" transforms, handed on to the
// JDK's JCA.
package com.zalmerix.ecc.rsa;

import com.zalmerix.ecc.scheme.CryptoTransform;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;

/**
 * Params are {key, scheme, hash}. Modes 1 and 2 sign and verify: scheme "RawRSA" works on a
 * block the caller has already padded, any other scheme is PKCS#1 v1.5 with a DigestInfo of the
 * hash named first in the hash array ("SHA-1", "MD5" or "MD2"). Modes 3 and 4 encrypt and
 * decrypt with PKCS#1 v1.5 padding. Mode 5 with {RSAPrivateKey.class} decodes PKCS#8, with
 * {RSAPublicKey.class} an X.509 SubjectPublicKeyInfo.
 */
public class RSATransform extends CryptoTransform {

    private ByteArrayOutputStream data = new ByteArrayOutputStream();

    /**
     * Modulus length in bytes.
     */
    private int size;

    public RSATransform() {
        super("RSA");
    }

    public void init(int mode, Object[] params, Random rand) throws IllegalArgumentException {
        super.init(mode, params, rand);
        data.reset();
        try {
            if (mode != 5)
                size = (((RSAKey)getJCAKey()).getModulus().bitLength() + 7) / 8;
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public void reset() {
        data.reset();
    }

    private Key getJCAKey() throws GeneralSecurityException {
        if (params[0] instanceof RSAPrivateKey)
            return ((RSAPrivateKey)params[0]).getJCAKey();
        return ((RSAPublicKey)params[0]).getJCAKey();
    }

    private boolean isRaw() {
        return "RawRSA".equals(params[1]);
    }

    private Signature getSignature() throws GeneralSecurityException {
        return Signature.getInstance(
            ((String)((Object[])params[2])[0]).replace("-", "") + "withRSA");
    }

    public int outputSize(int inputLength, boolean finalBlock) throws IllegalStateException {
        return finalBlock && mode != 2 ? size : 0;
    }

    public int transform(byte[] in, int inOffset, int inLength, byte[] out, int outOffset,
                         boolean finalBlock) throws IllegalArgumentException, IllegalStateException {
        if (in != null)
            data.write(in, inOffset, inLength);
        if (!finalBlock || mode == 2)
            return 0;
        byte[] result;
        try {
            if (mode == 1 && !isRaw()) {
                Signature signature = getSignature();
                signature.initSign((PrivateKey)getJCAKey());
                signature.update(data.toByteArray());
                result = signature.sign();
            } else {
                Cipher cipher = Cipher.getInstance(
                    mode == 1 ? "RSA/ECB/NoPadding" : "RSA/ECB/PKCS1Padding");
                cipher.init(mode == 4 ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE,
                            getJCAKey(), (SecureRandom)rand);
                result = cipher.doFinal(data.toByteArray());
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage());
        }
        data.reset();
        System.arraycopy(result, 0, out, outOffset, result.length);
        return result.length;
    }

    /**
     * A signature that is malformed or does not match gives false.
     */
    public boolean verify(byte[] sig, int offset, int length) {
        try {
            if (isRaw()) {
                Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, getJCAKey());
                return new BigInteger(1, cipher.doFinal(sig, offset, length))
                    .equals(new BigInteger(1, data.toByteArray()));
            }
            Signature signature = getSignature();
            signature.initVerify((PublicKey)getJCAKey());
            signature.update(data.toByteArray());
            return signature.verify(sig, offset, length);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    public Object transformToObject(byte[] in, int inOffset, int inLength, boolean finalBlock) {
        if (mode != 5)
            return super.transformToObject(in, inOffset, inLength, finalBlock);
        byte[] encoded = Arrays.copyOfRange(in, inOffset, inOffset + inLength);
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            if (params[0] == RSAPrivateKey.class)
                return new RSAPrivateKey((java.security.interfaces.RSAPrivateKey)
                    factory.generatePrivate(new PKCS8EncodedKeySpec(encoded)));
            java.security.interfaces.RSAPublicKey pub = (java.security.interfaces.RSAPublicKey)
                factory.generatePublic(new X509EncodedKeySpec(encoded));
            return new RSAPublicKey(pub.getModulus(), pub.getPublicExponent());
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }
}
