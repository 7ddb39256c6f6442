/*
 * Tests how SSLCertificate reads, orders and verifies certificate chains. Chains are written with
 * output and parsed back from bytes, as a peer would receive them, so reading and verifying are
 * exercised together. The Unordered keystore hands over loose certificates, so the PKCS12
 * constructor must put them leaf first or refuse them. Some certificates are made on the fly with
 * keytool in the directory der reads from.
 */
package com.ixvetro.SSL;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.cert.PKCS12;
import com.ixvetro.cert.X509;
import com.ixvetro.utils.InvalidInputException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class CertificateTest {

    /** client.p12, whose chain must be built from the given certificates. */
    static class Unordered extends PKCS12 {
        private final Vector<X509> certs;

        Unordered(X509... certs) throws IOException {
            // The superclass still parses client.p12 with its password; only the two overrides
            // below change what this object reports.
            super(open("client.p12"), "secret".toCharArray());
            this.certs = new Vector<>(Arrays.asList(certs));
        }

        private static InputStream open(String name) throws IOException {
            return new FileInputStream(new File(TestKeys.DIR, name));
        }

        /**
         * No ready chain is reported, so any chain built from this keystore has to come from the
         * certificates returned by getAuthSafes.
         */
        public Vector<X509> getCertificateChain() {
            return null;
        }

        public Vector<X509> getAuthSafes() {
            return certs;
        }
    }

    private static X509 der(String file) throws IOException {
        return new X509(Files.readAllBytes(new File(TestKeys.DIR, file).toPath()));
    }

    /** The chain as a peer would receive it, with the given root fingerprints. */
    private static SSLCertificate read(SSLCertificate c, byte[][] fingerPrints) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        c.output(out);
        return new SSLCertificate(fingerPrints, null, new SSLCrypto(), new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    void chainIsReadFromOneStreamInOrderAndNoFurther() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TestKeys.CLIENT.output(out);
        // A marker byte after the chain; reading it back at the end proves the constructor
        // consumed exactly the chain's bytes and nothing beyond.
        out.write(0x5A);
        InputStream in = new ByteArrayInputStream(out.toByteArray());
        SSLCertificate c = new SSLCertificate(null, null, new SSLCrypto(), in);
        assertEquals(TestKeys.CLIENT.getCertificateList(), c.getCertificateList());
        assertEquals(2, c.getCertificateList().size());
        assertEquals(0x5A, in.read());
    }

    @Test
    void chainFromAuthSafesIsOrderedLeafFirstOrRefused() throws Exception {
        X509 client = der("client.cer"), ca = der("ca.cer");
        // CA comes first in the input but second in the expected list, so the order follows who
        // issued whom, not input order.
        SSLCertificate c = new SSLCertificate(new Unordered(ca, client));
        assertEquals(Arrays.asList(client, ca), c.getCertificateList());

        // a cycle: rsa's key certified by the CA key, and the CA's key certified by rsa's
        TestKeys.keytool("-certreq", "-alias", "rsa", "-keystore", "rsa.p12", "-file", "cyc1.csr");
        TestKeys.keytool("-gencert", "-alias", "ca", "-keystore", "ca.p12", "-infile", "cyc1.csr", "-outfile", "cyc1.cer");
        TestKeys.keytool("-certreq", "-alias", "ca", "-keystore", "ca.p12", "-file", "cyc2.csr");
        TestKeys.keytool("-gencert", "-alias", "rsa", "-keystore", "rsa.p12", "-infile", "cyc2.csr", "-outfile", "cyc2.cer");
        // No set here has a valid leaf-to-root order: the keytool pair certify each other, the two
        // self-signed roots are unrelated, and client's issuer is absent.
        X509[][] refused = { { der("cyc1.cer"), der("cyc2.cer") },   // cycle
                             { ca, TestKeys.RSA.getBottomCert() },             // two self-signed
                             { client, TestKeys.RSA.getBottomCert() } };       // client's issuer missing
        for (X509[] certs : refused) {
            Unordered kp = new Unordered(certs);
            // The preemptive timeout turns a builder that loops on the cycle into a failure after
            // ten seconds instead of a hung run.
            assertTimeoutPreemptively(Duration.ofSeconds(10),
                    () -> assertThrows(InvalidInputException.class, () -> new SSLCertificate(kp)));
        }
    }

    @Test
    void verifierChecksSignaturesAndKnownRoot() throws Exception {
        SSLCertificate known = read(TestKeys.CLIENT, TestKeys.roots(TestKeys.CA));
        // The client chain checked against the fingerprint of CA, its issuer, passes.
        assertEquals(SSLCertificateVerifier.OK, new SSLCertificateVerifier().verifyCertificate(known));

        SSLCertificate unknown = read(TestKeys.CLIENT, TestKeys.roots(TestKeys.RSA));
        assertEquals(SSLCertificateVerifier.BAD, new SSLCertificateVerifier().verifyCertificate(read(TestKeys.CLIENT, null)));
        // With the false argument, a chain whose root is not among the fingerprints still passes.
        assertEquals(SSLCertificateVerifier.OK, new SSLCertificateVerifier(false).verifyCertificate(unknown));

        // client.cer followed by RSA's certificate, which did not issue it; even with the root
        // check off the signatures fail.
        SSLCertificate forged = new SSLCertificate();
        forged.addCertificate(der("client.cer"));
        forged.addCertificate(TestKeys.RSA.getBottomCert());
        assertEquals(SSLCertificateVerifier.BAD, new SSLCertificateVerifier(false).verifyCertificate(forged));
    }
}
