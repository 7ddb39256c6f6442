/*
 * Runs HttpsURLStreamHandler connections against a small HTTPS responder built on SSLServerSocket,
 * some of them through a one-shot CONNECT proxy that relays bytes or refuses with 403. Each test
 * opens URLs with an explicit handler, then checks the status, headers, body, proxy use and the
 * number of connections the responder accepted. Servers run on daemon threads and close through
 * try-with-resources. The client trusts only the RSA test root and checks the host name.
 */
package com.ixvetro.https;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.SSL.TestKeys;
import com.ixvetro.SSL.SSLParams;
import com.ixvetro.SSL.SSLServerSocket;
import com.ixvetro.SSL.SSLTunneledSocket;
import com.ixvetro.utils.HttpUtils;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.*;

/** https: URLs, directly and through a CONNECT proxy, via HttpsURLStreamHandler against an SSLServerSocket on loopback. */
class HttpsURLConnectionTest {
    /**
     * Shared by every test and set once before any of them runs.
     */
    static SSLParams serverParams;
    static SSLParams clientParams;

    @BeforeAll
    static void keys() {
        serverParams = new SSLParams();
        serverParams.setServerCert(TestKeys.RSA);
        // the certificate names localhost: the handshake must name the server, not the proxy
        clientParams = new SSLParams();
        clientParams.setRootCAFingerprints(TestKeys.roots(TestKeys.RSA));
        clientParams.setVerifyHostName(true);
    }

    /** An HTTPS responder; counts the connections it accepts. */
    static class Responder implements Closeable {
        final SSLServerSocket server;
        final AtomicInteger accepted = new AtomicInteger();

        Responder() throws IOException {
            // Port 0 picks a free port; the backlog is 50 and the socket is bound to loopback.
            server = new SSLServerSocket(0, 50, InetAddress.getLoopbackAddress(), serverParams);
            daemon(() -> {
                // The loop ends once close() shuts the server socket; any other failed accept just
                // retries.
                while (!server.isClosed()) {
                    try {
                        Socket s = server.accept();
                        // Counted before serving, so tests can check how many connections reached
                        // the server.
                        accepted.incrementAndGet();
                        daemon(() -> serve(s));
                    } catch (IOException e) {
                        // a failed handshake or the server closed
                    }
                }
            });
        }

        String url(String path) {
            return "https://localhost:" + server.getLocalPort() + path;
        }

        void serve(Socket s) {
            try (s) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                String request;
                // Requests are handled one after another on the same connection until the client
                // ends it or asks to close, which pipelining relies on.
                while ((request = HttpUtils.readCanonicalLine(in)) != null) {
                    int length = 0;
                    boolean close = false;
                    for (String h; (h = HttpUtils.readCanonicalLine(in)) != null && !h.isEmpty(); ) {
                        if (h.toLowerCase().startsWith("content-length:"))
                            length = Integer.parseInt(h.substring(15).trim());
                        close |= h.equalsIgnoreCase("Connection: close");
                    }
                    String body = new String(in.readNBytes(length), StandardCharsets.ISO_8859_1);
                    // The second word of the request line is the path, e.g. "/echo" from "POST
                    // /echo HTTP/1.1".
                    String path = request.split(" ")[1];
                    String answer;
                    if (path.equals("/echo")) {
                        String b = request.split(" ")[0] + " " + body;
                        // The answer is split into two chunks, the second with an extension, to
                        // exercise chunk decoding: for "POST a=b&c=d" the chunks are "POS" and,
                        // with size 9, "T a=b&c=d".
                        answer = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                                + "3\r\n" + b.substring(0, 3) + "\r\n"
                                + Integer.toHexString(b.length() - 3) + ";x=y\r\n" + b.substring(3) + "\r\n0\r\n\r\n";
                    } else if (path.equals("/missing")) {
                        answer = "HTTP/1.1 404 Not Found\r\nContent-Length: 7\r\n\r\nno page";
                    } else {
                        // Other paths come back as the body, so "/hello?a=1" gives Content-Length
                        // 10.
                        answer = "HTTP/1.1 200 OK\r\nX-Test: yes\r\nContent-Length: " + path.length()
                                + "\r\n\r\n" + path;
                    }
                    out.write(answer.getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    // Stopping after the answer honours Connection: close; without that header the
                    // loop reads the next request.
                    if (close)
                        break;
                }
            } catch (IOException e) {
                // the client went away
            }
        }

        public void close() throws IOException {
            server.close();
        }
    }

    /** A CONNECT proxy for one connection: refuses with 403, or relays to the named server. */
    static class Proxy implements Closeable {
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        /**
         * Volatile because the proxy thread writes it and the test thread reads it.
         */
        volatile String connectLine;
        /**
         * After a refusal this completes with the next byte from the client; -1 shows the client
         * closed its side.
         */
        final java.util.concurrent.CompletableFuture<Integer> afterRefusal = new java.util.concurrent.CompletableFuture<>();

        Proxy(boolean refuse) throws IOException {
            daemon(() -> {
                try (Socket c = server.accept()) {
                    InputStream in = c.getInputStream();
                    connectLine = HttpUtils.readCanonicalLine(in);
                    // Skips the remaining request headers up to the blank line.
                    while (!HttpUtils.readCanonicalLine(in).isEmpty()) {
                    }
                    OutputStream out = c.getOutputStream();
                    if (refuse) {
                        out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes());
                        afterRefusal.complete(in.read());
                        return;
                    }
                    // The CONNECT target "host:port" is split to open the connection to the real
                    // server.
                    String[] target = connectLine.split(" ")[1].split(":");
                    try (Socket s = new Socket(target[0], Integer.parseInt(target[1]))) {
                        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                        // Bytes flow both ways, one direction on a new daemon thread and the other
                        // on this one; s closes when this direction ends.
                        daemon(() -> relay(s, c));
                        relay(c, s);
                    }
                } catch (IOException e) {
                    // a side closed
                }
            });
        }

