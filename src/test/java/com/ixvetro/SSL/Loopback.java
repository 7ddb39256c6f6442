package com.ixvetro.SSL;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.Security;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Two real peers over loopback: a server of this library (or of the JDK's JSSE) in a thread,
 * and helpers to talk line by line.
 */
public class Loopback {

    static {
        // the JDK's JSSE speaks SSL 3.0 and TLS 1.0 only with these lists emptied
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
        Security.setProperty("jdk.certpath.disabledAlgorithms", "");
        // and renegotiates with a peer that does not send the renegotiation_info extension
        System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "true");
    }

    static final ExecutorService POOL = Executors.newCachedThreadPool();

    /** What the server does with an accepted connection; its result is what the test checks. */
    public interface Work<T> {
        T run(java.net.Socket s) throws Exception;
    }

    /** A server socket whose first accepted connection runs the work in another thread. */
    public static class Server<T> implements AutoCloseable {
        public final java.net.ServerSocket socket;
        public final Future<T> result;

        Server(java.net.ServerSocket socket, Work<T> work) {
            this.socket = socket;
            result = POOL.submit(() -> {
                try (java.net.Socket s = socket.accept()) {
                    return work.run(s);
                }
            });
        }

        public int port() {
            return socket.getLocalPort();
        }

        /** The server's result; an exception it threw is rethrown as its cause. */
        public T get() throws Exception {
            try {
                return result.get(30, TimeUnit.SECONDS);
            } catch (java.util.concurrent.ExecutionException e) {
                throw (Exception) e.getCause();
            }
        }

        public void close() throws IOException {
            socket.close();
        }
    }

    public static <T> Server<T> serve(SSLParams params, Work<T> work) throws IOException {
        return new Server<T>(new SSLServerSocket(0, 5, InetAddress.getLoopbackAddress(), params), work);
    }

    public static <T> Server<T> serve(java.net.ServerSocket socket, Work<T> work) {
        return new Server<T>(socket, work);
    }

    /** Reads one line, without reading past it. */
    public static String readLine(java.net.Socket s) throws IOException {
        InputStream in = s.getInputStream();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c == -1)
                return line.size() == 0 ? null : line.toString();
            line.write(c);
        }
        return line.toString();
    }

    public static void writeLine(java.net.Socket s, String line) throws IOException {
        OutputStream out = s.getOutputStream();
        out.write((line + "\n").getBytes());
        out.flush();
    }

    /** Answers one line with "echo " and the line, then reports the version and suite. */
    public static String echo(java.net.Socket s) throws IOException {
        writeLine(s, "echo " + readLine(s));
        SessionParams sp = ((SSLSocket) s).getSessionParams();
        return sp.getProtocolVersion() + " " + Integer.toHexString(sp.getCipherSuite() & 0xFFFF);
    }

    /** A JSSE context with the key of name.p12 (if any) trusting the certificates of trust.p12. */
    public static SSLContext jsse(String name, String trust) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(name == null ? null : store(name), "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(store(trust));
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    private static KeyStore store(String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new java.io.File(TestKeys.DIR, name + ".p12"))) {
            ks.load(in, "secret".toCharArray());
        }
        return ks;
    }
}
