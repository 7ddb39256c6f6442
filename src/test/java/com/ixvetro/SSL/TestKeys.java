/*
 * Runs the JDK's keytool when the class loads to fill a temporary directory with PKCS12 stores,
 * then loads each store into an SSLCertificate shared by other tests. The client store is built in
 * order: a certificate request, signing by the CA, then import of the CA certificate and of the
 * signed reply. Any failure surfaces as ExceptionInInitializerError, and a shutdown hook deletes
 * the directory at exit.
 */
package com.ixvetro.SSL;

import com.ixvetro.cert.PKCS12;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Keys and certificates made once per test run with the JDK's keytool, as a user would make
 * them: RSA and DSA servers (CN=localhost), a CA, a client certificate it signed, and an
 * expired certificate. The store password is "secret".
 */
public class TestKeys {

    public static final File DIR;
    public static final SSLCertificate RSA, DSA, CA, CLIENT, EXPIRED;

    static {
        try {
            DIR = Files.createTempDirectory("keys").toFile();
            // Files go first because File.delete fails on a directory that is not empty.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                for (File f : DIR.listFiles())
                    f.delete();
                DIR.delete();
            }));
            genkey("rsa", "RSA", "SHA1withRSA", "CN=localhost");
            genkey("dsa", "DSA", "SHA256withDSA", "CN=localhost");
            // The basic-constraints extension marks this key as a CA, so the client certificate it
            // signs can chain to it.
            genkey("ca", "RSA", "SHA1withRSA", "CN=Test CA", "-ext", "bc:c");
            genkey("client", "RSA", "SHA1withRSA", "CN=client");
            keytool("-certreq", "-alias", "client", "-keystore", "client.p12", "-file", "client.csr");
            keytool("-gencert", "-alias", "ca", "-keystore", "ca.p12", "-sigalg", "SHA1withRSA",
                    "-infile", "client.csr", "-outfile", "client.cer");
            keytool("-exportcert", "-alias", "ca", "-keystore", "ca.p12", "-file", "ca.cer");
            // The CA certificate must be in the client store before the signed reply is imported
            // so keytool can build the chain; -noprompt skips the question whether to trust it.
            keytool("-importcert", "-noprompt", "-alias", "ca", "-keystore", "client.p12", "-file", "ca.cer");
            keytool("-importcert", "-alias", "client", "-keystore", "client.p12", "-file", "client.cer");
            // Starting three days back with one day of validity, the certificate lapsed two days
            // before the run.
            genkey("expired", "RSA", "SHA1withRSA", "CN=localhost", "-startdate", "-3d", "-validity", "1");
            RSA = load("rsa");
            DSA = load("dsa");
            CA = load("ca");
            CLIENT = load("client");
            EXPIRED = load("expired");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static void genkey(String name, String alg, String sigalg, String dn, String... more)
        throws Exception {
        // Every key gets 1024 bits, 30 days of validity and a store named after its alias; extra
        // options are appended after these.
        String[] args = { "-genkeypair", "-alias", name, "-keyalg", alg, "-keysize", "1024",
                          "-sigalg", sigalg, "-dname", dn, "-validity", "30", "-keystore", name + ".p12" };
        String[] all = new String[args.length + more.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        keytool(all);
    }

    public static void keytool(String... args) throws Exception {
        // Six slots beyond the arguments hold the keytool path and five fixed options; with two
        // arguments, cmd has 8 entries and full has 9, the last being the -keypass value.
        String[] cmd = new String[args.length + 6];
        cmd[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        System.arraycopy(new String[] { "-storetype", "PKCS12", "-storepass", "secret", "-keypass" }, 0,
                         cmd, args.length + 1, 5);
        String[] full = new String[cmd.length + 1];
        System.arraycopy(cmd, 0, full, 0, cmd.length);
        full[cmd.length] = "secret";
        // Running in DIR makes the relative store and file names resolve there; error output is
        // merged so it appears in the failure message.
        Process p = new ProcessBuilder(full).directory(DIR).redirectErrorStream(true).start();
        // The output is drained before waitFor so a full pipe cannot stall keytool.
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0)
            throw new IOException("keytool failed: " + out);
    }

    /** Loads name.p12 from the key directory. */
    public static SSLCertificate load(String name) throws IOException {
        try (InputStream in = new FileInputStream(new File(DIR, name + ".p12"))) {
            return new SSLCertificate(new PKCS12(in, "secret".toCharArray()));
        }
    }

    /** The SHA-1 fingerprints of the roots of the given chains, for setRootCAFingerprints. */
    public static byte[][] roots(SSLCertificate... certs) {
        byte[][] fp = new byte[certs.length][];
        for (int i = 0; i < certs.length; i++)
            fp[i] = certs[i].rootCA().getFingerprint();
        return fp;
    }
}
