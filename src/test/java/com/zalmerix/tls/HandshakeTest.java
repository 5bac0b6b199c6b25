/*
 * Tests this library's handshake and record layer over loopback sockets, against SunJSSE and
 * against itself. Each test builds two Side lambdas, and connect runs the server side on a pool
 * thread and the client side on the calling thread. An optional Relay between them records the
 * client's first byte and can corrupt one application-data record. Each side returns a string
 * built from what it read, the protocol and the cipher suite, or returns the IOException it ended
 * with; the assertions compare those results. The cases cover RSA suites in TLS 1.0 and SSL 3.0 in
 * both roles, SSLv2-format hellos, version refusal, bulk data and close_notify, bad_record_mac,
 * handshake listeners, resumption after narrowing suites, class loading and an unsigned 64-bit
 * read.
 */
package com.zalmerix.tls;

import static org.junit.jupiter.api.Assertions.*;

import com.zalmerix.tls.event.HandshakeCompletedListener;
import com.zalmerix.tls.interfaceimpl.TLSSessionImpl;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The handshake engine and record layer over real sockets, against SunJSSE and against itself. */
@Timeout(120)
class HandshakeTest {

    /**
     * Library names start with "TLS_"; substring(4) strips that prefix so they can be compared
     * with SunJSSE names, e.g. TLS_RSA_WITH_RC4_128_MD5 becomes RSA_WITH_RC4_128_MD5.
     */
    static final String[] SUITES = { "TLS_RSA_WITH_RC4_128_MD5", "TLS_RSA_WITH_RC4_128_SHA",
        "TLS_RSA_WITH_DES_CBC_SHA", "TLS_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_RSA_WITH_NULL_SHA" };
    /**
     * A cached pool of daemon threads, shared by all tests and relays, so a side still blocked in
     * a read cannot keep the JVM alive.
     */
    static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    /** One side of a connection over a connected socket; returns what it saw. */
    interface Side {
        /**
         * client says which role the side plays on the already connected socket.
         */
        Object run(Socket s, boolean client) throws Exception;
    }

