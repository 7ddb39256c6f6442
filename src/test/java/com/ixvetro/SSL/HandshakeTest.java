/*
 * Runs complete handshakes over loopback between this library's client and server sockets, and
 * against the JDK's JSSE in both roles. The tests then check the negotiated version and suite, the
 * alert sent when a handshake is refused, how SSL 2.0 hellos are handled, how the pre-master
 * secret is checked, and how broken or closed connections surface. server() and client() build
 * matching SSLParams. talk() starts a Loopback server that echoes one line, then compares the
 * version and suite that server reports with the client's own. refused() expects both ends to fail
 * and checks the error of the side that found the problem.
 */
package com.ixvetro.SSL;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.RSAPrivateKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Full handshakes over loopback: every version and suite, JSSE peers, SSLv2 hellos, refused handshakes, alerts, debug trace. */
class HandshakeTest {

    /**
     * Builds server parameters that offer only the given suites, with TLS 1.0 allowed only when
     * tls is true. Both the RSA and the DSA certificate are installed, so RSA and DSS suites can
     * each find one. A new 512-bit RSA key pair is generated on every call to serve as the
     * temporary key.
     */
    static SSLParams server(boolean tls, short... suites) throws Exception {
        SSLParams p = new SSLParams();
        p.setAllowTLS1(tls);
        p.setServerCerts(TestKeys.RSA, TestKeys.DSA);
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(512);
        p.setTempKey(new RSAPrivateKey((RSAPrivateCrtKey) kpg.generateKeyPair().getPrivate()));
        p.setServerCipherSuites(suites);
        return p;
    }

    /**
     * Client counterpart: it offers only the given suites and trusts the roots of both test
     * certificates, so whichever certificate the server picks verifies.
     */
    static SSLParams client(boolean tls, short... suites) {
        SSLParams p = new SSLParams();
        p.setAllowTLS1(tls);
        p.setClientCipherSuites(suites);
        p.setRootCAFingerprints(TestKeys.roots(TestKeys.RSA, TestKeys.DSA));
        return p;
    }

    /** Connects, sends a line, checks the echo; returns what the server reported. */
    static String talk(SSLParams serverParams, SSLParams clientParams) throws Exception {
        try (Loopback.Server<String> server = Loopback.serve(serverParams, Loopback::echo)) {
            SSLSocket c = new SSLSocket("localhost", server.port(), clientParams);
            Loopback.writeLine(c, "hello");
            assertEquals("echo hello", Loopback.readLine(c));
            SessionParams sp = c.getSessionParams();
            String result = server.get();
            // The server thread returns its own view of the session, so both ends must agree.
            // Masking with 0xFFFF prints the suite as an unsigned value, e.g. "2f" for
            // TLS_RSA_WITH_AES_128_CBC_SHA, where a negative short would otherwise print as eight
            // hex digits.
            assertEquals(sp.getProtocolVersion() + " " + Integer.toHexString(sp.getCipherSuite() & 0xFFFF), result);
            // close(true) throws EOFException when the peer left without close_notify, as
            // brokenConnections checks, so passing here also covers the server's close.
            c.close(true);
            return result;
        }
    }

