package com.zalmerix.tls;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test helper: the example's credentials for this library and for the JDK's SunJSSE peer.
 */
public class Peers {

    public static final String DIR = "example/";
    public static final char[] PASSWORD = "password".toCharArray();

    /** A TLSSystem with the identity (may be null) and the trusted certificates (may be null). */
    public static TLSSystem system(String identity, String trusted) throws Exception {
        CertificateSupport cs = new CertificateSupport();
        if (identity != null) {
            cs.loadLocalIdentity(new FileInputStream(DIR + identity), PASSWORD);
        }
        if (trusted != null) {
            cs.loadTrustedCertificates(new FileInputStream(DIR + trusted));
        }
        return new TLSSystem(cs);
    }

    /** A SunJSSE context with the identity (may be null) and the trusted certificates (may be null). */
    public static SSLContext sun(String identity, String trusted) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        KeyManagerFactory kmf = null;
        if (identity != null) {
            String pem = new String(Files.readAllBytes(Paths.get(DIR + identity)), "ISO-8859-1");
            int keyAt = pem.indexOf("-----BEGIN ENCRYPTED PRIVATE KEY-----");
            Collection chain = cf.generateCertificates(
                new ByteArrayInputStream(pem.substring(0, keyAt).getBytes("ISO-8859-1")));
            String b64 = pem.substring(keyAt + 37,
                                       pem.indexOf("-----END ENCRYPTED PRIVATE KEY-----"));
            EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(Base64.getMimeDecoder().decode(b64));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(epki.getAlgName());
            PKCS8EncodedKeySpec spec = epki.getKeySpec(skf.generateSecret(new PBEKeySpec(PASSWORD)));
            String alg = identity.startsWith("dsa") ? "DSA" : identity.startsWith("ec") ? "EC" : "RSA";
            PrivateKey key = KeyFactory.getInstance(alg).generatePrivate(spec);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setKeyEntry("id", key, PASSWORD, (Certificate[]) chain.toArray(new Certificate[0]));
            kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, PASSWORD);
        }
        TrustManagerFactory tmf = null;
        if (trusted != null) {
            KeyStore ts = KeyStore.getInstance("PKCS12");
            ts.load(null, null);
            int i = 0;
            for (Object c : cf.generateCertificates(new FileInputStream(DIR + trusted))) {
                ts.setCertificateEntry("ca" + i++, (Certificate) c);
            }
            tmf = TrustManagerFactory.getInstance("PKIX");
            tmf.init(ts);
        }
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf == null ? null : kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
        return ctx;
    }
}
