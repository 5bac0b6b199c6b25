/*
 * Selects MD5 as the digest for the shared MDx hashing transform.
 */
package com.zalmerix.tls.provider.sig;

public class ECCpresso_RSASignature_MD5Transform
extends ECCpresso_RSASignature_MDxTransform
{
    public ECCpresso_RSASignature_MD5Transform(){
        super( "MD5" );
    } //constructor
}
