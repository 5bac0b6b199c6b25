/*
 * Builds one shared ProtocolVersion per TLSSession tag when the interface is first used, so a tag
 * the constructor rejects would fail that initialization. Because equals compares only major and
 * minor, TLS10, TLS10_ONLY and ANY are all equal as 3.1. They differ only in hello and roll
 * policy.
 */
package com.zalmerix.tls.interfaceimpl;

import com.zalmerix.tls.TLSSession;

/**
 * The protocol versions, one for each protocol version tag of TLSSession.
 */
public interface ProtocolVersions {
  public static final ProtocolVersion SSL20 = new ProtocolVersion(TLSSession.SSL20);

  public static final ProtocolVersion SSL30 = new ProtocolVersion(TLSSession.SSL30);

  public static final ProtocolVersion TLS10 = new ProtocolVersion(TLSSession.TLS10);

  public static final ProtocolVersion TLS10_WITH_SSL20_HELLO =
      new ProtocolVersion(TLSSession.TLS10_WITH_SSL20_HELLO);

  public static final ProtocolVersion SSL30_WITH_SSL20_HELLO =
      new ProtocolVersion(TLSSession.SSL30_WITH_SSL20_HELLO);

  public static final ProtocolVersion TLS10_ONLY = new ProtocolVersion(TLSSession.TLS10_ONLY);

  public static final ProtocolVersion SSL30_ONLY = new ProtocolVersion(TLSSession.SSL30_ONLY);

  public static final ProtocolVersion ANY = new ProtocolVersion(TLSSession.ANY);
}
