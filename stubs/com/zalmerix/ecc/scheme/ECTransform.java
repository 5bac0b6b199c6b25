// Stand-in for the ECCpresso library: its elliptic curve transforms ("KEYGEN", "KEYFAC", "ECDSA",
// "ECDH"), handed on to BouncyCastle's lightweight API.
package com.zalmerix.ecc.scheme;

import com.zalmerix.ecc.interfaces.ECKey;
import com.zalmerix.ecc.interfaces.ECParams;
import com.zalmerix.ecc.interfaces.ECPublicKey;
import com.zalmerix.ecc.spec.ECPrivateKeySpec;
import com.zalmerix.ecc.spec.ECPublicKeySpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.util.BigIntegers;

/**
 * Mode 5 with {ECParams} generates a key pair, with {key interface, ECParams} decodes a key
 * (public: an ANSI X9.62 point, private: PKCS#8). Mode 1 with {ECPrivateKeySpec} signs and
 * mode 2 with {ECPublicKeySpec} verifies an already computed digest; signatures are r || s, each
 * as long as the curve order. Mode 7 with {private, public} gives the ECDH secret, the x
 * coordinate as long as the field.
 */
public class ECTransform extends CryptoTransform {

    private ByteArrayOutputStream data = new ByteArrayOutputStream();

    public ECTransform() {
        super("EC");
    }

    public void init(int mode, Object[] params, Random rand) throws IllegalArgumentException {
        super.init(mode, params, rand);
        data.reset();
    }

    public void reset() {
        data.reset();
    }

    public int outputSize(int inputLength, boolean finalBlock) throws IllegalStateException {
        if (!finalBlock || (mode != 1 && mode != 7))
            return 0;
        ECDomainParameters d = ((ECPrivateKeySpec)params[0]).getParams().getDomain();
        return mode == 1 ? 2 * ((d.getN().bitLength() + 7) / 8)
                         : (d.getCurve().getFieldSize() + 7) / 8;
    }

    public int transform(byte[] in, int inOffset, int inLength, byte[] out, int outOffset,
                         boolean finalBlock) throws IllegalArgumentException, IllegalStateException {
        if (in != null)
            data.write(in, inOffset, inLength);
        if (!finalBlock || (mode != 1 && mode != 7))
            return 0;
        ECPrivateKeySpec k = (ECPrivateKeySpec)params[0];
        ECDomainParameters d = k.getParams().getDomain();
        ECPrivateKeyParameters priv = new ECPrivateKeyParameters(k.getS(), d);
        byte[] result;
        if (mode == 1) {
            ECDSASigner signer = new ECDSASigner();
            signer.init(true, new ParametersWithRandom(priv, (SecureRandom)rand));
            BigInteger[] rs = signer.generateSignature(data.toByteArray());
            int n = (d.getN().bitLength() + 7) / 8;
            result = new byte[2 * n];
            BigIntegers.asUnsignedByteArray(rs[0], result, 0, n);
            BigIntegers.asUnsignedByteArray(rs[1], result, n, n);
        } else {
            ECDHBasicAgreement agreement = new ECDHBasicAgreement();
            agreement.init(priv);
            result = BigIntegers.asUnsignedByteArray(agreement.getFieldSize(),
                agreement.calculateAgreement(
                    new ECPublicKeyParameters(((ECPublicKeySpec)params[1]).getW(), d)));
        }
        data.reset();
        System.arraycopy(result, 0, out, outOffset, result.length);
        return result.length;
    }

    public boolean verify(byte[] sig, int offset, int length) {
        ECPublicKeySpec k = (ECPublicKeySpec)params[0];
        ECDSASigner signer = new ECDSASigner();
        signer.init(false, new ECPublicKeyParameters(k.getW(), k.getParams().getDomain()));
        int half = length / 2;
        return signer.verifySignature(data.toByteArray(),
            new BigInteger(1, Arrays.copyOfRange(sig, offset, offset + half)),
            new BigInteger(1, Arrays.copyOfRange(sig, offset + half, offset + length)));
    }

    public Object transformToObject(byte[] in, int inOffset, int inLength, boolean finalBlock) {
        if (mode != 5)
            return super.transformToObject(in, inOffset, inLength, finalBlock);
        if (params[0] instanceof ECParams) {
            ECParams p = (ECParams)params[0];
            ECKeyPairGenerator generator = new ECKeyPairGenerator();
            generator.init(new ECKeyGenerationParameters(p.getDomain(), (SecureRandom)rand));
            AsymmetricCipherKeyPair kp = generator.generateKeyPair();
            return new ECKey[] {
                new ECPrivateKeySpec(((ECPrivateKeyParameters)kp.getPrivate()).getD(), p),
                new ECPublicKeySpec(((ECPublicKeyParameters)kp.getPublic()).getQ(), p) };
        }
        ECParams p = (ECParams)params[1];
        byte[] encoded = Arrays.copyOfRange(in, inOffset, inOffset + inLength);
        if (params[0] == ECPublicKey.class)
            return new ECPublicKeySpec(p.getDomain().getCurve().decodePoint(encoded), p);
        try {
            return new ECPrivateKeySpec(
                ((ECPrivateKeyParameters)PrivateKeyFactory.createKey(encoded)).getD(), p);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }
}
