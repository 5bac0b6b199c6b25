// Stand-in for the ECCpresso library: curve parameters, handed on to BouncyCastle.
package com.zalmerix.ecc.interfaces;

import org.bouncycastle.crypto.params.ECNamedDomainParameters;

/**
 * The parameters of a named curve.
 */
public interface ECParams {
    ECNamedDomainParameters getDomain();
}
