package com.zalmerix.tls.interfaceimpl;

import com.zalmerix.tls.TLSSession;
import com.zalmerix.tls.record.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * A protocol version (major, minor) together with the hello policy of its
 * TLSSession tag: whether the hello goes out in SSL 2.0 form and whether the
 * peer may choose a higher (roll forward) or lower (roll back) version.
 * Versions read from the wire carry no policy.
 */
public class ProtocolVersion implements Serializable {

  private int major;
  private int minor;
  private String tag;
  private boolean ssl2Hello = false;
  private boolean rollForward = false;
  private boolean rollBack = false;

  /**
   * Constructor
   * @param tag one of the protocol version tags of TLSSession
   */
  public ProtocolVersion(String tag) {
    this.tag = tag;
    if (tag.equals(TLSSession.TLS10) || tag.equals(TLSSession.TLS10_ONLY) ||
        tag.equals(TLSSession.TLS10_WITH_SSL20_HELLO) || tag.equals(TLSSession.ANY)) {
      major = 3;
      minor = 1;
    }
    else if (tag.equals(TLSSession.SSL30) || tag.equals(TLSSession.SSL30_ONLY) ||
             tag.equals(TLSSession.SSL30_WITH_SSL20_HELLO)) {
      major = 3;
      minor = 0;
    }
    else if (tag.equals(TLSSession.SSL20)) {
      major = 0;
      minor = 2;
    }
    else {
      throw new IllegalArgumentException("Unknown protocol version: " + tag);
    }
    // SSL2, the 2HI tags and ANY send the SSL 2.0 form of the hello
    ssl2Hello = tag.indexOf('2') != -1 || tag.equals(TLSSession.ANY);
    // only the ONLY tags keep to their own version
    rollForward = !tag.endsWith("-ONLY");
    rollBack = rollForward;
  }

  /**
   * Constructor reading the version (major, minor) from a message.
   * @param in InputStream object
   */
  public ProtocolVersion(InputStream in) throws IOException {
    major = Util.readUInt8(in);
    minor = Util.readUInt8(in);
    tag = equals(ProtocolVersions.TLS10) ? TLSSession.TLS10 :
        equals(ProtocolVersions.SSL30) ? TLSSession.SSL30 : major + "." + minor;
  }

  public int getMajor() {
    return major;
  }

  public int getMinor() {
    return minor;
  }

  public boolean isSSL2Hello() {
    return ssl2Hello;
  }

  public boolean isRollForward() {
    return rollForward;
  }

  public boolean isRollBack() {
    return rollBack;
  }

  public byte[] toByteArray() {
    return new byte[] { (byte)major, (byte)minor };
  }

  public String toString() {
    return tag;
  }

  /**
   * Versions are equal when major and minor are; the tag and policy do not count.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof ProtocolVersion)) {
      return false;
    }
    ProtocolVersion other = (ProtocolVersion)obj;
    return major == other.major && minor == other.minor;
  }

  public int hashCode() {
    return (major << 8) | minor;
  }
}
