package com.zalmerix.tls;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.security.cert.X509Certificate;

import com.zalmerix.tls.interfaceimpl.TLSSessionImpl;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Issue 7: the key exchanges, client authentication, resumption and renegotiation over sockets. */
@Timeout(120)
public class KeyExchangeTest {
  static final InetAddress LO = InetAddress.getLoopbackAddress();

  /** One end of a connection over the accepted or connected socket; gives what the test checks. */
  interface Side { Object run(Socket s) throws Exception; }

  /** A step on a library connection before the exchange. */
  interface Prep { void run(TLSConnection c) throws Exception; }

  /** One listening socket for the whole class: a SunJSSE client caches its sessions by host and port. */
  static ServerSocket listener;

  @AfterAll
  static void closeListener() throws IOException {
    if (listener != null) listener.close();
  }

  /** Server end on a new thread, client end on this one; each result, or what either threw. */
  static Object[] connect(Side server, Side client) throws Exception {
    if (listener == null) {
      listener = new ServerSocket(0, 5, LO);
      listener.setSoTimeout(20000);
    }
    FutureTask<Object> srv = new FutureTask<>(() -> {
      try (Socket s = listener.accept()) {
        s.setSoTimeout(20000);
        return server.run(s);
      }
    });
    new Thread(srv).start();
    Object c;
    try (Socket s = new Socket(LO, listener.getLocalPort())) {
      s.setSoTimeout(20000);
      c = client.run(s);
    } catch (Exception e) {
      c = e;
    }
    Object sv;
    try {
      sv = srv.get();
    } catch (ExecutionException e) {
      sv = e.getCause();
    }
    return new Object[] {sv, c};
  }

  /** Both ends must have succeeded. */
  static Object[] ok(Object[] r, String what) {
    for (Object o : r) {
      if (o instanceof Exception) {
        throw new AssertionError(what + ": " + o, (Exception) o);
      }
    }
    return r;
  }

  /** The client sends a line and reads it back; the server echoes it. */
  static void echo(InputStream in, OutputStream out, boolean client) throws IOException {
    byte[] b = new byte[12];
    if (client) {
      out.write("hello, peer!".getBytes());
      out.flush();
    }
    for (int n = 0; n < b.length; ) {
      int k = in.read(b, n, b.length - n);
      if (k < 0) throw new IOException("closed");
      n += k;
    }
    if (client) {
      assertEquals("hello, peer!", new String(b));
    } else {
      out.write(b);
      out.flush();
    }
  }

  /** A library end: runs prep, then the echo; gives the connection. */
  static Side lib(TLSSystem sys, boolean client, Prep prep) {
    return s -> {
      TLSConnection c = client ? sys.createClient(s.getInputStream(), s.getOutputStream(), "server")
                               : sys.createServer(s.getInputStream(), s.getOutputStream(), null);
      if (prep != null) prep.run(c);
      echo(c.getInputStream(), c.getOutputStream(), client);
      try {
        c.close(); // the peer may have closed first
      } catch (IOException e) {
      }
      return c;
    };
  }

  /** A SunJSSE end with one suite and one protocol (a server also takes the SSLv2 hello); gives the session. */
  static Side sun(SSLContext ctx, boolean client, String suite, String protocol) {
    return sun(ctx, client, suite, protocol, false);
  }

  static Side sun(SSLContext ctx, boolean client, String suite, String protocol, boolean needClientAuth) {
    return s -> {
      SSLSocket t = (SSLSocket) ctx.getSocketFactory().createSocket(s, "server", 1, true);
      t.setUseClientMode(client);
      t.setNeedClientAuth(needClientAuth);
      t.setEnabledCipherSuites(new String[] {suite.replace("TLS_", "SSL_")});
      t.setEnabledProtocols(client ? new String[] {protocol} : new String[] {protocol, "SSLv2Hello"});
      echo(t.getInputStream(), t.getOutputStream(), client);
      SSLSession session = t.getSession();
      t.close();
      return session;
    };
  }

  static KeyPair exportKey;

