package com.zalmerix.net.ssl;

import javax.security.cert.X509Certificate;

/**
 * Makes the final decision on a peer's certificate chain. The result code holds the problems found
 * in the chain: 0x01 chain break, 0x02 outside validity, 0x04 top not self-issued, 0x08 bad
 * signature, 0x10 nothing in the chain is trusted.
 */
public interface TrustManager {

  /**
   * @return true to accept the chain
   */
  public boolean certificateCallback(X509Certificate[] chain, int verifyResultCode, Object ref);
}