    @Test
    void everyVersionKeyExchangeAndCipher() throws Exception {
        // Both sides offer each suite alone, so it is the only one that can be chosen. The list
        // covers RSA, ephemeral DH with RSA and with DSS, anonymous DH, export and NULL suites,
        // and each bulk cipher.
        short[] suites = { CipherSpec.SSL_RSA_WITH_NULL_SHA, CipherSpec.SSL_RSA_WITH_RC4_128_MD5,
            CipherSpec.SSL_RSA_WITH_DES_CBC_SHA, CipherSpec.SSL_RSA_WITH_3DES_EDE_CBC_SHA,
            CipherSpec.TLS_RSA_WITH_AES_128_CBC_SHA, CipherSpec.TLS_RSA_WITH_AES_256_CBC_SHA,
            CipherSpec.SSL_RSA_WITH_BLOWFISH_CBC_SHA,
            CipherSpec.SSL_RSA_EXPORT_WITH_RC4_40_MD5, CipherSpec.SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5,
            CipherSpec.SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA, CipherSpec.TLS_RSA_EXPORT1024_WITH_RC4_56_SHA,
            CipherSpec.TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA, CipherSpec.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,
            CipherSpec.SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA, CipherSpec.TLS_DHE_DSS_WITH_AES_256_CBC_SHA,
            CipherSpec.TLS_DHE_DSS_WITH_RC4_128_SHA, CipherSpec.TLS_DH_anon_WITH_AES_128_CBC_SHA,
            CipherSpec.SSL_DH_anon_EXPORT_WITH_RC4_40_MD5 };
        // v 0 runs SSL 3.0 (prefix "3.0") and v 1 enables TLS 1.0 on both sides ("3.1"). For
        // example, TLS_RSA_WITH_AES_128_CBC_SHA at v 1 must give "3.1 2f". The expected string
        // doubles as the failure message, so a failing case names itself.
        for (int v = 0; v < 2; v++) {
            for (short suite : suites) {
                String expected = (v == 0 ? "3.0 " : "3.1 ") + Integer.toHexString(suite & 0xFFFF);
                assertEquals(expected, talk(server(v == 1, suite), client(v == 1, suite)), expected);
            }
        }
    }

    @Test
    void deferredHandshakesAndDebugTrace() throws Exception {
        // The suite uses a DSS certificate, so the server must pick its DSA certificate; the
        // comparison of bottom certificates further down confirms this.
        SSLParams sp = server(true, CipherSpec.TLS_DHE_DSS_WITH_AES_128_CBC_SHA);
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        sp.setDebug(true);
        sp.setDebugOutputStream(trace);
        // Port 0 lets the system choose a free port, which the client reads back with
        // getLocalPort.
        SSLServerSocket ss = new SSLServerSocket(0, 5, InetAddress.getLoopbackAddress(), sp);
        java.util.concurrent.Future<String> result = Loopback.POOL.submit(() -> {
            // acceptNoHandshake returns before any handshake, so the server thread starts the
            // handshake itself. The client port the server sees is appended to the result so it
            // can be matched with the client's local port.
            try (Socket s = ss.acceptNoHandshake()) {
                ((SSLSocket) s).performAcceptHandshake();
                return Loopback.echo(s) + " " + ((java.net.InetSocketAddress) s.getRemoteSocketAddress()).getPort();
            }
        });
        // The trailing false defers the handshake; handshakePerformed confirms that nothing has
        // run before performClientHandshake starts it.
        SSLSocket c = new SSLSocket(InetAddress.getLoopbackAddress(), ss.getLocalPort(), null, 0,
                                    client(true, CipherSpec.TLS_DHE_DSS_WITH_AES_128_CBC_SHA), false);
        assertFalse(c.handshakePerformed());
        c.performClientHandshake();
        Loopback.writeLine(c, "hi");
        assertEquals("echo hi", Loopback.readLine(c));
        // Expected result: TLS 1.0, suite 0x32 (the only one offered), and the client's own port
        // as the server sees it.
        assertEquals("3.1 32 " + c.getLocalPort(), result.get());
        assertEquals(TestKeys.DSA.getBottomCert(), c.getServerCert().getBottomCert());
        c.close();
        ss.close();
        // The trace is read only after both sockets close, so every handshake step is in it.
        // ClientHelloV2 appears because the client sends an SSL 2.0-format hello by default.
        String t = trace.toString();
        assertTrue(t.contains("received: (ClientHelloV2)") && t.contains("ChangeCipherSpec sent")
                   && t.contains("Handshake finished: 3.1, new session"), t);
    }

    /** The server side of a JSSE peer: echoes a line, reports the version and suite. */
    static String jsseEcho(Socket s) throws IOException {
        // Same shape as Loopback.echo, but JSSE names the version and suite, e.g. "TLSv1" and
        // "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA".
        Loopback.writeLine(s, "echo " + Loopback.readLine(s));
        javax.net.ssl.SSLSession session = ((javax.net.ssl.SSLSocket) s).getSession();
        return session.getProtocol() + " " + session.getCipherSuite();
    }

