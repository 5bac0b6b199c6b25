/*
 * Runs real handshakes over loopback between the library's socket factories, which are built from
 * TLSSystem configurations supplied by Peers; one test also pairs them with factories from
 * Peers.sun. A test opens a server socket on a free port and submits echo to a shared cached
 * thread pool to accept one connection. It then connects a client, which writes a line and reads
 * back the line in upper case. The Future of echo gives the server's SSLSession once the client
 * closes, and server.get() both waits for the server thread and rethrows its failure; tests use
 * this to show that a handshake was refused. Socket timeouts and the per-test @Timeout keep a
 * stuck handshake from hanging the run.
 */
package javax.net.ssl.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.zalmerix.tls.Peers;
import com.zalmerix.tls.TLSSystem;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import javax.net.ServerSocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
public class SSLSocketLayerTest {
  static final int T = 15000;
  static final String HOST = "127.0.0.1";
  /**
   * A cached pool, so each pending echo gets its own thread; stop() shuts it down after all tests.
   */
  static final ExecutorService POOL = Executors.newCachedThreadPool();

  @AfterAll
  static void stop() {
    POOL.shutdownNow();
  }

  static SSLServerSocket listen(ServerSocketFactory f) throws IOException {
    // Port 0 asks for any free port, with a backlog of 5, bound to loopback only. The cast
    // requires the factory to make SSLServerSocket objects.
    SSLServerSocket ss = (SSLServerSocket) f.createServerSocket(0, 5, InetAddress.getByName(HOST));
    // accept gives up after T, so an echo whose client never connects ends in an exception instead
    // of holding a pool thread.
    ss.setSoTimeout(T);
    return ss;
  }

  static SSLServerSocket listen(TLSSystem sys) throws IOException {
    return listen(new SSLServerSocketFactoryImpl(sys));
  }

  /** Accepts one socket, sets it up, echoes a line in upper case, waits for the client's close. */
  static Future<SSLSession> echo(ServerSocket ss, Consumer<SSLSocket> setup) {
    return POOL.submit(() -> {
      SSLSocket s = (SSLSocket) ss.accept();
      try {
        s.setSoTimeout(T);
        // setup runs before any read or write, so its settings apply to the handshake that the
        // first I/O starts.
        setup.accept(s);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        // If the client closes without sending a line, readLine returns null and toUpperCase
        // throws, which fails the Future.
        s.getOutputStream().write((in.readLine().toUpperCase() + "\n").getBytes());
        s.getOutputStream().flush();
        try {
          // Reading to end of stream waits for the client's close, so the server does not close
          // the socket while the client is still reading the reply.
          while (in.readLine() != null) { }
        } catch (IOException e) {
          // the client may have gone already
        }
        return s.getSession();
      } finally {
        try {
          s.close();
        } catch (IOException e) {
          // as above
        }
      }
    });
  }

  static Future<SSLSession> echo(ServerSocket ss) {
    return echo(ss, s -> { });
  }

  /** A client socket of f to ss, layered over a plain socket or not. */
  static SSLSocket connect(SSLSocketFactory f, ServerSocket ss, boolean layered) throws IOException {
    int port = ss.getLocalPort();
    // The layered form wraps a newly connected plain socket with autoClose true, so closing the
    // SSL socket closes it too; otherwise the factory opens the connection itself.
    SSLSocket s = (SSLSocket) (layered ? f.createSocket(new Socket(HOST, port), HOST, port, true)
                               : f.createSocket(HOST, port));
    s.setSoTimeout(T);
    return s;
  }

  static SSLSocket connect(SSLSocketFactory f, ServerSocket ss) throws IOException {
    return connect(f, ss, false);
  }

  static String talk(SSLSocket s, String text) throws IOException {
    s.getOutputStream().write((text + "\n").getBytes());
    s.getOutputStream().flush();
    // A new reader is made for each call, and each socket here gets one talk, so nothing the
    // reader buffers past the line is lost.
    return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
  }

  /** One echo from a new client socket of f to ss; gives the client's and the server's session. */
  static SSLSession[] both(SSLSocketFactory f, ServerSocket ss, Consumer<SSLSocket> setup) throws Exception {
    Future<SSLSession> server = echo(ss, setup);
    SSLSocket c = connect(f, ss);
    assertEquals("HI", talk(c, "hi"));
    c.close();
    // The client's session is read after close, so this relies on getSession still returning the
    // completed session then. Index 0 is the client's session and 1 the server's.
    return new SSLSession[] {c.getSession(), server.get()};
  }

