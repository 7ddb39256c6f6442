/*
 * Checks how the SSL socket caches, resumes and renegotiates sessions over loopback, using the
 * helpers connect and echoAll for one exchange per connection. Each socket test builds server and
 * client parameters through HandshakeTest and runs the server side on another thread through
 * Loopback. It then checks the client's SessionParams, a captured debug trace or the value the
 * server thread returns. The cache test drives HashtableSessionCache directly, without sockets.
 */
package com.ixvetro.SSL;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

/** Session resumption and renegotiation. */
class SessionTest {

    static final short SUITE = CipherSpec.TLS_RSA_WITH_AES_128_CBC_SHA;

    /** Connects, exchanges a line and closes; returns the client's session. */
    static SessionParams connect(SSLServerSocket ss, SSLParams cp) throws Exception {
        // The accept runs on the pool so this thread can open the client socket meanwhile;
        // served.get() then waits for the server side to finish its echo and rethrows any failure
        // it hit.
        Future<String> served = Loopback.POOL.submit(() -> {
            try (Socket s = ss.accept()) {
                return Loopback.echo(s);
            }
        });
        SSLSocket c = new SSLSocket("localhost", ss.getLocalPort(), cp);
        Loopback.writeLine(c, "hi");
        assertEquals("echo hi", Loopback.readLine(c));
        served.get();
        // The session is taken before close, from a socket that finished a handshake and one round
        // trip.
        SessionParams sp = c.getSessionParams();
        c.close();
        return sp;
    }

    @Test
    void resumption() throws Exception {
        // Each case runs twice, with the flag that HandshakeTest.server and client take set to
        // false and then to true.
        for (boolean tls : new boolean[] { false, true }) {
            SSLParams sp = HandshakeTest.server(tls, SUITE);
            // Without this the server keeps no session for the client to resume.
            sp.setResumableSessions(true);
            SSLServerSocket ss = new SSLServerSocket(0, 5, InetAddress.getLoopbackAddress(), sp);
            SSLParams cp = HandshakeTest.client(tls, SUITE);
            cp.setClientSessionCache(new HashtableSessionCache());
            ByteArrayOutputStream trace = new ByteArrayOutputStream();
            // The trace collects debug output, but debug is switched on only after the first
            // connection, so it holds just the second handshake.
            cp.setDebugOutputStream(trace);

            SessionParams first = connect(ss, cp);
            cp.setDebug(true);
            SessionParams second = connect(ss, cp);
            assertEquals(first.getSessionID(), second.getSessionID());
            // Equal session IDs must also hash alike, since HashtableSessionCache looks sessions
            // up by ID.
            assertEquals(first.getSessionID().hashCode(), second.getSessionID().hashCode());
            // A resumed handshake sends no certificates, so the trace must lack the certificate
            // line and mention the resumed session.
            assertFalse(trace.toString().contains("certificate(s)"), trace.toString());
            assertTrue(trace.toString().contains("resumed session"));

            // a session given in the parameters, without a client cache
            SSLParams given = HandshakeTest.client(tls, SUITE);
            given.setSessionParams(second);
            assertEquals(first.getSessionID(), connect(ss, given).getSessionID());

            // the server no longer holds it: a full handshake with a new session
            ss.clearServerSessionCache();
            // The client cache still offers the old session, but the server dropped it, so this is
            // a full handshake with a new ID; the next connection then resumes that new session.
            SessionParams third = connect(ss, cp);
            assertNotEquals(first.getSessionID(), third.getSessionID());
            assertEquals(third.getSessionID(), connect(ss, cp).getSessionID());
            ss.close();
        }
    }

    @Test
    void cacheExpiry() throws Exception {
        HashtableSessionCache cache = new HashtableSessionCache();
        SessionParams sp = new SessionParams(new SessionID(new byte[] { 1 }), ProtocolVersion.SSL3, null, null, SUITE, null);
        // An expiration time of zero makes every session stale at once, so both the lookup by ID
        // and the one by host and port miss.
        cache.setExpirationTime(0);
        cache.addSession(sp);
        cache.addSession("host", 1, sp);
        assertNull(cache.getSession(sp.getSessionID()));
        assertNull(cache.getSession("host", 1));
        // With a nonzero lifetime again, sessions added from here on stay retrievable.
        cache.setExpirationTime(60);
        // the expired session's sweep leaves the newer one for the same host and port
        SessionParams newer = new SessionParams(new SessionID(new byte[] { 2 }), ProtocolVersion.SSL3, null, null, SUITE, null);
        cache.addSession("host", 1, newer);
        cache.checkNow();
        assertSame(newer, cache.getSession("host", 1));
        // Re-adding the session that expired earlier makes it retrievable by ID again under the
        // new lifetime.
        cache.addSession(sp);
        assertSame(sp, cache.getSession(sp.getSessionID()));
        // a cache that only holds client sessions sweeps them too
        HashtableSessionCache clientOnly = new HashtableSessionCache(true, new java.util.Hashtable());
        clientOnly.setExpirationTime(0);
        clientOnly.addSession("host", 1, sp);
        clientOnly.checkNow();
        // The swept client entry leaves the client map empty.
        assertTrue(clientOnly.getClientCache().isEmpty());
    }

