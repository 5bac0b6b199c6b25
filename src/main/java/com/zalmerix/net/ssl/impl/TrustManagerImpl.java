package com.zalmerix.net.ssl.impl;

import com.zalmerix.net.ssl.TrustManager;

import javax.security.cert.X509Certificate;

/**
 * The default trust manager: accepts a chain only when no problem was found.
 */
public class TrustManagerImpl implements TrustManager {

  public boolean certificateCallback(X509Certificate[] chain, int verifyResultCode, Object ref) {
    return verifyResultCode == 0;
  }
}