  static TLSSystem system(String identity, String trusted, String hello, String... suites) throws Exception {
    TLSSystem sys = Peers.system(identity, trusted);
    if (identity != null && !identity.startsWith("dsa") && !identity.startsWith("ec")) {
      // the RSA export suites are offered only with a key of 512 bits beside a longer certificate
      if (exportKey == null) exportKey = sys.getCertificateSupport().generateRSAExportKey(512, new SecureRandom());
      sys.getCertificateSupport().addRSAExportKey(exportKey);
    }
    sys.setEnabledCipherSuites(suites.length == 0 ? sys.getEnabledCipherSuites() : suites);
    if (hello != null) sys.setHelloProtocol(hello);
    return sys;
  }

  static String suite(Object connection) {
    return ((TLSConnection) connection).getSession().getCipherSuite();
  }

  /** Checks suites with SunJSSE in TLS 1.0 and SSL 3.0, as server and (unless sunServerOnly) as client. */
  static void withSun(String identity, boolean sunServerOnly, String... suites) throws Exception {
    String[][] protocols = {{"TLSv1", "TLS1/2HI", "TLS1"}, {"SSLv3", "SSL3", "SSL3"}};
    for (String cs : suites) {
      for (String[] p : protocols) {
        String what = cs + " " + p[0];
        Object[] r = ok(connect(sun(Peers.sun(identity, null), false, cs, p[0]),
                                lib(system(null, "ca.pem", p[1], cs), true, null)), "SunJSSE server, " + what);
        assertEquals(cs, suite(r[1]), what);
        assertEquals(p[0], ((SSLSession) r[0]).getProtocol(), what);
        if (!sunServerOnly) {
          r = ok(connect(lib(system(identity, null, p[2], cs), false, null), sun(Peers.sun(null, "ca.pem"), true, cs, p[0])),
                 "SunJSSE client, " + what);
          assertEquals(cs, suite(r[0]), what);
          assertEquals(p[0], ((SSLSession) r[1]).getProtocol(), what);
        }
      }
    }
  }

  /** Checks suites library to library with the SSL 2.0 form of the TLS hello and in SSL 3.0. */
  static void libToLib(String identity, String... suites) throws Exception {
    for (String cs : suites) {
      for (String hello : new String[] {"TLS1/2HI", "SSL3"}) {
        Object[] r = ok(connect(lib(system(identity, null, hello, cs), false, null),
                                lib(system(null, "ca.pem", hello, cs), true, null)), cs + " " + hello);
        assertEquals(cs, suite(r[0]), hello);
        assertEquals(cs, suite(r[1]), hello);
      }
    }
  }

  /** Job 1. */
  @Test
  void rsaExportSuitesUseASignedTemporaryKey() throws Exception {
    withSun("rsa.pem", false, "TLS_RSA_EXPORT_WITH_RC4_40_MD5", "TLS_RSA_EXPORT_WITH_DES40_CBC_SHA");
    libToLib("rsa.pem", "TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA", "TLS_RSA_EXPORT1024_WITH_RC4_56_SHA");
  }

  /** Job 2. */
  @Test
  void dheDssSuitesSignTheDiffieHellmanKey() throws Exception {
    withSun("dsa.pem", false, "TLS_DHE_DSS_WITH_DES_CBC_SHA", "TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA");
    // a SunJSSE client refuses the server certificate of this suite (its trust manager knows no
    // authType DHE_DSS_EXPORT), so only the library client meets a SunJSSE server
    withSun("dsa.pem", true, "TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA");
    libToLib("dsa.pem", "TLS_DHE_DSS_WITH_RC4_128_SHA", "TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA",
             "TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA");
  }

  /** Job 3. */
  @Test
  void anonymousDiffieHellmanNeedsNoCertificate() throws Exception {
    withSun(null, false, "TLS_DH_anon_WITH_RC4_128_MD5", "TLS_DH_anon_WITH_DES_CBC_SHA",
            "TLS_DH_anon_WITH_3DES_EDE_CBC_SHA", "TLS_DH_anon_EXPORT_WITH_RC4_40_MD5",
            "TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA");
  }

  /** Job 4. */
  @Test
  void ecdhEcdsaSuitesAgreeOnTheCertificateKey() throws Exception {
    libToLib("ec.pem", "TLS_ECDH_ECDSA_WITH_RC4_128_SHA", "TLS_ECDH_ECDSA_WITH_DES_CBC_SHA",
             "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDH_ECDSA_EXPORT_WITH_RC4_40_SHA",
             "TLS_ECDH_ECDSA_EXPORT_WITH_RC4_56_SHA");
  }