  static SSLSession once(SSLSocketFactory f, ServerSocket ss) throws Exception {
    return both(f, ss, s -> { })[0];
  }

  /** The library's client socket factory, trusting the example's CA. */
  static SSLSocketFactory client() throws Exception {
    return new SSLSocketFactoryImpl(Peers.system(null, "ca.pem"));
  }

  static Certificate leaf(String file) throws Exception {
    // Peers.DIR is prefixed as it is, so the file is found only if DIR ends with a separator.
    return CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(Peers.DIR + file));
  }

  // job 1
  @Test
  void securityPropertiesMakeTheDefaultFactories() {
    // getDefault caches the factory it makes, so these properties take effect only if nothing
    // earlier in the JVM asked for a default factory.
    Security.setProperty("ssl.SocketFactory.provider", SSLSocketFactoryImpl.class.getName());
    Security.setProperty("ssl.ServerSocketFactory.provider", SSLServerSocketFactoryImpl.class.getName());
    SSLSocketFactory sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
    SSLServerSocketFactory ssf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
    assertInstanceOf(SSLSocketFactoryImpl.class, sf);
    assertInstanceOf(SSLServerSocketFactoryImpl.class, ssf);
    // The defaults the factories report must equal the enabled suites of a new TLSSystem, while
    // the supported list comes from the static method.
    String[] enabled = new TLSSystem().getEnabledCipherSuites();
    assertArrayEquals(TLSSystem.getSupportedCipherSuites(), sf.getSupportedCipherSuites());
    assertArrayEquals(TLSSystem.getSupportedCipherSuites(), ssf.getSupportedCipherSuites());
    assertArrayEquals(enabled, sf.getDefaultCipherSuites());
    assertArrayEquals(enabled, ssf.getDefaultCipherSuites());
  }

  // job 2
  @Test
  void handshakeCarriesTextBothWaysAndGivesTheSession() throws Exception {
    try (SSLServerSocket ss = listen(Peers.system("rsa.pem", null))) {
      Future<SSLSession> server = echo(ss);
      SSLSocket c = connect(client(), ss);
      // The time taken before the handshake bounds getLastAccessedTime from below, and the time
      // read after it bounds it from above.
      long before = System.currentTimeMillis();
      c.startHandshake();
      SSLSession s = c.getSession();
      assertEquals("HELLO THERE", talk(c, "hello there"));
      c.close();
      SSLSession srv = server.get();
      assertTrue(Arrays.asList(TLSSystem.getSupportedCipherSuites()).contains(s.getCipherSuite()));
      assertEquals(s.getCipherSuite(), srv.getCipherSuite());
      assertEquals("TLSv1", s.getProtocol());
      assertEquals("TLSv1", srv.getProtocol());
      assertTrue(s.getId().length > 0);
      assertArrayEquals(s.getId(), srv.getId());
      assertTrue(s.getCreationTime() <= s.getLastAccessedTime());
      assertTrue(before <= s.getLastAccessedTime() && s.getLastAccessedTime() <= System.currentTimeMillis());
      // The server's chain arrives leaf first, then the CA, and each is compared with its PEM
      // file.
      assertEquals(leaf("rsa.pem"), s.getPeerCertificates()[0]);
      assertEquals(leaf("ca.pem"), s.getPeerCertificates()[1]);
      X509Certificate peer = (X509Certificate) s.getPeerCertificates()[0];
      assertArrayEquals(peer.getEncoded(), s.getPeerCertificateChain()[0].getEncoded());
      assertEquals(peer.getSubjectX500Principal(), s.getPeerPrincipal());
      // The client presented no certificate, so the server's session has no verified peer.
      assertThrows(SSLPeerUnverifiedException.class, srv::getPeerCertificates);
    }
  }

  // job 3
  @Test
  void talksToSunJSSEBothWays() throws Exception {
    try (SSLServerSocket ss = listen(Peers.system("rsa.pem", null))) {
      Future<SSLSession> server = echo(ss);
      // the library answers client hellos of SSL 3.0 and TLS 1.0 only
      SSLSocket c = connect(Peers.sun(null, "ca.pem").getSocketFactory(), ss);
      c.setEnabledProtocols(new String[] {"TLSv1"});
      assertEquals("HI", talk(c, "hi"));
      c.close();
      // The suite names are compared from their fifth character on, because the two sides may name
      // the same suite with a different four-character prefix, such as TLS_ or SSL_.
      assertEquals(c.getSession().getCipherSuite().substring(4), server.get().getCipherSuite().substring(4));
    }
    try (SSLServerSocket ss = listen(Peers.sun("rsa.pem", null).getServerSocketFactory())) {
      // the library's default hello goes out in the SSL 2.0 form
      ss.setEnabledProtocols(new String[] {"SSLv2Hello", "SSLv3", "TLSv1"});
      SSLSession s = once(client(), ss);
      assertEquals("TLSv1", s.getProtocol());
      assertEquals(leaf("rsa.pem"), s.getPeerCertificates()[0]);
    }
  }

  // a refused connection is reported as such: Socket's constructor closes the socket on failure
  @Test
  void refusedConnectionGivesConnectException() throws Exception {
    int port;
    // Binding and then releasing a server socket gives a port with no listener, so the connect
    // below is refused.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    SSLSocketFactory f = client();
    assertThrows(ConnectException.class, () -> f.createSocket(HOST, port));
  }

  // job 4
  @Test
  void layersOverAPlainSocketAndClosesItOnlyWithAutoClose() throws Exception {
    SSLSocketFactory f = client();
    try (SSLServerSocket ss = listen(Peers.system("rsa.pem", null))) {
      for (boolean autoClose : new boolean[] {true, false}) {
        Future<SSLSession> server = echo(ss);
        try (Socket plain = new Socket(HOST, ss.getLocalPort())) {
          plain.setSoTimeout(T);
          // autoClose decides whether closing c also closes plain; in the false case, the
          // try-with-resources closes plain.
          SSLSocket c = (SSLSocket) f.createSocket(plain, HOST, ss.getLocalPort(), autoClose);
          c.startHandshake();
          assertEquals("LAYERED", talk(c, "layered"));
          c.close();
          assertEquals(autoClose, plain.isClosed());
          // The server saw the same session over the layered connection.
          assertArrayEquals(server.get().getId(), c.getSession().getId());
        }
      }
    }
  }

  // job 5, cipher suites on the library's two client socket kinds and its server socket
  @Test
  void enabledCipherSuitesRuleTheNextHandshake() throws Exception {
    try (SSLServerSocket ss = listen(Peers.system("rsa.pem", null))) {
      String[] suites = {"TLS_RSA_WITH_RC4_128_MD5", "TLS_RSA_WITH_DES_CBC_SHA"};
      for (int i = 0; i < suites.length; i++) {
        SSLSocketFactory f = client();
        Future<SSLSession> server = echo(ss);
        // i == 1 layers the socket over a plain one, so both client socket kinds are tried.
        SSLSocket c = connect(f, ss, i == 1);
        // An unknown name is rejected, and the next assertions show that the socket still works
        // afterwards.
        assertThrows(IllegalArgumentException.class, () -> c.setEnabledCipherSuites(new String[] {"TLS_NO_SUCH_SUITE"}));
        c.setEnabledCipherSuites(new String[] {suites[i]});
        assertArrayEquals(new String[] {suites[i]}, c.getEnabledCipherSuites());
        assertEquals("HI", talk(c, "hi"));
        c.close();
        // Both sides report the single enabled suite, so the server chose from the client's
        // narrowed list.
        assertEquals(suites[i], c.getSession().getCipherSuite());
        assertEquals(suites[i], server.get().getCipherSuite());
      }
      assertThrows(IllegalArgumentException.class, () -> ss.setEnabledCipherSuites(new String[] {"TLS_NO_SUCH_SUITE"}));
      // Narrowing the server socket instead makes a default client end up on that suite.
      ss.setEnabledCipherSuites(new String[] {"TLS_RSA_WITH_3DES_EDE_CBC_SHA"});
      assertArrayEquals(new String[] {"TLS_RSA_WITH_3DES_EDE_CBC_SHA"}, ss.getEnabledCipherSuites());
      assertEquals("TLS_RSA_WITH_3DES_EDE_CBC_SHA", once(client(), ss).getCipherSuite());
    }
  }

  // job 5, client authentication asked by the server socket and by the accepted socket
  @Test
  void needClientAuthRefusesAnonymousClients() throws Exception {
    try (SSLServerSocket ss = listen(Peers.system("rsa.pem", "ca.pem"))) {
      for (boolean onServerSocket : new boolean[] {true, false}) {
        // The first round asks for client auth on the server socket and the second on the accepted
        // socket through setup. The server socket's flag is cleared in the second round, so only
        // setup asks.
        ss.setNeedClientAuth(onServerSocket);
        Consumer<SSLSocket> setup = s -> s.setNeedClientAuth(true);
        Future<SSLSession> server = echo(ss, onServerSocket ? s -> { } : setup);
        try (SSLSocket c = connect(client(), ss)) {
          // A client that presents no certificate fails in its first write or read, and the
          // server's Future fails with it.
          assertThrows(IOException.class, () -> talk(c, "hi"));
        }
        assertThrows(Exception.class, server::get);
        // A client built with an identity and the CA gets through, and the server's session holds
        // that client's leaf.
        SSLSession s = both(new SSLSocketFactoryImpl(Peers.system("rsa.pem", "ca.pem")), ss,
                            onServerSocket ? x -> { } : setup)[1];
        assertEquals(leaf("rsa.pem"), s.getPeerCertificates()[0]);
      }
    }
  }

  // job 5, session creation on the server socket and on the two client socket kinds
  @Test
  void sessionCreationOffKeepsSessionsOutOfTheCache() throws Exception {
    SSLSocketFactory f = client();
    try (SSLServerSocket ss = listen(Peers.system("rsa.pem", null))) {
      ss.setEnableSessionCreation(false);
      // With creation off on the server socket, two connections from one factory get different
      // IDs, so no session was kept for resumption.
      byte[] id = once(f, ss).getId();
      assertFalse(Arrays.equals(id, once(f, ss).getId()));
      ss.setEnableSessionCreation(true);
      for (boolean layered : new boolean[] {false, true}) {
        f = client();
        Future<SSLSession> server = echo(ss);
        SSLSocket c = connect(f, ss, layered);
        c.setEnableSessionCreation(false);
        assertEquals("HI", talk(c, "hi"));
        c.close();
        server.get();
        // The connection after the no-creation one gets a new ID, and the one after that resumes
        // it. So only a connection with creation on starts a cached session.
        id = once(f, ss).getId();
        assertFalse(Arrays.equals(c.getSession().getId(), id));
        assertArrayEquals(id, once(f, ss).getId()); // resumed
      }
    }
  }

  // issue 10: a socket that narrows its suites does not resume a session on another suite
  @Test
  void narrowedSuitesOnASocketGiveANewSession() throws Exception {
    SSLSocketFactory f = client();
    try (SSLServerSocket ss = listen(Peers.system("rsa.pem", null))) {
      byte[] id = once(f, ss).getId();
      Future<SSLSession> server = echo(ss);
      SSLSocket c = connect(f, ss);
      c.setEnabledCipherSuites(new String[] {"TLS_RSA_WITH_RC4_128_SHA"});
      assertEquals("HI", talk(c, "hi"));
      c.close();
      server.get();
      assertEquals("TLS_RSA_WITH_RC4_128_SHA", c.getSession().getCipherSuite());
      // id is the first connection's session, and a different ID here shows that it was not
      // resumed on the narrowed suite list.
      assertFalse(Arrays.equals(id, c.getSession().getId()));
    }
  }

  // job 6
  @Test
  void handshakeListenersAreCalledUntilRemoved() throws Exception {
    try (SSLServerSocket ss = listen(Peers.system("rsa.pem", null))) {
      Future<SSLSession> server = echo(ss);
      SSLSocket c = connect(client(), ss);
      // Synchronized lists, because the listener may be called from another thread.
      List<HandshakeCompletedEvent> kept = Collections.synchronizedList(new ArrayList<>());
      List<HandshakeCompletedEvent> removed = Collections.synchronizedList(new ArrayList<>());
      // Held in a variable so that remove receives the same object. Two separate removed::add
      // expressions would make two distinct listeners.
      HandshakeCompletedListener gone = removed::add;
      c.addHandshakeCompletedListener(kept::add);
      c.addHandshakeCompletedListener(gone);
      c.removeHandshakeCompletedListener(gone);
      c.startHandshake();
      // The listener must have run by the time startHandshake returns, and only once.
      assertEquals(1, kept.size());
      assertTrue(removed.isEmpty());
      assertSame(c, kept.get(0).getSocket());
      assertArrayEquals(c.getSession().getId(), kept.get(0).getSession().getId());
      assertEquals(c.getSession().getCipherSuite(), kept.get(0).getCipherSuite());
      assertEquals("HI", talk(c, "hi"));
      c.close();
      server.get();
    }
  }

  // job 7
  @Test
  void sessionValuesAndTheSessionContext() throws Exception {
    try (SSLServerSocket ss = listen(Peers.system("rsa.pem", null))) {
      // Index 1: the server's session.
      SSLSession s = both(client(), ss, x -> { })[1];
      List<String> calls = new ArrayList<>();
      SSLSessionBindingListener value = new SSLSessionBindingListener() {
        public void valueBound(SSLSessionBindingEvent e) {
          // Each call records the name, and whether the event's session has s's ID, so the
          // assertions also check which session did the binding.
          calls.add("bound " + e.getName() + " " + Arrays.equals(s.getId(), e.getSession().getId()));
        }
        public void valueUnbound(SSLSessionBindingEvent e) {
          calls.add("unbound " + e.getName() + " " + Arrays.equals(s.getId(), e.getSession().getId()));
        }
      };
      // putValue calls valueBound on a listener value, and removeValue calls valueUnbound.
      s.putValue("v", value);
      assertSame(value, s.getValue("v"));
      assertEquals(List.of("bound v true"), calls);
      s.removeValue("v");
      assertNull(s.getValue("v"));
      assertEquals(List.of("bound v true", "unbound v true"), calls);
      s.putValue("w", "first");
      // Binding the same name again replaces the value, and getValueNames lists the name once.
      s.putValue("w", "second");
      assertEquals("second", s.getValue("w"));
      assertEquals(List.of("w"), Arrays.asList(s.getValueNames()));

      List<byte[]> ids = Collections.list(s.getSessionContext().getIds());
      assertTrue(ids.stream().anyMatch(id -> Arrays.equals(id, s.getId())));
      SSLSession cached = s.getSessionContext().getSession(s.getId());
      assertArrayEquals(s.getId(), cached.getId());
      assertEquals(s.getCipherSuite(), cached.getCipherSuite());
      // An unknown ID gives null rather than an exception.
      assertNull(s.getSessionContext().getSession(new byte[] {1, 2, 3}));
    }
  }

  // setEnabledProtocols on client sockets and on the server socket
  @Test
  void enabledProtocolsPickTheSessionProtocol() throws Exception {
    try (SSLServerSocket ss = listen(Peers.system("rsa.pem", null))) {
      assertEquals(List.of("SSLv2Hello", "SSLv3", "TLSv1"), Arrays.asList(ss.getEnabledProtocols()));
      String[][] protocols = {{"SSLv3"}, {"TLSv1"}};
      // Rounds 0 and 1 narrow only the client, to SSLv3 and then TLSv1. Rounds 2 and 3 also narrow
      // the server socket and first check that a client of the other protocol is refused. For
      // example, round 2 sets the server to SSLv3, refuses a TLSv1 client, then serves an SSLv3
      // one.
      for (int i = 0; i < 4; i++) {
        String[] p = protocols[i % 2];
        if (i == 2) {
          // Checked only once, in round 2.
          assertThrows(IllegalArgumentException.class, () -> ss.setEnabledProtocols(new String[] {"TLSv1.2"}));
        }
        if (i >= 2) {
          // a server socket with one protocol refuses a client of the other one
          ss.setEnabledProtocols(p);
          assertArrayEquals(p, ss.getEnabledProtocols());
          Future<SSLSession> server = echo(ss);
          SSLSocket c = connect(client(), ss);
          c.setEnabledProtocols(protocols[(i + 1) % 2]);
          assertThrows(IOException.class, c::startHandshake);
          c.close();
          assertThrows(Exception.class, server::get);
        }
        Future<SSLSession> server = echo(ss);
        SSLSocket c = connect(client(), ss);
        assertEquals(List.of("SSLv2Hello", "SSLv3", "TLSv1"), Arrays.asList(c.getEnabledProtocols()));
        c.setEnabledProtocols(p);
        assertArrayEquals(p, c.getEnabledProtocols());
        assertEquals("HI", talk(c, "hi"));
        c.close();
        // Both sides report the one protocol that the client enabled.
        assertEquals(p[0], c.getSession().getProtocol());
        assertEquals(p[0], server.get().getProtocol());
      }
    }
  }
}
