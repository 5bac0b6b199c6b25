/*
 * Base for the DSA key classes; subclass constructors fill in params.
 */
package com.zalmerix.security.cert.internal.x509;

import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;

public class DSAKeyImpl implements DSAKey {

  protected DSAParams params;
  
  public DSAParams getParams() {
    return params;
  }

}