  /** A library server that trusts CAs of all three key types, so it asks for all three certificate types. */
  static TLSSystem authServer(String identity, String hello, String suite) throws Exception {
    TLSSystem sys = system(identity, "ca.pem", hello, suite);
    for (String ca : new String[] {"dsa.pem", "ec.pem"}) {
      sys.getCertificateSupport().loadTrustedCertificates(new FileInputStream("src/test/resources/certs/" + ca));
    }
    return sys;
  }

  /** Job 5. */
  @Test
  void clientAuthenticationSendsAndChecksTheClientCertificate() throws Exception {
    Prep need = c -> c.setNeedClientAuth(true);
    String[][] servers = {{"rsa.pem", "TLS_RSA_WITH_RC4_128_SHA"}, {"dsa.pem", "TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA"}};
    for (String id : new String[] {"rsa.pem", "dsa.pem", "ec.pem"}) {
      String type = id.substring(0, id.indexOf('.')).toUpperCase();
      for (String hello : new String[] {"TLS1/2HI", "SSL3"}) {
        for (String[] srv : servers) {
          TLSSystem client = system(id, "ca.pem", hello, srv[1]);
          String what = id + " to " + srv[0] + " " + hello;
          Object[] r = ok(connect(lib(authServer(srv[0], hello, srv[1]), false, need), lib(client, true, null)), what);
          assertArrayEquals(client.getCertificateSupport().getAuthChain(type, 0),
                            ((TLSConnection) r[0]).getSession().getPeerCertChain(), what);
        }
        if (!type.equals("EC")) {
          TLSSystem client = system(id, "ca.pem", hello.startsWith("SSL") ? "SSL3" : "TLS1", "TLS_RSA_WITH_RC4_128_SHA");
          String protocol = hello.startsWith("SSL") ? "SSLv3" : "TLSv1";
          Object[] r = ok(connect(sun(Peers.sun("rsa.pem", "ca.pem"), false, "TLS_RSA_WITH_RC4_128_SHA", protocol, true),
                                  lib(client, true, null)), id + " to SunJSSE " + protocol);
          assertArrayEquals(client.getCertificateSupport().getAuthChain(type, 0)[0].getEncoded(),
                            ((SSLSession) r[0]).getPeerCertificates()[0].getEncoded(), id + " " + protocol);
        }
      }
    }
  }

  /** Job 5. */
  @Test
  void clientAuthenticationRefusesAClientWithoutASuitableIdentity() throws Exception {
    Prep need = c -> c.setNeedClientAuth(true);
    String suite = "TLS_RSA_WITH_RC4_128_SHA";
    // the example certificates with another key of their type, so the CertificateVerify does not match
    java.security.KeyPairGenerator dsa = java.security.KeyPairGenerator.getInstance("DSA");
    dsa.initialize(1024);
    com.zalmerix.tls.provider.KeyPairGenerator ec = com.zalmerix.tls.provider.KeyPairGenerator.getInstance("ECDSA");
    ec.initialize(0, new SecureRandom());
    CertificateSupport sgc = Peers.system("sgc.pem", null).getCertificateSupport();
    Object[][] wrongKeys = {{"rsa.pem", "RSA", sgc.getPrivateKey(sgc.getAuthChain("RSA", 0)[0])},
                            {"dsa.pem", "DSA", dsa.generateKeyPair().getPrivate()},
                            {"ec.pem", "EC", ec.genKeyPair().getPrivate()}};
    Vector cases = new Vector(); // server, client, what
    for (Object[] w : wrongKeys) {
      TLSSystem client = system(null, "ca.pem", null, suite);
      X509Certificate[] chain = Peers.system((String) w[0], null).getCertificateSupport().getAuthChain((String) w[1], 0);
      client.getCertificateSupport().addAuthChain(chain, (PrivateKey) w[2]);
      cases.add(new Object[] {authServer("rsa.pem", null, suite), client, w[0] + " with another key"});
    }
    cases.add(new Object[] {authServer("rsa.pem", null, suite), system(null, "ca.pem", null, suite), "no identity"});
    // a server trusting only an RSA CA asks for RSA certificates only
    cases.add(new Object[] {system("rsa.pem", "ca.pem", null, suite), system("ec.pem", "ca.pem", null, suite),
                            "ECDSA identity, RSA CA"});
    for (Object c : cases) {
      Object[] sc = (Object[]) c;
      Object[] r = connect(lib((TLSSystem) sc[0], false, need), lib((TLSSystem) sc[1], true, null));
      assertTrue(r[0] instanceof IOException, sc[2] + ", server: " + r[0]);
      assertTrue(r[1] instanceof IOException, sc[2] + ", client: " + r[1]);
    }
  }

