/*
 * Runs a TLS echo pair chosen by the arguments. Both modes wrap a CertificateSupport in a
 * TLSSystem and get sockets from the matching factory. The server loads its identity and writes
 * each received line back. The client loads the certificates it trusts, handshakes, prints the
 * cipher suite, then sends its text as one line and prints the one line it gets back.
 */
import com.zalmerix.tls.CertificateSupport;
import com.zalmerix.tls.TLSSystem;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.impl.SSLServerSocketFactoryImpl;
import javax.net.ssl.impl.SSLSocketFactoryImpl;

/**
 * TLS echo example.
 *   server PORT IDENTITY.pem PASSWORD   echoes each line back to each client
 *   client HOST PORT TRUSTED.pem TEXT...  prints the cipher suite and the echoed text
 */
public class Echo {

    public static void main(String[] args) throws Exception {
        try {
            if (args.length == 4 && args[0].equals("server")) {
                server(Integer.parseInt(args[1]), args[2], args[3]);
            } else if (args.length >= 5 && args[0].equals("client")) {
                // The words from args[4] on are joined with single spaces, so the arguments hello
                // big world send the line "hello big world".
                StringBuffer text = new StringBuffer(args[4]);
                for (int i = 5; i < args.length; i++) {
                    text.append(' ').append(args[i]);
                }
                client(args[1], Integer.parseInt(args[2]), args[3], text.toString());
            } else {
                // A wrong argument count or unknown mode exits with status 2. Any exception from
                // either mode prints on standard error and exits with status 1.
                System.err.println("usage: Echo server PORT IDENTITY.pem PASSWORD");
                System.err.println("       Echo client HOST PORT TRUSTED.pem TEXT...");
                System.exit(2);
            }
        } catch (Exception e) {
            System.err.println("Echo: " + e);
            System.exit(1);
        }
    }

    static void server(int port, String identity, String password) throws Exception {
        CertificateSupport cs = new CertificateSupport();
        cs.loadLocalIdentity(new FileInputStream(identity), password.toCharArray());
        ServerSocket listener =
            new SSLServerSocketFactoryImpl(new TLSSystem(cs)).createServerSocket(port);
        System.out.println("listening on " + port);
        // Connections are served one at a time on this thread, so the next client waits until the
        // current one closes its side and readLine returns null.
        while (true) {
            Socket s = listener.accept();
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // Auto-flush sends each echoed line at once, without waiting for the stream to
                // close.
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                String line;
                while ((line = in.readLine()) != null) {
                    out.println(line);
                }
            } catch (Exception e) {
                System.err.println("Echo: " + e);
            } finally {
                try {
                    s.close();
                } catch (Exception e) {
                    // the client may have gone already
                }
            }
        }
    }

    static void client(String host, int port, String trusted, String text) throws Exception {
        CertificateSupport cs = new CertificateSupport();
        cs.loadTrustedCertificates(new FileInputStream(trusted));
        SSLSocket s = (SSLSocket) new SSLSocketFactoryImpl(new TLSSystem(cs)).createSocket(host, port);
        // Reads wait at most 30 seconds, so a silent server makes readLine throw instead of
        // hanging.
        s.setSoTimeout(30000);
        // Handshaking first makes certificate or protocol failures show before anything is sent.
        s.startHandshake();
        System.out.println("cipher suite: " + s.getSession().getCipherSuite());
        PrintWriter out = new PrintWriter(s.getOutputStream(), true);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        out.println(text);
        System.out.println(in.readLine());
        s.close();
    }
}
