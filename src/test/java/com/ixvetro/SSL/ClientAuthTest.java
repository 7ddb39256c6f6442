/*
 * Runs real handshakes over loopback sockets to test client certificates. The server and client
 * helpers share one DHE_RSA suite, a server certificate the client trusts, and a server demanding
 * a client certificate from a named set of roots. Loopback.serve runs the server side, and
 * server.get returns its callback's result or throws the failure it raised, so each test asserts
 * on both ends of one connection.
 */
package com.ixvetro.SSL;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.cert.X500Name;

import java.io.IOException;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

/** Client authentication: the client's certificate and CertificateVerify, and the server refusing a missing or unacceptable one. */
class ClientAuthTest {

    /**
     * Both helpers offer only this suite, so every handshake here negotiates it unless a test
     * overrides the suites.
     */
    static final short SUITE = CipherSpec.TLS_DHE_RSA_WITH_AES_128_CBC_SHA;

    /** A server requiring a client certificate from one of the given roots. */
    static SSLParams server(boolean tls, SSLCertificate... roots) {
        SSLParams p = new SSLParams();
        p.setAllowTLS1(tls);
        p.setServerCert(TestKeys.RSA);
        p.setServerCipherSuites(new short[] { SUITE });
        p.setRequireClientCert(true);
        p.setRequireAcceptableClientRootCAs(true);
        // Acceptable names are the subjects of each given chain's root; a refused server later
        // reports the same array in ClientAuthenticationException.
        X500Name[] names = new X500Name[roots.length];
        for (int i = 0; i < roots.length; i++)
            names[i] = roots[i].rootCA().getSubject();
        p.setClientRootCAs(names);
        p.setRootCAFingerprints(TestKeys.roots(TestKeys.CA, TestKeys.DSA, TestKeys.RSA));
        return p;
    }

    static SSLParams client(boolean tls, SSLCertificate cert) {
        SSLParams p = new SSLParams();
        p.setAllowTLS1(tls);
        p.setClientCipherSuites(new short[] { SUITE });
        // The client trusts only the RSA root, which matches the server certificate set above.
        p.setRootCAFingerprints(TestKeys.roots(TestKeys.RSA));
        if (cert != null)
            p.setClientCert(cert);
        return p;
    }

    @Test
    void rsaAndDsaClientCertificates() throws Exception {
        // v 0 disallows TLS 1.0 and v 1 allows it, each run with the CLIENT and the DSA
        // certificate.
        for (int v = 0; v < 2; v++) {
            for (SSLCertificate cert : new SSLCertificate[] { TestKeys.CLIENT, TestKeys.DSA }) {
                // The server echoes one line, then returns the certificate its socket received, so
                // both ends can be compared after the exchange.
                try (Loopback.Server<SSLCertificate> server = Loopback.serve(server(v == 1, TestKeys.CA, TestKeys.DSA), s -> {
                        Loopback.echo(s);
                        return ((SSLSocket) s).getClientCert();
                    })) {
                    SSLSocket c = new SSLSocket("localhost", server.port(), client(v == 1, cert));
                    Loopback.writeLine(c, "hi");
                    assertEquals("echo hi", Loopback.readLine(c));
                    // Both sides must report the same leaf certificate the client sent.
                    assertEquals(cert.getBottomCert(), server.get().getBottomCert());
                    assertEquals(cert.getBottomCert(), c.getClientCert().getBottomCert());
                    c.close();
                }
            }
        }
    }

    @Test
    void clientCertificateToJsse() throws Exception {
        javax.net.ssl.SSLContext ctx = Loopback.jsse("rsa", "ca");
        javax.net.ssl.SSLServerSocket js = (javax.net.ssl.SSLServerSocket)
            ctx.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        js.setEnabledProtocols(new String[] { "SSLv2Hello", "TLSv1" });
        // Client auth is needed, not merely wanted, so the JSSE handshake fails unless a
        // certificate arrives.
        js.setNeedClientAuth(true);
        try (Loopback.Server<String> server = Loopback.serve(js, s -> {
                HandshakeTest.jsseEcho(s);
                return ((javax.net.ssl.SSLSocket) s).getSession().getPeerCertificates()[0].toString();
            })) {
            // with the debug trace on: JSSE asks for certificate types such as ecdsa_sign (64)
            SSLParams cp = client(true, TestKeys.CLIENT);
            cp.setDebug(true);
            // The trace is collected in a buffer the test never reads.
            cp.setDebugOutputStream(new java.io.ByteArrayOutputStream());
            SSLSocket c = new SSLSocket("localhost", server.port(), cp);
            Loopback.writeLine(c, "hi");
            assertEquals("echo hi", Loopback.readLine(c));
            // The peer certificate's text names the client, showing JSSE received the client
            // chain.
            assertTrue(server.get().contains("CN=client"));
            c.close();
        }
    }

    @Test
    void missingOrUnacceptableCertificate() throws Exception {
        // SSL 3.0 answers without a certificate with a warning, TLS 1.0 with an empty Certificate
        for (boolean tls : new boolean[] { false, true }) {
            // null sends no certificate; DSA's chain has a root outside the single CA name the
            // server accepts.
            for (SSLCertificate cert : new SSLCertificate[] { null, TestKeys.DSA }) {
                SSLParams sp = server(tls, TestKeys.CA);
                try (Loopback.Server<String> server = Loopback.serve(sp, Loopback::echo)) {
                    // The client sees the aborted handshake as an IOException, while the server
                    // raises ClientAuthenticationException carrying the root names it asked for.
                    assertThrows(IOException.class, () -> new SSLSocket("localhost", server.port(), client(tls, cert)));
                    ClientAuthenticationException e = assertThrows(ClientAuthenticationException.class, server::get);
                    assertArrayEquals(sp.getClientRootCAs(), e.getRootCAsNames());
                }
            }
        }
        // an anonymous suite, where the server cannot ask for one, does not skip a required certificate
        SSLParams anon = server(true, TestKeys.CA), ac = client(true, TestKeys.CLIENT);
        anon.setServerCipherSuites(new short[] { CipherSpec.TLS_DH_anon_WITH_AES_128_CBC_SHA });
        // The client offers the same anonymous suite, so that suite is the one negotiated.
        ac.setClientCipherSuites(anon.getServerCipherSuites());
        try (Loopback.Server<String> server = Loopback.serve(anon, Loopback::echo)) {
            assertThrows(IOException.class, () -> new SSLSocket("localhost", server.port(), ac));
            assertThrows(ClientAuthenticationException.class, server::get);
        }
        // a server that only asks goes on without one
        SSLParams asks = server(true, TestKeys.CA);
        // Requesting without requiring lets the handshake finish with no certificate.
        asks.setRequireClientCert(false);
        asks.setRequestClientCert(true);
        try (Loopback.Server<String> server = Loopback.serve(asks, Loopback::echo)) {
            SSLSocket c = new SSLSocket("localhost", server.port(), client(true, null));
            Loopback.writeLine(c, "hi");
            assertEquals("echo hi", Loopback.readLine(c));
            // Waits for the server side, failing the test if it threw.
            server.get();
            assertNull(c.getClientCert());
            c.close();
        }
    }
}
