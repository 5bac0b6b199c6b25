package com.zalmerix.tls.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalmerix.tls.provider.cipher.RC4;
import com.zalmerix.tls.provider.cipher.des.DESCBCNoPad;
import com.zalmerix.tls.provider.cipher.des.DESedeCBCNoPad;
import com.zalmerix.tls.provider.mac.HMAC;
import com.zalmerix.tls.provider.mac.SSL3RecordMac;
import com.zalmerix.tls.provider.md.MD5;
import com.zalmerix.tls.provider.md.SHA1;
import com.zalmerix.tls.provider.spec.GenericKey;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * Issue 4, jobs 1-3: the provider's digests, MACs and symmetric ciphers, each both as the JCA
 * answer wrapped by getInstance and as the project's own fallback class.
 */
class ProviderDigestCipherTest {

  static final SecureRandom RND = new SecureRandom();

  static byte[] bytes(String s) { return s.getBytes(StandardCharsets.ISO_8859_1); }

  static byte[] random(int n) { byte[] b = new byte[n]; RND.nextBytes(b); return b; }

  static byte[] filled(int n, int v) { byte[] b = new byte[n]; Arrays.fill(b, (byte)v); return b; }

  static String hex(byte[] b) { return HexFormat.of().formatHex(b); }

  /**
   * Feeds the data through all three update forms with a clone taken half way; the digest and
   * its clone must each finish to the vector, and so must a one-shot digest after reset.
   */
  static void assertDigest(MessageDigest md, byte[] data, String expected) throws Exception {
    int half = data.length == 0 ? 0 : Math.max(1, data.length / 2);
    if (data.length > 0) md.update(data[0]);
    if (half > 1) md.update(data, 1, half - 1);
    MessageDigest copy = (MessageDigest)md.clone();
    md.update(Arrays.copyOfRange(data, half, data.length));
    copy.update(data, half, data.length - half);
    assertEquals(expected, hex(md.digest()), md.getAlgorithm());
    assertEquals(expected, hex(copy.digest()), "clone of " + md.getAlgorithm());
    md.reset();
    md.update(filled(70, 1));
    md.reset();
    assertEquals(expected, hex(md.digest(data)), "after reset");
  }

  @Test
  void md5AndSha1GiveTheRfc1321AndFips180Vectors() throws Exception {
    String[] md5 = {
      "", "d41d8cd98f00b204e9800998ecf8427e",
      "a", "0cc175b9c0f1b6a831c399e269772661",
      "abc", "900150983cd24fb0d6963f7d28e17f72",
      "message digest", "f96b697d7cb7938d525a2f31aaf161d0",
      "abcdefghijklmnopqrstuvwxyz", "c3fcd3d76192e4007dfb496cca67e13b",
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789",
      "d174ab98d277d9f5a5611c2c9f419d9f",
      "1234567890".repeat(8), "57edf4a22be3c955ac49da2e2107b67a" };
    String[] sha = {
      "abc", "a9993e364706816aba3e25717850c26c9cd0d89d",
      "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq",
      "84983e441c3bd26ebaae4aa1f95129e5e54670f1" };
    byte[] million = filled(1000000, 'a');

    for (MessageDigest md : new MessageDigest[] { MessageDigest.getInstance("MD5"), new MD5() }) {
      assertEquals(16, md.getDigestLength());
      for (int i = 0; i < md5.length; i += 2)
        assertDigest(md, bytes(md5[i]), md5[i + 1]);
      assertDigest(md, million, "7707d6ae4e027c70eea2a935c2296f21");
    }
    for (MessageDigest md : new MessageDigest[] { MessageDigest.getInstance("SHA"),
        MessageDigest.getInstance("SHA-1"), MessageDigest.getInstance("SHA1"), new SHA1() }) {
      assertEquals(20, md.getDigestLength(), md.getAlgorithm());
      for (int i = 0; i < sha.length; i += 2)
        assertDigest(md, bytes(sha[i]), sha[i + 1]);
      assertDigest(md, million, "34aa973cd4c4daa4f61eeb2bdbad27316534016f");
    }
  }

  @Test
  void hmacsGiveTheRfc2202Vectors() throws Exception {
    // test cases 1, 2 and 6 (a key longer than the block) of RFC 2202
    String[] data = { "Hi There", "what do ya want for nothing?",
                      "Test Using Larger Than Block-Size Key - Hash Key First" };
    String[][] macs = {
      { "9294727a3638bb1c13f48ef8158bfc9d", "750c783e6ab0b503eaa86e310a5db738",
        "6b1ab7fe4bd7bf8f0b62e6ce61b9d0cd" },
      { "b617318655057264e28bc0b6fb378c8ef146be00", "effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
        "aa4ae5e15272d00e95705637ce8a3b55ed402112" } };
    Mac[][] impls = { { Mac.getInstance("HmacMD5"), new HMAC(new MD5(), 64) },
                      { Mac.getInstance("HmacSHA1"), new HMAC(new SHA1(), 64) } };

    for (int h = 0; h < 2; h++) {
      byte[][] keys = { filled(16 + 4 * h, 0x0b), bytes("Jefe"), filled(80, 0xaa) };
      for (Mac mac : impls[h]) {
        assertEquals(16 + 4 * h, mac.getMacLength());
        for (int i = 0; i < 3; i++) {
          byte[] m = bytes(data[i]);
          mac.init(new GenericKey(keys[i]));
          mac.update(m[0]);
          mac.update(m, 1, 4);
          mac.update(Arrays.copyOfRange(m, 5, m.length));
          assertEquals(macs[h][i], hex(mac.doFinal()), data[i]);
          assertEquals(macs[h][i], hex(mac.doFinal(m)), "next message under the same key");
        }
      }
    }
  }

