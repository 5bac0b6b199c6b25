// Stand-in for the ECCpresso library: a key type. The key classes in spec hold BouncyCastle
// values, on which the transforms do the work.
package com.zalmerix.ecc.interfaces;

/**
 * An elliptic curve public key.
 */
public interface ECPublicKey extends ECKey {
}