    @Test
    void eachVersionAgainstJsse() throws Exception {
        // One JSSE context serves both halves of each round: first as a server, then as a client
        // that presents its own certificate.
        javax.net.ssl.SSLContext ctx = Loopback.jsse("rsa", "rsa");
        for (String proto : new String[] { "SSLv3", "TLSv1" }) {
            boolean tls = proto.equals("TLSv1");
            // a JSSE server taking the SSLv2-format hello that our client sends by default
            javax.net.ssl.SSLServerSocket js = (javax.net.ssl.SSLServerSocket)
                ctx.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
            js.setEnabledProtocols(new String[] { "SSLv2Hello", proto });
            // The JSSE server is limited to one version and one suite, so the string it reports
            // must match exactly.
            js.setEnabledCipherSuites(new String[] { "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA" });
            try (Loopback.Server<String> server = Loopback.serve(js, HandshakeTest::jsseEcho)) {
                SSLSocket c = new SSLSocket("localhost", server.port(), client(tls, CipherSpec.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA));
                Loopback.writeLine(c, "hi");
                assertEquals("echo hi", Loopback.readLine(c));
                assertEquals(proto + " SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", server.get());
                c.close();
            }
            // a JSSE client with its certificate, offering a newer version too over TLS 1.0
            SSLParams sp = server(tls, CipherSpec.TLS_RSA_WITH_AES_128_CBC_SHA);
            // The server asks for a client certificate and trusts only the RSA root, so the echo
            // happens only if the JSSE client's certificate is accepted against that root.
            sp.setRequestClientCert(true);
            sp.setRootCAFingerprints(TestKeys.roots(TestKeys.RSA));
            try (Loopback.Server<String> server = Loopback.serve(sp, Loopback::echo)) {
                javax.net.ssl.SSLSocket c = (javax.net.ssl.SSLSocket) ctx.getSocketFactory().createSocket("localhost", server.port());
                // In the TLS round the client also offers TLSv1.2, yet the server must settle on
                // 3.1. In the SSLv3 round only SSLv3 is enabled.
                c.setEnabledProtocols(tls ? new String[] { "TLSv1.2", proto } : new String[] { proto });
                c.setEnabledCipherSuites(new String[] { "TLS_RSA_WITH_AES_128_CBC_SHA" });
                Loopback.writeLine(c, "hi");
                assertEquals("echo hi", Loopback.readLine(c));
                // 0x2f is TLS_RSA_WITH_AES_128_CBC_SHA as printed by Loopback.echo.
                assertEquals((tls ? "3.1" : "3.0") + " 2f", server.get());
                c.close();
            }
        }
    }