  @Test
  void ssl3MacsMatchTheJdksSslMacAndNullMacGivesNoBytes() throws Exception {
    String[] jdk = { "SslMacMD5", "SslMacSHA1" };
    Mac[][] impls = { { Mac.getInstance("SSL3MAC_MD5"), new SSL3RecordMac(new MD5()) },
                      { Mac.getInstance("SSL3MAC_SHA"), new SSL3RecordMac(new SHA1()) } };
    byte[] first = random(100), next = random(13);

    for (int h = 0; h < 2; h++) {
      byte[] key = random(16 + 4 * h);
      javax.crypto.Mac ref = javax.crypto.Mac.getInstance(jdk[h]);
      ref.init(new SecretKeySpec(key, jdk[h]));
      for (Mac mac : impls[h]) {
        mac.init(new GenericKey(key));
        assertEquals(ref.getMacLength(), mac.getMacLength());
        mac.update(first[0]);
        mac.update(first, 1, 50);
        mac.update(Arrays.copyOfRange(first, 51, first.length));
        assertArrayEquals(ref.doFinal(first), mac.doFinal(), jdk[h]);
        assertArrayEquals(ref.doFinal(next), mac.doFinal(next), "next record under the same key");
      }
    }

    Mac none = Mac.getInstance("NullMac");
    none.init(new GenericKey(new byte[0]));
    none.update(first);
    assertEquals(0, none.doFinal().length);
    assertEquals(0, none.getMacLength());
  }

  static Cipher cipher(String algorithm, boolean own) throws Exception {
    if (!own) return Cipher.getInstance(algorithm);
    if (algorithm.equals("RC4")) return new RC4();
    return algorithm.equals("DES") ? new DESCBCNoPad() : new DESedeCBCNoPad();
  }

  /** The record layer's calls: update in pieces, an empty one and one too short for a block. */
  static byte[] inPieces(Cipher c, byte[] data) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(c.update(new byte[0]));
    out.write(c.update(data, 0, 3));
    out.write(c.update(data, 3, 13));
    out.write(c.update(Arrays.copyOfRange(data, 16, data.length)));
    return out.toByteArray();
  }

  @Test
  void rc4DesAndDesedeEncryptLikeTheJdkAndDecryptBack() throws Exception {
    String[][] algorithms = { { "RC4", "ARCFOUR" }, { "DES", "DES/CBC/NoPadding" },
                              { "DESede", "DESede/CBC/NoPadding" } };
    int[] keyLengths = { 16, 8, 24 };
    byte[] data = random(64);

    for (int a = 0; a < 3; a++) {
      String name = algorithms[a][0];
      byte[] key = random(keyLengths[a]);
      // the record layer hands a stream cipher a zero-length IV
      byte[] iv = a == 0 ? new byte[0] : random(8);
      javax.crypto.Cipher ref = javax.crypto.Cipher.getInstance(algorithms[a][1]);
      ref.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(key, name),
               a == 0 ? null : new IvParameterSpec(iv));
      byte[] expected = ref.doFinal(data);

      for (boolean own : new boolean[] { false, true }) {
        Cipher enc = cipher(name, own), dec = cipher(name, own);
        enc.init(Cipher.ENCRYPT_MODE, new GenericKey(key, name), iv);
        dec.init(Cipher.DECRYPT_MODE, new GenericKey(key, name), iv);
        assertEquals(a == 0 ? 0 : 8, enc.getBlockSize(), name);
        byte[] encrypted = inPieces(enc, data);
        assertArrayEquals(expected, encrypted, name + (own ? " (own class)" : ""));
        assertArrayEquals(data, inPieces(dec, encrypted), name + (own ? " (own class)" : ""));
      }
    }
  }

  @Test
  void nullCipherPassesDataThroughTheRecordLayersCalls() throws Exception {
    Cipher c = Cipher.getInstance("NullCipher");
    c.init(Cipher.ENCRYPT_MODE, new GenericKey(new byte[0], "NullCipher"), new byte[0]);
    byte[] data = bytes("record data");
    assertArrayEquals(data, c.update(data));
    assertArrayEquals(bytes("cord"), c.update(data, 2, 4));
    assertArrayEquals(bytes("data"), c.doFinal(data, 7, 4));
  }
}