    /** A server answering each line with "echo " and the line until "end". */
    static String echoAll(Socket s) throws Exception {
        // Answers lines until "end"; the return value is the cipher suite in hex, read on the
        // server socket after the last renegotiation.
        for (String line; !(line = Loopback.readLine(s)).equals("end"); )
            Loopback.writeLine(s, "echo " + line);
        return Integer.toHexString(((SSLSocket) s).getSessionParams().getCipherSuite());
    }

    @Test
    void clientRenegotiates() throws Exception {
        // The server allows both suites so the client can switch between them in a later
        // renegotiation.
        SSLParams sp = HandshakeTest.server(true, SUITE, CipherSpec.SSL_RSA_WITH_RC4_128_SHA);
        try (Loopback.Server<String> server = Loopback.serve(sp, SessionTest::echoAll)) {
            SSLParams cp = HandshakeTest.client(true, SUITE);
            SSLSocket c = new SSLSocket("localhost", server.port(), cp);
            Loopback.writeLine(c, "before");
            // the echo arrives during the new handshake and is kept for the reader
            c.renegotiate();
            // The echo of "before" must still come out, in order, after the handshake.
            assertEquals("echo before", Loopback.readLine(c));
            Loopback.writeLine(c, "after");
            assertEquals("echo after", Loopback.readLine(c));

            SSLParams other = HandshakeTest.client(true, CipherSpec.SSL_RSA_WITH_RC4_128_SHA);
            // Parameters that allow only the RC4 suite move the session to it; the server thread
            // confirms this by returning that suite's code in hex, "5".
            c.renegotiate(other);
            assertEquals(CipherSpec.SSL_RSA_WITH_RC4_128_SHA, c.getSessionParams().getCipherSuite());
            Loopback.writeLine(c, "end");
            assertEquals("5", server.get());
            c.close();
        }
    }

    @Test
    void renegotiationWithDataInFlightOrPeerGone() throws Exception {
        // a JSSE server sends HelloRequest and data at once: the client answers, then reads the data
        javax.net.ssl.SSLServerSocket js = (javax.net.ssl.SSLServerSocket) Loopback.jsse("rsa", "rsa")
            .getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        js.setEnabledProtocols(new String[] { "SSLv2Hello", "TLSv1" });
        // The client waits on this latch until the server has sent both the HelloRequest and
        // "data", so the two arrive queued together.
        CountDownLatch sent = new CountDownLatch(1);
        try (Loopback.Server<String> server = Loopback.serve(js, s -> {
                Loopback.readLine(s);
                ((javax.net.ssl.SSLSocket) s).startHandshake();
                Loopback.writeLine(s, "data");
                sent.countDown();
                return Loopback.readLine(s);
            })) {
            SSLSocket c = new SSLSocket("localhost", server.port(), HandshakeTest.client(true, SUITE));
            // A ten-second read timeout turns a hang into a failure.
            c.setSoTimeout(10000);
            Loopback.writeLine(c, "go");
            sent.await();
            assertEquals("data", Loopback.readLine(c));
            Loopback.writeLine(c, "end");
            assertEquals("end", server.get());
            c.close();
        }
        // the client sends a line, then closes or aborts while the server renegotiates: an
        // IOException ends renegotiate(), also when an unexpected end of stream is ignored
        SSLParams sp = HandshakeTest.server(false, SUITE);
        // Ignoring an unexpected end of stream must still not let renegotiate() return normally
        // once the peer is gone.
        sp.setIgnoreUnexpectedEOF(true);
        for (boolean abort : new boolean[] { false, true }) {
            try (Loopback.Server<String> server = Loopback.serve(sp, s -> {
                    Loopback.readLine(s);
                    // The assertion runs on the server thread; if it fails the lambda throws
                    // instead of returning "ended", so the check below fails too.
                    assertThrows(IOException.class, ((SSLSocket) s)::renegotiate);
                    return "ended";
                })) {
                SSLSocket c = new SSLSocket("localhost", server.port(), HandshakeTest.client(false, SUITE));
                Loopback.writeLine(c, "go");
                Loopback.writeLine(c, "line");
                if (abort) {
                    // abort() and close() end the connection in different ways, and each must stop
                    // the server's renegotiation with an IOException.
                    c.abort();
                } else {
                    c.close();
                }
                assertEquals("ended", server.get());
            }
        }
    }

    @Test
    void serverRenegotiates() throws Exception {
        CountDownLatch read = new CountDownLatch(1);
        try (Loopback.Server<String> server = Loopback.serve(HandshakeTest.server(false, SUITE), s -> {
                String first = Loopback.readLine(s);
                // The server has read "one" before the client writes "two", so "two" can reach the
                // server before the client sees the HelloRequest.
                read.countDown();
                ((SSLSocket) s).renegotiate();
                // the line the client sent before it saw HelloRequest was kept
                return first + " " + Loopback.readLine(s);
            })) {
            SSLSocket c = new SSLSocket("localhost", server.port(), HandshakeTest.client(false, SUITE));
            Loopback.writeLine(c, "one");
            read.await();
            Loopback.writeLine(c, "two");
            // reading answers the HelloRequest
            assertEquals(-1, c.getInputStream().read());
            assertEquals("one two", server.get());
            c.close();
        }
    }
}