    @Test
    void sslv2PeersNeedThePlugIn() throws Exception {
        // a server answering the hello in SSL 2.0: SERVER-HELLO with no certificate, kinds or id
        try (Loopback.Server<Integer> server = Loopback.serve(new ServerSocket(0, 5, InetAddress.getLoopbackAddress()), s -> {
                s.getOutputStream().write(new byte[] { (byte) 0x80, 11, 4, 0, 1, 0, 2, 0, 0, 0, 0, 0, 0 });
                // The server waits for one byte, so the connection stays open while the client
                // reads and rejects the answer.
                return s.getInputStream().read();
            })) {
            // The constructor runs the handshake, so the refusal surfaces as an IOException from
            // it.
            IOException e = assertThrows(IOException.class, () -> new SSLSocket("localhost", server.port(), client(true, CipherSpec.TLS_RSA_WITH_AES_128_CBC_SHA)));
            assertTrue(e.getMessage().startsWith("Unable to accept SSL2 connections"), e.toString());
        }
        // a client asking for SSL 2.0 in its hello
        SSLParams sp = server(true, CipherSpec.TLS_RSA_WITH_AES_128_CBC_SHA);
        // Even with setAllowSSL2(true), the server refuses the 2.0 hello with the same message,
        // which server.get rethrows from the server thread.
        sp.setAllowSSL2(true);
        try (Loopback.Server<String> server = Loopback.serve(sp, Loopback::echo)) {
            ClientHelloV2 hello = new ClientHelloV2();
            hello.setVersion(ProtocolVersion.SSL2);
            hello.setCipherKinds(new int[] { SSLParams.SSL2_CK_RC4_128_WITH_MD5 });
            hello.setSessionID(new SessionID());
            hello.setChallengeData(new byte[16]);
            // The hello is serialized and framed by hand with an SSL 2.0 two-byte header. 0x80
            // sets the header's high bit and the second byte carries the length, so the body must
            // stay under 256 bytes.
            byte[] body = com.ixvetro.utils.Utils.toBytes(hello);
            try (Socket raw = new Socket(InetAddress.getLoopbackAddress(), server.port())) {
                raw.getOutputStream().write(new byte[] { (byte) 0x80, (byte) body.length });
                raw.getOutputStream().write(body);
                IOException e = assertThrows(IOException.class, server::get);
                assertTrue(e.getMessage().startsWith("Unable to accept SSL2 connections"), e.toString());
            }
        }
        // a server that stops in the middle of its SSL 2.0 answer: the read timeout reaches the caller
        try (Loopback.Server<Integer> server = Loopback.serve(new ServerSocket(0, 5, InetAddress.getLoopbackAddress()), s -> {
                s.getOutputStream().write(new byte[] { (byte) 0x80, 11, 4, 0, 1, 0, 2, 0 });
                // readAllBytes holds the connection open until the client closes, so the client
                // blocks on the missing bytes instead of seeing an end of stream.
                return s.getInputStream().readAllBytes().length;
            })) {
            // The handshake is deferred so the read timeout can be set first; the constructor
            // would otherwise run it with no timeout.
            SSLSocket c = new SSLSocket("localhost", server.port(), client(true, CipherSpec.TLS_RSA_WITH_AES_128_CBC_SHA), false);
            c.setSoTimeout(500);
            // The SocketTimeoutException reaches the caller unwrapped, not as an SSLException.
            assertThrows(SocketTimeoutException.class, c::performClientHandshake);
        }
    }

    /** A handshake that one side refuses; the other side gets the fatal alert. */
    static void refused(SSLParams sp, SSLParams cp, String host, Alert.Error error) throws Exception {
        try (Loopback.Server<String> server = Loopback.serve(sp, Loopback::echo)) {
            // The client's constructor performs the handshake, and both ends must fail.
            IOException c = assertThrows(IOException.class, () -> new SSLSocket(host, server.port(), cp));
            SSLException s = assertThrows(SSLException.class, server::get);
            // Only the side that found the problem carries the expected error. If the client got
            // an AlertException, the server refused, so the server's exception is checked.
            // Otherwise the client refused and its own exception holds the error. Both exceptions
            // go into the failure message.
            assertEquals(error, (c instanceof AlertException ? s : (SSLException) c).getError(), c + " / " + s);
        }
    }

    @Test
    void refusedHandshakes() throws Exception {
        short suite = CipherSpec.TLS_RSA_WITH_AES_128_CBC_SHA;
        // The server offers only RC4_128_SHA and the client only AES_128_CBC_SHA, so no suite is
        // common.
        refused(server(true, CipherSpec.SSL_RSA_WITH_RC4_128_SHA), client(true, suite), "localhost", Alert.Error.HANDSHAKE_FAILURE);
        SSLParams tlsOnly = client(true, suite);
        // The client now allows only TLS 1.0, while the server allows only SSL 3.0.
        tlsOnly.setAllowSSL3(false);
        refused(server(false, suite), tlsOnly, "localhost", Alert.Error.PROTOCOL_VERSION);

        // The client trusts only the CA root, so the server's certificate chain is rejected.
        SSLParams unknownRoot = client(true, suite);
        unknownRoot.setRootCAFingerprints(TestKeys.roots(TestKeys.CA));
        refused(server(true, suite), unknownRoot, "localhost", Alert.Error.BAD_CERTIFICATE);
        // Even with the expired certificate's own root trusted, the expiry is reported as
        // CERTIFICATE_EXPIRED rather than accepted.
        SSLParams expired = server(true, suite);
        expired.setServerCert(TestKeys.EXPIRED);
        SSLParams trustsExpired = client(true, suite);
        trustsExpired.setRootCAFingerprints(TestKeys.roots(TestKeys.EXPIRED));
        refused(expired, trustsExpired, "localhost", Alert.Error.CERTIFICATE_EXPIRED);

        SSLParams hostName = client(true, suite);
        hostName.setVerifyHostName(true);
        refused(server(true, suite), hostName, "127.0.0.1", Alert.Error.BAD_CERTIFICATE);
        talk(server(true, suite), hostName);

        // a trust policy decides instead of the fingerprints
        SSLParams policy = client(true, suite);
        // With the fingerprints cleared, the policy alone decides. The first policy accepts by the
        // subject of the chain's first certificate; a policy that always returns false leads to
        // BAD_CERTIFICATE.
        policy.setRootCAFingerprints(null);
        policy.setCertificateTrustPolicy(chain -> chain[0].getSubject().toString().equals("CN=localhost"));
        talk(server(true, suite), policy);
        policy.setCertificateTrustPolicy(chain -> false);
        refused(server(true, suite), policy, "localhost", Alert.Error.BAD_CERTIFICATE);
    }

