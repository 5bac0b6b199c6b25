package com.zalmerix.tls.provider.interfaces;

import java.security.PrivateKey;

/**
 * An interface for holding an elliptic curve private key.
 */
public interface ECPrivateKey extends PrivateKey {
}
