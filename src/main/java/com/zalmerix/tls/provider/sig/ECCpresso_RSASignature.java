/*
 * Adapts the library's "RSA" CryptoTransform to the Signature API, picking the encoding from the
 * name given to the constructor. Names containing SHA, MD5 or MD2 select the PKCS#1 v1.5 encoding
 * with that hash, and data from update is streamed into the transform. The exact name "RSA"
 * selects raw mode: update collects the bytes, and sign or verify pads them into a block of 01, FF
 * bytes, 00 and the data before handing it to the transform. The constructor registers the MD5,
 * MD2 and NoHash schemes with CryptoManager the first time any instance is built.
 */
package com.zalmerix.tls.provider.sig;

import com.zalmerix.ecc.rsa.RSAPrivateKey;
import com.zalmerix.ecc.rsa.RSAPublicKey;
import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.tls.provider.Signature;
import com.zalmerix.tls.provider.spec.ECCpresso_RSAPrivateKey;
import com.zalmerix.tls.provider.spec.ECCpresso_RSAPublicKey;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;

public class ECCpresso_RSASignature extends Signature {


  //###################  ATTRIBUTES

  CryptoTransform rsa;

  /**
   * Raw-mode accumulator; null means no data yet, and sign and verify set it back to null.
   */
  byte[] digest = null;
  /**
   * signatureType is fixed per instance, so every init takes the same branch and sets or leaves
   * this flag the same way.
   */
  boolean isRaw = false;
  /**
   * Key length in bytes rounded up, used only in raw mode.
   */
  int keyLen;
  String signatureType;

  public ECCpresso_RSASignature (String signatureType) throws ClassNotFoundException
  {
	rsa = (CryptoTransform) CryptoManager.getInstance( CryptoTransform.TYPE, "RSA" );
	this.signatureType = signatureType;
	// The static flag limits scheme registration to the first instance created.
	if (!addedHashes) {
	  CryptoManager.addScheme( "MD5", "com.zalmerix.ecc.scheme.CryptoTransform",
							   "com.zalmerix.tls.provider.sig.ECCpresso_RSASignature_MD5Transform", null );

	  CryptoManager.addScheme( "MD2", "com.zalmerix.ecc.scheme.CryptoTransform",
							   "com.zalmerix.tls.provider.sig.ECCpresso_RSASignature_MD2Transform", null );

	  // NoHash is the scheme that raw mode passes in its init parameters.
	  CryptoManager.addScheme( "NoHash", "com.zalmerix.ecc.scheme.CryptoTransform", "com.zalmerix.ecc.rsa.NoHash", null );
	  addedHashes = true;
	}
  }

  public void initSign(PrivateKey key, SecureRandom rand)
	  throws InvalidKeyException {
	if( !( key instanceof ECCpresso_RSAPrivateKey ) ) {
	  throw new InvalidKeyException( "Not an RSA Private Key" );
	}
	Object[] ht = null;
	String sigType = "EMSA-PKCS1-v1_5-Encode";  // default for PKCS#1 v1.5
	// The checks run in order, so a name that contains both SHA and MD5 takes SHA. A name matching
	// no branch leaves ht null with the default encoding.
	if (signatureType.indexOf ("SHA") >= 0)
	  ht = new Object[] { "SHA-1", "MGF1" };
	else if ((signatureType.indexOf ("MD5") >= 0) ||
			 (signatureType.indexOf ("MD-5") >= 0))
	  ht = new Object[] { "MD5", "MGF1" };
	else if ((signatureType.indexOf ("MD2") >= 0) ||
			 (signatureType.indexOf ("MD-2") >= 0))
	  ht = new Object[] { "MD2", "MGF1" };
	else if ("RSA".equals (signatureType)) {    // must be raw
	  // Twice the bit length of p, rounded up to bytes; for example, a 512-bit p gives (1024 + 7)
	  // / 8 = 128. initVerify takes the length from n instead.
	  keyLen = (((ECCpresso_RSAPrivateKey)key).getKey().p().bitLength ()*2 + 7) / 8;
	  // NoHash gets a length of keyLen - 1, for example 127 for a 128-byte key, which is the
	  // padded block size built in sign.
	  ht = new Object[] { "NoHash", new Object [] { "NoHash", new Integer (keyLen - 1) } };
	  sigType = "RawRSA";
	  isRaw = true;
	}
	RSAPrivateKey rsaKey = ((ECCpresso_RSAPrivateKey)key).getKey();

	// Mode 1 with the private key; initVerify passes 2 with the public key.
	rsa.init( 1, new Object[] { rsaKey, sigType, ht }, null );
  }