  /** The session ID of a library connection or a SunJSSE session, in hex. */
  static String id(Object end) {
    return HexFormat.of().formatHex(end instanceof SSLSession ? ((SSLSession) end).getId()
      : ((TLSSessionImpl) ((TLSConnection) end).getSession()).getSessionID().getID());
  }

  /** Job 6. */
  @Test
  void aSecondConnectionResumesTheSession() throws Exception {
    String suite = "TLS_RSA_WITH_RC4_128_SHA";
    Prep off = c -> c.setEnableSessionCreation(false);
    for (int side = 0; side < 2; side++) { // 0: server, 1: client
      TLSSystem server = system("rsa.pem", null, null, suite);
      TLSSystem client = system(null, "ca.pem", null, suite);
      Object[] a = ok(connect(lib(server, false, null), lib(client, true, null)), "first");
      Object[] b = ok(connect(lib(server, false, null), lib(client, true, null)), "resumed");
      assertEquals(id(a[0]), id(a[1]));
      assertEquals(id(a[0]), id(b[0]));
      assertEquals(id(a[0]), id(b[1]));
      // the server took its cached session: no new one was made
      assertSame(((TLSConnection) a[0]).getSession(), ((TLSConnection) b[0]).getSession());

      // invalidated on one side, then session creation off there: full handshakes
      ((TLSConnection) b[side]).getSession().invalidate();
      Object[] c = ok(connect(lib(server, false, side == 0 ? off : null), lib(client, true, side == 1 ? off : null)),
                      "after invalidate()");
      assertNotEquals(id(b[side]), id(c[side]));
      assertEquals(id(c[0]), id(c[1]));
      Object[] d = ok(connect(lib(server, false, null), lib(client, true, null)), "after session creation off");
      assertNotEquals(id(c[side]), id(d[side]));
      assertEquals(id(d[0]), id(d[1]));
    }
    // SSL 3.0: a client without a certificate answers no_certificate and the server that needs
    // client authentication lets it in; it does not resume that session, it runs a full handshake
    String dhe = "TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA";
    TLSSystem server = system("dsa.pem", "ca.pem", "SSL3", dhe), client = system(null, "ca.pem", "SSL3", dhe);
    Prep need = c -> c.setNeedClientAuth(true);
    Object[] a = ok(connect(lib(server, false, need), lib(client, true, null)), "no_certificate");
    Object[] b = ok(connect(lib(server, false, need), lib(client, true, null)), "no_certificate, again");
    assertNull(((TLSConnection) a[0]).getSession().getPeerCertChain());
    assertNotEquals(id(a[0]), id(b[0]));
    assertEquals(id(b[0]), id(b[1]));
    // against SunJSSE, each side resuming
    for (String protocol : new String[] {"TLSv1", "SSLv3"}) {
      String hello = protocol.equals("TLSv1") ? null : "SSL3";
      SSLContext ctx = Peers.sun("rsa.pem", null);
      client = system(null, "ca.pem", hello, suite);
      a = ok(connect(sun(ctx, false, suite, protocol), lib(client, true, null)), "SunJSSE server");
      b = ok(connect(sun(ctx, false, suite, protocol), lib(client, true, null)), "SunJSSE server resumed");
      assertEquals(id(a[0]), id(a[1]), protocol);
      assertEquals(id(a[0]), id(b[0]), protocol);
      assertEquals(id(a[0]), id(b[1]), protocol);
      ctx = Peers.sun(null, "ca.pem");
      server = system("rsa.pem", null, hello, suite);
      a = ok(connect(lib(server, false, null), sun(ctx, true, suite, protocol)), "SunJSSE client");
      b = ok(connect(lib(server, false, null), sun(ctx, true, suite, protocol)), "SunJSSE client resumed");
      assertEquals(id(a[0]), id(a[1]), protocol);
      assertEquals(id(a[0]), id(b[0]), protocol);
      assertEquals(id(a[0]), id(b[1]), protocol);
    }
  }

