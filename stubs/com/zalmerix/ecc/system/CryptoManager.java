// Stand-in for the ECCpresso library: hands out its transforms. Those hand RSA on to the JDK's
// JCA and elliptic curves on to BouncyCastle.
package com.zalmerix.ecc.system;

import com.zalmerix.ecc.scheme.CryptoTransform;

import java.util.Hashtable;

/**
 * Registry of transform classes by scheme name. Every getInstance builds a fresh transform.
 */
public class CryptoManager {

    private static Hashtable schemes = new Hashtable();

    static {
        addScheme("RSA", CryptoTransform.TYPE, "com.zalmerix.ecc.rsa.RSATransform", null);
        addScheme("RSAKEYFAC", CryptoTransform.TYPE, "com.zalmerix.ecc.rsa.RSATransform", null);
        addScheme("ECDSA", CryptoTransform.TYPE, "com.zalmerix.ecc.scheme.ECTransform", null);
        addScheme("ECDH", CryptoTransform.TYPE, "com.zalmerix.ecc.scheme.ECTransform", null);
        addScheme("KEYGEN", CryptoTransform.TYPE, "com.zalmerix.ecc.scheme.ECTransform", null);
        addScheme("KEYFAC", CryptoTransform.TYPE, "com.zalmerix.ecc.scheme.ECTransform", null);
    }

    /**
     * Registers implClass, which needs a public no-argument constructor, under name. typeClass
     * and the last argument are not used.
     */
    public static void addScheme(String name, String typeClass, String implClass, Object arg) {
        schemes.put(name, implClass);
    }

    /**
     * An unknown name gives IllegalArgumentException.
     */
    public static Object getInstance(String type, String name) {
        try {
            return Class.forName((String)schemes.get(name)).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException(type + " " + name + " not available");
        }
    }
}
