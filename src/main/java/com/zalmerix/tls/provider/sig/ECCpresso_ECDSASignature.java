/*
 * Signs or verifies a precomputed 20-byte digest with the library's "ECDSA" CryptoTransform.
 * initSign and initVerify check the key wrapper type, set hash type 18 in SystemConfig, take a new
 * ECDSA transform and initialize it with the key. update accepts exactly 20 bytes in one call and
 * keeps a copy of them. sign and verify then hand that copy to the transform, so update must be
 * called before either of them.
 */
package com.zalmerix.tls.provider.sig;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.spec.ECPrivateKeySpec;
import com.zalmerix.ecc.spec.ECPublicKeySpec;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.ecc.system.SystemConfig;
import com.zalmerix.tls.provider.Signature;
import com.zalmerix.tls.provider.spec.ECCpresso_ECPrivateKey;
import com.zalmerix.tls.provider.spec.ECCpresso_ECPublicKey;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;

public class ECCpresso_ECDSASignature
extends Signature
{


//###################  ATTRIBUTES
CryptoTransform ecdsa = (CryptoTransform) CryptoManager.getInstance( CryptoTransform.TYPE, "ECDSA" );

/**
 * Holds the 20 bytes from the latest update; each update replaces it, and sign and verify do not
 * clear it.
 */
byte[] digest;

//############## PUBLIC METHODS
    
public ECCpresso_ECDSASignature () throws ClassNotFoundException
{

    }

public void initSign(PrivateKey key, SecureRandom rand)
    throws InvalidKeyException{
    // Only this provider's EC private key wrapper is accepted.
    if( !( key instanceof ECCpresso_ECPrivateKey ) )
        {
            throw new InvalidKeyException( "Not an EC Private Key" );
        }
    SystemConfig.getConfig().setHashType( 18 );

    ECPrivateKeySpec privKey = ((ECCpresso_ECPrivateKey)key).getKey();
    // A new transform replaces the one from field initialization, so each init starts from fresh
    // transform state.
    ecdsa = (CryptoTransform) CryptoManager.getInstance( CryptoTransform.TYPE, "ECDSA" );
    // Mode 1 goes with the private key and random source; initVerify passes 2 with the public key
    // and no random source.
    ecdsa.init( 1, new Object[]{ privKey }, rand );
    }

public void initVerify(PublicKey key)
    throws InvalidKeyException{
    if( !( key instanceof ECCpresso_ECPublicKey ) )
        {
         throw new InvalidKeyException( "Not an EC PublicKey" );
        }
    ECPublicKeySpec pubKey = ((ECCpresso_ECPublicKey)key).getKey();
    SystemConfig.getConfig().setHashType( 18 );
    ecdsa = (CryptoTransform) CryptoManager.getInstance( CryptoTransform.TYPE, "ECDSA" );
    ecdsa.init( 2, new Object[]{ pubKey }, null );
    }

public byte[] sign()
    throws SignatureException{
    // Passes all 20 stored digest bytes with the final flag set.
    return(ecdsa.transform( digest, 0, 20, true ));
    }

public String toString(){
    return ("");
    }

public void update(byte b)
    throws SignatureException{
    // A single byte always fails, since update requires a length of exactly 20.
    update( new byte[]{b} );
    }

public void update(byte[] buffer)
    throws SignatureException{
    update( buffer, 0, buffer.length );
    }

public void update(byte[] buffer, int start, int length)
    throws SignatureException{
    // Only whole 20-byte inputs are accepted; any other length throws before the stored digest
    // changes.
    if( length != 20 )
        {
            throw new SignatureException( "ECDSA only supports no-digest signatures!" );
        }
    digest = new byte[20];
    System.arraycopy( buffer, start, digest, 0, 20 );
    }

public boolean verify(byte[] signature)
    throws SignatureException{
    // The digest is fed without the final flag, and the transform's verify then checks the
    // signature bytes.
    ecdsa.transform( digest, 0, digest.length, false );
    return(ecdsa.verify(signature, 0, signature.length ));
    }

    //////////////////// end of Signature class methods 
}
