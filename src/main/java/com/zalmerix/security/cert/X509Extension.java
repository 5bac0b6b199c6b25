package com.zalmerix.security.cert;

import java.util.Vector;

/**
 * The extension accessors of a certificate. Unlike java.security.cert.X509Extension, the OID lists
 * are Vectors of dotted-decimal Strings.
 */
public interface X509Extension {

  public Vector getCriticalExtensionOIDs();

  public byte[] getExtensionValue(String oid);

  public Vector getNonCriticalExtensionOIDs();

  public boolean hasUnsupportedCriticalExtension();
}