  /** Job 7. */
  @Test
  void startHandshakeAgainRenegotiatesWhileDataFlows() throws Exception {
    String suite = "TLS_RSA_WITH_3DES_EDE_CBC_SHA";
    for (boolean byClient : new boolean[] {true, false}) {
      TLSSystem server = system("rsa.pem", null, null, suite), client = system(null, "ca.pem", null, suite);
      int[] handshakes = new int[2];
      String[] ids = new String[2];
      Object[] r = ok(connect(s -> {
        TLSConnection c = server.createServer(s.getInputStream(), s.getOutputStream(), null);
        c.addHandshakeCompletedListener(e -> handshakes[0]++);
        echo(c.getInputStream(), c.getOutputStream(), false);
        ids[0] = id(c);
        if (!byClient) {
          // the server forgets the session, so the client's hello starts a full handshake
          c.getSession().invalidate();
          c.startHandshake();
        }
        for (int i = 0; i < 3; i++) echo(c.getInputStream(), c.getOutputStream(), false);
        return c;
      }, s -> {
        TLSConnection c = client.createClient(s.getInputStream(), s.getOutputStream(), "server");
        c.addHandshakeCompletedListener(e -> handshakes[1]++);
        echo(c.getInputStream(), c.getOutputStream(), true);
        ids[1] = id(c);
        if (byClient) c.startHandshake();
        for (int i = 0; i < 3; i++) echo(c.getInputStream(), c.getOutputStream(), true);
        return c;
      }), byClient ? "by the client" : "by the server");
      assertArrayEquals(new int[] {2, 2}, handshakes, "handshakes completed, by client " + byClient);
      // the client offers its session again: resumed when asked by the client, a new one after invalidate()
      assertEquals(byClient, id(r[0]).equals(ids[0]));
      assertEquals(id(r[0]), id(r[1]));
    }
  }

  /** Job 8. */
  @Test
  void anExportClientStepsUpWithAServerGatedCertificate() throws Exception {
    for (String identity : new String[] {"sgc.pem", "rsa.pem"}) {
      TLSSystem server = system(identity, null, null);
      TLSSystem client = Peers.system(null, "ca.pem");
      client.setIsExportedLimited(true);
      Vector suites = new Vector(); // the suite of each handshake the server completes
      Object[] r = ok(connect(lib(server, false, c -> c.addHandshakeCompletedListener(e -> suites.add(suite(c)))),
                              lib(client, true, null)), identity);
      String first = (String) suites.firstElement(), last = (String) suites.lastElement();
      assertTrue(first.contains("EXPORT"), first);
      assertEquals(identity.equals("sgc.pem") ? 2 : 1, suites.size(), identity + " " + suites);
      assertEquals(identity.equals("sgc.pem"), !last.contains("EXPORT"), identity + " " + suites);
      assertEquals(last, suite(r[1]));
    }
  }

  /** Job 9. */
  @Test
  void noCommonSuiteFailsWithHandshakeFailureOnBothSides() throws Exception {
    String mine = "TLS_RSA_WITH_RC4_128_SHA", other = "TLS_RSA_WITH_DES_CBC_SHA";
    Side[][] pairs = {
      {lib(system("rsa.pem", null, null, mine), false, null), lib(system(null, "ca.pem", null, other), true, null)},
      {lib(system("rsa.pem", null, null, mine), false, null), sun(Peers.sun(null, "ca.pem"), true, other, "TLSv1")},
      {sun(Peers.sun("rsa.pem", null), false, mine, "TLSv1"), lib(system(null, "ca.pem", null, other), true, null)}};
    for (Side[] p : pairs) {
      Object[] r = connect(p[0], p[1]);
      for (Object end : r) {
        assertTrue(end instanceof IOException, String.valueOf(end));
        if (!(end instanceof javax.net.ssl.SSLException)) { // the library's ends
          assertTrue(((IOException) end).getMessage().contains("handshake_failure"), String.valueOf(end));
        }
      }
    }
  }
}