  public void initVerify(PublicKey key)
	  throws InvalidKeyException {
	if( !( key instanceof ECCpresso_RSAPublicKey ) ){
	  throw new InvalidKeyException( "Not an RSA Public Key" );
	}
	Object[] ht = null;
	String sigType = "EMSA-PKCS1-v1_5-Encode";  // default for PKCS#1 v1.5
	if (signatureType.indexOf ("SHA") >= 0)
	  ht = new Object[] { "SHA-1", "MGF1" };
	else if ((signatureType.indexOf ("MD5") >= 0) ||
			 (signatureType.indexOf ("MD-5") >= 0))
	  ht = new Object[] { "MD5", "MGF1" };
	else if ((signatureType.indexOf ("MD2") >= 0) ||
			 (signatureType.indexOf ("MD-2") >= 0))
	  ht = new Object[] { "MD2", "MGF1" };
	else if ("RSA".equals (signatureType)) {    // must be raw
	  // Bytes needed for n; a 1023-bit or 1024-bit n both give 128.
	  keyLen = (((ECCpresso_RSAPublicKey)key).getKey ().n ().bitLength () + 7) / 8;
	  ht = new Object[] { "NoHash", new Object [] { "NoHash", new Integer (keyLen - 1) } };
	  sigType = "RawRSA";
	  isRaw = true;
	}
	RSAPublicKey rsaKey = ((ECCpresso_RSAPublicKey)key).getKey();

	rsa.init( 2, new Object[] { rsaKey, sigType, ht }, null );
  }

  public byte[] sign()
	  throws SignatureException{
	if (isRaw) {
	  // Builds a keyLen-1 byte block: 01, then FF bytes, a 00 just before the data, and the data
	  // aligned to the end. With keyLen 128 and 36 data bytes, the 00 goes to index 90 and the
	  // data fills indexes 91 to 126. The data must be at most keyLen - 3 bytes, or the 00 index
	  // falls outside the block.
	  byte[] tmp = new byte[keyLen - 1];
	  tmp[0] = 0x01;
	  for (int i = 1; i < keyLen - 1; i++)
		tmp[i] = (byte)0xff;
	  tmp[keyLen - digest.length - 2] = 0x00;
	  System.arraycopy (digest, 0, tmp, keyLen - digest.length - 1, digest.length);
	  digest = null; // the next signature starts with no data
	  return(rsa.transform( tmp, 0, tmp.length, true ));
	}
	else
	  return (rsa.transform (null, 0, 0, true));
  }

  public String toString(){
	return ("");
  }

  public void update(byte b)
	  throws SignatureException{
	update( new byte[]{b} );
  }

  public void update(byte[] buffer)
	  throws SignatureException{
	update( buffer, 0, buffer.length );
  }

  public void update(byte[] buffer, int start, int length)
	  throws SignatureException{
	if (isRaw) {
	  // Each raw update allocates a new array holding the earlier bytes followed by the new ones.
	  if (digest == null) {
		digest = new byte[length];
		System.arraycopy (buffer, start, digest, 0, length);
	  }
	  else {
		byte[] tmp = new byte[digest.length + length];
		System.arraycopy (digest, 0, tmp, 0, digest.length);
		System.arraycopy (buffer, start, tmp, digest.length, length);
		digest = tmp;
	  }
	}
	else
	  rsa.transform( buffer, start, length, null, 0, false );
  }

  public boolean verify(byte[] signature)
	  throws SignatureException{
	if (isRaw) {
	  byte[] tmp = new byte[keyLen - 1];
	  tmp[0] = 0x01;
	  for (int i = 1; i < keyLen - 1; i++)
		tmp[i] = (byte)0xff;
	  tmp[keyLen - digest.length - 2] = 0x00;
	  System.arraycopy (digest, 0, tmp, keyLen - digest.length - 1, digest.length);
	  digest = null; // the next verification starts with no data
	  // The padded block is passed with the final flag set, and verify then compares it against
	  // the signature.
	  rsa.transform (tmp, 0, tmp.length, null, 0, true);
	  return(rsa.verify(signature, 0, signature.length ));
	}
	else {
	  // In hashed mode the stream is closed with an empty final call before the check.
	  rsa.transform (null, 0, 0, true);
	  return(rsa.verify(signature, 0, signature.length ));
	}
  }

  //################## Attributes

  static boolean addedHashes = false;

   //////////////////// end of Signature class methods
}
