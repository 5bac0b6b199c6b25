package com.zalmerix.tls.ciphersuite;

import com.zalmerix.tls.interfaceimpl.ProtocolVersion;
import com.zalmerix.tls.interfaceimpl.ProtocolVersions;
import com.zalmerix.tls.provider.Cipher;
import com.zalmerix.tls.provider.CryptoLabels;
import com.zalmerix.tls.provider.Mac;
import com.zalmerix.tls.provider.MessageDigest;
import com.zalmerix.tls.provider.spec.GenericKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
* Contains security parameters from which the keyblock is generated.
* The members of this class may change as the algorithms to generate
* secrets change.
*/
public class SecurityParameters implements Serializable,CryptoLabels,CryptoNames,
                                           ProtocolVersions {

  private transient byte[] readMacSecret, writeMacSecret;
  private transient byte[] readCipherSecret, writeCipherSecret;
  private transient byte[] readIV, writeIV;

  // The secret from which the keyblocks will be generated.
  private byte[] masterSecret;

  private CipherSuite cipherSuite;
  private ProtocolVersion protocolVersion;

  /**
   * Generate a stream of pseudo-random bytes.
   * @return an array of pseudo-random bytes.
   * @param _secret the master_secret or temporary secret
   * @param _clientRandom the client random bytes
   * @param _serverRandom the server random bytes
   * @param _size the number of bytes needed.
   */
  public static byte[] SSL3_PRF(byte[] _secret,
                                byte[] _clientRandom,
                                byte[] _serverRandom,
                                int _size)
    throws NoSuchAlgorithmException {

    int icounter = 0;
    int offset = 0;
    int fraglen = 16;
    byte[] retval = new byte[_size];
    ByteArrayOutputStream out =
      new ByteArrayOutputStream(_size+fraglen);
    try {
      while (offset < _size) {
        out.write(SSL3_PRF_ITERATION(_secret,
                                     _clientRandom,
                                     _serverRandom,
                                     icounter));
        offset += fraglen;
        icounter++;
      }
    }
    catch (IOException e) {
      return retval;
    }
    System.arraycopy(out.toByteArray(),0,retval,0,_size);
    return retval;
  }

  /**
   * Helper method to SSL3_PRF.
   */
  private static byte[] SSL3_PRF_ITERATION(byte[] _secret,
                                           byte[] _clientRandom,
                                           byte[] _serverRandom,
                                           int _iCount)
    throws NoSuchAlgorithmException {

    MessageDigest md5 = MessageDigest.getInstance(MD5);
    MessageDigest sha = MessageDigest.getInstance(SHA);

    // Get "A", "BB", "CCC" etc
    byte base = (byte)(65 + _iCount);
    byte[] baseBytes = new byte[_iCount + 1];
    for (int i=0; i <= _iCount; i++) {
      baseBytes[i] = base;
    }

    sha.update(baseBytes);
    sha.update(_secret);
    sha.update(_clientRandom);
    sha.update(_serverRandom);
    md5.update(_secret);

    return md5.digest(sha.digest());
  }

  /**
   * Generate a stream of pseudo-random bytes using SHA and MD5.
   * @return an array of pseudo-random bytes.
   */
  public static byte[] TLS_PRF(byte[] _secret,
                               byte[] _label,
                               byte[] _seed,
                               int _size)
    throws NoSuchAlgorithmException {

    // Fill in the Secret partitions
    int halfSplit = _secret.length/2;
    if (_secret.length % 2 != 0) halfSplit++;
    byte[] S1 = new byte[halfSplit];
    byte[] S2 = new byte[halfSplit];
    System.arraycopy(_secret,0,S1,0,S1.length);
    System.arraycopy(_secret,_secret.length-S2.length,
                     S2,0,S2.length);

    GenericKey macSecret1 = new GenericKey(S1);
    GenericKey macSecret2 = new GenericKey(S2);

    com.zalmerix.tls.provider.Mac hmd5 = com.zalmerix.tls.provider.Mac.getInstance(HMAC_MD5);
    com.zalmerix.tls.provider.Mac hsha = com.zalmerix.tls.provider.Mac.getInstance(HMAC_SHA);
    try {
      hmd5.init(macSecret1);
      hsha.init(macSecret2);
    }
    catch (java.security.InvalidKeyException ike) {}

    // Now concatenate the label and the seed together
    byte[] labelAndSeed = new byte[_label.length + _seed.length];
    System.arraycopy(_label,0,labelAndSeed,0,_label.length);
    System.arraycopy(_seed,0,labelAndSeed,_label.length,_seed.length);

    // Generate the keystreams using the mac secrets
    byte[] md5_phash_obj = p_hash(hmd5,labelAndSeed,_size);
    byte[] sha_phash_obj = p_hash(hsha,labelAndSeed,_size);

    byte[] retval = new byte[_size];
    for (int i=0; i < retval.length; i++) {
      retval[i] = (byte)(md5_phash_obj[i] ^ sha_phash_obj[i]);
    }

    return retval;
  }

  public static byte[] TLS_PRF(byte[] _secret,
                               byte[] _label,
                               byte[] _seed1,
                               byte[] _seed2,
                               int _size)
    throws NoSuchAlgorithmException {

    byte[] newSeed = new byte[_seed1.length + _seed2.length];
    System.arraycopy(_seed1,0,newSeed,0,_seed1.length);
    System.arraycopy(_seed2,0,newSeed,_seed1.length,_seed2.length);
    return TLS_PRF(_secret,_label,newSeed,_size);
  }

  public SecurityParameters() {
    cipherSuite = new CipherSuite();
  }

  public SecurityParameters(CipherSuite _cs,
                            byte[] _masterSecret,
                            byte[] _clientRandom,
                            byte[] _serverRandom,
                            ProtocolVersion _version,
                            boolean _isServer)
    throws NoSuchAlgorithmException {
    this.masterSecret = _masterSecret;
    this.cipherSuite = _cs;
    this.protocolVersion = _version;
    deriveKeys(_clientRandom,_serverRandom,_isServer);
  }

  /**
   * Assign the keys to the appropriate place depending on whether
   * the generation is to be determined on the server-side or not.
   */
  private final void assignKeys(byte[][] mapping, boolean _server) {

    if (!_server) {
      readMacSecret = mapping[1];
      writeMacSecret= mapping[0];
      readCipherSecret = mapping[3];
      writeCipherSecret= mapping[2];
      readIV = mapping[5];
      writeIV = mapping[4];
    }
    else {
      readMacSecret = mapping[0];
      writeMacSecret= mapping[1];
      readCipherSecret = mapping[2];
      writeCipherSecret= mapping[3];
      readIV = mapping[4];
      writeIV = mapping[5];
    }
  }

  public Cipher createReadCipher()
         throws NoSuchAlgorithmException {
      String cipherAlgorithm = cipherSuite.getCipherAlgorithm();
      Cipher readCipher = Cipher.getInstance(cipherAlgorithm);
      GenericKey transSecret = new GenericKey(readCipherSecret,
                                              cipherAlgorithm);
      readCipher.init(Cipher.DECRYPT_MODE,transSecret, readIV);
      return readCipher;
  }

  public Mac createReadMac()
    throws NoSuchAlgorithmException {

    Mac readMac = getMac();

    try {
      readMac.init(new GenericKey(readMacSecret.clone()));
    }
    catch (InvalidKeyException ike) {
      return null;
    }
    return readMac;
  }

  public Cipher createWriteCipher()
         throws NoSuchAlgorithmException {
      String cipherAlgorithm = cipherSuite.getCipherAlgorithm();
      Cipher writeCipher = Cipher.getInstance(cipherAlgorithm);
      GenericKey transSecret = new GenericKey(writeCipherSecret,
                                              cipherAlgorithm);
      writeCipher.init(Cipher.ENCRYPT_MODE,transSecret, writeIV);
      return writeCipher;
  }

  public Mac createWriteMac()
    throws NoSuchAlgorithmException {

    Mac writeMac = getMac();

    try {
      writeMac.init(new GenericKey(writeMacSecret.clone()));
    }
    catch (InvalidKeyException ike) {
      return null;
    }
    return writeMac;
  }

  /**
   * Given the client random and the server random and other
   * variables set in the constructor, this method generates the
   * secrets and assigns them to the read and write sides.
   */
  public final void deriveKeys(byte[] _clientRandom,
                               byte[] _serverRandom,
                               boolean _server)
    throws NoSuchAlgorithmException {

    byte[][] keyMaterial = makeKeys(_clientRandom,_serverRandom);
    if (cipherSuite.isExportable()) {
      makeKeysExportable(keyMaterial,_clientRandom,_serverRandom);
    }
    assignKeys(keyMaterial,_server);
  }

  /**
   * Does nothing.
   */
  public void forget() {}

  public CipherSuite getCipherSuite() {
    return cipherSuite;
  }

  /**
   * Retrieves an instance of a Mac object. In the case of TLS 1.0, the digest
   * is used to generate an HMac object.
   * @requires valid protocolVersion is used.
   */
  private Mac getMac() throws NoSuchAlgorithmException {

    String macAlgorithm = cipherSuite.getMacAlgorithm();
    Mac retval = null;

    if (protocolVersion.equals(TLS10)) {
      if (macAlgorithm.equals(SHA)) macAlgorithm = "HMACSHA1";
      else if (macAlgorithm.equals(MD5)) macAlgorithm = "HMACMD5";
      retval = Mac.getInstance(macAlgorithm);
    }
    else if (protocolVersion.equals(SSL30)) {
      if (macAlgorithm.equals(SHA))
        retval = Mac.getInstance(SSL3MAC_SHA);
      else if (macAlgorithm.equals(MD5))
        retval = Mac.getInstance(SSL3MAC_MD5);
    }
    return retval;
  }

  public byte[] getMasterSecret() {
    return masterSecret;
  }

  public ProtocolVersion getProtocolVersion() {
    return protocolVersion;
  }

  public boolean isAuthenticated() {
    return false;
  }

  /**
   * Generate the key block and split it into mac secrets,
   * cipher keys and IVs.
   */
  private final byte[][] makeKeys(byte[] _clientRandom,
                                  byte[] _serverRandom)
    throws NoSuchAlgorithmException {

    int macKeyLength=0,
        cipherKeyLength=0,
        ivLength=0,
        keyBlockLength=0;


    // Given key agreement, cipher and mac algorithms, we can
    // determine the length of the keys that are to be generated.
    macKeyLength =
      Mac.getInstance(cipherSuite.getMacAlgorithm()).getMacLength();
    cipherKeyLength = cipherSuite.getCipherKeyMaterialLength();
    ivLength = Cipher.getInstance(cipherSuite.getCipherAlgorithm()).getBlockSize();
    keyBlockLength =   2*macKeyLength +
                       2*cipherKeyLength +
                       2*ivLength;

    byte[] keyBlock = null;

    // Generate a keyBlock using appropriate PRF function
    if (protocolVersion.equals(TLS10)) {
      keyBlock =
        TLS_PRF(masterSecret,
                KEY_EXPANSION,
                _serverRandom,
                _clientRandom,
                keyBlockLength);
    }
    else if (protocolVersion.equals(SSL30)) {
      keyBlock =
        SSL3_PRF(masterSecret,
                _serverRandom,
                _clientRandom,
                keyBlockLength);
    }
    else {
      throw new NoSuchAlgorithmException();
    }

    byte[] clientMacSecret = new byte[macKeyLength];
    byte[] serverMacSecret = new byte[macKeyLength];

    byte[] clientCipherSecret = new byte[cipherKeyLength];
    byte[] serverCipherSecret = new byte[cipherKeyLength];

    byte[] clientIV = new byte[ivLength];
    byte[] serverIV = new byte[ivLength];

    // Partition the keyBlock into its respective parts.
    System.arraycopy(keyBlock, 0,
                     clientMacSecret,0,macKeyLength);
    System.arraycopy(keyBlock, macKeyLength,
                     serverMacSecret,0,macKeyLength);
    System.arraycopy(keyBlock, 2*macKeyLength,
                     clientCipherSecret,0,cipherKeyLength);
    System.arraycopy(keyBlock, 2*macKeyLength+cipherKeyLength,
                     serverCipherSecret,0,cipherKeyLength);
    System.arraycopy(keyBlock, 2*macKeyLength+2*cipherKeyLength,
                     clientIV,0,ivLength);
    System.arraycopy(keyBlock, 2*macKeyLength+2*cipherKeyLength+ivLength,
                     serverIV,0,ivLength);

    return new byte[][] {clientMacSecret,
                         serverMacSecret,
                         clientCipherSecret,
                         serverCipherSecret,
                         clientIV,
                         serverIV};
  }

  /**
   * Derive the exportable cipher keys and IVs from the key material.
   */
  private final void makeKeysExportable(byte[][] keyMaterial,
                                        byte[] _clientRandom,
                                        byte[] _serverRandom)
    throws NoSuchAlgorithmException {

    int ivLength = 0;

    // We'll need a block cipher to determine the block size
    ivLength = Cipher.getInstance(cipherSuite.getCipherAlgorithm()).getBlockSize();
    int effectiveCipherKeyLength = cipherSuite.getCipherKeyLength();
    byte[] new_client_cipher_key = null;
    byte[] new_server_cipher_key = null;
    byte[] ivPair = null;

    if (protocolVersion.equals(TLS10)) {
      // client_write_key[CipherSpec.key_material]
      new_client_cipher_key = TLS_PRF(
          keyMaterial[2],
          CLIENT_WRITE_KEY,
          _clientRandom,
          _serverRandom, effectiveCipherKeyLength);
      // server_write_key[CipherSpec.key_material]
      new_server_cipher_key = TLS_PRF(
          keyMaterial[3],
          SERVER_WRITE_KEY,
          _clientRandom,
          _serverRandom, effectiveCipherKeyLength);
      // iv_block = PRF("","IV Block",CS.client_random,
      //                                 CS.server_random);
      ivPair = TLS_PRF(
          new byte[0],
          IV_BLOCK,
          _clientRandom,
          _serverRandom,
          2*ivLength);
      // client_write_iv = iv_block[0..CS.block_size - 1];
      System.arraycopy(ivPair,0,keyMaterial[4],0,ivLength);
      // server_write_iv = iv_block[CS.iv_size..2 * CS.iv_size - 1]
      System.arraycopy(ivPair,ivLength,keyMaterial[5],0,ivLength);
    }
    else if (protocolVersion.equals(SSL30)) {
      // client_write_key = MD5(client_write_key + client_random + server_random)
      MessageDigest md5 = MessageDigest.getInstance(MD5);
      md5.update(keyMaterial[2]);
      md5.update(_clientRandom);
      md5.update(_serverRandom);
      new_client_cipher_key = java.util.Arrays.copyOf(md5.digest(), effectiveCipherKeyLength);
      md5.update(keyMaterial[3]);
      md5.update(_serverRandom);
      md5.update(_clientRandom);
      new_server_cipher_key = java.util.Arrays.copyOf(md5.digest(), effectiveCipherKeyLength);
      md5.update(_clientRandom);
      md5.update(_serverRandom);
      keyMaterial[4] = java.util.Arrays.copyOf(md5.digest(), ivLength);
      md5.update(_serverRandom);
      md5.update(_clientRandom);
      keyMaterial[5] = java.util.Arrays.copyOf(md5.digest(), ivLength);
    }
    else {
      throw new NoSuchAlgorithmException();
    }
    keyMaterial[2] = new_client_cipher_key;
    keyMaterial[3] = new_server_cipher_key;
  }
  /**
   * p_hash is used by the TLS_PRF and simply expands
   * the secret and seed values.
   * @return the pseudo-random bytestream
   * @param _macFactory is the mac object to use...
   * @param _seed the label concatenated with the client/server randoms.
   * @param _size the number of bytes you want returned.
   */
  private static byte[] p_hash(Mac _macFactory,
                               byte[] _seed,
                               int _size) {

    int hashSize = _macFactory.getMacLength();
    int iterations = _size/hashSize;
    if (_size % hashSize != 0) iterations++;

    ByteArrayOutputStream out =
      new ByteArrayOutputStream(iterations*hashSize);
    byte[] a_object = _seed.clone();

    byte[] b = null;
    for (int i=0; i < iterations; i++) {
      try {
        // compute a(i) = HMAC_hash(secret, a(i-1)), with a(0) = seed
        a_object = _macFactory.doFinal(a_object);
        _macFactory.update(a_object);

        // Compute HMAC_hash(secret, a(i) + seed)
        b = _macFactory.doFinal(_seed);
        out.write(b);
      }
      catch (java.io.IOException ioe) {
        System.out.println(ioe);
      }
    }
    return out.toByteArray();
  }

  /**
   * Allows the user to change the ciphersuite after creation of the
   * object.
   */
  public void setCipherSuite(CipherSuite _cs) {
    this.cipherSuite = _cs;
  }
  public String toString() {
    StringBuffer sb = new StringBuffer();
    String sRMS = new BigInteger(1,readMacSecret).toString(16);
    String sWMS = new BigInteger(1,writeMacSecret).toString(16);
    String sRCS = new BigInteger(1,readCipherSecret).toString(16);
    String sWCS = new BigInteger(1,writeCipherSecret).toString(16);
    String sRIV = new BigInteger(1,readIV).toString(16);
    String sWIV = new BigInteger(1,writeIV).toString(16);
    sb.append("Read Mac Secret: ").append(sRMS).append("\n");
    sb.append("Write Mac Secret: ").append(sWMS).append("\n");
    sb.append("Read Cipher Secret: ").append(sRCS).append("\n");
    sb.append("Write Cipher Secret: ").append(sWCS).append("\n");
    sb.append("Read IV: ").append(sRIV).append("\n");
    sb.append("Write IV: ").append(sWIV).append("\n");
    return sb.toString();
  }
}