    /**
     * Runs both sides, through a relay when one is given, and closes the sockets when both have ended;
     * each result is what the side returned or the exception it ended with. Element 2 is the first
     * byte the client sent.
     */
    static Object[] connect(Side server, Side client, Relay relay) throws Exception {
        // The client socket connects straight to the server or to the relay, and accept returns
        // once that connection is queued; all three sockets close after both results are in.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket c = new Socket(ss.getInetAddress(), relay == null ? ss.getLocalPort() : relay.start(ss.getLocalPort()));
             Socket s = ss.accept()) {
            // The server side runs on another thread so that both handshakes proceed at once;
            // srv.get() waits for it, and any failure other than an IOException arrives wrapped in
            // an ExecutionException.
            Future<Object> srv = POOL.submit(() -> side(server, s, false));
            Object cli = side(client, c, true);
            // relay.first is read only after both sides have finished, when the relay has seen the
            // client's first byte.
            return new Object[] { srv.get(), cli, relay == null ? null : relay.first };
        }
    }

    static Object side(Side side, Socket s, boolean client) throws Exception {
        try {
            // The 10-second timeout turns a hang into a SocketTimeoutException, which comes back
            // as that side's result.
            s.setSoTimeout(10000);
            return side.run(s, client);
        } catch (IOException e) {
            // Returning the IOException, rather than throwing it, lets the other side's result
            // still be collected and checked.
            return e;
        }
    }

    /** This library's side: sends "lib!", returns the peer's 4 bytes and the suite. */
    static Side lib(TLSSystem sys) {
        return (s, client) -> {
            // The client passes "peer" as its peer id, so later clients of the same TLSSystem with
            // that id can resume the cached session; the server passes null.
            TLSConnection c = client ? sys.createClient(s.getInputStream(), s.getOutputStream(), "peer")
                                     : sys.createServer(s.getInputStream(), s.getOutputStream(), null);
            c.startHandshake();
            c.getOutputStream().write("lib!".getBytes());
            // readNBytes(4) waits for the peer's whole 4-byte greeting, giving for example "sun!
            // TLS_RSA_WITH_RC4_128_SHA".
            return new String(c.getInputStream().readNBytes(4)) + " " + c.getSession().getCipherSuite();
        };
    }

    static SSLSocket sunSocket(Socket s, boolean client, String protocols, String suite, boolean autoClose)
            throws Exception {
        // The server side gets rsa.pem and the client side ca.pem; the SSL socket is layered over
        // the connected socket, and autoClose decides whether closing it also closes that socket.
        SSLSocket t = (SSLSocket) Peers.sun(client ? null : "rsa.pem", client ? "ca.pem" : null)
            .getSocketFactory().createSocket(s, "localhost", s.getPort(), autoClose);
        t.setUseClientMode(client);
        t.setEnabledProtocols(protocols.split(","));
        if (suite != null) {
            // SunJSSE names these suites with "SSL_", so TLS_RSA_WITH_DES_CBC_SHA is enabled as
            // SSL_RSA_WITH_DES_CBC_SHA.
            t.setEnabledCipherSuites(new String[] { "SSL_" + suite.substring(4) });
        }
        return t;
    }

    /** SunJSSE's side: sends "sun!", returns the peer's 4 bytes, the protocol and the suite. */
    static Side sun(String protocols, String suite) {
        return (s, client) -> {
            SSLSocket t = sunSocket(s, client, protocols, suite, true);
            t.getOutputStream().write("sun!".getBytes());
            // The suite loses its four-character prefix, so either naming gives the same text.
            return new String(t.getInputStream().readNBytes(4)) + " " + t.getSession().getProtocol()
                + " " + t.getSession().getCipherSuite().substring(4);
        };
    }

    static TLSSystem system(boolean server, String hello, String suite) throws Exception {
        // A server gets rsa.pem as its identity and both sides get ca.pem; a null hello or suite
        // keeps the system's default.
        TLSSystem sys = server ? Peers.system("rsa.pem", "ca.pem") : Peers.system(null, "ca.pem");
        if (hello != null) {
            sys.setHelloProtocol(hello);
        }
        if (suite != null) {
            sys.setEnabledCipherSuites(new String[] { suite });
        }
        return sys;
    }

    /** Jobs 1-3: each RSA suite in TLS 1.0 and SSL 3.0, this library as client and as server. */
    @Test
    void rsaSuitesWithSunJsseBothWaysInTls10AndSsl30() throws Exception {
        for (String[] v : new String[][] { { TLSSession.TLS10, "TLSv1" }, { TLSSession.SSL30, "SSLv3" } }) {
            for (String suite : SUITES) {
                // For TLSv1 and TLS_RSA_WITH_RC4_128_SHA, SunJSSE must report "lib! TLSv1
                // RSA_WITH_RC4_128_SHA" and the library "sun! TLS_RSA_WITH_RC4_128_SHA", in both
                // roles.
                String want = suite.substring(4);
                Object[] r = connect(sun(v[1], suite), lib(system(false, v[0], suite)), null);
                assertEquals("lib! " + v[1] + " " + want, r[0], v[1] + " client " + suite);
                assertEquals("sun! " + suite, r[1], v[1] + " client " + suite);
                r = connect(lib(system(true, v[0], suite)), sun(v[1], suite), null);
                assertEquals("sun! " + suite, r[0], v[1] + " server " + suite);
                assertEquals("lib! " + v[1] + " " + want, r[1], v[1] + " server " + suite);
            }
        }
    }

    /** Job 4: the default hello goes out in SSLv2 form, and the server takes a SunJSSE SSLv2Hello. */
    @Test
    void sslv2HelloBothWays() throws Exception {
        // Relay(-1) corrupts nothing and only records the first byte; an SSLv2 record begins with
        // its high bit set, while a TLS handshake record begins with type 22.
        Object[] r = connect(sun("SSLv2Hello,TLSv1", null), lib(Peers.system(null, "ca.pem")), new Relay(-1));
        assertTrue(r[0].toString().startsWith("lib! TLSv1 "), r[0].toString());
        assertTrue(r[1].toString().startsWith("sun! TLS_"), r[1].toString());
        assertEquals(0x80, (Integer) r[2] & 0x80, "SSLv2 record header");

        // Here SunJSSE, with SSLv2Hello enabled, sends the SSLv2-format hello, and the library's
        // server must accept it and settle on TLSv1.
        r = connect(lib(Peers.system("rsa.pem", null)), sun("SSLv2Hello,TLSv1", null), new Relay(-1));
        assertTrue(r[0].toString().startsWith("sun! TLS_"), r[0].toString());
        assertTrue(r[1].toString().startsWith("lib! TLSv1 "), r[1].toString());
        assertEquals(0x80, (Integer) r[2] & 0x80, "SSLv2 record header");
    }

    static void assertAlert(Object result, String alert) {
        // A timeout is also an IOException, but it would mean that no alert arrived, so it is
        // excluded.
        assertTrue(result instanceof IOException && !(result instanceof SocketTimeoutException)
                   && ((Exception) result).getMessage().contains(alert), String.valueOf(result));
    }

    /** Job 5: a TLS1-ONLY client meets a server limited to SSL 3.0 (SunJSSE's, then this library's). */
    @Test
    void tls10OnlyClientRefusesSsl30Server() throws Exception {
        // Each server allows only SSL 3.0 while the client allows only TLS 1.0, so both sides must
        // end with a protocol_version alert.
        Side[] servers = { sun("SSLv3", null), lib(system(true, TLSSession.SSL30_ONLY, null)) };
        for (Side server : servers) {
            Object[] r = connect(server, lib(system(false, TLSSession.TLS10_ONLY, null)), null);
            assertAlert(r[0], "protocol_version");
            assertAlert(r[1], "protocol_version");
        }
    }

    /**
     * Job 6: 100 000 bytes reach SunJSSE whole; close sends close_notify (the transport stays open)
     * and the answering close_notify reads as -1; after SunJSSE's close_notify and the end of its
     * transport, reads return -1 and do not throw.
     */
    @Test
    void bulkWriteAndCloseNotify() throws Exception {
        byte[] data = new byte[100000];
        new Random(1).nextBytes(data);
        Object[] r = connect((s, client) -> {
            // With autoClose false, closing the SunJSSE socket sends its close_notify but leaves
            // the transport open, so the client can still read the reply.
            SSLSocket t = sunSocket(s, false, "TLSv1", null, false);
            // readAllBytes returns only when the library's close_notify ends the stream, so all
            // 100 000 bytes must have come through first.
            byte[] got = t.getInputStream().readAllBytes();
            t.close();
            return Arrays.equals(data, got);
        }, (s, client) -> {
            TLSConnection c = system(false, TLSSession.TLS10, null).createClient(s.getInputStream(), s.getOutputStream(), null);
            c.getOutputStream().write(data);
            c.close();
            // After close, the library's read returns -1 once SunJSSE's answering close_notify
            // arrives.
            return c.getInputStream().read();
        }, null);
        assertEquals(true, r[0]);
        assertEquals(-1, r[1]);

        // The server waits on the latch until SunJSSE has closed its socket, so both its
        // close_notify and the end of the transport are there before the reads.
        CountDownLatch gone = new CountDownLatch(1);
        r = connect((s, client) -> {
            TLSConnection c = system(true, null, null).createServer(s.getInputStream(), s.getOutputStream(), null);
            byte[] got = c.getInputStream().readNBytes(4);
            gone.await();
            // Both reads must return -1, so reading past the end neither throws nor blocks.
            return new String(got) + " " + c.getInputStream().read() + " " + c.getInputStream().read();
        }, (s, client) -> {
            SSLSocket t = sunSocket(s, true, "TLSv1", null, true);
            t.getOutputStream().write("bye!".getBytes());
            t.close();
            gone.countDown();
            return null;
        }, null);
        assertEquals("bye! -1 -1", r[0]);
    }

    /** Job 7: a flipped byte in application data ends both sides with an alert and no resumable session. */
    @Test
    void badRecordMacEndsConnectionAndSession() throws Exception {
        Object[] r = connect((s, client) -> {
            TLSConnection c = system(true, TLSSession.TLS10, null).createServer(s.getInputStream(), s.getOutputStream(), null);
            InputStream in = c.getInputStream();
            c.getOutputStream().write(in.readNBytes(4));
            // The session is resumable once data has flowed, before the corrupted record arrives.
            assertTrue(c.getSession().isResumable());
            try {
                return in.readNBytes(4);
            } catch (IOException e) {
                // If the session is still resumable after the error, the side returns "resumable",
                // which fails assertAlert.
                return c.getSession().isResumable() ? "resumable" : e;
            }
        }, (s, client) -> {
            TLSConnection c = system(false, TLSSession.TLS10, null).createClient(s.getInputStream(), s.getOutputStream(), "peer");
            InputStream in = c.getInputStream();
            c.getOutputStream().write("one!".getBytes());
            assertEquals("one!", new String(in.readNBytes(4)));
            assertTrue(c.getSession().isResumable());
            c.getOutputStream().write("two!".getBytes());
            try {
                return in.readNBytes(4);
            } catch (IOException e) {
                return c.getSession().isResumable() ? "resumable" : e;
            }
        }, new Relay(1));
        assertAlert(r[0], "bad_record_mac");
        assertAlert(r[1], "bad_record_mac");
    }

    /** Job 8: listeners run once per completed handshake, including a renegotiation, until removed. */
    @Test
    void handshakeListenersOncePerHandshakeAndRemovable() throws Exception {
        Object[] r = connect((s, client) -> {
            TLSConnection c = system(true, null, null).createServer(s.getInputStream(), s.getOutputStream(), null);
            int[] n = new int[1];
            c.addHandshakeCompletedListener(e -> n[0]++);
            byte[] b;
            // The server echoes 4-byte blocks until "end!"; the client's renegotiation happens
            // during these reads.
            while (!new String(b = c.getInputStream().readNBytes(4)).equals("end!")) {
                c.getOutputStream().write(b);
            }
            return n[0];
        }, (s, client) -> {
            TLSConnection c = system(false, null, null).createClient(s.getInputStream(), s.getOutputStream(), "peer");
            int[] n = new int[2];
            // Counting 100 for an event from another connection makes a wrong event source show up
            // as a large total.
            HandshakeCompletedListener counted = e -> n[0] += e.getConnection() == c ? 1 : 100;
            HandshakeCompletedListener removed = e -> n[1]++;
            c.addHandshakeCompletedListener(counted);
            c.addHandshakeCompletedListener(removed);
            c.startHandshake();
            for (int i = 0; i < 6; i++) {
                // After three pings, one handshake has run and each listener has fired once; then
                // one listener is removed and a second handshake starts.
                if (i == 3) {
                    assertArrayEquals(new int[] { 1, 1 }, n);
                    c.removeHandshakeCompletedListener(removed);
                    c.startHandshake();
                }
                c.getOutputStream().write("ping".getBytes());
                assertEquals("ping", new String(c.getInputStream().readNBytes(4)));
            }
            c.getOutputStream().write("end!".getBytes());
            return n[0] + " " + n[1];
        }, null);
        assertEquals(2, r[0]);
        // Client "2 1": the kept listener saw both handshakes, the removed one only the first; the
        // server also counted two.
        assertEquals("2 1", r[1]);
    }

    /**
     * Issue 10: a client that still enables its cached session's suite resumes it; one that narrowed
     * its suites to another gets a full handshake and a new session on the suite it enabled.
     */
    @Test
    void narrowedSuitesAfterACachedSessionGiveAFullHandshake() throws Exception {
        // The same two systems serve every connect, so the client's session cache carries across
        // connections.
        TLSSystem server = system(true, null, null);
        TLSSystem sys = system(false, null, null);
        Side client = (s, c) -> {
            TLSConnection x = sys.createClient(s.getInputStream(), s.getOutputStream(), "peer");
            x.getOutputStream().write("lib!".getBytes());
            x.getInputStream().readNBytes(4);
            // The client reports its session's suite and session ID.
            return Arrays.asList(x.getSession().getCipherSuite(), ((TLSSessionImpl) x.getSession()).getSessionID());
        };
        List first = (List) connect(lib(server), client, null)[1];
        // The default suite must differ from RC4_128_SHA, or narrowing to it below would change
        // nothing.
        assertNotEquals("TLS_RSA_WITH_RC4_128_SHA", first.get(0));
        // The same suite and the same session ID on a second connection show that the session was
        // resumed.
        assertEquals(first, connect(lib(server), client, null)[1]);
        sys.setEnabledCipherSuites(new String[] { "TLS_RSA_WITH_RC4_128_SHA" });
        Object[] r = connect(lib(server), client, null);
        assertEquals("lib! TLS_RSA_WITH_RC4_128_SHA", r[0]);
        assertEquals("TLS_RSA_WITH_RC4_128_SHA", ((List) r[1]).get(0));
        // A new session ID on the narrowed suite shows that a full handshake took place.
        assertNotEquals(first.get(1), ((List) r[1]).get(1));
    }

    /** Issue 10: the first call of a fresh class loader lists the supported suites. */
    @Test
    void supportedCipherSuitesBeforeAnyTLSSystem() throws Exception {
        // The new loader holds only the library's code location and BouncyCastle's, with the
        // platform loader as parent, so TLSSystem is loaded and initialized afresh there rather
        // than reused from the test's loader.
        ClassLoader fresh = new java.net.URLClassLoader(new java.net.URL[] {
            TLSSystem.class.getProtectionDomain().getCodeSource().getLocation(),
            org.bouncycastle.math.ec.ECCurve.class.getProtectionDomain().getCodeSource().getLocation() },
            ClassLoader.getPlatformClassLoader());
        // The static method is invoked by reflection on the freshly loaded class, and its list
        // must equal the list from the normal loader.
        Object names = fresh.loadClass(TLSSystem.class.getName()).getMethod("getSupportedCipherSuites").invoke(null);
        assertArrayEquals(TLSSystem.getSupportedCipherSuites(), (String[]) names);
    }

    /** Issue 16: a 64-bit field whose low half has its top bit set reads as unsigned. */
    @Test
    void readsUnsigned64BitValues() throws Exception {
        // Big-endian 00000001 80000000: 1 << 32 is 0x100000000, plus the low word 0x80000000 read
        // as unsigned gives 0x180000000; taken as a signed int, the low word is -2^31 and the sum
        // would be 0x80000000.
        byte[] b = { 0, 0, 0, 1, (byte) 0x80, 0, 0, 0 };
        assertEquals(0x180000000L, com.zalmerix.tls.record.Util.readUInt64(new java.io.ByteArrayInputStream(b)));
    }

    /**
     * Copies records both ways between a client and a target port, noting the client's first byte;
     * flips a byte of the client's application-data record number flip (from 0; -1: none).
     */
    static class Relay {
        /**
         * One listening socket on loopback for the single client of this relay.
         */
        final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final int flip;
        /**
         * volatile because the relay thread writes it and the test thread reads it in connect; it
         * stays null until the client sends a byte.
         */
        volatile Integer first;

        Relay(int flip) throws IOException {
            this.flip = flip;
        }

        /**
         * Returns the listening port at once so the client can connect, while a pool thread
         * accepts, dials the target and copies; the try closes ss too, so one relay serves one
         * connection.
         */
        int start(int target) {
            POOL.submit(() -> {
                try (ss; Socket c = ss.accept(); Socket t = new Socket(ss.getInetAddress(), target)) {
                    c.setSoTimeout(10000);
                    t.setSoTimeout(10000);
                    // Server-to-client copying runs on another pool thread; back.get() keeps the
                    // sockets open until both directions have ended.
                    Future<?> back = POOL.submit(() -> copy(t, c, false));
                    copy(c, t, true);
                    back.get();
                }
                return null;
            });
            return ss.getLocalPort();
        }

        Object copy(Socket from, Socket to, boolean fromClient) throws IOException {
            DataInputStream in = new DataInputStream(from.getInputStream());
            OutputStream out = to.getOutputStream();
            try {
                // Copying record by record makes a flip hit inside one record body; n counts the
                // client's application-data records.
                for (int b, n = 0; (b = in.read()) != -1; ) {
                    if (first == null && fromClient) {
                        first = b;
                    }
                    // A set high bit marks a 2-byte SSLv2 header; otherwise the header is 5 bytes:
                    // type, two version bytes and a two-byte length.
                    byte[] head = new byte[(b & 0x80) != 0 ? 2 : 5];
                    head[0] = (byte) b;
                    in.readFully(head, 1, head.length - 1);
                    // For example, SSLv2 header bytes 0x80 0x2e give length 46, and TLS bytes 23,
                    // 3, 1, 0, 32 give length 32.
                    int len = head.length == 2 ? (b & 0x7f) << 8 | head[1] & 0xff : (head[3] & 0xff) << 8 | head[4] & 0xff;
                    byte[] body = new byte[len];
                    in.readFully(body);
                    // Type 23 is application data; n++ == flip matches at most once, and never for
                    // -1.
                    if (fromClient && b == 23 && n++ == flip) {
                        // Changing one byte of the protected data makes the receiver's MAC check
                        // fail.
                        body[0] ^= 1;
                    }
                    out.write(head);
                    out.write(body);
                }
                // At a clean end of stream, only the output is shut down, passing the end on while
                // the other direction keeps running.
                to.shutdownOutput();
            } catch (IOException e) {
                // On an error, the destination is closed so the far side does not wait for its
                // timeout.
                to.close();
            }
            return null;
        }
    }
}
