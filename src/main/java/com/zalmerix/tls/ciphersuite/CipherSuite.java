/*
 * Describes one cipher suite: its name, numeric tag, key agreement code, cipher, MAC, certificate
 * type, key lengths and export flag, with equality decided by the name alone.
 */
package com.zalmerix.tls.ciphersuite;

import java.io.Serializable;

public class CipherSuite implements Serializable, Cloneable, CryptoNames { 

  private String description;
  private int tag;
  private boolean exportable;
  private String cipherAlgorithm;
  private String macAlgorithm;
  private int keyAgreementAlgorithm;
  private String certificateType;
  private int cipherKeyMaterialLength;
  private int cipherKeyLength;

  /**
   * Builds the null suite with tag 0 and exportable true; certificate type and key lengths stay at
   * null and 0.
   */
  public CipherSuite() {
    description = "TLS_NULL_WITH_NULL_NULL";
	keyAgreementAlgorithm = 0;
	cipherAlgorithm = "NullCipher";
	macAlgorithm = "NullMac";
	tag = 0x0000;
	exportable = true;
  }

  /* don't allow the user to instantiate these */
  CipherSuite(String description, int keyAgreementAlgorithm, 
		String cipherAlgorithm, String macAlgorithm, 
		String certificateType, int tag, 
		int cipherKeyMaterialLength, int cipherKeyLength, 
		boolean exportable) {

    this.description=description; 
	this.keyAgreementAlgorithm=keyAgreementAlgorithm; 
	this.cipherAlgorithm=cipherAlgorithm;
	this.macAlgorithm=macAlgorithm;
	this.certificateType=certificateType;
	this.tag = tag;
	this.cipherKeyMaterialLength = cipherKeyMaterialLength;
	this.cipherKeyLength = cipherKeyLength;
	this.exportable = exportable;

  }

  /**
   * A CipherSuite argument is reduced to its description and rechecked through the String branch,
   * so a suite equals both another suite with the same name and the bare name string;
   * TLSSystem.disableCipherSuite relies on the second form.
   */
  public boolean equals(Object obj) {

	if (obj instanceof CipherSuite) {
		CipherSuite cipherSuite = (CipherSuite)obj;
		return equals(cipherSuite.description);
	} else if (obj instanceof String) { 
		return description.equals(obj);
	} else { 
		return false;
	}
  }

  public String getCertificateType() {
	return(certificateType);
  }

  public String getCipherAlgorithm() {
    return(cipherAlgorithm);
  }

   /**
   * Returns the length of the cipher key.
   */
  public int getCipherKeyLength() {
    return(cipherKeyLength);
  } 

   /**
   * Returns the length of the cipher key material.
   */ 
  public int getCipherKeyMaterialLength() {
    return(cipherKeyMaterialLength);
  } 

  public String getDescription() {
	return(description);
  }

  public int getKeyAgreementAlgorithm() {
	return keyAgreementAlgorithm;
  }

  public String getMacAlgorithm() {
	return(macAlgorithm);
  }

  public int getTag() {
	return(tag);
  }

  public boolean isExportable() {
	return(exportable);
  }

  public String toString() {
	return description;
  }

}
