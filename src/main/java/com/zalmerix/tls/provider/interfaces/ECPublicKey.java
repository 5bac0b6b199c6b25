package com.zalmerix.tls.provider.interfaces;

import java.security.PublicKey;

/**
 * An interface for holding an elliptic curve public key. Its encoding is the ANSI X9.62 point.
 */
public interface ECPublicKey extends PublicKey {
}