        static void relay(Socket from, Socket to) {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
                // Half-closing passes the end of stream on without stopping the reverse direction.
                to.shutdownOutput();
            } catch (IOException e) {
                // a side closed
            }
        }

        public void close() throws IOException {
            server.close();
        }
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r);
        // Daemon threads cannot keep the JVM alive if a server is never closed.
        t.setDaemon(true);
        t.start();
    }

    static HttpURLConnection open(String url, HttpsURLStreamHandler handler) throws IOException {
        // The explicit handler makes the connection go through HttpsURLStreamHandler instead of
        // the JDK's own https handler.
        return (HttpURLConnection) new URL(null, url, handler).openConnection();
    }

    static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    @Test
    void getReadsStatusHeadersAndBody() throws Exception {
        try (Responder r = new Responder()) {
            HttpURLConnection c = open(r.url("/hello?a=1"), new HttpsURLStreamHandler(clientParams));
            assertEquals("/hello?a=1", read(c.getInputStream()));
            assertEquals(200, c.getResponseCode());
            assertEquals("OK", c.getResponseMessage());
            // Header index 0 holds the status line, which has no key.
            assertEquals("HTTP/1.1 200 OK", c.getHeaderField(0));
            assertNull(c.getHeaderFieldKey(0));
            assertEquals("X-Test", c.getHeaderFieldKey(1));
            assertEquals("yes", c.getHeaderField("x-test"));
            // The responder's body is the path, which is 10 bytes long.
            assertEquals(10, c.getContentLength());
            assertFalse(c.usingProxy());
        }
    }

    @Test
    void postSendsBodyAndReadsChunkedResponse() throws Exception {
        try (Responder r = new Responder()) {
            HttpURLConnection c = open(r.url("/echo"), new HttpsURLStreamHandler(clientParams));
            // Enabling output makes the request a POST, as checked below.
            c.setDoOutput(true);
            c.getOutputStream().write("a=b&c=d".getBytes());
            // The two chunks must be joined back into one body.
            assertEquals("POST a=b&c=d", read(c.getInputStream()));
            assertEquals("POST", c.getRequestMethod());
            assertEquals("chunked", c.getHeaderField("Transfer-Encoding"));
        }
    }

    @Test
    void errorStatusThrowsButGivesCodeAndErrorStream() throws Exception {
        try (Responder r = new Responder()) {
            HttpURLConnection c = open(r.url("/missing"), new HttpsURLStreamHandler(clientParams));
            assertEquals(404, c.getResponseCode());
            // An error status makes getInputStream throw, while the body stays readable from the
            // error stream.
            assertThrows(FileNotFoundException.class, c::getInputStream);
            assertEquals("no page", read(c.getErrorStream()));
        }
    }

    @Test
    void tunnelsThroughConnectProxy() throws Exception {
        try (Responder r = new Responder(); Proxy proxy = new Proxy(false)) {
            HttpURLConnection c = open(r.url("/tunnel"), new HttpsURLStreamHandler(clientParams,
                    "127.0.0.1", proxy.server.getLocalPort()));
            assertEquals("/tunnel", read(c.getInputStream()));
            assertEquals(200, c.getResponseCode());
            assertTrue(c.usingProxy());
            // The CONNECT line must name the target host and port from the URL.
            assertEquals("CONNECT localhost:" + r.server.getLocalPort() + " HTTP/1.1", proxy.connectLine);
        }
    }

    @Test
    void refusingProxyFailsTheConnection() throws Exception {
        try (Responder r = new Responder(); Proxy proxy = new Proxy(true)) {
            HttpURLConnection c = open(r.url("/x"), new HttpsURLStreamHandler(clientParams,
                    "127.0.0.1", proxy.server.getLocalPort()));
            assertThrows(ProtocolException.class, c::getInputStream);
            // The refusal must stop the client before any connection reaches the responder.
            assertEquals(0, r.accepted.get());
        }
        // an SSLTunneledSocket that the proxy refused closes its connection to the proxy
        try (Proxy proxy = new Proxy(true)) {
            assertThrows(ProtocolException.class, () -> new SSLTunneledSocket("localhost", 443, "127.0.0.1",
                    proxy.server.getLocalPort(), "", clientParams));
            // The proxy reading -1 within five seconds shows the refused socket closed its
            // connection.
            assertEquals(-1, proxy.afterRefusal.get(5, java.util.concurrent.TimeUnit.SECONDS));
        }
    }

    @Test
    void pipelinedRequestsShareOneConnection() throws Exception {
        try (Responder r = new Responder()) {
            // With this handler the three connections are expected to reuse one socket, as the
            // accepted count checks at the end.
            HttpsURLStreamHandler handler = new HttpsURLStreamHandler(clientParams, true);
            HttpURLConnection[] c = new HttpURLConnection[3];
            for (int i = 0; i < c.length; i++) {
                c[i] = open(r.url("/p" + i), handler);
                // All three requests are sent before any response is read.
                c[i].connect();
            }
            // The last one first: it makes the earlier ones read their responses.
            for (int i = c.length - 1; i >= 0; i--)
                assertEquals("/p" + i, read(c[i].getInputStream()));
            c[2].disconnect();
            // A single accepted connection means all three requests went over the same socket.
            assertEquals(1, r.accepted.get());
        }
    }
}
