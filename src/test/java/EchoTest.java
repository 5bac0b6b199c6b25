/*
 * Runs the example echo server on a free port in a background thread, then runs the example client
 * against it with standard output captured, retrying while the server is not yet accepting
 * connections. The test checks that the printed text holds a cipher suite line followed by the
 * echoed line. It also checks that a client trusting an unrelated CA fails with bad_certificate,
 * and that the server refuses a wrong key password with KeyManagementException.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.security.KeyManagementException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The README's example: an echo server and client over the socket layer. */
@Timeout(60)
class EchoTest {

    @Test
    void clientGetsItsLineEchoedAndRefusesAnUntrustedServer() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed at once so Echo.server can
        // bind the same number.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        Thread server = new Thread(() -> {
            try {
                // Exceptions from the server are swallowed, so a server failure shows up only as a
                // client failure.
                Echo.server(port, "example/rsa.pem", "password");
            } catch (Exception e) {
            }
        });
        // As a daemon, the server thread does not keep the JVM alive after the test.
        server.setDaemon(true);
        server.start();

        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // A ConnectException means the server is not listening yet; the client tries 51 times,
            // 100 ms apart, and the failure at i == 50 is rethrown, which allows about five
            // seconds.
            for (int i = 0; ; i++) {
                try {
                    Echo.client("localhost", port, "example/ca.pem", "hello there");
                    break;
                } catch (java.net.ConnectException e) {
                    if (i == 50) throw e;
                    Thread.sleep(100);
                }
            }
        } finally {
            // Restored in finally so a failing client does not leave System.out redirected for
            // later tests.
            System.setOut(stdout);
        }
        // (?m) lets ^ and $ match at line breaks, and \R+ allows one or more line breaks between
        // the suite line and the echoed text; on failure the captured output is shown.
        assertTrue(java.util.regex.Pattern.compile("(?m)^cipher suite: TLS_\\w+\\R+hello there$")
                   .matcher(printed.toString()).find(), printed.toString());

        // ca2.pem is a different CA from the one that signed rsa.pem, so the client must reject
        // the server's chain.
        IOException refused = assertThrows(IOException.class, () ->
            Echo.client("localhost", port, "src/test/resources/certs/ca2.pem", "hello"));
        assertTrue(refused.getMessage().contains("bad_certificate"), refused.getMessage());
    }

    @Test
    void serverRefusesAWrongPassword() {
        assertThrows(KeyManagementException.class, () -> Echo.server(0, "example/rsa.pem", "wrong"));
    }
}