    @Test
    void defaultSuitesAreAuthenticatedAndEncrypted() throws Exception {
        // a server preferring an anonymous, then an export suite gets neither from a default client
        SSLParams cp = new SSLParams();
        // No client suites are set, so the defaults apply. The server lists anonymous, then
        // export, then AES_128_CBC_SHA, and the "3.1 2f" result shows the default offer held
        // neither of the first two.
        cp.setAllowTLS1(true);
        cp.setRootCAFingerprints(TestKeys.roots(TestKeys.RSA));
        assertEquals("3.1 2f", talk(server(true, CipherSpec.TLS_DH_anon_WITH_AES_128_CBC_SHA,
            CipherSpec.SSL_RSA_EXPORT_WITH_RC4_40_MD5, CipherSpec.TLS_RSA_WITH_AES_128_CBC_SHA), cp));
        // a default server refuses a client that offers only a NULL suite
        SSLParams sp = new SSLParams();
        // This server keeps its default suites and has no temporary key. The client offers nothing
        // but NULL_SHA, so no suite matches.
        sp.setAllowTLS1(true);
        sp.setServerCert(TestKeys.RSA);
        refused(sp, client(true, CipherSpec.SSL_RSA_WITH_NULL_SHA), "localhost", Alert.Error.HANDSHAKE_FAILURE);
    }

    @Test
    void preMasterSecretOfWrongLengthIsReplacedByARandomOne() throws Exception {
        // Each case RSA-encrypts a pre-master secret of one or two bytes and feeds it to
        // ClientKeyExchange as a peer would send it.
        SSLCrypto crypto = new SSLCrypto();
        for (ProtocolVersion v : new ProtocolVersion[] { ProtocolVersion.SSL3, ProtocolVersion.TLS1 }) {
            // one byte, and two that hold the client's version
            for (byte[] secret : new byte[][] { { 3 }, { 3, (byte) v.getMinor() } }) {
                byte[] encrypted = crypto.getCipherInstance(AlgID.rsaEncryption, TestKeys.RSA.getPublicKey()).encrypt(secret);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // TLS 1.0 prefixes the encrypted value with its two-byte length; SSL 3.0 sends it
                // bare.
                if (v.equals(ProtocolVersion.TLS1))
                    Utils.outputShort(encrypted.length, body);
                body.write(encrypted);
                ClientKeyExchange cke = ClientKeyExchange.getClientKeyExchange(v);
                cke.initialize(new CipherSpec(CipherSpec.SSL_RSA_WITH_RC4_128_SHA, v, crypto), v, TestKeys.RSA.getPrivateKey(),
                               body.size(), RandomBitsSource.getDefault(), crypto, false, new ByteArrayInputStream(body.toByteArray()));
                // initialize must accept the short secret without throwing, and the secret it
                // keeps is still 48 bytes. For example, {3, 1} under TLS 1.0 matches the version
                // bytes but not the length.
                assertEquals(48, cke.rsaPreMasterSecret().getBytes().length, v + " " + secret.length);
            }
        }
    }

