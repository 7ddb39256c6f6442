/*
 * Runs a one-shot HTTPS exchange on loopback, with the server and the client in the same process.
 * The certificate comes from a PKCS12 file, and the server socket is opened before the serving
 * thread starts. That thread accepts one connection, skips the request headers, writes a fixed
 * response and prints the negotiated protocol and cipher suite. Meanwhile the main thread fetches
 * the page over an https: URL and prints the body. It then joins the thread before closing the
 * server.
 */
import com.ixvetro.SSL.SSLCertificate;
import com.ixvetro.SSL.SSLParams;
import com.ixvetro.SSL.SSLServerSocket;
import com.ixvetro.SSL.SSLSocket;
import com.ixvetro.SSL.SessionParams;
import com.ixvetro.cert.PKCS12;
import com.ixvetro.https.HttpsURLStreamHandler;
import com.ixvetro.utils.HttpUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;

/**
 * Serves one HTTPS answer with SSLServerSocket on loopback and fetches it through an https: URL.
 *
 * Usage: java -cp target/classes examples/HttpsExample.java server.p12 secret
 */
public class HttpsExample {

    public static void main(String[] args) throws Exception {
        String file = args.length > 0 ? args[0] : "server.p12";
        char[] password = (args.length > 1 ? args[1] : "secret").toCharArray();
        SSLCertificate cert;
        try (InputStream in = new FileInputStream(file)) {
            cert = new SSLCertificate(new PKCS12(in, password));
        }

        SSLParams serverParams = new SSLParams();
        serverParams.setAllowTLS1(true);
        serverParams.setServerCert(cert);
        // Port 0 lets the system choose a free port, which the client later reads back with
        // getLocalPort; the backlog of 1 is enough for the single connection.
        SSLServerSocket server = new SSLServerSocket(0, 1, InetAddress.getLoopbackAddress(), serverParams);
        Thread serving = new Thread(() -> {
            try (SSLSocket s = (SSLSocket) server.accept()) {
                InputStream in = s.getInputStream();
                // the request ends with an empty line
                for (String line; (line = HttpUtils.readCanonicalLine(in)) != null && !line.isEmpty(); ) {
                }
                byte[] body = "Hello over SSL\n".getBytes();
                OutputStream out = s.getOutputStream();
                // Content-Length is the byte count of the body, here 15 for "Hello over SSL\n";
                // Connection: close tells the client that the body ends when the stream does.
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes());
                out.write(body);
                SessionParams session = s.getSessionParams();
                // Only two versions are named: a minor version of 1 prints TLS 1.0, and any other
                // value prints SSL 3.0.
                System.out.println("Protocol version: " + (session.getProtocolVersion().getMinor() == 1 ? "TLS 1.0" : "SSL 3.0"));
                // Masking with 0xFFFF shows the short suite as unsigned, so a suite whose high bit
                // is set prints as four hex digits and not as a negative int's eight.
                System.out.println("Cipher suite: 0x" + Integer.toHexString(session.getCipherSuite() & 0xFFFF));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        serving.start();

        // the client trusts the certificate's root by its fingerprint
        SSLParams clientParams = new SSLParams();
        clientParams.setAllowTLS1(true);
        // Only the fingerprint of the loaded certificate's own root is trusted, so the client
        // accepts this one server chain.
        clientParams.setRootCAFingerprints(new byte[][] { cert.rootCA().getFingerprint() });
        URL url = new URL(null, "https://localhost:" + server.getLocalPort() + "/", new HttpsURLStreamHandler(clientParams));
        try (InputStream in = url.openStream()) {
            System.out.print("Body: " + new String(in.readAllBytes()));
        }
        // Joining first lets the server thread finish printing before the listening socket is
        // closed.
        serving.join();
        server.close();
    }
}
