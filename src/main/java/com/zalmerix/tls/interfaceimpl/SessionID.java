package com.zalmerix.tls.interfaceimpl;

import com.zalmerix.tls.record.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Session identifier of up to 32 bytes; an empty one marks a session that
 * cannot be resumed.
 */
public class SessionID implements Serializable {

  private byte[] id;

  /**
   * Constructor creates an empty session identifier.
   */
  public SessionID() {
    id = new byte[0];
  }

  /**
   * Constructor creates a random 32 byte session identifier.
   * @param random SecureRandom object
   */
  public SessionID(SecureRandom random) {
    id = new byte[32];
    random.nextBytes(id);
  }

  /**
   * Constructor reading a one byte length and the identifier from a message.
   * @param in InputStream object
   */
  public SessionID(InputStream in) throws IOException {
    id = Util.readBytesLength8(in);
  }

  public SessionID(byte[] id) {
    this.id = id;
  }

  public byte[] getID() {
    return id;
  }

  public boolean isEmpty() {
    return id.length == 0;
  }

  /**
   * @return the length byte followed by the identifier
   */
  public byte[] toByteArray() {
    byte[] result = new byte[id.length + 1];
    result[0] = (byte)id.length;
    System.arraycopy(id, 0, result, 1, id.length);
    return result;
  }

  public boolean equals(Object obj) {
    return (obj instanceof SessionID) && Arrays.equals(id, ((SessionID)obj).id);
  }

  public int hashCode() {
    return Arrays.hashCode(id);
  }
}