    @Test
    void brokenConnections() throws Exception {
        short suite = CipherSpec.SSL_RSA_WITH_RC4_128_SHA;
        // the peer goes away without close_notify: read() and close(true) report it unless asked not to
        for (int i = 0; i < 4; i++) {
            // The four rounds cover each pairing. i 0: read throws EOFException. i 1: read returns
            // -1. i 2: close(true) throws. i 3: close(true) returns quietly. Odd rounds turn on
            // setIgnoreUnexpectedEOF.
            boolean ignore = i % 2 == 1;
            try (Loopback.Server<String> server = Loopback.serve(server(false, suite), s -> {
                    Loopback.readLine(s);
                    ((SSLSocket) s).abort();
                    return "aborted";
                })) {
                SSLParams cp = client(false, suite);
                cp.setIgnoreUnexpectedEOF(ignore);
                SSLSocket c = new SSLSocket("localhost", server.port(), cp);
                Loopback.writeLine(c, "bye");
                // Waiting for the server's result makes sure the abort has happened before the
                // client looks for the end.
                server.get();
                Executable end = i < 2 ? () -> assertEquals(-1, c.getInputStream().read()) : () -> c.close(true);
                if (ignore) {
                    assertDoesNotThrow(end);
                } else {
                    assertThrows(EOFException.class, end);
                }
                // A plain close ends every round, including those where the checked call threw.
                c.close();
            }
        }
        // close(true) on a socket that only read sends close_notify; awaitClose answers it
        try (Loopback.Server<String> server = Loopback.serve(server(false, suite), s -> {
                Loopback.writeLine(s, "hi");
                ((SSLSocket) s).awaitClose();
                return "closed";
            })) {
            SSLSocket c = new SSLSocket("localhost", server.port(), client(false, suite));
            // Bounds the read so a stalled exchange fails the test instead of blocking forever.
            c.setSoTimeout(10000);
            assertEquals("hi", Loopback.readLine(c));
            c.close(true);
            assertEquals("closed", server.get());
        }
        // data still buffered when available() meets the peer's close_notify is read before the end
        try (Loopback.Server<String> server = Loopback.serve(server(false, suite), s -> {
                Loopback.writeLine(s, "data");
                s.close();
                return "closed";
            })) {
            SSLSocket c = new SSLSocket("localhost", server.port(), client(false, suite));
            // The first byte comes out of a record that also holds "ata\n". Waiting on the server
            // then ensures its close_notify is already on the way before available() runs.
            assertEquals('d', c.getInputStream().read());
            server.get();
            c.getInputStream().available();
            assertEquals("ata", Loopback.readLine(c));
            c.close();
        }
        // a record altered on the way fails its MAC: BadMACException, and the peer gets the alert
        try (Loopback.Server<String> server = Loopback.serve(server(false, suite), Loopback::echo);
             ServerSocket relay = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The relay copies server-to-client bytes unchanged in a second task and parses
            // client-to-server traffic record by record.
            Loopback.POOL.submit(() -> {
                try (Socket from = relay.accept(); Socket to = new Socket(InetAddress.getLoopbackAddress(), server.port())) {
                    Loopback.POOL.submit(() -> to.getInputStream().transferTo(from.getOutputStream()));
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    // Each record has a five-byte header whose last two bytes hold the body
                    // length, big-endian. For application data (type 23) the low bit of the first
                    // body byte is flipped. Handshake records pass untouched, so the handshake
                    // still completes.
                    for (byte[] header; (header = in.readNBytes(5)).length == 5; ) {
                        byte[] body = in.readNBytes(((header[3] & 0xFF) << 8) | (header[4] & 0xFF));
                        if (header[0] == 23) {
                            body[0] ^= 1;
                        }
                        out.write(header);
                        out.write(body);
                    }
                }
                return null;
            });
            SSLParams cp = client(false, suite);
            // The relay parses only SSL 3.0/TLS record headers, so the SSL 2.0-format hello is
            // turned off.
            cp.setUseV2Hello(false);
            SSLSocket c = new SSLSocket("localhost", relay.getLocalPort(), cp);
            Loopback.writeLine(c, "hello");
            // The server meets the altered record first and fails with BadMACException. The alert
            // it sends makes the client's next read fail with BAD_RECORD_MAC.
            assertThrows(BadMACException.class, server::get);
            SSLException e = assertThrows(SSLException.class, () -> Loopback.readLine(c));
            assertEquals(Alert.Error.BAD_RECORD_MAC, e.getError());
        }
    }
}
